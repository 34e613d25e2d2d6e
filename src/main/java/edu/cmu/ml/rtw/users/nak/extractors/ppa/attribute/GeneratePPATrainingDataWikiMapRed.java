/*
 * Hadoop job that builds attachment training counts from Wikipedia pages. Each mapper takes the
 * pronoun the heuristic finds most common in a page and swaps it for the page title. It then
 * passes the text to a GenerateTrainingData instance, which writes keys with counts straight to
 * the collector. The reducer sums those counts per key. run sets up the job like the head-word
 * job, but reads input through WikipediaPageInputFormat and adds extra tagger and wiki jars.
 */
package edu.cmu.ml.rtw.users.nak.extractors.ppa.attribute;

import edu.cmu.ml.rtw.time.utils.ConfigReader;
import edu.cmu.ml.rtw.time.utils.Defaults;
import edu.cmu.ml.rtw.users.nak.extractors.collection.wikipedia.WikipediaPage;
import edu.cmu.ml.rtw.users.nak.extractors.collection.wikipedia.WikipediaPageInputFormat;
import edu.cmu.ml.rtw.users.nak.util.WikipediaPronounHeuristics;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.regex.Matcher;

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

public class GeneratePPATrainingDataWikiMapRed extends Configured implements
		Tool {

	public static class MapClass extends MapReduceBase implements
			Mapper<LongWritable, WikipediaPage, Text, IntWritable> {

		Text attachmentInstance = new Text();
		IntWritable one = new IntWritable(1);
		/**
		 * Built once per task in configure and reused by every map call in that task.
		 */
		GenerateTrainingData trainingDataGenerator;
		@Override
		public void configure(JobConf job) {

			try {
				// If construction throws, the exception is printed and the task fails at once,
				// since no record can be processed without the generator.
				trainingDataGenerator = new GenerateTrainingData();
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			}
		}

		@Override
		public void map(LongWritable key, WikipediaPage value,
				OutputCollector<Text, IntWritable> output, Reporter reporter) {
			try {
				String text = value.getContent();
				String pronounOfArticleOwner = WikipediaPronounHeuristics
						.commonPronoun(value.getContent());
				
				// Padding with spaces limits replacement to occurrences with a space on both
				// sides. With "he", " he " in " he said " is replaced, but "the" and "he." are
				// not.
				pronounOfArticleOwner = " " + pronounOfArticleOwner + " ";

				String titlePlaceHolder = " " + value.getTitle()
						+ " ";

				if(pronounOfArticleOwner.length() > 0){					
					// replaceAll treats the padded pronoun as a regex. quoteReplacement makes any
					// $ or \ in the title literal in the replacement.
					text = text.replaceAll(pronounOfArticleOwner, Matcher.quoteReplacement(titlePlaceHolder));
				}

				// The generator emits its keys and counts to the job's collector, so this mapper
				// collects nothing itself.
				trainingDataGenerator.findUnspervisedPPATrainingData(text, output);
			}
			// Catch any exception we encounter and report it, so a bad
			// record doesn't fail the whole task.
			catch (Exception e) {
				// Any failure on a page, in the heuristic, the replacement or the generator, skips
				// that page only, after logging its offset and input path.
				e.printStackTrace();
				System.err.println("At position " + key + " of "
						+ ((FileSplit) reporter.getInputSplit()).getPath());
			}
		}

	}

	public static class SumReducer extends MapReduceBase implements
			Reducer<Text, IntWritable, Text, IntWritable> {

		/**
		 * Reused across keys. Each key's output is the sum of all counts emitted for it by the
		 * generator.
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

	/**
	 * Prints the usage line plus Hadoop's generic options and returns -1 as a failure status.
	 */
	static int printUsage() {
		System.out.println("HtmlProcessor <input> <output>");
		ToolRunner.printGenericCommandUsage(System.out);
		return -1;
	}

	public int run(String[] args) throws Exception {

		Hashtable<String, String> config = ConfigReader.read_config(args);
		JobConf conf = new JobConf(getConf(),
				GeneratePPATrainingDataWikiMapRed.class);

		// Each jar path joins the libDir property, or its default, with a fixed file name so tasks
		// can load these classes.
		DistributedCache.addFileToClassPath(new Path(
				conf.get("edu.cmu.ml.rtw.mapred.libDir", "/user/researcher/lib") + "/jopt-simple-4.4.jar"), conf);
		DistributedCache.addFileToClassPath(new Path(conf.get("edu.cmu.ml.rtw.mapred.libDir", "/user/researcher/lib") + "/stanford-postagger.jar"), conf);
		DistributedCache.addFileToClassPath(new Path(conf.get("edu.cmu.ml.rtw.mapred.libDir", "/user/researcher/lib") + "/stanford-corenlp-1.3.4-models.jar"), conf);
		DistributedCache.addFileToClassPath(new Path(conf.get("edu.cmu.ml.rtw.mapred.libDir", "/user/researcher/lib") + "/wikicloud9.jar"), conf);
		DistributedCache.addFileToClassPath(new Path(
				conf.get("edu.cmu.ml.rtw.mapred.libDir", "/user/researcher/lib") + "/bliki-core-3.0.14.jar"), conf);

		conf.setJobName("PPA Training Data");
		
		// The input format delivers whole WikipediaPage objects to map, keyed by a LongWritable,
		// instead of text lines.
		conf.setInputFormat(WikipediaPageInputFormat.class);

		conf.setOutputKeyClass(Text.class);
		conf.setOutputValueClass(IntWritable.class);

		conf.setMapperClass(MapClass.class);
		conf.setReducerClass(SumReducer.class);

		conf.setNumMapTasks(Integer.parseInt(Defaults.GetValueOrDie(config,
				"num_mappers")));
		conf.setNumReduceTasks(Integer.parseInt(Defaults.GetValueOrDie(config,
				"num_reducers")));
		// Each map task gets two attempts, and up to 10% of map tasks may fail without failing the
		// job.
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
		int res = ToolRunner.run(conf, new GeneratePPATrainingDataWikiMapRed(),
				args);
		System.exit(res);
	}

}
