package edu.cmu.ml.rtw.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map whose values live in a temporary file (deleted on exit); only the keys and the values'
 * file positions stay in memory.  Values must be Serializable.  A key appended again points to
 * its new value.
 */
public class DiskBackedMap<K, V extends Serializable> {
    protected final Map<K, long[]> index = new HashMap<K, long[]>();
    protected final RandomAccessFile file;
    private final File backingFile;

    public DiskBackedMap() {
        try {
            File f = File.createTempFile("DiskBackedMap", ".bin");
            f.deleteOnExit();
            backingFile = f;
            file = new RandomAccessFile(f, "rw");
        } catch (IOException e) {
            throw new RuntimeException("Creating the backing file", e);
        }
    }

    /** Writes value at the end of the file and points key at it. */
    public synchronized void appendKeyValue(K key, V value) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(value);
            oos.close();
            byte[] bytes = bos.toByteArray();
            long pos = file.length();
            file.seek(pos);
            file.write(bytes);
            index.put(key, new long[] { pos, bytes.length });
        } catch (IOException e) {
            throw new RuntimeException("Writing the value of " + key, e);
        }
    }

    /** The value of key, or null. */
    @SuppressWarnings("unchecked")
    public synchronized V get(K key) {
        long[] at = index.get(key);
        if (at == null) return null;
        try {
            byte[] bytes = new byte[(int) at[1]];
            file.seek(at[0]);
            file.readFully(bytes);
            return (V) new ObjectInputStream(new ByteArrayInputStream(bytes)).readObject();
        } catch (IOException e) {
            throw new RuntimeException("Reading the value of " + key, e);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException("Reading the value of " + key, e);
        }
    }

    public Set<K> keySet() {
        return index.keySet();
    }

    public int size() {
        return index.size();
    }

    /** Closes and deletes the backing file; the map must not be used afterwards. */
    public synchronized void close() {
        try {
            file.close();
        } catch (IOException e) {
            throw new RuntimeException("Closing the backing file", e);
        }
        backingFile.delete();
    }
}
