/*
 * Runs a Hadoop job over dependency-parsed sentences, each line holding token/pos/head/dependency
 * items and a tab-separated sentence frequency. The mapper links heads and children per sentence
 * and finds multiword units: phrases found in a trie loaded from the first distributed-cache file,
 * or runs whose POS first letters match the adjective-noun pattern. For each unit it emits every
 * dependency edge that crosses the unit's boundary, with the frequency as value, and SumReducer
 * adds the frequencies per edge key. run must cache the unit file before the optional verb file,
 * because configure reads them by position.
 */
package edu.cmu.ml.rtw.users.ppt.brain;

import edu.cmu.ml.rtw.time.utils.IoUtil;

import gnu.trove.TIntArrayList;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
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
import org.speedblue.util.Trie;

public class MultiWordUnitDependencyExtractorMR extends Configured implements Tool {
	
	/**
	 * Builds the lookup trie from lines with no tab, numbered from 1 in file order and lowercased
	 * when ignoreCase is set, so lookups must be folded the same way through lowerCaseLookups.
	 */
	public static Trie LoadMultiwordUnits(String mwuFile, boolean ignoreCase) {
		Trie t = new Trie(10000);
		BufferedReader bfr = null;
		try {
			bfr = new BufferedReader(new FileReader(mwuFile));
			String line;
			int mwuNum = 0;
			while ((line = bfr.readLine()) != null) {
				String[] parts = line.split("\t");
				if (parts.length == 1 )
					t.addEntry((ignoreCase)?line.toLowerCase():line, ++mwuNum );
			}	
		}
		catch (Exception e) {
			// A read error is printed and the trie built so far is returned, so a bad file yields
			// fewer or no units rather than a failure.
			e.printStackTrace();
		}
		finally {
			if (bfr != null) {
				try {
					bfr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return t;
	}
	
	public static class DependencyExtractorMapClass extends MapReduceBase 
	implements Mapper<LongWritable, Text, Text, Text> {
		private boolean ignoreCase = false;
		/**
		 * Static so that the static processSingleSentence can read it; only configure sets it, so
		 * the local main0 path looks phrases up as written.
		 */
		private static boolean lowerCaseLookups = false;
		
		//this is basically AN + NN
		private static String adjNounPosPattern = "J[J]*[N]*N";
		//mapping from verb form (present, present participle of it's past forms) to the verb form combination in
		//the input - required for aligning DT and cmpDt
		HashMap<String,String> verbMap = null;
		Trie tr = null; //the trie with the multi-word units 
		
		
		@Override
		public void configure(JobConf job) {
			try {
				if (job.get("ignore_case").equals("true") )
					ignoreCase = true;
				lowerCaseLookups = ignoreCase;
				// Cache files come in the order run added them: index 0 is the unit file, and
				// index 1, if present, is the verb file.
				Path [] localFiles = DistributedCache.getLocalCacheFiles(job);
				String mwuFile = localFiles[0].toString();
				String verbFile = "NONE";
				if (localFiles != null && localFiles.length > 1)
					verbFile = localFiles[1].toString();
				
				if (!verbFile.equals("NONE")) {
					ArrayList<String> verbs = IoUtil.LoadFile(verbFile);
					verbMap = new HashMap<String, String> ();
					for (String vs: verbs) {
						String [] verbForms = vs.split("\\s+");
						for (String v: verbForms) {
							// Each form maps to its whole line, so all forms of one verb share one
							// value; a line 'eat ate eats' maps 'ate' to 'eat ate eats'.
							verbMap.put((ignoreCase)?v.toLowerCase():v, (ignoreCase)?vs.toLowerCase(): vs);
						}						
					}
				}
				
				tr = LoadMultiwordUnits(mwuFile, ignoreCase);
			} catch (IOException ioe) {
				System.err.println(ioe.toString());
				throw new RuntimeException(ioe);
			}

		}
		
		/**
		 * Counting variant that the job does not call: emits the sentence frequency, a 1 per
		 * distinct line, and the frequency times the token count.
		 */
		public void map0(LongWritable key, Text value, OutputCollector<Text, Text> output,
				Reporter reporter) throws IOException {
			/*
			 * used for getting count statistics
			 */
			String line = value.toString();
			String [] parts = line.split("\t");
			int cnt = Integer.parseInt(parts[1]);
			// The ceiling of a value in [0,50) spreads word counts over keys such as
			// WORD_COUNT_17.0, so those keys' totals must be added together afterwards.
			double binNum = Math.ceil(Math.random() * 50);
			output.collect(new Text("SENTENCE_COUNT"),new Text(parts[1]));
			output.collect(new Text("UNIQ_SENTENCE_COUNT"),new Text("1"));
			output.collect(new Text("WORD_COUNT_"+binNum),
					new Text(""+(cnt * parts[0].split("\\s+").length)));
		}
		
		//for each MWU in the sentence - emit its dependency relations
		public void map(LongWritable key,
				Text value,
				OutputCollector<Text, Text> output,
				Reporter reporter) throws IOException {
			String line = value.toString();
			processSingleSentence(line, tr, output);
		}
		
		//assumes that the sentence is in a particular format
		public static void processSingleSentence (String line, 
				Trie tr,
				OutputCollector<Text, Text> output) throws IOException {
			/*
			 * Input line: <token/pos/headIdx/depModifier ...>\t<sentence frequency>
			 * MWUs are either token sequences found in the trie or
			 * adjective noun chunks / noun noun compounds
			 */
			String [] parts = line.split("\t");
			
			ArrayList<AnnotatedToken> tokList = new ArrayList<AnnotatedToken>();
			// The ROOT sentinel at index 0 lets a head index from the input point straight into
			// tokList, and its head of -1 keeps it out of every child list.
			tokList.add(new AnnotatedToken("ROOT/ROOT/-1/ROOT"));
			String [] parsedToks = parts[0].split(" ");
			for (int pti = 0; pti < parsedToks.length; pti++) {
				AnnotatedToken at = new AnnotatedToken(parsedToks[pti]);
				tokList.add(at);
			}
			int totalToks = parsedToks.length;
			
			// Fills each token's child list from the head indices; a head index outside
			// 0..totalToks throws here.
			for (int ti = 0; ti <= totalToks; ti++) {
				if (tokList.get(ti).headIdx >= 0) {
					AnnotatedToken at = tokList.get(ti);
					AnnotatedToken head = tokList.get(at.headIdx);
					head.childIndices.add(ti);				
				}
			}
			
			/*
			match the token sequence in the trie
			if there is a successful match then get all
			the MWUs that have been matched and then find
			their dependency parses
			*/
			for (int startTokIdx = 1; startTokIdx <= totalToks; startTokIdx++) {
				// Each start position extends its span one token at a time; the buffers hold the
				// phrase and the first POS letter of each token in the span.
				StringBuffer tokenBuffer = new StringBuffer();
				StringBuffer posBuffer = new StringBuffer();
				boolean isAdjNounMWUCandidate = false;
				for (int endTokIdx = startTokIdx; endTokIdx <= totalToks; endTokIdx++) {
					tokenBuffer.append(" ");
					tokenBuffer.append(tokList.get(endTokIdx).token);
					char posFirstChar = tokList.get(endTokIdx).pos.charAt(0);
					posBuffer.append(posFirstChar);
					String posBufferStr = posBuffer.toString().trim();
					// The span has just stopped matching, so the previous, longest matching span
					// is emitted. Example: red/JJ car/NN drove/VBD from start 1 gives J (no
					// match), JN (match, flag set), then JNV (no match), so tokens 1..2 are
					// emitted.
					if (isAdjNounMWUCandidate && !posBufferStr.matches(adjNounPosPattern) ) {
						processSingleMWU(tokList, parts[1], startTokIdx, endTokIdx-1, output);
						isAdjNounMWUCandidate = false;
					}
					
					String phrase = tokenBuffer.toString().trim();
					// A trie hit is emitted at once and clears the flag, so a span that is also an
					// adjective-noun run is not emitted again at this end; a longer matching span
					// can still set the flag again.
					if (tr.getEntry(lowerCaseLookups ? phrase.toLowerCase() : phrase) != -1) {
						processSingleMWU(tokList, parts[1], startTokIdx, endTokIdx, output);
						isAdjNounMWUCandidate = false;
					}
					else if (posBufferStr.matches(adjNounPosPattern)) {
						isAdjNounMWUCandidate = true;
					}

				}
				// A run that still matches at the last token is emitted here, ending at the
				// sentence end.
				if (isAdjNounMWUCandidate) {
					//process until the end of the string
					processSingleMWU(tokList, parts[1], startTokIdx, totalToks, output);
					isAdjNounMWUCandidate = false;
				}

			}
			
		}
		
		/**
		 * Emits the boundary edges of the tokens startTokIdx..endTokIdx, inclusive, as tokList
		 * indices; with a null collector, as in main0, the same records are printed.
		 */
		public static void processSingleMWU(ArrayList<AnnotatedToken> tokList,
				String sentFreq,
				int startTokIdx, 
				int endTokIdx,
				OutputCollector<Text, Text> output)  throws IOException {
			StringBuffer tokenPosBuffer = new StringBuffer();
			for (int ti = startTokIdx; ti <= endTokIdx; ti++) {
				AnnotatedToken at = tokList.get(ti);
				tokenPosBuffer.append(" ");
				tokenPosBuffer.append(tokList.get(ti).token + "/" + tokList.get(ti).pos);
				
			}
			String tokenPosBufferStr = tokenPosBuffer.toString().trim();


			for (int ti = startTokIdx; ti <= endTokIdx; ti++) {
				AnnotatedToken at = tokList.get(ti);

				//query for children
				for (int ci = 0; ci < at.childIndices.size(); ci++) {
					int childIdx = at.childIndices.get(ci);
					// Only children outside the span are reported; edges inside the unit are
					// dropped.
					if (childIdx < startTokIdx || childIdx > endTokIdx) {
						AnnotatedToken child = tokList.get(childIdx);
						// Type 3 key: 3, the token's 1-based position in the unit, the unit as
						// token/pos pairs, then the outside child and its dependency label; the
						// value is the sentence frequency, which SumReducer sums.
						if (output != null)
							output.collect(new Text("3" + "\t" + (ti - startTokIdx + 1) + "\t" + tokenPosBufferStr +
									"\t" + child.token + "/" + child.pos + "\t" + child.depModifier),
									new Text(sentFreq));
						else 
							System.out.println("3" + "\t" + (ti - startTokIdx + 1) + "\t" + tokenPosBufferStr +
									"\t" + child.token + "/" + child.pos + "\t" + child.depModifier);
						
					}
				}

				//query for head
				if (at.headIdx < startTokIdx || at.headIdx > endTokIdx ) {
					// Type 4 key: the outside head comes before the unit and the label is the
					// token's own; a token headed by index 0 gets the ROOT/ROOT sentinel as head.
					AnnotatedToken head = tokList.get(at.headIdx);
					if (output != null)
					output.collect(new Text("4" + "\t" + (ti - startTokIdx + 1) + "\t" + head.token + "/" + head.pos +
							"\t" + tokenPosBufferStr + "\t" + at.depModifier),
							new Text(sentFreq));
					else 
						System.out.println("4" + "\t" + (ti - startTokIdx + 1) + "\t" + head.token + "/" + head.pos +
								"\t" + tokenPosBufferStr + "\t" + at.depModifier);
				}

			}

		}

		/**
		 * Splits one parsed item on '/' and takes the fields by position, so a slash inside the
		 * token shifts the fields after it; processSingleSentence fills childIndices afterwards.
		 */
		public static class AnnotatedToken {
			public String token;
			public String pos;
			public int headIdx;
			public String depModifier;
		
			public TIntArrayList childIndices;
			public AnnotatedToken(String parsedToken) {
				String [] fields = parsedToken.split("/");
				token = fields[0];
				pos = fields[1];
				headIdx = Integer.parseInt(fields[2]);
				depModifier = fields[3];
				childIndices = new TIntArrayList();
			}

			public String GetString() {
				return token + "\t"+ pos +"\t" + headIdx + "\t" + depModifier;
			}
			
		}
		
	}

	public static class SumReducer extends MapReduceBase 
	implements Reducer<Text, Text, Text, Text> {
		Text result = new Text();
		@Override
		public void configure(JobConf job) {
			try {
				Path [] localFiles = DistributedCache.getLocalCacheFiles(job);
				String mwuFile = localFiles[0].toString();
	
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		
		public void reduce(Text key, Iterator<Text> values,
				OutputCollector<Text, Text> output, Reporter reporter)
		throws IOException {
			int sum = 0;
			while (values.hasNext()) {
				String s = values.next().toString().trim();
				try {
					// Values that are not integers are skipped and add nothing.
					sum += Integer.parseInt(s);
				} catch(NumberFormatException e) {}
			}
			result.set(sum+"");
			output.collect(new Text(key.toString()), result);
		}
	}
	
	/**
	 * Arguments: verb file or NONE, unit file, input pattern, output path. Case folding is written
	 * into the job as false, so the mapper matches phrases as written.
	 */
	public int run(String[] args) throws Exception {

		String verbFile = args[0];
		String mwuFile = args[1];
		String inputPattern = args[2];
		String outputPath = args[3];
		String ignoreCase = "false";
		JobConf conf = new JobConf(getConf(), MultiWordUnitDependencyExtractorMR.class);
				
		DistributedCache.addCacheFile(new URI(mwuFile), conf);
		// With NONE only the unit file is cached, and the mapper then builds no verb map.
		if (!verbFile.equals("NONE"))
			DistributedCache.addCacheFile(new URI(verbFile), conf);
		
		conf.setJobName("depParseExtractMWU");

		conf.setOutputKeyClass(Text.class);
		conf.setOutputValueClass(Text.class);

		conf.setMapperClass(DependencyExtractorMapClass.class);

		conf.setReducerClass(SumReducer.class);		
		conf.setNumMapTasks(50);
		conf.setNumReduceTasks(50);
		
		// Lets the job finish when at most 1 percent of map tasks fail.
		conf.setMaxMapTaskFailuresPercent(1);
		conf.set("multiword_unit_file", mwuFile);
		conf.set("ignore_case", ignoreCase);
		FileInputFormat.setInputPaths(conf, inputPattern);
		FileOutputFormat.setOutputPath(conf, new Path(outputPath));

		JobClient.runJob(conf);
		return 0;
	}

	public static void main(String[] args) throws Exception {
		int res = ToolRunner.run(new Configuration(), new MultiWordUnitDependencyExtractorMR(), args);
		System.exit(res);
	}
	/**
	 * Local path: loads the unit file without case folding and sends each line of the parse file
	 * through processSingleSentence with a null collector, so the records go to standard output.
	 */
	public static void main0(String[] args) throws Exception {
		//args[0] --> MWU input file
		//args[1] --> Dep Parse input file
		Trie tr = LoadMultiwordUnits(args[0], false);
		try {
			BufferedReader bfr = new BufferedReader(new FileReader(args[1]));
			String line;
			while ((line = bfr.readLine()) != null) {
				DependencyExtractorMapClass.processSingleSentence(line, tr, null);
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}
	
}
