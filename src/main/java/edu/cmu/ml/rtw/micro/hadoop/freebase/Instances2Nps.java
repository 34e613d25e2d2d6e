/*
 * Collects the distinct names used in instance lines. The mapper reads lines of three or four tab
 * fields, splits their argument fields on " ## " and emits each non-blank name with count 1. The
 * reducer writes each name once under a "KB" prefix and ignores how often it was seen.
 */
package edu.cmu.ml.rtw.micro.hadoop.freebase;

import edu.cmu.ml.rtw.micro.hadoop.VisibleMap;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * Lists the distinct noun phrases found in instances.
 */
public class Instances2Nps extends Configured implements Tool {

  /**
   * Mapper Class
   */
  public static class MapClass extends    
  VisibleMap<LongWritable, Text, Text, LongWritable> {

    Text outKey = new Text("");
    LongWritable one = new LongWritable(1);

    @Override
    public void map(LongWritable key, Text value, Context context)
    throws IOException, InterruptedException {
      
      String[] parts = value.toString().split("\\t");
      // Three fields match a category line (type, argument, score), and four match a relation line
      // (relation, two arguments, score), as the default text output writes key and value
      // separated by a tab; any other shape is logged and skipped.
      if(parts.length != 3 && parts.length != 4) {
        System.err.println("input: " + value.toString());
        return;
      }

      outputNps(parts[1], context);
      
      // Category lines have a single argument, so only relation lines also read the second field.
      if (parts.length == 3) return;
      
      outputNps(parts[2], context);
      
    }
    
    private void outputNps(String inst, Context context) throws IOException,
        InterruptedException {

      // One field may hold several names, e.g. "Paris ## City of Light" yields "Paris" and "City
      // of Light".
      String[] pieces = inst.split(" ## ");
      for (String p : pieces) {
        // Pieces that are empty or only whitespace are skipped; the others are emitted trimmed.
        if (p.matches("^\\s*$")) continue;

        outKey.set(p.trim());
        context.write(outKey, one);
      }
    }
  }

  /**
   * Reducer emitting each noun phrase once, prefixed with "KB".
   */
  public static class ReduceClass
  extends Reducer<Text, LongWritable, Text, LongWritable> {

    Text outKey = new Text("");
    LongWritable outputVal = new LongWritable(1);
    
    public void reduce(Text key, Iterable<LongWritable> values,
        Context context
        ) throws IOException, InterruptedException {

      // Duplicates collapse because the shuffle groups equal keys, so each line reads
      // "KB<TAB>name<TAB>1" whatever the incoming counts were.
      outKey.set("KB\t"+key.toString());
      context.write(outKey, outputVal);
    }
  }

  static int printUsage() {
    System.out.println("PredicateCounter <input> <output>");
    ToolRunner.printGenericCommandUsage(System.out);
    return -1;
  }


  /**
   * Configures and submits the map/reduce job.
   */
  public int run(String[] args) throws Exception {

    // Exactly two arguments are required, the input and output paths.
    if (args.length != 2) {
      return printUsage();
    }

    Job job = new Job(getConf());
    FileSystem dfs = FileSystem.get(job.getConfiguration());
    job.setJobName("Instances2Nps");
    job.setMapperClass(MapClass.class);
    job.setReducerClass(ReduceClass.class);

    // No combiner is set, so every occurrence travels to the reducers, spread over 20 output
    // parts.
    job.setNumReduceTasks(20);
    
    job.getConfiguration().set("mapred.job.map.memory.mb", "2000"); // 2G
    job.getConfiguration().set("mapred.job.reduce.memory.mb", "2000"); // 2G
    job.getConfiguration().set("mapred.child.java.opts", "-Xmx1200M"); // 1.2G
    job.getConfiguration().set("mapred.map.max.attempts", "50");
    job.getConfiguration().set("mapred.reduce.max.attempts", "50");
    job.getConfiguration().set("mapred.max.tracker.failures", "50");
    
    // Note that these are the output of the mapper, not the job
    job.setMapOutputKeyClass(Text.class);
    job.setMapOutputValueClass(LongWritable.class);
    job.setOutputKeyClass(Text.class);
    job.setOutputValueClass(LongWritable.class);

    job.setJarByClass(Instances2Nps.class);
    job.setInputFormatClass(TextInputFormat.class);
    
    FileInputFormat.setInputPaths(job, args[0]);
    Path outputDir = new Path(args[1]);
    dfs.delete(outputDir, true);
    FileOutputFormat.setOutputPath(job, outputDir);

    if(job.waitForCompletion(true))
      return 0;
    else
      return 1;
  }


  public static void main(String[] args) throws Exception {
    int res = ToolRunner.run(new Configuration(), new Instances2Nps(), args);
    System.exit(res);
  }  
  
}
