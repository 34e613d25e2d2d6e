/*
 * Inverts tab-separated rows whose first field is a word and whose other fields are its items. The
 * mapper skips rows with fewer than 100 fields and emits one (item, word) pair for each remaining
 * field. The reducer joins every word received for an item into one tab-separated line that starts
 * with that item. run builds the job from a key-value config, deletes earlier output and waits for
 * the job to finish.
 */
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

public class FindSimilarWordsSVOS4ObjectsMapRed extends Configured implements Tool {
	
	private static final Logger log = Logger.getLogger(FindSimilarWordsSVOS4ObjectsMapRed.class);
	
	protected static final SentenceUtil su = new SentenceUtil();
	protected static String VERB_SIM = "verbSimilarity";
	protected static String ENTITY_SIM = "entitySimilarity";
    
    protected static String SUBJECT_ROLE = "subject";
    protected static String OBJECT_ROLE = "object";
	
    public static class MapClass extends MapReduceBase
    implements Mapper<LongWritable, Text, Text, Text> {

    	Text keyValue = new Text("");
    	Text payload = new Text("");
    	String roleSim;
    	
    	HashSet<String> goodPhrases = new HashSet<String>();
    	
    	@Override
    	public void configure(JobConf job) {
    		
    		try{
    		
    			this.roleSim = job.get("rolesimilarty");
    		
    		}catch(Exception e){
    			
    			e.printStackTrace();
    		}
    	}

		/**
		 * Every pair emitted from one row carries the same payload, the row's word from field 0.
		 */
		public void map(LongWritable key, Text value,
			OutputCollector<Text, Text> output, Reporter reporter) {
			

			String[] parts= value.toString().split("\t");
			
			int i=1;
			
			// The limit counts the word field too, so a row needs at least 99 items to be
			// inverted; a row of 50 fields emits nothing.
			int smallSetSize = 100;
			
			this.payload.set(parts[0]);
			
			// only lines with large enough sets are inverted
			if(parts.length < smallSetSize){return;}
				
				// Starting at index 1 skips the word itself, so a row of 120 fields yields 119
				// pairs.
				while(i < parts.length){
					
					String setItem = parts[i++];
					
					try {
						
						          keyValue.set(setItem);
								  output.collect(keyValue, payload);
								  
					}catch (IOException e) {
								  
							// map declares no checked exceptions, so a collect failure is rethrown
							// unchecked and fails the task.
							throw new RuntimeException(e);
					}

			  	  }
				}
	}

    /**
     * Concatenates rather than sums: for key x with values a and b it builds "x\ta\tb\t", trailing
     * tab included, in shuffle arrival order, and emits that line as the key with an empty value.
     */
    public static class SumReducer extends MapReduceBase
    implements Reducer<Text, Text, Text, Text> {


    	Text result = new Text();
    	Text item = new Text("");
    	public void reduce(Text key, Iterator<Text> values,
    			OutputCollector<Text, Text> output, Reporter reporter)
    	throws IOException {
    		
    			StringBuilder sb = new StringBuilder();

				sb.append(key.toString());
				sb.append("\t");
				
    		
    		    while (values.hasNext()){
			
    		    	
    		    	  String valString = values.next().toString();
    		          sb.append(valString.trim());
    		          sb.append("\t");
    		    }
			
			
			
			result.set(sb.toString());
			
			output.collect(result, this.item);
    		
    	}
    }
    
    static int printUsage() {
        System.out.println("HtmlProcessor <input> <output>");
        ToolRunner.printGenericCommandUsage(System.out);
        return -1;
      }

    public int run(String[] args) throws Exception {
        
    	Hashtable<String, String> config = ConfigReader.read_config(args);

    	  JobConf conf = new JobConf(getConf(), FindSimilarWordsSVOS4ObjectsMapRed.class);
        
        conf.setJobName("SVO Sim");

        conf.setOutputKeyClass(Text.class);
        conf.setOutputValueClass(Text.class);
        
        conf.setMapperClass(MapClass.class);
        conf.setReducerClass(SumReducer.class);

        // parseInt throws NumberFormatException if either task count in the config is not an
        // integer.
        conf.setNumMapTasks (Integer.parseInt(Defaults.GetValueOrDie(config, "num_mappers")));
        conf.setNumReduceTasks (Integer.parseInt(Defaults.GetValueOrDie(config, "num_reducers")));

        conf.set("rolesimilarty", Defaults.GetValueOrDie(config, "rolesimilarty"));
        
        conf.set("mapred.job.reduce.memory.mb","3070");
        conf.set("mapred.child.java.opts","-Xmx2400M");
        
        
        String inputPaths = Defaults.GetValueOrDie(config, "input_path");
        FileInputFormat.setInputPaths(conf, inputPaths);
        
        String outputFile = Defaults.GetValueOrDie(config, "output_path");
        FileOutputFormat.setOutputPath(conf, new Path(outputFile));
        
        FileSystem fs = FileSystem.get(conf);
        // The job refuses to start when its output directory already exists, so any earlier output
        // is deleted recursively first and is lost.
        fs.delete(new Path(outputFile), true);
        
        
        // runJob blocks until the job ends and throws IOException if it fails, so return 0 is
        // reached only on success.
        JobClient.runJob(conf);
        return 0;
    }

    public static void main(String[] args) throws Exception {
        
    	Configuration conf = new Configuration();
        
        // ToolRunner strips generic Hadoop options before passing the remaining arguments to run,
        // whose result becomes the exit code.
        int res = ToolRunner.run(conf, new FindSimilarWordsSVOS4ObjectsMapRed(), args);
        
        System.exit(res);
    }
}
