package com.zalnoren.mbs.services.mime.utils;

import java.io.UnsupportedEncodingException;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers for header values: RFC 2047 encoded words, RFC 822 comments and
 * folding.
 */
public class HeaderUtils {

    /** <code>=?charset?encoding?text?=</code> */
    private static final Pattern ENCODED_WORD = Pattern.compile("=\\?([^?]+)\\?([BbQq])\\?([^?]*)\\?=");

    /**
     * Decodes the RFC 2047 encoded words in a header value. Blanks between
     * two adjacent encoded words are dropped; a word that can not be decoded
     * stays as it is.
     */
    public static String decodeHeaderField(String value) {
        Matcher m = ENCODED_WORD.matcher(value);
        StringBuilder sb = new StringBuilder();
        int last = 0;
        boolean lastWasWord = false;
        while (m.find()) {
            String between = value.substring(last, m.start());
            String decoded = decodeWord(m.group(1), m.group(2), m.group(3));
            // Blanks between two adjacent decoded words are dropped. For example,
            // "=?UTF-8?B?Q2Fmw6k=?= =?utf-8?q?_au_lait?=" gives "Café au lait", whose space comes
            // from the '_'.
            if (!(lastWasWord && decoded != null && between.trim().isEmpty())) {
                sb.append(between);
            }
            // An undecodable word is kept raw, and the blanks after it are kept too.
            sb.append(decoded != null ? decoded : m.group());
            lastWasWord = decoded != null;
            last = m.end();
        }
        return sb.append(value.substring(last)).toString();
    }

    /**
     * Decodes the text of one encoded word, or returns null if it can not
     * be decoded.
     */
    private static String decodeWord(String charset, String encoding, String text) {
        try {
            byte[] bytes;
            if (encoding.equalsIgnoreCase("B")) {
                bytes = Base64.getDecoder().decode(text);
            } else {
                // In Q encoding '_' stands for a space, so it is replaced before quoted-printable
                // decoding. An encoded =5F still yields '_'.
                byte[] qp = text.replace('_', ' ').getBytes("US-ASCII");
                bytes = MIMEUtils.decodeQP(qp, 0, qp.length);
            }
            // An unknown charset or bad base64 or quoted-printable text throws here and the word
            // stays undecoded.
            return new String(bytes, charset);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Removes the RFC 822 comments (nested, with '\' quoting the next
     * character) outside quoted strings, and trims the result.
     * @throws Exception if a comment is not closed or a ')' is not opened
     */
    public static String removeComments(String value) throws Exception {
        StringBuilder sb = new StringBuilder();
        int depth = 0;
        boolean quoted = false;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // The escape is checked before quote and comment state, so \" does not end a quote and
            // \) does not close a comment. Inside a comment the pair is dropped, and a trailing
            // lone backslash is kept.
            if (c == '\\') {
                if (depth == 0) {
                    sb.append(value, i, Math.min(i + 2, value.length()));
                }
                i++;
            } else if (quoted) {
                // Inside quotes, parentheses are plain text.
                quoted = c != '"';
                sb.append(c);
            } else if (c == '(') {
                depth++;
            } else if (c == ')') {
                if (--depth < 0) {
                    throw new Exception("Unexpected ')' at " + i);
                }
            } else if (depth == 0) {
                // A quote opens only outside comments.
                quoted = c == '"';
                sb.append(c);
            }
        }
        if (depth > 0) {
            throw new Exception("Unclosed comment");
        }
        return sb.toString().trim();
    }

    /**
     * Removes the line breaks (CRLF, CR or LF) from a header value.
     */
    public static String unfoldCompountHeader(String value) {
        // The blank after a break stays, so "a\r\n\tb" becomes "a\tb".
        return value.replaceAll("\r\n|\r|\n", "");
    }

    /**
     * Returns true if every char of the string is below 128.
     */
    public static boolean checkAscii(String value) {
        for (int i = 0; i < value.length(); i++) {
            if (value.charAt(i) >= 128) {
                return false;
            }
        }
        return true;
    }

    /**
     * Encodes the text as one RFC 2047 "B" encoded word of its bytes in the
     * given charset.
     */
    public static String encodeWord(String text, String charset) throws UnsupportedEncodingException {
        return "=?" + charset + "?B?" + Base64.getEncoder().encodeToString(text.getBytes(charset)) + "?=";
    }

    /**
     * Folds a header line by putting a CRLF before a space or tab, so that no
     * line is longer than max unless one word alone is.
     */
    public static String fold(String line, int max) {
        StringBuilder sb = new StringBuilder();
        int start = 0;
        while (line.length() - start > max) {
            int at = -1;
            // The scan starts after start so the blank that opens the current line is never picked
            // again. It stops at start+max once a blank is found, or else runs on to the first
            // later blank, so a long word gets a line of its own.
            for (int i = start + 1; i < line.length() && (i <= start + max || at < 0); i++) {
                char c = line.charAt(i);
                if (c == ' ' || c == '\t') {
                    at = i;
                }
            }
            // With no blank left, the rest stays unfolded even if it is longer than max.
            if (at < 0) {
                break;
            }
            // The CRLF goes before the blank, so each continuation line begins with it. For
            // example, fold("aaa bbb ccc", 7) gives "aaa bbb\r\n ccc".
            sb.append(line, start, at).append("\r\n");
            start = at;
        }
        return sb.append(line, start, line.length()).toString();
    }
}
