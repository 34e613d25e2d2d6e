package edu.cmu.ml.rtw.util;

/**
 * Receives the rows of all-pairs data one at a time.  A row is a key, then tab-separated entries
 * "context -#- count".
 */
public interface AllPairsAccumulator {
    /** The row is bytes[start, start+len), without its line end; byteOffset is where it starts in its file. */
    public void addAllPairsRow(byte[] bytes, int start, int len, long byteOffset);

    /** Called once after the last row. */
    public void endAccumulation();
}
