// Stand-in for tokyocabinet.HDB, the Java (JNI) binding of the Tokyo Cabinet hash database, which
// no registry serves.  Pure Java: the records live in an H2 MVStore file (com.h2database:h2-mvstore),
// so it runs on any platform.  Only the members the project calls.
package tokyocabinet;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.h2.mvstore.MVMap;
import org.h2.mvstore.MVStore;

public class HDB {
    /** open mode: reader */
    public static final int OREADER = 1 << 0;
    /** open mode: writer */
    public static final int OWRITER = 1 << 1;
    /** open mode: create the file if missing */
    public static final int OCREAT = 1 << 2;
    /** open mode: truncate the file */
    public static final int OTRUNC = 1 << 3;

    /** error codes */
    public static final int ESUCCESS = 0;
    public static final int EINVALID = 2;
    public static final int ENOFILE = 3;
    public static final int ENOPERM = 4;
    public static final int EOPEN = 5;
    public static final int ENOREC = 22;
    public static final int EMISC = 9999;

    private MVStore store;
    private MVMap<byte[], byte[]> map;
    private boolean writable;
    private int ecode = ESUCCESS;
    private Iterator<byte[]> iter;

    public static String errmsg(int ecode) {
        switch (ecode) {
        case ESUCCESS: return "success";
        case EINVALID: return "invalid operation";
        case ENOFILE: return "file not found";
        case ENOPERM: return "no permission";
        case EOPEN: return "open error";
        case ENOREC: return "no record found";
        default: return "miscellaneous error";
        }
    }

    public String errmsg() {
        return errmsg(ecode);
    }

    public int ecode() {
        return ecode;
    }

    /** Tuning has no meaning for this store; accepted and ignored. */
    public boolean tune(long bnum, int apow, int fpow, int opts) {
        return true;
    }

    public boolean open(String path, int omode) {
        if (store != null) return fail(EINVALID);
        writable = (omode & OWRITER) != 0;
        java.io.File f = new java.io.File(path);
        if (!f.exists() && !(writable && (omode & OCREAT) != 0)) return fail(ENOFILE);
        try {
            if (writable && (omode & OTRUNC) != 0) f.delete();
            MVStore.Builder b = new MVStore.Builder().fileName(path);
            if (!writable) b.readOnly();
            store = b.open();
            map = store.openMap("hdb");
            return ok();
        } catch (RuntimeException e) {
            store = null;
            return fail(EOPEN);
        }
    }

    public boolean close() {
        if (store == null) return fail(EINVALID);
        if (writable) store.commit();
        store.close();
        store = null;
        map = null;
        iter = null;
        return ok();
    }

    public boolean put(byte[] key, byte[] value) {
        if (store == null || !writable) return fail(EINVALID);
        map.put(key.clone(), value.clone());
        return ok();
    }

    public boolean put(String key, String value) {
        return put(bytes(key), bytes(value));
    }

    public byte[] get(byte[] key) {
        if (store == null) {
            fail(EINVALID);
            return null;
        }
        byte[] v = map.get(key);
        if (v == null) fail(ENOREC);
        else ok();
        return v;
    }

    public String get(String key) {
        byte[] v = get(bytes(key));
        return v == null ? null : new String(v, StandardCharsets.UTF_8);
    }

    public boolean out(byte[] key) {
        if (store == null || !writable) return fail(EINVALID);
        return map.remove(key) == null ? fail(ENOREC) : ok();
    }

    public boolean out(String key) {
        return out(bytes(key));
    }

    /** Adds num to the record's 4-byte little-endian integer (0 if absent); the new sum. */
    public int addint(String key, int num) {
        if (store == null || !writable) {
            fail(EINVALID);
            return Integer.MIN_VALUE;
        }
        byte[] k = bytes(key);
        byte[] v = map.get(k);
        int sum = num;
        if (v != null) {
            if (v.length != 4) {
                fail(EMISC);
                return Integer.MIN_VALUE;
            }
            sum += (v[0] & 0xff) | (v[1] & 0xff) << 8 | (v[2] & 0xff) << 16 | (v[3] & 0xff) << 24;
        }
        map.put(k, new byte[] {(byte) sum, (byte) (sum >> 8), (byte) (sum >> 16), (byte) (sum >> 24)});
        ok();
        return sum;
    }

    public long rnum() {
        return store == null ? 0 : map.sizeAsLong();
    }

    /** Starts a walk over the keys, read with iternext2(). */
    public boolean iterinit() {
        if (store == null) return fail(EINVALID);
        iter = map.keyIterator(null);
        return ok();
    }

    /** The next key of the walk, or null at its end. */
    public String iternext2() {
        if (iter == null || !iter.hasNext()) {
            fail(ENOREC);
            return null;
        }
        ok();
        return new String(iter.next(), StandardCharsets.UTF_8);
    }


    /** Compacts the file. */
    public boolean optimize() {
        if (store == null) return fail(EINVALID);
        if (writable) {
            store.commit();
            store.compactFile(10000);
        }
        return ok();
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private boolean ok() {
        ecode = ESUCCESS;
        return true;
    }

    private boolean fail(int code) {
        ecode = code;
        return false;
    }
}
