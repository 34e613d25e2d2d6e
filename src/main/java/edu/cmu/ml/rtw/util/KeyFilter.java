package edu.cmu.ml.rtw.util;

/**
 * Returns true if byte buffer of specified length should be included in accumulation, false otherwise.
 */
public interface KeyFilter {

    /**
     * Only the len bytes starting at start form the key.
     */
    public boolean useKey(byte[] keyBytes, int start, int len);
}
