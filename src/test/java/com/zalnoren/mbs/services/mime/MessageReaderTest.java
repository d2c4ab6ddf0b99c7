package com.zalnoren.mbs.services.mime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

public class MessageReaderTest {

    /** A multipart message with a nested multipart, a preamble and an epilogue */
    static final String NESTED = "Content-Type: multipart/mixed; boundary=out\r\n\r\n"
            + "preamble\r\n--out\r\n"
            + "Content-Type: text/plain\r\n\r\none\r\n--out\r\n"
            + "Content-Type: multipart/alternative; boundary=in\r\n\r\n"
            + "--in\r\n\r\ntwo\r\n--in\r\n\r\nthree\r\n--in--\r\n--out\r\n"
            + "Content-Transfer-Encoding: base64\r\n\r\nZm91cg==\r\n--out--\r\nepilogue\r\n";

    static MessageReader reader(String message) {
        // The test messages are ASCII only, so the platform charset used by getBytes does not
        // matter.
        return new MessageReader(new ByteArrayInputStream(message.getBytes()));
    }

    static byte[] bytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1;) {
            out.write(b);
        }
        return out.toByteArray();
    }

    static String read(InputStream in) throws IOException {
        // Bodies are decoded as UTF-8, so decoded text such as "Café" compares equal.
        return new String(bytes(in), "UTF-8");
    }

    static String body(String message) throws IOException {
        return read(reader(message).getBody());
    }

    /** The bodies of the parts, nested ones in brackets. */
    private static String walk(MessageReader reader) throws IOException {
        StringBuilder sb = new StringBuilder();
        while (reader.hasMoreParts()) {
            MessageReader part = reader.readNextPart();
            HeadersImpl headers = new HeadersImpl();
            part.readHeaders(headers);
            // Multiparts are walked recursively with brackets, so NESTED gives "one [two three]
            // four".
            sb.append(headers.getParameterValue("Content-Type", "boundary") != null
                    ? "[" + walk(part) + "]" : read(part.getBody())).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void readsHeaders() throws IOException {
        // The asserts expect adjacent encoded words joined, the folded lines unfolded, and the
        // nested comment dropped from To.
        MessageReader reader = reader("Subject: =?UTF-8?B?Q2Fmw6k=?=\r\n =?utf-8?q?_au_lait?= and\r\n\tmore\r\n"
                + "To: john@example.com (John (Doe))\r\n\r\nbody");
        HeadersImpl headers = new HeadersImpl();
        reader.readHeaders(headers, true, true);
        assertEquals("Café au lait and more", headers.getHeader("Subject"));
        assertEquals("john@example.com", headers.getHeader("To"));
        // Headers can be read only once per reader.
        assertThrows(IllegalStateException.class, () -> reader.readHeaders(new HeadersImpl()));
    }

    @Test
    public void readsBodyByTransferEncoding() throws IOException {
        // "Q2Fm" and "w6kNCg==" join across the line break to give "Café\r\n"; the CRLF after the
        // data is not part of the body.
        assertEquals("Café\r\n", body("Content-Transfer-Encoding: base64\r\n\r\nQ2Fm\r\nw6kNCg==\r\n"));
        // The encoding name matches regardless of case, and "=\r\n" joins "au" and " lait".
        assertEquals("Café au lait\r\nx", body("Content-Transfer-Encoding: Quoted-Printable\r\n\r\nCaf=C3=A9 au=\r\n lait\r\nx"));
        // The blank line inside the body is kept; only the last CRLF is dropped.
        assertEquals("a\r\n\r\nb", body("Content-Transfer-Encoding: 7bit\r\n\r\na\r\n\r\nb\r\n"));
        // An unknown transfer encoding fails when the body is asked for.
        assertThrows(IOException.class, () -> body("Content-Transfer-Encoding: x-unknown\r\n\r\nbody"));
    }

    @Test
    public void emptyLastLineEndsTheBody() throws IOException {
        assertEquals("text\r\n", body("\r\ntext\r\n\r\n"));
        MessageReader part = reader("Content-Type: multipart/mixed; boundary=b\r\n\r\n--b\r\n\r\n"
                + "line one\r\nline two\r\n\r\n--b--\r\n").readNextPart();
        // Only the CRLF before the boundary is dropped, so the body keeps the one after "line
        // two".
        assertEquals("line one\r\nline two\r\n", read(part.getBody()));
    }

    @Test
    public void walksNestedParts() throws IOException {
        MessageReader reader = reader(NESTED);
        assertEquals("one [two three] four", walk(reader));
        // The reader refuses further parts once all are read, and refuses parts once the body has
        // been taken.
        assertThrows(IllegalStateException.class, reader::readNextPart);
        MessageReader bodyRead = reader(NESTED);
        bodyRead.getBody();
        assertThrows(IllegalStateException.class, bodyRead::hasMoreParts);
    }

    @Test
    public void copiesMessageLeavingOutSkippedParts() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The third argument receives a copy of the message; the asserts show skipped contents are
        // left out of it.
        MessageReader reader = new MessageReader(new ByteArrayInputStream(NESTED.getBytes()), null, out);
        reader.readHeaders(new HeadersImpl());
        skipContents(reader.readNextPart());
        MessageReader nested = reader.readNextPart();
        skipContents(nested.readNextPart());
        // The part "three" is read, not skipped, so it stays in the copy along with "four" and the
        // epilogue.
        nested.readNextPart();
        reader.readNextPart();
        assertFalse(reader.hasMoreParts());
        assertEquals(NESTED.replace("one\r\n", "").replace("two\r\n", ""), out.toString());
    }

    private static void skipContents(MessageReader part) throws IOException {
        part.readHeaders(new HeadersImpl());
        part.skipContents();
    }

    /**
     * The timeout makes a reader that never ends fail the test instead of hanging it.
     */
    @Test(timeout = 10000)
    public void reopensPartAtItsOffset() throws IOException {
        MessageReader reader = reader(NESTED);
        reader.readNextPart();
        reader.readNextPart();
        MessageReader part = reader.readNextPart();
        // A fresh stream is read from the fourth part's offset and parent boundary.
        MessageReader reopened = new MessageReader(new ByteArrayInputStream(NESTED.getBytes()),
                part.getMessageOffset(), part.getParentBoundary());
        HeadersImpl headers = new HeadersImpl();
        reopened.readHeaders(headers);
        assertEquals("base64", headers.getHeader("Content-Transfer-Encoding"));
        assertEquals("four", read(reopened.getBody()));
        // An offset past the end of the data gives EOFException.
        assertThrows(EOFException.class, () -> new MessageReader(new ByteArrayInputStream(NESTED.getBytes()),
                NESTED.length() + 1, part.getParentBoundary()));
    }

    @Test
    public void countsLoneLineFeedsOnce() throws IOException {
        String message = "Content-Type: multipart/mixed; boundary=b\n\npre\n--b\nX: 1\n\nbody\n--b--\n";
        MessageReader part = reader(message).readNextPart();
        // The sum is 42 for the Content-Type line, 1 for the empty line, 4 for "pre\n" and 4 for
        // "--b\n", which makes 51 with each LF counted once.
        assertEquals(51, part.getMessageOffset());
        assertEquals(6, part.getMessageBytesRead());
        HeadersImpl headers = new HeadersImpl();
        // Reading from offset 51 finds the part's own header.
        new MessageReader(new ByteArrayInputStream(message.getBytes()), 51, "b".getBytes()).readHeaders(headers);
        assertEquals("1", headers.getHeader("X"));
    }

    @Test
    public void readsLinesLongerThanTheBuffer() throws IOException {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < 3000; i++) {
            line.append((char) ('a' + i % 26));
        }
        // The compare ignores CRLFs, so only the characters and their order are checked.
        assertEquals(line.toString(), body("\r\n" + line).replace("\r\n", ""));
        byte[] data = new byte[3000];
        for (int i = 0; i < data.length; i++) {
            // The cast wraps, so all 256 byte values occur. The 3000 bytes give 4000 base64 chars
            // on a single line.
            data[i] = (byte) i;
        }
        String encoded = java.util.Base64.getEncoder().encodeToString(data);
        InputStream in = reader("Content-Transfer-Encoding: base64\r\n\r\n" + encoded + "\r\n").getBody();
        assertArrayEquals(data, bytes(in));
    }
}
