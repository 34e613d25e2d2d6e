package edu.cmu.ml.rtw.util;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

/**
 * All-pairs rows held as count vectors: row key -> (context -> count).
 */
public abstract class AllPairsVectorStore {
    /** The contexts and counts of a row; empty for an unknown key. */
    public abstract Map<String, Integer> getRow(String rowKey) throws IOException;

    public abstract Set<String> getRowKeys();

    /** The number of distinct contexts over all rows. */
    public abstract int getVectorSize();
}
