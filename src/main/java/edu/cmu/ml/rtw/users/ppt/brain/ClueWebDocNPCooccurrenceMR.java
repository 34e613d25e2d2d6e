/*
 * Counts, for each web document in the WARC input, how often words from a given word list appear,
 * and sums those counts per document and word. run ships the word list through the distributed
 * cache and passes the ignore_case and retain_pos settings into the job. Each mapper's configure
 * loads that list from its first local cache file. map then extracts the document's text, splits
 * it into sentences and tokens, and emits "docID\tword" with a count. The reducer adds up all
 * values for each key.
 */
package edu.cmu.ml.rtw.users.ppt.brain;

import edu.cmu.lemurproject.WarcFileInputFormat;
import edu.cmu.lemurproject.WritableWarcRecord;
import edu.cmu.ml.rtw.mapred.allpairs.PairExtractor;
import edu.cmu.ml.rtw.mapred.sentences.HTMLUtil;
import edu.cmu.ml.rtw.nlp.OpenNLPProcessor;
import edu.cmu.ml.rtw.time.utils.ConfigReader;
import edu.cmu.ml.rtw.util.Pair;
import edu.cmu.ml.rtw.util.WARCUtil;

import gnu.trove.TObjectIntHashMap;
import gnu.trove.TObjectIntIterator;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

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
import org.apache.log4j.Logger;

public class ClueWebDocNPCooccurrenceMR extends Configured implements Tool {

	private static final Logger log = Logger.getLogger(ClueWebDocNPCooccurrenceMR.class);

	/**
	 * Reads a word list with either one word per line (numbered in order) or
	 * "id\tword" per line.
	 */
	public static TObjectIntHashMap LoadWordList(String nounFile,
			boolean ignoreCase) {
		// Lines with one field are numbered by their order among one-field lines, and lines with
		// two fields use their own id. For example, "cat", "5\tdog", "bird" gives cat=1, dog=5,
		// bird=2. Lines with three or more fields are skipped, and a repeated word keeps the id of
		// its last line.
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
			// Any failure, including a non-numeric id, stops the load with this exception, so no
			// partial list is returned.
			throw new RuntimeException("Could not load word list " + nounFile, e);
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

	public static class ClueWebDocNPCooccurrenceMapper extends MapReduceBase
			implements Mapper<LongWritable, WritableWarcRecord, Text, Text> {

		boolean ignoreCase = false;
		boolean retainPoS = false;
		/**
		 * Static, so one processor is shared by every mapper instance in the same JVM.
		 */
		public static OpenNLPProcessor nlp = new OpenNLPProcessor();
		protected WARCUtil warcUtil = new WARCUtil();
		protected HTMLUtil htmlUtil = new HTMLUtil();

		TObjectIntHashMap nounMap = null;

		PairExtractor pe = null;

		public void configure(JobConf job) {
			try {
				// The first cached file is the word list registered in run.
				Path[] localFiles = DistributedCache.getLocalCacheFiles(job);
				String nounFile = localFiles[0].toString();

				// Both keys must be present in the job, because equals is called on whatever get
				// returns.
				if (job.get("ignore_case").equals("true")) {
					ignoreCase = true;
				}
				if (job.get("retain_pos").equals("true")) {
					retainPoS = true;
				}
				// When ignoreCase is set, the list is stored lowercased, so every lookup below
				// must lowercase its token the same way.
				nounMap = LoadWordList(nounFile, ignoreCase);
				pe = new PairExtractor();
			} catch (IOException ioe) {
				ioe.printStackTrace();
				System.exit(1);
			}
		}

		/**
		 * Tags each sentence, takes the context and noun pairs the extractor finds, and emits
		 * "docID\tword" with "1" for each side found in the list. The reducer then adds these ones
		 * into per-document counts.
		 */
		public void mapMeatNP(String docID, WritableWarcRecord value,
				OutputCollector<Text, Text> output, Reporter reporter) {
			try {
				String line = warcUtil.getContent(value);
				if (line == null) {
					return;
				}
				String text = htmlUtil.extractTextFromWebReply(line,
						docID.toString());

				for (String sent : nlp.detectSentences(text)) {
					String taggedSent = nlp.tagSentence(sent);
					List<Pair<String, String>> cntxNpPairs = pe
							.extractCategoryPairs(taggedSent);
					for (Pair<String, String> p : cntxNpPairs) {
						if (p == null || p.getLeft() == null || p.getRight() == null) {
							continue;
						}
						String left = (ignoreCase) ? p.getLeft().toLowerCase() : p.getLeft();
						String right = (ignoreCase) ? p.getRight().toLowerCase() : p.getRight();
						if (nounMap.containsKey(left)) {
							output.collect(new Text(docID + "\t" + left),
									new Text("1"));
						}
						if (nounMap.containsKey(right)) {
							output.collect(new Text(docID + "\t" + right),
									new Text("1"));
						}
					}
				}
			} catch (Exception e) {
				// The wrapped exception carries the document id and the WARC file path.
				throw new RuntimeException("In document " + docID +
				" from file " + value.getRecord().getWarcFilePath(), e); 
			}
		}

		public void mapMeatWord(String docID, WritableWarcRecord value,
				OutputCollector<Text, Text> output, Reporter reporter) {
			try{
				// Counts are kept per document, so each listed word is emitted once per document
				// rather than once per occurrence.
				TObjectIntHashMap wordCount = new TObjectIntHashMap();
				String line = warcUtil.getContent(value);
				if (line == null) {
					return;
				}
				String text = htmlUtil.extractTextFromWebReply(line,
						docID.toString());
	
				for (String sent : nlp.detectSentences(text)) {
					// The sentence is split on whitespace only, so attached punctuation stays in
					// the token; "cat." does not match the listed word "cat".
					String[] taggedToks = sent.split("\\s+", -1);
					for (String t : taggedToks) {
						String token = t;
						token = (ignoreCase) ? token.toLowerCase() : token;
						if (nounMap.contains(token)) {
							// This inserts 1 for a new token or adds 1 to an existing count.
							wordCount.adjustOrPutValue(token, 1, 1);
						}
					}
				}
				TObjectIntIterator iter = wordCount.iterator();
				while (iter.hasNext()) {
					iter.advance();
					// Only words seen more than once are emitted. For example, "cat" three times
					// gives "docID\tcat" with "3", while a word seen once gives nothing.
					if (iter.value() > 1) {
						output.collect(new Text(docID + "\t" + iter.key()),
								new Text(iter.value() + ""));
					}
				}
			} catch (Exception e) {
				throw new RuntimeException("In document " + docID +
						" from file " + value.getRecord().getWarcFilePath(), e); 
			}
		}

		/**
		 * Joins every slash-separated part except the last, with the slashes removed. For example,
		 * "cat/NN" gives "cat", "a/b/NN" gives "ab", and a token with no slash gives "".
		 */
		private String GetToken(String taggedToken) {
			String[] parts = taggedToken.split("/", -1);
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < parts.length - 1; i++) {
				sb.append(parts[i]);
			}
			return sb.toString().trim();
		}

		public void map(LongWritable key, WritableWarcRecord value,
				OutputCollector<Text, Text> output, Reporter reporter)
				throws IOException {
			// Creates the extractor here if configure did not.
			if (pe == null) {
				pe = new PairExtractor();
			}
			String trecID = warcUtil.getDocID(value);
			mapMeatWord(trecID, value, output, reporter);
		}
	}

	public static class ClueWebDocNPCooccurrenceSumReducer extends
			MapReduceBase implements Reducer<Text, Text, Text, Text> {

		/**
		 * This one Text is reused for every key, and its value is reset on each call.
		 */
		Text result = new Text();

		public void reduce(Text key, Iterator<Text> values,
				OutputCollector<Text, Text> output, Reporter reporter)
				throws IOException {
			// A value that does not parse as an integer ends the whole task JVM through
			// System.exit(1).
			int sum = 0;
			while (values.hasNext()) {
				String s = values.next().toString().trim();
				try {
					sum += Integer.parseInt(s);
				} catch (NumberFormatException e) {
					e.printStackTrace();
					System.exit(1);
				}
			}
			result.set(sum + "");
			output.collect(new Text(key.toString()), result);
		}
	}

	/**
	 * Reads the noun_file, ignore_case, retain_pos, input_pattern and output_path keys from the
	 * config built from args. The job runs to completion before this method returns 0.
	 */
	public int run(String[] args) throws Exception {
		Hashtable<String, String> config = ConfigReader.read_config(args);
		JobConf conf = new JobConf(getConf(), ClueWebDocNPCooccurrenceMR.class);

		String wordFile = config.get("noun_file");
		DistributedCache.addCacheFile(new URI(wordFile), conf);
		
		conf.setInputFormat(WarcFileInputFormat.class);
		conf.setJobName("CluewebDocNPCooccurrence");

		conf.setMapOutputKeyClass(Text.class);
		conf.setMapOutputValueClass(Text.class);

		conf.setOutputKeyClass(Text.class);
		conf.setOutputValueClass(Text.class);

		conf.setMapperClass(ClueWebDocNPCooccurrenceMapper.class);
		conf.setReducerClass(ClueWebDocNPCooccurrenceSumReducer.class);
		conf.setNumMapTasks(50);
		// Fifty reducers write fifty output part files.
		conf.setNumReduceTasks(50);
		// Allow 1% of map tasks to fail without job-wide failure
		conf.setMaxMapTaskFailuresPercent(1);

		conf.set("ignore_case", config.get("ignore_case"));
		conf.set("retain_pos", config.get("retain_pos"));

		FileInputFormat.setInputPaths(conf, config.get("input_pattern"));
		FileOutputFormat.setOutputPath(conf, new Path(config.get("output_path")));

		JobClient.runJob(conf);
		return 0;
	}

	public static void main(String[] args) throws Exception {
		    // ToolRunner handles the generic Hadoop options and passes the remaining args to run.
		    int res = ToolRunner.run(new Configuration(), new ClueWebDocNPCooccurrenceMR(), args);
		System.exit(res);
	}
}
