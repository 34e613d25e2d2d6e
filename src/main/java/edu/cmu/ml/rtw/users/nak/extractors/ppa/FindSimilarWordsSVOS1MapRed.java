package edu.cmu.ml.rtw.users.nak.extractors.ppa;

import edu.cmu.ml.rtw.mapred.sentences.SentenceUtil;
import edu.cmu.ml.rtw.time.utils.ConfigReader;
import edu.cmu.ml.rtw.time.utils.Defaults;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;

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

//The input is tab separated tuples in Format <word> <verb> <role>
public class FindSimilarWordsSVOS1MapRed extends Configured implements Tool {
	//Logger
  private static final Logger log = Logger.getLogger(FindSimilarWordsSVOS1MapRed.class);
  //static instance of the sentenceUtil
  protected final static SentenceUtil su = new SentenceUtil();
  
  //Constants
  protected static String VERB_SIM = "verbSimilarity";
  protected static String ENTITY_SIM = "entitySimilarity";
  protected static String SUBJECT_ROLE = "subject";
  protected static String OBJECT_ROLE = "object";
  
  /**
   * The Map class filters the word/verb tuples and emits the relevant ones. 	
   */
  public static class MapClass extends MapReduceBase
  implements Mapper<LongWritable, Text, Text, Text> {
    //The Hadoop object for the output key
    Text keyValue = new Text("");
    //The Hadoop object for the value
    Text payload = new Text("");
    //Whether we compute verb or entity similarity
    String roleSim;
    /**
     * Determine where to get parameters
     * job - hadoop parameters
     */				
    public void configure(JobConf job) {
      try {
    	  // The key is spelled "rolesimilarty" here and in run(); both spellings must change
    	  // together or roleSim is not found.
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
    	//the fields are separated by tabs
    	String[] parse = value.toString().split("\t");
    	// Each line needs at least three tab-separated fields; any fields after the role are
    	// ignored.
    	if(parse.length < 3){
    		return;
    	}
    	int i=0;
    	String word = parse[i++];
    	String verb = parse[i++];
    	String role = parse[i++];
    	boolean relevantInstance = true;
    	//We ignore subject instances
    	if(role.equals(SUBJECT_ROLE)){
    		relevantInstance = false;
    	}
    	//If the instance doesnt kook nominal, then ignore it. If the Verb that is captured by the noun is a capitalized word
    	//then it is a proper noun and not a verb which is expected. So ignore those.
    	try{
    		// The length test runs first, so charAt(0) is only reached for verbs of three or more
    		// characters.
    		if(relevantInstance){
    			//ignore verbs shorter than 3 characters or starting with a capital
    			//words that are less than 3 characters are typos and abbrviations.
    			if(verb.length() < 3 || (Character.isUpperCase(verb.charAt(0)))){
    				relevantInstance = false;
    			}
    		}
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	//Check whether the verb is formed of multiple words
    	if(relevantInstance){
    		// split drops trailing empty strings, so "run " still counts as one word here, while "
    		// run" splits into two and is rejected.
    		if(verb.split(" ").length > 1){
    			relevantInstance = false;
    		}
    	}
    	//Check if the verb contains characters other than letters and '@'.
    	if(relevantInstance){
    		// Rejects any verb holding a character other than letters and '@'; for example "co-op"
    		// becomes "coop", and the lengths 4 and 5 differ.
    		for( String w : verb.split(" ")){
    			String rep = w.replaceAll("[^a-zA-Z@]", "");
    			if(rep.length() != w.length()){
    				relevantInstance = false;
    				break;
    			}
    		}
    	}
    	//If the first instans is good, then check the word.
    	if(relevantInstance){
    		// The word may have several space-separated parts, but each part must be letters or
    		// '@' only; "New York" passes and "3M" fails.
    		for( String w : word.split(" ")){
    			String rep = w.replaceAll("[^a-zA-Z@]", "");
    			if(rep.length() != w.length()){
    				relevantInstance = false;
    				break;
    			}
    		}
    	}
    	//We emit the Relevant instances only.
    	if(relevantInstance){
    		//We want to emit now the Key and the Value.
    		if(roleSim.equals(VERB_SIM)){
    			// Keying on the verb gathers all of its object words in one reduce call; entity
    			// similarity swaps the two roles.
    			keyValue.set(verb);
    			payload.set(word);
    		}else if(roleSim.equals(ENTITY_SIM)){
    			keyValue.set(word);
    			payload.set(verb);
    		}
    		
    		try {output.collect(keyValue, payload);} catch (IOException e) {
    			throw new RuntimeException(e);
    		}
    	}
    }
  }
  
  /**
   * The SumReducer class joins the key and all its values into one tab separated line.
   *
   */
  public static class SumReducer extends MapReduceBase
  implements Reducer<Text, Text, Text, Text> {
	  //The object that contains the result for the key
	  Text result = new Text();
	  //The object to be emitted.
	  Text item = new Text("");
	  
	  /**
	   * Joins the key and all its values and emits the line.
	   */
	  public void reduce(Text key, Iterator<Text> values,
			  OutputCollector<Text, Text> output,
			  Reporter reporter) throws IOException {
		StringBuilder sb = new StringBuilder();
		//First add the key
		sb.append(key.toString());
		// The line has the form key, tab, value, tab, and so on, ending with a tab; repeated
		// values are kept.
		sb.append("\t");
		//Now add all the values
		while(values.hasNext()){
			sb.append(values.next().toString().trim());
			sb.append("\t");
		}
		//set the results and then write them out.
		result.set(sb.toString());
		// The whole joined line is carried in the key, and the value is always the empty Text.
		output.collect(result, item);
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
	JobConf conf = new JobConf(getConf(), FindSimilarWordsSVOS1MapRed.class);
	conf.setJobName("SVO Sim");
    conf.setOutputKeyClass(Text.class);
    conf.setOutputValueClass(Text.class);
    conf.setMapperClass(MapClass.class);
    conf.setReducerClass(SumReducer.class);
    conf.setNumMapTasks(Integer.parseInt(Defaults.GetValueOrDie(config,"num_mappers")));
    conf.setNumReduceTasks(Integer.parseInt(Defaults.GetValueOrDie(config,"num_reducers")));
    
    conf.set("rolesimilarty",Defaults.GetValueOrDie(config,"rolesimilarty"));
    // The reduce memory limit of 3070 MB leaves room above the 2400 MB child heap set below.
    conf.set("mapred.job.reduce.memory.mb","3070");
    conf.set("mapred.child.java.opts","-Xmx2400M");
    String inputPaths = Defaults.GetValueOrDie(config,"input_path");
    FileInputFormat.setInputPaths(conf, inputPaths);
    String outputFile = Defaults.GetValueOrDie(config,"output_path");
    FileOutputFormat.setOutputPath(conf, new Path(outputFile));
    FileSystem fs = FileSystem.get(conf);
	// Any existing output directory is removed recursively before the job runs, so earlier results
	// at that path are lost.
	fs.delete(new Path(outputFile),true);
    JobClient.runJob(conf);
    return 0;
  }
  
  public static void main(String[] args) throws Exception {
	  Configuration conf = new Configuration();
	  int res = ToolRunner.run(conf, new FindSimilarWordsSVOS1MapRed(), args);
	  System.exit(res);
	  
  }
}
