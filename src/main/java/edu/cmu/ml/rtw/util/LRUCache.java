package edu.cmu.ml.rtw.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map holding at most maxSize entries; putting one more drops the least recently used.  Its
 * methods are synchronized, so threads may share it (see FasterLRUCache for one thread).
 */
public class LRUCache<K, V> extends LinkedHashMap<K, V> {
    private static final long serialVersionUID = 1L;
    protected final int maxSize;

    public LRUCache(int maxSize) {
        super(16, 0.75f, true);
        this.maxSize = maxSize;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > maxSize;
    }

    @Override
    public synchronized V get(Object key) { return super.get(key); }

    @Override
    public synchronized V put(K key, V value) { return super.put(key, value); }

    /** Puts the entry; if key is present already, only when overwrite is set. Returns the value now held. */
    public synchronized V put(K key, V value, boolean overwrite) {
        if (!overwrite && super.containsKey(key)) return super.get(key);
        super.put(key, value);
        return value;
    }

    @Override
    public synchronized V remove(Object key) { return super.remove(key); }

    @Override
    public synchronized boolean containsKey(Object key) { return super.containsKey(key); }

    @Override
    public synchronized void clear() { super.clear(); }
}
