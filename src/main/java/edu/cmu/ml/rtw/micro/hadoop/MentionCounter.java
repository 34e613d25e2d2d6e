/*
 * Runs a Hadoop job that counts instances and mentions per label over sequence files of featurized
 * mention lists. For each non-empty list, the mapper reads the comma-separated label string of the
 * first mention. It emits three counters per label, plus two totals split by whether that mention
 * is a relation or a category. One reducer class, also used as the combiner, sums the counts for
 * each key, and the output is text with one key and its total per line.
 */
package edu.cmu.ml.rtw.micro.hadoop;

import edu.cmu.ml.rtw.micro.features.FeaturizedMention;
import edu.cmu.ml.rtw.micro.features.FeaturizedMentionList;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.filecache.DistributedCache;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.SequenceFileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class MentionCounter extends Configured implements Tool {

  protected static final String tabStr = "\t";


  public static class MapClass extends Mapper<Text,FeaturizedMentionList,Text,LongWritable> {

    /**
     * Reused for every write; each context.write serializes the current contents, so later resets
     * do not change records already emitted.
     */
    Text outKey = new Text("");
    LongWritable outVal = new LongWritable(0);

    public void map(Text key, FeaturizedMentionList value,
        Context context) throws IOException, InterruptedException {
      if (value.size() == 0) {
        return;
      }

      // Only the first mention's label and relation flag are read, and they stand for the whole
      // list.
      String[] labels = value.get(0).label().split(",");
      for (String l : labels) {
        outKey.set(l+".insts");
        outVal.set(1);
        context.write(outKey, outVal);

        // Example: label "a,b" on a list of 4 mentions emits a.insts 1, a.ambig 2 and a.mens 4,
        // the same for b, then the two totals 1 and 4. After summing, ambig divided by insts gives
        // the mean number of labels on that label's instances.
        outKey.set(l+".ambig");
        outVal.set(labels.length);
        context.write(outKey, outVal);

        outKey.set(l+".mens");
        outVal.set(value.size());
        context.write(outKey, outVal);
      }

      String catRel = value.get(0).isRel() ? "rel" : "cat";
      outKey.set("total."+catRel+".insts");
      outVal.set(1);
      context.write(outKey, outVal);

      outKey.set("total."+catRel+".mens");
      outVal.set(value.size());
      context.write(outKey, outVal);
    }

  }


  /**
   * Adds up all values for a key. Because addition is associative and commutative, it gives the
   * same totals whether it runs as combiner on partial map output or as the final reducer.
   */
  public static class ReduceClass extends Reducer<Text,LongWritable,Text,LongWritable> {
    LongWritable outputVal = new LongWritable(0);

    public void reduce(Text key, Iterable<LongWritable> values, 
        Context context) throws IOException, InterruptedException {

      long sum = 0;
      for (LongWritable v : values) {
        long cnt = v.get();
        sum += cnt;
      }
      outputVal.set(sum);
      context.write(key, outputVal);
    }
  }

  static int printUsage() {
    System.out.println("MentionCounter <input> <output> <hdfsLibDir>");
    return -1;
  }
  
  public int run(String[] args) throws Exception {

    if (args.length != 3) {
      return printUsage();
    }
    Job job = new Job(getConf());
    FileSystem dfs = FileSystem.get(job.getConfiguration());
    job.setJobName("MentionCounter");

    // Adds the library jars from the directory in the third argument to every task's classpath;
    // unlike KBFeatureHider, this is also done for local runs.
    DistributedCache.addFileToClassPath(
      new Path(args[2]+"/trove-2.0.4.jar"),
      job.getConfiguration());
    DistributedCache.addFileToClassPath(
      new Path(args[2]+"/factorie-0.10.1.jar"),
      job.getConfiguration());
    DistributedCache.addFileToClassPath(
      new Path(args[2]+"/scala-library-2.9.1.jar"),
      job.getConfiguration());
    DistributedCache.addFileToClassPath(
      new Path(args[2]+"/mallet.jar"),
      job.getConfiguration());
    DistributedCache.addFileToClassPath(
      new Path(args[2]+"/log4j-1.2.15.jar"),
      job.getConfiguration());
    DistributedCache.addFileToClassPath(
      new Path(args[2]+"/stanford-corenlp-1.3.4.jar"),
      job.getConfiguration());
    DistributedCache.addFileToClassPath(
      new Path(args[2]+"/src-scala.jar"),
      job.getConfiguration());

    job.setMapOutputKeyClass(Text.class);
    job.setOutputKeyClass(Text.class);
    job.setMapOutputValueClass(LongWritable.class);
    job.setOutputValueClass(LongWritable.class);

    // Tasks may go 20 minutes (1200000 ms) without reporting before they are killed, and map
    // output is compressed before the shuffle.
    job.getConfiguration().set("mapred.task.timeout", "1200000");
    job.getConfiguration().set("mapred.compress.map.output", "true");
    job.getConfiguration().set("mapred.job.map.memory.mb", "4000");
    job.getConfiguration().set("mapred.job.reduce.memory.mb", "4000"); 

    job.getConfiguration().set("mapred.child.java.opts", "-Xmx3000M");
    job.getConfiguration().set("mapred.map.max.attempts", "50");
    job.getConfiguration().set("mapred.reduce.max.attempts", "50");
    job.getConfiguration().set("mapred.max.tracker.failures", "50");

    job.setMapperClass(MapClass.class);
    job.setReducerClass(ReduceClass.class);
    job.setCombinerClass(ReduceClass.class);

    // Five reduce tasks give five part files, and each key appears in exactly one of them.
    job.setNumReduceTasks(5);

    job.setJarByClass(MentionCounter.class);

    job.setInputFormatClass(SequenceFileInputFormat.class);
    SequenceFileInputFormat.setInputPaths(job, args[0]);
    job.setOutputFormatClass(TextOutputFormat.class);
    Path outputDir = new Path(args[1]);
    // Deletes any existing output first, since the output format refuses to write into an existing
    // directory.
    dfs.delete(outputDir, true);
    FileOutputFormat.setOutputPath(job, outputDir);

    // Returns 0 on success or 1 on failure, and main exits with this value.
    if (job.waitForCompletion(true)) return 0;
    return 1;
  }

  public static void main(String[] args) throws Exception {
    int res = ToolRunner.run(new Configuration(), new MentionCounter(), args);
    System.exit(res);
  }

}
