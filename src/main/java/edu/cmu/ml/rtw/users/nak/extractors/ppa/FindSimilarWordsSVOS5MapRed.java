/*
 * Counts how often each distinct input line occurs. The mapper emits the whole line as key with a
 * count of one. One summing reducer serves as both combiner and reducer, and the final output
 * pairs each line with its total. run configures the job from a key-value config, deletes earlier
 * output and blocks until the job ends.
 */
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

public class FindSimilarWordsSVOS5MapRed extends Configured implements Tool {
	
	private static final Logger log = Logger.getLogger(FindSimilarWordsSVOS5MapRed.class);
	
	protected static final SentenceUtil su = new SentenceUtil();  
	
    public static class MapClass extends MapReduceBase
    implements Mapper<LongWritable, Text, Text, IntWritable> {

    	Text keyValue = new Text("");
    	Text payload = new Text("");
    	String roleSim;
    	
    	int smallSetSize = 20;
    	IntWritable one = new IntWritable(1);
    	
    	@Override
    	public void configure(JobConf job) {
    		
    		try{
    		
    			this.roleSim = job.get("rolesimilarty");
    		
    		}catch(Exception e){
    			
    			e.printStackTrace();
    		}
    	}

		public void map(LongWritable key, Text value,
			OutputCollector<Text, IntWritable> output, Reporter reporter) {
			
				  // The entire line, tabs included, is the key, with no trimming, so lines
				  // differing only in trailing whitespace are counted separately.
				  keyValue.set(value.toString());
			try {
				  output.collect(keyValue, one);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}
    
    /**
     * Works as a combiner because addition is associative and commutative, and its input and
     * output types match. Two map-side combines that emit 3 and 2 for a line reach the reducer as
     * those two values, and the reducer writes 5.
     */
    private static class SumComputationReducer extends MapReduceBase
    implements Reducer<Text, IntWritable, Text, IntWritable> {

	  /**
	   * Static, so shared by every instance in the JVM; each reduce call overwrites it just before
	   * collect.
	   */
	  private static IntWritable SumValue = new IntWritable();
	  
	    public void reduce(Text key, Iterator<IntWritable> values,
			    OutputCollector<Text, IntWritable> output, Reporter reporter)
			    throws IOException {
		    
	        // An int total wraps around if a single line occurs more than Integer.MAX_VALUE times.
	        int sum = 0;
	        
	        while (values.hasNext())
	        	sum += (values.next()).get();

		    SumValue.set(sum);
		    output.collect(key, SumValue);
	    }
    }
    
    public int run(String[] args) throws Exception {
        
    	Hashtable<String, String> config = ConfigReader.read_config(args);

    	  JobConf conf = new JobConf(getConf(), FindSimilarWordsSVOS5MapRed.class);
        
        conf.setJobName("SVO Sim");

        conf.setOutputKeyClass(Text.class);
        conf.setOutputValueClass(IntWritable.class);
        
        conf.setMapperClass(MapClass.class);
        
        // Combining on the map side shrinks the shuffle to one partial count per distinct line per
        // spill instead of one record per occurrence.
        conf.setCombinerClass(SumComputationReducer.class);
        conf.setReducerClass(SumComputationReducer.class);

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
        // An existing output directory would stop the job from starting, so it is deleted
        // recursively beforehand, discarding earlier results.
        fs.delete(new Path(outputFile), true);
        
        
        // Blocks until the job finishes and throws IOException if it fails.
        JobClient.runJob(conf);
        return 0;
    }

    public static void main(String[] args) throws Exception {
        
    	Configuration conf = new Configuration();
        
        // Generic Hadoop options are consumed by ToolRunner, and the remaining arguments go to
        // run.
        int res = ToolRunner.run(conf, new FindSimilarWordsSVOS5MapRed(), args);
        
        System.exit(res);
    }
}
