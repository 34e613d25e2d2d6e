/*
 * Runs a Hadoop job that totals a count over (noun, context) pairs drawn from tagged sentences.
 * Each mapper loads a word list from the distributed cache and reads lines of the form "word/tag
 * sentence<TAB>count". It passes the rebuilt sentence to PairExtractor, keeps pairs where either
 * side is a listed word, and emits "noun<TAB>context" with the line's count. SumReducer adds the
 * counts per key. run builds the job from key=value settings and ships the word list, which
 * configure reads as the first cached file.
 */
package edu.cmu.ml.rtw.users.ppt.brain;

import edu.cmu.ml.rtw.mapred.allpairs.PairExtractor;
import edu.cmu.ml.rtw.nlp.NLPUtils;
import edu.cmu.ml.rtw.time.utils.ConfigReader;
import edu.cmu.ml.rtw.util.Pair;

import gnu.trove.TObjectIntHashMap;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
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
import org.apache.hadoop.mapred.Reducer;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class AllPairsExtractorMR extends Configured implements Tool {
  
	/**
	 * One-column lines get ids 1, 2, ... in file order, and only those lines advance the counter.
	 * "id<TAB>word" lines use their own id. Other lines are skipped. A repeated word keeps its
	 * last id. Any read or parse error fails the load.
	 */
	public static TObjectIntHashMap LoadWordList(String nounFile, boolean ignoreCase) {
		TObjectIntHashMap nounMap = new TObjectIntHashMap();
		int nounNum = 0;
		try (BufferedReader bfr = new BufferedReader(new FileReader(nounFile))) {
			String line;
			while ((line = bfr.readLine()) != null) {
					String[] parts = line.split("\t");
					// An empty line splits into one empty field, so it also takes the next id,
					// under the empty word.
					if (parts.length == 1)
						nounMap.put(ignoreCase ? line.toLowerCase() : line, ++nounNum);
					else if (parts.length == 2)
						nounMap.put(ignoreCase ? parts[1].toLowerCase() : parts[1], Integer.parseInt(parts[0]));
			}
		} catch (Exception e) { throw new RuntimeException("Could not load word list " + nounFile, e); }
		return nounMap;
	}
	
  /**
   * Holds per-task settings filled by configure; windowSize starts at 4 but is replaced by the
   * window_size setting.
   */
  public static class ContextStatsMapperClass extends MapReduceBase implements Mapper<LongWritable, Text, Text, Text> {
    boolean ignoreCase = false;
    boolean retainPoS = false;
    boolean retainCntxDir = false;
    int windowSize = 4;
    TObjectIntHashMap nounMap = null;
    PairExtractor pe = null;
    
    /**
     * The ignore_case and window_size settings must be present: a missing one fails with a null
     * pointer or number format error that this handler does not catch. An IOException here ends
     * the JVM.
     */
    public void configure(JobConf job) {
      try {
        Path [] localFiles = DistributedCache.getLocalCacheFiles(job);
        String nounFile = localFiles[0].toString();
        if (job.get("ignore_case").equals("true")) ignoreCase = true;
        windowSize = Integer.parseInt(job.get("window_size"));
        nounMap = LoadWordList(nounFile, ignoreCase);
        pe = new PairExtractor();
      } catch (IOException ioe) { ioe.printStackTrace(); System.exit(1); }
    }
    
    /**
     * Prints to stdout each extracted pair whose context is short enough, without the word-list
     * check that map applies.
     */
    public void extractCatPairs(String taggedSent) {
    	List<Pair<String, String>> cntxNpPairs = pe.extractCategoryPairs(taggedSent);
        for (Pair<String, String> p : cntxNpPairs) {
        	String np = p.getLeft();
            String cntx = p.getRight();
            String[] cntxToks = cntx.split("\\s+", -1);
            if (cntxToks.length > (windowSize + 1))
             	continue;
            System.out.println(np + "\t" + cntx);
        }
    }
    
    public void map(LongWritable key, Text value, OutputCollector<Text, Text> output, Reporter reporter) throws IOException {
      // Rebuilds the extractor if configure did not create it.
      if (pe == null)
    	  pe = new PairExtractor();
      String line = value.toString();
      // parts[1] is the count emitted for every kept pair, so a line with no tab fails once a pair
      // is kept.
      String[] parts = line.split("\t", -1);
      String[] annotatedToks = parts[0].split("\\s+", -1);
      StringBuffer sb = new StringBuffer();
      ArrayList<String> tokens = new ArrayList<String>();
      ArrayList<String> pos = new ArrayList<String>();
      for (int pi = 0; pi < annotatedToks.length; pi++) {
        // Each token must contain a slash, since fields[1] is read below. Only the word before the
        // first slash is lowercased, so "Dogs/NNS" becomes "dogs/NNS".
        String[] fields = annotatedToks[pi].split("/");
        String t = ignoreCase ? fields[0].toLowerCase() : fields[0];
        tokens.add(t);
        if (retainPoS) {
        	if (fields.length > 1)
        		pos.add(fields[1]);
        }
        sb.append(" " + t + "/" + fields[1]);
      }
      String taggedSent = sb.toString().trim();
      List<Pair<String, String>> cntxNpPairs = pe.extractCategoryPairs(taggedSent);
      for (Pair<String, String> p : cntxNpPairs) {
    	  if (p == null || p.getLeft() == null || p.getRight() == null)
    		  continue;
    	  // Lookups use the extractor's strings as they stand, so list entries must match that
    	  // form exactly.
    	  boolean isLeftPresent = nounMap.contains(p.getLeft());
    	  boolean isRightPresent = nounMap.contains(p.getRight());
    	  if (isLeftPresent || isRightPresent) {
        	  String np = p.getLeft();
        	  String cntx = p.getRight();
        	  // The sides are swapped only when the right side alone is listed; if both are
        	  // listed, the left stays the noun.
        	  if (!isLeftPresent && isRightPresent) {
        		  np = p.getRight();
        		  cntx = p.getLeft();
        	  }
        	  // The -1 limit keeps trailing empty tokens in the count. With windowSize 4, contexts
        	  // of up to 5 tokens pass and a 6-token one is dropped.
        	  String[] cntxToks = cntx.split("\\s+", -1);
        	  if (cntxToks.length > (windowSize + 1))
        	  	continue;
        	  output.collect(new Text(np + "\t" + cntx), new Text(parts[1]));
    	  }
      }
    }
  }
  
  /**
   * Values that are not integers add nothing, so "3", "x", "2" give 5; result is reused across
   * calls.
   */
  public static class SumReducer extends MapReduceBase implements Reducer<Text, Text, Text, Text> {
    Text result = new Text();
    
    public void reduce(Text key, Iterator<Text> values, OutputCollector<Text, Text> output, Reporter reporter) throws IOException {
      int sum = 0;
      while (values.hasNext()) {
        String s = values.next().toString().trim();
        try {
          sum += Integer.parseInt(s);
        } catch (NumberFormatException e) { }
      }
      result.set(sum + "");
      output.collect(new Text(key.toString()), result);
    }
  }
  
  /**
   * Needs the settings noun_file, window_size, ignore_case, input_pattern and output_path. The job
   * asks for 50 map and 50 reduce tasks and tolerates up to 1% failed map tasks. runJob blocks
   * until the job ends, so 0 is returned only after it completes.
   */
  public int run(String[] args) throws Exception {
    Hashtable<String, String> config = ConfigReader.read_config(args);
    
    JobConf conf = new JobConf(getConf(), AllPairsExtractorMR.class);
    
    String wordFile = config.get("noun_file");
    DistributedCache.addCacheFile(new URI(wordFile), conf);
    
    conf.setJobName("AllPairsContextExtractor");
    conf.setOutputKeyClass(Text.class);
    conf.setOutputValueClass(Text.class);
    conf.setMapperClass(ContextStatsMapperClass.class);
    conf.setReducerClass(SumReducer.class);
    conf.setNumMapTasks(50);
    conf.setNumReduceTasks(50);
    conf.setMaxMapTaskFailuresPercent(1);
    conf.set("window_size", config.get("window_size"));
    conf.set("ignore_case", config.get("ignore_case"));
    FileInputFormat.setInputPaths(conf, config.get("input_pattern"));
    FileOutputFormat.setOutputPath(conf, new Path(config.get("output_path")));
    JobClient.runJob(conf);
    return 0;
  }
  
  /**
   * Given arguments (the key=value settings run reads), runs the job through ToolRunner. Without
   * them, runs the pair extractor on one fixed sentence and prints the pairs.
   */
  public static void main(String[] args) throws Exception {
	  if (args.length > 0) {
		  ToolRunner.run(new Configuration(), new AllPairsExtractorMR(), args);
		  return;
	  }
	  String inpStr = "My house sold for cheap .";
	  PairExtractor pe = new PairExtractor();
	  // The sentence is tagged first, giving the extractor the same kind of word/tag input that
	  // map passes.
	  for (Pair<String,String> p : pe.extractCategoryPairs(NLPUtils.nlp.tagSentence(inpStr)))
		  System.out.println(">> " + p.getLeft() + " " + p.getRight());
  }
}
