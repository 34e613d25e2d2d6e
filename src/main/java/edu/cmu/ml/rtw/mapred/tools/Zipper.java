/*
 * Copies text lines from the input to the output with a map-only Hadoop job, optionally
 * gzip-compressing the output. run accepts either two arguments, input and output, or four with
 * gzip and an input size in megabytes. In the gzip case it also raises the minimum split size, so
 * each map task, and so each output file, covers more input. Each map call writes the line as the
 * value with a NullWritable key, so TextOutputFormat writes only the line itself.
 */
package edu.cmu.ml.rtw.mapred.tools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.compress.GzipCodec;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.apache.log4j.Logger;

public class Zipper extends Configured implements Tool {

	private static final Logger log = Logger.getLogger(Zipper.class);

	/** A Map-only hadoop job that copies text lines to the output,
	 *  optionally gzip-compressed.
	 */
	public static class MapClass extends Mapper<LongWritable, Text, NullWritable, Text> {

		@Override
		protected void setup(Mapper.Context context) throws IOException, InterruptedException {
			// The cast to FileSplit holds for splits produced by TextInputFormat, which run sets
			// as the input format.
			log.info("Processing file " + ((FileSplit) context.getInputSplit()).getPath().getName());
		}

		/** Map method to pass each input line on unchanged. 
		 */
		public void map(LongWritable key, Text value, Mapper.Context context) throws IOException {
			try {
				context.write(NullWritable.get(), value);
			} catch (Exception e) {
				// The key from TextInputFormat is the byte offset of the line in its file, so the
				// message locates the failing line.
				throw new RuntimeException("At position " + key 
						+ " of " + ((FileSplit) context.getInputSplit()).getPath().getName(),
						e);
			}
		}
	}

	static int printUsage() {
		System.out.println("Zipper <input> <output> [gzip <input-size-in-MB>]");
		ToolRunner.printGenericCommandUsage(System.out);
		return -1;
	}

	public int run(String[] args) throws Exception {

		Job job = new Job(getConf());
		job.setJobName("Zipper");

		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);

		job.setOutputFormatClass(TextOutputFormat.class);
		job.setOutputKeyClass(NullWritable.class);
		job.setOutputValueClass(Text.class);

		job.setJarByClass(Zipper.class);
		job.setMapperClass(MapClass.class);
		// With no reduce tasks the map output is the job output, one file per map task.
		job.setNumReduceTasks(0);

		job.setInputFormatClass(TextInputFormat.class);

		// Task timeout of 1200000 ms, that is 20 minutes.
		job.getConfiguration().set("mapred.task.timeout","1200000");


		List<String> other_args = new ArrayList<String>();
		for (int i = 0; i < args.length; i++) 
			other_args.add(args[i]);

		if (other_args.size() == 4 && other_args.get(2).equals("gzip")) {
			FileOutputFormat.setCompressOutput(job, true);
			FileOutputFormat.setOutputCompressorClass(job, GzipCodec.class);
			job.setJobName("Zipper (gzip)");

			// Converts megabytes to bytes, so an argument of 256 gives 256 * 1024 * 1024 =
			// 268435456.
			Long inputsize = Long.parseLong(other_args.get(3)) * 1024L * 1024L;
			System.out.println("Setting mapred.min.split.size to "+inputsize);
			job.getConfiguration().set("mapred.min.split.size", inputsize.toString());
		} else if (other_args.size() == 2) {
		} else {
			// Reached for any argument count other than 2 or 4, and also for 4 arguments whose
			// third is not gzip.
			System.out.println("ERROR: Wrong number of parameters: "
					+ other_args.size() + " instead of 2.");
			return printUsage();
		}

		FileInputFormat.setInputPaths(job, other_args.get(0));
		FileOutputFormat.setOutputPath(job, new Path(other_args.get(1)));

		if (job.waitForCompletion(true)==true)
			return 0;
		else
			return 1;
	}

	public static void main(String[] args) throws Exception {
		int res = ToolRunner.run(new Configuration(),
				new Zipper(),
				args);
		System.exit(res);
	}
}
