package com.zalnoren.mbs.services.mime;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Class for reading one line delimited by CRLF from InputStream.
 */

public class LineReader {

  /** CR and LF (CRLF) as bytes */
  private static final byte[] CRLF = {'\r', '\n'};

  /** Input stream where the data is read from */
  private InputStream is;
  /** Internal buffer */
  private byte[] buffer;

  /** Offset in buffer */
  private int off = 0;
  /** For how many bytes is the buffer filled */
  private int len = 0;  // how many bytes in buffer

  /**
   * When lr is set, this reader is a view over lr that stops at a boundary line; is is used only
   * when lr is null.
   */
  private LineReader lr;
  private MessageReader mr;

  private byte[] boundary;
  /**
   * 0 means no boundary yet, 2 a boundary, 3 the closing boundary. Once nonzero, readLine returns
   * -1 until skipPreamble resets it.
   */
  private int boundaryReached = 0;

  private int sumLenReturned = 0;
  private boolean toSkipEpilogue = true;
  private OutputStream output;

  /** Constructor  */
  public LineReader(InputStream is) {
    this.is = is;
    this.boundary = null;
  }
  
  public LineReader(InputStream is, OutputStream output) {
    this(is);
    this.output = output;
  }
  
  

  /**
   * The LineReader in case we have boundary strings ->
   * this LineReader read only till the boundary string is reached from the original is
   * @param mr - the MessageReader used to signalize from the last boundary
   * @param lr - the original InputStream (as LineReader)
   * @param boundary - the boundary strings used to separate different parts
   */
  protected LineReader(MessageReader mr, LineReader lr, byte[] boundary) {
    this.mr = mr;
    this.lr = lr;
    this.boundary = boundary;
  }

  /**
   * Public constructor
   * @param is - original InputStream
   * @param skipBytes - number of bytes to skip from the start of the stream
   * @param boundary - boundary string used to separate the different parts
   * of the MIME message
   */
  public LineReader(InputStream is, int skipBytes, byte[] boundary) 
    throws IOException
  {
    long skippedTotal = 0;
    // skip may skip fewer bytes than asked, so it is repeated until skipBytes are passed. It
    // returns 0 at the end of the stream too; a read tells the two apart.
    while (skippedTotal < skipBytes) {
      long skipped = is.skip(skipBytes - skippedTotal);
      if (skipped == 0) {
        if (is.read() == -1)
          throw new EOFException("The stream ends before offset " + skipBytes);
        skipped = 1;
      }
      skippedTotal += skipped;
    }
      
    this.lr = new LineReader(is);
    this.boundary = boundary;
    // Readers made here leave the epilogue unread after the closing boundary.
    this.toSkipEpilogue = false;
  }

  /**
   * Gets the bytes read by this reader itself
   * @return int
   */
  public int getOwnBytesRead() {
    return sumLenReturned;
  }

  /**
   * Gets total bytes read including all sub parts
   * @return int
   */
  public int getBytesRead() {
    // Delegates down to the innermost reader, so the count covers every line read from the stream
    // by any view.
    return (lr != null) ? lr.getBytesRead() : sumLenReturned;
  }

  /**
   * Skips the preamble in a multipart message
   */
  public void skipPreamble() throws IOException {
    byte[] tmp = new byte[1000];
    // readLine counts each line itself.
    while (readLine(tmp) != -1) {
    }
    boundaryReached = 0;    
  }

  /**
   * Skips the epilogue in a multipart message
   */
  public void skipEpilogue() throws IOException  {
    byte[] tmp = new byte[1000];
    int i = 0;
    while ((i = lr.readLine(tmp)) != -1)
      sumLenReturned += i;
  }

  /**
   * Reads one line (till CRLF) from InputStream
   * @param bytes The buffer where to be stored the line bytes
   * @return Total bytes read
   * @throws IOException When reading fails
   */
  public int readLine(byte[] bytes) throws IOException {
    if (lr != null) {
      if (boundaryReached != 0)
        return -1;
      len = lr.readLine(bytes);
      if (len == -1)
        return -1;
      sumLenReturned+= len;
      boundaryReached = checkBoundaryReached(boundary, bytes, len);
      // Closing boundary: tell the MessageReader and, unless toSkipEpilogue is off, drain the rest
      // of the stream.
      if (boundaryReached == 3) { //last boundary reached -> skip epilogue info
        if (mr != null)
          mr.setLastBoundaryReached();
        if (toSkipEpilogue)
          skipEpilogue();
      }
      if (boundaryReached != 0)
        return -1;
      return len;
    }

    if (buffer == null)
      buffer = new byte[1000];
    int resultOff = 0;

    while (true) {
      // is.read is made if there are remain no unprocessed data in "buffer"
      if (len == 0) {
        off = 0;
        len = is.read(buffer);
      }

      // the InputStream has been closed
      if (len == -1) {
        // At end of stream an unterminated last line is still returned; -1 comes only when nothing
        // was collected.
        if (resultOff != 0) {
          sumLenReturned+=resultOff;
          sendLineToOutput(bytes, 0, resultOff);
          return resultOff;
        } else
          return -1;
      }
      // Only as many bytes as the caller's buffer has room for are searched and copied.
      int end = off + Math.min(len, bytes.length - resultOff);

      for (int i=off; i < end; i++) {
        // we've found CR or LF in the new buffer
        if ((buffer[i] == '\r') || (buffer[i]=='\n')) {
          int endByte = buffer[i];
          int nextByte = 0;
          boolean singleChar = false;
          // the CR || LF is the last byte in the buffer,
          // read the next byte from the stream to check for '\n'
          if (i == len + off - 1)
            nextByte = is.read();
          else {
            nextByte = buffer[i +1];
          }
          // not the sequence CR LF (CR or LF separated)
          if (endByte == '\n' || nextByte != '\n')
            singleChar = true;

          int bytesToCopy = i - off + 1;
          System.arraycopy(buffer, off, bytes, resultOff, bytesToCopy - 1);
          // resultOff counts the terminator byte, hence the -1 on return.
          resultOff += bytesToCopy;
      
          // line end inside the buffer: skip the line end byte(s)
          if (i < len + off - 1) {
            if (!singleChar)
              bytesToCopy++;
            len -= bytesToCopy;
            off += bytesToCopy;
          }
          // the byte read from the stream after the line end belongs
          // to the next line, keep it at the start of the buffer
          else if (singleChar && nextByte != -1) {
            len = 1;
            off = 0;
            buffer[0] = (byte)(nextByte & 0xFF);
            int rest = is.read(buffer, 1, buffer.length-1);
            if (rest >= 0)
              len = rest + 1;
            
          }
          // the whole line end has been consumed
          else
            off = len = 0;

          // Counts the line-end bytes that were there: "abc\r\n" adds 5, "abc\n" adds 4.
          sumLenReturned+=(singleChar ? resultOff : resultOff + 1);
          sendLineToOutput(bytes, 0, resultOff - 1);

          return resultOff - 1;
        }
      }

      // The bytes that did not fit are kept for the next call.
      System.arraycopy(buffer, off, bytes, resultOff, end - off);
      resultOff += end - off;
      len -= end - off;
      off = end;

      // the buffer is filled => must return the result -> send the
      // "line" even without CR or LF at the end, and mirror it without one
      if (resultOff == bytes.length) {
        sumLenReturned+=resultOff;
        if (output != null)
          output.write(bytes, 0, resultOff);

        return resultOff;
      }
    }
  }
  
  private void sendLineToOutput(byte[] buf, int offset, int length)
				throws IOException
  {
	  if (output != null) {
		  output.write(buf, offset, length);
		  // The mirror always ends lines with CRLF, whatever the input used.
		  output.write(CRLF);
	  }
  }

  public byte[] getBoundary() {
    return boundary;
  }

  /**
   * Checks whether the line is a boundary line.
   * @return 0 if not a boundary, 2 for a boundary, 3 for the last boundary
   */
  private static int checkBoundaryReached(byte[] boundary, byte[] buff, int length) {
    int status = 0;
    if (boundary == null)
      return status;
    // A boundary line is "--" plus the boundary, an optional "--", then only spaces or tabs. With
    // boundary "xyz": "--xyz " gives 2, "--xyz--" gives 3, "--xyzw" gives 0.
    if (length >= boundary.length + 2 && length <= buff.length &&
        buff[0] == (byte)'-' && buff[1] == (byte)'-') {
      int i = 0;
      for (; i<boundary.length; i++) {
        if (boundary[i] != buff[i+2])
          return status;
      }
      i = i+2;
      //last boundary reached
      if (i+1 < length && buff[i] == '-' && buff[i+1] == '-') {
        status |= 3;
        i+=2;
      }
      for (; i<length; i++) {
        if (buff[i] != ' ' && buff[i] != '\t') {
          return 0;
        }      
      }
      //boundary reached
      status |= 2;
      return status;
    }
    return status;
  }

  /**
   * Close this <code>LineReader</code> and releases any system resources associated
   * with the stream.
   * @throws IOException When file is not opened
   */
  public void close() throws IOException {
    if (is != null)
      is.close();
    if (lr != null)
      lr.close();
  }
}
