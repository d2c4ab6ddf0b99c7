package com.zalnoren.mbs.services.mime;

import com.zalnoren.mbs.services.mime.utils.MIMEUtils;
import com.zalnoren.util.encode.Base64;

import java.io.IOException;
import java.io.InputStream;

/**
 * InputStream implementation that decodes (if needed)
 * the content of mime body depending on its content transfer encoding.
 */

public class BodyStream extends InputStream {
  /** no transfer encoding */
  private static final int NO_ENCODING = 0;
  /** content transfer encoding: base64 */
  private static final int BASE64_ENCODING = 1;
  /** content transfer encoding: quoted-printable */
  private static final int QPRINTABLE_ENCODING = 2;

  /** content with raw (not decoded) data, as read from incoming stream */
  private LineReader lineReader;
  /** buffer for storing the decoded data */
  private byte[] buff = null;
  /** length of data stored into buffer */
  private int length = 0;
  /** position (how much bytes of buffer are already served) */
  private int offset = 0;
  /** content transfer encoding */
  private int transferEncoding = NO_ENCODING;

  /**
   * Public constructor (with no encoding to use)
   * @param lineReader - the reader of the raw (not decoded) body lines
   * @throws IOException
   *        if something goes wrong during reading/decoding data
   */
  public BodyStream(LineReader lineReader) throws IOException {
    this(lineReader, null);
  }

  /**
   * Public constructor
   * @param lineReader - the reader of the raw (not decoded) body lines
   * @param encoding - the content transfer encoding for this (body) text part
   *                 A null value means that no decoding should be used
   *                 during reading the stream
   * @throws IOException
   *        if the encoding is not supported
   */
  public BodyStream(LineReader lineReader, String encoding) throws IOException {
    this.lineReader = lineReader;
    if (encoding!=null) {
      if (encoding.equalsIgnoreCase(MIMEConstants.BASE64)) {
        transferEncoding = BASE64_ENCODING;
      } else if (encoding.equalsIgnoreCase(MIMEConstants.QUOTED_PRINTABLE)) {
        transferEncoding = QPRINTABLE_ENCODING;
      } else if (!encoding.equalsIgnoreCase(MIMEConstants._7BIT) &&
                         !encoding.equalsIgnoreCase(MIMEConstants._8BIT) &&
                         !encoding.equalsIgnoreCase(MIMEConstants.BINARY))
        throw new IOException("Unsupported Content-Transfer-Encoding:" + encoding);
    }
    buff = new byte[1000];
  }

  /**
   * One line of lookahead: a CRLF is appended to a line only when another line follows, so the
   * last body line ends without one. A nextLineLength of -1 means no lookahead line.
   */
  byte[] nextLineBuff = new byte[1000];
  int nextLineLength = -1;
  private int newLinesToAdd = 0;

  /**
   * Reads the decoded data (if needed) from input stream,
   * storing the decoded data into the buffer
   * @throws IOException
   *        if something goes wrong during reading or decoding
   */
  public int read(byte[] recvBuffer, int recvOffset, int recvLength)
                                                     throws IOException {
    // new data should be get from the original stream
    if (length == 0 && newLinesToAdd != 0) {
      //add line end from last line (current line not read, becaues readLine returns -1)
      offset = 0;
      while (newLinesToAdd > 0 && offset + length + 2 < buff.length) {
        buff[offset + length] = '\r';
        buff[offset + length+1] = '\n';
        length+=2;
        newLinesToAdd--;
      }
    } else if (length == 0) {
      if (nextLineLength >= 0) {
        System.arraycopy(nextLineBuff, 0, buff, 0, nextLineLength);
        length = nextLineLength;
        // The lookahead line is now used up; the next call reads a fresh line from lineReader.
        nextLineLength = -1;
      } else
        length = lineReader.readLine(buff);

      // Base64 lines are decoded one at a time, so no lookahead is done and no line ends are
      // added.
      if ((transferEncoding != BASE64_ENCODING) && (length >= 0)) {
      //i've tried to read the next line! but not if the encoding is base64 because of additional read()
        nextLineLength = lineReader.readLine(nextLineBuff);
      //if we reached end or the end of the current buffer
      //then we should not add a new line at the end!!!
        // A following line, empty or not, means this line gets a CRLF.
        if (nextLineLength >= 0)
          newLinesToAdd++;
      }

      offset = 0;
      //the next line or last
      while (newLinesToAdd > 0 && offset + length + 2 < buff.length) {
        buff[offset + length] = '\r';
        buff[offset + length+1] = '\n';
        length+=2;
        newLinesToAdd--;
      }
      if (transferEncoding != NO_ENCODING)
        decode();
      // readLine reports end of stream as -1, which passes through decode unchanged.
      if (length == -1)
        return -1;
    }
    // A line that ends up with no bytes also yields -1.
    if (length > 0) {
      int returnLength = (recvLength < length) ? recvLength : length;
      System.arraycopy(buff, offset, recvBuffer, recvOffset, returnLength);
      offset += returnLength;
      length -= returnLength;
      return returnLength;
    }
    return -1;
  }

  /**
   * Decodes the data in the buffer.
   * Decoded content is placed back in the same buffer, and the length is set.
   * @throws IOException - if something goes wrong during reading or decoding
   */
  private void decode() throws IOException {
    // Two bytes or fewer, such as a lone CRLF, are left undecoded.
    if (length <= 2)
      return;
    switch (transferEncoding) {
    case NO_ENCODING:
      break;
    case BASE64_ENCODING:
      try {
        byte[] decodedStream = Base64.decode(buff, 0, length);
        // Decoded output longer than the buffer replaces it, so buff can grow past its initial
        // 1000 bytes.
        if (decodedStream.length>buff.length) {
          buff = decodedStream;
        } else
          System.arraycopy(decodedStream, 0, buff, 0, decodedStream.length);
        length = decodedStream.length;
      } catch (Exception e) {
        e.printStackTrace();
        throw new IOException("Error at decoding base64 line: "+e.getMessage());
      }
      break;
    case QPRINTABLE_ENCODING:
      try {
        byte[] decoded = MIMEUtils.decodeQP(buff, 0, length);
        if (decoded.length>buff.length) {
          buff = decoded;
        } else
          System.arraycopy(decoded, 0, buff, 0, decoded.length);
        length = decoded.length;
      } catch (Exception e) {
        throw new IOException("Error at decoding quoted printable line: "+e.getMessage());
      }
      break;
    }
  }

  private byte[] single = new byte[1];
  /**
   * Reads the byte from the decoded stream
   * @return byte content
   * @throws IOException - if something goes wrong during reading or decoding
   */
  public int read() throws IOException {
    // Masking keeps the result in 0..255, so a 0xFF byte is not taken for end of stream (-1).
    if (read(single, 0, 1) != -1)
      return single[0] & 0xFF;
    else
      return -1;
  }

  /**
   * Close the stream (closes the original input stream)
   * @throws IOException - if something goes wrong on closing the stream
   */
  public void close() throws IOException {
    lineReader.close();
  }
}
