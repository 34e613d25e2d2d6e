/*
 * Counts how often each feature string occurs across featurized mention lists read from sequence
 * files, and writes feature, tab, total as text. run puts two settings into the job configuration.
 * The mapper reads them in setup to decide whether to keep relation lists or category lists, and
 * whether to keep lists whose first label is negative, positive or both. For every non-empty
 * feature of every mention in a kept list, the mapper emits a 1. A summing combiner shrinks the
 * map output, and the reducer totals each feature and tallies the totals into histogram counters.
 * A second mapper that turns count lines into count-keyed records, and a descending Text
 * comparator, are also defined here.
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
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.io.WritableComparator;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.SequenceFileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.mapreduce.lib.reduce.LongSumReducer;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class FeatureCounter extends Configured implements Tool {
	
	protected static final String tabStr = "\t";
	
  public static class MapClass extends Mapper<Text, FeaturizedMentionList, Text, LongWritable> {
    
    
    /**
     * The output writables are reused for every write, since Hadoop serializes a pair at the
     * moment it is written.
     */
    Text outKey = new Text("");
    LongWritable outVal = new LongWritable(0);
    
    

    boolean relations = false;
    boolean useNeg = true;
    boolean usePos = true;

    @Override
    public void setup(Context context) throws IOException, InterruptedException {    	      
    	Configuration conf = context.getConfiguration();
    	
    	// parseBoolean yields false for anything other than a case-insensitive true, including a
    	// missing setting.
    	relations = Boolean.parseBoolean(conf.get("FeatureCounter.isRel"));
    	
    	// A value such as posneg contains both substrings, so both flags are set.
    	useNeg = conf.get("FeatureCounter.posNeg").contains("neg");
    	usePos = conf.get("FeatureCounter.posNeg").contains("pos");
    	
    }

    @Override
    public void map(Text key, FeaturizedMentionList value, Context context) throws IOException, InterruptedException {
    	
    	if(value.size() == 0) {
    		return;
    	}
    	
    	// The whole list is classified by its first mention: a label ending in NONE marks it
    	// negative, and that mention's isRel decides relation versus category.
    	boolean isNeg = value.get(0).label().endsWith("NONE");
    	
    	if(value.size() == 0 || (!relations && value.get(0).isRel()) || (relations && !value.get(0).isRel()) || (isNeg && !useNeg) || (!isNeg && !usePos)) {
    		return;
    	}
    	
      for(int i=0; i < value.size(); i++) {
    	  
    	  // A feature repeated within a mention or across mentions is emitted once per occurrence,
    	  // so the totals count occurrences, not mentions.
    	  for(String feat : value.get(i).feats()) {    		  
    		  
    		  if(feat == null || feat.length() == 0) {
    			  continue;
    		  }
    		  
    		  outKey.set(feat);
    		  outVal.set(1);
    		  
    		  context.write(outKey, outVal);
    	  }
      }
    }
  }

  /**
   * Sums the counts and records the histogram counters. Runs only as the reducer, so each key's
   * final total is counted once; the combiner only sums partial counts.
   */
  public static class ReduceClass extends Reducer<Text, LongWritable, Text, LongWritable> {

	  LongWritable outputVal = new LongWritable(0);
	  
	  /**
	   * Upper bounds of the histogram buckets. The leading -1 makes the first bucket's label start
	   * at 0.
	   */
	  int[] nums = new int[]{-1,1,2,3,4,5,10,15,20,25,50,100,500,1000};
	  
	  @Override
	    public void reduce(Text key, Iterable<LongWritable> values, Context context) throws IOException, InterruptedException {
		  long sum = 0;
		  
		  for(LongWritable v : values) {
			  long cnt = v.get();
			  sum += cnt;
		  }

		  boolean found = false;
		  
		  // Finds the first bound at or above sum and names the bucket from the previous bound
		  // plus one up to that bound. A total of 7 stops at 10 with previous bound 5, giving
		  // counter 6-10. A total of 1 gives 0-1.
		  for(int i = 1; i < nums.length; i++) {
			  if(sum <= nums[i]) {				  
				  context.getCounter("counts", ""+(nums[i-1]+1)+"-"+(nums[i])).increment(1);				  
				  found = true;
				  break;
			  }
		  }
		  
		  // Totals above the last bound, 1000, fall into the 1001+ counter.
		  if(!found) {
			  context.getCounter("counts", "1001+").increment(1);
			  
		  }		  
		  
		  outputVal.set(sum);
		  
		  context.write(key, outputVal);
	  }
	  
  }
  
  /**
   * Turns a text line of key, tab, number back into a pair keyed by the number. It splits at the
   * last tab, so keys may themselves contain tabs; a line with no tab makes substring throw.
   */
  public static class MapClass1 extends Mapper<LongWritable, Text, LongWritable, Text> {
	    
	    Text outVal = new Text("");
	    LongWritable outKey = new LongWritable(0);
	    
	    @Override
	    public void map(LongWritable key, Text value, Context context) throws IOException, InterruptedException {
	    	String s = value.toString();
	    	
	    	int ind = s.lastIndexOf(tabStr);
	    	
	    	outVal.set(s.substring(0,ind));
	    	outKey.set(Long.parseLong(s.substring(ind+1)));
	    	
	    	context.write(outKey, outVal);
	    }
	  }
  
  /**
   * Negates the Text order for both serialized and object comparisons, so Text keys sort in
   * descending order.
   */
  static class ReverseComparator extends WritableComparator {
	  private static final Text.Comparator TEXT_COMPARATOR = new Text.Comparator();

	  public ReverseComparator() {
	    super(Text.class);
	  }

	  @Override
	  public int compare(byte[] b1, int s1, int l1,
	                     byte[] b2, int s2, int l2) {
	    return -1*TEXT_COMPARATOR.compare(b1, s1, l1, b2, s2, l2);
	  }
	  
	  @SuppressWarnings({ "rawtypes", "unchecked" })
	  @Override
	  public int compare(WritableComparable a, WritableComparable b) {

	    if (a instanceof Text && b instanceof Text) {
	      return -1 * (((Text) a).compareTo((Text) b));
	    }
	    // Keys that are not Text fall back to the base comparator's order, which is not reversed.
	    return super.compare(a, b);
	  }
	}
  
  
  static int printUsage() {
    System.out.println("FeatureCounter <input> <output> <hdfsLibDir> <relations?true|false> pos|neg|posneg");
    return -1;
  }
  
  public int run(String[] args) throws Exception {    
	
	if (args.length != 5) {
		return printUsage();
	}

	Job job = new Job(getConf());
	
    FileSystem dfs = FileSystem.get(job.getConfiguration());

	job.setJobName("FeatureCounter");
	
	// Each dependency jar from the library directory is added to every task's classpath.
	DistributedCache.addFileToClassPath(new Path(args[2]+"/trove-2.0.4.jar"), job.getConfiguration());
	DistributedCache.addFileToClassPath(new Path(args[2]+"/factorie-0.10.1.jar"), job.getConfiguration());
	DistributedCache.addFileToClassPath(new Path(args[2]+"/scala-library-2.9.1.jar"), job.getConfiguration());
	DistributedCache.addFileToClassPath(new Path(args[2]+"/mallet.jar"), job.getConfiguration());
	DistributedCache.addFileToClassPath(new Path(args[2]+"/log4j-1.2.15.jar"), job.getConfiguration());
	DistributedCache.addFileToClassPath(new Path(args[2]+"/stanford-corenlp-1.3.4.jar"), job.getConfiguration());
	DistributedCache.addFileToClassPath(new Path(args[2]+"/src-scala.jar"), job.getConfiguration());
    
    job.setMapOutputKeyClass(Text.class);
    job.setOutputKeyClass(Text.class);
    
    job.setMapOutputValueClass(LongWritable.class);
    job.setOutputValueClass(LongWritable.class);

    job.getConfiguration().set("mapred.compress.map.output", "true");
    job.getConfiguration().set("mapred.job.map.memory.mb","2048");
    job.getConfiguration().set("mapred.job.reduce.memory.mb","2048");
    job.getConfiguration().set("mapred.child.java.opts","-Xmx1200M");
    
    job.getConfiguration().set("mapred.map.max.attempts","50");
    job.getConfiguration().set("mapred.reduce.max.attempts","50");
    job.getConfiguration().set("mapred.max.tracker.failures","50");
    
    // These two settings carry the relation flag and the pos/neg choice to every mapper's setup.
    job.getConfiguration().set("FeatureCounter.isRel",args[3]);
    job.getConfiguration().set("FeatureCounter.posNeg",args[4]);
    
    job.setMapperClass(MapClass.class);
    job.setReducerClass(ReduceClass.class);
    job.setCombinerClass(LongSumReducer.class);
    
    // Fifty reduce tasks give fifty output files, each sorted by feature within itself.
    job.setNumReduceTasks(50);
    job.setJarByClass(FeatureCounter.class);
    
    job.setInputFormatClass(SequenceFileInputFormat.class);
	SequenceFileInputFormat.setInputPaths(job, args[0]);
    
    job.setOutputFormatClass(TextOutputFormat.class);
    
    // The suffix is .rel only when the relation argument is exactly the string true. Any existing
    // directory with that name is deleted first, because the output format rejects a path that
    // already exists.
    Path outputDir = new Path(args[1]+(args[3].equals("true") ?  ".rel" : ".cat"));
    dfs.delete(outputDir, true);
    FileOutputFormat.setOutputPath(job, outputDir);

    if (job.waitForCompletion(true)) {
        return 0;
    }
 
    return 1;    
  }

  public static void main(String[] args) throws Exception {
	  int res = ToolRunner.run(new Configuration(), new FeatureCounter(), args);
      System.exit(res);
  }

}
