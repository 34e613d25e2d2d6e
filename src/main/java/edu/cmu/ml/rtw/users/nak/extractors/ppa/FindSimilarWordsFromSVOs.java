/*
 * Mines tab-separated subject-verb-object records for words and verbs that occur in the same
 * contexts. The first steps turn each record into a subject line and an object line, either in one
 * pass or with one worker per input file. Later steps give integer ids to words and verbs. The
 * pairwise steps load lines whose first field is a key and whose other fields are its contexts.
 * They compare each pair i<j by intersection size and Jaccard score and print pairs above
 * thresholds. The conservative object step hands batches of joined line pairs to
 * svoSimilarVerbsRunner threads, and each batch writes its own numbered file.
 */
package edu.cmu.ml.rtw.users.nak.extractors.ppa;

import edu.cmu.ml.rtw.users.nak.extractors.ppa.attribute.Preposition;
import edu.cmu.ml.rtw.users.nak.util.PhraseOps;
import edu.cmu.ml.rtw.users.nak.util.SetOps;
import edu.cmu.ml.rtw.util.files.FileUtility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FindSimilarWordsFromSVOs {
	
	// joins two lines into one work item for svoSimilarVerbsRunner
	protected static final String LINESEPERATOR = "SVOSIMLineSep";
	
	
	
	/**
	 * Single-threaded form of the first step. It keeps records with at least four fields, subject
	 * and object of at least 3 chars and at most four words, and a verb of one or two words and at
	 * least 3 chars that Preposition.istoBeVerb rejects. Example: "red car\tdrives\troad\t7"
	 * writes "red car\tdrives\tsubject" and "road\tdrives\tobject".
	 */
	public void emitCollocVerbs() throws IOException{
		String dataset = "/nell/data/svo/hazy_ClueWebParsed_svo_v+prep";
		File[] files = (new File(dataset)).listFiles();
		PrintWriter out = new PrintWriter(new File("/home/researcher/PPA/data/svo_verbs.tsv"));
		int j = 0;
		for(File file: files){
			int i = 0;
			BufferedReader br = new BufferedReader(new FileReader(file));
			String line = null;
			while((line = br.readLine()) != null){
				String[] items = line.split("\t");
				if(items.length < 4)
					continue;
				if(items[0].length() < 3 || items[2].length() < 3)
					continue;
			
				String verb = items[1];
				if(verb.split(" ").length <= 2){
					if(verb.length() < 3) continue;
					if(items[0].split(" ").length <= 4 && items[2].split(" ").length <= 4){
						if(Preposition.istoBeVerb(verb)) continue;
						String subj = items[0] + "\t" + verb + "\tsubject";
						String object = items[2] + "\t" + verb + "\tobject";
						out.println(subj);
						out.println(object);
						// Post-increment means the flush fires on the first record and then after
						// every 500000 records.
						if(i++%500000==0) out.flush();
					}
				}
				
				
			}
			br.close();
			// j is tested before it is incremented, so progress prints after files 1, 11, 21 and
			// so on.
			if(j++%10==0){
				System.err.println("processed files " + j + " /" + files.length);
			}
		}
		out.close();
	}
	
	/**
	 * Worker for processHazyStep1 that handles one input file. It applies the same filters as
	 * emitCollocVerbs plus first-character checks. outPrefix is used as the full output file name.
	 */
	protected class svoSimilarWordsRunner implements Runnable{
		
		protected String fileToProcess;
		protected String outPrefix = "";

		public svoSimilarWordsRunner(String fileToProcess, String outPrefix) {
			this.fileToProcess = fileToProcess;
			this.outPrefix = outPrefix;
		}

		@Override
		public void run() {
			// Try-with-resources closes both streams. Any exception is printed and ends only this
			// task, which leaves a partial output file.
			try(PrintWriter out = new PrintWriter(outPrefix);
					BufferedReader br = new BufferedReader(new FileReader(fileToProcess))){
				int i = 0;
				String line = null;

				while((line = br.readLine()) != null){

					String[] items = line.split("\t");
					if(items.length < 4)
						continue;
					if(items[0].length() < 3 || items[2].length() < 3)
						continue;

					String verb = items[1];

					if(!(verb.split(" ").length <= 2)) continue;
					if(!(verb.length() >= 3)) continue; 
					if(!(items[0].split(" ").length <= 4 && items[2].split(" ").length <= 4)) continue;
					if(!(Character.isLetter(items[0].charAt(0)) && 
							(Character.isLetter(items[2].charAt(0)) || Character.isDigit(items[2].charAt(0))))) continue;
					if(Preposition.istoBeVerb(verb)) continue;
					String subj = items[0] + "\t" + verb + "\tsubject";
					String object = items[2] + "\t" + verb + "\tobject";
					out.println(subj);
					out.println(object);
					if(i++%500000==0) out.flush();	
				}
				out.close();
			}catch(Exception e){
				e.printStackTrace();
			}
		}

	}
	
	/**
	 * Submits one task per input file to a pool of 40 threads, with outputs named 0.tsv, 1.tsv and
	 * so on in listing order. shutdown lets queued tasks finish but does not wait for them, so the
	 * method returns while workers may still be writing.
	 */
	public void processHazyStep1() throws IOException{
		ExecutorService threadPool = Executors.newFixedThreadPool(40);

		String outDir = "/home/researcher/PPA/data/svosimilar/";
		String dataset = "/nell/data/svo/hazy_ClueWebParsed_svo_v+prep";
		File[] files = (new File(dataset)).listFiles();
		int j = 0;
		for(File file: files){
			threadPool.submit(new svoSimilarWordsRunner(file.getAbsolutePath(), outDir + j++ + ".tsv"));			
		}
		threadPool.shutdown();
	}
	
	
	
	/**
	 * Reads step-1 files and numbers the words of rows whose verb is a single token made only of
	 * letters or '@' and starting with a lowercase letter. The word must also contain only letters
	 * or '@', so "new york" is dropped because its space is stripped and the lengths differ.
	 */
	public void processHazyStep2() throws IOException{
		String dataset = "/home/researcher/PPA/data/svosimilar/";
		PrintWriter out2 = new PrintWriter("/home/researcher/PPA/data/_entityToId_svosimilar");
		HashMap<String, Integer> verbsToId = new HashMap<String,Integer>();
		HashMap<String, Integer> entityToId = new HashMap<String,Integer>();

		File[] files = (new File(dataset)).listFiles();
		for(File file: files){

			BufferedReader br = new BufferedReader(new FileReader(file));
			String line = null;

			while((line = br.readLine()) != null){
				String[] items = line.split("\t");
				int i = 0;
				String word = items[i++];
				String verb = items[i++];
				String role = items[i++];
				// Indexing items[2] relies on the three-field lines written by step 1.
				if(verb.split(" ").length > 1) continue;
				String v2 = verb.replaceAll("[^a-zA-Z@]", "");
				if(v2.length() != verb.length()) continue;
				
				String word2 = word.replaceAll("[^a-zA-Z@]", "");
				if(word2.length() != word.length()) continue;
				if(Character.isLetter(verb.charAt(0)) && Character.isLowerCase(verb.charAt(0))){
					if(!entityToId.containsKey(word)){
						// Using the current map size as the id gives dense ids 0, 1, 2 in
						// first-seen order.
						entityToId.put(word, entityToId.size());
					}
				}
			}
			br.close();
		}
		// HashMap iteration order is unspecified, so output lines are not in id order.
		for(String verb: entityToId.keySet()){
			out2.println(verb+"\t"+entityToId.get(verb));
		}
		out2.close();

		System.out.println("verbs" + verbsToId.size());
	}
	
	/**
	 * Same pass as processHazyStep2, but it numbers every single-token verb with no character
	 * filter. A repeated verb keeps its first id.
	 */
	public void processHazyStep3() throws IOException{
		String dataset = "/home/researcher/PPA/data/svosimilar/";
		PrintWriter out = new PrintWriter("/home/researcher/PPA/data/_verbsToId_svosimilar");
		HashMap<String, Integer> verbsToId = new HashMap<String,Integer>();

		File[] files = (new File(dataset)).listFiles();
		for(File file: files){

			BufferedReader br = new BufferedReader(new FileReader(file));
			String line = null;

			while((line = br.readLine()) != null){
				String[] items = line.split("\t");
				int i = 0;
				String word = items[i++];
				String verb = items[i++];
				String role = items[i++];
				if(verb.split(" ").length > 1) continue;
				if(verbsToId.containsKey(verb)) continue;
				verbsToId.put(verb, verbsToId.size());
			}
			br.close();
		}
		for(String verb: verbsToId.keySet()){
			out.println(verb+"\t"+verbsToId.get(verb));
		}
		out.close();


		System.out.println("verbs" + verbsToId.size());
	}
	

	/**
	 * Numbers the first field of every line that has at least 50 tab fields, and echoes each kept
	 * line's field count and first 100 chars. Subdirectories are skipped.
	 */
	public void computeSetIntersectionsVerbIds() throws IOException{
		int smallSetSize = 50;
		String dataset = "/home/researcher/software/svoVerbSimilarity";
		PrintWriter out = new PrintWriter("/home/researcher/PPA/data/_verbsToId_svosimilar");
		HashMap<String, Integer> verbsToId = new HashMap<String,Integer>();
		HashMap<String, Integer> entityToId = new HashMap<String,Integer>();

		File[] files = (new File(dataset)).listFiles();
		for(File file: files){
			if(file.isDirectory()) continue;
			BufferedReader br = new BufferedReader(new FileReader(file));
			String line = null;

			while((line = br.readLine()) != null){
				String[] items = line.split("\t");
				int i = 0;
				if(items.length < smallSetSize)
					continue;
				String verb = items[i];
				System.out.println(items.length + "\t" + line.substring(0,Math.min(line.length(), 100)));
				if(!verbsToId.containsKey(verb)){
					verbsToId.put(verb, verbsToId.size());
				}

			}
		}
		for(String verb: verbsToId.keySet()){
			out.println(verb+"\t"+verbsToId.get(verb));
		}
		out.close();
	}
	
	/**
	 * Scores a batch of line pairs built by processObjectSimilarityStepNConservative and writes
	 * pairs whose Jaccard exceeds .002 to the file named by outPrefix.
	 */
	protected class svoSimilarVerbsRunner implements Runnable{
		
		protected List<String> lines;
		protected String outPrefix = "";
		
		public svoSimilarVerbsRunner(List<String> linesToProcess, String outPrefix){
			this.lines = linesToProcess;
			this.outPrefix = outPrefix;
		}

		@Override
		public void run() {
			try{
				PrintWriter out = new PrintWriter(outPrefix);
				for(int i = 0 ; i < lines.size(); i++){
					// Each item is line1 + LINESEPERATOR + line2, so part 0 and part 1 are the two
					// original lines.
					String[] twoLines = lines.get(i).split(LINESEPERATOR);
					String line1 = twoLines[0];
					Set<String> set1 = PhraseOps.getWords(line1, "\t");
					String line2 = twoLines[1];
					Set<String> set2 = PhraseOps.getWords(line2, "\t");
					int intersect = SetOps.getSetIntersectionSize(set1, set2);
					// Union comes from inclusion-exclusion. Example: sizes 100 and 150 with
					// intersection 5 give 5/245 ≈ 0.0204, which passes. If both sets are empty,
					// 0/0 is NaN, the comparison is false and nothing is written.
					double jaccard = (double) intersect /(set1.size()+set2.size()-intersect); 
					if(jaccard > .002)
					{
						out.println(line1.split("\t")[0] + "\t" + line2.split("\t")[0] + "\t" + set1.size()
								+ "\t" + set2.size()
								+ "\t" + intersect
								+ "\t" + jaccard);
						// Flushing after each written pair keeps results on disk while the batch
						// runs.
						out.flush();

					}


				}

				out.close();
			}catch(Exception e){
				e.printStackTrace();
			}
			
		}
		
	} 

	/**
	 * Loads every line with at least 50 fields into memory, then writes key pairs whose word sets
	 * share more than 3 items, together with both set sizes and the intersection.
	 */
	public void computeSetIntersectionsSetItemsIds() throws IOException{
		int smallSetSize = 50;
		String dataset = "/home/researcher/software/svoVerbSimilarity";
		PrintWriter out = new PrintWriter("/home/researcher/PPA/data/_pairsOfLines");


		List<String> lines = new ArrayList<String>();
		File[] files = (new File(dataset)).listFiles();
		for(File file: files){
			if(file.isDirectory()) continue;
			BufferedReader br = new BufferedReader(new FileReader(file));
			String line = null;

			while((line = br.readLine()) != null){
				String[] items = line.split("\t");
				if(items.length < smallSetSize)
					continue;
				lines.add(line);
			}
			br.close();
		}
		for(int i = 0 ; i < lines.size(); i++){
			System.out.println(" i " + i  +"/"+ lines.size());
			String line1 = lines.get(i);
			Set<String> set1 = PhraseOps.getWords(line1);


			for(int j = 0 ; j < lines.size(); j++){
				// j > i visits each unordered pair once. For n lines that is n(n-1)/2 comparisons,
				// e.g. 1000 lines give 499500.
				if(j > i){
					String line2 = lines.get(j);
					Set<String> set2 = PhraseOps.getWords(line2);
					int intersect = SetOps.getSetIntersectionSize(set1, set2);
					if(intersect > 3)
					{
						out.println(line1.split("\t")[0] + "\t" + line2.split("\t")[0] + "\t" + set1.size()
								+ "\t" + set2.size()
								+ "\t" + intersect);
					}
				}

			}
		}
		out.close();
	}
	
	/**
	 * Single-threaded pairwise scoring of lines with at least 30 fields. A pair is written only if
	 * the intersection exceeds 5 and the Jaccard exceeds .002.
	 */
	public void processVerbSimilarityStepN() throws IOException{
		ExecutorService threadPool = Executors.newFixedThreadPool(1);
		String outDir = "/home/researcher/PPA/data/svoVerbPairWiseSim/";

		int smallSetSize = 30;
		String dataset = "/home/researcher/PPA/data/svoVerbSimilarityShrank";
		PrintWriter out = new PrintWriter(outDir+"out.tsv");

		List<String> lines = new ArrayList<String>();
		File[] files = (new File(dataset)).listFiles();
		for(File file: files){
			if(file.isDirectory()) continue;
			BufferedReader br = new BufferedReader(new FileReader(file));
			String line = null;

			while((line = br.readLine()) != null){
				String[] items = line.split("\t");
				if(items.length < smallSetSize)
					continue;
				lines.add(line);
			}
			br.close();
		}
		int workerID = 1;
		List<String> workLoad = new ArrayList<String>();
		for(int i = 0 ; i < lines.size(); i++){
			String line1 = lines.get(i);
			
			for(int j = 0 ; j < lines.size(); j++){
				if(j > i){
					String line2 = lines.get(j);
					Set<String> set1 = PhraseOps.getWords(line1, "\t");
					Set<String> set2 = PhraseOps.getWords(line2, "\t");
					int intersect = SetOps.getSetIntersectionSize(set1, set2);
					double jaccard = (double) intersect /(set1.size()+set2.size()-intersect); 
					if(intersect > 5 && jaccard > .002){
						out.println(line1.split("\t")[0] + "\t" + line2.split("\t")[0] + "\t" + set1.size()
								+ "\t" + set2.size()
								+ "\t" + intersect
								+ "\t" + jaccard);
					}
					out.flush();

				}

			}
			System.out.println(i + "/" + lines.size()  +" lines done");
		}
		out.close();
	}
	
	/**
	 * Pairwise scoring of object lines with at least 2 fields. A pair needs an intersection over 3
	 * and a Jaccard over .02, and both keys must have the same first-letter case.
	 */
	public void processObjectSimilarityStepN() throws IOException{
		String outDir = "/home/researcher/PPA/data/svoVerbPairWiseSim/";
		int smallSetSize = 2;
		String dataset = "/home/researcher/PPA/data/svoFinalObjectSimilarity";
		PrintWriter out = new PrintWriter(outDir+"out_objects.tsv");

		List<String> lines = new ArrayList<String>();
		File[] files = (new File(dataset)).listFiles();
		for(File file: files){
			if(file.isDirectory()) continue;
			BufferedReader br = new BufferedReader(new FileReader(file));
			String line = null;

			while((line = br.readLine()) != null){
				String[] items = line.split("\t");
				if(items.length < smallSetSize)
					continue;
				lines.add(line);
			}
			br.close();
		}
		
		for(int i = 0 ; i < lines.size(); i++){
			String line1 = lines.get(i);
			String word1 = line1.split("\t")[0];
			// charAt(0) requires a non-empty first field in every kept line.
			boolean lowcase1 = Character.isLowerCase(word1.charAt(0));	
			Set<String> set1 = PhraseOps.getWords(line1, "\t");
			for(int j = 0 ; j < lines.size(); j++){
				if(j > i){
					String line2 = lines.get(j);
					String word2 = line2.split("\t")[0];
					boolean lowcase2 = Character.isLowerCase(word2.charAt(0));
					if(lowcase1 != lowcase2) continue; // so that Obama is not returned for father
					Set<String> set2 = PhraseOps.getWords(line2, "\t");
					int intersect = SetOps.getSetIntersectionSize(set1, set2);
					double jaccard = (double) intersect /(set1.size()+set2.size()-intersect); 
					if(intersect > 3 && jaccard > .02)
					{
						out.println(word1 + "\t" + word2 + "\t" + set1.size()
								+ "\t" + set2.size()
								+ "\t" + intersect
								+ "\t" + jaccard);
					}
					out.flush();

				}

			}
			System.out.println(i + "/" + lines.size()  +" lines done");
		}
		out.close();
	}
	
	/**
	 * Two passes. First it records set sizes (field count minus the key) for lines with at least
	 * 100 fields. Then it reads precomputed intersection rows, taking the count from the fourth
	 * field. It skips counts under 50 or keys without a size, and writes pairs whose Jaccard
	 * exceeds .002.
	 */
	public void computeSetSimilarityFromSetIntersections() throws IOException{
		String outDir = "/home/researcher/PPA/data/svoVerbPairWiseSim/";

		int smallSetSize = 100;
		int smallIntersectionSize = 50;
		String dataset = "/home/researcher/PPA/data/svoVerbSimilarityShrank";
		PrintWriter out = new PrintWriter(outDir+"out.tsv");
		HashMap<String, Integer> setSizes = new HashMap<String, Integer>();
		
		File[] files = (new File(dataset)).listFiles();
		for(File file: files){
			if(file.isDirectory()) continue;
			BufferedReader br = new BufferedReader(new FileReader(file));
			String line = null;

			while((line = br.readLine()) != null){
				String[] items = line.split("\t");
				if(items.length < smallSetSize)
					continue;
				setSizes.put(items[0], items.length -1);
			}
			br.close();
		}
		String setIntersections = "/home/researcher/PPA/data/svoVerbSetIntersect";
		files = (new File(setIntersections)).listFiles();

		for(File file: files){
			if(file.isDirectory()) continue;
			BufferedReader br = new BufferedReader(new FileReader(file));
			String line = null;

			while((line = br.readLine()) != null){
				String[] items = line.split("\t");
				int intersect = Integer.parseInt(items[3]);
				if(intersect < smallIntersectionSize)
					continue;
				String verb1 = items[0];
				String verb2 = items[1];
				if(setSizes.get(verb1) == null || setSizes.get(verb2) == null) continue;

				double V1len = setSizes.get(verb1);
				double V2len = setSizes.get(verb2);
				// The sizes are doubles, so the division is floating point. Example: sizes 200 and
				// 300 with intersection 60 give 60/440 ≈ 0.136.
				double jaccard = intersect /(V1len+V2len-intersect); 
				if(jaccard > .002){
				out.println(verb1 + "\t" + verb2 + "\t" + V1len+
						"\t" + V2len+
						"\t" + intersect+
						"\t" + jaccard);
				}
			}
			br.close();
		}
		
		
		out.close();
	}
	
	/**
	 * Reads word\tcount lines and prints each count divided by the number of lines. Example: count
	 * 20 in a 1000-line file prints 0.02.
	 */
	public void rewriteLines() throws IOException{
		int smallSetSize = 50;
		Set<String> verbs = new HashSet<String>();

		String phraseFreq = "/home/researcher/PPA/data/wordSortedFreq.tsv";
		List<String> lines = FileUtility.readFileIntoList(phraseFreq);
		double totalLines = lines.size();
		for(String line:lines){
			String[] items = line.split("\t");
			int count = Integer.parseInt(items[1]);
			double idf = count / totalLines;
			System.out.println(items[0] + "\t" + idf);
					
		}
	}

	/**
	 * Prints the key and total field count, key included, for each line with at least 100 fields.
	 */
	public void printObjectLens() throws IOException{
		String outDir = "/home/researcher/PPA/data/svoVerbPairWiseSim/";

		int smallSetSize = 100;
		String dataset = "/home/researcher/PPA/data/svoFinalObjectSimilarity";
		
		File[] files = (new File(dataset)).listFiles();
		for(File file: files){
			if(file.isDirectory()) continue;
			BufferedReader br = new BufferedReader(new FileReader(file));
			String line = null;

			while((line = br.readLine()) != null){
				String[] items = line.split("\t");
				if(items.length < smallSetSize)
					continue;		
				System.out.println(items[0] + "\t" + items.length);
			}
		}

	}
	
	/**
	 * Multi-threaded version of object scoring for lines with at least 100 fields. Same-case pairs
	 * are packed into batches of 40000 and given to svoSimilarVerbsRunner, which applies only the
	 * .002 Jaccard threshold.
	 */
	public void processObjectSimilarityStepNConservative() throws IOException{
		ExecutorService threadPool = Executors.newFixedThreadPool(40);

		String outDir = "/home/researcher/PPA/data/svoVerbPairWiseSim/objectSim/";
		int smallSetSize = 100;
		String dataset = "/home/researcher/PPA/data/svoFinalObjectSimilarity";
		List<String> lines = new ArrayList<String>();
		File[] files = (new File(dataset)).listFiles();
		for(File file: files){
			if(file.isDirectory()) continue;
			BufferedReader br = new BufferedReader(new FileReader(file));
			String line = null;

			while((line = br.readLine()) != null){
				String[] items = line.split("\t");
				if(items.length < smallSetSize)
					continue;
				lines.add(line);
			}
			br.close();
		}
		int workerID = 0;
		List<String> workLoad = new ArrayList<String>();
		
		
		for(int i = 0 ; i < lines.size(); i++){
			String line1 = lines.get(i);
			String word1 = line1.split("\t")[0];
			boolean lowcase1 = Character.isLowerCase(word1.charAt(0));
			for(int j = 0 ; j < lines.size(); j++){
				if(j > i){
					String line2 = lines.get(j);
					String word2 = line2.split("\t")[0];
					boolean lowcase2 = Character.isLowerCase(word2.charAt(0));
					if(lowcase1 != lowcase2) continue;
					workLoad.add(line1 + LINESEPERATOR + line2);
					// Example: 500 same-case lines give 124750 pairs, which is three full batches
					// (files 0 to 2) plus a final batch of 4750 (file 3).
					if(workLoad.size() >= 40000){
						threadPool.submit(new svoSimilarVerbsRunner(workLoad, 
								outDir + workerID++ + ".tsv"));
						// A new list is needed because the submitted runner keeps a reference to
						// the old one; clearing it would change a batch a worker may be reading.
						workLoad = new ArrayList<String>();
					}
				}	
			}
		}
		// Submits the leftover pairs that did not fill a whole batch.
		if(!workLoad.isEmpty()){
			threadPool.submit(new svoSimilarVerbsRunner(workLoad, 
					outDir + workerID++ + ".tsv"));
		}
		threadPool.shutdown();
	    // Keeps looping until every submitted task has finished, so the method returns only after
	    // all batch files are written.
	    while(!threadPool.isTerminated()) {
	    	
	    }
	}
	
	/**
	 * Prints the first tab field of each line of the parsed file.
	 */
	public void testCoreNLPExtractions() throws IOException{
		String dataset = "/home/researcher/PPA/data/wikiCoreNLPParsed.tsv";
		File file = new File(dataset);
			BufferedReader br = new BufferedReader(new FileReader(file));
			String line = null;

			while((line = br.readLine()) != null){
				System.out.println(line.split("\t")[0]);
			}
	}

	/**
	 * Runs only the CoreNLP print step; the other steps are invoked by editing this call.
	 */
	public static void main(String[] args) throws IOException{
		FindSimilarWordsFromSVOs me = new FindSimilarWordsFromSVOs();
		me.testCoreNLPExtractions();
	}
}
