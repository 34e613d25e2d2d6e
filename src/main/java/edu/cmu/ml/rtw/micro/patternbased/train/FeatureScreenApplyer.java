/*
 * Runs a map-only Hadoop job that keeps only whitelisted features in each training example. run()
 * reads input from prefix-training-examples, writes to prefix-training-examples.screened, and adds
 * the screened-feats file to the distributed cache before any other file. setup1 loads the first
 * tab-separated column of each whitelist line into a trie with value 1. map() keeps the feature
 * tokens of field 2 found in the trie and emits label, field 1 and the kept features, dropping
 * examples where none remain.
 */
package edu.cmu.ml.rtw.micro.patternbased.train;

import edu.cmu.ml.rtw.micro.hadoop.VisibleMap;
import edu.cmu.ml.rtw.micro.util.PropertiesLoader;
import edu.cmu.ml.rtw.util.Properties;
import edu.cmu.ml.rtw.util.files.FileUtility;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.filecache.DistributedCache;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.speedblue.util.Trie;

public class FeatureScreenApplyer extends Configured implements Tool {
	protected static final String tabStr = "\t";

	static class MapClass extends VisibleMap<LongWritable, Text, Text, Text> {
		String featsWhiteListFile = "";
		Text outKey = new Text("");
		Text outVal = new Text("");
		/**
		 * The trie starts with capacity 400000, and value 1 marks membership.
		 */
		Trie featsWhiteList = new Trie(400000);
		
		@Override
		public void setup1(Context context)
				throws IOException, InterruptedException {

			// On a cluster, the first cache file is the screened-feats list because run() adds it
			// first. In test-map mode the path comes from args[2] instead.
			if (context != null) {
				Path[] localFiles = DistributedCache.getLocalCacheFiles(context.getConfiguration());
				featsWhiteListFile = localFiles[0].toString();
			}
			
			for (String line: FileUtility.readFileIntoList(featsWhiteListFile)) {
				String[] parts = line.trim().split("\\t");
				String feat = parts[0];
				try {
					// A failed insert is printed and that one feature skipped, so loading
					// continues with the remaining lines.
					featsWhiteList.setEntry(feat, 1);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void map(LongWritable key, Text value,
				Context context)
  		throws IOException, InterruptedException {

			String[] parts = value.toString().split("\\t");
			String label = parts[0];
			// Field 2 holds space-separated feature tokens, and field 1 is passed through
			// unchanged.
			String[] feats = parts[2].split(" ");
			StringBuilder sb = new StringBuilder();
			for (String feat : feats) {
				// Kept features stay in input order, each followed by a space, so the emitted
				// string ends with a trailing space.
				if (featsWhiteList.getEntry(feat) > 0) {
					sb.append(feat);
					sb.append(" ");
				}
			}
			String featStr = sb.toString();
			// An example with no whitelisted features produces no output line.
			if (featStr.length() > 0) {
				outKey.set(String.format("%s\t%s\t%s", label, parts[1],
						featStr));
				output(outKey, outVal, context);
			}
		}
	}

	static int printUsage() {
		System.out.println("FeatureScreenApplyer <propertiesFile>");
		ToolRunner.printGenericCommandUsage(System.out);
		return -1;
	}

	public int run(String[] args) throws Exception {

		if (args.length != 1) {
			return printUsage();
		}
		String propsFile = args[0];
		Properties props = 
			PropertiesLoader.loadProps(propsFile);
		// Input, output and cache paths are all built from training.hdfsNellDir and
		// training.prefix.
		String workingDir = props.get("training.hdfsNellDir");
		String prefix = props.get("training.prefix");
	
		// create job
		Job job = new Job(getConf());
	
		job.setJobName("FeatureScreenApplyer");
		job.setMapperClass(MapClass.class);
		job.setNumReduceTasks(0);
		job.setMapOutputValueClass(Text.class);
		job.setMapOutputKeyClass(Text.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		job.setJarByClass(FeatureScreenApplyer.class);
		job.setInputFormatClass(TextInputFormat.class);
		FileInputFormat.setInputPaths(job, workingDir + "/" + prefix + 
				"-training-examples");
    FileOutputFormat.setOutputPath(job, 
    		new Path(workingDir + "/" + prefix + 
				"-training-examples.screened"));
		// This must stay the first cache file, because setup1 reads localFiles[0] as the
		// whitelist.
		DistributedCache.addCacheFile(
				new Path(workingDir + "/" + prefix + "-screened-feats.txt").toUri(), 
				job.getConfiguration());
		DistributedCache.addCacheFile(
				new Path(workingDir + "/" + prefix + 
						"-training-examples.cnts.txt").toUri(), 
				job.getConfiguration());
		 DistributedCache.addFileToClassPath(new Path(workingDir + "/../../lib/trove-2.0.4.jar"),
		 		job.getConfiguration());
    
    boolean success = job.waitForCompletion(true);
    if (success) {
    	return 0;
    } else {
    	return 1;
    }

	}
	
  public static void main(String[] args) throws Exception {

  	if (args.length > 0 && args[0].equals("test-map")) {
  		MapClass m = new MapClass();
  		// Test-map mode needs the whitelist path in args[2], since no distributed cache exists
  		// there.
  		m.featsWhiteListFile = args[2];
  		VisibleMap.main(args, m);
  		return;
  	}

  	int res = ToolRunner.run(new Configuration(), new FeatureScreenApplyer(), args);
    System.exit(res);
  }

}
