package com.zalnoren.mbs.services.mime.utils;

import java.io.ByteArrayOutputStream;

/**
 * Quoted-printable encoding and decoding of MIME bodies (RFC 2045).
 */
public class MIMEUtils {

    /** Longest encoded line, a soft line break's '=' included */
    private static final int MAX_LINE = 76;

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * Decodes quoted-printable data: <code>=XX</code> becomes that byte, and
     * '=' followed by CRLF, LF or the end of the data (a soft line break) is
     * removed. Everything else is copied.
     * @throws IllegalArgumentException if '=' is followed by anything else
     */
    public static byte[] decodeQP(byte[] data, int off, int len) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(len);
        int end = off + len;
        for (int i = off; i < end; i++) {
            if (data[i] != '=') {
                out.write(data[i]);
            } else if (i + 1 == end || data[i + 1] == '\n') {
                i++;
            } else if (data[i + 1] == '\r' && i + 2 < end && data[i + 2] == '\n') {
                i += 2;
            } else {
                // Two bytes must follow the '='. Character.digit also takes lowercase, so "=c3"
                // gives 12*16+3 = 195.
                int high = i + 2 < end ? Character.digit(data[i + 1], 16) : -1;
                int low = high >= 0 ? Character.digit(data[i + 2], 16) : -1;
                if (low < 0) {
                    // The position is counted from off, not from the start of the array.
                    throw new IllegalArgumentException("Bad quoted-printable sequence at " + (i - off));
                }
                out.write(high * 16 + low);
                i += 2;
            }
        }
        return out.toByteArray();
    }

    /**
     * Encodes data as quoted-printable. A line break in the data (CRLF or a
     * lone LF) becomes a CRLF; soft line breaks keep each encoded line at
     * most 76 characters.
     */
    public static byte[] encodeQP(byte[] data, int off, int len) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(len + len / 2);
        int end = off + len;
        int lineLen = 0;
        for (int i = off; i < end; i++) {
            int breakLen = lineBreakAt(data, i, end);
            // A lone CR is not a line break and is encoded as =0D.
            if (breakLen > 0) {
                out.write('\r');
                out.write('\n');
                lineLen = 0;
                // The -1 allows for the loop's own i++.
                i += breakLen - 1;
                continue;
            }
            // Masking makes bytes of 128 and up positive, so HEX[b >> 4] stays in 0..15.
            int b = data[i] & 0xFF;
            boolean blank = b == ' ' || b == '\t';
            // A blank before a line break or at the end of the data is escaped as =20 or =09, so
            // it is not lost at the end of a line.
            boolean literal = (b >= 33 && b <= 126 && b != '=')
                    || (blank && i + 1 < end && lineBreakAt(data, i + 1, end) == 0);
            int tokenLen = literal ? 1 : 3;
            // One column is reserved for the soft break's '=', so a line has at most 75 chars plus
            // '='. A whole =XX token moves to the next line and is never split.
            if (lineLen + tokenLen > MAX_LINE - 1) {
                out.write('=');
                out.write('\r');
                out.write('\n');
                lineLen = 0;
            }
            if (literal) {
                out.write(b);
            } else {
                out.write('=');
                out.write(HEX[b >> 4]);
                out.write(HEX[b & 0x0F]);
            }
            lineLen += tokenLen;
        }
        return out.toByteArray();
    }

    /**
     * Returns the length of the line break (CRLF or LF) at position i, or 0.
     */
    private static int lineBreakAt(byte[] data, int i, int end) {
        if (i < end && data[i] == '\n') {
            return 1;
        }
        return (i + 1 < end && data[i] == '\r' && data[i + 1] == '\n') ? 2 : 0;
    }
}
