/*
 * The String constructor hands off to the File constructor. That one must build its stream in the
 * static open() method, because super() has to be the first statement. open() picks a plain or a
 * gzip stream from the file name.
 */
package edu.cmu.ml.rtw.util.files;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

/**
 * A UTF-8 BufferedReader on a file; a file whose name ends in ".gz" is read decompressed.
 */
public class BufferedFileReader extends BufferedReader {
    public BufferedFileReader(String path) throws FileNotFoundException {
        this(new File(path));
    }

    public BufferedFileReader(File file) throws FileNotFoundException {
        // 1 << 16 gives a 65536-char reader buffer. A missing file shows up here as the
        // FileNotFoundException thrown by open().
        super(new InputStreamReader(open(file), StandardCharsets.UTF_8), 1 << 16);
    }

    protected static InputStream open(File file) throws FileNotFoundException {
        InputStream is = new FileInputStream(file);
        try {
            // The GZIPInputStream constructor reads the gzip header at once, so a file named .gz
            // that is not gzip fails here rather than on the first read.
            return file.getName().endsWith(".gz") ? new GZIPInputStream(is, 1 << 16) : is;
        } catch (IOException e) {
            // The caller never receives the file stream, so it is closed here, and a failure to
            // close is added as suppressed so it does not hide the cause.
            try { is.close(); } catch (IOException ce) { e.addSuppressed(ce); }
            throw new UncheckedIOException("Reading " + file, e);
        }
    }
}
