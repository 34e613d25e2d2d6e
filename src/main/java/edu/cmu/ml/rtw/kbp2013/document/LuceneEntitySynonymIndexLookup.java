package edu.cmu.ml.rtw.kbp2013.document;

import edu.cmu.ml.rtw.nlp.NLPUtils;
import edu.cmu.ml.rtw.nlp.OpenNLPProcessor;

import gnu.trove.TIntHashSet;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.store.FSDirectory;

/**
 * Lookup lucene entity synonym index
 *  
 *  Usage: 
 *  RunQuery(): Give synonyms of the query entity
 */
public class LuceneEntitySynonymIndexLookup {

	private static String outputDir = "";
	private static int maxNumHits = 3000000; 
	/**
	 * A string literal is interned, so other code synchronizing on an equal literal shares this
	 * lock. It guards creation of the shared NLPUtils.nlp and every tokenization call.
	 */
	private static String nlpMutex = "woop woop";
	
	private static Logger log = Logger.getLogger(LuceneEntitySynonymIndexLookup.class);
	
	/**
	 * Run the given the queryStr string against the index at indexDir.
	 * @param indexDir: path to the Lucene index on disk
	 * @param queryStr: query string
	 * @return all synonyms of the query 
	 */
	public static List<String> RunQuery(String indexDir, String queryStr){

		// Opens a new searcher on every call and exits the process if the index cannot be opened.
		IndexSearcher searcher = getIndexSearcher(indexDir);
		try{
			return RunQuery(searcher, queryStr);
		}finally{
			try{
				searcher.close();
			}catch(IOException e){
				log.info("IO Exception closing index file " + indexDir);
			}
		}
	}

	
	/**
	 * Run the given query string using the given searcher.
	 * @param searcher: IndexSearcher on disk
	 * @param queryStr: query string
	 * @return all synonyms of the query 
	 */
	public static List<String> RunQuery(IndexSearcher searcher, String queryStr){
		
		// The query is lowercased before tokenizing, so terms match only lowercase entries in the
		// entity field.
		queryStr = queryStr.toLowerCase();
		List<String> results = new ArrayList<String>();
		
		// Lazy creation under the lock ensures concurrent callers create only one processor.
		synchronized(nlpMutex){
			if(NLPUtils.nlp == null){
				NLPUtils.nlp = new OpenNLPProcessor();
			}
		}
			
		try{
			log.debug( "Index size: " + searcher.maxDoc());
			//TODO: consider query slop
			PhraseQuery q2 = new PhraseQuery();
			
			String [] ts;
			synchronized(nlpMutex){
				ts = NLPUtils.Tokenize(queryStr);
			}
			
			// Tokens are added in order, and the phrase query requires them as consecutive terms.
			for(String t : ts){
				q2.add(new Term("entity", t));
			}
			log.debug("Query: " + q2);
			// Collects every hit rather than a top-N list.
			LuceneAllDocsCollector collector = new LuceneAllDocsCollector (); 
			searcher.search(q2, collector);
			List<ScoreDoc> hitList = collector.getHits();			
			ScoreDoc[] hits = hitList.toArray(new ScoreDoc[hitList.size()]);
			
			for(int i=0; i<hits.length; i++){
				int docId = hits[i].doc;
				Document d = searcher.doc(docId);
				String synset = d.get("synset");
				//check if the match is exact and if so, then return the answer
				if(exactMatchFound(synset, queryStr)){
					results.add(synset);
				}
			}
		}catch(Exception e){
			throw new RuntimeException("Lookup of \"" + queryStr + "\" failed", e);
		}
		return results;
	}
	
	/**
	 * Calls RunQuery(indexDir, queryStr) and prints results on the console
	 * @param indexDir
	 * @param queryStr
	 */
	public static void PrintQuery(String indexDir, String queryStr){
		
		try{
			List<String> results = RunQuery(indexDir, queryStr);
			for(String result : results){
				log.info(result);
			}
			log.info("########################");
			log.info("Query: " + queryStr + " Total_results: " + results.size());
			log.info("########################");
			
		}catch(Exception e){
			log.info("Lookup failed ...");
			log.info(e.getLocalizedMessage());
			e.printStackTrace();
		}

	}
	
	/**
	 * @param synset
	 * @return true if the query is part of the tab separated synset
	 */
	private static boolean exactMatchFound(String synset, String query){
		String querySmallCase = query.toLowerCase();
		for(String s : synset.toLowerCase().split("\t")){
			if(s.equals(querySmallCase))
				return true;
		}
		return false;
	}
	
	/**
	 * Gets indexSearcher for the indexDir. Exits on failure.
	 * @param indexDir
	 * @return searcher for the index
	 */
	public static IndexSearcher getIndexSearcher(String indexDir){
			
		IndexSearcher searcher = null;
		try {
			// true opens the index read-only.
			searcher = new IndexSearcher(FSDirectory.open(new File(indexDir)), true);
			
		} catch (CorruptIndexException e1) {
			log.info("Corrupt index file " + indexDir);
			e1.printStackTrace();
			System.exit(1);
		} catch (IOException e1) {
			log.info("IO Exception at index file "  + indexDir);
			e1.printStackTrace();
			System.exit(1);
		}
		return searcher;
		
	}

	/**
	 * Adds the doc ids of all hits to retrievedDocIds
	 * @param retrievedDocIds
	 * @param hits
	 */
	private static void updateRetrievedDocIds(TIntHashSet retrievedDocIds, ScoreDoc[] hits) {

		for(int hi=0; hi<hits.length; hi++){
			int docId = hits[hi].doc;
			retrievedDocIds.add(docId);
		}
	}

	/**
	 * Construct a single Lucene query String separated by AND operators
	 * @param args: Each element will be separated by AND
	 * @return a string of tokens separated by AND operators
	 */
	private static String ConstructANDQuery(String[] args){
		// {"a","b"} gives "+a AND +b". An empty array throws ArrayIndexOutOfBoundsException.
		String queryStr = "+" + args[0];
		for(int ki=1; ki<args.length; ki++)
			queryStr += (" AND +" + args[ki]);
		return queryStr;
	}
	
	/**
	 * Writes toWrite followed by a newline to filename
	 * @param toWrite
	 * @param filename
	 * @param append
	 */
	private static void writeToFile(String toWrite, String filename, boolean append){
		try{
			// With append false, the file is overwritten.
			FileWriter fstream = new FileWriter(filename, append);
			BufferedWriter out = new BufferedWriter(fstream);
			out.write(toWrite + "\n");
			out.close();
		}catch(Exception e){
			System.out.println("Error: " + e.getMessage());
		}
	}

	/**
	 * Usage: <index_dir> <query>
	 * @param args
	 */
	public static void main(String[] args){
		if(args.length != 2){
			log.info("Invalid arguments. Sample Usage");
			log.info("<index_dir> <query>");
			log.info("./src/scripts/invoke.pl LuceneEntitySynonymIndexLookup /mnt/md4/someuser/research/data/KBP/indices/Google-Anchors-IDX \"total"
					+ "\\ eclipse\"");
			System.exit(1);
		}
		
		String indexDir = args[0];
		String queryStrOrFile = args[1];
		PrintQuery(indexDir, queryStrOrFile);
		
	}

}
