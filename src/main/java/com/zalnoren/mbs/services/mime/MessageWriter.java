package com.zalnoren.mbs.services.mime;

import com.zalnoren.mbs.services.mime.utils.HeaderUtils;
import com.zalnoren.mbs.services.mime.utils.MIMEUtils;
import com.zalnoren.util.encode.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Enumeration;

/**
 * Writes mail body and headers to a given OutputStream.
 */
public class MessageWriter implements ParseConstants {

    private static final byte[] CRLF = {CR, LF};

    /**
     * writes a header in the OutputStream
     */
    public static void writeHeader(String name, String value, OutputStream os)
            throws IOException {
        writeHeader(name, value, null,os);
    }
    
    public static void writeHeader(String name, String value, String charset, OutputStream os)
            throws IOException {
        
        String output;
        // Non-ASCII values are encoded as words and left unfolded. ASCII values, or any value when
        // charset is null, are folded instead.
        if (charset != null && !HeaderUtils.checkAscii(value)) {
            value = HeaderUtils.encodeWord(value, charset);
            output = name + ": " + value;
        } else {
            output = name + ": " + value;
            // Folds at 78 columns, or further for long names. A 75-character name folds at 85.
            output = HeaderUtils.fold(output, Math.max(name.length()+10, 78));
        }
        // Uses the platform default charset, so with a null charset non-ASCII text is written in
        // that charset.
        os.write(output.getBytes());
        os.write(CRLF);
    }

    /**
     * Provides functionality for writing of message headers
     */
    public static void writeHeaders(Headers mh, OutputStream os)
            throws IOException {
        writeHeaders(mh, null, os);
    }
    
    /**
     * Provides functionality for writing of message headers
     */
    public static void writeHeaders(Headers mh, String charset, OutputStream os)
            throws IOException {

        // writes the "From" header first
        String from = mh.getHeader(RFC822Constants.FROM);
        if (from != null) {
            writeHeader(RFC822Constants.FROM, from, charset, os);
        }
        // From is written first and skipped in this loop so that it appears exactly once, ahead of
        // the other headers.
        Enumeration en = mh.getHeaderKeys();
        while (en.hasMoreElements()) {

            String key = (String) en.nextElement();
            // skips "From" header because it's already written
            if (key.equals(RFC822Constants.FROM)) {
                continue;
            }
            Object o = mh.getHeaderObject(key);
            
            // could be singleton or array
            if (o instanceof String) {
                writeHeader(key, (String) o, charset, os);
            } else {
                
                // Any header object that is not a String must be a String[]; another type causes a
                // ClassCastException.
                String[] values = (String[]) o;
                for (int i = 0; i < values.length; i++) {
                    writeHeader(key, values[i], charset, os);
                }
            }
        }

        // The empty line ends the header block.
        os.write(CRLF);
    }

    /**
     * Writes a mail body into an OutputStream.
     * 
     * @param body
     * @param os
     * @throws IOException
     */
    public static void writeBody(InputStream body, OutputStream os)
            throws IOException {
        // Decodes with the platform default charset. readLine() drops CR, LF and CRLF alike, so
        // the output has CRLF between lines and none after the last. An empty input writes
        // nothing.
        BufferedReader buff = new BufferedReader(new InputStreamReader(body));
        String line = buff.readLine();
        if (line == null) {
            return;
        }
        while (true) {
            // lines are separated by CRLF rather than the platform line separator
            os.write(line.getBytes());
            line = buff.readLine();
            if (line == null) {
                break;
            }
            os.write('\r');
            os.write('\n');
        }
    }

    /**
     * Writes a mail body into an OutputStream from a byte array.
     * 
     * @param body
     * @param os
     * @throws IOException
     */
    public static void writeBody(byte[] body, OutputStream os)
            throws IOException {
        writeBody(body, 0, body.length, os);
    }

    /**
     * Writes a mail body into an OutputStream from a byte array.
     * 
     * @param body
     * @param off
     * @param length
     * @param os
     * @throws IOException
     */
    public static void writeBody(byte[] body, int off, int length,
            OutputStream os) throws IOException {
        BufferedReader buff = new BufferedReader(new InputStreamReader(
                new ByteArrayInputStream(body, off, length)));
        String line = buff.readLine();
        if (line == null) {
            return;
        }
        while (true) {
            // lines are separated by CRLF rather than the platform line separator
            os.write(line.getBytes());
            line = buff.readLine();
            if (line == null) {
                break;
            }
            os.write('\r');
            os.write('\n');
        }
    }

    /**
     * Writes a mail body into an OutputStream from an InputStream applying an
     * encoding.
     * 
     * @param body
     * @param os
     * @throws IOException
     * @param trEncodingId
     *            The mail body transfer encoding. If defined this parameter has
     *            to be one of the strings: "base64", "quoted-printable",
     *            "7bit", "8bit" or "binary"
     */
    public static void writeBody(InputStream body, String trEncodingId,
            OutputStream os) throws IOException {
        /*
         * If from the beginning it is set that the input stream is non-base64
         * encoded we do not need to read byte arrays, but strings instead.
         * Otherwise we should read byte arrays.
         */

        int i = 0;

        // Only base64, quoted-printable, 7bit, 8bit, binary or null are accepted, ignoring case.
        // Anything else throws IllegalArgumentException.
        if (trEncodingId != null && trEncodingId.equalsIgnoreCase(MIMEConstants.BASE64)) {
            /*
             * We want to write input stream with Base64 encoding. Bearing in
             * mind that any 3 bytes are encoded to 4 bytes and that the
             * read(byte[] buff) method does not guarantee that all bytes will
             * be read (most rarely only part of the bytes will be available at
             * reading point of time) we have introduced some functionality
             * which handles such a case.
             */

            /*
             * Size of byte array read from the stream. The other parts of the
             * code use this number also to determine how many bytes they have to
             * handle.
             */
            final int ARRAY_SIZE = 1026;
            // 1026 is divisible by 3, so a full buffer encodes with no leftover bytes.
            byte[] buff = new byte[ARRAY_SIZE];
            /* Remained bytes from previous iteration of the read loop */
            int remained = 0;

            // The read starts after the carried-over bytes. If remained reaches ARRAY_SIZE the
            // length would be 0, but remained is always below 3.
            while ((i = body.read(buff, remained, ARRAY_SIZE - remained)) != -1) {
                /*
                 * Adjust variable i in order to mean the read bytes rather than
                 * the just read ones from the body stream
                 */
                i += remained;
                /* Determine the max number of bytes that can be encoded at once */
                remained = i % 3;
                // For example, i=1000 gives remained=1, so 999 bytes are encoded and 1 byte moves
                // to the front. Fewer than 3 bytes in total just accumulate.
                if (i - remained > 0) {
                    writeBase64Body(buff, 0, i - remained, os);

                    /*
                     * End the line when no bytes are left over for the next
                     * chunk.
                     */
                    if (remained == 0) {
                        // CRLF is written only after a chunk that leaves no carry-over; a chunk
                        // that leaves bytes over ends without one.
                        os.write(CRLF);
                    }

                    /*
                     * Now we copy the last (less then 3 bytes) to the beginning
                     * of the buffer and go to read bytes from the next position
                     * 'remained'.
                     */
                    for (int j = 0; j < remained; j++) {
                        // Moves the unencoded tail to the start; the next read appends after it.
                        buff[j] = buff[i - remained + j];
                    }
                }
            }

            /*
             * We should check whether there were some bytes that could not be
             * encoded in the last iteration of the read loop.
             */
            if (remained > 0) {
                // The final 1 or 2 bytes are encoded with padding; a padded group can only come
                // last.
                writeBase64Body(buff, 0, remained, os);
            }
        } else if (trEncodingId != null
                && trEncodingId.equalsIgnoreCase(MIMEConstants.QUOTED_PRINTABLE)) {
            // The whole stream is encoded at once, so line breaks and soft line lengths carry
            // over between reads.
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            byte[] buff = new byte[1024];
            while ((i = body.read(buff)) != -1) {
                all.write(buff, 0, i);
            }
            writeQuotedPrintableBody(all.toByteArray(), 0, all.size(), os);
        } else if (trEncodingId != null
                && !(trEncodingId.equalsIgnoreCase(MIMEConstants._7BIT)
                        || trEncodingId.equalsIgnoreCase(MIMEConstants._8BIT) || trEncodingId
                        .equalsIgnoreCase(MIMEConstants.BINARY))) {

            throw new IllegalArgumentException("Unknown encoding " + trEncodingId);
        } else {
            // Lines are read across the whole stream, so no line break is lost between reads.
            writeBody(body, os);
        }
    }

    /**
     * Writes a mail body into an OutputStream from a byte array using encoding.
     * 
     * @param body
     * @param off
     * @param length
     * @param trEncodingId
     *            The mail body transfer encoding. If defined this parameter has
     *            to be one of the strings: "base64", "quoted-printable",
     *            "7bit", "8bit" or "binary"
     * @param os
     * @throws IOException
     */
    public static void writeBody(byte[] body, int off, int length,
            String trEncodingId, OutputStream os) throws IOException {
        if (trEncodingId != null) {
            if (trEncodingId.equalsIgnoreCase(MIMEConstants.BASE64)) {
                // The whole range is encoded in one call, so padding can appear only at the end.
                writeBase64Body(body, off, length, os);
                return;
            } else if (trEncodingId.equalsIgnoreCase(MIMEConstants.QUOTED_PRINTABLE)) {
                writeQuotedPrintableBody(body, off, length, os);
                return;
            } else if (!(trEncodingId.equalsIgnoreCase(MIMEConstants._7BIT)
                    || trEncodingId.equalsIgnoreCase(MIMEConstants._8BIT) || trEncodingId
                    .equalsIgnoreCase(MIMEConstants.BINARY))) {
                throw new IllegalArgumentException("Unknown encoding "
                        + trEncodingId);
            }
        }
        writeBody(body, off, length, os);
    }

    /**
     * Writes into an OutputStream a mail body using Base64 encoding.
     * 
     * @param body
     * @param off
     * @param length
     * @param os
     * @throws IOException
     */
    private static void writeBase64Body(byte[] body, int off, int length,
            OutputStream os) throws IOException {
        try {
            // Any encoder failure is rethrown as an IOException without its original cause.
            writeBody(Base64.encode(body, off, length), os);
        } catch (Exception ex) {
            throw new IOException("Encoding failed! ");
        }
    }

    /**
     * Writes into an OutputStream a mail body using QP-encoding.
     * 
     * @param body
     * @param off
     * @param length
     * @param os
     * @throws IOException
     */
    private static void writeQuotedPrintableBody(byte[] body, int off,
            int length, OutputStream os) throws IOException {
        try {
            writeBody(MIMEUtils.encodeQP(body, off, length), os);
        } catch (Exception ex) {
            throw new IOException("Encoding failed!");
        }
    }

    /**
     * Writes a boundary line into an OutputStream.
     *            
     * @param boundary 
     *            the boundary to write
     * @param os 
     *            the stream to write to
     */
    public static void writeBoundaryLine(byte[] boundary, OutputStream os) throws IOException {
        // Four extra bytes hold the leading "--" and the trailing CRLF. A 3-byte boundary gives 7
        // bytes.
        byte[] result = new byte[boundary.length + 4];
        int i = 0, j = 0;
        result[i++] = '-';
        result[i++] = '-';
        for (; i < result.length - 2; i++, j++) {
            result[i] = boundary[j];
        }
        result[i++] = '\r';
        result[i++] = '\n';
        os.write(result);
    }

    /**
     * Writes the last boundary line for a message into an OutputStream.
     *           
     * @param boundary 
     *            the boundary to write
     * @param os 
     *            the stream to write to
     */
    public static void writeLastBoundary(byte[] boundary, OutputStream os) throws IOException {
        // Six extra bytes hold the leading "--", the closing "--" and CRLF.
        byte[] result = new byte[boundary.length + 6];
        int i = 0, j = 0;
        result[i++] = '-';
        result[i++] = '-';
        for (; i < result.length - 4; i++, j++) {
            result[i] = boundary[j];
        }
        result[i++] = '-';
        result[i++] = '-';
        result[i++] = '\r';
        result[i++] = '\n';
        os.write(result);
    }

    /**
     * Writes a CRLF to the OutputStream 
     */
    public static void writeEmptyLine(OutputStream os) throws IOException 
    {
        os.write(CRLF);
    }
}
