package edu.cmu.ml.rtw.micro.hadoop;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;

/**
 * Mapper base whose setup, cleanup and output also run outside Hadoop: with a null context,
 * output goes to stdout as "key\tvalue". main(args, m) is the "test-map" harness, feeding
 * stdin lines to the mapper as (byte offset, line).
 */
public abstract class VisibleMap<KI, VI, KO, VO> extends Mapper<KI, VI, KO, VO> {

    @Override
    protected void setup(Context context) throws IOException, InterruptedException {
        setup1(context);
    }

    @Override
    protected void cleanup(Context context) throws IOException, InterruptedException {
        cleanup1(context);
    }

    public void setup1(Context context) throws IOException, InterruptedException {
        // Nothing by default.
    }

    public void cleanup1(Context context) throws IOException, InterruptedException {
        // Nothing by default.
    }

    public void output(KO key, VO value, Context context) throws IOException, InterruptedException {
        if (context != null) {
            context.write(key, value);
        } else {
            System.out.println(value == null ? String.valueOf(key) : key + "\t" + value);
        }
    }

    /**
     * Runs m on stdin with a null context, then returns, so callers go on as they choose.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static void main(String[] args, VisibleMap m) throws IOException, InterruptedException {
        m.setup1(null);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        long offset = 0;
        while ((line = in.readLine()) != null) {
            m.map(new LongWritable(offset), new Text(line), null);
            offset += line.getBytes("UTF-8").length + 1;
        }
        m.cleanup1(null);
    }
}
