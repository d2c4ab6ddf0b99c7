/*
 * Writes headers, bodies and a multipart message with MessageWriter and reads each back with the
 * reader and read helpers of MessageReaderTest, so most checks are round trips rather than byte
 * comparisons.
 */
package com.zalnoren.mbs.services.mime;

import static com.zalnoren.mbs.services.mime.MessageReaderTest.read;
import static com.zalnoren.mbs.services.mime.MessageReaderTest.reader;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

public class MessageWriterTest {

    @Test
    public void writesHeaders() throws IOException {
        HeadersImpl headers = new HeadersImpl();
        headers.setHeader("To", "jane@example.org");
        headers.setHeader("From", "john@example.com");
        headers.addHeader("Received", "from a");
        headers.addHeader("Received", "from b");
        String longValue = "word ";
        for (int i = 0; i < 5; i++) {
            // Five doublings give 32 copies of "word ", 159 characters after the trim, which
            // forces the value to be folded.
            longValue += longValue;
        }
        headers.setHeader("X-Long", longValue.trim());
        // The é makes the value non-ASCII, so it is expected as an encoded word in the charset
        // passed to writeHeaders.
        headers.setHeader("Subject", "Café");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MessageWriter.writeHeaders(headers, "UTF-8", out);
        String written = out.toString("US-ASCII");
        // From is expected first although To was set first.
        assertTrue(written.startsWith("From: john@example.com\r\n"));
        assertTrue(written.contains("Received: from a\r\nReceived: from b\r\n"));
        assertTrue(written.contains("Subject: =?UTF-8?B?"));
        for (String line : written.split("\r\n")) {
            // Every written line, folded or not, must stay within 78 characters.
            assertTrue(line, line.length() <= 78);
        }

        HeadersImpl back = new HeadersImpl();
        reader(written).readHeaders(back);
        // Reading back must give the same names and values, so the folding and the encoded Subject
        // have to be undone exactly.
        assertEquals(headers.size(), back.size());
        for (Object name : headers.keySet()) {
            assertArrayEquals(headers.getHeaders((String) name), back.getHeaders((String) name));
        }
    }

    @Test
    public void writesBodies() throws IOException {
        StringBuilder text = new StringBuilder(String.format("a = b\tc %022d\r\n", 0));
        for (int i = 0; i < 94; i++) {
            text.append(String.format("line %025d\r\n", i));
        }
        byte[] body = text.toString().getBytes("US-ASCII");
        // null writes the body with no transfer encoding.
        for (String encoding : new String[] {null, "base64", "quoted-printable"}) {
            // base64 keeps the bytes as they are; the other encodings end the body on its last line
            String lines = "base64".equals(encoding) ? text.toString() : text.substring(0, text.length() - 2);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            MessageWriter.writeBody(new ByteArrayInputStream(body), encoding, out);
            assertEquals(encoding, lines, readBody(encoding, out));
            out.reset();
            // The stream and array overloads of writeBody must give the same body; reset empties
            // out between them.
            MessageWriter.writeBody(body, 0, body.length, encoding, out);
            assertEquals(encoding, lines, readBody(encoding, out));
        }
        assertThrows(IllegalArgumentException.class,
                () -> MessageWriter.writeBody(body, 0, body.length, "x-unknown", new ByteArrayOutputStream()));
    }

    private static String readBody(String encoding, ByteArrayOutputStream written) throws IOException {
        // Without an encoding no Content-Transfer-Encoding header is sent; the CRLF ends the
        // header block before the written body.
        String headers = encoding == null ? "" : "Content-Transfer-Encoding: " + encoding + "\r\n";
        return read(reader(headers + "\r\n" + written.toString("US-ASCII")).getBody());
    }

    @Test
    public void writesMultipart() throws IOException {
        byte[] boundary = "b".getBytes();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        HeadersImpl headers = new HeadersImpl();
        headers.setHeader("Content-Type", "multipart/mixed; boundary=b");
        MessageWriter.writeHeaders(headers, out);
        // Each part is written as a boundary line, an empty line, the body and another empty line;
        // reading must still give back just "first" and "second".
        for (String part : new String[] {"first", "second"}) {
            MessageWriter.writeBoundaryLine(boundary, out);
            MessageWriter.writeEmptyLine(out);
            MessageWriter.writeBody(part.getBytes(), out);
            MessageWriter.writeEmptyLine(out);
        }
        MessageWriter.writeLastBoundary(boundary, out);

        MessageReader reader = reader(out.toString("US-ASCII"));
        assertEquals("first", read(reader.readNextPart().getBody()));
        assertEquals("second", read(reader.readNextPart().getBody()));
        // After the closing boundary no parts are expected to remain.
        assertFalse(reader.hasMoreParts());
    }
}
