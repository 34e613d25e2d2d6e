/*
 * Counts how often each listed word appears within a fixed token window of other words. The input
 * is text lines of the form "tagged sentence\tcount". For every token found in the word list, the
 * mapper emits one key for each neighbour within window_size positions on either side, with the
 * line's count as the value. The key records the two words (optionally with their tags and the
 * side the neighbour was on) and which of the two positions holds the listed word. SumReducer adds
 * up the counts per key. run passes the window, case, tag and direction settings to each mapper's
 * configure through the job, and passes the word list through the distributed cache.
 */
package edu.cmu.ml.rtw.users.ppt.brain;

import edu.cmu.ml.rtw.time.utils.ConfigReader;

import gnu.trove.TObjectIntHashMap;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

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
import org.apache.hadoop.mapred.Reducer;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class ContextCoOccurrenceExtractor extends Configured implements Tool  {

	/**
	 * Same format as the word list of ClueWebDocNPCooccurrenceMR: one word per line, numbered in
	 * order, or "id\tword". Errors fail the load.
	 */
	public static TObjectIntHashMap LoadWordList(String nounFile,
			boolean ignoreCase) {
		TObjectIntHashMap nounMap = new TObjectIntHashMap();
		String line;
		int nounNum = 0;
		BufferedReader bfr = null;
		try {
			bfr = new BufferedReader(new FileReader(nounFile));
			while ((line = bfr.readLine()) != null) {
				String[] parts = line.split("\t");
				if (parts.length == 1) {
					nounMap.put((ignoreCase) ? line.toLowerCase()
							: line, ++nounNum);
				} else if (parts.length == 2) {
					nounMap.put((ignoreCase) ? parts[1]
							.toLowerCase() : parts[1], Integer
							.parseInt(parts[0]));
				}
			}

		} catch (Exception e) {
			throw new RuntimeException("Could not load word list " + nounFile, e);
		} finally {
			if (bfr != null) {
				try {
					bfr.close();
				} catch (IOException e) {
				}
			}
		}
		return nounMap;
	}

	public static class ContextStatsMapperClass extends MapReduceBase implements
			Mapper<LongWritable, Text, Text, Text> {

		boolean ignoreCase = false;
		boolean retainPoS = false;
		boolean retainCntxDir = false;
		/**
		 * This default is always replaced in configure by window_size, which must parse as an
		 * integer.
		 */
		int windowSize = 4;

		TObjectIntHashMap nounMap = null;

		public void configure(JobConf job) {
			try {
				Path[] localFiles = DistributedCache.getLocalCacheFiles(job);
				String nounFile = localFiles[0].toString();

				if (job.get("ignore_case").equals("true")) {
					ignoreCase = true;
				}
				if (job.get("retain_pos").equals("true")) {
					retainPoS = true;
				}
				if (job.get("retain_context_direction").equals("true")) {
					retainCntxDir = true;
				}
				windowSize = Integer.parseInt(job.get("window_size"));
				nounMap = LoadWordList(nounFile, ignoreCase);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				System.exit(1);
			}
		}

		public void map(LongWritable key, Text value,
				OutputCollector<Text, Text> output, Reporter reporter)
				throws IOException {

			String line = value.toString();
			// Every line needs a second tab field, because parts[1] becomes the value of every
			// pair emitted from that line.
			String[] parts = line.split("\t", -1);
			String[] annotatedToks = parts[0].split("\\s+", -1);

			ArrayList<String> tokens = new ArrayList<String>();
			ArrayList<String> pos = new ArrayList<String>();
			for (int pi = 0; pi < annotatedToks.length; pi++) {
				// Only the first two slash fields are used, as word and tag. With retain_pos set,
				// every token needs a tag, or pos falls out of step with tokens and later pos.get
				// calls read the wrong entry.
				String[] fields = annotatedToks[pi].split("/");
				tokens.add((ignoreCase) ? fields[0].toLowerCase() : fields[0]);
				if (retainPoS && fields.length > 1) {
					pos.add(fields[1]);
				}
			}

			for (int ti = 0; ti < tokens.size(); ti++) {
				// Only output co-occurrences for noun stats
				if (nounMap.contains(tokens.get(ti))) {
					// Walks leftward up to windowSize tokens. For example, with windowSize 2 and
					// ti=5, lti takes the values 4 and 3.
					for (int lti = ti - 1; lti >= 0 && ti - lti <= windowSize; lti--) {
						// Unless the context direction is retained, output the
						// pair in alphabetical order; anchorWordIdx records
						// which position holds the listed word.
						int firstIdx = lti;
						int secondIdx = ti;
						int anchorWordIdx = 2;
						if (!retainCntxDir) {
							if (tokens.get(lti).compareTo(tokens.get(ti)) > 0) {
								firstIdx = ti;
								secondIdx = lti;
								anchorWordIdx = 1;
							}
						}
						// For example, take tokens "the cat sat" with "cat" listed and no
						// direction or tags. Because "the" sorts after "cat", they swap, and the
						// key is "1\tcat\tthe". The right-hand loop gives "1\tcat\tsat".
						String k = anchorWordIdx
								+ ((retainCntxDir) ? "\tL" : "") + "\t"
								+ tokens.get(firstIdx)
								+ ((retainPoS) ? "\t" + pos.get(firstIdx) : "")
								+ "\t" + tokens.get(secondIdx)
								+ ((retainPoS) ? "\t" + pos.get(secondIdx) : "");
						// Each co-occurrence is weighted by the line's count, so the reducer's sum
						// totals those counts.
						output.collect(new Text(k), new Text(parts[1]));
					}
					// This mirrors the left loop. If both words are listed, each side emits the
					// pair with a different anchor index; for example, adjacent "cat dog" gives
					// "1\tcat\tdog" and "2\tcat\tdog" as separate keys.
					for (int rti = ti + 1; rti < tokens.size()
							&& rti - ti <= windowSize; rti++) {
						int firstIdx = ti;
						int secondIdx = rti;
						int anchorWordIdx = 1;
						if (!retainCntxDir) {
							if (tokens.get(ti).compareTo(tokens.get(rti)) > 0) {
								firstIdx = rti;
								secondIdx = ti;
								anchorWordIdx = 2;
							}
						}
						String k = anchorWordIdx
								+ ((retainCntxDir) ? "\tR" : "") + "\t"
								+ tokens.get(firstIdx)
								+ ((retainPoS) ? "\t" + pos.get(firstIdx) : "")
								+ "\t" + tokens.get(secondIdx)
								+ ((retainPoS) ? "\t" + pos.get(secondIdx) : "");
						output.collect(new Text(k), new Text(parts[1]));
					}
				}

			}
		}

		/**
		 * Returns the two strings in ascending compareTo order, and equal strings keep their
		 * argument order.
		 */
		private ArrayList<String> GetSortedStrings(String first, String second) {
			ArrayList<String> retList = new ArrayList<String>();
			if (first.compareTo(second) <= 0) {
				retList.add(first);
				retList.add(second);
			} else {
				retList.add(second);
				retList.add(first);
			}
			return retList;
		}
	}

	public static class SumReducer extends MapReduceBase implements
			Reducer<Text, Text, Text, Text> {

		Text result = new Text();

		public void reduce(Text key, Iterator<Text> values,
				OutputCollector<Text, Text> output, Reporter reporter)
				throws IOException {
			int sum = 0;
			while (values.hasNext()) {
				String s = values.next().toString().trim();
				try {
					// Unparseable values are skipped and add nothing to the sum, so the job goes
					// on.
					sum += Integer.parseInt(s);
				} catch (NumberFormatException e) {
				}
			}
			result.set(sum + "");
			output.collect(new Text(key.toString()), result);
		}
	}

	/**
	 * No input format is set, so Hadoop's default text input supplies byte offsets and lines. Map
	 * output types fall back to the Text output classes set below.
	 */
	public int run(String[] args) throws Exception {
		Hashtable<String, String> config = ConfigReader.read_config(args);
		JobConf conf = new JobConf(getConf(), ContextCoOccurrenceExtractor.class);

		String wordFile = config.get("noun_file");
		DistributedCache.addCacheFile(new URI(wordFile), conf);
		
		conf.setJobName("ContextStatsExtractor");

		conf.setOutputKeyClass(Text.class);
		conf.setOutputValueClass(Text.class);

		conf.setMapperClass(ContextStatsMapperClass.class);
		conf.setReducerClass(SumReducer.class);
		conf.setNumMapTasks(75);
		conf.setNumReduceTasks(100);
		// Allow 1% of map tasks to fail without job-wide failure
		conf.setMaxMapTaskFailuresPercent(1);

		// The window_size, ignore_case, retain_pos and retain_context_direction keys are all
		// required, because configure parses or compares each one.
		conf.set("window_size", config.get("window_size"));
		conf.set("ignore_case", config.get("ignore_case"));
		conf.set("retain_pos", config.get("retain_pos"));
		conf.set("retain_context_direction",
				config.get("retain_context_direction"));

		FileInputFormat.setInputPaths(conf, config.get("input_pattern"));
		FileOutputFormat.setOutputPath(conf, new Path(config.get("output_path")));

		JobClient.runJob(conf);
		return 0;
	}

	public static void main(String[] args) throws Exception {
	    // ToolRunner strips the generic Hadoop options before calling run.
	    int res = ToolRunner.run(new Configuration(), new ContextCoOccurrenceExtractor(), args);
		System.exit(res);
	}
}
