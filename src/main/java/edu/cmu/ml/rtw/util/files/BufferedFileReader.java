package edu.cmu.ml.rtw.util.files;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

/**
 * A UTF-8 BufferedReader on a file; a file whose name ends in ".gz" is read decompressed.
 */
public class BufferedFileReader extends BufferedReader {
    public BufferedFileReader(String path) throws IOException {
        this(new File(path));
    }

    public BufferedFileReader(File file) throws IOException {
        super(new InputStreamReader(open(file), "UTF-8"), 1 << 16);
    }

    protected static InputStream open(File file) throws IOException {
        InputStream is = new FileInputStream(file);
        return file.getName().endsWith(".gz") ? new GZIPInputStream(is, 1 << 16) : is;
    }
}
