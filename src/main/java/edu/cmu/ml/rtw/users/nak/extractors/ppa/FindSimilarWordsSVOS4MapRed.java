package edu.cmu.ml.rtw.users.nak.extractors.ppa;

import edu.cmu.ml.rtw.mapred.sentences.SentenceUtil;
import edu.cmu.ml.rtw.time.utils.ConfigReader;
import edu.cmu.ml.rtw.time.utils.Defaults;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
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

/**
 * Pairs up items through shared sets. Each input line is a set key followed by tab-separated
 * items.
 */
public class FindSimilarWordsSVOS4MapRed extends Configured implements Tool {
	//Logger
  private static final Logger log = Logger.getLogger(FindSimilarWordsSVOS4MapRed.class);
  //static instance of the sentenceUtil
  protected final static SentenceUtil su = new SentenceUtil();
  
  //Constants
  protected static String VERB_SIM = "verbSimilarity";
  protected static String ENTITY_SIM = "entitySimilarity";
  protected static String SUBJECT_ROLE = "subject";
  protected static String OBJECT_ROLE = "object";
     
  /**
   * The Map class emits each set item of a large set together with the set key and size. 	
   */
  public static class MapClass extends MapReduceBase
  implements Mapper<LongWritable, Text, Text, Text> {
    //The Hadoop object for the output key
    Text keyValue = new Text("");
    //The Hadoop object for the value
    Text payload = new Text("");
    //Whether we compute verb or entity similarity
    String roleSim;
    //Set of good phrases
    HashSet<String> goodPhrases = new HashSet<String>();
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
    		OutputCollector<Text, Text> output,
    		Reporter reporter) {
    	//the set elements are separated by tabs
    	String[] setElements = value.toString().split("\t");
    	int i=1;
    	// The length includes the key, so a set needs at least 99 items; a key plus 99 items gives
    	// a length of 100 and is kept.
    	int smallSetSize = 100;
    	//Actually get the data
    	payload.set(setElements[0]);
    	if(setElements.length >= smallSetSize){
	    	while(i < setElements.length){
	    		String setItem = setElements[i++];
	    		try{
	    			// The item is tagged with the set's item count, which excludes the key.
	    			// Duplicate items are not removed, so a repeated item is emitted again.
	    			keyValue.set(setItem + "\t" + (setElements.length-1));
	    			//We want to emit now the Key and the Value.
	    			if(roleSim.equals(VERB_SIM)){
	    				output.collect(keyValue,payload);
	    			}else if(roleSim.equals(ENTITY_SIM)){
	    				// Here the set key groups, so the reducer pairs the "item<TAB>size" values
	    				// of a single set.
	    				output.collect(payload, keyValue);
	    			}
	    		}catch(IOException e){
	    			throw new RuntimeException(e);
	    		}
	    	}
    	}
    }
  }
  
  /**
   * The SumReducer class emits every pair of values that share a key.
   *
   */
  private static class SumReducer extends MapReduceBase
  implements Reducer<Text, Text, Text, Text> {
	  //The object that contains the result pair
	  Text result = new Text();
	  //The object to be emitted.
	  Text item = new Text("");
	  
	  /**
	   * Emits all pairs of the values of a key.
	   */
	  public void reduce(Text key, Iterator<Text> values,
			  OutputCollector<Text, Text> output,
			  Reporter reporter) throws IOException {
		// Make all possible pairs
		List<String> lines = new ArrayList<String>();
		// All values of a key are held in memory; n values give n(n-1)/2 output lines, so 100
		// values give 4950.
		while(values.hasNext()){
			lines.add(values.next().toString());
		}
	    for(int i=0; i < lines.size() ; i++){
	    	String line1 = lines.get(i);
	    	for(int j=0; j < lines.size() ; j++){
	    		// j > i emits each unordered pair once and never pairs a value with itself; equal
	    		// values still give a pair.
	    		if(j > i){
	    			String line2 = lines.get(j);
		    		// The pair line is carried in the key, and the value is always the empty Text.
		    		result.set(line1 + "\t" + line2);
		    		output.collect(result, item);
	    		}
	    	}
	    }
		
	  }	  
  }  
  
  static int printUsage() {
    System.out.println("HtmlProcessor <input> <output>");
    ToolRunner.printGenericCommandUsage(System.out);
    return -1;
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
	JobConf conf = new JobConf(getConf(), FindSimilarWordsSVOS4MapRed.class);
	conf.setJobName("SVO Sim");
    conf.setOutputKeyClass(Text.class);
    conf.setOutputValueClass(Text.class);
    conf.setMapperClass(MapClass.class);
    conf.setReducerClass(SumReducer.class);
    conf.setNumMapTasks(Integer.parseInt(Defaults.GetValueOrDie(config,"num_mappers")));
    conf.setNumReduceTasks(Integer.parseInt(Defaults.GetValueOrDie(config,"num_reducers")));
    
    conf.set("rolesimilarty",Defaults.GetValueOrDie(config,"rolesimilarty"));
    // The reduce memory matters here because each key's values are kept in a list before they are
    // paired.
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
	  int res = ToolRunner.run(conf, new FindSimilarWordsSVOS4MapRed(), args);
	  System.exit(res);
	  
  }
}
