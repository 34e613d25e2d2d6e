/*
 * Finds pairs of words whose item sets overlap. The mapper keys each whole row (a word in the
 * first field, items after it) by every one of its items. The reducer gathers all rows sharing an
 * item and compares each pair of them by set intersection and Jaccard score. Pairs passing fixed
 * thresholds are written. A pair of rows is compared under every item both contain, so the same
 * pair can appear once per shared item. run configures and launches the job from a key-value
 * config.
 */
package edu.cmu.ml.rtw.users.nak.extractors.ppa;

import edu.cmu.ml.rtw.mapred.sentences.SentenceUtil;
import edu.cmu.ml.rtw.time.utils.ConfigReader;
import edu.cmu.ml.rtw.time.utils.Defaults;
import edu.cmu.ml.rtw.users.nak.util.PhraseOps;
import edu.cmu.ml.rtw.users.nak.util.SetOps;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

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

public class FindSimilarWordsSVOS5ObjectsMapRed extends Configured implements Tool {
	
	private static final Logger log = Logger.getLogger(FindSimilarWordsSVOS5ObjectsMapRed.class);
	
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

		public void map(LongWritable key, Text value,
			OutputCollector<Text, Text> output, Reporter reporter) {
			

			String[] parts= value.toString().split("\t");
			
			int i=1;
			
			int smallSetSize = 2;
			
			// The payload is the full row rather than just the word, so the reducer can rebuild
			// both item sets; a row with k items is copied k times into the shuffle.
			this.payload.set(value.toString());
			
			for(i=1;i<parts.length;i++){
				
				keyValue.set(parts[i]);
			
				try {
						          
					// Writes one line to the task's stdout for every pair emitted, so task logs
					// grow with the map output.
					System.out.println(parts[i] + "\t" + parts.length);

					output.collect(keyValue, payload);
								  
				}catch (IOException e) {
								  
					throw new RuntimeException(e);
				}

			}
						
	}

	
}

    public static class SumReducer extends MapReduceBase
    implements Reducer<Text, Text, Text, Text> {


    	Text result = new Text();
    	Text item = new Text("");
    	public void reduce(Text key, Iterator<Text> values,
    			OutputCollector<Text, Text> output, Reporter reporter)
    	throws IOException {
    		
    			// All rows for one item are held in memory and compared pairwise: n rows mean
    			// n(n-1)/2 comparisons, so 1000 rows sharing an item mean 499500.
    			List<String> lines = new ArrayList<String>();
    			
    			while(values.hasNext()){
    				
    				lines.add(values.next().toString());
    			}
    		
    			for(int i=0;i<lines.size();i++){
    				
    				String line1 = lines.get(i);
    				String word1 = line1.split("\t")[0];
    				// charAt(0) throws StringIndexOutOfBoundsException when a row begins with a
    				// tab; digits and punctuation count as not lowercase and so are paired with
    				// capitalized words.
    				boolean lowcase1 = Character.isLowerCase(word1.charAt(0));
					Set<String> set1 = PhraseOps.getWords(line1, "\t");
    				
    				for(int j=0;j<lines.size();j++){
    					
    					// Only j > i is compared, so each unordered pair is checked once; which
    					// word is written first depends on the order rows arrive from the shuffle.
    					if(j > i){
    						
    						String line2 = lines.get(j);
    						String word2 = line2.split("\t")[0];
    	    				boolean lowcase2 = Character.isLowerCase(word2.charAt(0));
    	    				    
    	    				// only compare words with the same capitalization
    	    				if(lowcase1 == lowcase2){
            					Set<String> set2 = PhraseOps.getWords(line2, "\t");            				
            					int intersect = SetOps.getSetIntersectionSize(set1, set2);
            					// Intersection over union size: sets of 10 and 8 sharing 4 give 4
            					// / (10 + 8 - 4) ≈ 0.286. Two empty sets give 0/0, which is NaN
            					// and fails the test below.
            					double jaccard = (double)intersect/ (set1.size() + set2.size() - intersect);
            					
        						
    	    					// Both tests must pass: an intersection of 3 is rejected whatever
    	    					// its score, and with 4 shared items the union must be under 2000
    	    					// for 4/union to exceed 0.002.
    	    					if(intersect > 3 && jaccard > 0.002){
    		    					// Each output line is word1, word2, both set sizes, the
    		    					// intersection and the Jaccard score, tab-separated, written
    		    					// as the key with an empty value.
    		    					result.set(  line1.split("\t")[0] + "\t" + line2.split("\t")[0] + "\t"
    		    							
    		    								 +     set1.size() + "\t"
    		    								
    		    								 + set2.size() + "\t" 
    				    							 
    				    					 + intersect + "\t" 
    				    							 
    				    							 + jaccard);
    	    					
           						output.collect(result, this.item);
    	    					}
    	    				}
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

    public int run(String[] args) throws Exception {
        
    	Hashtable<String, String> config = ConfigReader.read_config(args);

    	  JobConf conf = new JobConf(getConf(), FindSimilarWordsSVOS5ObjectsMapRed.class);
        
        conf.setJobName("SVO Sim");

        conf.setOutputKeyClass(Text.class);
        conf.setOutputValueClass(Text.class);
        
        conf.setMapperClass(MapClass.class);
        conf.setReducerClass(SumReducer.class);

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
        fs.delete(new Path(outputFile), true);
        
        
        JobClient.runJob(conf);
        return 0;
    }

    public static void main(String[] args) throws Exception {
        
    	Configuration conf = new Configuration();
        
        int res = ToolRunner.run(conf, new FindSimilarWordsSVOS5ObjectsMapRed(), args);
        
        System.exit(res);
    }
}
