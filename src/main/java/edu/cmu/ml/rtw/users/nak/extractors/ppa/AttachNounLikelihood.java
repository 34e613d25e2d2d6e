/*
 * Measures how often a noun pair from a gold prepositional-attachment file appears as subject and
 * object in a Lucene index of triples, next to two file-to-file passes that build typed triple
 * counts. processGoldStandard opens one searcher, turns each gold noun into a field value with
 * getArgReadyForLucence, and passes field-prefixed arguments to RunQuery, which returns the stored
 * triple strings. typeTheProperties reads the file that emitAttributeFromHazyData writes, so the
 * two passes must run in that order; main runs neither.
 */
package edu.cmu.ml.rtw.users.nak.extractors.ppa;

import edu.cmu.ml.rtw.nlp.NLPUtils;
import edu.cmu.ml.rtw.time.utils.MessagePrinter;
import edu.cmu.ml.rtw.users.nak.inference.NounPhraseAnnotations;
import edu.cmu.ml.rtw.users.nak.util.CastingGenerics;
import edu.cmu.ml.rtw.util.files.FileUtility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.io.filefilter.RegexFileFilter;
import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopScoreDocCollector;
import org.apache.lucene.store.FSDirectory;

import scala.actors.threadpool.Arrays;

public class AttachNounLikelihood {
	/**
	 * Caps how many top-scoring hits RunQuery gathers for a single query.
	 */
	private static int maxNumHits = 8000000;
	private static Logger log = Logger.getLogger(AttachNounLikelihood.class);
	List<String> topTenPrepositions = CastingGenerics.castList(String.class,
			Arrays.asList(new String[] { "of", "in", "on", "that", "at", "for",
					"as", "from", "with", "by" }));
	
	/**
	 * Each direct entry of inputDir is added if its own name matches the regex, and its matching
	 * children are added too; the search goes one level deep and no further.
	 */
	private ArrayList<File> GetFileList(String inputDir, String inputFileNamePat){
		File dir = new File(inputDir);
		FileFilter fileFilter = new RegexFileFilter(inputFileNamePat);
		String [] dirList = dir.list();
		ArrayList<File> fileList = new ArrayList<File>();
		 
		for(int di = 0; di < dirList.length; di++)
		{
			if (dirList[di] == "." || dirList[di] == "..")
				continue;
			
			File d = new File(inputDir+"/"+dirList[di]);
			if (d == null)
				continue;
			
			// matches() must cover the whole name, e.g. part-00042 fits the default pattern but
			// part-00042.gz does not.
			if (d.getName().matches(inputFileNamePat))	
				fileList.add(d);

			// listFiles returns null for a plain file, so only subdirectories reach the inner
			// loop.
			if (d.listFiles(fileFilter) != null)
			{
				for (File f: d.listFiles(fileFilter))
				{
					fileList.add(f);
				}				
			}
		}
		return fileList;
	}
	
	/**
	 * Copies, unchanged, every tab-separated line whose trimmed second column is exactly "s" from
	 * all matching part files into one output file, the file typeTheProperties later reads.
	 */
	public void emitAttributeFromHazyData() throws FileNotFoundException{
		PrintWriter out = new PrintWriter("/home/jdoe/PPA/Attributes/n_HazyPropertyTypeSigs_0");
		String inputDir = "/nell/data/svo/hazy_ClueWebParsed_svo_v+prep/";
		String inputFileNamePat =  "part-00[0-9][0-9][0-9]";
		ArrayList<File> fileList = GetFileList(inputDir, inputFileNamePat);
		for (int fi = 0; fi < fileList.size(); fi++){
			List<String> lines = FileUtility.readFileIntoList(fileList.get(fi));
			for (String line: lines){
				// A line with fewer than two columns makes parts[1] throw.
				String [] parts = line.split("\t");
				String verb = parts[1];
				if (verb.trim().compareTo("s") != 0)
					continue;
				
				out.println(line);
			}
		}
		out.close();
	}
	
	
	/**
	 * Each input line (arg1, verb, arg2, count) adds count to the literal triple and to variants
	 * where annotated arguments become type-<type>; when both arguments are annotated, only the
	 * fully typed variants are added, not the half-typed ones. Example: arg1 types {a,b}, arg2
	 * types {c}, count 5 adds 5 to type-a/verb/type-c, type-b/verb/type-c and the literal triple.
	 */
	public void typeTheProperties() throws IOException{
		String dataset = "/home/jdoe/PPA/Attributes/n_HazyPropertyTypeSigs_0";
		PrintWriter out = new PrintWriter("/home/jdoe/PPA/Attributes/n_HazyPropertyTypeSigs_m1");
		
		HashMap<String, HashSet<String>> np_type_annotations = NounPhraseAnnotations.getNounPhraseTypes();
		HashMap<String, Integer> propertyTypes = new HashMap<String, Integer>();
		
		BufferedReader br = new BufferedReader(new FileReader(dataset));
		String line;
		try {
		while ((line = br.readLine()) != null) {
			int i = 0;

			String [] payload = line.split("\t");
			String arg1 = payload[i++];
			String verb = payload[i++];
			String arg2 = payload[i++];
			// A fourth column that is not an int throws NumberFormatException; the finally still
			// closes the reader.
			int count = Integer.parseInt(payload[i++]);

			if(np_type_annotations.get(arg1)!= null && np_type_annotations.get(arg2)!= null){

				for (String type1: np_type_annotations.get(arg1)){
					for (String type2:np_type_annotations.get(arg2)){			

						String val = "type-"+type1+"\t"+verb+"\t"+"type-"+type2;
						// A first sighting starts at zero so the addition below works for any key.
						if (propertyTypes.get(val) == null)
							propertyTypes.put(val, 0);

						propertyTypes.put(val, propertyTypes.get(val) + count);			

					}
				}

			} else if (np_type_annotations.get(arg1)!= null){
				for (String type1: np_type_annotations.get(arg1)){
					String val = "type-"+type1+"\t"+verb+"\t"+arg2;
					if (propertyTypes.get(val) == null)
						propertyTypes.put(val, 0);

					propertyTypes.put(val, propertyTypes.get(val) + count);			
				}				
			} else if (np_type_annotations.get(arg2)!= null){
				for (String type2: np_type_annotations.get(arg2)){
					String val = arg1+"\t"+verb+"\t"+"type-"+type2;
					if (propertyTypes.get(val) == null)
						propertyTypes.put(val, 0);

					propertyTypes.put(val, propertyTypes.get(val) + count);			
				}				
			}

			String val = arg1+"\t"+verb+"\t"+arg2;
			if (propertyTypes.get(val) == null)
				propertyTypes.put(val, 0);

			propertyTypes.put(val, propertyTypes.get(val) + count);			
		}			
		} finally {
			br.close();
		}

		// Output order follows HashMap iteration, so it is unspecified.
		for (String val: propertyTypes.keySet()){
			out.println(val+"\t"+propertyTypes.get(val));
		}				
		out.close();
	}
	
	/**
	 * RunQuery upper-cases the prefix before calling this, so sbj, Sbj and SBJ all map to the sbj
	 * field.
	 */
	private static String getField(String field){
		String f = "";
		if (field.equals("SBJ")) {
			f = "sbj";
		} else if (field.equals("VERB")) {
			f = "verb";
		} else if (field.equals("OBJ")){
			f = "obj";
		} else {
			MessagePrinter.PrintAndDie("Invalid field: "+field);
		}
		return f;
	}
	
	/**
	 * Each argument has the form field:text; its lower-cased tokens form one PhraseQuery on that
	 * field, and each phrase is a MUST clause, so a hit must match all of them, e.g. sbj:paris
	 * with obj:france. Any exception is logged and the triples added before it are returned, an
	 * empty list if the failure comes before the search.
	 */
	private List<String> RunQuery(String [] args, IndexSearcher searcher) {
		List<String> result = new ArrayList<String>();
		try {
			BooleanQuery q = new BooleanQuery();
			for (int ai = 0; ai < args.length; ai++) {
				
				PhraseQuery q2 = new PhraseQuery();
				// Text containing a colon is cut short, e.g. "sbj:a:b" searches only for a.
				String[] fields = args[ai].split(":");
				String f = getField(fields[0].toUpperCase());
				for (String t : NLPUtils.Tokenize(fields[1].toLowerCase())) {
					q2.add(new Term(f, t));
				}
				q.add(q2, BooleanClause.Occur.MUST);
			}

			TopScoreDocCollector collector = TopScoreDocCollector.create(
					maxNumHits, true);
			searcher.search(q, collector);
			ScoreDoc[] hits = collector.topDocs().scoreDocs;

			for (int i = 0; i < hits.length; ++i) {
				int docId = hits[i].doc;

				Document d = searcher.doc(docId);
				// The stored triple is a tab-separated string; processGoldStandard compares its
				// first and third columns with the gold nouns.
				String svoTriple = d.get("triple");
				result.add(svoTriple);
			}

		} catch (Exception e) {
			log.info("Lookup failed ...");
			log.info(e.getLocalizedMessage());
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * On a corrupt or unreadable index the process exits with status 1, so a caller that gets a
	 * return value gets an open, read-only searcher.
	 */
	private static IndexSearcher getIndexSearcher(String indexDir){
		IndexSearcher searcher = null;
		try {
			searcher = new IndexSearcher(FSDirectory.open(new File(indexDir)),
					true);
		} catch (CorruptIndexException e1) {
			log.info("Corrupt index file " + indexDir);
			e1.printStackTrace();
			System.exit(1);
		} catch (IOException e1) {
			log.info("IO Exception at index file " + indexDir);
			e1.printStackTrace();
			System.exit(1);
		}

		return searcher;
	}
	
	/**
	 * In the replacement string the backslash only escapes the following space, so spaces stay as
	 * they are and multi-word nouns just gain surrounding quotes: " new york " becomes "new york"
	 * in quote marks, while single words come back trimmed.
	 */
	private String getArgReadyForLucence(String N0){
		String arg1="";
		N0= N0.trim();
		if(N0.split(" ").length > 1) {
			arg1=N0.replaceAll(" ", "\\ ");
			arg1="\""+arg1+"\"";
		} else {
			arg1 = N0; 
		}
		return arg1.trim();
	}
	
	/**
	 * Gold lines are tab-separated: a skipped first column, then answer, N0, verb, N1,
	 * preposition, N2; only preposition "from" is processed. N1 and N2 are searched as subject and
	 * object in both orders, and a hit counts only when the triple's first and third columns equal
	 * the nouns ignoring case, since a phrase query also matches longer arguments.
	 */
	public void processGoldStandard(String filename) throws NumberFormatException, IOException{		
		List<String> lines = FileUtility.readFileIntoList(filename);
				
		int foundGold = 0;
		int correctGold = 0;
		String indexDir = "/home/jdoe/PPA/Attributes/Attributes_IDX";
		IndexSearcher searcher = getIndexSearcher(indexDir);
		try {
		List<String> testPrepositions = CastingGenerics.castList(String.class,
				Arrays.asList(new String[] { "from"}));
		boolean printLines = true;
		// A set, so identical report lines print once, in unspecified order.
		HashSet<String> found = new HashSet<String>();
		int totalTriplesSeens = 0;
		
		for (String line:lines){
			String [] parts = line.split("\t");
			int i =1;
			String answer = parts[i++];
			String N0 = parts[i++];
			String Verb = parts[i++];
			String N1 = parts[i++];
			String Prep = parts[i++];
			String N2 = parts[i++];
			if (!testPrepositions.contains(Prep))
				continue;
			totalTriplesSeens++;
			
			String arg1 = getArgReadyForLucence(N1);
			
			String arg2 = getArgReadyForLucence(N2);
				
			boolean foundMatch = false;
			boolean foundCorrectMatch = false;
			if (!foundMatch) {
				//SVO search
				arg1 = getArgReadyForLucence(N1);
				arg2 = getArgReadyForLucence(N2);				
				String [] query = {"sbj:"+arg1, "obj:"+arg2};
								
				List<String> rawQueryResult = RunQuery(query, searcher);
				for(String triple:rawQueryResult){					
					String [] triplesITems = triple.split("\t");
					if (triplesITems[0].toLowerCase().compareTo(N1.toLowerCase()) != 0 || 
							triplesITems[2].toLowerCase().compareTo(N2.toLowerCase()) != 0)
						continue;
					
					// correctGold therefore counts lines whose pair the index found and whose gold
					// answer is N.
					if (answer.compareTo("N") == 0){
						foundCorrectMatch = true;
					}
					foundMatch = true;
					StringBuilder provenance = new StringBuilder();
					for(String prov:rawQueryResult){
						provenance.append("\n\t\t"+prov);
					}
					// The report lists every raw hit for the query, including ones the column
					// check rejected.
					found.add("Jdoe3:"+"N: "+answer+"\t"+rawQueryResult.size()+"\t"+N0+"\t"+Verb+"\t"+N1+"\t"+Prep+"\t"+N2+"\t"+"\t"+query[0]+"\t"+query[1]+"\t"+provenance);					
				}
			}
			
			// The second search swaps roles, N2 as subject and N1 as object, with the column check
			// swapped to match.
			arg1 = getArgReadyForLucence(N2);
			
			arg2 = getArgReadyForLucence(N1);
					
			String [] query = {"sbj:"+arg1, "obj:"+arg2};
			
			List<String> rawQueryResult = RunQuery(query, searcher);
			for(String triple:rawQueryResult){					
				String [] triplesITems = triple.split("\t");
				if (triplesITems[0].toLowerCase().compareTo(N2.toLowerCase()) != 0 || 
						triplesITems[2].toLowerCase().compareTo(N1.toLowerCase()) != 0)
					continue;
				
				if (answer.compareTo("N") == 0){
					foundCorrectMatch = true;
				}
				foundMatch = true;
				StringBuilder provenance = new StringBuilder();
				for(String prov:rawQueryResult){
					provenance.append("\n\t\t"+prov);
				}
				found.add("Jdoe3:"+"N: "+answer+"\t"+rawQueryResult.size()+"\t"+N0+"\t"+Verb+"\t"+N1+"\t"+Prep+"\t"+N2+"\t"+"\t"+query[0]+"\t"+query[1]+"\t"+provenance);					
			}
			// A line found in both directions still adds only one.
			if (foundMatch)
				foundGold++;			
			if (foundCorrectMatch)
				correctGold++;
			
		}
		
		for (String fg:found){
			if (printLines)
				System.out.println(fg);
		}
		
		System.out.println("Total seen : "+totalTriplesSeens+"\t"+"Index found them"+foundGold+"\t"+ "Verbattachment: "+correctGold);
		} finally {
			// The finally closes the searcher even when a short gold line makes parts[i++] throw.
			searcher.close();
		}
		
		
	}
	
	public static void main(String[] args) throws IOException {
		AttachNounLikelihood me = new AttachNounLikelihood();
		String goldfilename = "/home/jdoe/PPA/Gold/GoldPPAVerbs.tsv";
		me.processGoldStandard(goldfilename);
	}	
}
