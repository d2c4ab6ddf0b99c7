package com.zalnoren.util.encode;

import java.util.Arrays;

/**
 * Base64 encoding of MIME bodies (RFC 2045), handed on to java.util.Base64.
 */
public class Base64 {

    /** CR and LF, which decode ignores */
    private static final String LINE_BREAKS = "\r\n";

    /**
     * Encodes the given bytes into lines of at most 76 characters separated
     * by CRLF.
     */
    public static byte[] encode(byte[] data, int off, int len) {
        // The JDK MIME encoder writes 76-char lines joined by CRLF, with no CRLF after the last
        // one.
        return java.util.Base64.getMimeEncoder().encode(Arrays.copyOfRange(data, off, off + len));
    }

    /**
     * Decodes the given base64 characters, ignoring line breaks.
     * @throws IllegalArgumentException if the data is not base64
     */
    public static byte[] decode(byte[] data, int off, int len) {
        // len is an upper bound, and copyOf below trims to the n bytes kept.
        byte[] chars = new byte[len];
        int n = 0;
        for (int i = off; i < off + len; i++) {
            // Only CR and LF are dropped; any other non-base64 byte, such as a space, makes the
            // decoder throw.
            if (LINE_BREAKS.indexOf(data[i]) < 0) {
                chars[n++] = data[i];
            }
        }
        return java.util.Base64.getDecoder().decode(Arrays.copyOf(chars, n));
    }
}
