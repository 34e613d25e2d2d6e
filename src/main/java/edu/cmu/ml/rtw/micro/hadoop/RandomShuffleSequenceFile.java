/*
 * Reorders the records of gzip-compressed sequence files into a chosen number of output files,
 * placing each record at random. The mapper prefixes every key with a random non-negative integer
 * and "-#-". The partitioner routes each record to a reducer by that integer modulo the reducer
 * count, and the shuffle sorts by the prefixed string. The reducer strips the prefix and writes
 * the original key with its FeaturizedMentionList value. run sets the number of reducers to
 * numBins and puts library jars from hdfsLibDir on the task classpath.
 */
package edu.cmu.ml.rtw.micro.hadoop;

import edu.cmu.ml.rtw.micro.features.FeaturizedMentionList;

import java.io.IOException;
import java.util.Random;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.filecache.DistributedCache;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.compress.GzipCodec;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Partitioner;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.SequenceFileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.SequenceFileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class RandomShuffleSequenceFile extends Configured implements Tool {

  protected static final String tabStr = "\t";

  /**
   * Uses only the random prefix, so placement ignores the original key; for example, key
   * "1234-#-doc7" with 10 partitions goes to 1234 % 10 = 4.
   */
  public static class PartitionerClass extends Partitioner<Text,FeaturizedMentionList> {
		
    @Override
      public int getPartition(Text key, FeaturizedMentionList value, int numPartitions) {
      // key is split by -#- into ( random int, actual key )
      return Integer.parseInt(key.toString().split("-#-")[0]) % numPartitions;
    }
  }


  static class MapClass extends 
  VisibleMap<Text,FeaturizedMentionList, Text, FeaturizedMentionList> {
  
    Text outKey = new Text("");
    int numBins = 10;
    Random rand = new Random();

    @Override
    public void setup1(Mapper.Context context) throws IOException, InterruptedException {
      // With a null context, numBins keeps its default of 10; otherwise the key that run sets must
      // be present and numeric.
      if (context != null) {
        numBins = Integer.parseInt(context.getConfiguration()
            .get("RandomShuffle.numBins"));
      }
    }

    @Override
    public void map(Text key, FeaturizedMentionList value, 
        Mapper.Context context) throws IOException, InterruptedException {
      
      // nextInt(Integer.MAX_VALUE) returns 0 to MAX_VALUE-1, so the parsed prefix is never
      // negative and the partition index stays in range.
      int randInt = rand.nextInt(Integer.MAX_VALUE);
      outKey.set(randInt+"-#-"+key.toString());
      output(outKey, value, context);

    }
  }


  public static class ReduceClass extends VisibleReduce<Text, FeaturizedMentionList, Text, FeaturizedMentionList> {
  
    Text outputKey = new Text("");

    @Override
    public void reduce(Text key, Iterable<FeaturizedMentionList> values, 
		       Reducer.Context context
		       ) throws IOException, InterruptedException {

      try{
	for(FeaturizedMentionList v: values){
	  // Restores the original key by taking the text after the first "-#-", so output keys match
	  // the input keys.
	  outputKey.set(key.toString().split("-#-", -1)[1]);
	  output(outputKey, v, context);
	}
      } catch(Exception e) {
	e.printStackTrace();
	throw new IOException(e);
      }

      
    }
  }

  static int printUsage() {
    System.out.println("RandomShuffleSequenceFile <input> <output> <numBins> <hdfsLibDir>");

    ToolRunner.printGenericCommandUsage(System.out);
    return -1;
  }
  
  /**
   * Configures and submits the map/reduce job.
   * @throws IOException When there is communication problems with the 
   *                     job tracker.
   */
  public int run(String[] args) throws Exception {
    if (args.length != 4) {
      return printUsage();
    }
    
    String input = args[0];
    String output = args[1];
    String numBins = args[2];
    String hdfsLibDir = args[3];

    Job job = new Job(getConf());
    job.setJobName("RandomShuffleSequenceFile");
    job.setMapperClass(MapClass.class);
    job.setReducerClass(ReduceClass.class);
    // One reducer per bin, so the job writes numBins output files.
    job.setNumReduceTasks(Integer.parseInt(numBins));

    job.setMapOutputKeyClass(Text.class);
    job.setMapOutputValueClass(FeaturizedMentionList.class);

    // Map output is compressed before the shuffle.
    job.getConfiguration().set("mapred.compress.map.output", "true");
    job.getConfiguration().set("mapred.map.max.attempts", "50");
    job.getConfiguration().set("mapred.reduce.max.attempts", "50");
    job.getConfiguration().set("mapred.max.tracker.failures", "50");
		
    job.setPartitionerClass(PartitionerClass.class);

    // These jars must exist under hdfsLibDir, because they are added to the task classpath without
    // any check.
    DistributedCache.addFileToClassPath(new Path(hdfsLibDir+"/trove-2.0.4.jar"), job.getConfiguration());
    DistributedCache.addFileToClassPath(new Path(hdfsLibDir+"/factorie-0.10.1.jar"), job.getConfiguration());
    DistributedCache.addFileToClassPath(new Path(hdfsLibDir+"/scala-library-2.9.1.jar"), job.getConfiguration());
    DistributedCache.addFileToClassPath(new Path(hdfsLibDir+"/mallet.jar"), job.getConfiguration());
    DistributedCache.addFileToClassPath(new Path(hdfsLibDir+"/log4j-1.2.15.jar"), job.getConfiguration());
    DistributedCache.addFileToClassPath(new Path(hdfsLibDir+"/stanford-corenlp-1.3.4.jar"), job.getConfiguration());
    DistributedCache.addFileToClassPath(new Path(hdfsLibDir+"/src-scala.jar"), job.getConfiguration());

    job.setOutputKeyClass(Text.class);
    job.setOutputValueClass(FeaturizedMentionList.class);
    job.setJarByClass(RandomShuffleSequenceFile.class);
    job.setInputFormatClass(SequenceFileInputFormat.class);
    job.setOutputFormatClass(SequenceFileOutputFormat.class);
    // Output stays a sequence file, so it can be read again with SequenceFileInputFormat.
    SequenceFileOutputFormat.setCompressOutput(job, true);
    SequenceFileOutputFormat.setOutputCompressorClass(job, GzipCodec.class);

    SequenceFileInputFormat.setInputPaths(job, input);
    SequenceFileOutputFormat.setOutputPath(job, new Path(output));

    job.getConfiguration().set("RandomShuffle.numBins", numBins);

    if (job.waitForCompletion(true)) return 0;
    return 1;
  }
  
  public static void main(String[] args) throws Exception {
    int res = ToolRunner.run(new Configuration(), new RandomShuffleSequenceFile(), args);
    System.exit(res);
  }

}
