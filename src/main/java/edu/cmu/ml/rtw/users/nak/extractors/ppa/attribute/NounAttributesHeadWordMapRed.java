/*
 * Hadoop job that sums counts per key for tab-separated records. Each line is lowercased, and
 * every field except the last forms the key while the last field is the integer count. Lines whose
 * first field is empty or one character are dropped. Unlike the other mappers, parse errors are
 * not caught per record, so one bad line fails the whole map attempt.
 */
package edu.cmu.ml.rtw.users.nak.extractors.ppa.attribute;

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

/*
 * Takes tab-separated lines of - <word> <fields...> <count> and sums the counts per key.
 */

public class NounAttributesHeadWordMapRed extends Configured implements Tool {

	public static class MapClass extends MapReduceBase implements
			Mapper<LongWritable, Text, Text, IntWritable> {

		Text attachmentInstance = new Text();
		IntWritable one = new IntWritable(1);

		@Override
		public void map(LongWritable key, Text value,
				OutputCollector<Text, IntWritable> output, Reporter reporter) {

			// split never gives a null first element. An empty line yields [""] and is dropped by
			// the length check.
			String[] parts = value.toString().toLowerCase().split("\t");
			String word = parts[0];

			if (word == null || word.length() <= 1)
				return;

			StringBuilder sb = new StringBuilder(word);

			// Fields 1 through length-2 are appended. "Cat\tcolor\tred\t4" becomes key
			// "cat\tcolor\tred" with count 4.
			for (int i = 1; i < parts.length - 1; i++) {
				sb.append("\t" + parts[i]);
			}

			attachmentInstance.set(sb.toString());
			// With a single field, the word itself is parsed as the count. A non-integer here
			// throws NumberFormatException and fails the attempt.
			one.set(Integer.parseInt(parts[parts.length - 1]));
			try {
				output.collect(attachmentInstance, one);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

	}

	public static class SumReducer extends MapReduceBase implements
			Reducer<Text, IntWritable, Text, IntWritable> {

		/**
		 * Reused for every key. Each output value is the sum of all counts for that key.
		 */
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

	@Override
	public int run(String[] args) throws Exception {
		Hashtable<String, String> config = ConfigReader.read_config(args);
		// No jars are added to the classpath, because this mapper needs only Hadoop classes.
		JobConf conf = new JobConf(getConf(), NounAttributesHeadWordMapRed.class);
				
		conf.setJobName("PPA Attribute Model-HeadWords");

		conf.setOutputKeyClass(Text.class);
		conf.setOutputValueClass(IntWritable.class);

		conf.setMapperClass(MapClass.class);
		conf.setReducerClass(SumReducer.class);

		conf.setNumMapTasks(Integer.parseInt(Defaults.GetValueOrDie(config,
				"num_mappers")));
		conf.setNumReduceTasks(Integer.parseInt(Defaults.GetValueOrDie(config,
				"num_reducers")));
		// A bad record fails its attempt, so two attempts and a 10% map failure allowance set how
		// many bad splits the job survives.
		conf.setMaxMapAttempts(2);
		conf.setMaxMapTaskFailuresPercent(10);
		conf.set("mapred.job.map.memory.mb", "3070");
		conf.set("mapred.job.reduce.memory.mb", "3070");
		conf.set("mapred.child.java.opts", "-Xmx2400M");

		String inputPaths = Defaults.GetValueOrDie(config, "input_path");
		FileInputFormat.setInputPaths(conf, inputPaths);
		FileSystem fs = FileSystem.get(conf);
		String outputFile = Defaults.GetValueOrDie(config, "output_path");
		FileOutputFormat.setOutputPath(conf, new Path(outputFile));

		// Deletes earlier output recursively, because the job cannot start if the output directory
		// exists.
		fs.delete(new Path(outputFile), true);

		JobClient.runJob(conf);
		return 0;
	}

	/**
	 * The process exit code is the status returned by run.
	 */
	public static void main(String[] args) throws Exception {
		Configuration conf = new Configuration();
		int res = ToolRunner.run(conf, new NounAttributesHeadWordMapRed(), args);
		System.exit(res);
	}
}
