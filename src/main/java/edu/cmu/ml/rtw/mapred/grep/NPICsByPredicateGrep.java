/*
 * Runs a map-only Hadoop job that scans tagged sentences for token spans found in a phrase
 * dictionary, and writes each matching line with the categories of the matched phrases. configure
 * loads the first distributed-cache file into a static trie, whose values index a static category
 * list. map then reads both structures for every input line. run submits the job with the
 * dictionary cached and no reducers.
 */
package edu.cmu.ml.rtw.mapred.grep;

import edu.cmu.ml.rtw.micro.old.TokenArraysLoader;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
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
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.speedblue.util.Trie;

/**
 * Greps a large corpus for all n-grams which are NPICs matches for some predicate name,
 * and outputs them, along with the predicate.
 *
 */
public class NPICsByPredicateGrep extends Configured implements Tool {


	/**
	 * The mapper implementation.
	 *
	 */
	public static class MapClass extends MapReduceBase
	implements Mapper<LongWritable, Text, Text, Text> {
		
		protected static final String tabStr = "\t";
		protected static final String spaceStr = " ";
		protected static final String cntStr = "#CNT#";
		protected static final Text spaceText = new Text(spaceStr);
		protected static final Text cntText = new Text(cntStr);

		/**
		 * Static, so shared by every MapClass instance in one JVM; a category's position here is
		 * the integer stored in the trie for its phrases.
		 */
		private static List<String> categoryList = new ArrayList<String>();
		private static enum Counts {Words};
		private static Trie phrasesTrie = new Trie(500000);
	    Text outKey = new Text("");
	    Text outVal = new Text("");

		/**
		 * Runs once per task before any map call; an IOException from the cache lookup is only
		 * printed and loading is skipped.
		 */
		@Override
		public void configure(JobConf job) {
			try {
				Path [] localFiles = DistributedCache.getLocalCacheFiles(job);
				initializePhraseTrie(localFiles[0].toString());
			}
			catch (IOException ioe) {
				System.err.println(ioe.toString());
			}
		}
		
	    /**
	     * Reads tab-separated lines whose first field is a category and third field a phrase. A
	     * new category gets the next index, which equals its position in categoryList, and later
	     * lines reuse it through indexOf. A line that throws, such as one with fewer than three
	     * fields, adds no phrase. Failure to open or read the file becomes a RuntimeException.
	     */
	    public static void initializePhraseTrie(String phrasesFile) {
	    	int catCnt = 0;
		    String entry;
			try {
			    BufferedReader in = new BufferedReader(new FileReader(phrasesFile));
			    int catInd;
				while ((entry = in.readLine()) != null) {
					try {
						String [] parts = entry.split(tabStr);
						if (!categoryList.contains(parts[0])) {
							categoryList.add(parts[0]);
							catInd = catCnt++;
						}
						else {
							catInd = categoryList.indexOf(parts[0]);
						}
						phrasesTrie.addEntry(parts[2], catInd);	
					}
					catch (Exception e) {}
				}
				in.close();
			} catch (Exception e) {
				throw new RuntimeException("Could not load phrases file " + phrasesFile, e);
			} 
	    }
	    
		public void map(LongWritable key, Text value, OutputCollector<Text, Text> output, 
				Reporter reporter) throws IOException {
			String line = value.toString();

	        int i;
	        
	        // count the space-separated tokens before the first tab
	        int numTokens = 1;
	        // Characters 9 and 32 are tab and space, so "big red dog\tX" yields 3.
	        for (int i2 = 0; i2 < value.getLength(); i2++) {
	        	if (value.charAt(i2) == 9) break;
	        	if (value.charAt(i2) == 32) numTokens++;
	        }
	        
	        String [] word = new String[numTokens];
			String [] pos = new String[numTokens];
	        
			reporter.incrCounter(Counts.Words, numTokens);
			TokenArraysLoader.load(value, word, pos);
			
			// Stays null unless some span matches, so lines without a match produce no output.
			List<String> foundNPICs = null;
			
			// From each start token, grows a span rightward and stops at the sentence end or once
			// the span prefixes no phrase; every span that is itself a phrase is recorded, so one
			// start can yield several nested matches.
			for (i = 0; i < numTokens; i++) {		
				int endPoint = numTokens;
			    int j = 0;

		        int wordNum = i+j;
		        String s_inst = "";
		        while (wordNum < endPoint) {
		        	// determiners are skipped
		        	if (pos[wordNum].equals("DT")) {
		        		j++;
		        		wordNum = i+j;
		        		continue;
		           	}
		        	
		           	if (j > 0) s_inst += " ";
		           	// Digits become D before lookup, so "4 wheels" is looked up as "D wheels".
		           	s_inst += word[wordNum].replaceAll("\\d", "D");
		           	Trie.PrefixResult prefixResult = phrasesTrie.isPrefixOfAnEntry(
		           		(s_inst));	
		           	if (prefixResult == Trie.PrefixResult.NOT_A_PREFIX)
		           		break;
		           	else if (prefixResult == Trie.PrefixResult.PREFIX_AND_CONTAINED) {
		           		if (foundNPICs == null) foundNPICs = new ArrayList<String>();
		           		foundNPICs.add(s_inst);  	
		           	}
				
		        	j++;
		        	wordNum = i+j;
		        }
			}
			
			if (foundNPICs != null) {
				// collect the categories that this phrase belongs to
				StringBuilder foundPreds = new StringBuilder();
				StringBuilder foundNPICsStr = new StringBuilder();
				// Both lists keep match order, repeats included, so the k-th category in the key
				// belongs to the k-th phrase in the value, for example key "A|B" with value
				// "p1|p2", a tab, then the line.
				for (String npic : foundNPICs) {
					if (foundNPICsStr.length() > 0)
						foundNPICsStr.append("|");
					foundNPICsStr.append(npic);
					int catIdx = phrasesTrie.getEntry(npic);
					String catStr = categoryList.get(catIdx);
					if (foundPreds.length() > 0) foundPreds.append("|");
					foundPreds.append(catStr);
				}
				outKey.set(foundPreds.toString());
				outVal.set(foundNPICsStr.toString() + "\t" + line);
				output.collect(outKey, outVal);
			}
		}
	}

	
	
	/**
	 * Returns -1, which run passes back and main uses as the exit status.
	 */
	static int printUsage() {
		System.out.println("NPICsByPredicateGrep <input> <output> "
				+ "<instancesQueriesFile>");
				ToolRunner.printGenericCommandUsage(System.out);
		return -1;
	}

	/**
	 * The main driver for the map/reduce program.
	 * Invoke this method to submit the map/reduce job.
	 * @throws IOException When there is communication problems with the 
	 *                     job tracker.
	 */
	public int run(String[] args) throws Exception {
		JobConf conf = new JobConf(getConf(), NPICsByPredicateGrep.class);

		if (args.length != 3) {
			return printUsage();
		}

	    conf.setJobName("NPICsByPredicateGrep");

	    // The dictionary added below is the third argument resolved under the directory in the
	    // edu.cmu.ml.rtw.mapred.grep.dir property, or its default.
	    FileInputFormat.setInputPaths(conf, args[0]);

	    // add a distributed cache file
	    DistributedCache.addCacheFile(new Path(conf.get("edu.cmu.ml.rtw.mapred.grep.dir", "/user/someuser/grep") + "/" + args[2]).toUri(), conf);
	    	
	    conf.setMapperClass(MapClass.class);
		// Zero reducers makes the job map-only, so collected pairs go straight to the output path.
		conf.setNumReduceTasks(0);

	    // Raises heap and thread stack size for the task JVMs that run the mappers.
	    conf.set("mapred.child.java.opts", "-Xmx1400M -Xss10M");

	    FileOutputFormat.setOutputPath(conf, new Path(args[1]));
	    conf.setOutputKeyClass(Text.class);
	    conf.setOutputValueClass(Text.class);

	    JobClient.runJob(conf);

		return 0;
	}

	
	/**
	 * Main entry point.
	 */
	public static void main(String[] args) throws Exception {
		int res = ToolRunner.run(new Configuration(), new NPICsByPredicateGrep(),
			args);
	    System.exit(res);
	}

}
