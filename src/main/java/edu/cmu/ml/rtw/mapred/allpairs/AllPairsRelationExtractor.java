package edu.cmu.ml.rtw.mapred.allpairs;

import edu.cmu.ml.rtw.mapred.cbl.ExtractorBase;
import edu.cmu.ml.rtw.mapred.util.TextFlexBuilder;
import edu.cmu.ml.rtw.util.Pair;

import gnu.trove.TObjectIntHashMap;
import gnu.trove.TObjectIntIterator;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.filecache.DistributedCache;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.WritableUtils;
import org.apache.hadoop.io.compress.DefaultCodec;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.KeyValueTextInputFormat;
import org.apache.hadoop.mapred.MapReduceBase;
import org.apache.hadoop.mapred.Mapper;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.Reducer;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.apache.log4j.Logger;

/**
 * This is a MapReduce job that extracts pairs of noun phrases, and the contexts
 * between them, from tagged sentences such as:
 * 
 *  The/DT baseball/NN game/NN in/IN which/WDT Babe/NNP Ruth/NNP hit/VBD a/DT homer/NN ./.
 *  
 * The mapper emits keys that are either a noun-phrase pair ("N" followed by
 * "np1 || np2") or a context ("C" followed by the context, e.g. "arg1 hit arg2").
 * Values are the context of a pair, or #CNT# for a plain occurrence, optionally
 * followed by a tab and the document ids of the sentence.
 * 
 * The reducer counts contexts, and counts each noun-phrase pair together with
 * its contexts, dropping pairs that occur too rarely.
 */

public class AllPairsRelationExtractor extends Configured implements Tool {
	/**
	 * Logging.
	 */
	private static final Logger log = Logger.getLogger(AllPairsRelationExtractor.class);
	/* Truncation length for the reducer output's document ID lists;
	 * negative means no truncation. Not used by this job.
	 */
	protected static final int reducerDocIDTruncationLength = -1;
	
	/*
	 * Some convenient constants.
	 */
	protected static final String tabStr = "\t";
	protected static final String spaceStr = " ";
	protected static final String cntStr = "#CNT#"; 
	protected static final char contextChar = 'C';
	protected static final char npChar = 'N';
	protected static final Text spaceText = new Text(spaceStr);
	protected static final Text cntText = new Text(cntStr);

	/**
	 * Emits keys prefixed with 'N' or 'C' into one shuffle, so the reducer tells pair keys from
	 * context keys by their first character alone.
	 */
	public static class MapClass extends MapReduceBase
		implements Mapper<Text, Text, Text, Text> {
		protected String tmpDir = null;
		private Text nps = new Text();
		private Text context = new Text();
		/**
		 * Holds a leading tab plus the current sentence's document ids; it is reused across map
		 * calls, cleared on each, and filled only when the value contains a space.
		 */
		private TextFlexBuilder docids = null;

		protected PairExtractor pairExtractor = null;

		@Override
		public void configure(JobConf job) {
			try {
				pairExtractor = new PairExtractor();
				tmpDir = job.getJobLocalDir(); 
				// reuse this buffer for multiple sentences
				docids = new TextFlexBuilder(tmpDir);
			} catch (Exception e) {
				throw new RuntimeException("configure(<JobConf>)", e);
			}
		}

		/** 
		 * Maps a tagged sentence to (N np1 || np2, context) pairs,
		 * (N np1 || np2, #CNT#) pairs and (C context, #CNT#) pairs,
		 * each value followed by the sentence's document ids if present.
		 */
		public void map(Text key, Text value,
						OutputCollector<Text, Text> output,
						Reporter reporter) throws IOException {
			try {
				 // the document ids follow the first space of the value.
				int spacePos = value.find(spaceStr);
				docids.clear();
				if (spacePos >= 0) {
					// keep the document ids after a tab so the
					// reducer can split them off the value.
					docids.append(tabStr);
					// Copies everything after the first space; e.g. value "x 12 34" has spacePos 1
					// and copies 7 - 1 - 1 = 5 bytes, giving docids "\t12 34".
					docids.append(value.getBytes(), spacePos + 1, value.getLength() - spacePos - 1);
				}
				value = null;
				List<Pair<Pair<String, String>, String>> extractions = 
						pairExtractor.extractRelationPairs(key.toString());

			  	// output NP1 and NP2 pairs and contextual patterns
			  	for (Pair<Pair<String, String>, String> extraction : extractions) {
		  			// A null right side means a plain pair occurrence and a null left side a plain
		  			// context occurrence; both carry #CNT# so the reducer can count them apart
		  			// from real contexts.
		  			if (extraction.getRight() == null) {
		  				// a pair of NPs without a context: count the pair
		  				Pair<String, String> p = extraction.getLeft();
		  				nps.set(npChar + p.getLeft() + " || " + p.getRight());
		  				output(nps, docids.toText(cntStr), output);  
		  			} else if (extraction.getLeft() == null) {
		  				// a context without NPs: count the context
		  				context.set(contextChar + extraction.getRight());
		  				output(context, docids.toText(cntStr), output);
		  			} else {
		  				// A fully defined extraction. 
		  				Pair<String, String> p = extraction.getLeft();
		  				nps.set(npChar + p.getLeft() + " || " + p.getRight());
		  				output(nps, docids.toText(extraction.getRight()), output);
		  			}
		  		}
			} catch(Exception e) {
				throw new RuntimeException("At position " + key + " of " + 
						((FileSplit) reporter.getInputSplit()).getPath(), e);
			}
		}

		/**
		 * Prints instead of collecting when no collector is given.
		 */
		private void output(Text nps, Text context, OutputCollector<Text, Text> output) 
				throws IOException {
			if (output == null) { // testing
				System.out.println(nps + "---" + context);
			} else {
				output.collect(nps, context);
			}
		}
	}

	public static class Reduce extends MapReduceBase
		implements Reducer<Text, Text, Text, Text> {

		protected String tmpDir = null;
		protected int minNPOccurrence;
		protected int minNPCooccurrence;

		@Override
		public void configure(JobConf job) {
			super.configure(job);
			tmpDir = job.getJobLocalDir(); 
			// With no factor set both thresholds are 5; the cast truncates, so factor 0.5 gives 2
			// and factor 0.1 gives 0, which lets a pair pass on its first value.
			double thresholdFactor = 1.0;
			String factorStr = 
					job.get("edu.cmu.ml.rtw.mapred.allpairs.threshold-factor");
			if (factorStr != null) {
				thresholdFactor = Double.parseDouble(factorStr);
			}
			minNPOccurrence = (int)(5 * thresholdFactor);
			minNPCooccurrence = (int)(5 * thresholdFactor);
		}

		/**
		 * Reduces a context key to a single (context -#- #CNT#, count <doc ids>)
		 * pair. A noun-phrase pair key is dropped unless it occurs at least
		 * minNPOccurrence times with at least minNPCooccurrence distinct
		 * contexts; otherwise one pair is emitted per context and one with
		 * the pair's own count.
		 */
		public void reduce(Text key, Iterator<Text> values,
						   OutputCollector<Text, Text> output,
						   Reporter reporter) throws IOException {
			ExtractorBase.clearPhraseTrie();
			Text out = new Text();
			String keyStr = key.toString();
			// Every key whose first character is not 'C' is handled as a noun-phrase pair; the key
			// must be non-empty, because charAt(0) runs outside the try.
			boolean isContext = keyStr.charAt(0) == contextChar;
			// strip off the context char
			keyStr = keyStr.substring(1);
			try {

				if (isContext) {
					// Reduce it to a single pair.
					int count = 0;
					// Collects the ids of all values after one leading space; only values with a
					// tab contribute.
					TextFlexBuilder tb = new TextFlexBuilder(tmpDir);
					tb.append(spaceText);  // count is the first value
					boolean gotAnyIds = false;
					while (values.hasNext()) {
						count++;
						Text value = values.next();
						int delimPos = value.find(tabStr);
						if (delimPos >= 0) {
							gotAnyIds = true;
							tb.append(value.getBytes(), delimPos + 1, value.getLength() - delimPos - 1);
						}
					}
					// make a standard ordering on contexts by sorting the
					// argument ids within the context. 
					if (keyStr.indexOf("arg2") < keyStr.indexOf("arg1")) {
						keyStr = keyStr
								.replaceFirst("arg1", "arg3")
								.replaceFirst("arg2", "arg1")
								.replaceFirst("arg3", "arg2");
					}
					// E.g. "arg1 hit arg2 -#- #CNT#", valued with the number of occurrences.
					String outKey = keyStr + " -#- " + cntStr;
					out.set(outKey);
					if (gotAnyIds) {
						output.collect(out, 
								tb.toText(Integer.toString(count)));
					} else {
						output.collect(out, 
								new Text(Integer.toString(count)));
					}
					return;
				}

				// An NP tuple. Filter to remove uninteresting extractions
				int countSoFar = 0;
				HashMap<Text, TextFlexBuilder> docIDMap = new HashMap<Text, TextFlexBuilder>();
				TObjectIntHashMap<Text> counts = new TObjectIntHashMap<Text>();
				// first pass: count until the filters are met
				boolean passesFilters = false;
				while (values.hasNext()) {
					Text value = values.next();
					// A fresh Text per value is needed because it becomes a hash key, while Hadoop
					// reuses the object returned by values.next().
					Text v = new Text();
					int tabPos = value.find(tabStr);
					if (tabPos >= 0) {
						v.set(value.getBytes(), 0, tabPos);
					} else {
						WritableUtils.cloneInto(v, value);
					}
					
					if (v.equals(cntText)) {
						countSoFar++;
					} else {
						counts.adjustOrPutValue(v, 1, 1);
					}
					if (tabPos >= 0) {
						// save the docid info.
						TextFlexBuilder tb = docIDMap.get(v);
						if (tb == null) {
							tb = new TextFlexBuilder(tmpDir);
							tb.append(spaceText); // save room for counts
						}
						tb.append(value.getBytes(), tabPos + 1, value.getLength() - tabPos - 1);
						docIDMap.put(v, tb);
					}
					// Checked after every value, so the loop stops at the first value meeting both
					// thresholds and leaves the rest for the second loop; a key whose values run
					// out first is dropped.
					if (counts.size() >= minNPCooccurrence && countSoFar >= minNPOccurrence) {
						passesFilters = true;
						break;
					}
				}
				// discard this key if it doesn't pass the filters
				if (!passesFilters) {
					return;
				}
			
				ByteBuffer separatorBuffer = null;
				try {
					// " -$- " is 5 bytes, the length used with array() below; the backing array
					// may be longer than the encoded text.
					separatorBuffer = Text.encode(" -$- ");
				} catch (CharacterCodingException e) {
					throw new RuntimeException(e); // hopefully can't happen
				}
				
				// emit the contexts counted so far with their doc ids
				TObjectIntIterator<Text> it = counts.iterator();
				// Emits "np1 || np2 -$- context" per counted context; removing its docIDMap entry
				// leaves only the #CNT# ids for the final record.
				while (it.hasNext()) {
					it.advance();
					out.set(keyStr);
					out.append(separatorBuffer.array(), 0, 5);
					out.append(it.key().getBytes(), 0, it.key().getLength());
					TextFlexBuilder tb = docIDMap.get(it.key());
					if (tb == null) {
						output.collect(out, new Text(Integer.toString(it.value())));
					} else {
						output.collect(out, tb.toText(Integer.toString(it.value())));
					}
					docIDMap.remove(it.key());
				}
				// This key passes the filters: emit the remaining contexts
				// one by one and keep counting the plain occurrences.
				while (values.hasNext()) {
					out.set(keyStr);
					out.append(separatorBuffer.array(), 0, 5);
					Text value = values.next();
					Text v = new Text();
					int tabPos = value.find(tabStr);
					if (tabPos >= 0) {
						v.set(value.getBytes(), 0, tabPos);
					} else {
						WritableUtils.cloneInto(v, value);
					}
					
					if (v.equals(cntText)) {
						countSoFar++;
						if (tabPos >= 0) {
							TextFlexBuilder tb = docIDMap.get(v);
							if (tb  == null) {
								tb = new TextFlexBuilder(tmpDir);
								tb.append(spaceText); // save room for counts
							}
							tb.append(value.getBytes(), tabPos + 1, value.getLength() - tabPos - 1);
							docIDMap.put(v, tb);
						}
					} else {
						// save the pattern as well						
						out.append(v.getBytes(), 0, v.getLength());
						Text idstring;
						if (tabPos >= 0) {
							idstring = new Text("1 ");
							idstring.append(value.getBytes(), 
									tabPos + 1, value.getLength() - tabPos - 1);
						} else {
							idstring = new Text("1");
						}
						value = null;
						output.collect(out, idstring);
					}
				}
				// One more for no pattern.
				out.set(keyStr);
				out.append(separatorBuffer.array(), 0, 5);
				out.append(cntText.getBytes(), 0, cntText.getLength()); // no pattern
				TextFlexBuilder tb = docIDMap.get(cntText);
				if (tb == null) {
					tb = new TextFlexBuilder(tmpDir);
				}
				output.collect(out, tb.toText(Integer.toString(countSoFar)));
			} catch(Exception e) {
				throw new RuntimeException("For key " + keyStr, e);
			}
			
		}
	}

	/**
	 * Returns -1 so run hands it back as the exit status.
	 */
	static int printUsage() {
		System.out.println("AllPairsRelationExtractor <input> <output>");
		ToolRunner.printGenericCommandUsage(System.out);
		return -1;
	}

	public int run(String[] args) throws Exception {
		JobConf conf = new JobConf(getConf(), AllPairsRelationExtractor.class);
		conf.setJobName("AllPairsRelationExtractor");
		
		DistributedCache.addFileToClassPath(new Path(
				conf.get("edu.cmu.ml.rtw.mapred.libDir", "/user/jobuser/lib") + "/trove-2.0.4.jar"), conf);

		conf.setMapOutputValueClass(Text.class);
		conf.setMapOutputKeyClass(Text.class);
		conf.setOutputKeyClass(Text.class);
		conf.setOutputValueClass(Text.class);
		conf.setMapperClass(MapClass.class);
		conf.setReducerClass(Reduce.class);
		conf.setInputFormat(KeyValueTextInputFormat.class);
		conf.set("mapred.job.map.memory.mb", "2040");
		conf.set("mapred.job.reduce.memory.mb", "2040");
		conf.set("mapred.child.java.opts", "-Xmx850M");
		// In milliseconds: 12000000 ms is 200 minutes.
		conf.set("mapred.task.timeout", "12000000"); 
	    // A hint only; the input format derives the split size from it.
	    conf.set("mapred.map.tasks", "36800"); // desired split size determined by this config var
		conf.setCompressMapOutput(true);
		// The same deflate compression as gzip; GzipCodec has no pure-Java compressor for map output.
		conf.setMapOutputCompressorClass(DefaultCodec.class);

		List<String> other_args = new ArrayList<String>();
		for (int i = 0; i < args.length; ++i) {
			other_args.add(args[i]);
		}
		// Exactly two arguments: the input path and the output path.
		if (other_args.size() != 2) {
			System.out.println("ERROR: Wrong number of parameters: " +
					other_args.size() + " instead of 2.");
			return printUsage();
		}
	    FileInputFormat.setInputPaths(conf, other_args.get(0));
	    FileOutputFormat.setOutputPath(conf, new Path(other_args.get(1)));
		JobClient.runJob(conf);
		return 0;
	}

	public static void main(String[] args) throws Exception {
		int res = ToolRunner.run(new Configuration(), new AllPairsRelationExtractor(), args);
		System.exit(res);
	}
}
