package edu.cmu.ml.rtw.users.nak.inference;

import com.ibm.icu.util.StringTokenizer;

import edu.cmu.ml.rtw.users.nak.extractors.PropertyChunker;
import edu.stanford.nlp.ling.CoreAnnotations;
import edu.stanford.nlp.ling.HasWord;
import edu.stanford.nlp.ling.TaggedWord;
import edu.stanford.nlp.pipeline.Annotation;
import edu.stanford.nlp.pipeline.StanfordCoreNLP;
import edu.stanford.nlp.tagger.maxent.MaxentTagger;
import edu.stanford.nlp.util.CoreMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

/**
 * Generate data and otherwise different functions
 */
public class NELLTypeHierachyTester {

	/**
	 * the NELL type/ontology hierarchy as a tree with root,
	 * built from the parent links of the form (child is-a parent)
	 * read from nell-type-hierachy.csv
	 */
	private static TypeTree<String> nellTypeHierachy = new TypeTree<String>("Root");
			
	/**
	 * Each row is "type<TAB>ancestor ancestor ...". Every ancestor in the row is paired with the
	 * row's own type.
	 */
	public static void loadNELLTypeHierarchy() throws IOException {
		String datafile = "/home/user/evidence/data/nelltypes/nell-type-hierachy.csv";
		
		BufferedReader br = new BufferedReader(new FileReader(datafile));
		try {
		String line = null;
		while((line = br.readLine()) != null){
			String[] parts = line.split("\t");
			// Rows with no tab-separated ancestor list are skipped.
			if(parts.length<2) continue;
			String type = parts[0];
			String[] ancestors = parts[1].split(" "); // type is-a ancestor[i]
			String leaf = type, parent = null;
			for(int i=0;i<ancestors.length;i++){
				parent = ancestors[i];
				
				// leaf is never advanced, so each ancestor is linked to the row's type rather than
				// to the previous ancestor in the list.
				nellTypeHierachy.insert(parent, leaf);
			}
		}
		} finally {
			br.close();
		}
		
		nellTypeHierachy.linkNodesToRoot();
	}
	
	
	public static void POSTagger() throws IOException, ClassNotFoundException{
		// creates a StanfordCoreNLP object with tokenization, sentence splitting and POS tagging
	    Properties props = new Properties();
	    // The pos annotator needs tokens and sentences, so tokenize and ssplit must stay before
	    // it.
	    props.put("annotators", "tokenize, ssplit, pos");
	    StanfordCoreNLP pipeline = new StanfordCoreNLP(props);

	    String text = "Hello world";

	    // create an empty Annotation just with the given text
	    Annotation document = new Annotation(text);

	    // run all Annotators on this text
	    pipeline.annotate(document);
	    
	    // these are all the sentences in this document
	    // a CoreMap is essentially a Map that uses class objects as keys and has values with custom types
	    List<CoreMap> sentences = document.get(CoreAnnotations.SentencesAnnotation.class);
		
	    for(CoreMap sentence: sentences) {
	        // traversing the words in the current sentence
	        // a CoreLabel is a CoreMap with additional token-specific methods
	        
	    	HashSet<String> tokens = PropertyChunker.findPropetiesOpenNLP(sentence.get(CoreAnnotations.TokensAnnotation.class));	    	
	    	for(String s: tokens){
	    		System.out.println(s);
	    	}
	    	
		}
	    
	}
	
	

	/** 
	 * generate conflated type signatures SxVxO from a single file
	 * 
	 * input lines: s|v|o \t payload
	 *   
	 * the count of a signature is how many distinct entity pairs
	 * have the types (S,O) for the verb V.
	 * 
	 */
	public static void generateSVOTypeSignaturesSFile(String dataset, String outfile) throws IOException{
		HashMap<String,HashSet<String>> np_type_annotations = NounPhraseAnnotations.getNounPhraseTypes();
		HashSet<String> seen = new HashSet<String>();
		
		System.out.println("np_type_annotations: " + np_type_annotations.size());
		
		HashMap<String, HashMap<String,Integer>> typesignatures = new HashMap<String, HashMap<String,Integer>>(); // the universe of type signatures VxTxT
		HashMap<String, HashMap<String,String>> evidence = new HashMap<String, HashMap<String,String>>(); // the evidence (entity pairs) for the signatures
		
			File file = new File(dataset);
			BufferedReader br = new BufferedReader(new FileReader(file));
			
			String line = null;
			while((line = br.readLine()) != null){
				// The dedup key is everything before the first tab, so a repeated s|v|o with a
				// different payload is counted only once.
				String payload = line.split("\t")[0];
				if(seen.contains(payload))continue;
				seen.add(payload);
				
				StringTokenizer st = new StringTokenizer(payload, "|"); // s|v|o
				
				String[] items = new String[3]; // s,v,o
				// A payload with fewer than three '|' tokens throws NoSuchElementException. Tokens
				// after the third are ignored.
				for(int i=0;i<3;i++){
					items[i] = st.nextToken().trim();
				}
				String[] args = {items[0], items[2]}; // s,o
				// Triples are dropped unless both subject and object have type annotations.
				if(np_type_annotations.get(args[0])==null || np_type_annotations.get(args[1])==null) continue;
				
				System.out.println("	 ...: " + args[0] + "	" + args[1]);
				
				// SxVxO terner type signature of size 3
				String verb = items[1];
				if(typesignatures.get(verb)==null){
					typesignatures.put(verb, new HashMap<String, Integer>());
					evidence.put(verb, new HashMap<String,String>());
				}
				for(String type1: np_type_annotations.get(args[0])){ // S
					if(type1.length()<2) continue; 
					for(String type2: np_type_annotations.get(args[1])){ // O
						String typepair = type1 + "\t" + type2; // TxT
						if(type2.length()<2) continue; 
						typepair = type1 + "\t" + type2; // TxT
						String entitypair = args[0] + "\t" + args[1]; // SxO 
						
						// A new pair starts at 0 and is then incremented, so its first sighting
						// gives count 1.
						if(typesignatures.get(verb).get(typepair)==null){
							typesignatures.get(verb).put(typepair,0);
							evidence.get(verb).put(typepair, entitypair);
						}
						// A subject with 2 types and an object with 3 types adds 1 to each of 6
						// signatures for this verb.
						typesignatures.get(verb).put(typepair, typesignatures.get(verb).get(typepair) + 1);
						// The stored evidence is overwritten as "count|\tpair", so it keeps only
						// the latest pair, and only while the count is below 10.
						if(typesignatures.get(verb).get(typepair)<10) // this is what we store as evidence
							evidence.get(verb).put(typepair, typesignatures.get(verb).get(typepair) + "|\t" + entitypair);
					}										
				}
			}
			
			br.close();
			PrintWriter out = new PrintWriter(new File(outfile));
			for(String verb: typesignatures.keySet()){
				for(String typesig: typesignatures.get(verb).keySet()){
					String[] parts = typesig.split("\t");
					// The columns are S, V, O, count, count. The evidence map is not written.
					out.println(parts[0] + "\t" + verb + "\t" + parts[1] + "\t" + typesignatures.get(verb).get(typesig) + "\t" + typesignatures.get(verb).get(typesig));
				}
			}			
			out.close();
		}
	
	
	public static void tag(String text) throws IOException, ClassNotFoundException{
		// The model is loaded from the classpath on every call.
		MaxentTagger tagger = new MaxentTagger("edu/stanford/nlp/models/pos-tagger/english-left3words/english-left3words-distsim.tagger");
		
		List<List<HasWord>> sentences = MaxentTagger.tokenizeText(new StringReader(text));
		for (List<HasWord> sentence : sentences) {
		    List<TaggedWord> tSentence = tagger.tagSentence(sentence);
		    for (int twPos = 0; twPos < tSentence.size(); twPos++) {
                TaggedWord tw = tSentence.get(twPos);
                System.out.println(tw.tag() + "\t" + tw.word());
            }
		    
		}
	}
	
	
	
	/**
	 * generate conflated type signatures SxVxO for all files in a directory
	 * 
	 * input lines: s|v|o \t payload
	 */
	public static void generateSVOTypeSignatures(String dataset, String outfile) throws IOException{
		HashMap<String,HashSet<String>> np_type_annotations = NounPhraseAnnotations.getNounPhraseTypes();
		// seen spans all files, so a triple repeated in another file is still counted once.
		HashSet<String> seen = new HashSet<String>();
			
		HashMap<String, HashMap<String,Integer>> typesignatures = new HashMap<String, HashMap<String,Integer>>(); // the universe of type signatures VxTxT
		HashMap<String, HashMap<String,String>> evidence = new HashMap<String, HashMap<String,String>>(); // the evidence (entity pairs) for the signatures
		
		File[] files = new File(dataset).listFiles();
		// listFiles returns null when dataset is not a directory, and the loop then throws
		// NullPointerException.
		for(File file:files){ // for all files in the directory
			BufferedReader br = new BufferedReader(new FileReader(file));
			
			String line = null;
			while((line = br.readLine()) != null){
				String payload = line.split("\t")[0];
				if(seen.contains(payload)) continue;
				seen.add(payload);
				
				StringTokenizer st = new StringTokenizer(payload, "|"); // s|v|o
				
				String[] items = new String[3]; // s,v,o
				for(int i=0;i<3;i++){
					items[i] = st.nextToken().trim();
				}
				String[] args = {items[0], items[2]}; // s,o
				if(np_type_annotations.get(args[0])==null || np_type_annotations.get(args[1])==null) continue;
				
				System.out.println("	 ...: " + args[0] + "	" + args[1]);
				
				// SxVxO terner type signature of size 3
				String verb = items[1];
				if(typesignatures.get(verb)==null){
					typesignatures.put(verb, new HashMap<String, Integer>());
					evidence.put(verb, new HashMap<String,String>());
				}
				for(String type1: np_type_annotations.get(args[0])){ // S
					if(type1.length()<2) continue; 
					for(String type2: np_type_annotations.get(args[1])){ // O
						String typepair = type1 + "\t" + type2; // TxT
						if(type2.length()<2) continue; 
						typepair = type1 + "\t" + type2; // TxT
						String entitypair = "(" + args[0] + "," + args[1] + ")"; // SxO 
						
						if(typesignatures.get(verb).get(typepair)==null){
							typesignatures.get(verb).put(typepair,0);
							// Evidence starts empty and each pair is appended with a leading ", ".
							// One pair prints as "{, (a,b)}", and at most 9 pairs are kept.
							evidence.get(verb).put(typepair, "");
						}
						typesignatures.get(verb).put(typepair, typesignatures.get(verb).get(typepair) + 1);
						if(typesignatures.get(verb).get(typepair)<10) // this is what we store as evidence
							evidence.get(verb).put(typepair, evidence.get(verb).get(typepair) + ", " + entitypair);
					}										
				}
			}
			
			br.close();
			// The output is rewritten after every input file. The last write holds the totals over
			// all files.
			PrintWriter out = new PrintWriter(new File(outfile));
			for(String verb: typesignatures.keySet()){
				for(String typesig: typesignatures.get(verb).keySet()){
					String[] parts = typesig.split("\t");
					out.println(parts[0] + "\t" + verb + "\t" + parts[1] + "\t" + typesignatures.get(verb).get(typesig) + "\t{" + evidence.get(verb).get(typesig) + "}");
					
				}
			}			
			out.close();
		}
	}
	
	public static void main(String[] args) throws IOException, ClassNotFoundException {
		String dataset = "/home/user/PPA/NYTproperty";
		String outfile = "/home/user/PPA/nyt_typesigs";
		
		generateSVOTypeSignatures(dataset, outfile);
	}

	
}
