package edu.cmu.ml.rtw.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import edu.cmu.ml.rtw.util.files.BufferedFileReader;

/**
 * Reads all-pairs data as Rows: a key, then tab-separated entries "context -#- count" (a
 * trailing tab is allowed).  The data is a file (".gz" read decompressed) or a directory of them.
 * Given a key set, only rows with those keys are read.
 *
 * Row settings: entries with a count below minCount are dropped; with logCounts a Value's
 * double is log(1 + count); with normalizeRows the doubles of a row are divided by their sum.
 */
public class AllPairsReader implements Iterable<AllPairsReader.Row> {
    public static final String SEPARATOR = " -#- ";

    protected final String path;
    protected final Set<String> keys;
    protected boolean logCounts = false;
    protected boolean normalizeRows = false;
    protected int minCount = 0;

    public AllPairsReader(String path) {
        this(path, null);
    }

    /** Reads only the rows whose key is in keys; all rows if keys is null. */
    public AllPairsReader(String path, Set<String> keys) {
        this.path = path;
        this.keys = keys;
    }

    public void setRowSettings(boolean logCounts, boolean normalizeRows, int minCount) {
        this.logCounts = logCounts;
        this.normalizeRows = normalizeRows;
        this.minCount = minCount;
    }

    /** Hands the raw rows (those with the given keys) to accumulator, then ends it. */
    public void accumulateAllRows(AllPairsAccumulator accumulator) {
        new AllPairsGrep().performExtractionFromFiles(keys == null ? null : new TrieKeyFilter(keys),
                path, accumulator);
    }

    /** One entry of a row. */
    public static class Value {
        protected final String string;
        protected final int count;
        protected double value;

        public Value(String string, int count, double value) {
            this.string = string;
            this.count = count;
            this.value = value;
        }

        /** The context. */
        public String getString() { return string; }
        /** The raw count. */
        public int getInt() { return count; }
        /** The count after the row settings. */
        public double getDouble() { return value; }
    }

    public static class Row implements Iterable<Value> {
        protected final String key;
        protected final List<Value> values;

        public Row(String key, List<Value> values) {
            this.key = key;
            this.values = values;
        }

        public String getKey() { return key; }
        public List<Value> getValues() { return values; }
        public Iterator<Value> iterator() { return values.iterator(); }
    }

    /** Parses a row line under the row settings. */
    public Row parseRow(String line) {
        int tab = line.indexOf('\t');
        String key = tab < 0 ? line : line.substring(0, tab);
        List<Value> values = new ArrayList<Value>();
        double sum = 0;
        if (tab >= 0) {
            for (String entry : line.substring(tab + 1).split("\t")) {
                int sep = entry.lastIndexOf(SEPARATOR);
                if (sep < 0) continue;
                int count = Integer.parseInt(entry.substring(sep + SEPARATOR.length()).trim());
                if (count < minCount) continue;
                double v = logCounts ? Math.log(1.0 + count) : count;
                sum += v;
                values.add(new Value(entry.substring(0, sep), count, v));
            }
        }
        if (normalizeRows && sum > 0) for (Value v : values) v.value /= sum;
        return new Row(key, values);
    }

    public Iterator<Row> iterator() {
        final Iterator<File> files = AllPairsGrep.dataFiles(path).iterator();
        return new SimpleIterator<Row>() {
            BufferedReader r = null;
            { primeSimpleIterator(); }

            protected Row getNext() {
                try {
                    while (true) {
                        if (r == null) {
                            if (!files.hasNext()) return null;
                            r = new BufferedFileReader(files.next());
                        }
                        String line = r.readLine();
                        if (line == null) {
                            r.close();
                            r = null;
                            continue;
                        }
                        if (line.length() == 0) continue;
                        if (keys != null) {
                            int tab = line.indexOf('\t');
                            if (!keys.contains(tab < 0 ? line : line.substring(0, tab))) continue;
                        }
                        return parseRow(line);
                    }
                } catch (IOException e) {
                    throw new RuntimeException("Reading all-pairs data " + path, e);
                }
            }
        };
    }
}
