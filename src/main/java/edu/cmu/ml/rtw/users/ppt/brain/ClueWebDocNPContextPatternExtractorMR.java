/*
 * Runs a Hadoop job over web crawl WARC records that counts context patterns around listed nouns.
 * For each document, the mapper extracts text from the HTML reply, splits it into sentences and
 * counts how often each listed noun appears. For nouns seen more than once in that document, it
 * then emits every left, right and combined context within maxPatternLength tokens as
 * "left<TAB>noun<TAB>right" with value 1. The reducer sums these ones into a count per pattern.
 * The word list reaches each mapper through the distributed cache set up in run.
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

import gnu.trove.TIntObjectHashMap;
import gnu.trove.TIntObjectIterator;
import gnu.trove.TObjectIntHashMap;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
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
import org.apache.log4j.Logger;

public class ClueWebDocNPContextPatternExtractorMR extends Configured implements Tool {
	private static final Logger log = Logger.getLogger(ClueWebDocNPContextPatternExtractorMR.class);
	/**
	 * Limits how many tokens one side of a pattern may take, and also the total of a
	 * left-plus-right pair.
	 */
	private static final int maxPatternLength = 4;
  
	/**
	 * One-column lines are numbered 1, 2, ... in file order, "id<TAB>word" lines keep their id,
	 * and a repeated word keeps its last id. Any error fails the load, and the reader is closed in
	 * finally either way.
	 */
	public static TObjectIntHashMap LoadWordList(String nounFile, boolean ignoreCase) {
		TObjectIntHashMap nounMap = new TObjectIntHashMap();
		int nounNum = 0;
		BufferedReader bfr = null;
		try {
			bfr = new BufferedReader(new FileReader(nounFile));
			String line;
			while ((line = bfr.readLine()) != null) {
					String[] parts = line.split("\t");
					if (parts.length == 1)
						nounMap.put(ignoreCase ? line.toLowerCase() : line, ++nounNum);
					else if (parts.length == 2)
						nounMap.put(ignoreCase ? parts[1].toLowerCase() : parts[1], Integer.parseInt(parts[0]));
			}
		} catch (Exception e) { throw new RuntimeException("Could not load word list " + nounFile, e); }
		finally { if (bfr != null) try { bfr.close(); } catch (IOException e) { e.printStackTrace(); } }
		return nounMap;
	}
	
  public static class ClueWebDocNPContextPatternExtractorMapper extends MapReduceBase implements Mapper<LongWritable, WritableWarcRecord, Text, Text> {
    boolean ignoreCase = false;
    boolean retainPoS = false;
    
    /**
     * Static, so the sentence detector is built once when the class loads and is shared by every
     * mapper instance in that JVM.
     */
    public static OpenNLPProcessor nlp = new OpenNLPProcessor();
    protected WARCUtil warcUtil = new WARCUtil();
    protected HTMLUtil htmlUtil = new HTMLUtil();
  	
    TObjectIntHashMap nounMap = null;
    PairExtractor pe = null;
    
    /**
     * Reads the first cached file as the word list; ignore_case and retain_pos must both be set,
     * since a missing one fails with a null pointer error.
     */
    public void configure(JobConf job) {
      try {
        Path [] localFiles = DistributedCache.getLocalCacheFiles(job);
        String nounFile = localFiles[0].toString();
        if (job.get("ignore_case").equals("true")) ignoreCase = true;
        if (job.get("retain_pos").equals("true")) retainPoS = true;
        nounMap = LoadWordList(nounFile, ignoreCase);
        pe = new PairExtractor();
      } catch (IOException ioe) { ioe.printStackTrace(); System.exit(1); }
    }
    
    /**
     * Makes two passes over the document's sentences: the first counts listed nouns and the second
     * emits patterns. Because the count is known before emitting, a noun's first occurrence also
     * produces patterns. Any failure is rethrown with the document id and WARC file path.
     */
    public void mapMeatWord(String docID, WritableWarcRecord value, OutputCollector<Text, Text> output, Reporter reporter) {
        try {
        	TObjectIntHashMap wordCount = new TObjectIntHashMap();
	        String line = warcUtil.getContent(value);
	        // Records with no content produce no output.
	        if (line == null)
	    	  return;
	        String text = htmlUtil.extractTextFromWebReply(line, docID.toString());
	        for (String sent : nlp.detectSentences(text)) {
	        	// Tokens are the whitespace-split pieces of each sentence, matched whole against
	        	// the word list.
	        	String[] taggedToks = sent.split("\\s+", -1);
	        	for (String t : taggedToks) {
	        		String token = t;
	            	token = ignoreCase ? token.toLowerCase() : token;
	            	if (nounMap.contains(token))
	            		wordCount.adjustOrPutValue(token, 1, 1);
	        	}
	        }
	        
	        // Emit context patterns only for listed nouns seen more than once in the document
	        for (String sent : nlp.detectSentences(text)) {
	        	String[] taggedToks = sent.split("\\s+", -1);
	        	for (int ti = 0; ti < taggedToks.length; ti++) {
	        		String token = taggedToks[ti];
	            	token = ignoreCase ? token.toLowerCase() : token;
	            	// Absent keys read as 0, so unlisted tokens and nouns seen only once are both
	            	// skipped.
	            	if (wordCount.get(token) <= 1) {
	            		continue;
	            	}
	            	// Patterns are built from the original tokens, while the key's middle field is
	            	// the possibly lowercased token.
	            	ArrayList<Pair<String,String>> wordCntx = ExtractContextPatterns(taggedToks, ti);
	            	for (Pair<String,String> p : wordCntx) {
	            		if (p == null || p.getLeft() == null || p.getRight() == null)
	            			continue;
	            		// One-sided patterns leave the other field empty, so a left-only key ends
	            		// with a tab.
	            		output.collect(new Text(p.getLeft() + "\t" + token + "\t" + p.getRight()), new Text("1"));
	            	}
	        	}
	        }
        } catch(Exception e) { throw new RuntimeException("In document " + docID + " from file " + value.getRecord().getWarcFilePath(), e); }
	}

    /**
     * Returns every left context, every right context, and each left-right pair within
     * maxPatternLength tokens in total. For toks [a, b, c, N, d, e] and tokIdx 3, left gives "c",
     * "b c", "a b c" and right gives "d", "d e". The pairs are (c, d), (c, d e), (b c, d), (b c, d
     * e) and (a b c, d), ten patterns in all.
     */
    private ArrayList<Pair<String,String>> ExtractContextPatterns(String[] toks, int tokIdx) {
    	ArrayList<Pair<String,String>> pats = new ArrayList<Pair<String,String>>();
    	int numToks = toks.length;
    	// Both bounds are clamped to the array, so a noun near either end gets fewer contexts on
    	// that side.
    	int startIdx = Math.max(tokIdx-maxPatternLength, 0);
    	int endIdx = Math.min(tokIdx+maxPatternLength, toks.length-1);
    	
    	TIntObjectHashMap leftCntx = new TIntObjectHashMap();
    	TIntObjectHashMap rightCntx = new TIntObjectHashMap();
    	int currNumToks = 0;
    	String leftPat = "";
    	// leftCntx keys count tokens taken so far, growing leftward from the noun.
    	for (int ti = tokIdx-1; ti >= startIdx; ti--) {
    		currNumToks++;
    		// Prepending grows the pattern leftward; trim drops the trailing space left from the
    		// first step, so "c " becomes "c".
    		leftPat = toks[ti] + " " + leftPat;
    		String newLeftPat = leftPat.trim();
    		leftCntx.put(currNumToks, newLeftPat);
	    	pats.add(new Pair<String,String>(newLeftPat, ""));
    	}
    	StringBuffer sb = new StringBuffer();
    	currNumToks = 0;
    	for (int ti = tokIdx+1; ti <= endIdx; ti++) {
    		currNumToks++;
    		sb.append(" " + toks[ti]);
    		String newRightPat = sb.toString().trim();
    		rightCntx.put(currNumToks, newRightPat);
    		pats.add(new Pair<String, String>("", newRightPat));
    	}
    	
    	// Combine left and right contexts whose total length stays within maxPatternLength
    	TIntObjectIterator leftCntxIter = leftCntx.iterator();
    	while (leftCntxIter.hasNext()) {
    		leftCntxIter.advance();
    		int leftNumToks = leftCntxIter.key();
    		String leftPattern = (String) leftCntxIter.value();
    		// With leftNumToks 3 only ti 1 passes, since 1 + 3 <= 4.
    		for (int ti = 1; ti+leftNumToks <= maxPatternLength; ti++) {
    			if (rightCntx.containsKey(ti))
    				pats.add(new Pair<String,String>(leftPattern, (String) rightCntx.get(ti)));
    		}
    	}
    	return pats;
	}

	/**
	 * Joins all slash-separated parts except the last, without separators, so "a/b/NN" gives "ab"
	 * and a token with no slash gives an empty string.
	 */
	private String GetToken(String taggedToken) {
		String[] parts = taggedToken.split("/",-1);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < parts.length-1; i++)
			sb.append(parts[i]);
		return sb.toString().trim();
	}
	
	public void map(LongWritable key, WritableWarcRecord value, OutputCollector<Text, Text> output, Reporter reporter) throws IOException {
      if (pe == null)
    	  pe = new PairExtractor();
      // The document id is passed on for text extraction and for the error message.
      String trecID = warcUtil.getDocID(value);
      mapMeatWord(trecID, value, output, reporter);
    }
  }
  
  public static class ClueWebDocNPContextPatternExtractorReducer extends MapReduceBase implements Reducer<Text, Text, Text, Text> {
  	Text result = new Text();
  	
    /**
     * A value that is not an integer prints its trace and ends the task JVM.
     */
    public void reduce(Text key, Iterator<Text> values, OutputCollector<Text, Text> output, Reporter reporter) throws IOException {
      int sum = 0;
      while (values.hasNext()) {
        String s = values.next().toString().trim();
        try {
          sum += Integer.parseInt(s);
        } catch (NumberFormatException e) { e.printStackTrace(); System.exit(1); }
      }
      result.set(sum + "");
      output.collect(new Text(key.toString()), result);
    }
  }
  
  /**
   * Needs the settings noun_file, ignore_case, retain_pos, input_pattern and output_path. 50 map
   * and 50 reduce tasks are requested, and up to 1% of map tasks may fail.
   */
  public int run(String[] args) throws Exception {
    Hashtable<String, String> config = ConfigReader.read_config(args);
    
    JobConf conf = new JobConf(getConf(), ClueWebDocNPContextPatternExtractorMR.class);
    
    String wordFile = config.get("noun_file");
    DistributedCache.addCacheFile(new URI(wordFile), conf);
    
    // Supplies the WritableWarcRecord values the mapper reads.
    conf.setInputFormat(WarcFileInputFormat.class);
    conf.setJobName("ClueWebDocNPContextPatternExtractorMR");
    conf.setMapOutputKeyClass(Text.class);
    conf.setMapOutputValueClass(Text.class);
    conf.setOutputKeyClass(Text.class);
    conf.setOutputValueClass(Text.class);
    conf.setMapperClass(ClueWebDocNPContextPatternExtractorMapper.class);
    conf.setReducerClass(ClueWebDocNPContextPatternExtractorReducer.class);
    conf.setNumMapTasks(50);
    conf.setNumReduceTasks(50);
    conf.setMaxMapTaskFailuresPercent(1);
    
    conf.set("ignore_case", config.get("ignore_case"));
    conf.set("retain_pos", config.get("retain_pos"));
    FileInputFormat.setInputPaths(conf, config.get("input_pattern"));
    FileOutputFormat.setOutputPath(conf, new Path(config.get("output_path")));

    JobClient.runJob(conf);
    return 0;
  }
  
  public static void main(String[] args) throws Exception {
    // The exit code is run's result; a failed job surfaces as an exception from runJob rather than
    // a nonzero code.
    int res = ToolRunner.run(new Configuration(), new ClueWebDocNPContextPatternExtractorMR(), args);
    System.exit(res);
  }
}
