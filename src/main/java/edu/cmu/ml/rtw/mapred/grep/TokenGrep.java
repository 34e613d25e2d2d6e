package edu.cmu.ml.rtw.mapred.grep;

import edu.cmu.ml.rtw.micro.old.TokenArraysLoader;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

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
 * Outputs each line that contains one of the phrases from the phrases file.
 * Presumes a newline-segmented file.
 */
public class TokenGrep extends Configured implements Tool {

  public static class MapClass extends MapReduceBase
    implements Mapper<LongWritable, Text, Text, Text> {

  private enum Counts { Words };
  
  public void configure(JobConf job) {
		// Column of the tab-separated phrases file to load, passed from args[3]; parseInt fails if
		// it was never set.
		int field = Integer.parseInt(job.get("tokenGrep.field"));
    try {
    	Path[] localFiles = DistributedCache.getLocalCacheFiles(job);
    	initializePhraseTrie(localFiles[0].toString(), field);
    } catch (IOException ioe) {
    	System.err.println(ioe.toString());
    }
  }
    
  public static void initializePhraseTrie(String phrasesFile, int field) {
    try {
      BufferedReader in = new BufferedReader(new FileReader(phrasesFile));
      String str;
      while ((str = in.readLine()) != null) {
    	  String[] parts = str.split("\\t");
    	  try {
    	    // The value 1 is arbitrary; only presence in the trie matters. Lines with too few
    	    // columns are skipped.
    	    phrasesTrie.addEntry(parts[field],1);
    	  } catch (Exception e) {
    		  // skip lines without the requested field
    	  }
      }
      in.close();
    } catch (Exception e) {
      throw new RuntimeException("Cannot read phrases file " + phrasesFile, e);
    }
  }

  private static Trie phrasesTrie = new Trie(470000); // 470k

    Text match;
    Text nil;
    public MapClass() {
      match = new Text("");
      nil = new Text("");
    }

    public void map(LongWritable key, Text value, OutputCollector<Text, Text> output, Reporter reporter) throws IOException {

      // First, find how many tokens we need...
      int numTokens = 1;
      // Count spaces before the first tab (char 9) to size the arrays, e.g. "a b c\tx" gives 3.
      for (int i = 0; i < value.getLength() && value.charAt(i) != 9; ++i)
	if (value.charAt(i) == 32)
	  ++numTokens;

      String[] pos;
      String[] word;
      word = new String[numTokens];
      pos = new String[numTokens];
      
      reporter.incrCounter(Counts.Words, numTokens);

      String line = value.toString();
      int ind = line.indexOf('/');
      // Without "/" the line is treated as untagged: split on whitespace, and determiner skipping
      // is off.
      if(ind < 0){
          word = line.split("\\s");
          pos = null;
      }
      else {
          TokenArraysLoader.load(value, word, pos);
      }

      for (int i = 0; i < numTokens; ++i) {
	// Now see if we have an "entry" starting from this token.
	String s_inst;
	int j = 0;
      s_inst = "";
	boolean found = false;
	while (i + j < numTokens) {
	  // Determiners are left out of the phrase, so "the" before or inside a match is ignored.
	  if (pos != null && pos[i+j].equals("DT")) {
	    ++j;
	    continue;
	  }
	  
	  if (j > 0)
	    s_inst += " ";
	  s_inst += word[i+j];
	  
	  Trie.PrefixResult res1 = phrasesTrie.isPrefixOfAnEntry(s_inst);
	  if (res1 == Trie.PrefixResult.NOT_A_PREFIX) {
	    break;
         } else if (res1 == Trie.PrefixResult.PREFIX_AND_CONTAINED) {
	    found = true;
	    break;
	  }

	  ++j;
	}

	if (found) {
	  String suff = "";
	  // j is the offset of the last matched token. A full match spans token 0 to the last, e.g. 3
	  // tokens, i=0, j=2.
	  if (i == 0 && i + j == numTokens - 1)
	    suff = "\tFULL MATCH";
	  match.set(value.toString() + suff);
	  output.collect(match, nil);
	  // At most one output per line, for the first start index that matches.
	  return;
	}
      }
    }
  }
  
  static int printUsage() {
    System.out.println("TokenGrep <input> <output> <instancesQueriesFile> <fieldNum>");
    ToolRunner.printGenericCommandUsage(System.out);
    return -1;
  }
  
  public int run(String[] args) throws Exception {
    JobConf conf = new JobConf(getConf(), TokenGrep.class);
    if (args.length != 4) 
      return printUsage();
    conf.setJobName("tokenGrep");

    FileInputFormat.setInputPaths(conf, args[0]);
	conf.set("tokenGrep.field", args[3]);
    DistributedCache.addCacheFile(new Path(args[2]).toUri(),conf);
    conf.setMapperClass(MapClass.class);
    conf.setNumReduceTasks(0);
    FileOutputFormat.setOutputPath(conf, new Path(args[1]));
    conf.setOutputKeyClass(Text.class);
    conf.setOutputValueClass(Text.class);
    
    JobClient.runJob(conf);
    return 0;
  }
  
  public static void main(String[] args) throws Exception {
    int res = ToolRunner.run(new Configuration(), new TokenGrep(), args);
    System.exit(res);
  }

}
