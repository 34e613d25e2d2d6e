/*
 * Finds items whose scores pass a threshold for more than one predicate, in a job that sets only a
 * mapper. Each line is read as item, a skipped field, then ||pred^^score pairs; the scores above
 * biHF.threshold are kept and summed. An item with at least two such predicates is emitted keyed
 * by the count times the sum, with the item and its kept pairs as the value.
 */
package edu.cmu.ml.rtw.mapred.coem;

import java.io.IOException;
import java.nio.charset.CharacterCodingException;

import org.apache.commons.lang.mutable.MutableInt;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.filecache.DistributedCache;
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
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/** Patterns that show up with many predicates.*/
public class PrintProlificPatterns extends Configured implements Tool {

	/**
	 * Byte forms of the separators are appended to Text with explicit lengths; the char forms are
	 * handed to getNextField for splitting.
	 */
	static byte[] hashSepBytes = null;
	static byte[] barsSepBytes = null;
	static byte[] tabSepBytes = null;
	static byte[] caretSepBytes = null;
	static char[] hashSep = (" -#- ").toCharArray();
	static char[] barsSep = ("||").toCharArray();
	static char[] tabSep = ("\t").toCharArray();
	static char[] caretSep = ("^^").toCharArray();
	static {
		try {
			hashSepBytes = Text.encode(" -#- ").array();
			barsSepBytes = Text.encode("||").array();
			tabSepBytes = Text.encode("\t").array();
			caretSepBytes = Text.encode("^^").array();
		} catch (CharacterCodingException e) {
			throw new RuntimeException(e); // Should never happen.
		}
	}

	public static class MapClass extends MapReduceBase implements Mapper<LongWritable, Text, Text, Text>
	{

		/**
		 * Reused across map calls, so pos is reset at the start of each one.
		 */
		MutableInt pos = new MutableInt(0);
		Text outKey = new Text();
		Text outVal = new Text();
		double thresh;
		
		@Override
		public void configure(JobConf job) {
			thresh = Double.parseDouble(job.get("biHF.threshold"));
		}
		
		public void map(LongWritable key, Text value, OutputCollector<Text, Text> output, Reporter reporter) throws IOException
		{
			pos.setValue(0);
			int max = value.getLength();
			String item = ComputeScores.getNextField(value, tabSep, pos, max);
			ComputeScores.getNextField(value, tabSep, pos, max); // Skip
			
			Text scoresText = new Text();
			// Moves past the leading "||" so the next read, up to "^^", yields the first predicate
			// name.
			ComputeScores.getNextField(value, barsSep, pos, max);
			String pred = ComputeScores.getNextField(value, caretSep, pos, max);
			int predCnt = 0;
			double scoreSum = 0.0;
			// Stops at a null or empty predicate, or when no score follows one.
			while (pred != null && pred.length() > 0) {
				String scoreStr = ComputeScores.getNextField(value, barsSep, pos, max);
				if (scoreStr == null) {
					break;
				}
				double score = Double.parseDouble(scoreStr);
				// Only scores strictly above the threshold count; a score equal to it is dropped.
				if(score > thresh) {
					scoreSum += score;
					predCnt++;
					scoresText.append(barsSepBytes,0,2);
					byte[] predBytes = pred.getBytes("UTF-8");
					scoresText.append(predBytes,0,predBytes.length);
					scoresText.append(caretSepBytes,0,2);
					scoresText.append(scoreStr.getBytes(),0,scoreStr.length());
				}
				pred = ComputeScores.getNextField(value, caretSep, pos, max);
			}
			// Example with threshold 0.5 and scores 0.6, 0.8 and 0.1: two predicates pass, the sum
			// is 1.4 and the key is "2.8". The key is a Text string, so Hadoop orders it as text,
			// not by numeric value.
			if(predCnt > 1) {
				outKey.set(Double.toString(predCnt * scoreSum));
				outVal.set(item);
				outVal.append(tabSepBytes,0,1);
				outVal.append(scoresText.getBytes(),0,scoresText.getLength());
				output(outKey, outVal, output);
			}
		}


		private void output(Text k, Text v, OutputCollector<Text, Text> output) throws IOException {
			if (output == null) {
				System.out.println(k + "---" + v);
			} else {
				output.collect(k, v);
			}
		}
	}

	static int printUsage() {
		System.out.println("SumScores <input> <output>");
		ToolRunner.printGenericCommandUsage(System.out);
		return -1;
	}

	/**
	 * Expects three arguments: input path, output path and the threshold stored as biHF.threshold.
	 */
	public int run(String[] args) throws Exception {
		if (args.length != 3) {
			return printUsage();
		}

		JobConf conf = new JobConf(getConf(), PrintProlificPatterns.class);

		FileInputFormat.setInputPaths(conf, args[0]);
		FileOutputFormat.setOutputPath(conf, new Path(args[1]));
		
		DistributedCache.addFileToClassPath(new Path(conf.get("edu.cmu.ml.rtw.mapred.libDir", "/user/exampleuser/coem") + "/commons-lang-2.4.jar"), conf);

		conf.setJobName("Finding prolific patterns");
		conf.setOutputKeyClass(Text.class);
		conf.setOutputValueClass(Text.class);

		conf.setMapOutputValueClass(Text.class);	
		conf.setMapOutputKeyClass(Text.class);

		conf.setMapperClass(MapClass.class);
		conf.set("biHF.threshold", args[2]);

		JobClient.runJob(conf);
		return 0;
	}

	public static void main(String[] args) throws Exception {
		int res = ToolRunner.run(new Configuration(), new PrintProlificPatterns(), args);
		System.exit(res);
	}


}
