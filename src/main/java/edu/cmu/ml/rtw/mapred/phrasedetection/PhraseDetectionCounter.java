/*
 * Counts, over a corpus of part-of-speech-tagged text, sequences of capitalized chunks joined by
 * short connecting words. Each input line holds space-separated word/TAG tokens. The mapper uses
 * extractInstance to find candidate spans, splits each span into alternating capitalized and
 * lowercase chunks, and emits each window of two to five capitalized chunks with their connectors,
 * with a count of one. The combiner and reducer both sum counts, but only the reducer drops totals
 * of one. run needs exactly an input and an output path.
 */
package edu.cmu.ml.rtw.mapred.phrasedetection;

import edu.cmu.ml.rtw.nlp.Stopwords;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IntWritable;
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
 * A Hadoop map/reduce job that counts phrases made of capitalized chunks joined by
 * function words, keeping those seen more than once.
 */
@SuppressWarnings("deprecation")
public class PhraseDetectionCounter extends Configured implements Tool {
  public static class MapClass extends MapReduceBase implements Mapper<LongWritable, Text, Text, IntWritable> {
    private Text np = new Text();
    private final static IntWritable one = new IntWritable(1);
    /**
     * These are tag suffixes of tokens allowed between capitalized runs inside a span.
     */
    private static final String[] FN_WORDS = {"/IN", "/DT", "/CC", "/POS"};

    public void map(LongWritable key, Text value, OutputCollector<Text, IntWritable> output,
        Reporter reporter) throws IOException 
    {
      String line = value.toString();
      String[] tokens = line.split(" ");
      Stopwords sw = new Stopwords();
      
      // After a span is found, scanning resumes at its end; otherwise it moves on by one token.
      for(int startIndex = 0; startIndex < tokens.length;) {
    	int endIndex = extractInstance(startIndex, tokens);
        if (endIndex > -1) {
        	// DT tokens are skipped. Capitalized tokens build a chunk until a lowercase token
        	// starts a connector chunk, so cands alternates capitalized, connector, capitalized,
        	// and so on, with capitalized chunks at the even indices.
        	List<String> cands = new ArrayList<String>();
        	boolean N = false; //need to know if there is a content word in the phrase
        	String candidate = "";
        	boolean inNP = true;
        	for (int i=startIndex; i<endIndex; i++) {
        		String tag = bareTag(tokens[i]);
        		if (tag.equals("DT"))
        			continue;
        		if (Character.isUpperCase(tokens[i].charAt(0))) {
        			if (inNP)
        				candidate += " " + bareToken(tokens[i]);
        			else {
        				cands.add(candidate.trim());
        				candidate = bareToken(tokens[i]);
        				inNP = true;
        			}
        		} else {
        			if (inNP) {
        				cands.add(candidate.trim());
        				candidate = bareToken(tokens[i]);
        				inNP = false;
        			} else {
        				candidate += " " + bareToken(tokens[i]);
        			}
        		}
        		// The phrase is emitted only if at least one token is not a stopword according to
        		// Stopwords.is.
        		if (!sw.is(bareToken(tokens[i])))
        			N = true;
        	}
        	cands.add(candidate.trim());
        	if (N)
        		for (int i=0; i<cands.size(); i+=2) {
        			if (cands.get(i).equals(""))
        				continue;
        			//2-gram
        			if (i > 0) {
        				np.set(cands.get(i-2)+" "+cands.get(i-1)+" "+cands.get(i));
        				output.collect(np, one);
        			}
        			//3-gram
        			if (i > 2) {
        				np.set(cands.get(i-4)+" "+cands.get(i-3)+" "+
        					   cands.get(i-2)+" "+cands.get(i-1)+" "+cands.get(i));
        				output.collect(np, one);
        			}
        			//4-gram
        			if (i > 4) {
        				np.set(cands.get(i-6)+" "+cands.get(i-5)+" "+cands.get(i-4)+" "+cands.get(i-3)+" "+
        					   cands.get(i-2)+" "+cands.get(i-1)+" "+cands.get(i));
        				output.collect(np, one);
        			}
        			//5-gram
        			if (i > 6) {
        				np.set(cands.get(i-8)+" "+cands.get(i-7)+" "+cands.get(i-6)+" "+cands.get(i-5)+" "+
         					   cands.get(i-4)+" "+cands.get(i-3)+" "+cands.get(i-2)+" "+cands.get(i-1)+" "+
         					   cands.get(i));
         				output.collect(np, one);
        			}
        		}
        }
        if (endIndex > -1)
        	startIndex = endIndex;
        else startIndex++;
      }
    }

	private boolean endsWithOneOf(String token, String[] prefixes) {
		for (String prefix : prefixes)
			if (token.endsWith(prefix))
				return true;
		return false;
	}
	
	/**
	 * Each token must contain '/'; otherwise lastIndexOf returns -1 and substring throws.
	 */
	private String bareToken(String tokenWithPos) {
		return tokenWithPos.substring(0, tokenWithPos.lastIndexOf("/"));
	}
    
	private String bareTag(String tokenWithPos) {
		return tokenWithPos.substring(tokenWithPos.lastIndexOf("/")+1);
	}
	
	private int extractInstance(int startIndex, String[] tokens) throws IOException {
		String candidate = "";
		// Fewer than two tokens remain, for example when startIndex is the last token.
		if (startIndex > tokens.length-2) return -1; //fragment is too short for anything to be there
        int i=startIndex;
        candidate = "";
        i=startIndex;
        // One leading determiner may open a span, but a span counts only if a capitalized token
        // follows.
        if (i<tokens.length && tokens[i].endsWith("/DT")) {
      	  candidate += " "+bareToken(tokens[i]);
      	  i++;
        }
        int lastGoodi=i;
        boolean progressing = false;
        String lastGoodCand = "";
        while (i<tokens.length && tokens[i].length() > 0 && Character.isUpperCase(tokens[i].charAt(0))) {
      	  candidate += " "+bareToken(tokens[i]);
            i++;
            progressing = true;
            lastGoodCand = candidate;
            lastGoodi=i;
        }
        // Each round allows up to three function-word tokens and then needs at least one
        // capitalized token to keep going. The end is lastGoodi, so trailing function words are
        // never part of a span. For "Bank/NNP of/IN the/DT" the span ends right after Bank.
        while (progressing) {
      	  progressing=false;
      	  for (int j=0; j<3 && i<tokens.length && endsWithOneOf(tokens[i], FN_WORDS); j++, i++) 
      		  candidate += " "+bareToken(tokens[i]);
      	  while (i<tokens.length && tokens[i].length() > 0 && Character.isUpperCase(tokens[i].charAt(0))) {
      		  candidate += " "+bareToken(tokens[i]);
      		  i++;
      		  progressing = true;
      		  lastGoodCand = candidate;
      		  lastGoodi = i;
      	  }
        }
        // The result is an exclusive end index, or -1 when no capitalized token was consumed.
        if (lastGoodCand.length() > 0)
      	  return lastGoodi;
        else return -1; 
	}
  }

  
  /**
   * This stage only sums, without a threshold, because a partial count of 1 from one map task may
   * still total more than 1 after reduction.
   */
  public static class Combiner extends MapReduceBase implements Reducer<Text, IntWritable, Text, IntWritable> {
    public void reduce(Text key, Iterator<IntWritable> values,
        OutputCollector<Text, IntWritable> output, Reporter reporter)
        throws IOException {
     int sum = 0;
     while (values.hasNext()) 
       sum += values.next().get();
      output.collect(key, new IntWritable(sum));
    }
  }
  
  public static class Reduce extends MapReduceBase implements Reducer<Text, IntWritable, Text, IntWritable> {
    public void reduce(Text key, Iterator<IntWritable> values,
        OutputCollector<Text, IntWritable> output, Reporter reporter)
        throws IOException {
     int sum = 0;
     while (values.hasNext()) 
       sum += values.next().get();
      // Phrases seen exactly once across the whole input are dropped.
      if (sum > 1)
    	  output.collect(key, new IntWritable(sum));
    }
  }

  static int printUsage() {
    System.out.println("extractCandidates <input> <output>");
    ToolRunner.printGenericCommandUsage(System.out);
    return -1;
  }

  public int run(String[] args) throws Exception {
    JobConf conf = new JobConf(getConf(), PhraseDetectionCounter.class);
    conf.setJobName("phraseDetectionCounter");
    conf.setOutputKeyClass(Text.class);
    conf.setOutputValueClass(IntWritable.class);
    conf.setMapOutputKeyClass(Text.class);
    conf.setMapOutputValueClass(IntWritable.class);
    conf.setMapperClass(MapClass.class);        
    conf.setCombinerClass(Combiner.class);
    conf.setReducerClass(Reduce.class);
    // This sets the heap size of each task JVM.
    conf.set("mapred.child.java.opts", "-Xmx1000M");

    List<String> other_args = new ArrayList<String>();
    for(int i=0; i < args.length; ++i) {
      other_args.add(args[i]);
    }
    
    // ToolRunner has already removed the generic Hadoop options, so exactly the input and output
    // paths must remain.
    if (other_args.size() != 2) {
      System.out.println("ERROR: Wrong number of parameters: " +
                         other_args.size() + " instead of 2.");
      return printUsage();
    }
    
    FileInputFormat.setInputPaths(conf, other_args.get(0));
    FileOutputFormat.setOutputPath(conf, new Path(other_args.get(1)));
        
    // This call blocks until the job finishes.
    JobClient.runJob(conf);
    return 0;
  }
  
  
  public static void main(String[] args) throws Exception {
    int res = ToolRunner.run(new Configuration(), new PhraseDetectionCounter(), args);
    // The exit status is run's result: 0 on success, or -1 after printing usage.
    System.exit(res);
  }

}
