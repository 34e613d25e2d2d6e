/*
 * Runs a map-only Hadoop job that keeps a random subset of the input text lines. Each line is kept
 * independently with the probability given as the third argument. run stores that probability
 * under randomsample.thresh, and each map task reads it back in configure before any map call.
 */
package edu.cmu.ml.rtw.mapred.tools;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.MapReduceBase;
import org.apache.hadoop.mapred.Mapper;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class RandomSample extends Configured implements Tool {
    
    public static class MapClass extends MapReduceBase 
	implements Mapper<LongWritable, Text, Text, NullWritable> {
	
	Text match = new Text("");
	Text nil = new Text("");
	/**
	 * This is only a default, because configure replaces it with the value set by run, so every
	 * task uses the command-line threshold.
	 */
	double thresh = 0.0004;

	public void configure(JobConf job) {
        thresh = Double.parseDouble(job.get("randomsample.thresh"));
    }

	 /**
	  * Keeps the line when Math.random(), which lies in [0, 1), is at most thresh, so a threshold
	  * of 0.0004 keeps about 4 lines in 10,000 and a threshold of 1 or more keeps all of them.
	  */
	 public void map(LongWritable key, Text value,
			 OutputCollector<Text, NullWritable> output,
			 Reporter reporter) throws IOException {

		 // if we're to keep it
		 if (Math.random() <= thresh) {
			 match.set(value.toString()); 
			 // The line is the key and the value is null, which fits the NullWritable output value
			 // class set in run.
			 output.collect(match, null);
		 }
	 }
    }
    
    
    
    static int printUsage() {
        System.out.println("RandomSample <input> <output> <thresh>");
        ToolRunner.printGenericCommandUsage(System.out);
        return -1;
    }
    
    
    
    public int run(String[] args) throws Exception {
    	
        JobConf conf = new JobConf(getConf(), RandomSample.class);
        if (args.length != 3) {
            return printUsage();
        }
        
        conf.setJobName("randomSample");
        
        FileInputFormat.setInputPaths(conf, args[0]);
        conf.set("randomsample.thresh", args[2]);
        conf.setMapperClass(MapClass.class);
        // With zero reducers the mapper output is written directly as the job output.
        conf.setNumReduceTasks(0);

        FileOutputFormat.setOutputPath(conf, new Path(args[1]));
        conf.setOutputKeyClass(Text.class); 
        conf.setOutputValueClass(NullWritable.class); 
        JobClient.runJob(conf);
        return 0;
    }
    
    
    
    public static void main(String[] args) throws Exception {
        int res = ToolRunner.run(new Configuration(),
                                 new RandomSample(),
                                 args);
        System.exit(res);
    }
}
