/*
 * Searches, from the command line, a Lucene index written by GigawordIndexer and logs every
 * matching news document. main takes the index directory, the query text and a phrase flag.
 * RunQuery turns the text into either a quoted phrase query or a query that requires every word,
 * and parses it against the ngram field, where the indexer stores article text. It logs each hit's
 * stored doc id, year, headline, dateline and text, tab-separated, followed by the hit count.
 */
package edu.cmu.ml.rtw.time.ngram;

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

public class GigawordIndexLookup {
	private static String outputDir = "";
	private static ArrayList<ArrayList<String>> queriesGrams = new ArrayList<ArrayList<String>>();
	/**
	 * Upper bound on hits collected per query; matches beyond it are not logged.
	 */
	private static int maxNumHits = 1000000;
	private static Logger log = Logger.getLogger(GigawordIndexLookup.class);
	
	private static void RunQuery(String indexDir,  String queryStr, Boolean isPhraseQuery) {
		// An empty stop-word set drops no word from the query, matching the analyzer the indexer
		// builds the same way.
		StandardAnalyzer analyzer = new StandardAnalyzer(Version.LUCENE_CURRENT, new HashSet<String>());
		if (isPhraseQuery) {
			queryStr = "\"" + queryStr + "\"";
		}
		else {
			// For example, "President  Ford" splits on runs of spaces into two words and becomes
			// +President AND +Ford.
			queryStr = ConstructANDQuery(queryStr.trim().split(" +"));
		}
		IndexSearcher searcher = null;
		try {
			// Opened read-only. An index that cannot be opened ends the program with status 1.
			searcher = new IndexSearcher(FSDirectory.open(new File(indexDir)), true);
		} catch (CorruptIndexException e1) {
			log.info("Corrupt index file " +  indexDir);
			e1.printStackTrace();
			System.exit(1);
		} catch (IOException e1) {
			log.info("IO Exception at index file " + indexDir);
			e1.printStackTrace();
			System.exit(1);
		}
		try {
			Query q = new QueryParser(Version.LUCENE_CURRENT, "ngram", analyzer).parse(queryStr);
			TopScoreDocCollector collector = TopScoreDocCollector.create(maxNumHits, true);
			searcher.search(q, collector);
			// Hits come back ordered by descending score.
			ScoreDoc[] hits = collector.topDocs().scoreDocs;
			for(int i=0;i<hits.length;++i) {
				int docId = hits[i].doc;
				Document d = searcher.doc(docId);
				log.info(d.get(GigawordIndexer.NewswireFields.docId) + "\t" + d.get(GigawordIndexer.NewswireFields.year) + "\t" + 
						d.get(GigawordIndexer.NewswireFields.headLine) + "\t" + d.get(GigawordIndexer.NewswireFields.dateLine) + "\t" + d.get(GigawordIndexer.NewswireFields.text));
			}
			log.info("########################");
			log.info("Query: " + queryStr + " Total_results: " + hits.length);
			log.info("########################");
		}
		catch(Exception e) {
			log.info("Lookup failed ...");
			log.info(e.getLocalizedMessage());
			e.printStackTrace();
		}
	}
	
	private static String ConstructANDQuery(String[] args) {
		// Expects at least one word. Each word gets a leading + so every word must appear.
		String queryStr = "+" + args[0];
		for (int ki=1;ki<args.length;ki++) {
			queryStr = queryStr + " AND +" + args[ki];
		}
		return queryStr;
	}
	
	/**
	 * Opens the file on every call, appending or overwriting according to the flag, and adds a
	 * newline. Errors are printed, not thrown.
	 */
	private static void writeToFile(String toWrite, String filename, boolean append) {
		try
		{
			FileWriter fstream = new FileWriter(filename, append);
			BufferedWriter out = new BufferedWriter(fstream);
			out.write(toWrite + "\n");
			out.close();
		}catch (Exception e){
			System.out.println("Error: " + e.getMessage());
		}

	}
	
	public static void main(String[] args) {
		if (args.length != 3) {
			log.info("Invalid arguments. Sample Usage");
			log.info("<index_dir> <query> <is_phrase_query>");
			log.info("./src/scripts/invoke.pl GigawordIndexLookup /home/user/research/data/timeStamp/Gigaword_Eng_4th_ed_idx \"President\\ Ford\" true");
			System.exit(1);			
		}
		
		String indexDir = args[0];
		String queryStr = args[1];
		Boolean isPhraseQuery = Boolean.parseBoolean(args[2]);
		RunQuery(indexDir, queryStr, isPhraseQuery);
	}

}
