package edu.cmu.ml.rtw.users.ppt.brain;

import edu.cmu.ml.rtw.time.utils.ConfigReader;
import edu.cmu.ml.rtw.util.Pair;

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

/**
 * Hadoop job that counts, for each word in the list, the context patterns around it in tagged
 * sentences, and keeps patterns seen more than five times.
 */
public class SimpleAllPairsExtractorMR extends Configured implements Tool {

    // Read in the file that has been provided
    public static TObjectIntHashMap LoadWordList(String nounFile, boolean ignoreCase) {
    
        // Returns a map from word to id. A line without tabs gets the next running id (1, 2, ...),
        // a line "id<TAB>word" uses its own id, and lines with more fields are skipped. The
        // running counter only advances on single-column lines, so mixing both forms can give two
        // words the same id. A line whose id is not a number is printed and skipped; a read
        // error fails the load.
        TObjectIntHashMap nounMap = new TObjectIntHashMap ();

        // create the file handle
        int nounNum = 0;
        BufferedReader bfr = null;
        try {
            bfr = new BufferedReader (new FileReader(nounFile));
            String line;
            while ((line = bfr.readLine()) != null) {
                String[] parts = line.split("\t");
                if (parts.length == 1) {
                    // An empty line splits to one empty part, so it also takes an id.
                    nounMap.put(ignoreCase ? line.toLowerCase() : line, ++nounNum);
                } else if (parts.length == 2) {
                    try {
                        nounMap.put(ignoreCase ? parts[1].toLowerCase() : parts[1], Integer.parseInt(parts[0]));
                    } catch (NumberFormatException nfe) { nfe.printStackTrace(); }
                }
            }
        } catch (Exception e) { throw new RuntimeException("Could not load word list " + nounFile, e); }
        finally {
            if (bfr != null) {
                try { bfr.close(); } catch (IOException e) { e.printStackTrace(); }
            }
        }
    
        return nounMap;
    }

    // ## Sample sentence ## 
    // One way to kick in the immune reaction is to use an adju-vant , a substance that enhances an immune response , such as aluminum .
    public static class SimpleAllPairMapperClass extends MapReduceBase implements
            Mapper<LongWritable, Text, Text, Text> {
    	
    	boolean ignoreCase = false;
		boolean retainPoS = false; // Hard wired for now
		boolean retainCntxDir = false; // Hard wired for now
		int windowSize = 4;
		
		private static final int maxPatternLength = 4;
    	TObjectIntHashMap nounMap = null;
    	
    	/**
    	 * The word list is the first cache file, the only one run() adds. "ignore_case" and
    	 * "window_size" must be set: a missing one throws a runtime exception that the IOException
    	 * handler does not catch.
    	 */
    	@Override
    	public void configure(JobConf job) {
    		try {
				Path[] localFiles = DistributedCache.getLocalCacheFiles(job);
				String nounFile = localFiles[0].toString();
				
				if(job.get("ignore_case").equals("true"))
					ignoreCase = true;
				windowSize = Integer.parseInt(job.get("window_size"));
		        nounMap = LoadWordList(nounFile, ignoreCase);
				
			} catch(IOException ioe) {
				ioe.printStackTrace();
				System.exit(1);
			}
    	}
    	
        /**
         * Only the first tab-separated field, the tagged sentence, is used. Each token found in
         * the word list emits "left<TAB>word<TAB>right" with count 1, and left or right is empty
         * for one-sided patterns.
         */
        public void map(LongWritable key, Text value,
                OutputCollector<Text, Text> output, Reporter reporter)
                throws IOException {
            
        	String line = value.toString(); //The line should have PoS tagged text.
        	
        	// split into token-PoS pairs
        	String[] parts = line.split("\t", -1);
        	// Splitting with -1 keeps a leading empty token when the sentence starts with
        	// whitespace.
        	String[] toks = parts[0].split("\\s+", -1);
        	
        	// Strip PoS tags and get tokens
        	for(int ti=0; ti < toks.length ; ti++) {
        		toks[ti] = GetToken(toks[ti]);
        		// Folding uses the same flag as LoadWordList, so tokens and list entries are
        		// compared in the same case.
        		if(ignoreCase)
        			toks[ti] = toks[ti].toLowerCase();
        	}

        	// extract patterns for each noun
        	for(int ti=0; ti < toks.length ; ti++) {
        		String token = toks[ti];        		
        		if(!nounMap.containsKey(token))
        			continue;

        		ArrayList<Pair<String, String>> wordCntx = ExtractContextPatterns(toks, ti);
        		for(Pair<String, String> p : wordCntx)
        			if(p != null && p.getLeft() != null && p.getRight() != null)
            			output.collect(new Text(p.getLeft() + "\t" + token + "\t"+ p.getRight()), new Text("1"));        			       			
        	}
        }
        
        /**
         * Drops the last three slash-separated fields and joins the rest with no separator. For
         * example, "fox/NN/B-NP/O" gives "fox" and "a/b/NN/X/Y" gives "ab". A token with fewer
         * than four fields (at most two slashes) becomes empty.
         */
        private String GetToken(String taggedToken) {
        	
        	String[] parts = taggedToken.split("/", -1);
        	StringBuffer sb = new StringBuffer();
        	for(int i=0; i < parts.length - 3 ; i++)
        		sb.append(parts[i]);
        	return sb.toString().trim();
        }
        
        // extracts the contexts, including patterns in which the target token is 
    	// corrupted on both sides. These corrupted patterns MUST always contain a 
    	// token (non-empty) on one side. 
    	private static ArrayList<Pair<String, String>> ExtractContextPatterns(String[] toks, int tokIdx) {
    			
    		// Up to maxPatternLength tokens per side, clipped at sentence ends. Example: in "The
    		// fox jumped over the yellow fence ." with target "jumped", the left patterns are
    		// "fox" and "The fox", and the right patterns run from "over" up to "over the yellow
    		// fence". The two-sided pairs with total length <= 4 are fox|over, fox|over the,
    		// fox|over the yellow, The fox|over and The fox|over the, which makes 11 patterns in
    		// all.
    		ArrayList<Pair<String, String>> pats = new  ArrayList<Pair<String, String>>();
    		int numToks = toks.length; // number of tokens in a sentence.
    	    	
    		int startIdx = Math.max(tokIdx - maxPatternLength, 0);
    		int endIdx = Math.min(tokIdx + maxPatternLength, toks.length - 1);
    		
    		TIntObjectHashMap leftCntx = new TIntObjectHashMap();
	        TIntObjectHashMap rightCntx = new TIntObjectHashMap();
    		
    		// First the left context
	        int currNumToks = 0;
    		String leftPat = "";
    		for(int ti = tokIdx - 1; ti >= startIdx; ti--) {
    			currNumToks++;
    			// Prepending keeps sentence order as the pattern grows leftward.
    			leftPat = toks[ti] + " " + leftPat;
    			
    			String newLeftPat = leftPat.trim();
    			// Keyed by token count so the pairing loop can cap the combined left and right
    			// length.
    			leftCntx.put(currNumToks, newLeftPat);
    			pats.add(new Pair<String, String>(newLeftPat, ""));
    		}
    		
    		// Now the right context
    		StringBuffer sb = new StringBuffer();
    		currNumToks = 0;
    		for(int rti = tokIdx + 1; rti <= endIdx; rti++) {
    			currNumToks++; 
    			sb.append(" " + toks[rti]);
    			
    			String newRightPat = sb.toString().trim();
    			rightCntx.put(currNumToks, newRightPat);
    			pats.add(new Pair<String, String>("", newRightPat));
    		}
    		    		
    		// Now for the corrupted patterns
        	TIntObjectIterator leftCntxIter = leftCntx.iterator();
        	// Hash iteration order is unspecified, so the order of pats varies; the mapper output
        	// does not depend on it.
        	while(leftCntxIter.hasNext()) {
        		leftCntxIter.advance();
        		int leftNumToks = leftCntxIter.key();
        		String leftPattern = (String) leftCntxIter.value();
        		
        		// For each element, find a corresponding key in right context (leftNumToks + rightNumToks <= 4)
        		for(int rl = 1; rl + leftNumToks <= maxPatternLength; rl++) {
        			if(rightCntx.containsKey(rl))
        				pats.add(new Pair<String, String>(leftPattern, (String)rightCntx.get(rl)));
        		}
        	}
        	
        	return pats;
    	}
    	
    	/**
    	 * Prints the patterns for a fixed untagged sentence, treating every token as a target,
    	 * with no tag stripping or case folding.
    	 */
    	public static void SamppleTest() {
    		String inpStr = "The fox jumped over the yellow fence .";
    		String[] toks = inpStr.split("\\s+", -1);
    		
    		for(int ti=0; ti < toks.length ; ti++) {
        		ArrayList<Pair<String, String>> wordCntx = ExtractContextPatterns(toks, ti);
        		for(Pair<String, String> p : wordCntx)
        			if(p != null && p.getLeft() != null && p.getRight() != null)
        				System.out.println(p.getLeft() + "\t-##-\t" + toks[ti] + "\t-##-\t" + p.getRight());
        	}    		
    	}   	
    }
    
    /**
     * Must not be used as a combiner, because the cut at 5 would drop partial counts that could
     * pass the threshold once summed.
     */
    public static class SimpleAllPairSumReducer extends MapReduceBase implements
            Reducer<Text, Text, Text, Text> {

        Text result = new Text();

        public void reduce(Text key, Iterator<Text> values,
                OutputCollector<Text, Text> output, Reporter reporter)
                throws IOException {

            int sum = 0;
            while (values.hasNext()) {
            	String s = values.next().toString().trim();                
                
                try {
                	// Values that are not integers are ignored.
                	sum += Integer.parseInt(s);
				} catch (NumberFormatException e) {}                
            }
            
            // Only patterns seen at least six times are written.
            if(sum > 5) {
            	result.set(sum + "");
            	output.collect(new Text(key.toString()), result);                
            }
        }
    }

    /**
     * Reads noun_file, window_size, ignore_case, input_pattern and output_path from the config.
     */
    public int run(String[] args) throws Exception {

    	Hashtable<String, String> config = ConfigReader.read_config(args);
    	JobConf conf = new JobConf(getConf(), SimpleAllPairsExtractorMR.class);
    	
    	//Setup distributed cache with the provided file
    	//Add the word model
    	String wordFile = config.get("noun_file");
    	DistributedCache.addCacheFile(new URI(wordFile), conf);
    	
        conf.setJobName("SimpleAllPairsContextExtractor");

        conf.setOutputKeyClass(Text.class);
        conf.setOutputValueClass(Text.class);
        conf.setMapperClass(SimpleAllPairMapperClass.class);
        conf.setReducerClass(SimpleAllPairSumReducer.class);
        // The map count is only a hint; the input splits decide the real number.
        conf.setNumMapTasks(50);
        conf.setNumReduceTasks(50);
        // The job still succeeds if up to 1% of map tasks fail.
        conf.setMaxMapTaskFailuresPercent(1);
        
        conf.set("window_size", config.get("window_size"));
        conf.set("ignore_case", config.get("ignore_case"));

        FileInputFormat.setInputPaths(conf, config.get("input_pattern"));
        FileOutputFormat.setOutputPath(conf, new Path(config.get("output_path")));

        JobClient.runJob(conf);
        return 0;
    }

    public static void main(String[] args) throws Exception {
        ToolRunner.run(new Configuration(), new SimpleAllPairsExtractorMR(), args);
    }

}
