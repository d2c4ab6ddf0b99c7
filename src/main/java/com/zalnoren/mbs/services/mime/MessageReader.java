package com.zalnoren.mbs.services.mime;

import com.zalnoren.mbs.services.mime.utils.HeaderUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Utility class that helps with reading of RFC822 messages. 
 * Provides functionality for reading of email headers and multipart mails. 
 */
public class MessageReader implements ParseConstants {

    /** Reader over the enclosing message (if this reader reads a body part) */ 
    private MessageReader parentReader;

    /** LineReader object that provides API for reading of lines from the 
     *  given input stream. Every instance of this class is responsible 
     *  for reading of one message. */
    private LineReader lineReader;

    /** Stream that represents the body that is being read. */ 
    private BodyStream bodyStream;
    /**
     * MessageReader over the last part (if any).
     */
    private MessageReader lastPart = null;

    /**
     * Set once the closing boundary of this multipart has been seen; after that hasMoreParts()
     * returns false.
     */
    private boolean lastBoundaryReached = false;

    /**
     * Boundary from the Content-Type header, taken as bytes in the platform default charset; null
     * means this message is not multipart.
     */
    private byte[] boundary = null;

    private String encoding = null;

    private String charset = null;
    
    /**
     * Guards readHeaders() so the header block is consumed only once; getBody() and hasMoreParts()
     * check it to read the headers lazily.
     */
    private boolean headersRead = false;
    
    /**
     * Total bytes read from the parent's stream when this part reader was created; stays 0 for a
     * top-level reader.
     */
    private int offset = 0;

    private boolean skipContents = false;
    
    private SparseOutputStream output;
    
    /**
     * Makes close() idempotent, so hasMoreParts() and readNextPart() can both close the previous
     * part without reading it twice.
     */
    private boolean closed = false;

    /** <code>--</code> */
    private static final byte[] BOUNDARY_DELIMITER = "--".getBytes();    
    
    /** <code>CR LF</code> */
    private static final byte[] CRLF = {CR, LF};
    
    /** 
     * Creates an instance of MessageReader for reading messages without 
     * and offset (the message starts at the beginning of the stream).
     *  
     * @param in input stream that contains the message for reading. 
     */
    public MessageReader(InputStream in, String charset) {
        this(in, charset, null);
    }
    
    /** 
     * Creates an instance of MessageReader for reading messages without 
     * and offset (the message starts at the beginning of the stream).
     *  
     * @param in input stream that contains the message for reading. 
     * @param out the output stream to write the entire input stream
     * 			(optional).
     */
    public MessageReader(InputStream in, String charset, OutputStream out) {
        // Only a top-level reader owns an output; part readers pass their writes up to the parent
        // in sendToOutput().
        if (out != null) {
            output = new SparseOutputStream(out);
        }
        lineReader = new LineReader(in, output);
        this.charset = charset;
    }


    /** 
     * Creates an instance of MessageReader for reading messages without 
     * and offset (the message starts at the beginning of the stream).
     */    
    public MessageReader(InputStream in) {
        this(in, null);
    }

    /**
     * Creates an instance of MessageReader for reading messages that have 
     * offset in the given <tt>InputStream</tt>. This means that this 
     * reader will start reading the message that is <tt>offset</tt> bytes 
     * from the beginning of the given <tt>InputStream</tt>.
     *  
     * @param in the <tt>InputStream</tt> that contains the message for reading.
     * @param offset the offset of the message in the stream.  
     */
    public MessageReader(InputStream in, int offset, byte[] messageBoundary, String charset) throws IOException {
        // Readers built this way get no output stream, so they never copy the input anywhere.
        lineReader = new LineReader(in, offset, messageBoundary);
        this.charset = charset;
    }

    /**
     * Creates an instance of MessageReader for reading messages that have 
     * offset in the given <tt>InputStream</tt>. This means that this 
     * reader will start reading the message that is <tt>offset</tt> bytes 
     * from the beginning of the given <tt>InputStream</tt>.
     *  
     * @param in the <tt>InputStream</tt> that contains the message for reading.
     * @param offset the offset of the message in the stream.  
     */
    public MessageReader(InputStream in, int offset, byte[] messageBoundary) throws IOException {
        this(in, offset, messageBoundary, null);
    }
    
    /**
     * Creates an instance of <tt>MessageReader</tt> for reading the body
     * parts of MIME messages. 
     * @param lineReader the LineReader over the multipart message. 
     */
    private MessageReader(LineReader lineReader, MessageReader parentReader) {
        this.lineReader = lineReader;
        this.parentReader = parentReader;
        if (parentReader != null) {
            // Reads the parent's count before this part reads anything, so it equals the part's
            // starting position in the parent stream.
            this.offset = parentReader.getAllBytesRead();
            this.charset = parentReader.charset;
        }
    }

    public int getMessageOffset() {
        return this.offset;
    }
    
    public int getAllBytesRead() {
        return lineReader.getBytesRead();
    }
    public int getMessageBytesRead() {
        return lineReader.getOwnBytesRead();
    }

    /**
     * Reads the header of this message.
     * @param headers the Headers object that will hold the read headers. 
     */
    public void readHeaders(Headers headers) throws IOException {
        readHeaders(headers, true);
    }
    
    public void readHeaders(Headers headers, boolean decodeFields) throws IOException {
        readHeaders(headers, decodeFields, false);
    }

    /**
     * Reads the headers of this message, optionally decoding them and
     * removing comments from their values.
     * @param headers
     * @param decodeFields
     * @param removeComments
     * @throws IOException
     */
    public void readHeaders(Headers headers, boolean decodeFields, boolean removeComments) throws IOException {
        // A second call would read body lines as headers, so it fails instead.
        if (headersRead) {
            throw new IllegalStateException("Headers have already been read!");    
        }

        // A line longer than 1000 bytes cannot fit; how LineReader handles that is up to
        // LineReader.
        byte[] buffer = new byte[1000];
        int len = 0;
        String field = null;
        StringBuffer value = null;
        // A return of 0 is the empty line that ends the header block; -1 is end of input, where
        // the loop stops too.
        while ((len = lineReader.readLine(buffer)) != 0) {
            if (len == -1) {
                break;
            }

            /*
             * End of header line ?
             */
            if (value != null) {
                // A line that starts with SP or HTAB is a folded continuation of the previous
                // value. Any other line finishes the pending header before it is parsed.
                if (buffer[0] != SP && buffer[0] != HTAB) {
                    /* No so this is a new header. */
                    String valueStr = value.toString();
                    if (decodeFields) {
                        valueStr = HeaderUtils.decodeHeaderField(valueStr);
                    }

                    try {
                        if (removeComments) {
                            valueStr = HeaderUtils.removeComments(valueStr);
                        }
                    } catch (Exception e) {
                        throw new IOException("Could not remove comments of " + valueStr + ", reason: " + e.getMessage());
                    }
                    headers.addHeader(field, valueStr);

                    field = null;
                    value = null;
                } else {
                    /* value continues in the next line. */
                    value.append(' ').append(trim(buffer, 1, len - 1, charset));
                    // The continuation has been joined with a single space, so this line is not
                    // searched for a colon.
                    continue;
                }
            }
            // Only the first colon splits name from value. A line without a colon leaves field and
            // value null and is dropped.
            for (int i = 0; i < len; i++) {
                if (buffer[i] == COLON) {
                    field = trim(buffer, 0, i, charset);
                    value = new StringBuffer(trim(buffer, i + 1, len - 1 - i, charset));
                    break;
                }
            }
        }
        // The last header has no following line to finish it, so it is stored here. Only this path
        // also calls unfoldCompountHeader.
        if (field != null && value != null) {
            String valueStr = value.toString();
            if (decodeFields) {
                valueStr = HeaderUtils.decodeHeaderField(valueStr);
                valueStr = HeaderUtils.unfoldCompountHeader(valueStr);
            }

            try {
            if (removeComments) {
                valueStr = HeaderUtils.removeComments(valueStr);
            }
            } catch (Exception e) {
                throw new IOException("Could not remove comments of " + valueStr + ", reason: " + e.getMessage());
            }
            headers.addHeader(field, valueStr);
        }
                    
        // store Content-Type and encoding
        String boundaryS = headers.getParameterValue(MIMEConstants.CONTENT_TYPE, "boundary");
        if (boundaryS != null) {
            boundary = boundaryS.getBytes();
        }
        
        // This is read after all headers are stored, so a body opened with getBody() uses this
        // message's own transfer encoding.
        encoding = headers.getHeader(MIMEConstants.CONTENT_TRANSFER_ENCODING);
        headersRead = true;
    }

    /**
     * Removes the <tt>SP</tt> and <tt>HTAB</tt> between the given bounds.
     */
    private static String trim(byte[] buffer, int off, int len, String charset) throws IOException {
        // Strips leading, then trailing, blanks within [off, off+len). For example, "  ab " with
        // off 0 and len 5 gives off 2 and len 2. An all-blank range gives an empty string.
        int endPos = off + len;
        for (int i =  off;  i  < endPos; i++) {
            if (buffer[i] == SP || buffer[i] == HTAB) {
                off++;
                len--;
            } else {
                break;
            }
        }
        for (int i =  off + len - 1;  i >= off; i--) {
            if (buffer[i] == SP || buffer[i] == HTAB) {
                len--;
            } else {
                break;
            }
        }
        
        // A null charset decodes with the platform default. An unknown name becomes an
        // IOException.
        if (charset != null) {
            try {
                return new String(buffer, off, len, charset);
            } catch (UnsupportedEncodingException e) {
                throw new IOException(e.toString());
            }
        } else {
            return new String(buffer, off, len);
        }
    }


    /**
     * Returns an <tt>InputStream</tt> representing the body of the message.
     * If <tt>readHeaders</tt>() has not been called prior calling of
     * <tt>getBody</tt>() this method will call <tt>readHeaders</tt>()
     * with an object of type <tt>HeadersImpl</tt> as parameter.
     */
    public InputStream getBody() throws IOException {
        if (!headersRead) {
            this.readHeaders(new HeadersImpl());
        }
        // Repeated calls return the same stream, so the body is read only once.
        if (bodyStream != null) {
            return bodyStream;
        }
        bodyStream = new BodyStream(lineReader, encoding);
        return bodyStream;
    }


    /**
     * Checks whether there are more parts of this message.
     * @return <tt>true</tt> if this is a Multipart and
     * it has more parts to explore, otherwise <tt>false</tt>.
     * @throws IOException if an error has occurred while retrieving the
     * information.
     * @exception IllegalStateException if the body has already been retrieved
     * by calling <code>getBody()</code>.
     */
    public boolean hasMoreParts() throws IOException {
        if (!headersRead) {
            this.readHeaders(new HeadersImpl());
        }
        // A non-multipart message always reports no parts, even after getBody().
        if (boundary == null) {
            return false;
        }
        // The body stream and the part readers share one LineReader, so both cannot be used.
        if (bodyStream != null) {
            throw new IllegalStateException("getBody already called!");
        }  

        if (lastPart != null) {
            // The previous part must be fully consumed before lastBoundaryReached is known,
            // because LineReader sets it through setLastBoundaryReached().
            lastPart.close();  
        }
        return !lastBoundaryReached;
    }


    /**
     * Skips the remained bytes of the <tt>LineReader</tt>.
     * @throws IOException if an error occurs while reading from the
     * wrapped <tt>InputStream</tt>.
     */
    private void skipToEnd() throws IOException {
        byte[] tmp = new byte[1000];
        // Drains lines until -1, which is the end of this reader's range.
        while (lineReader.readLine(tmp) != -1) {
        }
    }

    protected void setLastBoundaryReached() {
        lastBoundaryReached = true;
    }
    
    /**
     * Returns a <tt>MessageReader</tt> that will read the next part of this
     * message. If hasMoreParts() returns <code>false</code>, which is also
     * the case when this is not a multipart MessageReader, an
     * IllegalStateException is thrown. If the last boundary is reached
     * while closing the previous part, <code>null</code> is returned.
     */
    public MessageReader readNextPart() throws IllegalStateException, IOException {
        if (!hasMoreParts()) {
            throw new IllegalStateException("No more parts!");
        }

        LineReader lr;
        if (lastPart != null) {
            lastPart.close();
            // Closing the previous part may have reached the closing boundary, so null is returned
            // here rather than an exception.
            if (lastBoundaryReached) {
                return null;
            }
            lr = new LineReader(this, lineReader, boundary);
        } else {
            lr = new LineReader(this, lineReader, boundary);
            // Only the first part skips the text before the first boundary. Later parts start
            // right after the boundary that ended the previous part.
            lr.skipPreamble();
        }
        lastPart = new MessageReader(lr, this);
        return lastPart;
    }

    /**
     * Turns discarding of the copied output on or off at the top level reader.
     */
    private void internalSkipContents(boolean skip) {
        // Only the top-level reader holds the SparseOutputStream, so the flag is passed up the
        // chain of parents.
        if (parentReader != null) {
            parentReader.internalSkipContents(skip);
        } else if (output != null){
            output.skipBytes(skip);
        }
    }
    
    /**
     * Writes a boundary line, optionally as the closing one, to the output.
     */
    private void writeBoundary(byte[] boundary, boolean writeLastBoundary) throws IOException
    {
        sendToOutput(BOUNDARY_DELIMITER);
        // Writes "--" + boundary, plus "--" for the closing line, then CRLF. With boundary "b" the
        // closing line is "--b--\r\n".
        sendToOutput(boundary);
        
        if(writeLastBoundary){
            sendToOutput(BOUNDARY_DELIMITER);
        }
        sendToOutput(CRLF);
    }

    /**
     * Writes the given bytes to the output of the top level reader (if any).
     */
    private void sendToOutput(byte[] buf) throws IOException{
        if (parentReader != null) {
            parentReader.sendToOutput(buf);
        } else if (output != null){
            output.write(buf);
        }
    }

    public byte[] getParentBoundary() {
        return lineReader.getBoundary();
    }
    
    /**
     * Marks the contents of this message to be left out of the output.
     */
    public void skipContents() {
        skipContents = true;  
    }
    
    /**
     * Closes the <tt>MessageReader</tt> by skipping the rest of the
     * message. Call of this method is necessary when
     * only the headers are needed in order to skip the body.
     * @throws IOException if an I/O error has occurred while 
     * skipping the rest of the message. 
     */
    public void close() throws IOException {
        if (closed) {
            return;
        }
        closed = true;
        // The skipped content is discarded from the output. That includes the boundary that ended
        // it, which is why the boundary is written again below.
        if (skipContents) {
            internalSkipContents(true);
        }
        try {
            skipToEnd();
        } finally {
            // In finally, so copying resumes even if draining the part throws.
            internalSkipContents(false);
        }
        if (parentReader != null && skipContents) {
            // lastBoundaryReached is read after the drain, so the closing form is written exactly
            // when this part ended at the parent's final boundary.
            writeBoundary(parentReader.boundary, parentReader.lastBoundaryReached);
        }
    }
}
