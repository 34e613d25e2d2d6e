/*
 * Counts how often each listed word occurs in a slash-annotated corpus, as a Hadoop job configured
 * from a key/value file read by ConfigReader. run caches the word file, and the mapper loads it in
 * configure before any map call. map strips the annotation from each token, optionally lowercases
 * it, and emits the word with the line's count for every occurrence found in the list. The reducer
 * sums these into one total per word.
 */
package edu.cmu.ml.rtw.users.ppt.brain;

import edu.cmu.ml.rtw.time.utils.ConfigReader;

import gnu.trove.TObjectIntHashMap;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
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

public class DependencyParseStatsMR extends Configured implements Tool {
	
	
	/**
	 * One-column lines get ids 1, 2, 3..., "id<TAB>word" lines keep their id, and other shapes are
	 * skipped. An exception fails the load.
	 */
	public static TObjectIntHashMap LoadWordList(String nounFile, boolean ignoreCase) {
		TObjectIntHashMap nounMap = new TObjectIntHashMap();
		String line;
		int nounNum = 0;
		BufferedReader bfr = null;
		try {
			bfr = new BufferedReader(new FileReader(nounFile));
			while((line = bfr.readLine()) != null) {
				String[] parts = line.split("\t");
				if(parts.length == 1) {
					nounMap.put(ignoreCase == true ? line.toLowerCase() : line, ++nounNum);
				} else {
					if(parts.length == 2) {
						nounMap.put(ignoreCase == true ? parts[1].toLowerCase() : parts[1], Integer.parseInt(parts[0]));
					}
				}
			}
		
		} catch(Exception e) {
			throw new RuntimeException("Could not load word list " + nounFile, e);
		} finally {
			if(bfr != null) {
				try {
					bfr.close();
				} catch(IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		return nounMap;
	}
	
	public static class DependencyParseStatsMapperClass extends MapReduceBase implements 
			Mapper<LongWritable, Text, Text, Text> {

		boolean ignoreCase = false; // set in configure
		boolean retainPoS = false;
		boolean retainCntxDir = false;
		int windowSize = 4;
		
		private static final int maxPatternLength = 4;

		TObjectIntHashMap nounMap = null;
		
		public void configure(JobConf job) {
			try {
				Path[] localFiles = DistributedCache.getLocalCacheFiles(job);
				String nounFile = localFiles[0].toString();
				
				
				if(job.get("ignore_case").equals("true")) {
					ignoreCase = true;
				}
				
				nounMap = LoadWordList(nounFile, ignoreCase);
			} catch(IOException ioe) {
				ioe.printStackTrace();
				// map cannot run without the word list, so a failure to find the cached file ends
				// the task's process.
				System.exit(1);
			}
		}
		public void map(LongWritable key, Text value, OutputCollector<Text, Text> output, Reporter reporter) throws IOException {
			String line = value.toString();
			// The limit -1 keeps a trailing empty field, so a line ending in a tab still has
			// parts[1]; that empty value is then dropped by the reducer's parse.
			String[] parts = line.split("\t", -1);
			
			String[] toks = parts[0].split("\\s+", -1); //-1 includes trailing blanks
			for(int ti = 0; ti < toks.length; ti++) {
				toks[ti] = GetToken(toks[ti]);
				if(ignoreCase) {
					toks[ti] = toks[ti].toLowerCase();
				}
				// Example: "The/DT/2/det fox/NN/3/nsubj" with count 5 and fox listed emits (fox,
				// 5); a word repeated in the line is emitted once per occurrence.
				if(nounMap.containsKey(toks[ti])) {
					output.collect(new Text(toks[ti]), new Text(parts[1]));
				}
			}
		}

		// joins every field except the last three of a slash-annotated token
		private String GetToken(String taggedToken) {
			String[] parts = taggedToken.split("/", -1);
			// Kept fields are joined without the slash, so "and/or/CC/3/cc" gives "andor", and a
			// token with three or fewer fields gives an empty string.
			StringBuffer sb = new StringBuffer();
			for(int i = 0; i < parts.length - 3; i++) {
				sb.append(parts[i]);
			}
			return sb.toString().trim();
		}
		
		public static void SamppleTest() {
			String inpStr = "The fox jumped over the yellow fence .";
			inpStr.split("\\s+", -1);
		}
	}
	
	public static class DependencyParseStatsSumReducer extends MapReduceBase implements 
			Reducer<Text, Text, Text, Text> {

		Text result = new Text();
		/**
		 * Integer values are added and unparseable ones skipped, giving each word's count summed
		 * over every line it appears in.
		 */
		public void reduce(final Text key, final Iterator<Text> values, 
				final OutputCollector<Text, Text> output, final Reporter reporter) throws 
				IOException {
			int sum = 0;
			while(values.hasNext()) {
				String s = values.next().toString().trim();
				try {
					sum += Integer.parseInt(s);
				} catch(NumberFormatException ne) {;}
			}
			result.set(sum+"");
			output.collect(new Text(key.toString()), result);
		}
	}

	public int run(String[] args) throws Exception {

		// The keys read here are noun_file, ignore_case, input_pattern and output_path.
		Hashtable<String, String> config = ConfigReader.read_config(args);
		
		JobConf conf = new JobConf(getConf(), DependencyParseStatsMR.class);
		
		String wordFile = config.get("noun_file");
		DistributedCache.addCacheFile(new URI(wordFile), conf);
		
		conf.setJobName("DependencyParseStatsContextExtractor");

		conf.setOutputKeyClass(Text.class);
		conf.setOutputValueClass(Text.class);

		conf.setMapperClass(DependencyParseStatsMapperClass.class);
		conf.setReducerClass(DependencyParseStatsSumReducer.class);

		conf.setNumMapTasks(50);
		conf.setNumReduceTasks(50);
		conf.setMaxMapTaskFailuresPercent(1);

		// The mapper compares this value with equals, so the config must define ignore_case.
		conf.set("ignore_case", config.get("ignore_case"));

		FileInputFormat.setInputPaths(conf, config.get("input_pattern"));
		FileOutputFormat.setOutputPath(conf, new Path(config.get("output_path")));
		
		JobClient.runJob(conf);
		
		return 0;
	}
	
	public static void main(String args[]) throws Exception {
		
		// The exit code returned by run is not passed to System.exit.
		ToolRunner.run(new Configuration(), new DependencyParseStatsMR(), args);
		
	}
	
}
