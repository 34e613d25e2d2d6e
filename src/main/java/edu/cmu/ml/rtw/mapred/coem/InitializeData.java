/*
 * Builds the starting record of every item for co-EM in one MapReduce job. The mapper splits each
 * input line at its first tab into item key and remainder, so data lines (cooccurrence counts) and
 * seed lines (a ||pred^^score list) for the same item meet in one reduce call. The reducer counts
 * the item's cooccurrence fields and appends its seed scores to the key. It also gives every
 * predicate from the cached predicate list that has no seed score the default score passed on the
 * command line. run wires the input, output, predicate-list file and default score into the job.
 */
package edu.cmu.ml.rtw.mapred.coem;

import edu.cmu.ml.rtw.util.files.FileUtility;

import java.io.IOException;
import java.nio.charset.CharacterCodingException;
import java.util.Iterator;
import java.util.List;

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

/**
 * Prepares each item for co-EM: counts its cooccurrences and gives it a default score for every
 * predicate in the predicate list that is not already set by a seed score.
 */
public class InitializeData extends Configured implements Tool {
	
	/**
	 * Byte forms of the separators are used when appending to Text, the char forms when splitting
	 * with ComputeScores.getNextField. ByteBuffer.array() can return a backing array longer than
	 * the encoded text, so each append passes an explicit length.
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
	
	/**
 * Reads the original cooccurrence counts from the extracted data.  There is one line in
 * the input for each item.
 */
	public static class MapClass extends MapReduceBase implements Mapper<LongWritable, Text, Text, Text>
	{
		@Override
		public void configure(JobConf job) {
		}
		

		private Text outKey = new Text();
		private Text outVal = new Text();
		

		
		
		/**
		 * The first call takes the text up to the first tab as the key; the second, with no
		 * separator, is used to take the rest of the line as the value.
		 */
		public void map(LongWritable key, Text value, OutputCollector<Text, Text> output, Reporter reporter) throws IOException
		{
			MutableInt pos = new MutableInt(0);
			int max = value.getLength();

			String k = ComputeScores.getNextField(value, tabSep, pos, max);
			String rest = ComputeScores.getNextField(value, null, pos, max);
			outKey.set(k);
			outVal.set(rest);
			output(outKey, outVal, output);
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
		 * Read once per task in configure: the default score from biHF.defScore and the predicate
		 * names, one per line of the first local cache file.
		 */
		double defScore;
                List<String> preds;
		
		@Override
		public void configure(JobConf job) {
			defScore = Double.parseDouble(job.get("biHF.defScore"));
                        try {
                            Path[] localfiles = DistributedCache.getLocalCacheFiles(job);
                            preds = FileUtility.readFileIntoList(localfiles[0].toString());
                        } catch(IOException ioe) {
                          System.err.println(ioe.toString());
                          throw new RuntimeException(ioe);
                        }
		}
		
		public void reduce(Text key, Iterator<Text> values, OutputCollector<Text, Text> output,
				Reporter reporter) throws IOException {
			byte[] def = null;
			String defStr = Double.toString(defScore);
			try {
				def = Text.encode(defStr).array();
			} catch (CharacterCodingException e) {
				throw new RuntimeException(e); // Should never happen.
			}
			Text outVal = new Text();
			MutableInt pos = new MutableInt(0);

			Text coocCnts = null;
			Text seedScores = null;	
			while (values.hasNext()) {
				Text val = values.next();
				// A value starting with "||" is a seed-score list, anything else is the
				// cooccurrence text; if an item has several values of one kind, only the last one
				// iterated is kept, and Hadoop does not fix that order.
				if ((val.charAt(0) == barsSep[0]) && (val.charAt(1) == barsSep[1])) {
					seedScores = new Text(val);
				} else {
					coocCnts = new Text(val);
				}
			}
			// Items with seed scores but no data line produce no output.
			if (coocCnts == null) {
				System.out.println("seed not found in data: " + key.toString());
				return;
			}
			int supportCnt = 0;
			String field = ComputeScores.getNextField(coocCnts, tabSep, pos, coocCnts.getLength());
			// Counts the tab-separated fields of the cooccurrence text until getNextField returns
			// null; three fields give a support count of 3.
			while (field != null) {
				supportCnt++;
				field = ComputeScores.getNextField(coocCnts, tabSep, pos, coocCnts.getLength());
			}
			outVal.set(Integer.toString(supportCnt));
			outVal.append(tabSepBytes, 0, 1);
			
			String seedScoresStr = null;
			if (seedScores != null) {
				seedScoresStr = seedScores.toString();
				key.append(seedScores.getBytes(),0,seedScores.getLength());
			}
			for(String pred : preds) {
				// A predicate already carrying a seed score gets no default. Example: seeds
				// "||city^^1", predicates city and country, default 0.0 and 2 cooccurrence fields
				// yield the value "2\t||country^^0.0||\t" followed by the counts.
				if(seedScoresStr != null && seedScoresStr.indexOf("||" + pred + "^^") >= 0) {
				} else {		
					outVal.append(barsSepBytes, 0, 2);
					byte[] predBytes = pred.getBytes("UTF-8");
					outVal.append(predBytes,0,predBytes.length);
					outVal.append(caretSepBytes, 0, 2);
					outVal.append(def,0,defStr.length());
				}
			}
			outVal.append(barsSepBytes, 0, 2);
			outVal.append(tabSepBytes, 0, 1);
			outVal.append(coocCnts.getBytes(),0,coocCnts.getLength());
			output.collect(key,outVal);
		}
	}

	static int printUsage() {
		System.out.println("initializeData <input> <output> <predsListFile> <defScore>");
		ToolRunner.printGenericCommandUsage(System.out);
		return -1;
	}
    
	public int run(String[] args) throws Exception {
		if (args.length != 4) {
			return printUsage();
		}

		JobConf conf = new JobConf(getConf(), InitializeData.class);

		FileInputFormat.setInputPaths(conf, args[0]);
		FileOutputFormat.setOutputPath(conf, new Path(args[1]));

		conf.setJobName("Initialize Data");

		// The reducer takes the first local cache file as the predicate list.
		DistributedCache.addCacheFile(new Path(args[2]).toUri(), conf);
		DistributedCache.addFileToClassPath(new Path(conf.get("edu.cmu.ml.rtw.mapred.libDir", "/user/exampleuser/coem") + "/commons-lang-2.4.jar"), conf);
		conf.setOutputKeyClass(Text.class);
		conf.setOutputValueClass(Text.class);

		conf.setMapOutputValueClass(Text.class);	
		conf.setMapOutputKeyClass(Text.class);

		conf.setMapperClass(MapClass.class);
		conf.setReducerClass(ReduceClass.class);

		conf.set("biHF.defScore", args[3]);

		conf.set("mapred.child.java.opts", "-Xmx1200M");
		JobClient.runJob(conf);
		return 0;
	}

  public static void main(String[] args) throws Exception {
    int res = ToolRunner.run(new Configuration(), new InitializeData(), args);
    System.exit(res);
  }
}
