/*
 * Sums integer counts per tab-separated (arg1, verb, arg2) triple, using Hadoop's old mapred API.
 * MapClass splits each input line, then emits the first three fields joined by tabs as the key and
 * the fourth field as the value. SumReducer adds up every value for a key. run reads the job
 * settings from the command-line arguments, deletes the output path and blocks until the job ends.
 */
package edu.cmu.ml.rtw.users.nak.extractors.ppa;

import edu.cmu.ml.rtw.mapred.sentences.HTMLUtil;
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

/**
 * Hadoop map reduce job that reads (arg1, verb, arg2, count) lines and sums the counts per triple
 */
public class SVOSlotFillerMapRed extends Configured implements Tool {

  private static final Logger log = Logger.getLogger(SVOSlotFillerMapRed.class);

  /** Sentence/token related utilities */
  protected static final SentenceUtil su = new SentenceUtil();

	public static class MapClass extends MapReduceBase
  implements Mapper<LongWritable, Text, Text, Text> {

		/** HTML parsing helper */
		protected HTMLUtil htmlUtil = new HTMLUtil();

		/** Key (arg1, verb, arg2) and its count */
		Text tuple = new Text();
		Text count = new Text();
		/**
		 * Expects at least four tab-separated fields. A line with fewer throws
		 * ArrayIndexOutOfBoundsException and fails the task, and fields after the fourth are
		 * ignored. For "a\tbuy\tb\t3" the key is "a\tbuy\tb" and the value is "3".
		 */
		public void map(LongWritable key, Text value, OutputCollector<Text, Text> output,
                    Reporter reporter) throws IOException {
      value.toString();
      String[] parts = value.toString().split("\t");
			int i = 0;
			String arg1 = parts[i++];
			String verb = parts[i++];
			String arg2 = parts[i++];
			String cnt = parts[i++];
			tuple.set(arg1 + "\t" +  verb + "\t" + arg2);
			count.set(cnt);
			// collect writes out the current contents at once, so the same two Text objects can be
			// refilled on the next call.
			output.collect(tuple, count);
		}
	}

	public static class SumReducer extends MapReduceBase
	    implements Reducer<Text, Text, Text, Text> {
		Text result = new Text();
	  public void reduce(Text key, Iterator<Text> values,
	                     OutputCollector<Text, Text> output, Reporter reporter)
	      throws IOException {
	  	// Each value is trimmed before parsing, and a value that is not an integer is skipped
	  	// without a trace. Values "3", " 2" and "x" give 5, and a key whose values all fail still
	  	// emits 0.
	  	int sum = 0;
	    while (values.hasNext()) {
	      String s = values.next().toString().trim();
	      try {
	      	sum += Integer.parseInt(s);
	      }
	      catch (NumberFormatException e) { }
	    }
	    result.set(sum + "");
	    output.collect(key,result);
	  }
	}

  static int printUsage() {
    System.out.println("HtmlProcessor <input> <output>");
    ToolRunner.printGenericCommandUsage(System.out);
    return -1;
  }

  public int run(String[] args) throws Exception {
    Hashtable<String, String> config = ConfigReader.read_config(args);
    JobConf conf = new JobConf(getConf(), SVOSlotFillerMapRed.class);
    conf.setJobName("SlotFillerInfo");
    conf.setOutputKeyClass(Text.class);
    conf.setOutputValueClass(Text.class);

    conf.setMapperClass(MapClass.class);
    conf.setReducerClass(SumReducer.class);

    // Both counts must parse as integers, or NumberFormatException ends run before the job is
    // submitted. Hadoop takes the map count only as a hint, while the reduce count is used as
    // given.
    conf.setNumMapTasks(Integer.parseInt(Defaults.GetValueOrDie(config, "num_mappers")));
    conf.setNumReduceTasks(Integer.parseInt(Defaults.GetValueOrDie(config, "num_reducers")));

    // Each map and reduce task asks for 3070 MB, while the child JVM heap is capped at 2400 MB,
    // leaving room for non-heap memory inside the task limit.
    conf.set("mapred.job.map.memory.mb", "3070");
    conf.set("mapred.job.reduce.memory.mb", "3070");
    conf.set("mapred.child.java.opts", "-Xmx2400M");

    String inputPaths = Defaults.GetValueOrDie(config, "input_path");
    FileInputFormat.setInputPaths(conf, inputPaths);

    String outputFile = Defaults.GetValueOrDie(config, "output_path");
    FileOutputFormat.setOutputPath(conf, new Path(outputFile));

    FileSystem fs = FileSystem.get(conf);
    // The recursive delete of earlier output is needed because FileOutputFormat rejects a job
    // whose output directory already exists.
    fs.delete(new Path(outputFile), true);
    
    // runJob blocks until the job finishes and throws IOException if it fails, so reaching return
    // 0 means the job succeeded.
    JobClient.runJob(conf);
    return 0;
  }

  public static void main(String[] args)
      throws Exception {
    Configuration conf = new Configuration();
    int res = ToolRunner.run(conf, new SVOSlotFillerMapRed(), args);
    System.exit(res);
  }
}
