/*
 * Counts dependency arcs that touch listed nouns in a dependency-parsed corpus, as a Hadoop job.
 * run caches the noun file first and an optional verb file second, and the mapper's configure
 * reads them back in that order from the local cache. Each map input line is a parsed sentence, a
 * tab, and a count. map emits one key per arc whose dependent or head is a listed noun, with the
 * line's count as its value. SumReducer adds the counts per key, so each output line is an arc
 * pattern with its total count.
 */
package edu.cmu.ml.rtw.users.ppt.brain;

import edu.cmu.ml.rtw.time.utils.IoUtil;

import gnu.trove.TIntArrayList;
import gnu.trove.TObjectIntHashMap;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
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

public class DependencyExtractor extends Configured implements Tool {

	/**
	 * One-column lines get ids 1, 2, 3... in file order, "id<TAB>word" lines keep their given id,
	 * and other shapes are skipped. A repeated word keeps the last id. Any exception fails the
	 * load.
	 */
	public static TObjectIntHashMap LoadNounList(String nounFile,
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
					nounMap.put(ignoreCase == true ? line.toLowerCase() : line,
							++nounNum);
				} else {
					if (parts.length == 2) {
						nounMap.put(ignoreCase == true ? parts[1].toLowerCase()
								: parts[1], Integer.parseInt(parts[0]));
					}
				}
			}

		} catch (Exception e) {
			throw new RuntimeException("Could not load noun list " + nounFile, e);
		} finally {
			if (bfr != null) {
				try {
					bfr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return nounMap;
	}

	public static class DependencyExtractorMapClass extends MapReduceBase
			implements Mapper<LongWritable, Text, Text, Text> {

		boolean ignoreCase = false;
		HashMap<String, String> verbMap = null;
		TObjectIntHashMap nounMap = null;

		public void configure(JobConf job) {
			try {
				// The key must be present in the job, or get returns null and equals throws; run
				// sets it before submitting.
				if (job.get("ignore_case").equals("true")) {
					ignoreCase = true;
				}
				Path[] localFiles = DistributedCache.getLocalCacheFiles(job);
				// Index 0 is the noun file because run adds it to the cache before the verb file.
				String nounFile = localFiles[0].toString();
				String verbFile = "NONE";
				if (localFiles != null && localFiles.length > 1) {
					verbFile = localFiles[1].toString();
				}
				if (!verbFile.equals("NONE")) {
					ArrayList<String> verbs = IoUtil.LoadFile(verbFile);
					verbMap = new HashMap<String, String>();
					for (String vs : verbs) {
						// Each verb-file line lists forms separated by whitespace, and every form
						// maps to the whole line, so a form that appears on two lines keeps the
						// later line.
						String[] verbForms = vs.split("\\s+");
						for (String v : verbForms) {
							verbMap.put(ignoreCase == true ? v.toLowerCase()
									: v,
									ignoreCase == true ? vs.toLowerCase() : vs);
						}
					}
				}

				nounMap = LoadNounList(nounFile, ignoreCase);

			} catch (IOException ioe) {
				System.err.println(ioe.toString());
			}

		}

		/**
		 * Emits corpus totals instead of arcs: the line's count under SENTENCE_COUNT, 1 under
		 * UNIQ_SENTENCE_COUNT, and count times token count under a WORD_COUNT key. The bin comes
		 * from Math.ceil as a double, so keys read like WORD_COUNT_17.0. Spreading one total over
		 * up to 50 keys splits it across reducers, and the per-bin sums must be added afterwards.
		 * Example: count 3 and a 5-token sentence give 15.
		 */
		public void map0(LongWritable key, Text value,
				OutputCollector<Text, Text> output, Reporter reporter)
				throws IOException {
			String line = value.toString();
			String[] parts = line.split("\t");

			int cnt = Integer.parseInt(parts[1]);
			double binNum = Math.ceil(Math.random() * 50);

			output.collect(new Text("SENTENCE_COUNT"), new Text(parts[1]));
			output.collect(new Text("UNIQ_SENTENCE_COUNT"), new Text("1"));
			output.collect(new Text("WORD_COUNT_" + binNum), new Text(""
					+ (cnt * parts[0].split("\\s+").length)));

		}

		public void map(LongWritable key, Text value,
				OutputCollector<Text, Text> output, Reporter reporter)
				throws IOException {
			String line = value.toString();

			String[] parts = line.split("\t");
			// parts[0] is the DP parsed sentence

			TIntArrayList anchoredNounIndices = new TIntArrayList();
			ArrayList<AnnotatedToken> tokList = new ArrayList<AnnotatedToken>();
			// A ROOT placeholder at index 0 makes list positions match the parse's head indices,
			// where 0 means the root. Each parsed token's head index must therefore lie between 0
			// and the token count, or tokList.get fails.
			tokList.add(new AnnotatedToken("ROOT/ROOT/-1/ROOT"));

			String[] parsedToks = parts[0].split(" ");
			for (int pti = 0; pti < parsedToks.length; pti++) {
				AnnotatedToken at = this.new AnnotatedToken(parsedToks[pti]);
				tokList.add(at);
				// Anchors are stored as list positions (pti + 1, because of the ROOT slot); a
				// listed word whose head index is negative is not anchored.
				if (nounMap.containsKey(at.token) && at.headIdx >= 0) {
					anchoredNounIndices.add(pti + 1);
				}
			}

			// Example: "dogs/NNS/2/nsubj bark/VBP/0/root" with count 7 and dogs listed anchors
			// position 1. ti = 1 emits the tab-separated key 3, bark, VBP, dogs, NNS, nsubj with
			// value 7, and ti = 2 emits nothing because its head is ROOT at 0. An arc between two
			// anchored nouns is emitted under both the 3 and the 1 prefix.
			for (int ti = 1; ti < tokList.size(); ti++) {
				AnnotatedToken at = tokList.get(ti);
				AnnotatedToken head = tokList.get(at.headIdx);
				if (anchoredNounIndices.contains(ti)) {
					// the anchored noun is the dependent
					output.collect(
							new Text("3" + "\t" + head.token + "\t" + head.pos
									+ "\t" + at.token + "\t" + at.pos + "\t"
									+ at.depModifier), new Text(parts[1]));
				}
				if (anchoredNounIndices.contains(at.headIdx)) {
					// the anchored noun is the head
					output.collect(
							new Text("1" + "\t" + head.token + "\t" + head.pos
									+ "\t" + at.token + "\t" + at.pos + "\t"
									+ at.depModifier), new Text(parts[1]));
				}
			}
		}

		/**
		 * Parses one token of the form word/pos/head/label by splitting on slashes, so the word
		 * must not contain a slash, and fewer than four fields throw. As an inner class, it is
		 * built through the enclosing mapper instance.
		 */
		public class AnnotatedToken {
			public String token;
			public String pos; // part of speech
			public int headIdx;
			public String depModifier;

			public AnnotatedToken(String parsedToken) {
				String[] fields = parsedToken.split("/");
				this.token = fields[0];
				this.pos = fields[1];

				this.headIdx = Integer.parseInt(fields[2]);
				this.depModifier = fields[3];
			}

			public String GetString() {
				return this.token + "\t" + this.pos + "\t" + this.headIdx + "\t"
						+ this.depModifier;
			}

		}

	}

	public static class SumReducer extends MapReduceBase implements
			Reducer<Text, Text, Text, Text> {

		Text result = new Text();

		public void configure(JobConf job) {
			try {
				Path[] localFiles = DistributedCache.getLocalCacheFiles(job);
				localFiles[0].toString();

			} catch (IOException ioe) {
				ioe.printStackTrace();
			}

		}

		/**
		 * Adds the values as integers and skips any value that does not parse, so "7", "3" and "x"
		 * give 10; the result Text is reused across calls.
		 */
		public void reduce(final Text key, final Iterator<Text> values,
				final OutputCollector<Text, Text> output,
				final Reporter reporter) throws IOException {
			int sum = 0;
			while (values.hasNext()) {
				String s = values.next().toString().trim();
				try {
					sum += Integer.parseInt(s);
				} catch (NumberFormatException ne) {
					;
				}
			}
			result.set(sum + "");
			output.collect(new Text(key.toString()), result);

		}

	}

	/**
	 * Arguments are positional: the verb file or NONE, the noun file, the input pattern and the
	 * output path.
	 */
	@Override
	public int run(String[] args) throws Exception {

		String verbFile = args[0];
		String nounFile = args[1];
		String inputPattern = args[2];
		String outputPath = args[3];
		// Fixed to false, so the mappers never lowercase words.
		String ignoreCase = "false";

		JobConf conf = new JobConf(getConf(), DependencyExtractor.class);

		DistributedCache.addCacheFile(new URI(nounFile), conf);
		if (!verbFile.equals("NONE")) {
			DistributedCache.addCacheFile(new URI(verbFile), conf);
		}

		conf.setJobName("depParseExtract");

		conf.setOutputKeyClass(Text.class);
		conf.setOutputValueClass(Text.class);

		conf.setMapperClass(DependencyExtractorMapClass.class);
		conf.setReducerClass(SumReducer.class);

		conf.setNumMapTasks(50);
		conf.setNumReduceTasks(50);
		conf.setMaxMapTaskFailuresPercent(1);

		conf.set("noun_file", nounFile);
		conf.set("ignore_case", ignoreCase);

		FileInputFormat.setInputPaths(conf, inputPattern);
		FileOutputFormat.setOutputPath(conf, new Path(outputPath));

		JobClient.runJob(conf);

		return 0;

	}

	public static void main(String args[]) throws Exception {

		int res = ToolRunner.run(new Configuration(),
				new DependencyExtractor(), args);
		System.exit(res);

	}

}
