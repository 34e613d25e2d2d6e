package edu.cmu.ml.rtw.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.apache.log4j.Logger;

/**
 * Picks rows out of all-pairs data by their key (the text before the first tab) without decoding
 * the rows it skips.  The data is a file (".gz" read decompressed) or a directory, whose files
 * are read in name order.
 */
public class AllPairsGrep {
    private static final Logger log = Logger.getLogger(AllPairsGrep.class);

    /** Hands every row to accumulator. */
    public void performExtractionFromFiles(String path, AllPairsAccumulator accumulator) {
        performExtractionFromFiles((KeyFilter) null, path, accumulator);
    }

    /** Hands the rows whose key filter accepts (all rows if filter is null) to accumulator. */
    public void performExtractionFromFiles(KeyFilter filter, String path, AllPairsAccumulator accumulator) {
        try {
            for (File f : dataFiles(path)) scan(f, filter, accumulator, null);
        } catch (IOException e) {
            throw new RuntimeException("Reading all-pairs data " + path, e);
        }
        accumulator.endAccumulation();
    }

    /** Copies the rows of inPath whose key is in keys to the file outFile. */
    public void performExtractionFromFiles(Set<String> keys, String inPath, String outFile) {
        KeyFilter filter = new TrieKeyFilter(keys);
        try {
            OutputStream out = new BufferedOutputStream(new FileOutputStream(outFile));
            try {
                for (File f : dataFiles(inPath)) scan(f, filter, null, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new RuntimeException("Extracting from " + inPath + " to " + outFile, e);
        }
    }

    /** The files of path: path itself, or the files of the directory path in name order. */
    public static List<File> dataFiles(String path) {
        File p = new File(path);
        List<File> files = new ArrayList<File>();
        if (p.isDirectory()) {
            File[] fs = p.listFiles();
            Arrays.sort(fs);
            for (File f : fs) if (f.isFile() && !f.getName().startsWith(".")) files.add(f);
        } else {
            files.add(p);
        }
        return files;
    }

    /** Reads f row by row; accepted rows go to accumulator, or to out as lines. */
    protected void scan(File f, KeyFilter filter, AllPairsAccumulator accumulator, OutputStream out)
            throws IOException {
        log.info("Reading all-pairs rows from " + f);
        InputStream in = new BufferedInputStream(new FileInputStream(f), 1 << 16);
        if (f.getName().endsWith(".gz")) {
            try {
                in = new GZIPInputStream(in, 1 << 16);
            } catch (IOException e) {
                in.close();
                throw e;
            }
        }
        try {
            byte[] buf = new byte[1 << 16];
            int len = 0, keyLen = -1, b;
            long offset = 0, rowStart = 0;
            while (true) {
                b = in.read();
                if (b == '\n' || b < 0) {
                    if (len > 0 && buf[len - 1] == '\r') len--;
                    if (len > 0 && (filter == null || filter.useKey(buf, 0, keyLen < 0 ? len : keyLen))) {
                        if (accumulator != null) accumulator.addAllPairsRow(buf, 0, len, rowStart);
                        if (out != null) {
                            out.write(buf, 0, len);
                            out.write('\n');
                        }
                    }
                    if (b < 0) break;
                    len = 0;
                    keyLen = -1;
                    rowStart = offset + 1;
                } else {
                    if (len == buf.length) buf = Arrays.copyOf(buf, buf.length * 2);
                    if (b == '\t' && keyLen < 0) keyLen = len;
                    buf[len++] = (byte) b;
                }
                offset++;
            }
        } finally {
            in.close();
        }
    }
}
