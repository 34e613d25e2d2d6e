/*
 * Selects the features with the highest counts from tab-separated "feature<TAB>count" text lines,
 * keeping at most a given number of them. The mapper turns each line into a (count, feature) pair,
 * ReverseComparator sorts those keys largest first, and a single reducer writes features in that
 * order until a running total reaches the threshold. The total lives in the reducer object and
 * spans every key in that one reduce task. run wires these classes together and passes the
 * threshold to the reducer through the job configuration.
 */
package edu.cmu.ml.rtw.micro.hadoop;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.io.WritableComparator;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * Keeps the features with the most mentions, up to a threshold number of features.
 */
public class FeatureThresholder extends Configured implements Tool {
  protected static final String tabStr = "\t";

  public static class MapClass
      extends Mapper<LongWritable, Text, LongWritable, Text> {
    LongWritable outKey = new LongWritable(0);
    Text outVal = new Text("");

    public void map(LongWritable key, Text value, Context context)
        throws IOException, InterruptedException {
      // Lines that do not split into exactly two tab-separated fields are dropped without notice;
      // a non-numeric second field throws NumberFormatException and fails the map attempt.
      String[] parts = value.toString().split("\\t");

      if (parts.length != 2) return;
      // The count becomes the key so that the shuffle sorts features by count.
      outKey.set(Long.parseLong(parts[1]));
      outVal.set(new String(parts[0]));

      context.write(outKey, outVal);
    }
  }

  public static class ReduceClass
      extends Reducer<LongWritable, Text, Text, LongWritable> {
    /**
     * Counts the records this reducer has written across all reduce calls; because run uses one
     * reduce task, this caps the output of the whole job.
     */
    int total = 0;
    int threshold;

    @Override
    public void setup(Context context) throws IOException,
        InterruptedException {
      Configuration conf = context.getConfiguration();
      threshold = Integer.parseInt(conf.get("FeatureThresholder.threshold"));
    }

    public void reduce(LongWritable key, Iterable<Text> values, Context context)
        throws IOException, InterruptedException  {
      for (Text v : values) {
        // Example with threshold 2 and inputs a 5, b 9, c 5: keys arrive as 9 then 5, so "b 9" is
        // written, then only the first of a or c. Ties within one count come out in whatever order
        // the values are iterated.
        if (total >= threshold) return;
        context.write(v, key);
        total++;
      }
    }
  }


  /**
   * Inverts the natural LongWritable ordering so that the largest counts reach the reducer first.
   */
  static class ReverseComparator extends WritableComparator {
    private static final LongWritable.Comparator LW_COMPARATOR =
      new LongWritable.Comparator();
    
    public ReverseComparator() {
      super(LongWritable.class);
    }

    /**
     * Used by the sort on serialized keys; negating the stock comparator's result reverses the
     * order without deserializing.
     */
    public int compare(byte[] b1, int s1, int l1,
        byte[] b2, int s2, int l2) {
      return -1 * LW_COMPARATOR.compare(b1, s1, l1, b2, s2, l2);	
    }

    @Override
    public int compare(WritableComparable a, WritableComparable b) {
      if (a instanceof LongWritable && b instanceof LongWritable) {
	return -1 * ((LongWritable) a).compareTo((LongWritable) b);
      }
      // Keys that are not LongWritable fall back to the default, unreversed comparison.
      return super.compare(a, b);
    }
  }

  static int printUsage() {
    System.out.println("FeatureThresholder <input> <output> <hdfsLibDir> <threshold> ");
    return -1;
  }

  public int run(String[] args) throws Exception {
    if (args.length != 4) {
      return printUsage();
    }

    Job job = new Job(getConf());
    FileSystem dfs = FileSystem.get(job.getConfiguration());

    job.setJobName("FeatureThresholder");

    job.setMapOutputKeyClass(LongWritable.class);
    job.setOutputKeyClass(Text.class);
    job.setMapOutputValueClass(Text.class);
    job.setOutputValueClass(LongWritable.class);


    // Standard parameters
    job.getConfiguration().set("mapred.compress.map.output", "true");
    job.getConfiguration().set("mapred.job.map.memory.mb", "2048");
    job.getConfiguration().set("mapred.job.reduce.memory.mb", "5000");
    job.getConfiguration().set("mapred.map.child.java.opts", "-Xmx1200M");
    job.getConfiguration().set("mapred.reduce.child.java.opts", "-Xmx4000M");
    job.getConfiguration().set("mapred.map.max.attempts", "50");
    job.getConfiguration().set("mapred.reduce.max.attempts", "50");
    job.getConfiguration().set("mapred.max.tracker.failures", "50");
    job.getConfiguration().set("mapreduce.reduce.input.limit", "-1");

    // other parameters
    job.getConfiguration().set("FeatureThresholder.threshold", args[3]);

    // set classes
    job.setMapperClass(MapClass.class);
    job.setReducerClass(ReduceClass.class);
    job.setSortComparatorClass(ReverseComparator.class);
    // One reducer is what makes the threshold global; with several reducers, each would keep its
    // own threshold's worth of features.
    job.setNumReduceTasks(1);

    job.setJarByClass(FeatureThresholder.class);
    job.setInputFormatClass(TextInputFormat.class);
    FileInputFormat.setInputPaths(job, new Path(args[0]));
    job.setOutputFormatClass(TextOutputFormat.class);
    Path outputDir = new Path(args[1]);
    // Any existing output directory is deleted recursively first, so a rerun replaces earlier
    // results instead of failing on an existing path.
    dfs.delete(outputDir, true);
    FileOutputFormat.setOutputPath(job, outputDir);

    if (job.waitForCompletion(true)) {
      return 0;
    } else {
      return 1;
    }
  }

  public static void main(String[] args) throws Exception {
    int res = ToolRunner.run(new Configuration(), new FeatureThresholder(),
        args);
    System.exit(res);
  }
}
