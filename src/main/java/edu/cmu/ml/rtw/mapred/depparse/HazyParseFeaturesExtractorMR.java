/*
 * Runs a Hadoop job that counts how phrases from a lexicon attach to the rest of a dependency
 * parse. run ships the lexicon file through the distributed cache, and each mapper's configure
 * loads it into a Trie. map turns every non-blank parsed sentence into tab-joined keys with value
 * 1, one key for each dependency edge that crosses the boundary of a matched phrase. SumReducer
 * adds the counts per key and keeps only keys whose total exceeds kReduceOutputThreshold.
 */
package edu.cmu.ml.rtw.mapred.depparse;

import edu.cmu.ml.rtw.mapred.preprocess.HazyParseFileInputFormat;
import edu.cmu.ml.rtw.mapred.preprocess.HazyParseRecord;
import edu.cmu.ml.rtw.mapred.preprocess.WritableHazyParseRecord;
import edu.cmu.ml.rtw.time.utils.ConfigReader;
import edu.cmu.ml.rtw.time.utils.Defaults;
import edu.cmu.ml.rtw.time.utils.MessagePrinter;
import edu.cmu.ml.rtw.users.ppt.brain.MultiWordUnitDependencyExtractorMR;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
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
import org.speedblue.util.Trie;

public class HazyParseFeaturesExtractorMR extends Configured implements Tool {
	/**
	 * Exclusive lower bound on a key's total before SumReducer writes it. With 1, a key emitted
	 * only once is dropped.
	 */
	private static int kReduceOutputThreshold = 1;
	
	public static class HazyParseFeatureExtractorMapClass
	extends MapReduceBase
	implements Mapper<LongWritable, WritableHazyParseRecord, Text, Text>  {
		public static final Log LOG = LogFactory.getLog(HazyParseFeatureExtractorMapClass.class);
		boolean stemVerbs = false;
		boolean ignoreCase = false;
		boolean extractHeadOnly = false;
		Trie tr = null;
		/**
		 * Static, so one value is shared by every mapper instance in the JVM. configure copies
		 * ignoreCase into it, and the static processSingleSentence reads it to decide whether
		 * phrases are lowercased before lookup. It must match the case folding LoadLexicalUnits
		 * applied, or lookups miss.
		 */
		private static boolean lowerCaseLookups = false;

		@Override		
		public void configure(JobConf job) {
			stemVerbs = Boolean.parseBoolean(job.get("stem_verbs"));
			ignoreCase= Boolean.parseBoolean(job.get("ignore_case"));
			lowerCaseLookups = ignoreCase;
			extractHeadOnly = Boolean.parseBoolean(job.get("extract_head_only"));
			try {
				Path [] localFiles = DistributedCache.getLocalCacheFiles(job);
				String lexicalUnitsFile = localFiles[0].toString();
				tr = HazyParseFeaturesExtractorMR.LoadLexicalUnits(lexicalUnitsFile, ignoreCase);
			} catch (IOException ioe) {
				MessagePrinter.PrintAndDie(ioe.toString());
			}
		}
		
		public void map(LongWritable key, WritableHazyParseRecord value, OutputCollector<Text, Text> output, Reporter reporter) throws IOException {
			HazyParseRecord hpr = value.getRecord();
			String record = hpr.toString();
			
			if  (record.trim().length() == 0) {
				return;
			}
	
			// The appended tab and "1" become parts[1] in processSingleSentence, which passes it
			// on as the value of every emitted key, so each sentence counts once.
			HazyParseFeaturesExtractorMR.HazyParseFeatureExtractorMapClass.processSingleSentence(record + "\t" + "1", tr, output);
		}

		
		/**
		 * Builds a token list with a synthetic ROOT at index 0, so that each token's headIdx
		 * indexes tokList directly. It then records each token's children and tries every
		 * contiguous span of real tokens against the trie. With n tokens this makes n(n+1)/2
		 * lookups; for n = 3 the spans are 1-1, 1-2, 1-3, 2-2, 2-3 and 3-3.
		 */
		public static void processSingleSentence(String line, Trie tr, OutputCollector<Text, Text> output) throws IOException  {
			String[] parts = line.split("\t");
			MultiWordUnitDependencyExtractorMR.DependencyExtractorMapClass.AnnotatedToken at;
			
			ArrayList<MultiWordUnitDependencyExtractorMR.DependencyExtractorMapClass.AnnotatedToken> tokList = new ArrayList<MultiWordUnitDependencyExtractorMR.DependencyExtractorMapClass.AnnotatedToken> ();
			
			tokList.add (new MultiWordUnitDependencyExtractorMR.DependencyExtractorMapClass.AnnotatedToken("ROOT/ROOT/-1/ROOT"));
			
			String[] parsedToks = parts[0].split(" ");
			
			for (int pti = 0 ; pti < parsedToks.length ; pti++) {
				at = new MultiWordUnitDependencyExtractorMR.DependencyExtractorMapClass.AnnotatedToken(parsedToks[pti]);
				tokList.add (at);
			}
			int totalToks = parsedToks.length;
			
			//Calculate the children 
			for (int ti = 0; ti <= totalToks; ti++) {
				if (tokList.get(ti).headIdx >= 0) {
					at = tokList.get(ti);
					MultiWordUnitDependencyExtractorMR.DependencyExtractorMapClass.AnnotatedToken head = tokList.get(at.headIdx);
					head.childIndices.add (ti);
				}
			}
			
			//At this point, we basically have a dependency parse. But we can have dependency structures which may not span
			//a valid multiword unit, such as
			
			/*
				The/DT/1/det
				small/JJ/4/amod
				crimson/JJ/4/amod
				book/NN/4/det
				20/CD/8 = HEAD comp/nn
				Newark/NNP/8 = HEAD comp/nn
				,/,/5/nn
				New/NNP/12/comp/nn
				Jersey/NNP/12/comp/nn
				25/CD/13/comp/nn
				ounce/NN/4/nsubj
				strawberries/NNS/6/prep/prep_of
				was/VBD/0/dep
				thought/VBD/16/comp
				to/TO/17/aux
				be/VBD/16/xcomp/VP
				very/RB/19/advmod
				significant/JJ/17/xcomp/VP				
			*/
		
			//On this data structure, we first look for candidate children and parents using the standard tokenization.
			//This is accomplished using the code below wherein we look for a valid phrase range over which we should be
			//interested 
			for (int startTokIdx = 1; startTokIdx <= totalToks; startTokIdx++) {
				StringBuffer tokenBuffer = new StringBuffer();
				StringBuffer posBuffer = new StringBuffer();
				boolean isAdjNounMWUCandidate = false;
				// Grows the span one token at a time and reuses the buffer. Every span length is
				// looked up, not only the longest match, so nested lexicon phrases each produce
				// output.
				for (int endTokIdx = startTokIdx; endTokIdx <= totalToks; endTokIdx++) {
					tokenBuffer.append (" ");
					tokenBuffer.append (tokList.get (endTokIdx).token);
					char posFirstChar = tokList.get (endTokIdx).pos.charAt(0);
					posBuffer.append (posFirstChar);
					posBuffer.toString().trim();
										
					// The phrase is a known lexical unit
					String phrase = tokenBuffer.toString().trim();
					// The code treats -1 from getEntry as no match. The id that LoadLexicalUnits
					// stored is not otherwise used.
					if (tr.getEntry(lowerCaseLookups ? phrase.toLowerCase() : phrase) != -1) {
						HazyParseFeaturesExtractorMR.HazyParseFeatureExtractorMapClass.processSingleMWU (tokList, parts[1], startTokIdx, endTokIdx, output);
					}
				}
			}
		}
		
		/**
		 * Emits the edges crossing the span startTokIdx..endTokIdx. Type 3 marks a child outside
		 * the span that hangs off a span token. Type 4 marks a span token whose head lies outside
		 * the span. Each key then gives that token's 1-based position inside the span, for example
		 * index 6 in a span starting at 5 gives 2. With a null output the same strings go to
		 * standard output without the count.
		 */
		public static void processSingleMWU (ArrayList<MultiWordUnitDependencyExtractorMR.DependencyExtractorMapClass.AnnotatedToken> tokList, String sentFreq, int startTokIdx, int endTokIdx, OutputCollector<Text, Text> output) throws IOException {
			MultiWordUnitDependencyExtractorMR.DependencyExtractorMapClass.AnnotatedToken at;
			StringBuffer tokenPosBuffer = new StringBuffer();
			
			for (int ti = startTokIdx; ti <= endTokIdx; ti++) {
				at = tokList.get(ti);
				tokenPosBuffer.append (" ");
				tokenPosBuffer.append (tokList.get(ti).token + "/" + tokList.get(ti).pos);
			}
			
			String tokenPosBufferStr = tokenPosBuffer.toString().trim();
			
			for (int ti = startTokIdx; ti <= endTokIdx; ti++) {
				at = tokList.get(ti);
				for (int ci = 0 ; ci < at.childIndices.size(); ci++) {
					int childIdx = at.childIndices.get(ci);
					if (childIdx < startTokIdx || childIdx > endTokIdx) {
						MultiWordUnitDependencyExtractorMR.DependencyExtractorMapClass.AnnotatedToken child = tokList.get (childIdx);
						if (output != null) {
							output.collect(new Text("3\t" + (ti-startTokIdx+1) + "\t" + tokenPosBufferStr + "\t" + child.token + "/" + child.pos + "\t" + child.depModifier), new Text(sentFreq));
						} else
							System.out.println ("3\t" + (ti-startTokIdx+1) + "\t" + tokenPosBufferStr + "\t" + child.token + "/" + child.pos + "\t" + child.depModifier);
					}
				}
				
				// Spans start at index 1, so a token headed by the synthetic ROOT at index 0
				// always yields a type-4 key with ROOT as head.
				if (at.headIdx < startTokIdx || at.headIdx > endTokIdx) {
					MultiWordUnitDependencyExtractorMR.DependencyExtractorMapClass.AnnotatedToken head = tokList.get (at.headIdx);
					if (output != null) {
						output.collect(new Text("4\t" + (ti-startTokIdx+1) + "\t" + head.token + "/" + head.pos + "\t" + tokenPosBufferStr + "\t" + at.depModifier), new Text(sentFreq));
					} else { 
						System.out.println ("4\t" + (ti-startTokIdx+1) + "\t" + head.token + "/" + head.pos + "\t" + tokenPosBufferStr + "\t" + at.depModifier);
					}
				}
			}
			
		}
	}
	
	public static class SumReducer  extends MapReduceBase implements Reducer<Text, Text, Text, Text> {
		Text result = new Text();
		/**
		 * Values that do not parse as integers are skipped rather than failing the task.
		 */
		public void reduce(Text key, Iterator<Text> values, OutputCollector<Text, Text> output, Reporter reporter) throws IOException {
			int sum = 0;
			while (values.hasNext()) {
				String s = values.next().toString().trim();
				try {
					sum += Integer.parseInt(s);
				} catch(NumberFormatException nfe)  {
					//Ignore
				} 
			}
			
			if (sum > kReduceOutputThreshold) {
				result.set(sum + "");
				output.collect(key,result);
			}	
		}
	}
	
	/**
	 * Stores one phrase per line with ids 1, 2, 3 in file order, lowercased when ignoreCase is
	 * set. Lines with text after a tab are skipped. Because split drops trailing empty strings, a
	 * line like "new york\t" still counts as one part and is stored with its tab. On a read error
	 * the entries loaded so far are returned.
	 */
	public static Trie LoadLexicalUnits (String lexicalUnitsFile, boolean ignoreCase) {
		Trie t = new Trie (10000);
		BufferedReader bfr = null;
		
		try {
			bfr = new BufferedReader (new FileReader (lexicalUnitsFile));
			String line;
			int mwuNum = 0;
			while ((line = bfr.readLine()) != null) {
				String parts[] = line.split("\t");
				if (parts.length == 1) {
					t.addEntry(ignoreCase == true ? line.toLowerCase() : line, ++mwuNum);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (bfr != null) {
				try {
					bfr.close();
				} catch (IOException e) {
					//Ignore
				}
			}
		}
		
		return t;
	}
	
	public int run(String[] args) throws Exception {
		Hashtable config = ConfigReader.read_config(args);
		
		JobConf conf = new JobConf( getConf(), HazyParseFeaturesExtractorMR.class);
		
		String lexicalUnitFile = Defaults.GetValueOrDie(config, "lexical_units_file");

		// configure reads this file back as localFiles[0].
		DistributedCache.addCacheFile( new URI(lexicalUnitFile), conf );
		
		conf.setJobName("HazyParseFeaturesExtraction");

		conf.setInputFormat( HazyParseFileInputFormat.class );

		conf.setOutputKeyClass(Text.class);
		conf.setOutputValueClass(Text.class);

		conf.setMapperClass(HazyParseFeatureExtractorMapClass.class);
		conf.setReducerClass(SumReducer.class);

		conf.setNumMapTasks( Integer.parseInt (Defaults.GetValueOrDie(config, "num_mappers")));
		conf.setNumReduceTasks( Integer.parseInt (Defaults.GetValueOrDie(config, "num_reducers")));
		// Lets up to 1 percent of map tasks fail without failing the whole job.
		conf.setMaxMapTaskFailuresPercent ( 1);
		
		conf.set("mapred.child.java.opts","-Xmx400M");
		
		DistributedCache.addFileToClassPath(new Path(conf.get("edu.cmu.ml.rtw.mapred.libDir", "/user/exampleuser/lib") + "/semafor-semantic-parser.jar"), conf);
	
		String inputPaths = Defaults.GetValueOrDie (config, "input_path"); 
	
		FileInputFormat.setInputPaths( conf, inputPaths );
			
		String outputFile = Defaults.GetValueOrDie (config, "output_path"); 

		FileOutputFormat.setOutputPath( conf, new Path( outputFile));
		
		conf.set("extract_head_only", Defaults.GetValueOrDie (config, "extract_head_only"));
		conf.set("stem_verbs", Defaults.GetValueOrDie (config, "stem_verbs"));
		conf.set("ignore_case", Defaults.GetValueOrDie (config, "ignore_case"));
		conf.set("lexical_units_file", lexicalUnitFile);
		
		JobClient.runJob(conf);
		
		return 0;
	}
	
	public static void main( String[] args ) throws Exception{
		int res = ToolRunner.run(new Configuration(), new HazyParseFeaturesExtractorMR(), args);
		System.exit(res);
	}
}
