/*
 * Command-line lookup over the subject-verb-object Lucene index. main checks that an index
 * directory and at least one FIELD:text clause are given. RunQuery then opens the index through
 * getIndexSearcher, builds a phrase query for each clause on the field that getField picks, and
 * requires every clause to match. The stored triple line of each hit is printed to standard
 * output, and the query and hit count go to the log. Field names come from
 * LuceneSVOIndexer.SVOFields, so lookup and indexer always agree on them.
 */
package edu.cmu.ml.rtw.nlp;

import edu.cmu.ml.rtw.time.utils.MessagePrinter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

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

public class LuceneSVOIndexLookup {

	private static String outputDir = "";
	/**
	 * Upper bound on collected hits; matches past this count are dropped, not paged.
	 */
	private static int maxNumHits = 3000000;
	private static Logger log = Logger.getLogger(LuceneSVOIndexLookup.class);

	/**
	 * args[0] is the index directory and each later argument is one FIELD:text clause.
	 */
	private static void RunQuery(String args[]){
		String indexDir = args[0];
	    IndexSearcher searcher = getIndexSearcher(indexDir);
	    
	    //construct the query
	    try{
	    	log.info("Index size: "+searcher.maxDoc());
	    	BooleanQuery q = new BooleanQuery();
	    	for( int ai=1; ai < args.length; ai++ ){
	    		PhraseQuery q2 = new PhraseQuery();
	    		// Limit 2 splits only at the first colon, so "OBJ:a:b" gives field OBJ and text
	    		// "a:b". An argument with no colon has no fields[1]; the exception is caught below
	    		// and logged.
	    		String[] fields = args[ai].split(":", 2);
	    		String f = getField(fields[0].toUpperCase());
	    		//tokenize the query 
	    		for(String t: NLPUtils.Tokenize(fields[1].toLowerCase())){
	    			// Terms added in order form a phrase, so "barack obama" matches only where
	    			// both words are adjacent in that order.
	    			q2.add(new Term(f, t));
	    		}
	    		// MUST makes the clauses a conjunction, so SBJ:obama VERB:called matches only
	    		// triples that satisfy both.
	    		q.add(q2, BooleanClause.Occur.MUST);
	    	}
	    	log.info("Query: "+q);

	    	// To collect the result
	    	TopScoreDocCollector collector = TopScoreDocCollector.create(maxNumHits, true);
	    	
	    	// Search the query
	    	searcher.search(q, collector);
	    
	    	// To collect the results
	    	ScoreDoc[] hits = collector.topDocs().scoreDocs;
	    	System.out.println("Found " + hits.length + " hits in an index of "+searcher.maxDoc());

  	    	for (int i = 0; i < hits.length; ++i) {
	    		int docId = hits[i].doc;
	    		// The triple field is the only one the indexer stores, so it is the only value
	    		// that can be read back from a hit.
	    		Document d = searcher.doc(docId);
	    		String svoTriple=d.get(LuceneSVOIndexer.SVOFields.svo);
	    		System.out.println(svoTriple);
	    	}

	    	log.info("########################");
	    	log.info("Query: " + q
	    			+ " Total_results: " + hits.length
	    			);
	    	log.info("########################");

	    } catch (Exception e) {
	    	log.info("Lookup failed ...");
	    	log.info(e.getLocalizedMessage());
	    	e.printStackTrace();
	    }
	}

	/**
	 * Maps an upper-cased argument name (SBJ, VERB or OBJ) to its index field. Any other name goes
	 * to MessagePrinter.PrintAndDie.
	 */
	private static String getField(String field){
		String f="";
		if( field.equals("SBJ") ) {
			f = LuceneSVOIndexer.SVOFields.subject;
		} else if( field.equals("VERB") ){
			f = LuceneSVOIndexer.SVOFields.verb;
		} else if( field.equals("OBJ") ){
			f = LuceneSVOIndexer.SVOFields.object;
		} else {
			MessagePrinter.PrintAndDie("Invalid field: "+ field);
		}
		return f;
	}
	
	private static boolean exactMatchFound(String synset, int fieldIndex, String query){
		String querySmallCase = query.toLowerCase();
		String []lines = synset.toLowerCase().split("\t");
		for( String s: lines ){
			String fields[] = s.split("\t");
			if( fields[fieldIndex].equals(querySmallCase) ) return true;
		}
		return false;
	}
	/**
	 * The true argument opens the index read-only. Any open failure exits with status 1.
	 */
	private static IndexSearcher getIndexSearcher(String indexDir){
		IndexSearcher searcher = null;
		try {
			searcher = new IndexSearcher (FSDirectory.open(new File(indexDir)), true);
		} catch (CorruptIndexException e1) {
			log.info("Corrupt index file "+indexDir);
                	e1.printStackTrace();	
			System.exit(1);
		} catch (IOException e1) {
			log.info("IO Exception at index file "+indexDir);
                        e1.printStackTrace();
			System.exit(1);                                                                                                                                                            
		}

		return searcher;
	}

	  /**
	   * Joins terms as required clauses in query-parser syntax, e.g. {"x","y"} gives "+x AND +y".
	   */
	  private static String ConstructANDQuery(String args[]){
		  String queryStr = "+"+ args[0];
		  for( int ki=1; ki < args.length; ki++){
			  queryStr = queryStr + " AND +"+ args[ki];
		  }
		  return queryStr;
	  }

	  /**
	   * Each call opens, writes one newline-terminated line and closes the file; errors are
	   * printed, not thrown.
	   */
	  private static void writeToFile(String toWrite, String filename, boolean append){
		  try{
			  FileWriter fstream = new FileWriter(filename, append);
			  BufferedWriter out = new BufferedWriter(fstream);
			  out.write(toWrite+"\n");
			  out.close();
		  }catch (Exception e){
			  System.out.println("Error: " + e.getMessage());
		  }
	  }

	  public static void main(String args[]){
		  // Requires the index directory plus at least one clause.
		  if( args.length < 2){
			  log.info("Invalid arguments. Sample Usage");
			  log.info("<index_dir> [ <field>:<query>]+");
			  log.info("./src/scripts/invoke.pl LuceneSVOIndexLookup /nell/data/svo/indices/hazy_ClueWebParsed_svo_v+prep-IDX SBJ:\"Barack\\ Obama\" VERB:called");
			  log.info("Valid values for <field>: SBJ|VERB|OBJ");
			  System.exit(1);
		  }


		  RunQuery(args);

	  }
}
