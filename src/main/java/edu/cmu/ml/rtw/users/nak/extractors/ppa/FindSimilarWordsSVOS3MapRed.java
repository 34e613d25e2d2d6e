package edu.cmu.ml.rtw.users.nak.extractors.ppa;

import edu.cmu.ml.rtw.mapred.sentences.SentenceUtil;
import edu.cmu.ml.rtw.time.utils.ConfigReader;
import edu.cmu.ml.rtw.time.utils.Defaults;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.filecache.DistributedCache;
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

//The input is a key followed by its tab separated set of words
public class FindSimilarWordsSVOS3MapRed extends Configured implements Tool {
	//Logger
  private static final Logger log = Logger.getLogger(FindSimilarWordsSVOS3MapRed.class);
  //static instance of the sentenceUtil
  protected final static SentenceUtil su = new SentenceUtil();
  
  //Constants
  protected static String VERB_SIM = "verbSimilarity";
  protected static String ENTITY_SIM = "entitySimilarity";
  protected static String SUBJECT_ROLE = "subject";
  protected static String OBJECT_ROLE = "object";
     
  /**
   * The Map class keeps only the good phrases of each set and emits sets with enough of them. 	
   */
  public static class MapClass extends MapReduceBase
  implements Mapper<LongWritable, Text, Text, Text> {
    //The Hadoop object for the output key
    Text keyValue = new Text("");
    //The Hadoop object for the value
    Text payload = new Text("");
    //Whether we compute verb or entity similarity
    String roleSim;
    //The phrases whose corpus frequency is between 10 and 10000
    HashSet<String> goodPhrases = new HashSet<String>();
    /**
     * Determine where to get parameters
     * job - hadoop parameters
     */				
    public void configure(JobConf job) {
      try {
    	  roleSim = job.get("rolesimilarty");
    	  // Only cache files whose URI contains "Freq" are read; the file added in run() matches
    	  // this.
    	  Path[] localFiles = DistributedCache.getLocalCacheFiles(job);
    	
          for (Path p : localFiles){
            	if(p.toUri().toString().indexOf("Freq") >= 0){
            		BufferedReader br = new BufferedReader(new InputStreamReader(FileSystem.getLocal(job).open(p)));
            		try {
            		String line;
            		while ((line = br.readLine()) != null) {
    		      		String[] items = line.split("\t");
    					// Each line must have the form "phrase<TAB>count". A bad count throws, and
    					// the catch below only prints it, so the mapper runs with only the phrases
    					// read up to that line.
    					int count = Integer.parseInt(items[1]);
    					// Both bounds are inclusive: a count of 10 or 10000 is kept, and a count
    					// of 9 or 10001 is dropped.
    					if(count <= 10000 && count >= 10){
    			    		goodPhrases.add(items[0]);
    			    		// Every kept phrase is also printed to the task's standard output.
    			    		System.out.println(items[0] + "\t"+ count);
    			    	}
            		}
            		} finally {
            			br.close();
            		}
            	}
          }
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
    	// Field 0 is the set key and becomes the output key.
    	int i=1;
    	//Actually get the data
    	keyValue.set(setElements[0]);
    	//Collect the distinct words
    	HashSet<String> items = new HashSet<String>();
    	while(i < setElements.length){
    		String setItem = setElements[i++];
    		items.add(setItem);
    	}
    	StringBuilder sb = new StringBuilder();
    	int foundgoodItems = 0;
    	//Make the sb with only good phrases in them
    	for(String setItem : items){
    		if(goodPhrases.contains(setItem)){
    			foundgoodItems++;
    			sb.append(setItem + "\t");
    		}
    	}
    	// A set needs at least 15 distinct good phrases; lines with fewer emit nothing.
    	if(foundgoodItems >= 15){
    		// trim drops the final tab that the loop appends.
    		payload.set(sb.toString().trim());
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
		sb.append("\t");
		//Now add all the values
		while(values.hasNext()){
			sb.append(values.next().toString().trim());
			sb.append("\t");
		}
		//set the results and then write them out.
		result.set(sb.toString());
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
	JobConf conf = new JobConf(getConf(), FindSimilarWordsSVOS3MapRed.class);
	conf.setJobName("SVO Sim");
    conf.setOutputKeyClass(Text.class);
    conf.setOutputValueClass(Text.class);
    conf.setMapperClass(MapClass.class);
    conf.setNumMapTasks(Integer.parseInt(Defaults.GetValueOrDie(config,"num_mappers")));
    // With zero reducers the job is map-only, so the map output is written as it is and no reducer
    // joins lines by key.
    conf.setNumReduceTasks(0);
    
    conf.set("rolesimilarty",Defaults.GetValueOrDie(config,"rolesimilarty"));
    conf.set("mapred.job.reduce.memory.mb","3070");
    conf.set("mapred.child.java.opts","-Xmx2400M");
    // This path (setting word_freq_file) must exist, and its name must contain "Freq", or
    // configure() loads no phrases and every line falls below the threshold.
    Path path = new Path(Defaults.GetValueOrDefault(config.get("word_freq_file"), "/user/researcher/data/wordSortedFreq.tsv"));
    DistributedCache.addCacheFile(path.toUri(),conf);
  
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
	  int res = ToolRunner.run(conf, new FindSimilarWordsSVOS3MapRed(), args);
	  System.exit(res);
	  
  }
}
