/*
 * Runs a map-only Hadoop job that pairs noun-phrase matches within each tagged sentence, and
 * writes a pair when it is an entry in a relation pattern dictionary. configure loads the first
 * distributed-cache file into a static trie, whose values index a static list of relation names.
 * map gathers candidate spans through ExtractorBase, then filters each pair by distance,
 * neighbouring noun tags and nearby abbreviations. It then looks up both orderings through
 * checkAndOutput. run submits the job with the dictionary cached and no reducers.
 */
package edu.cmu.ml.rtw.mapred.grep;

import edu.cmu.ml.rtw.mapred.cbl.ExtractorBase;
import edu.cmu.ml.rtw.mapred.cbl.ExtractorBase.MatchData;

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
 * Greps a large corpus for all noun phrases which match instances of a relation.
 *
 */
public class RelationInstanceGrep extends Configured implements Tool {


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
		 * Maps a pattern string to the index of its relation name in relationList; both are
		 * static, so shared by mapper instances in one JVM.
		 */
		private static Trie phrasesTrie = new Trie(400000);
	    Text outKey = new Text("");
	    Text outVal = new Text("");
		private static List<String> relationList = new ArrayList<String>();

	    /**
	     * Each parsed line appends its first field to relationList and stores its second field in
	     * the trie under that line's index. Relation names may therefore repeat, and index k is
	     * the k-th parsed line. A line with fewer than two fields throws before either step and is
	     * skipped. Failure to open or read the file becomes a RuntimeException.
	     */
	    public static void initializePhraseTrie(String phrasesFile) {
	    	int relCnt = 0;
		    String entry;
			try {
			    BufferedReader in = new BufferedReader(new FileReader(phrasesFile));
			    String relationName, relPattern;
				while ((entry = in.readLine()) != null) {
					try {
						String [] parts = entry.split(tabStr);
						relationName = parts[0];
						relPattern = parts[1];
						relationList.add(relationName);
						phrasesTrie.addEntry(relPattern, relCnt++);
					}
					catch (Exception e) {}
				}
				in.close();
			} catch (Exception e) {
				throw new RuntimeException("Cannot read phrases file " + phrasesFile, e);
			}
	    }

	    /**
	     * Called once per task before map; an IOException from the cache lookup is only printed
	     * and loading is skipped.
	     */
	    @Override
		public void configure(JobConf job) {
	        try {
	            Path [] localFiles = DistributedCache.getLocalCacheFiles(job);
	            initializePhraseTrie(localFiles[0].toString());
	        } catch (IOException ioe) {
	            System.err.println(ioe.toString());
	        }
		}

		
		public void map(LongWritable key, Text value, OutputCollector<Text, Text> output, 
				Reporter reporter) throws IOException {
			List<MatchData> npMatches = new ArrayList<MatchData>();

			String line = value.toString();
			// Only the text before the first tab holds tokens; a line without a tab is used whole.
			int sepInd = line.indexOf(tabStr);
			if (sepInd == -1) sepInd = line.length();
			
			// Each token is expected as word/TAG, which getTag and getToken split at the last
			// slash.
			String [] tokens = line.substring(0, sepInd).split(" ");
			
			// Start positions run from last to first; a match is added only if contains, through
			// MatchData's equals, finds no equal one, so order is first-found.
			for (int startInd = tokens.length-1; startInd >= 0; --startInd) {
				// first, handle pattern before NP
				List<MatchData> mds = ExtractorBase.extractInstanceBeforePattern(startInd, tokens);
				if (mds != null && mds.size() > 0) {
					for (MatchData m : mds) {
						if (npMatches.contains(m)) continue;
						npMatches.add(m);
					}
				}
				
				// next, handle pattern after NP
				mds = ExtractorBase.extractInstanceAfterPattern(startInd, tokens);
				if (mds != null && mds.size() > 0) {
					for (MatchData m : mds) {
						if (npMatches.contains(m)) continue;
						npMatches.add(m);
					}
				}
			}

			// go through all pairs of NPs and output them if they are NPICs.
			for (int i = 0; i < npMatches.size(); i++) {
				MatchData m1 = npMatches.get(i);
				for (int j = i+1; j < npMatches.size(); j++) {
					MatchData m2 = npMatches.get(j);
					MatchData firstMatch = m1;
					MatchData secondMatch = m2;
					// Orders each pair by start index, so the checks below can treat firstMatch as
					// the left span.
					if (m1.beginInd > m2.beginInd) {
						firstMatch = m2;
						secondMatch = m1;
					}
					// Requires one to five tokens between the spans. With firstMatch ending at 3,
					// a start of 4 is rejected as adjacent, 5 through 9 pass, and 10 fails since
					// 10-3 is 7.
					if (secondMatch.beginInd <= firstMatch.endInd+1 || 
							secondMatch.beginInd-firstMatch.endInd > 6)
						continue;
					// skip any matches we think might contain two pieces of one instance.
					if ((secondMatch.endInd < tokens.length-1 && getTag(tokens[secondMatch.endInd+1]).startsWith("NN")) || 
							(firstMatch.beginInd > 0 && getTag(tokens[firstMatch.beginInd-1]).startsWith("NN")))
						continue;

					// These checks skip the pair when an ExtractorBase abbreviation borders a
					// span. This happens if the span's last token is in either set and is followed
					// by ".", or if a suffix abbreviation follows a "," after the span. It also
					// happens if the span's first token is a suffix abbreviation preceded by ",".
					// Each bound test keeps the neighbour index inside tokens.
					if ((secondMatch.endInd < tokens.length-1 && getToken(tokens[secondMatch.endInd+1]).equals(".") && 
							ExtractorBase.suffixAbbreviations.contains(
									getToken(tokens[secondMatch.endInd])))) continue;
					if ((secondMatch.endInd < tokens.length-1 && getToken(tokens[secondMatch.endInd+1]).equals(".") && 
							ExtractorBase.prefixAbbreviations.contains(
									getToken(tokens[secondMatch.endInd])))) continue;
					if ((secondMatch.endInd < tokens.length-2 && getToken(tokens[secondMatch.endInd+1]).equals(",") && 
							ExtractorBase.suffixAbbreviations.contains(
									getToken(tokens[secondMatch.endInd+2])))) continue;
					if ((secondMatch.beginInd > 0 && getToken(tokens[secondMatch.beginInd-1]).equals(",") && 
							ExtractorBase.suffixAbbreviations.contains(
									getToken(tokens[secondMatch.beginInd])))) continue;
					// From here the same tests are applied to the left span.
					if ((firstMatch.beginInd > 0 && getToken(tokens[firstMatch.beginInd-1]).equals(",") && 
							ExtractorBase.suffixAbbreviations.contains(getToken(tokens[firstMatch.beginInd])))) continue;
					if ((firstMatch.endInd < tokens.length-1 && getToken(tokens[firstMatch.endInd+1]).equals(".") && 
							ExtractorBase.suffixAbbreviations.contains(
									getToken(tokens[firstMatch.endInd])))) continue;
					if ((firstMatch.endInd < tokens.length-1 && getToken(tokens[firstMatch.endInd+1]).equals(".") && 
							ExtractorBase.prefixAbbreviations.contains(
									getToken(tokens[firstMatch.endInd])))) continue;
					if ((firstMatch.endInd < tokens.length-2 && getToken(tokens[firstMatch.endInd+1]).equals(",") && 
							ExtractorBase.suffixAbbreviations.contains(
									getToken(tokens[firstMatch.endInd+2])))) continue;
					// if the NPICS looks good, try to find a matching relation
					checkAndOutput(firstMatch.content + " || " + secondMatch.content, output, line);
					// Both orderings are tried because the entries are order-specific strings, so
					// each order can match its own relation and both may be emitted.
					checkAndOutput(secondMatch.content + " || " + firstMatch.content, output, line);
				}
			}

		}
		
		/**
		 * Lowercases the pair, so only lowercase patterns can match. It emits only when the whole
		 * string is an entry, not just a prefix of one. The key is the relation name, and the
		 * value is the pair, a tab and the whole input line.
		 */
		private void checkAndOutput(String npStr, OutputCollector<Text, Text> output, String line) throws IOException {
			int relIdx;
			npStr = npStr.toLowerCase();
			Trie.PrefixResult prefixResult = phrasesTrie.isPrefixOfAnEntry(npStr);
			if (prefixResult == Trie.PrefixResult.PREFIX_AND_CONTAINED) {
				relIdx = phrasesTrie.getEntry(npStr);
				String relStr = relationList.get(relIdx);
				outKey.set(relStr);
				outVal.set(npStr + "\t" + line);
				output.collect(outKey, outVal);
			}     	
		}
		
		/**
		 * Returns the text after the last slash, or the whole token when it has no slash, since
		 * lastIndexOf then gives -1.
		 */
		private String getTag(String tokenWithPos) {
			int tagInd = tokenWithPos.lastIndexOf("/");
			return tokenWithPos.substring(tagInd+1);
		}

		/**
		 * A token with no slash makes substring(0, -1) throw StringIndexOutOfBoundsException, so
		 * every token passed here must carry a tag.
		 */
		private String getToken(String tokenWithPos) {
			int tagInd = tokenWithPos.lastIndexOf("/");
			return tokenWithPos.substring(0, tagInd);
		}
	}

	/**
	 * Returns -1, which run hands back to main as the exit status.
	 */
	static int printUsage() {
		System.out.println("RelationInstanceGrep <input> <output> <instancesQueriesFile>");
		ToolRunner.printGenericCommandUsage(System.out);
		return -1;
	}

	/**
	 * The main driver for map/reduce program.
	 * Invoke this method to submit the map/reduce job.
	 * @throws IOException When there is communication problems with the 
	 *                     job tracker.
	 */
	public int run(String[] args) throws Exception {
		JobConf conf = new JobConf(getConf(), RelationInstanceGrep.class);

		if (args.length != 3)
			return printUsage();

		conf.setJobName("relationInstanceGrep");
		// The cache file added below is the third argument used as given, not resolved under a
		// configured directory.
		FileInputFormat.setInputPaths(conf, args[0]);

	    // add a distributed cache file
	    DistributedCache.addCacheFile(new Path(args[2]).toUri(), conf);
	    	
		conf.setMapperClass(MapClass.class);
		// No reducers, so each mapper's output is written directly as the job output.
		conf.setNumReduceTasks(0);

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
		int res = ToolRunner.run(new Configuration(), new RelationInstanceGrep(), args);
		System.exit(res);
	}

}
