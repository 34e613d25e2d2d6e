/*
 * Hadoop job that counts attachment records. Each lowercased tab-separated line is keyed by its
 * first four fields, and the integer in its fifth field is summed across identical keys. run reads
 * settings from the config, puts extra jars on the task classpath, sets the mapper, reducer, task
 * counts and memory, deletes any earlier output directory, and blocks until the job ends.
 */
package edu.cmu.ml.rtw.users.nak.extractors.ppa.attribute;

import edu.cmu.ml.rtw.time.utils.ConfigReader;
import edu.cmu.ml.rtw.time.utils.Defaults;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.filecache.DistributedCache;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.MapReduceBase;
import org.apache.hadoop.mapred.Mapper;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.Reducer;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class GeneratePPAHeadTrainingDataMapRed extends Configured implements
		Tool {

	public static class MapClass extends MapReduceBase implements
			Mapper<LongWritable, Text, Text, IntWritable> {

		/**
		 * Both Writables are reused for every record. "one" carries the record's own count, not a
		 * constant 1.
		 */
		Text attachmentInstance = new Text();
		IntWritable one = new IntWritable(1);
		
		@Override
		public void configure(JobConf job) {
		}

		@Override
		public void map(LongWritable key, Text value,
				OutputCollector<Text, IntWritable> output, Reporter reporter) {
			try {
				// Lowercasing the whole line merges keys that differ only in case.
				String text = value.toString().toLowerCase();
				String[] parts = text.split("\t");
				one.set(Integer.parseInt(parts[4]));
				StringBuilder sb = new StringBuilder();
				// Trim removes the trailing tab. "A\tB\tC\tD\t7" becomes key "a\tb\tc\td" with
				// value 7.
				for (int i = 0; i < 4; i++) {
					sb.append(parts[i] + "\t");
				}
				attachmentInstance.set(sb.toString().trim());
				output.collect(attachmentInstance, one);
			}
			// Catch any exception we encounter and report it, so a bad
			// record doesn't fail the whole task.
			catch (Exception e) {
				// A line with fewer than five fields or a non-integer count is skipped and logged
				// with its byte offset and file path, and the task continues.
				e.printStackTrace();
				System.err.println("At position " + key + " of "
						+ ((FileSplit) reporter.getInputSplit()).getPath());
			}
		}

	}

	/**
	 * Adds all counts for one key. Values 7 and 3 are written as 10. The result Writable is reused
	 * across keys.
	 */
	public static class SumReducer extends MapReduceBase implements
			Reducer<Text, IntWritable, Text, IntWritable> {

		IntWritable result = new IntWritable();

		public void reduce(Text key, Iterator<IntWritable> values,
				OutputCollector<Text, IntWritable> output, Reporter reporter)
				throws IOException {
			int sum = 0;
			while (values.hasNext()) {
				sum += values.next().get();
			}
			result.set(sum);
			output.collect(key, result);
		}
	}

	/**
	 * Prints the usage line plus Hadoop's generic options and returns -1 as a failure status.
	 */
	static int printUsage() {
		System.out.println("HtmlProcessor <input> <output>");
		ToolRunner.printGenericCommandUsage(System.out);
		return -1;
	}

	@Override
	public int run(String[] args) throws Exception {
		Hashtable<String, String> config = ConfigReader.read_config(args);
		JobConf conf = new JobConf(getConf(),
				GeneratePPAHeadTrainingDataMapRed.class);

		// Jars are read from the directory in the libDir property, or from the default path when
		// it is unset.
		DistributedCache.addFileToClassPath(new Path(
				conf.get("edu.cmu.ml.rtw.mapred.libDir", "/user/researcher/lib") + "/jopt-simple-4.4.jar"), conf);
		DistributedCache.addFileToClassPath(new Path(
				conf.get("edu.cmu.ml.rtw.mapred.libDir", "/user/researcher/lib") + "/stanford-corenlp-1.3.4-models.jar"), conf);
		DistributedCache.addFileToClassPath(new Path(
				conf.get("edu.cmu.ml.rtw.mapred.libDir", "/user/researcher/lib") + "/bliki-core-3.0.14.jar"), conf);

		conf.setJobName("PPA_train_heads");

		conf.setOutputKeyClass(Text.class);
		conf.setOutputValueClass(IntWritable.class);

		conf.setMapperClass(MapClass.class);
		conf.setReducerClass(SumReducer.class);

		// Task counts are parsed as integers, so a non-numeric setting makes run throw before the
		// job starts.
		conf.setNumMapTasks(Integer.parseInt(Defaults.GetValueOrDie(config,
				"num_mappers")));
		conf.setNumReduceTasks(Integer.parseInt(Defaults.GetValueOrDie(config,
				"num_reducers")));
		// Each map task gets two attempts, and the job still succeeds if up to 10% of map tasks
		// fail. Container memory is set above the 2400 MB heap.
		conf.setMaxMapAttempts(2);
		conf.setMaxMapTaskFailuresPercent(10);
		conf.set("mapred.job.map.memory.mb", "3070");
		conf.set("mapred.job.reduce.memory.mb", "3070");
		conf.set("mapred.child.java.opts", "-Xmx2400M");

		String inputPaths = Defaults.GetValueOrDie(config, "input_path");
		FileInputFormat.setInputPaths(conf, inputPaths);
		FileSystem fs = FileSystem.get(conf);
		String outputFile = Defaults
				.GetValueOrDie(config, "output_path");
		FileOutputFormat.setOutputPath(conf, new Path(outputFile));

		// The output path is deleted recursively first, because Hadoop refuses to write into an
		// existing output directory. Earlier results there are lost.
		fs.delete(new Path(outputFile), true);

		// runJob blocks until the job ends and throws if it fails, so reaching the return means
		// success.
		JobClient.runJob(conf);
		return 0;
	}

	/**
	 * The process exit code is the status returned by run.
	 */
	public static void main(String[] args) throws Exception {
		Configuration conf = new Configuration();
		int res = ToolRunner.run(conf, new GeneratePPAHeadTrainingDataMapRed(),
				args);
		System.exit(res);
	}

}
