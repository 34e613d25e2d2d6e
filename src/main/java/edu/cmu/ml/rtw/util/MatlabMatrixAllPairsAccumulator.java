package edu.cmu.ml.rtw.util;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Writes all-pairs rows as a sparse matrix that Matlab reads with
 * spconvert(load('matrix.txt')): in outputDirectory, matrix.txt holds "row column count" lines
 * (1-based), rows.txt the row keys and columns.txt the contexts, one per line in index order.
 * Entries with a count below minEntryCount or a context outside contexts (if given) are left out,
 * and so is a row whose remaining counts sum to less than minNpOccurrences.
 */
public class MatlabMatrixAllPairsAccumulator implements AllPairsAccumulator {
    private static final Logger log = Logger.getLogger(MatlabMatrixAllPairsAccumulator.class);

    protected final int minNpOccurrences;
    protected final int minEntryCount;
    protected final Set<String> contexts;
    protected final Map<String, Integer> columns = new HashMap<String, Integer>();
    protected final PrintWriter matrix, rows, columnsOut;
    protected int numRows = 0;

    public MatlabMatrixAllPairsAccumulator(String outputDirectory, int minNpOccurrences,
            int minEntryCount, Set<String> contexts) {
        this.minNpOccurrences = minNpOccurrences;
        this.minEntryCount = minEntryCount;
        this.contexts = contexts;
        new File(outputDirectory).mkdirs();
        try {
            matrix = new PrintWriter(new File(outputDirectory, "matrix.txt"), "UTF-8");
            rows = new PrintWriter(new File(outputDirectory, "rows.txt"), "UTF-8");
            columnsOut = new PrintWriter(new File(outputDirectory, "columns.txt"), "UTF-8");
        } catch (IOException e) {
            throw new RuntimeException("Opening output files in " + outputDirectory, e);
        }
    }

    @Override
    public void addAllPairsRow(byte[] bytes, int start, int len, long byteOffset) {
        String line = new String(bytes, start, len, StandardCharsets.UTF_8);
        AllPairsReader.Row row = new AllPairsReader(null).parseRow(line);
        int total = 0;
        for (AllPairsReader.Value v : row) {
            if (v.getInt() >= minEntryCount && (contexts == null || contexts.contains(v.getString())))
                total += v.getInt();
        }
        if (total == 0 || total < minNpOccurrences) return;
        numRows++;
        rows.println(row.getKey());
        for (AllPairsReader.Value v : row) {
            if (v.getInt() < minEntryCount || (contexts != null && !contexts.contains(v.getString())))
                continue;
            Integer col = columns.get(v.getString());
            if (col == null) {
                col = columns.size() + 1;
                columns.put(v.getString(), col);
                columnsOut.println(v.getString());
            }
            matrix.println(numRows + " " + col + " " + v.getInt());
        }
    }

    @Override
    public void endAccumulation() {
        matrix.close();
        rows.close();
        columnsOut.close();
        log.info("Wrote a " + numRows + " x " + columns.size() + " matrix");
    }
}
