/*
 * Feeds the utils helpers and the Base64 wrapper small hand-built inputs and compares exact
 * strings, with round trips where both an encoder and a decoder exist.
 */
package com.zalnoren.mbs.services.mime.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.zalnoren.util.encode.Base64;

import java.nio.charset.StandardCharsets;
import java.util.TimeZone;

import org.junit.Test;

/**
 * The encoding, header, address and date rules that reading and writing rest on.
 */
public class UtilsTest {

    private static String decodeQP(String s) {
        byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
        return new String(MIMEUtils.decodeQP(b, 0, b.length), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void quotedPrintable() {
        // Trace: =3D and lowercase =3d both give '=', "=\r\n" and "=\n" are soft breaks and
        // vanish, the plain CRLF is copied, and the lone '=' at the end is dropped.
        assertEquals("a==b c\r\nde", decodeQP("a=3D=3db =\r\nc\r\nd=\ne="));
        assertThrows(IllegalArgumentException.class, () -> decodeQP("a=ZZ"));
        assertThrows(IllegalArgumentException.class, () -> decodeQP("a=4"));

        StringBuilder text = new StringBuilder("t\u00e9 = x\t\r\nspace \nlone\rcr ");
        for (int i = 0; i < 100; i++) {
            text.append(i % 3 == 0 ? "\u00ff" : "ab");
        }
        byte[] data = text.toString().getBytes(StandardCharsets.ISO_8859_1);
        String encoded = new String(MIMEUtils.encodeQP(data, 0, data.length), StandardCharsets.ISO_8859_1);
        // The space before '=' stays literal, the tab before CRLF and the space before LF are
        // escaped, LF becomes CRLF, and the lone CR, not a line break, becomes =0D.
        assertTrue(encoded, encoded.startsWith("t=E9 =3D x=09\r\nspace=20\r\nlone=0Dcr =FFabab"));
        for (String line : encoded.split("\r\n")) {
            assertTrue(line, line.length() <= 76 && line.matches("([^=]|=[0-9A-F]{2})*=?"));
        }
        // Replacing \n with \r\n turns the original \r\n into \r\r\n; the second replace undoes
        // that, so every break is CRLF and the lone CR stays.
        assertEquals(text.toString().replace("\n", "\r\n").replace("\r\r", "\r"), decodeQP(encoded));
    }

    @Test
    public void base64() {
        byte[] data = new byte[100];
        byte[] encoded = Base64.encode(data, 0, data.length);
        assertEquals(76, new String(encoded).indexOf("\r\n"));
        assertArrayEquals(data, Base64.decode(encoded, 0, encoded.length));
        assertThrows(IllegalArgumentException.class, () -> Base64.decode("no base64!".getBytes(), 0, 10));
    }

    @Test
    public void headerFields() throws Exception {
        // The blanks between the two adjacent encoded words are dropped, joining them; the blank
        // before "ok" precedes plain text, so it stays.
        assertEquals("Re: Café ok", HeaderUtils.decodeHeaderField("Re: =?UTF-8?Q?Caf?=  =?UTF-8?b?w6k=?= ok"));
        assertEquals("=?x-none?B?YQ==?= =?UTF-8?B?!!?=", HeaderUtils.decodeHeaderField("=?x-none?B?YQ==?= =?UTF-8?B?!!?="));
        String word = HeaderUtils.encodeWord("naïve", "UTF-8");
        assertEquals("naïve", HeaderUtils.decodeHeaderField(word));

        // The escaped ')' does not close the comment, parentheses inside quotes are kept with the
        // escape, and the blanks on both sides of the removed comment remain, giving two spaces.
        assertEquals("a  \"(kept) \\\"\" c", HeaderUtils.removeComments(" a (x (nested) \\) y) \"(kept) \\\"\" c (z)"));
        assertThrows(Exception.class, () -> HeaderUtils.removeComments("a (b"));
        assertThrows(Exception.class, () -> HeaderUtils.removeComments("a) b"));

        assertEquals("Subject: short", HeaderUtils.fold("Subject: short", 20));
        // With max 12 each break falls at the last blank within reach and the next line starts
        // with that blank; the long word has none in reach, so the search runs on to the next
        // blank.
        assertEquals("X: one two\r\n three\r\n averyveryverylongword\r\n end",
                HeaderUtils.fold("X: one two three averyveryverylongword end", 12));
    }

    @Test
    public void addresses() throws Exception {
        Address[] list = Address.parse("\"Doe, John\" <john@example.com>, , jane@example.org ,Bob <bob@example.net>");
        assertEquals(3, list.length);
        assertEquals("Doe, John", list[0].getPersonal());
        assertEquals("john@example.com", list[0].getAddress());
        assertNull(list[1].getPersonal());
        assertEquals("jane@example.org", list[1].getAddress());
        assertEquals("\"Doe, John\" <john@example.com>, jane@example.org, Bob <bob@example.net>", Address.toString(list));
        assertNull(Address.parse(null));
        assertThrows(Exception.class, () -> Address.parse("\"Doe <john@example.com>"));
        assertThrows(Exception.class, () -> Address.parse("Doe <john@example.com, jane@example.org"));
    }

    @Test
    public void dates() {
        TimeZone zone = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+01:00"));
            assertEquals("Sat, 12 Dec 2026 14:15:00 +0100", MIMEDateParser.toString(1797081300000L));
        } finally {
            TimeZone.setDefault(zone);
        }
        // The same instant as 14:15 at +0100, written without a day name and with a trailing
        // comment and blanks.
        assertEquals(1797081300000L, MIMEDateParser.parseDate(" 12 Dec 2026 13:15:00 GMT (noon-ish) ").getTime());
        assertThrows(IllegalArgumentException.class, () -> MIMEDateParser.parseDate("12/12/2026"));
    }
}
