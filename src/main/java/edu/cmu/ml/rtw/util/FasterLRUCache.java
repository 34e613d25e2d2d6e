package edu.cmu.ml.rtw.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map holding at most maxSize entries; putting one more drops the least recently used.
 * Unlike LRUCache it is not synchronized: one thread only (e.g. through a ThreadLocal).
 */
public class FasterLRUCache<K, V> extends LinkedHashMap<K, V> {
    private static final long serialVersionUID = 1L;
    protected final int maxSize;

    public FasterLRUCache(int maxSize) {
        super(16, 0.75f, true);
        this.maxSize = maxSize;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > maxSize;
    }
}
