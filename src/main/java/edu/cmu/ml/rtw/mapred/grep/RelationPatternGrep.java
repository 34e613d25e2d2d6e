/*
 * Runs a map-only Hadoop job that scans part-of-speech-tagged sentences for pairs of nearby
 * noun-phrase matches. For each pair it emits a relation name whenever some window of text
 * spanning both phrases, with each phrase written as "<A>", exactly equals a pattern from a
 * phrases file. run ships that file through the distributed cache. Each mapper's configure loads
 * it into a static trie and a parallel relation list. map then finds and filters candidate pairs
 * and passes them to checkAndOutput, which emits the relation as key and the matched context, a
 * tab and the input line as value.
 */
package edu.cmu.ml.rtw.mapred.grep;

import edu.cmu.ml.rtw.mapred.cbl.ExtractorBase;
import edu.cmu.ml.rtw.micro.core.Sentence;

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

public class RelationPatternGrep extends Configured implements Tool {

  public static class MapClass extends MapReduceBase
    implements Mapper<LongWritable, Text, Text, Text> {

    protected static final String tabStr = "\t";
    protected static final String spaceStr = " ";
    protected static final String cntStr = "#CNT#";

    protected final static Text spaceText = new Text(spaceStr);
    protected final static Text cntText = new Text(cntStr);

    /**
     * Shared by every MapClass instance in the JVM; each entry maps a pattern string to its
     * position in relationList.
     */
    private static Trie phrasesTrie = new Trie(400000); // 400k

    Text outKey;
    Text outVal;

    /**
     * Position n holds the relation whose pattern was stored in the trie with value n.
     */
    private static List<String> relationList = new ArrayList<String>();


    /**
     * Each line must be relation, tab, pattern; arg1 and arg2 in the pattern become "<A>" so that
     * they match the placeholders checkAndOutput writes.
     */
    public static void initializePhraseTrie(String phrasesFile) {
      int relCnt = 0;
      try {
        BufferedReader in = new BufferedReader(new FileReader(phrasesFile));
        String str;
        while ((str = in.readLine()) != null) {
          try {
            String[] parts = str.split("\t");
            // A line without a second field throws on parts[1] before relCnt is incremented or
            // anything is added, so trie values and list positions stay aligned.
            phrasesTrie.addEntry(parts[1].replace("arg1","<A>").replace("arg2","<A>"), relCnt++);
            relationList.add(parts[0]);
          } catch (Exception e) {
            // skip malformed lines
          }
        }
        in.close();
      } catch (Exception e) {
        throw new RuntimeException("Cannot read phrases file " + phrasesFile, e);
      }
    }



    /**
     * Reads the first local cache file, which run registers; an IOException is only printed,
     * leaving the trie unloaded.
     */
    public void configure(JobConf job) {
    	try {
    		Path[] localFiles = DistributedCache.getLocalCacheFiles(job);
    		initializePhraseTrie(localFiles[0].toString());
    	} catch (IOException ioe) {
    		System.err.println(ioe.toString());
    	}
    }

    public MapClass() {
      outKey = new Text("");
      outVal = new Text("");
    }

    public void map(LongWritable key, Text value, OutputCollector<Text, Text> output, Reporter reporter) throws IOException {

      List<ExtractorBase.MatchData> npMatches = new ArrayList<ExtractorBase.MatchData>();

      String line = value.toString();
      String str = new String(line);
      Sentence sent;
      try {
        // A line that Sentence cannot parse is reported and skipped.
        sent = Sentence.fromString(str);
      } catch (Exception e) {
        System.err.println("Error reading in sentence: " + str + "\n" + e.getMessage());
        return;
      }

      // Only the text before the first tab is tokenized, on single spaces, and each token is
      // expected to look like word/TAG.
      int sepInd = line.indexOf(tabStr);
      if (sepInd == -1)
        sepInd = line.length();
      String[] tokens = line.substring(0, sepInd).split(spaceStr);

      // For every start position, both extractors run, and contains drops any match already
      // collected, as judged by MatchData's equals.
      for (int startIndex = tokens.length-1; startIndex >= 0; startIndex--) {
        List<ExtractorBase.MatchData> mds = ExtractorBase.extractInstanceBeforePattern(startIndex, tokens);
        if (mds != null && mds.size() > 0) {
          for (ExtractorBase.MatchData m : mds)
            if (!npMatches.contains(m))
              npMatches.add(m);
        }
        mds = ExtractorBase.extractInstanceAfterPattern(startIndex, tokens);
        if (mds != null && mds.size() > 0) {
          for (ExtractorBase.MatchData m : mds)
            if (!npMatches.contains(m))
              npMatches.add(m);
        }
      }


      // Each unordered pair is visited once and ordered so that firstMatch begins first.
      for (int i = 0; i < npMatches.size(); i++) {
        ExtractorBase.MatchData m1 = npMatches.get(i);
        for (int j = i+1; j < npMatches.size(); j++) {
          ExtractorBase.MatchData m2 = npMatches.get(j);
          ExtractorBase.MatchData firstMatch = m1;
          ExtractorBase.MatchData secondMatch = m2;
          if (m1.beginInd > m2.beginInd) {
            firstMatch = m2;
            secondMatch = m1;
          }
          // Keeps pairs with between one and five tokens between them (first ending at 3 allows
          // second to begin at 5 through 9), where neither phrase sits next to an NN-tagged token,
          // and where neither phrase end touches an abbreviation followed by "." or a
          // comma-abbreviation sequence.
          if (secondMatch.beginInd > firstMatch.endInd+1 && secondMatch.beginInd - firstMatch.endInd <= 6 &&
            (secondMatch.endInd >= tokens.length-1 || !getTag(tokens[secondMatch.endInd+1]).startsWith("NN")) &&
            (firstMatch.beginInd <= 0 || !getTag(tokens[firstMatch.beginInd-1]).startsWith("NN")) &&
            !(secondMatch.endInd < tokens.length-1 && getToken(tokens[secondMatch.endInd+1]).equals(".") && ExtractorBase.suffixAbbreviations.contains(getToken(tokens[secondMatch.endInd]))) &&
            !(secondMatch.endInd < tokens.length-1 && getToken(tokens[secondMatch.endInd+1]).equals(".") && ExtractorBase.prefixAbbreviations.contains(getToken(tokens[secondMatch.endInd]))) &&
            ! (secondMatch.endInd < tokens.length-2 && getToken(tokens[secondMatch.endInd+1]).equals(",") && ExtractorBase.suffixAbbreviations.contains(getToken(tokens[secondMatch.endInd+2]))) &&
            ! (secondMatch.beginInd > 0 && getToken(tokens[secondMatch.beginInd-1]).equals(",") && ExtractorBase.suffixAbbreviations.contains(getToken(tokens[secondMatch.beginInd]))) &&
            ! (firstMatch.beginInd > 0 && getToken(tokens[firstMatch.beginInd-1]).equals(",") && ExtractorBase.suffixAbbreviations.contains(getToken(tokens[firstMatch.beginInd]))) &&
            !(firstMatch.endInd < tokens.length-1 && getToken(tokens[firstMatch.endInd+1]).equals(".") && ExtractorBase.suffixAbbreviations.contains(getToken(tokens[firstMatch.endInd]))) &&
            !(firstMatch.endInd < tokens.length-1 && getToken(tokens[firstMatch.endInd+1]).equals(".") && ExtractorBase.prefixAbbreviations.contains(getToken(tokens[firstMatch.endInd]))) &&
            ! (firstMatch.endInd < tokens.length-2 && getToken(tokens[firstMatch.endInd+1]).equals(",") && ExtractorBase.suffixAbbreviations.contains(getToken(tokens[firstMatch.endInd+2])))) {
            checkAndOutput(firstMatch, secondMatch, output, sent, line);
          }
        }
      }
    }

    /**
     * Tries window starts from five tokens before np1 up to np1's start, growing each window word
     * by word until five tokens past np2 or the sentence end.
     */
    private void checkAndOutput(ExtractorBase.MatchData np1, ExtractorBase.MatchData np2, OutputCollector<Text, Text> output, Sentence sent, String line) throws IOException {
      for (int i = np1.beginInd - 5; i <= np1.beginInd; i++) {
        // Setting i to -1 lets the loop increment jump straight to 0; for example, beginInd 2
        // starts at -3 and then tries 0, 1 and 2.
        if (i < 0) {
          i = -1;
          continue;
        }
        StringBuilder context = new StringBuilder();
        // Indexes sent by the same positions as tokens, so the two must align word for word.
        for (int j = i; (j <= np2.endInd+5) && (j < sent.size()); j++) {
          if (context.length() > 0)
            context.append(" ");
          if (j == np1.beginInd) {
            context.append("<A>");
            // The loop increment then moves j past the phrase, so a whole phrase becomes one
            // "<A>".
            j = np1.endInd;
          } else if (j == np2.beginInd) {
            context.append("<A>");
            j = np2.endInd;
          } else {
            context.append(sent.getWord(j));
          }
          String str = context.toString();

          // NOT_A_PREFIX ends this start position; PREFIX_AND_CONTAINED emits but keeps extending,
          // so one start can emit several patterns.
          Trie.PrefixResult res = phrasesTrie.isPrefixOfAnEntry(str);
          if (res == Trie.PrefixResult.NOT_A_PREFIX) {
            break;
          } else if (res == Trie.PrefixResult.PREFIX_AND_CONTAINED) {
            int relIdx = phrasesTrie.getEntry(str);
            String relStr = relationList.get(relIdx);
            outKey.set(relStr);
            outVal.set(str + "\t" + line);
            output.collect(outKey, outVal);
          }
        }
      }
    }

    /**
     * Returns the text after the last slash, or the whole token if there is none.
     */
    private String getTag(String tokenWithPos) {
      int tagInd = tokenWithPos.lastIndexOf("/");
      return tokenWithPos.substring(tagInd+1);
    }

    /**
     * Requires a slash in the token, since lastIndexOf returning -1 would make the end index
     * negative.
     */
    private String getToken(String tokenWithPos) {
      int tagInd = tokenWithPos.lastIndexOf("/");
      return tokenWithPos.substring(0, tagInd);
    }
  }

  /**
   * Returns -1 so that main exits with a nonzero status.
   */
  static int printUsage() {
    System.out.println("RelationInstanceGrep <input> <output> <instancesQueriesFile>");
    ToolRunner.printGenericCommandUsage(System.out);
    return -1;
  }

  public int run(String[] args) throws Exception {

    JobConf conf = new JobConf(getConf(), RelationPatternGrep.class);
    if (args.length != 3)
      return printUsage();
    conf.setJobName("relationPatternGrep");

    FileInputFormat.setInputPaths(conf, args[0]);
    // The cached file is the third argument under the directory set in the configuration, or the
    // default directory; configure reads it as the first cache file.
    DistributedCache.addCacheFile(new Path(conf.get("edu.cmu.ml.rtw.mapred.grep.dir", "/user/grepuser/grep") + "/" + args[2]).toUri(),conf);
    conf.setMapperClass(MapClass.class);
    // With no reducers, mapper output is written directly to the output path.
    conf.setNumReduceTasks(0);
    FileOutputFormat.setOutputPath(conf, new Path(args[1]));
    conf.setOutputKeyClass(Text.class);
    conf.setOutputValueClass(Text.class);

    JobClient.runJob(conf);
    return 0;
  }

  public static void main(String[] args) throws Exception {
    // ToolRunner applies the generic Hadoop options to the Configuration before calling run with
    // the remaining arguments.
    int res = ToolRunner.run(new Configuration(), new RelationPatternGrep(), args);
    System.exit(res);
  }

}
