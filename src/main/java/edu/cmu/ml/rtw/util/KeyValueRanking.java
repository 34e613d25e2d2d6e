package edu.cmu.ml.rtw.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The best maxSize (key, value) items inserted, kept sorted by key: largest keys first for
 * DESCENDING, smallest first for ASCENDING.  Items with equal keys keep their insertion order.
 */
public class KeyValueRanking<K extends Comparable<? super K>, V> {
    public enum Ordering { ASCENDING, DESCENDING }

    protected final int maxSize;
    protected final Ordering ordering;
    protected final List<K> keys = new ArrayList<K>();
    protected final List<V> values = new ArrayList<V>();

    public KeyValueRanking(int maxSize, Ordering ordering) {
        this.maxSize = maxSize;
        this.ordering = ordering;
    }

    /** True if a goes strictly before b. */
    protected boolean before(K a, K b) {
        int c = a.compareTo(b);
        return ordering == Ordering.DESCENDING ? c > 0 : c < 0;
    }

    /** Inserts the item at its rank, dropping the last one if that makes more than maxSize. */
    public void insertItem(K key, V value) {
        if (maxSize <= 0) return;
        if (keys.size() >= maxSize && !before(key, keys.get(keys.size() - 1))) return;
        // first position whose key the new one goes strictly before (binary search)
        int lo = 0, hi = keys.size();
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (before(key, keys.get(mid))) hi = mid;
            else lo = mid + 1;
        }
        keys.add(lo, key);
        values.add(lo, value);
        if (keys.size() > maxSize) {
            keys.remove(keys.size() - 1);
            values.remove(values.size() - 1);
        }
    }

    public void clear() {
        keys.clear();
        values.clear();
    }

    public int size() { return keys.size(); }
    public K getKey(int i) { return keys.get(i); }
    public V getValue(int i) { return values.get(i); }
    public List<K> getKeys() { return keys; }
    public List<V> getValues() { return values; }
}
