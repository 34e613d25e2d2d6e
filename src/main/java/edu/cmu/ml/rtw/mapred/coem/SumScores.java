/*
 * Totals, per predicate, the scores of all items after weighting each by support count, and lists
 * the highest-scoring items. The mapper reads each line as item, support count, then ||pred^^score
 * pairs, and also reads any such pairs embedded in the item field itself. Every pair becomes a
 * record keyed by predicate with value item -#- score, tab, support count. The reducer weights
 * each score with ComputeScores.tfidfWeight, sums the weighted scores, and writes the total
 * followed by the items of the top distinct scores, highest first.
 */
package edu.cmu.ml.rtw.mapred.coem;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.CharacterCodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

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
import org.apache.hadoop.mapred.Reducer;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/** Sums the weighted co-EM scores of each predicate and lists its top-scoring items.*/
public class SumScores extends Configured implements Tool {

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
		 * Shared across map calls; pos is reset per line, while the item field is parsed with its
		 * own suppPos.
		 */
		MutableInt pos = new MutableInt(0);
		Text outKey = new Text();
		Text outVal = new Text();
		
		public void map(LongWritable key, Text value, OutputCollector<Text, Text> output, Reporter reporter) throws IOException
		{
			pos.setValue(0);
			int max = value.getLength();
			String item = ComputeScores.getNextField(value, tabSep, pos, max);
			String suppCntStr = ComputeScores.getNextField(value, tabSep, pos, max);

			MutableInt suppPos = new MutableInt(0);
			Text itemText = new Text(item);
			int itemMax = itemText.getLength();
			// Skips the item's name up to its first "||"; any pred^^score pairs after it are
			// emitted like the main ones.
			ComputeScores.getNextField(itemText, barsSep, suppPos, itemMax);

			String pred = ComputeScores.getNextField(itemText, caretSep, suppPos, itemMax);
			while (pred != null) {
				String scoreStr = ComputeScores.getNextField(itemText, barsSep, suppPos, itemMax);
				outKey.set(pred);
				outVal.set(item);
				// The separators are ASCII, so their char counts equal their byte counts;
				// scoreStr.length() and suppCntStr.length() likewise serve as byte counts, which
				// holds for ASCII number text.
				outVal.append(hashSepBytes,0,hashSep.length);
				outVal.append(Text.encode(scoreStr).array(),0,scoreStr.length());
				outVal.append(tabSepBytes,0,tabSep.length);
				outVal.append(Text.encode(suppCntStr).array(),0,suppCntStr.length());
				output(outKey, outVal, output);
				pred = ComputeScores.getNextField(itemText, caretSep, suppPos, itemMax);
			}
			// Moves past the text before the first "||" of the remaining line, reaching the score
			// list.
			ComputeScores.getNextField(value, barsSep, pos, max);
			pred = ComputeScores.getNextField(value, caretSep, pos, max);
			while (pred != null && pred.length() > 0) {
				String scoreStr = ComputeScores.getNextField(value, barsSep, pos, max);
				if (scoreStr == null) {
					break;
				}
				outKey.set(pred);
				outVal.set(item);
				outVal.append(hashSepBytes,0,hashSep.length);
				outVal.append(Text.encode(scoreStr).array(),0,scoreStr.length());
				outVal.append(tabSepBytes,0,tabSep.length);
				outVal.append(Text.encode(suppCntStr).array(),0,suppCntStr.length());
				output(outKey, outVal, output);
				pred = ComputeScores.getNextField(value, caretSep, pos, max);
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

	public static class ReduceClass extends MapReduceBase
	implements Reducer<Text, Text, Text, Text>
	{
		/**
		 * Total support and m come from biHF.suppTot and biHF.m and are passed, with 0, to
		 * tfidfWeight for every score.
		 */
		int suppTot;
		double m;
		
		@Override
		public void configure(JobConf job) {
			suppTot = Integer.parseInt(job.get("biHF.suppTot"));
			m = Double.parseDouble(job.get("biHF.m"));
		}
		
		MutableInt pos = new MutableInt(0);
		

		public void reduce(Text key, Iterator<Text> values, OutputCollector<Text, Text> output,
				Reporter reporter) throws IOException
		{
			Text out = new Text();
			// BigDecimal accumulates the sum so adding many small scores does not pile up
			// floating-point rounding.
			BigDecimal scoreSum = BigDecimal.ZERO;
			// Keys are weighted scores, each mapping to at most 20 item names that share it.
			TreeMap<Double, List<String>> topItems = new TreeMap<Double, List<String>>();
			while (values.hasNext()) {
				Text val = values.next();
				int max = val.getLength();
				pos.setValue(0);
				String item = ComputeScores.getNextField(val, hashSep, pos, max);
				double score = 0;
				{
					String scoreStr = ComputeScores.getNextField(val, tabSep, pos, max);
					score = Double.parseDouble(scoreStr);
				}
				int suppCnt = Integer.parseInt(ComputeScores.getNextField(val, tabSep, pos, max));
				score *= ComputeScores.tfidfWeight(m, 0, suppTot, suppCnt);
				scoreSum = scoreSum.add(BigDecimal.valueOf(score));
				List<String> entry = topItems.get(score);
				if (entry == null) {
					entry = new ArrayList<String>();
					topItems.put(score, entry);
					// Once a new score makes 200 keys, the lowest is removed, so at most 199
					// distinct scores remain; if the new score is the lowest, it is the one
					// dropped and its item is not kept.
					if (topItems.size() >= 200) {
						double low = topItems.firstKey();
						topItems.remove(low);
					}
				}
				if (entry.size() < 20) {
					// The item field may carry its seed pairs, so only the part before "||" is
					// kept: "paris||city^^1" becomes "paris"; a field starting with "||" is kept
					// whole.
					int sepInd = item.indexOf("||");
					if (sepInd > 0) {
						entry.add(item.substring(0, sepInd));
					} else {
						entry.add(item);
					}
				}
			}
			// Writes the predicate's total first, then one row per kept item keyed "## <predicate>
			// <score>", scores descending.
			out.set(""+scoreSum);
			output.collect(key, out);
			Text outKey = new Text();
			for (Double d : topItems.descendingKeySet()) {
				for (String item : topItems.get(d)) {
					outKey.set("## " + key.toString() + " " + d);
					out.set(item);
					output.collect(outKey, out);
				}
			}
		}
	}

	static int printUsage() {
		System.out.println("SumScores <input> <output>");
		ToolRunner.printGenericCommandUsage(System.out);
		return -1;
	}

	/**
	 * Expects four arguments: input path, output path, total support count (biHF.suppTot) and m
	 * (biHF.m).
	 */
	public int run(String[] args) throws Exception {
		if (args.length != 4) {
			return printUsage();
		}

		JobConf conf = new JobConf(getConf(), SumScores.class);

		FileInputFormat.setInputPaths(conf, args[0]);
		FileOutputFormat.setOutputPath(conf, new Path(args[1]));
		
		DistributedCache.addFileToClassPath(new Path(conf.get("edu.cmu.ml.rtw.mapred.libDir", "/user/exampleuser/coem") + "/commons-lang-2.4.jar"), conf);

		conf.setJobName("Summing co-EM scores");
		conf.setOutputKeyClass(Text.class);
		conf.setOutputValueClass(Text.class);

		conf.setMapOutputValueClass(Text.class);	
		conf.setMapOutputKeyClass(Text.class);

		conf.setMapperClass(MapClass.class);
		conf.setReducerClass(ReduceClass.class);
		conf.set("biHF.suppTot", args[2]);
		conf.set("biHF.m", args[3]);

		JobClient.runJob(conf);
		return 0;
	}

	public static void main(String[] args) throws Exception {
		int res = ToolRunner.run(new Configuration(), new SumScores(), args);
		System.exit(res);
	}


}
