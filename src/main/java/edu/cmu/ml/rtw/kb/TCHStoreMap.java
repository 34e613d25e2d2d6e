/*
 * Keeps a Map from String keys to list values in a Tokyo Cabinet hash file. put writes each
 * value's machine text as UTF-8, and get parses the text back and keeps the result in an
 * access-ordered LRU cache. open must come before any other call, and close flushes the file and
 * empties the cache. Methods that touch the file or the cache are synchronized on the instance.
 * put and remove drop the key from the cache, so the next get reads the stored text.
 */
package edu.cmu.ml.rtw.kb;

import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import tokyocabinet.HDB;

/**
 * A StoreMap from Strings to list values kept in a Tokyo Cabinet hash file (.tch).  Values are
 * stored in their machine text form.  Recently used values stay in a cache of setCacheSize()
 * entries; a value handed out may be that cached object, so callers copy before changing one.
 */
public class TCHStoreMap extends AbstractMap<String, RTWListValue> implements StoreMap<String, RTWListValue> {
    private static final Logger log = Logger.getLogger(TCHStoreMap.class);

    protected HDB hdb = null;
    protected String path;
    protected boolean readOnly;
    protected int cacheSize = 10000;
    protected long hits, misses;
    /**
     * The map is in access order, and the eldest entry is evicted once the size passes cacheSize.
     * For example, with cacheSize 2, reading a, b, a, c evicts b.
     */
    protected LinkedHashMap<String, RTWListValue> cache = new LinkedHashMap<String, RTWListValue>(16, 0.75f, true) {
        protected boolean removeEldestEntry(Map.Entry<String, RTWListValue> e) {
            return size() > cacheSize;
        }
    };

    public synchronized void open(String path, boolean readOnly) {
        // A second open without a close in between is an error.
        if (hdb != null) throw new RuntimeException("Already open on " + this.path);
        HDB h = new HDB();
        // A read-only store is opened for reading only; otherwise the file is opened for writing
        // and created if absent.
        int mode = readOnly ? HDB.OREADER : HDB.OWRITER | HDB.OCREAT;
        if (!h.open(path, mode))
            throw new RuntimeException("Opening " + path + ": " + HDB.errmsg(h.ecode()));
        this.hdb = h;
        this.path = path;
        this.readOnly = readOnly;
    }

    public synchronized void close() {
        if (hdb == null) return;
        try {
            if (!hdb.close())
                throw new RuntimeException("Closing " + path + ": " + HDB.errmsg(hdb.ecode()));
        } finally {
            hdb = null;
            cache.clear();
        }
    }

    public synchronized boolean isOpen() {
        return hdb != null;
    }

    public synchronized void setCacheSize(int size) {
        cacheSize = size;
        // In access order, the front of the key iterator is the least recently used entry, so that
        // entry is evicted first.
        while (cache.size() > cacheSize) {
            Iterator<String> it = cache.keySet().iterator();
            it.next();
            it.remove();
        }
    }

    /** Many reads are coming: keep more of them in the cache. */
    public synchronized void giveLargeAccessHint() {
        // Only ever raises the cache size and never lowers it.
        if (cacheSize < 1000000) setCacheSize(1000000);
    }

    public synchronized void logStats() {
        log.info(path + ": " + size() + " records, cache " + cache.size() + "/" + cacheSize + ", "
                + hits + " hits, " + misses + " misses");
    }

    /** Compacts the file. */
    public synchronized void optimize() {
        check();
        hdb.optimize();
    }

    protected void check() {
        if (hdb == null) throw new RuntimeException("TCHStoreMap is not open");
    }

    @Override public synchronized RTWListValue get(Object key) {
        check();
        // A key that is not a String is treated as absent.
        if (!(key instanceof String)) return null;
        RTWListValue v = cache.get(key);
        if (v != null) {
            hits++;
            return v;
        }
        misses++;
        byte[] b = hdb.get(((String) key).getBytes(StandardCharsets.UTF_8));
        if (b == null) return null;
        // The stored text is cast to RTWListValue, so a record whose text parses to another kind
        // throws ClassCastException.
        v = (RTWListValue) RTWValue.parse(new String(b, StandardCharsets.UTF_8));
        // A cacheSize of 0 turns off caching on reads.
        if (cacheSize > 0) cache.put((String) key, v);
        return v;
    }

    @Override public synchronized RTWListValue put(String key, RTWListValue value) {
        check();
        if (!hdb.put(key.getBytes(StandardCharsets.UTF_8), value.toMachineString().getBytes(StandardCharsets.UTF_8)))
            throw new RuntimeException("Writing to " + path + ": " + HDB.errmsg(hdb.ecode()));
        // The cache entry is dropped rather than updated, and the method always returns null
        // instead of the previous value.
        cache.remove(key);
        return null;
    }

    @Override public synchronized RTWListValue remove(Object key) {
        check();
        if (!(key instanceof String)) return null;
        cache.remove(key);
        // The result of out is not checked, so removing a missing key raises no error.
        hdb.out((String) key);
        return null;
    }

    @Override public synchronized boolean containsKey(Object key) {
        // Goes through get, so a containsKey check also parses the record and fills the cache.
        return get(key) != null;
    }

    @Override public synchronized int size() {
        check();
        // The record count is a long and is cast to int here.
        return (int) hdb.rnum();
    }

    /** A snapshot of the keys. */
    @Override public synchronized Set<String> keySet() {
        check();
        Set<String> keys = new LinkedHashSet<String>();
        // iterinit resets the store's single iterator; synchronization keeps concurrent keySet
        // calls from interleaving on it.
        hdb.iterinit();
        String k;
        while ((k = hdb.iternext2()) != null) keys.add(k);
        return keys;
    }

    /**
     * Built on a snapshot of the keys but with values fetched by get at each next(), so a key
     * removed after the snapshot yields an entry with a null value; the iterator defines no
     * remove.
     */
    @Override public Set<Map.Entry<String, RTWListValue>> entrySet() {
        final Set<String> keys = keySet();
        return new AbstractSet<Map.Entry<String, RTWListValue>>() {
            public int size() {
                return keys.size();
            }
            public Iterator<Map.Entry<String, RTWListValue>> iterator() {
                final Iterator<String> it = keys.iterator();
                return new Iterator<Map.Entry<String, RTWListValue>>() {
                    public boolean hasNext() {
                        return it.hasNext();
                    }
                    public Map.Entry<String, RTWListValue> next() {
                        String k = it.next();
                        return new SimpleImmutableEntry<String, RTWListValue>(k, get(k));
                    }
                };
            }
        };
    }
}
