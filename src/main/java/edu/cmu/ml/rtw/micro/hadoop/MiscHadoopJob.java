/*
 * Collects the distinct tokens starting with "ns:m." that appear in the first or third
 * tab-separated column of text input. The mapper emits each such token as a key with the constant
 * value "1". The single reducer then writes every distinct key once, giving one sorted file. run
 * also passes a third argument into the configuration under MiscHadoopJob.num and optionally
 * caches a fourth file, which setup1 reads back.
 */
package edu.cmu.ml.rtw.micro.hadoop;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.filecache.DistributedCache;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * Generic hadoop job meant to be adapted to output whatever is needed.
 */
public class MiscHadoopJob extends Configured implements Tool {

  static class MapClass extends VisibleMap<LongWritable, Text, Text, Text> {
    Text outKey = new Text("");
    /**
     * The constant value carries no information; the reducer looks only at keys.
     */
    Text outputVal = new Text("1");

    String num = "";

    @Override
    public void setup1(Mapper.Context context) throws IOException, InterruptedException {
      Path[] localFiles = DistributedCache.getLocalCacheFiles(context.getConfiguration());
      if (localFiles != null && localFiles.length > 0) {
        localFiles[0].toString();
      }
      // Reads the third command-line argument that run stored in the configuration.
      num = context.getConfiguration().get("MiscHadoopJob.num");
    }

    @Override
    public void map(LongWritable key, Text value,
		    Mapper.Context context) throws IOException, InterruptedException {

      // nps are in col 0, 2, pref ns:m.
      String[] parts = value.toString().split("\\t");
      // Each input line needs at least three tab-separated fields, because columns 0 and 2 are
      // both checked.
      if (parts[0].startsWith("ns:m.")) {
        outKey.set(parts[0]);
        output(outKey, outputVal, context);
      }
      // A line whose columns 0 and 2 both carry the prefix emits two keys.
      if (parts[2].startsWith("ns:m.")) {
        outKey.set(parts[2]);
        output(outKey, outputVal, context);
      }
    }
  }

  public static class ReduceClass extends VisibleReduce<Text, Text,
							Text, NullWritable> {
    @Override
    public void reduce(Text key, Iterable<Text> values, 
		       Reducer.Context context
		       ) throws IOException, InterruptedException {
      // Each distinct key is written once, with a null value, whatever number of mappers emitted
      // it.
      output(key, null, context);
    }
  }

  static int printUsage() {
    System.out.println("MiscHadoopJob <input> <output> <num> [<hdfsFileToDistribute>]");
    ToolRunner.printGenericCommandUsage(System.out);
    return -1;
  }
  
  /**
   * Configures and submits the map/reduce job.
   * @throws IOException When there is communication problems with the 
   *                     job tracker.
   */
  public int run(String[] args) throws Exception {
    // Three arguments are required; a fourth, if present, is the file for the distributed cache.
    if (args.length < 3) {
      return printUsage();
    }
      
    Job job = new Job(getConf());
    FileSystem dfs = FileSystem.get(job.getConfiguration());
    job.setJobName("MiscHadoopJob");
    job.setMapperClass(MapClass.class);
    job.setReducerClass(ReduceClass.class);
    
    job.setNumReduceTasks(1);

    job.getConfiguration().set("MiscHadoopJob.num", 
			       args[2]);

    job.getConfiguration().set("mapred.task.timeout", "1200000");
    job.getConfiguration().set("mapred.job.map.memory.mb", "2048");
    job.getConfiguration().set("mapred.job.reduce.memory.mb", "2048");
    job.getConfiguration().set("mapred.child.java.opts", "-Xmx1200M");
    job.getConfiguration().set("mapred.map.max.attempts", "50");
    job.getConfiguration().set("mapred.reduce.max.attempts", "50");
    job.getConfiguration().set("mapred.max.tracker.failures", "50");

    job.setMapOutputKeyClass(Text.class);
    job.setMapOutputValueClass(Text.class);

    job.setOutputKeyClass(Text.class);
    job.setOutputValueClass(NullWritable.class);

    job.setJarByClass(MiscHadoopJob.class);
    job.setInputFormatClass(TextInputFormat.class);

    // The file is added only when there are exactly four arguments, so setup1 must allow for an
    // empty cache.
    if (args.length == 4) {
      // add the optional file to the distributed cache
      DistributedCache.addCacheFile(new Path(args[3]).toUri(),
				    job.getConfiguration());
    
    }

    FileInputFormat.setInputPaths(job, args[0]);
    Path outputDir = new Path(args[1]);
    // Deletes any earlier output so the job can write to the same path again.
    dfs.delete(outputDir, true);
    FileOutputFormat.setOutputPath(job, outputDir);

    
    if (job.waitForCompletion(true)) return 0;
    return 1;
  }
  
  public static void main(String[] args) throws Exception {
    int res = ToolRunner.run(new Configuration(), new MiscHadoopJob(), args);
    System.exit(res);
  }

}
