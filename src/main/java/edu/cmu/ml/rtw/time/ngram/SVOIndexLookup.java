/*
 * Searches a Lucene index of subject-verb-object triples whose documents carry np1, verb, np2 and
 * score fields. main treats its query argument as a file of query pairs if such a file exists,
 * otherwise as one query string. A single query is run against np1 and every hit is logged with
 * its triple. A pair query looks up one side in np1 and the other in np2, intersects the document
 * ids, then repeats with the sides swapped, printing each document found in both. Every lookup
 * keeps only the top maxNumHits documents, so intersections see only those.
 */
package edu.cmu.ml.rtw.time.ngram;

import edu.cmu.ml.rtw.time.utils.IoUtil;

import gnu.trove.TIntArrayList;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopScoreDocCollector;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

/**
 * simple lookup application for the SVO triple index
 *
 */
public class SVOIndexLookup {

	private static String outputDir = "";
	/**
	 * Cap on hits kept per search; for example, if 20000 triples match, only the 10000 best-scored
	 * are printed or used in pair intersections.
	 */
	private static int maxNumHits = 10000;
	private static Logger log = Logger.getLogger(SVOIndexLookup.class);


	//private method to handle the search
	private static void RunQuery(String indexDir, String queryStr, Boolean isPhraseQuery) {
	
		// The empty stop-word set means no query word is dropped, matching the analyzer
		// SVOTripleIndexer builds the index with.
		StandardAnalyzer analyzer = new StandardAnalyzer(Version.LUCENE_CURRENT, new HashSet<String>());
		
		// Quotes make QueryParser require the words adjacent and in order; otherwise "barack
		// obama" is split on runs of spaces and becomes "+barack AND +obama".
		if(isPhraseQuery)
			queryStr = "\"" + queryStr + "\"";
		else
			queryStr = ConstructANDQuery(queryStr.trim().split(" +"));
		
		IndexSearcher searcher = null;
		try {
			// Opened read-only; either failure ends the process with status 1 since nothing can be
			// searched.
			searcher = new IndexSearcher(FSDirectory.open(new File(indexDir)), true);
		} catch (CorruptIndexException e1) {
			log.info("Corrupt index file " + indexDir);
			e1.printStackTrace();
			System.exit(1);
		} catch (IOException e1) {
			log.info("IO Exception at index file " + indexDir);
			e1.printStackTrace();
			System.exit(1);
		}
		
		try {
			// np1 is the default field, so unqualified terms match only the subject phrase.
			Query q = new QueryParser(Version.LUCENE_CURRENT, "np1", analyzer).parse(queryStr);
			TopScoreDocCollector collector = TopScoreDocCollector.create(maxNumHits, true);
			searcher.search(q, collector);
			ScoreDoc[] hits = collector.topDocs().scoreDocs;

			for (int i = 0; i < hits.length; i++) {
				int docId = hits[i].doc;
				Document d = searcher.doc(docId);
				
				log.info(docId + "\t" + d.get("np1") + "\t" + d.get("verb") + "\t" + d.get("np2")
						+ "\t" + d.get("score"));
			}

			log.info("########################");
			// Total_results is the number of hits kept, so it never exceeds maxNumHits even when
			// more documents match.
			log.info("Query: " + queryStr + " Total_results: " + hits.length);
			log.info("########################");

		} catch (Exception e) {
			log.info("Lookup failed ...");
			log.info(e.getLocalizedMessage());
			e.printStackTrace();
		}
	}

	private static void RunQueryFromFile(String indexDir, String queryFile, Boolean isPhraseQuery) {
	
		StandardAnalyzer analyzer = new StandardAnalyzer(Version.LUCENE_CURRENT, new HashSet<String>());
		
		// Both searchers read the same directory.
		IndexSearcher searcher = null, searcher2=null;
		try {
			searcher = new IndexSearcher(FSDirectory.open(new File(indexDir)), true);
			searcher2 = new IndexSearcher(FSDirectory.open(new File(indexDir)), true);
		} catch (CorruptIndexException e1) {
			log.info("Corrupt index file " + indexDir);
			e1.printStackTrace();
			System.exit(1);
		} catch (IOException e1) {
			log.info("IO Exception at index file " + indexDir);
			e1.printStackTrace();
			System.exit(1);
		}
		
		ArrayList<String> queries = IoUtil.LoadFile(queryFile);
		for(String queryStr:queries){
			// each query is tab separated
			String[] fields = queryStr.split("\t");
			// A line must hold exactly two tab-separated queries; other lines are printed as
			// SKIPPING and ignored.
			if(fields.length != 2){
				System.out.println("SKIPPING: " + queryStr);
				continue;
			}
			String q1Str = fields[0];
			String q2Str = fields[1];

			// store the original queries
			String q1StrOrig = q1Str;
			// The raw texts are kept for output because q1Str and q2Str are rewritten into parser
			// syntax below.
			String q2StrOrig = q2Str;
			
			
			if(isPhraseQuery){
				q1Str = "\"" + q1Str + "\"";
				q2Str = "\"" + q2Str + "\"";
			}
			else{
				q1Str = ConstructANDQuery(q1Str.trim().split(" +"));
				q2Str = ConstructANDQuery(q2Str.trim().split(" +"));
			}

			try {
				
				// count the triples matching both queries, in either np1/np2 order
				int totalMatches = 0;
				// Each counter is named for query then field: q1n2 is the hit count of query 1 in
				// np2, and so on.
				int q1n1 = 0, q1n2 = 0;
				int q2n1 = 0, q2n2 = 0;
				
				ScoreDoc[] hits1 = LookupInSingleField(searcher, analyzer, "np1", q1Str);
				// The np2 lookup runs only when np1 had hits, so q2n2 stays 0 if query 1 matched
				// no subject.
				if(hits1 != null && hits1.length>0){
					q1n1 = hits1.length;
					ScoreDoc[] hits2 = LookupInSingleField(searcher2, analyzer, "np2", q2Str);
					if(hits2 != null && hits2.length>0){
						q2n2 = hits2.length;
						// contains scans the list, so this intersection costs up to hits1 times
						// hits2 comparisons.
						TIntArrayList hit1Ids = GetDocIds(hits1);
						for(int i=0;i<hits2.length;i++){
							if(hit1Ids.contains(hits2[i].doc)){
								totalMatches++;
								Document d = searcher.doc(hits2[i].doc);
								System.out.println("MATCH_1\t" + q1StrOrig + "\t" + q2StrOrig +"\t" + d.get("verb") + "\t" + d.get("score"));
							}
						}
					}	
				}
				
				// same as above but interchange the queries
				hits1 = LookupInSingleField(searcher, analyzer, "np1", q2Str);
				// Swapped order: query 2 as subject and query 1 as object, printed as MATCH_2.
				if(hits1 != null && hits1.length>0){
					q2n1 = hits1.length;
					ScoreDoc[] hits2 = LookupInSingleField(searcher, analyzer, "np2", q1Str);
					if(hits2 != null && hits2.length>0){
						q1n2 = hits2.length;
						TIntArrayList hit1Ids = GetDocIds(hits1);
						for(int i=0;i<hits2.length;i++){
							if(hit1Ids.contains(hits2[i].doc)){
								totalMatches++;
								Document d = searcher.doc(hits2[i].doc);
								System.out.println("MATCH_2\t" + q1StrOrig + "\t" + q2StrOrig +"\t" + d.get("verb") + "\t" + d.get("score"));
							}
						}
					}	
				}
				
				// Counts follow totalMatches in the order q1n1, q2n2, q1n2, q2n1.
				log.info("Query: \t" + q1StrOrig + "\t" + q2StrOrig + "\t"
						+ " Total_results: " + totalMatches + " " +  " " + q1n1 + " " + q2n2 + " " + q1n2 + " " + q2n1);

			} catch (Exception e) {
				log.info("Lookup failed ...");
				log.info(e.getLocalizedMessage());
				e.printStackTrace();
			}
		}
		
	}
	
	// return the ids of the documents matched
	private static TIntArrayList GetDocIds(ScoreDoc[] hits) {
		// Ids keep the hits' score order.
		TIntArrayList arr = new TIntArrayList();
		for(int i=0;i<hits.length; i++)
			arr.add(hits[i].doc);
		return arr;
	}
	
	private static ScoreDoc[] LookupInSingleField(IndexSearcher searcher, StandardAnalyzer analyzer, String fieldName, String query){
		ScoreDoc[] hits = null;
		try{
			Query q = new QueryParser(Version.LUCENE_CURRENT, fieldName, analyzer).parse(query);
			TopScoreDocCollector collector = TopScoreDocCollector.create(maxNumHits, true);
			searcher.search(q, collector);
			hits = collector.topDocs().scoreDocs;
		} catch (Exception e) {
			log.info("Lookup failed ...");
			log.info(e.getLocalizedMessage());
			e.printStackTrace();
		}
		// null after a parse or search failure; callers test for null before using the hits.
		return hits;
	}

	// every keyword MUST exist: +kw1 AND +kw2 AND ...
	private static String ConstructANDQuery(String[] args){
		// For ["a", "b", "c"] this gives "+a AND +b AND +c"; args needs at least one element,
		// which split always returns.
		String queryStr = "+" + args[0];
		for(int ki=1; ki<args.length; ki++){
			queryStr += " AND ";
			queryStr += "+" + args[ki];
		}
		return queryStr;
	}

	private static void writeToFile(String toWrite, String filename, boolean append){
		try
		{
			// The append flag chooses between adding to the file and replacing it; the file is
			// opened and closed on each call.
			FileWriter fstream = new FileWriter(filename, append); 
			BufferedWriter out = new BufferedWriter(fstream);
			out.write(toWrite + "\n");
			out.close();
		}
		catch (Exception e)
		{
			System.out.println("Error: " + e.getMessage());
		}
	}

	public static void main(String[] args) {

		if(args.length != 3){
			log.info("Invalid arguments. Sample Usage");
			log.info("<index_dir> <query> <is_phrase_query>");
			log.info("./src/scripts/invoke.pl SVOIndexLookup ~/research/data/dep_parse/sent_200m_parsed_svo_full_idx ~/research/data/freebase/employment_tenure_person_title.tsv true");
			System.exit(1);
		}
		
		String indexDir = args[0];
		String queryStr = args[1];
		// Any value other than "true", ignoring case, gives false.
		Boolean isPhraseQuery = Boolean.parseBoolean(args[2]);	

		// the query argument is either a query file or the query itself
		File f = new File(queryStr);
		// A query string that names an existing path is read as a query file instead of searched.
		if(!f.exists()) 
			RunQuery(indexDir, queryStr, isPhraseQuery);
		else
			RunQueryFromFile(indexDir, queryStr, isPhraseQuery);
	}

}
