/*
 * Runs Lucene queries against an ngram index built from Gigaword. main derives the relation name
 * and output directory, reads every query line, and runs the single-query RunQuery on each one.
 * That method writes every hit's stored fields as a tab-separated row into a .ngrams file named
 * after the relation and the canonical name, which GigaGrepNGramCount later reads. The public
 * list-based RunQuery instead returns, for each query, a map from year to number of hits and
 * writes nothing.
 */
package edu.cmu.ml.rtw.time.cots.query;

import edu.cmu.ml.rtw.util.files.BufferedFileReader;

import gnu.trove.TIntIntHashMap;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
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

public class GigawordLookup 

{
	
	private static String outputDir = "";
	private static String kDelim = "\t"; 
	/**
	 * This caps how many hits the collector keeps per query.
	 */
	private static int maxNumHits = 1000000;
	private static Logger log = Logger.getLogger(GigawordLookup.class);	
	
	/**
	 * The searcher is opened per query, and the process exits if the index cannot be opened. The
	 * query text comes from field 2 of the line and the canonical name from field 0, and they are
	 * parsed against the "ngram" field.
	 */
	private static void RunQuery(String indexDir, String queryLine) {
		
    	// The analyzer is given an empty stop-word set, so no query words are dropped as stop
    	// words.
    	StandardAnalyzer analyzer = new StandardAnalyzer(Version.LUCENE_CURRENT, new HashSet());
    	IndexSearcher searcher = null;

		try {
			searcher = new IndexSearcher(FSDirectory.open(new File(indexDir)), true);
		} catch (CorruptIndexException e1) {
			log.info("Corrupt index file " + indexDir);
			e1.printStackTrace();
			System.exit(1);
		} catch (IOException e1) {
	    	log.info("IO Exception at index file "+ indexDir);
			e1.printStackTrace();
			System.exit(1);
		}
    	
    	try {
    		String queryStr = ReadQuery(queryLine);
    		
    		// A line with fewer than three tab fields makes ReadQuery throw; the catch below logs
    		// it and this query produces no output.
    		String canonicalname = queryLine.split(kDelim)[0];
    		log.info("doing query " + canonicalname);
    		
    		Query q = new QueryParser(Version.LUCENE_CURRENT, "ngram", analyzer).parse(queryStr);
    		
    		TopScoreDocCollector collector = TopScoreDocCollector.create(maxNumHits, true); 			
			searcher.search(q, collector);
			ScoreDoc[] hits = collector.topDocs().scoreDocs;
			
			// The first hit truncates the output file and later hits append. A query with no hits
			// writes nothing, so it creates no file.
			boolean append = false;
			
			for (int i = 0; i < hits.length; i++) { 
				//write the retrieved values
				int docId = hits[i].doc;
				Document d = searcher.doc(docId);
				
				// Rows hold doc_id, year, head_line, date_line and ngram, in the order
				// GigaGrepNGramCount indexes them.
				writeToFile(d.get("doc_id") + "\t" + d.get("year") + "\t" + 
						d.get("head_line") + "\t" + d.get("date_line") + "\t" + 
						d.get("ngram"),
						outputdir + relationname + "_" + canonicalname + ".ngrams", append);
				append = true;
			}
			log.info("########################");
			log.info("Query: " + queryStr +  " Total_results: " + hits.length);
			log.info("########################");
			
    	}
    	catch(Exception e) {
			log.info("Lookup failed ...");
			log.info(e.getLocalizedMessage());
			e.printStackTrace();
    	}
    	try {
			searcher.close();
		} catch (IOException e) {
		}
	}
	
	
	private static void writeToFile(String toWrite, String filename, 
			boolean append) {			
    	try{
    		FileWriter fstream = new FileWriter(filename, append);
    		BufferedWriter out = new BufferedWriter(fstream);
    		out.write(toWrite + "\n");
    		out.close();
    	}
		catch (Exception e){//Catch exception if any
			log.info("Error: " + e.getMessage());
		}		
	}
	/**
	 * One searcher serves all queries. The returned list has one map per query in input order,
	 * unless an exception stops the loop early; in that case it holds only the queries that
	 * finished.
	 */
	public static ArrayList<TIntIntHashMap> RunQuery(ArrayList<String> queries, String indexDir)
	{
		ArrayList<TIntIntHashMap> retList = new ArrayList<TIntIntHashMap>();
		StandardAnalyzer analyzer = new StandardAnalyzer(Version.LUCENE_CURRENT, new HashSet());
		IndexSearcher searcher = null;
		try {
			searcher = new IndexSearcher(FSDirectory.open(new File(indexDir)), true);
		} catch (CorruptIndexException e1) {
			log.info("Corrupt index file " + indexDir);
			e1.printStackTrace();
			System.exit(1);
		} catch (IOException e1) {
	    	log.info("IO Exception at index file "+ indexDir);
			e1.printStackTrace();
			System.exit(1);
		}
		try {
			for (String query : queries)
			{
				TIntIntHashMap singleQueryCnts = new TIntIntHashMap();
				String queryStr = ReadQuery(query);				
	    		String canonicalname = query.split(kDelim)[0];	    			    		
	    		Query q = new QueryParser(Version.LUCENE_CURRENT, "ngram", analyzer).parse(queryStr);    		
	    		TopScoreDocCollector collector = TopScoreDocCollector.create(maxNumHits, true); 			
				searcher.search(q, collector);
				ScoreDoc[] hits = collector.topDocs().scoreDocs;			
				boolean append = false;			
				for (int i = 0; i < hits.length; i++) { 
					//count hits per year
					int docId = hits[i].doc;
					Document d = searcher.doc(docId);					
					int year = Integer.parseInt(d.get("year"));
					// This adds 1 to the year's count, or inserts 1 for a new year; three 1995
					// hits and one 2001 hit give {1995:3, 2001:1}.
					singleQueryCnts.adjustOrPutValue(year, 1, 1);

				}
				retList.add(singleQueryCnts);
				log.info("Gigaword Query Result: " + queryStr + " Hits: " + hits.length);
			}
		}
		catch(Exception e) {
			log.info("Lookup failed ...");
			log.info(e.getLocalizedMessage());
			e.printStackTrace();
    	}
		try {
			searcher.close();
		} catch (IOException e) {
		}
		return retList;
	}
	
	/**
	 * These are set by main and used by the single-query RunQuery to build the .ngrams path.
	 */
	static String outputdir = "";
	static String relationname = "";
	
	
	public static void main(String[] args)
	{
		// Exactly three arguments are required; anything else logs the usage and exits with status
		// 1.
		if (args.length != 3) {
			log.info("Invalid arguments. Sample Usage");
			log.info("<index_dir> <query_file> <output_directory>");
			log.info("./src/scripts/invoke.pl GigawordLookup /home/alex/research/data/timeStamp/Gigaword_Eng_4th_ed_idx /home/inputs/query.txt /home/outputs/");
			System.exit(1);
		}
		String indexDir = args[0];
		String queryFile = args[1];		
		outputdir = args[2].trim();
		
		// A separator is appended when needed, because file names are joined directly onto this
		// directory.
		if(!outputdir.endsWith("/"))
			outputdir += "/";
		// For "/home/inputs/query.txt" this yields "query", the prefix of every output file name.
		String[] temps = queryFile.split("\\/");
		relationname = temps[temps.length - 1].trim();
		temps = relationname.split("\\.");
		relationname = temps[0];
		
		ArrayList<String> queries = new ArrayList<String>();
		readQueryFile(queries, queryFile);
		
		for (int i = 0; i < queries.size(); i++) {
			String queryLine = queries.get(i);
			RunQuery(indexDir, queryLine);
		}
	}
	
    private static String ReadQuery(String line) {
		String[] fields = line.split(kDelim);
		assert (fields.length == 3);
		return fields[2];
    }
    
    /**
     * Lines are added verbatim, with no trimming, blank-line skipping or de-duplication. A read
     * error logs the problem and keeps the lines read so far, and the reader is closed in every
     * case.
     */
    private static void readQueryFile(ArrayList<String> queries, String queryFile) {
    	try {
    		BufferedFileReader bfr = new BufferedFileReader(queryFile);
    		String line;
    		try{
    			while((line=bfr.readLine())!=null) {
    				String queryStr = line;
    				log.info("Constructed Query: "+queryStr);									
    				queries.add(queryStr);
    			}
    		}catch (IOException e) {
			log.info("IO error while reading "+queryFile+" "+e.getMessage());
			e.printStackTrace();
    		} finally {
    			try {
    				bfr.close();
    			} catch (Exception e) {
    			}
    		}
    	} catch (IllegalArgumentException e){ 
    		log.info("Illegal argument error while reading "+queryFile+" "+e.getMessage());
    		e.printStackTrace();
    	} catch (FileNotFoundException e){ 
    		log.info("File not found "+queryFile+" "+e.getMessage());
    		e.printStackTrace();
    	}
    }

}
