/*
 * Spreads the lines of a text input at random over numBins outputs. The mapper tags each line with
 * a random bin number written as text, and the partitioner parses that number back to pick the
 * reducer. run sets the reducer count to the same numBins, so each bin lands in its own reducer,
 * which writes its lines back out unchanged. The bin count reaches the mappers through the
 * RandomShuffle.numBins configuration entry.
 */
package edu.cmu.ml.rtw.mapred.tools;

import edu.cmu.ml.rtw.micro.hadoop.VisibleMap;
import edu.cmu.ml.rtw.micro.hadoop.VisibleReduce;

import java.io.IOException;
import java.util.Random;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.compress.GzipCodec;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Partitioner;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class RandomShuffle extends Configured implements Tool {


	protected final static String tabStr = "\t";

	static class PartitionerClass extends Partitioner<Text, Text> {
		
		@Override
		public int getPartition(Text key, Text value, int numPartitions) {
			String keyStr = key.toString();
			return Integer.parseInt(keyStr);
		}
	}

	static class MapClass extends VisibleMap<LongWritable, Text, Text, Text> {

		Text outKey = new Text("");
		int numBins = 10;
		Random rand = new Random();

		/**
		 * Replaces the default of 10 bins with the configured count when a context is given; with
		 * a null context the default stays.
		 */
		public void setup1(Mapper.Context context) throws IOException, InterruptedException {
			if (context != null)
				numBins = Integer.parseInt(context.getConfiguration().get("RandomShuffle.numBins"));
		}

		public void map(LongWritable key, Text value, Mapper.Context context)
				throws IOException, InterruptedException {
			// nextInt(numBins) yields 0 to numBins-1 with equal chance, for example 0 to 3 for
			// numBins 4, and rand comes from the default constructor, so the split differs between
			// runs.
			String label = rand.nextInt(numBins)+""; // split randomly
			outKey.set(label);
			output(outKey, value, context);
		}
	}

	public static class ReduceClass extends VisibleReduce<Text, Text, Text, Text> {

		public void reduce(Text key, Iterable<Text> values, Reducer.Context context)
				throws IOException, InterruptedException {
			// The line itself becomes the output key, with a null value, so no tab follows it.
			for (Text v : values) 
				output(v, null, context);
		}
	}


	static int printUsage() {
		System.out.println("RandomShuffle <input> <output> <numBins> <splitSize> <compressOutput?:yes|no>");
		return -1;
	}

	public int run(String[] args) throws Exception {

		if (args.length != 5)
			return printUsage();

		String input = args[0];
		String output = args[1];
		String numBins = args[2];
		String splitSize = args[3];
		String compress = args[4];

		Job job = new Job(getConf());
		job.setJobName("RandomShuffle");
		job.setMapperClass(MapClass.class);
		job.setReducerClass(ReduceClass.class);
		// The reducer count must equal numBins, since the partitioner returns the bin number
		// itself as the partition index.
		job.setNumReduceTasks(Integer.parseInt(numBins));
		job.setMapOutputValueClass(Text.class);
		job.setMapOutputKeyClass(Text.class); 

		job.getConfiguration().set("mapred.compress.map.output", "true");
		job.getConfiguration().set("mapred.job.map.memory.mb","2000");
		job.getConfiguration().set("mapred.job.reduce.memory.mb","2000");
		job.getConfiguration().set("mapred.child.java.opts", "-Xmx1000M");
		// Task timeout of 18000000 ms, that is five hours.
		job.getConfiguration().set("mapred.task.timeout", "18000000");
		job.getConfiguration().set("mapred.map.max.attempts", "50");
		job.getConfiguration().set("mapred.reduce.max.attempts", "50");
		job.getConfiguration().set("mapred.max.tracker.failures", "50");
		// splitSize is a byte count that caps each input split, and so caps the input handled by
		// one map task.
		job.getConfiguration().set("mapred.max.split.size", splitSize);

		// Output is gzip-compressed only when the fifth argument is exactly yes; any other value
		// leaves it uncompressed.
		if (compress.equals("yes")) {
			FileOutputFormat.setCompressOutput(job, true);
			FileOutputFormat.setOutputCompressorClass(job, GzipCodec.class);
		}
		job.setPartitionerClass(PartitionerClass.class);

		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		job.setJarByClass(RandomShuffle.class);

		job.setInputFormatClass(TextInputFormat.class); 

		job.getConfiguration().set("RandomShuffle.numBins", numBins);

		FileInputFormat.setInputPaths(job, input);
		FileOutputFormat.setOutputPath(job, new Path(output));
		if (job.waitForCompletion(true)==true)
			return 0;
		else
			return 1;
	}

	public static void main(String[] args) throws Exception {

		// test-map and test-reduce pass the arguments to the VisibleMap or VisibleReduce main with
		// a fresh mapper or reducer, instead of submitting the job.
		if (args.length > 0 && args[0].equals("test-map")) {
			MapClass m = new MapClass();
			VisibleMap.main(args, m);
			return;
		} else if (args.length > 0 && args[0].equals("test-reduce")) {
			VisibleReduce<Text, Text, Text, Text> r = new ReduceClass();
			VisibleReduce.main(args, r);
			return;
		}

		int res = ToolRunner.run(new Configuration(),
				new RandomShuffle(),
				args);
		System.exit(res);
	}
}
