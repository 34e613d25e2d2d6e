/*
 * A daemon thread fills blocks of up to 1MB from the wrapped stream and queues them, while read
 * calls take one block at a time and serve bytes from it. The empty EOF array or a queued
 * IOException ends the stream. close stops the thread and closes the wrapped stream.
 */
package edu.cmu.ml.rtw.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Reads an underlying stream ahead in a background thread (e.g. to decompress while the reader
 * parses).  Blocks of up to 1MB are handed over through a small queue.
 */
public class AsyncInputStream extends InputStream {
    private static final byte[] EOF = new byte[0];

    protected final InputStream in;
    /**
     * At most 8 blocks (about 8MB) wait unread, and put blocks the thread while the queue is full.
     */
    protected final BlockingQueue<Object> queue = new ArrayBlockingQueue<Object>(8);
    protected byte[] block = null;
    protected int pos = 0;
    protected volatile boolean closed = false;
    protected final Thread reader;

    public AsyncInputStream(InputStream in) {
        this.in = in;
        reader = new Thread("AsyncInputStream") {
            public void run() {
                try {
                    while (!closed) {
                        byte[] buf = new byte[1 << 20];
                        int n = 0, r;
                        while (n < buf.length && (r = in.read(buf, n, buf.length - n)) > 0) n += r;
                        // Nothing read means the wrapped stream ended or gave 0 bytes, so EOF is
                        // queued.
                        if (n == 0) break;
                        // A short last block is trimmed so that block.length equals the bytes
                        // read, which fill and read rely on.
                        if (n < buf.length) {
                            byte[] b = new byte[n];
                            System.arraycopy(buf, 0, b, 0, n);
                            buf = b;
                        }
                        queue.put(buf);
                    }
                    queue.put(EOF);
                } catch (IOException e) {
                    // The exception is queued in place of data, so fill rethrows it in the reading
                    // thread.
                    try { queue.put(e); } catch (InterruptedException ie) { }
                } catch (InterruptedException e) {
                    // closed
                }
            }
        };
        reader.setDaemon(true);
        reader.start();
    }

    /** Makes block the current block; false at the end of the stream. */
    protected boolean fill() throws IOException {
        if (block == EOF) return false;
        if (block != null && pos < block.length) return true;
        try {
            Object o = queue.take();
            if (o instanceof IOException) {
                // After an error, later calls see EOF and return -1.
                block = EOF;
                throw (IOException) o;
            }
            block = (byte[]) o;
            pos = 0;
            return block != EOF;
        } catch (InterruptedException e) {
            throw new IOException("Interrupted while reading", e);
        }
    }

    @Override
    public int read() throws IOException {
        if (!fill()) return -1;
        return block[pos++] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) return 0;
        if (!fill()) return -1;
        // Returns at most what is left of the current block: with 300 bytes left and len 1000, it
        // returns 300.
        int n = Math.min(len, block.length - pos);
        System.arraycopy(block, pos, b, off, n);
        pos += n;
        return n;
    }

    @Override
    public void close() throws IOException {
        closed = true;
        reader.interrupt();
        in.close();
    }
}
