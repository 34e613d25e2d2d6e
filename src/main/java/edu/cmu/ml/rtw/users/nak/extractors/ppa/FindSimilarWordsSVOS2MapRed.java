package edu.cmu.ml.rtw.users.nak.extractors.ppa;

import edu.cmu.ml.rtw.mapred.sentences.SentenceUtil;
import edu.cmu.ml.rtw.time.utils.ConfigReader;
import edu.cmu.ml.rtw.time.utils.Defaults;

import java.io.IOException;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.MapReduceBase;
import org.apache.hadoop.mapred.Mapper;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.Reducer;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.apache.log4j.Logger;

//The input is a key followed by its tab separated set of words
public class FindSimilarWordsSVOS2MapRed extends Configured implements Tool {
	//Logger
  private static final Logger log = Logger.getLogger(FindSimilarWordsSVOS2MapRed.class);
  //static instance of the sentenceUtil
  protected final static SentenceUtil su = new SentenceUtil();
     
  /**
   * The Map class emits each distinct set item of a line with a count of one. 	
   */
  public static class MapClass extends MapReduceBase
  implements Mapper<LongWritable, Text, Text, IntWritable> {
    //The Hadoop object for the output key
    Text keyValue = new Text("");
    //The Hadoop object for the value
    Text payload = new Text("");
    //Whether we compute verb or entity similarity
    String roleSim;
    //The smallSet to enumerate upon
    int smallSetSize = 20;
    /**
     * A single IntWritable of 1 is reused for every emitted item.
     */
    IntWritable one = new IntWritable(1);
    /**
     * Determine where to get parameters
     * job - hadoop parameters
     */				
    public void configure(JobConf job) {
      try {
    	  roleSim = job.get("rolesimilarty");
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    
    /**
     * This is where each line is parsed
     */
    public void map(LongWritable key, Text value,
    		OutputCollector<Text, IntWritable> output,
    		Reporter reporter) {
    	//the set elements are separated by tabs
    	String[] setElements = value.toString().split("\t");
    	// Starts at 1 because field 0 is the set key, which is not counted.
    	int i=1;
    	//Construct the full line
    	payload.set(value.toString());
    	//Collect the distinct words
    	HashSet<String> items = new HashSet<String>();
    	while(i < setElements.length){
    		String setItem = setElements[i++];
    		items.add(setItem);
    	}
    	// A line with only a key emits nothing.
    	for(String setItem : items){
    		keyValue.set(setItem);
    		try {output.collect(keyValue, one);} catch (IOException e) {
    			throw new RuntimeException(e);
    		}
    	}
    }
  }
  
  /**
   * The SumComputationReducer class sums the counts of each item.
   *
   */
  private static class SumComputationReducer extends MapReduceBase
  implements Reducer<Text, IntWritable, Text, IntWritable> {
    /**
     * This one static instance is reused for every key in the task.
     */
    private static IntWritable SumValue = new IntWritable();
    public void reduce(Text key, Iterator<IntWritable> values,
    		OutputCollector<Text, IntWritable> output,
    		Reporter reporter) throws IOException {
      // process values
      int sum = 0;
      // The result for each item is a line "item<TAB>count".
      while (values.hasNext()) {
        sum += values.next().get();
      }
      SumValue.set(sum);
      output.collect(key, SumValue);
    }
  }
  
  /**
   * The main driver for node/word map reduce program.
   * Invoke this method to submit the map/reduce job.
   * @throws IOException When there is communication problems with the 
   *                     job tracker.
   */
  public int run(String[] args) throws Exception {
	Hashtable<String, String> config = ConfigReader
	.read_config(args);
	JobConf conf = new JobConf(getConf(), FindSimilarWordsSVOS2MapRed.class);
	conf.setJobName("SVO Sim");
    conf.setOutputKeyClass(Text.class);
    conf.setOutputValueClass(IntWritable.class);
    conf.setMapperClass(MapClass.class);
    conf.setReducerClass(SumComputationReducer.class);
    conf.setNumMapTasks(Integer.parseInt(Defaults.GetValueOrDie(config,"num_mappers")));
    conf.setNumReduceTasks(Integer.parseInt(Defaults.GetValueOrDie(config,"num_reducers")));
    
    conf.set("rolesimilarty",Defaults.GetValueOrDie(config,"rolesimilarty"));
    conf.set("mapred.job.reduce.memory.mb","3070");
    conf.set("mapred.child.java.opts","-Xmx2400M");
    String inputPaths = Defaults.GetValueOrDie(config,"input_path");
    FileInputFormat.setInputPaths(conf, inputPaths);
    String outputFile = Defaults.GetValueOrDie(config,"output_path");
    FileOutputFormat.setOutputPath(conf, new Path(outputFile));
    FileSystem fs = FileSystem.get(conf);
	// Any existing output directory is removed recursively before the job runs.
	fs.delete(new Path(outputFile),true);
    JobClient.runJob(conf);
    return 0;
  }
  
  public static void main(String[] args) throws Exception {
	  Configuration conf = new Configuration();
	  int res = ToolRunner.run(conf, new FindSimilarWordsSVOS2MapRed(), args);
	  System.exit(res);
  }
}
