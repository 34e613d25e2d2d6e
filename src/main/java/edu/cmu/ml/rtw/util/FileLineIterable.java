package edu.cmu.ml.rtw.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import edu.cmu.ml.rtw.util.files.BufferedFileReader;

/**
 * The lines of a file (".gz" read decompressed), read lazily.  Each iterator() reads the file
 * anew and closes it at its end; close() closes the ones left open by a loop that stopped early.
 */
public class FileLineIterable implements Iterable<String> {
    protected final String filename;
    protected final List<BufferedReader> open = new ArrayList<BufferedReader>();

    public FileLineIterable(String filename) {
        this.filename = filename;
    }

    public static FileLineIterable fromFilename(String filename) {
        return new FileLineIterable(filename);
    }

    public Iterator<String> iterator() {
        final BufferedReader r;
        try {
            r = new BufferedFileReader(filename);
        } catch (IOException e) {
            throw new RuntimeException("Opening " + filename, e);
        }
        synchronized (open) {
            open.add(r);
        }
        return new SimpleIterator<String>() {
            { primeSimpleIterator(); }

            protected String getNext() {
                try {
                    String line = r.readLine();
                    if (line == null) {
                        r.close();
                        synchronized (open) {
                            open.remove(r);
                        }
                    }
                    return line;
                } catch (IOException e) {
                    throw new RuntimeException("Reading " + filename, e);
                }
            }
        };
    }

    /** Closes the file for all iterators still reading it. */
    public void close() {
        synchronized (open) {
            for (BufferedReader r : open) {
                try {
                    r.close();
                } catch (IOException e) {
                    throw new RuntimeException("Closing " + filename, e);
                }
            }
            open.clear();
        }
    }
}
