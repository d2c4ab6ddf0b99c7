package com.zalnoren.mbs.services.mime;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * This class is an output stream that writes bytes into the underlying
 * given stream when {@link #skipBytes(boolean)} is false and discards bytes
 * when {@link #skipBytes(boolean)} is true.
 * 
 */
class SparseOutputStream extends FilterOutputStream {

    /**
     * Starts false, so everything is written until skipBytes(true) is called.
     */
    private boolean skip;
    
    public SparseOutputStream(OutputStream out) {
        super(out);
    }
    
    /**
     * The single-byte and array overloads are all overridden so that no write path reaches the
     * underlying stream while skipping.
     */
    public void write(byte[] b, int off, int len) throws IOException {
        if (!skip) {
            out.write(b, off, len);
        }
    }
    
    public void write(byte[] b) throws IOException {
        if (!skip) {
            out.write(b);
        }
    }
    
    public void write(int b) throws IOException {
        if (!skip) {
            out.write(b);
        }
    }
    
    /**
     * When true then the stream will not write anything.
     */
    public void skipBytes(boolean skip) {
        // Takes effect from the next write. Bytes discarded while skipping are not buffered or
        // replayed.
        this.skip = skip;
    }

}
