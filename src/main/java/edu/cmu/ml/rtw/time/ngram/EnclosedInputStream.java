package edu.cmu.ml.rtw.time.ngram;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

/**
 * Reads a prefix, then the wrapped stream, then a suffix, so that a file of several XML elements
 * can be parsed under one added root element.
 */
public class EnclosedInputStream extends InputStream {
    private final InputStream in;
    private final SequenceInputStream seq;

    public EnclosedInputStream(String prefix, InputStream in, String suffix) {
        this.in = in;
        this.seq = new SequenceInputStream(Collections.enumeration(Arrays.asList(
                new ByteArrayInputStream(prefix.getBytes(StandardCharsets.UTF_8)), in,
                new ByteArrayInputStream(suffix.getBytes(StandardCharsets.UTF_8)))));
    }

    @Override
    public int read() throws IOException {
        return seq.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return seq.read(b, off, len);
    }

    @Override
    public void close() throws IOException {
        seq.close();
        in.close();
    }
}
