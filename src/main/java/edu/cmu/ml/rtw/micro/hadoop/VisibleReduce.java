package edu.cmu.ml.rtw.micro.hadoop;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.Reducer;

/**
 * Reducer (or combiner) base whose setup and output also run outside Hadoop: with a null
 * context, output goes to stdout as "key\tvalue". main(args, r) is the "test-reduce" /
 * "test-combine" harness: stdin "key\tvalue" lines, sorted by key, are grouped by key.
 * Subclasses write reduce either with Hadoop's Context or with a raw Reducer.Context.
 */
public abstract class VisibleReduce<KI extends Writable, VI, KO, VO> extends Reducer<KI, VI, KO, VO> {

    /**
     * Simple name of the value class the test harness hands to reduce; null means Text. A named
     * class is looked up beside the reducer (nested in the same job class) and built with its
     * static fromString(String).
     */
    protected String valueInClassName;

    /** As Reducer.run, but each group goes to reduce(KI, Iterable, Reducer.Context). */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public void run(Context context) throws IOException, InterruptedException {
        setup(context);
        while (context.nextKey()) {
            ((VisibleReduce) this).reduce(context.getCurrentKey(), context.getValues(), context);
        }
        cleanup(context);
    }

    /** The form the subclasses override; by default Hadoop's reduce (identity unless overridden). */
    @SuppressWarnings("unchecked")
    public void reduce(KI key, Iterable<VI> values, Reducer.Context context) throws IOException, InterruptedException {
        reduce(key, values, (Context) context);
    }

    @Override
    protected void setup(Context context) throws IOException, InterruptedException {
        setup1(context);
    }

    public void setup1(Context context) throws IOException, InterruptedException {
        // Nothing by default.
    }

    public void output(KO key, VO value, Context context) throws IOException, InterruptedException {
        if (context != null) {
            context.write(key, value);
        } else {
            System.out.println(value == null ? String.valueOf(key) : key + "\t" + value);
        }
    }

    private Object valueIn(String v) throws IOException {
        if (valueInClassName == null) {
            return new Text(v);
        }
        try {
            Class<?> outer = getClass().getEnclosingClass();
            String name = (outer == null ? "" : outer.getName() + "$") + valueInClassName;
            return Class.forName(name).getMethod("fromString", String.class).invoke(null, v);
        } catch (Exception e) {
            throw new IOException("Cannot make a " + valueInClassName + " from: " + v, e);
        }
    }

    /**
     * Runs r on stdin with a null context, then returns, so callers go on as they choose.
     * A line without a tab is a key with an empty value.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static void main(String[] args, VisibleReduce r) throws IOException, InterruptedException {
        r.setup1(null);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        String key = null;
        List values = new ArrayList();
        while ((line = in.readLine()) != null) {
            int tab = line.indexOf('\t');
            String k = tab < 0 ? line : line.substring(0, tab);
            String v = tab < 0 ? "" : line.substring(tab + 1);
            if (key != null && !key.equals(k)) {
                r.reduce(new Text(key), values, null);
                values = new ArrayList();
            }
            key = k;
            values.add(r.valueIn(v));
        }
        if (key != null) {
            r.reduce(new Text(key), values, null);
        }
    }
}
