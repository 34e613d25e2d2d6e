package edu.cmu.ml.rtw.kb;

import java.util.Map;

/**
 * A Map kept in a file: open() before use, close() to save.
 */
public interface StoreMap<K, V> extends Map<K, V> {
    /** Opens (creating it if need be unless readOnly) the store at path. */
    void open(String path, boolean readOnly);

    void close();

    /** Logs the size and cache use of the store. */
    void logStats();
}
