/*
 * Runs a Hadoop job that counts how noun phrases and contexts co-occur, carrying document ids
 * along. The mapper splits each input key into extractions with PairExtractor and emits them under
 * keys tagged N (noun phrase) or C (context), with values that are either a #CNT# record or a
 * context string, followed by a tab and the ids taken from the input value. The reducer counts
 * context keys and drops rare ones. For noun-phrase keys it holds values in memory until enough
 * occurrences and distinct contexts have been seen, then writes per-pair and count records and
 * streams the rest. run configures and submits the job, and main hands it to ToolRunner.
 */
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

public class AllPairsExtractor extends Configured implements Tool {	
	
	private static final Logger log = Logger.getLogger(AllPairsExtractor.class);
	
	/**
	 * Byte cap (52,428,800) on the doc ids gathered into one #CNT# record for a noun phrase. Past
	 * it the reducer closes the chunk and starts another, so one phrase can yield several count
	 * records whose counts must be summed.
	 */
	protected static final int maxNPCntRecordLength = 50*1024*1024;
	protected static final String tabStr = "\t";
	protected static final String spaceStr = " ";
	protected static final String cntStr = "#CNT#";
	/**
	 * The reducer tests only the first key character against this, so any key not starting with C
	 * is handled as a noun phrase.
	 */
	protected static final char contextChar = 'C';
	protected static final char npChar = 'N';
	protected static final Text spaceText = new Text(spaceStr);

	/**
	 * Compared with the text before a value's first tab to tell count records from context
	 * strings.
	 */
	protected static final Text cntText = new Text(cntStr);
	
	public static class MapClass extends MapReduceBase
	implements Mapper<Text, Text, Text, Text> {
		protected String tmpDir = null;
		private Text np = new Text();
		/**
		 * Reused across map calls and cleared at the start and end of each call.
		 */
		private TextFlexBuilder context = null;
		protected PairExtractor pairExtractor = null;		
		@Override
		public void configure(JobConf job) {
			try {
				pairExtractor = new PairExtractor();
				tmpDir = job.getJobLocalDir();
				context = new TextFlexBuilder(tmpDir);
			} catch (Exception e) {
				throw new RuntimeException("configure(<JobConf>)",e);
			}
		}
		
		public void map(Text key, Text value,
				              OutputCollector<Text, Text> output, 
				              Reporter reporter) throws IOException {
			try {
				Text docids = null;
				// Everything after the first space of the value becomes the doc ids, stored behind
				// a leading tab, which is the delimiter the reducer splits on. With no space in
				// the value, the emitted records carry no ids.
				int spacePos = value.find(spaceStr);
				if (spacePos >= 0) {
					docids = new Text();
					docids.set(tabStr);
					docids.append(value.getBytes(), spacePos+1, value.getLength()-spacePos-1);
					// JVM diagnostics are logged only for records over ten million bytes.
					if (value.getLength() > 10000000) 
						TextFlexBuilder.logJVM("APE after settings docids");
				}
				value.clear();
				value.set(spaceStr);
				if (docids != null && docids.getLength() > 10000000) 
					TextFlexBuilder.logJVM("APE after value.set(String)");
				List<Pair<String,String>> extractions = pairExtractor.extractCategoryPairs(key.toString());
				context.clear();
				if (docids != null && docids.getLength() > 10000000) 
					TextFlexBuilder.logJVM("APE-P-0");
				if (docids != null) context.append(docids.getBytes(), 0, docids.getLength());
				if (context.getLength() > 10000000) 
					TextFlexBuilder.logJVM("APE-P-1");
				docids = new Text();
				if (context.getLength() > 10000000) 
					TextFlexBuilder.logJVM("APE-P-2");
				// docids now holds #CNT# followed by the tab and ids. The reducer counts each such
				// value as one occurrence of its key.
				docids.set(context.toText(cntStr));
				if (context.getLength() > 10000000) 
					TextFlexBuilder.logJVM("APE-P-3");
				for (Pair<String, String> extraction : extractions) {
					// An extraction with no context counts one occurrence of the noun phrase under
					// an N key.
					if (extraction.getRight() == null) {
						np.set(npChar + extraction.getLeft());
						output(np, docids, output);
						continue;
					}
					// An extraction with no noun phrase counts one occurrence of the context under
					// a C key.
					if (extraction.getLeft() == null) {
						np.set(contextChar + extraction.getRight());
						output(np,docids, output);
						continue;
					}
					np.set(npChar + extraction.getLeft());
					// The reducer reads the text before the first tab as the context, so this
					// value is expected to start with the context string, followed by the tab-led
					// ids held in context.
					output(np, context.toText(extraction.getRight()), output);
				}
				context.clear();
			} catch (Exception e) {
				// Wraps any failure with the input key and the path of the split, assuming the
				// split is a FileSplit.
				throw new RuntimeException("At position "+key+" of " + ((FileSplit) reporter.getInputSplit()).getPath(),e);
			}
		}
		
		/**
		 * Rejects empty keys or values. When no collector is given, it prints them as key---value
		 * instead of collecting.
		 */
		private void output(Text np, Text context, OutputCollector<Text, Text> output) {
			try {	
				if (np.getLength() == 0) throw new RuntimeException("Oh, no!  Why is the np zero-length?"); 
				if (context.getLength() == 0) throw new RuntimeException("Oh, no!  Why is the context zero-length?");
				if (output == null) System.out.println(np + "---" + context);
				else output.collect(np, context);
			} catch (Exception e) {
				throw new RuntimeException("output("+np+", "+context+", <OutputCollector>)",e);
			}
		}

	}
	
	public static class Reduce extends MapReduceBase
	  implements Reducer<Text, Text, Text, Text> {
		protected String tmpDir = null;
		/**
		 * The three cutoffs scale together with the threshold-factor setting.
		 */
		protected int minPatternOccurrence;
		protected int minNPOccurrence;
		protected int minNPCooccurrence;
		
		@Override
		public void configure(JobConf job) {
		  super.configure(job);
		  tmpDir = job.getJobLocalDir();
		  double thresholdFactor = 1.0;
			String factorStr = job.get("edu.cmu.ml.rtw.mapred.allpairs.threshold-factor");
			if (factorStr != null) thresholdFactor = Double.parseDouble(factorStr);
			// The products are truncated. For example, a factor of 0.5 gives cutoffs of 25, 25 and
			// 5, and a factor of 0.01 gives 0 for all three.
			minPatternOccurrence = (int)(50 * thresholdFactor);
			minNPOccurrence = (int)(50 * thresholdFactor);
			minNPCooccurrence = (int)(10 * thresholdFactor);
		}
	
		public void reduce(Text key, Iterator<Text> values,
											OutputCollector<Text, Text> output, 
											Reporter reporter) throws IOException {
			ExtractorBase.clearPhraseTrie();
			Text out = new Text();
			String keyStr = key.toString();
			if (keyStr.length() == 0)
				throw new RuntimeException("Empty key");
			// Keys with leading or trailing whitespace abort the task rather than being merged
			// with trimmed ones.
			if (!keyStr.trim().equals(keyStr)) throw new RuntimeException("Untrimmed key: \""+keyStr+"\"");
			boolean isContext = (keyStr.charAt(0) == contextChar);
			keyStr = keyStr.substring(1);
			Text cntKey;
			// Count keys use " -#- " for contexts and " -$- " for noun phrases, so the two kinds
			// stay distinct in the output.
			if (isContext) cntKey = new Text(keyStr + " -#- " + cntStr);
			else cntKey = new Text(keyStr + " -$- " + cntStr);
			try {
				if (isContext) {
					// Every value counts, including values without a tab, whose ids are simply
					// absent.
					int count = 0;
					TextFlexBuilder tb = new TextFlexBuilder(tmpDir);
					boolean gotAnyIds = false;
					while (values.hasNext()) {
						count++;
						Text value = values.next();
						int delimPos = value.find(tabStr);
						if (delimPos < 0) {
							continue;
						} 
						gotAnyIds = true;
						tb.append(spaceText);
						tb.append(value.getBytes(), delimPos+1, value.getLength()-delimPos-1);
					}
					// Contexts seen fewer than minPatternOccurrence times produce no output at
					// all.
					if (count < minPatternOccurrence) {
						return;
					}
					// Each id chunk was appended after a space, so the value reads as the count,
					// then space-separated ids.
					if (gotAnyIds) output.collect(cntKey, tb.toText(Integer.toString(count)));
					else output.collect(cntKey, new Text(Integer.toString(count)));
					return;
				}
				// Per-context id lists and occurrence counts are kept only until the filters pass,
				// which bounds this buffering phase.
				HashMap<Text,TextFlexBuilder> docIDMap = 
					new HashMap<Text,TextFlexBuilder>();
				TextFlexBuilder npCntDocIDs = new TextFlexBuilder(tmpDir);
				List<Pair<Integer,TextFlexBuilder>> npCntRecordBuffer = 
					new ArrayList<Pair<Integer,TextFlexBuilder>>();
				int countSoFar = 0;
				int countSinceLastOutput = 0;
				boolean passesFilters = false;
				TObjectIntHashMap<Text> counts = new TObjectIntHashMap<Text>();
				while (values.hasNext()) {
					Text value = values.next();
					// A fresh Text is needed because v becomes a key in counts and docIDMap.
					Text v = new Text();
					int tabPos = value.find(tabStr);
					if (tabPos >= 0) v.set(value.getBytes(), 0, tabPos);
					else WritableUtils.cloneInto(v,value);
					if (v.equals(cntText)) {
						countSoFar++;
						countSinceLastOutput++;
						if (tabPos >= 0) {
							if (npCntDocIDs.getLength() > 0) npCntDocIDs.append(spaceText);
							npCntDocIDs.append(value.getBytes(), 
																 tabPos+1,
																 value.getLength()-tabPos-1);
							// Avoid increasing beyond fixed max
							if (npCntDocIDs.getLength() > maxNPCntRecordLength) {
								log.info("Buffering NP " + cntStr +
												 " record for \""+keyStr+"\" at " + 
												 npCntDocIDs.getLength()+
												 " bytes because it has not yet passed the filters.  "+
												 "countsSoFar=" + countSoFar + ", counts.size()=" + counts.size());
								npCntRecordBuffer.add(new Pair(countSinceLastOutput,npCntDocIDs));
								npCntDocIDs = new TextFlexBuilder(tmpDir);
								countSinceLastOutput = 0;
							}
						}
					} else {
						counts.adjustOrPutValue(v, 1, 1);
						if (tabPos >= 0) {
							TextFlexBuilder tb = docIDMap.get(v);
							if (tb == null) {
								tb = new TextFlexBuilder(tmpDir);
							}
							tb.append(spaceText);
							tb.append(value.getBytes(), tabPos+1, value.getLength()-tabPos-1);
							docIDMap.put(v, tb);
						}
					}
					// The loop stops at the first value that gives both at least minNPCooccurrence
					// distinct contexts and at least minNPOccurrence count records. With cutoffs
					// of 50 and 10, the 50th #CNT# seen after 10 contexts ends it.
					if (counts.size() >= minNPCooccurrence && countSoFar >= minNPOccurrence) {
						passesFilters = true;
						break;
					}
				}
				// If the values run out before both cutoffs are met, the noun phrase is dropped,
				// including any parked chunks.
				if (!passesFilters) return;
				for (Pair<Integer,TextFlexBuilder> pair : npCntRecordBuffer) {
					log.info("Flushing buffered ouput record with "+
													 pair.getRight().getLength() + " bytes of doc IDs");
					String countString = pair.getLeft() + " ";	
					// Parked chunks are written with the count they covered, then a space and
					// their ids.
					output.collect(cntKey, pair.getRight().toText(countString));
					pair.getRight().clear();
				}
				npCntRecordBuffer=null;
				ByteBuffer separatorBuffer = null;
				try {
					// The separator is five ASCII bytes, matching the fixed length of 5 used when
					// appending it below.
					separatorBuffer = Text.encode(" -$- ");
				} catch (CharacterCodingException xc) {
					throw new RuntimeException(xc);
				}
				// Each distinct context seen during buffering gets one record, "np -$- context",
				// whose value is its total count, followed by its ids if any were collected.
				for (TObjectIntIterator<Text> it = counts.iterator(); it.hasNext(); ) {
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
				// The remaining values are no longer aggregated. Count records keep accumulating,
				// and each pair occurrence is written straight out with a count of 1, so a pair
				// key can repeat in the output.
				while (values.hasNext()) {
					out.set(keyStr);
					out.append(separatorBuffer.array(), 0, 5);
					Text value = values.next();
					Text v = new Text();
					int tabPos = value.find(tabStr);
					if (tabPos >= 0) v.set(value.getBytes(), 0, tabPos);
					else WritableUtils.cloneInto(v,value);
					if (v.equals(cntText)) {
						countSoFar++;
						countSinceLastOutput++;
						if (tabPos >= 0) {
							if (npCntDocIDs.getLength() > 0) npCntDocIDs.append(spaceText);
							npCntDocIDs.append(value.getBytes(), tabPos+1, value.getLength()-tabPos-1);
							// Avoid increasing beyond fixed max
							if (npCntDocIDs.getLength() > maxNPCntRecordLength) {
								String countString = Integer.toString(countSinceLastOutput);
								if (npCntDocIDs.getLength() > 0) countString += " ";
								output.collect(cntKey, npCntDocIDs.toText(countString));
								npCntDocIDs.clear();
								countSinceLastOutput = 0;									
							}
						}
						continue;
					}
					out.append(v.getBytes(), 0, v.getLength());
					Text idstring;
					if (tabPos >= 0) {
						idstring = new Text("1 ");
						idstring.append(value.getBytes(), tabPos+1, value.getLength()-tabPos-1);
					} else idstring = new Text("1");
					value = null;
					output.collect(out, idstring);
				}
				// Writes the last partial count chunk. It is skipped when the final flush above
				// left no uncounted #CNT# values.
				if (countSinceLastOutput > 0) {
					String countString = Integer.toString(countSinceLastOutput);
					if (npCntDocIDs.getLength() > 0) countString += " ";
					output.collect(cntKey, npCntDocIDs.toText(countString));
					npCntDocIDs.clear();
					countSinceLastOutput = 0;
				}
			} catch (Exception e) {
				throw new RuntimeException("For key "+keyStr, e);
			}
		}
	}

  static int printUsage() {
    System.out.println("AllPairsExtractor <input> <output>");
    ToolRunner.printGenericCommandUsage(System.out);
    return -1;
	}
	
	public int run(String[] args) throws Exception {
    JobConf conf = new JobConf(getConf(), AllPairsExtractor.class);
    conf.setJobName("AllPairsExtractor");
		// Puts the Trove jar, taken from the configured lib directory, on the task classpath,
		// since the reducer uses TObjectIntHashMap.
		DistributedCache.addFileToClassPath(new Path(conf.get("edu.cmu.ml.rtw.mapred.libDir", "/user/exampleuser/lib") + "/trove-2.0.4.jar"), conf);
    conf.setMapOutputValueClass(Text.class);
    conf.setMapOutputKeyClass(Text.class);
    conf.setOutputKeyClass(Text.class);
    conf.setOutputValueClass(Text.class);
    conf.setMapperClass(MapClass.class);        
    conf.setReducerClass(Reduce.class);
    conf.setInputFormat(KeyValueTextInputFormat.class);
		// The heap, memory and timeout settings are fixed here and override any values given on
		// the command line.
		conf.set("mapred.child.java.opts", "-Xmx1200M");
		conf.set("mapred.job.map.memory.mb", "2040");
		conf.set("mapred.job.reduce.memory.mb", "2040");
		conf.set("mapred.task.timeout", "12000000");
    List<String> other_args = new ArrayList<String>();
    for(int i=0; i < args.length; ++i) {
      other_args.add(args[i]);
    }
    // Exactly two arguments, the input and output paths, are required. Otherwise usage is printed
    // and -1 is returned.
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
		// ToolRunner parses the generic Hadoop options before calling run, and run's return value
		// becomes the exit status.
		int res = ToolRunner.run(new Configuration(), new AllPairsExtractor(), args);
		System.exit(res);
	}
}
