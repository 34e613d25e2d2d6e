package edu.cmu.ml.rtw.time.ngram;

import edu.cmu.ml.rtw.util.files.BufferedFileReader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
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
 * Given the Lucene index with all the NGrams, lookup on the index
 */
public class LuceneNGramLookup {

	/**
	 * Output directory
	 */
	private static String outputDir = "";

	/**
	 * Delimiter
	 * ALWAYS tab-delimited
	 */
	private static String kDelim = "\t";

	/**
	 * hold the queries to time stamp
	 */
	private static ArrayList<String> queries = new ArrayList<String>();


	/**
	 * Hold the actual instances to the queries, not the formated query
	 */
	private static ArrayList<String> instances = new ArrayList<String>();

	/**
	 * hold the ngram match counts for each query queries[i]
	 */
	private static ArrayList<Integer> queriesCounts = new ArrayList<Integer>();

	/**
	 * hold the volumes count for each query
	 */
	private static ArrayList<Integer> queriesVolCounts = new ArrayList<Integer>();

	/**
	 * hold the pages count for each query
	 */
	private static ArrayList<Integer> queriesPageCounts = new ArrayList<Integer>();

	/**
	 * Hold the ngrams for each query
	 */
	private static ArrayList<ArrayList<String>> queriesGrams = new ArrayList<ArrayList<String>>();


	////////////////////////////////////////////////////
	//
	// Lucene-related parameters
	//
	////////////////////////////////////////////////////

	/**
	 * The maximum number of hits to be returned to the score docs
	 */
	private static int maxNumHits = 1000000;

	/**
	 * Logger
	 */
	private static Logger log = Logger.getLogger(LuceneNGramLookup.class);

	///////////////////////////////////////////////////////////////
	//
	// First version: one index file per year
	//
	////////////////////////////////////////////////////////////////
	/**
	 * Run query in the Lucene index
	 * @param queryFile - the file containing all the queries
	 * @param indexDir  - the directory containing all the index files
	 * @param startYear - year to lookup
	 * @param endYear - year to lookup
	 * @param removeStopWords - whether or not remove stop words
	 */
	private static void RunQuery(String queryFile,
			                     String indexDir,
			                     int startYear,
			                     int endYear,
			                     boolean removeStopWords) {

		// construct the Analyzer
		StandardAnalyzer analyzer = new StandardAnalyzer(Version.LUCENE_CURRENT,
				                                         new HashSet<String>());

		// read the query file
		log.info("Reading query file: " + queryFile);
		// Keeps the last path segment as the relation name, so "/data/rel.txt" gives "rel.txt".
		// Trailing empty segments are dropped by split, and backslashes are not split on.
		String[] temps = queryFile.split("\\/");
		String relationName = temps[temps.length-1].trim();

		for (int year = startYear; year <= endYear; year++) {

			// read query file
			LuceneNGramLookup.readQueries(queryFile);

			// lookup for ngrams
			// for each year, read from a separate index file
			String indexFile = indexDir + year + (removeStopWords?"":"_stop");
			IndexSearcher searcher;
			try {
				searcher = new IndexSearcher(FSDirectory.open(new File(indexFile)), true);
			} catch (CorruptIndexException e1) {
				log.info("Corrupt index file " + indexFile);
				e1.printStackTrace();
				// Returning here abandons the remaining years. Files already written for earlier
				// years are left in place.
				return;
			} catch (IOException e1) {
				log.info("IO Exception at index file " + indexFile);
				e1.printStackTrace();
				return;
			}

			// search for each query in this year's index
			for (int queryIdx = 0; queryIdx < queries.size(); queryIdx++) {

				String queryStr = queries.get(queryIdx);
				try {
					// parse the query
					QueryParser parser = new QueryParser(Version.LUCENE_CURRENT,
								  					     "ngram",
								  					     analyzer);
					// The raw second field of the query line goes to the parser unchanged, so
					// Lucene syntax characters in it may cause a ParseException. The query then
					// keeps zero counts and still gets a count row.
					Query q = parser.parse(queryStr);


					// search
					TopScoreDocCollector collector = TopScoreDocCollector.create(maxNumHits, true);
					searcher.search(q, collector);
					ScoreDoc[] hits = collector.topDocs().scoreDocs;

					// print out the results
					log.info("Found relation " + queryFile + " " +
							"instance " + queryStr + " at index file " + indexFile +
							" with " + hits.length + " hits.");

					for (int i = 0; i < hits.length; ++i) {
						int docId = hits[i].doc;
						Document d = searcher.doc(docId);
						// Integer.parseInt throws NumberFormatException on a missing (null) or
						// non-numeric field. The catch below then abandons the remaining hits for
						// this query, and the sums made so far are kept.
						int count = Integer.parseInt(d.get("match_count"));
						int pageCount = Integer.parseInt(d.get("pageCount"));
						int volCount = Integer.parseInt(d.get("volumeCount"));
						String s = d.get("ngram") + "\t" + d.get("year") + "\t" + count + "\t" + pageCount + "\t" + volCount;
						queriesGrams.get(queryIdx).add(s);

						// Running sums per query: two hits with match_count 3 and 5 leave 8 in
						// queriesCounts, while the hit count written later is the number of gram
						// rows (2). The sums are int and wrap silently on overflow.
						count += queriesCounts.get(queryIdx);
						volCount += queriesVolCounts.get(queryIdx);
						pageCount += queriesPageCounts.get(queryIdx);
						queriesCounts.set(queryIdx, count);
						queriesVolCounts.set(queryIdx, volCount);
						queriesPageCounts.set(queryIdx, pageCount);
					}

				} catch (Exception e) {
					log.info("Lookup failed ...");
					log.info(e.getLocalizedMessage());
					e.printStackTrace();
				}
			} // end of for each query

			// close the searcher
			try {
				searcher.close();
			} catch (IOException e) {
				log.info("IO exception when closing " + indexFile);
				e.printStackTrace();
				return;
			}

			// printing the results
			boolean append = false;
			boolean appendGrams = false;
			for (int queryIdx = 0; queryIdx < queries.size(); queryIdx++) {
				String instanceStr = instances.get(queryIdx);
				ArrayList<String> queryGrams = queriesGrams.get(queryIdx);

				// transform this so that easy to plot
				// counts
				String toWrite = "count" + kDelim
								 + relationName + kDelim
				                 + year + kDelim
				                 + instanceStr + kDelim
				                 + queryGrams.size() + kDelim
				                 + queriesCounts.get(queryIdx) + kDelim
				                 + queriesPageCounts.get(queryIdx) + kDelim
				                 + queriesVolCounts.get(queryIdx);
				writeToFile(toWrite, outputDir + relationName + "_" + year + "_count", append);

				for (int queryGramIdx = 0; queryGramIdx < queryGrams.size(); queryGramIdx++) {
					toWrite = "5-gram" + kDelim
							 + relationName + kDelim
							 + year + kDelim
							 + instanceStr + kDelim
							 + queryGrams.get(queryGramIdx);
					writeToFile(toWrite, outputDir + relationName + "_" + year + "_5gram", appendGrams);
					appendGrams = true;
				}

				append = true;
			}
		} // end of for each year
	}


	//////////////////////////////////////////////////////////
	//
	// Second version: a single index
	//
	/////////////////////////////////////////////////////////

	/**
	 * Retrieve 5-grams in the index file for the relation file
	 * @param queryFile - the file containing all the queries
	 * @param indexDir - the index directory
	 * @param removeStopWords - whether or not use the index with stop words from Lucene
	 */
	private static void RunQuery2(String queryFile,
								 String indexDir,
								 boolean removeStopWords) {

		// construct the Analyzer
		StandardAnalyzer analyzer = new StandardAnalyzer(Version.LUCENE_CURRENT,
				                                         new HashSet<String>());

		// read the query file
		log.info("Reading query file: " + queryFile);
		String[] temps = queryFile.split("\\/");
		String relationName = temps[temps.length-1].trim();

		// read query file
		LuceneNGramLookup.readQueries(queryFile);

		// lookup for ngrams in the given index
		String indexFile = indexDir;
		// Starts as null only so the compiler sees it assigned; every failure path below exits the
		// process.
		IndexSearcher searcher = null;
		try {
			searcher = new IndexSearcher(FSDirectory.open(new File(indexFile)), true);
		} catch (CorruptIndexException e1) {
			log.info("Corrupt index file " + indexFile);
			e1.printStackTrace();
			System.exit(1);
		} catch (IOException e1) {
			log.info("IO Exception at index file " + indexFile);
			e1.printStackTrace();
			System.exit(1);
		}

		// search for each query to time stamp
		for (int queryIdx = 0; queryIdx < queries.size(); queryIdx++) {

			String queryStr = queries.get(queryIdx);
			try {
				// parse the query
				QueryParser parser = new QueryParser(Version.LUCENE_CURRENT,
							  					     "ngram",
							  					     analyzer);
				Query q = parser.parse(queryStr);


				// search
				TopScoreDocCollector collector = TopScoreDocCollector.create(maxNumHits, true);
				searcher.search(q, collector);
				ScoreDoc[] hits = collector.topDocs().scoreDocs;

				// print out the results
				log.info("Found relation " + queryFile + " " +
						"instance " + queryStr + " at index file "
						+ indexFile +
						" with " + hits.length + " hits.");

				for (int i = 0; i < hits.length; ++i) {
					int docId = hits[i].doc;
					Document d = searcher.doc(docId);
					int count = Integer.parseInt(d.get("match_count"));
					int pageCount = Integer.parseInt(d.get("pageCount"));
					int volCount = Integer.parseInt(d.get("volumeCount"));
					String s = d.get("ngram") + kDelim
								+ d.get("year") + kDelim
								+ count + kDelim
								+ pageCount + kDelim
								+ volCount;
					// Each matching gram is also echoed to standard output, one tab-delimited line
					// per hit.
					System.out.println(s);
					queriesGrams.get(queryIdx).add(s);

					count += queriesCounts.get(queryIdx);
					volCount += queriesVolCounts.get(queryIdx);
					pageCount += queriesPageCounts.get(queryIdx);
					queriesCounts.set(queryIdx, count);
					queriesVolCounts.set(queryIdx, volCount);
					queriesPageCounts.set(queryIdx, pageCount);
				}

			} catch (Exception e) {
				log.info("Lookup failed ...");
				log.info(e.getLocalizedMessage());
				e.printStackTrace();
			}
		} // end of for each query

		// close the searcher
		try {
			searcher.close();
		} catch (IOException e) {
			log.info("IO exception when closing " + indexFile);
			e.printStackTrace();
			System.exit(1);
		}

		// printing out the results
		boolean append = false;
		boolean appendGrams = false;

		for (int queryIdx = 0; queryIdx < queries.size(); queryIdx++) {
			String instanceStr = instances.get(queryIdx);
			ArrayList<String> queryGrams = queriesGrams.get(queryIdx);

			// transform this so that easy to plot
			// counts
			String toWrite = "count" + kDelim
							 + relationName + kDelim
							 + instanceStr + kDelim
			                 + queryGrams.size() + kDelim
			                 + queriesCounts.get(queryIdx) + kDelim
			                 + queriesPageCounts.get(queryIdx) + kDelim
			                 + queriesVolCounts.get(queryIdx);
			// For example, outputDir "/out/" and relation "rel.txt" write counts to "/out/rel.txt"
			// and grams to "/out/rel.txt_".
			writeToFile(toWrite, outputDir + relationName, append);

			for (int queryGramIdx = 0; queryGramIdx < queryGrams.size(); queryGramIdx++) {
				toWrite = "5-gram" + kDelim
						 + relationName + kDelim
						 + instanceStr + kDelim
						 + queryGrams.get(queryGramIdx);
				writeToFile(toWrite, outputDir + relationName + "_", appendGrams);
				appendGrams = true;
			}

			append = true;
		}
	}




	/**
	 * Construct the conjunctive query with AND
	 * @param args - the arguments in the query instance string
	 * @return the query string
	 */
	private static String ConstructANDQuery(String[] args) {
		// For example, {"a","b","c"} gives "+a AND +b AND +c". An empty array throws
		// ArrayIndexOutOfBoundsException.
		String queryStr = "+" + args[0];
		for (int ki = 1; ki < args.length; ki++) {
			queryStr += " AND +" + args[ki];
		}
		return queryStr;
	}

	/**
	 * Read the query instance and return the query string
	 * @param line - the query instance string
	 * @return the query to lookup, the second field of the line
	 */
	private static String ReadQuery(String line) {
		// parse the query instance string
		// ALWAYS tab delimited
		String[] fields = line.split(kDelim);
		// A line without a tab gives null, which readQueries skips. The exact field count is only
		// checked when assertions are enabled. Fields after the second are ignored.
		if (fields.length < 2) {
			return null;
		}
		assert (fields.length==2);

		// The second tab-separated field is the query. The whole line is kept separately as the
		// instance.
		return fields[1];
	}

	/**
	 * Read the query file
	 * ALWAYS tab-delimited with relation name, instances pairs
	 */
	private static void readQueries(String relationFile) {
		// clear the data
		queries.clear();
		instances.clear();
		queriesGrams.clear();
		queriesCounts.clear();
		queriesVolCounts.clear();
		queriesPageCounts.clear();

		// read the queries file
		try {
			BufferedFileReader bfr = new BufferedFileReader(relationFile);
			try {
				String line;
				while ((line = bfr.readLine()) != null) {

					// read 1 line at a time
					String queryStr = ReadQuery(line);
					if (queryStr == null) {
						continue;
					}
					log.info("Constructed Query: " + queryStr);

					queries.add(queryStr);
					// The six lists are parallel: index i refers to the same query line in each.
					instances.add(line);
					queriesGrams.add(new ArrayList<String>());
					queriesCounts.add(0);
					queriesVolCounts.add(0);
					queriesPageCounts.add(0);
				}
			} catch (IOException e) {
				// On any read failure the lists keep whatever was read so far. A missing file
				// leaves them empty, and the lookups then write nothing.
				log.info("IO error while reading " + relationFile + " " + e.getMessage());
				e.printStackTrace();
			} finally {
				try {
					bfr.close();
				} catch (Exception e) {
					log.info("Error closing " + relationFile + " " + e.getMessage());
				}
			}
		} catch (IllegalArgumentException e) {
			log.info("Illegal argument error while reading " + relationFile + " " + e.getMessage());
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			log.info("File not found " + relationFile + " " + e.getMessage());
			e.printStackTrace();
		}
	}

	///////////////////////////////////////////
	//
	//	Normalizing function
	//
	//////////////////////////////////////////
	/**
	 * Normalize the counts given the per-year count files produced by RunQuery
	 * @param relationFile - the relation file
	 * @param startYear - the start year
	 * @param endYear - the end year, inclusive
	 */
	private static void normalize(String relationFile, int startYear, int endYear) {

		// read all the data into queries[i] and per-query, per-year counts [i][j] for query i and year j
		ArrayList<String> queries = new ArrayList<String>();
		ArrayList<Integer> years = new ArrayList<Integer>();

		ArrayList<Integer> queriesMatchTotalCounts = new ArrayList<Integer>();
		ArrayList<Integer> yearsMatchTotalCounts = new ArrayList<Integer>();
		ArrayList<Integer> queriesPageTotalCounts = new ArrayList<Integer>();
		ArrayList<Integer> yearsPageTotalCounts = new ArrayList<Integer>();
		ArrayList<Integer> queriesVolTotalCounts = new ArrayList<Integer>();
		ArrayList<Integer> yearsVolTotalCounts = new ArrayList<Integer>();
		ArrayList<Integer> queriesHitTotalCounts = new ArrayList<Integer>();
		ArrayList<Integer> yearsHitTotalCounts = new ArrayList<Integer>();

		ArrayList<ArrayList<Integer>> queriesHitCounts = new ArrayList<ArrayList<Integer>>();
		ArrayList<ArrayList<Integer>> queriesMatchCounts = new ArrayList<ArrayList<Integer>>();
		ArrayList<ArrayList<Integer>> queriesPageCounts = new ArrayList<ArrayList<Integer>>();
		ArrayList<ArrayList<Integer>> queriesVolCounts = new ArrayList<ArrayList<Integer>>();

		// index the results

		// relation file name is tokenized
		String[] temps = relationFile.split("\\/");
		String relationName = temps[temps.length-1].trim();

		for (int year = startYear; year <= endYear; year++) {

			// initialization
			int yearIdx = yearsMatchTotalCounts.size();

			yearsMatchTotalCounts.add(0);
			yearsPageTotalCounts.add(0);
			yearsVolTotalCounts.add(0);
			yearsHitTotalCounts.add(0);

			// read matches from the matches files
			File file = new File(outputDir + relationName + "_" + year + "_count");
			FileInputStream fis = null;
			DataInputStream dis = null;
			BufferedReader br = null;
			String input = null;

			try {
				fis = new FileInputStream(file);
				dis = new DataInputStream(fis);
				br = new BufferedReader(new InputStreamReader(dis));
				// A year is recorded only once its file opens; the year totals of a year without
				// a file are dropped below.
				years.add(year);

				// Tracks the index of the query on the previous row in this file, starting below
				// any valid index so the first seen query always passes the check.
				int previousIdx = -1;
				while ((input = br.readLine()) != null) {
					String[] inputs = input.split("\t");
					// The columns follow the layout of the count rows: 3 and 4 are the query line
					// (4 its query), and 5 to 8 are the hit, match, page and volume counts.
					String query = inputs[4];
					int hitCount = Integer.parseInt(inputs[5]);
					int matchCount = Integer.parseInt(inputs[6]);
					int pageCount = Integer.parseInt(inputs[7]);
					int volCount = Integer.parseInt(inputs[8]);

					// Queries are matched by exact string, so the first file that mentions a query
					// fixes its index for all later years.
					if (!queries.contains(query)) {
						previousIdx = queries.size();
						queries.add(query);
						// if query does not exist
						ArrayList<Integer> tempMatchCount = new ArrayList<Integer>();
						padTo(tempMatchCount, yearIdx);
						tempMatchCount.add(matchCount);
						queriesMatchCounts.add(tempMatchCount);

						ArrayList<Integer> tempHitCount = new ArrayList<Integer>();
						padTo(tempHitCount, yearIdx);
						tempHitCount.add(hitCount);
						queriesHitCounts.add(tempHitCount);

						ArrayList<Integer> tempPageCount = new ArrayList<Integer>();
						padTo(tempPageCount, yearIdx);
						tempPageCount.add(pageCount);
						queriesPageCounts.add(tempPageCount);

						ArrayList<Integer> tempVolCount = new ArrayList<Integer>();
						padTo(tempVolCount, yearIdx);
						tempVolCount.add(volCount);
						queriesVolCounts.add(tempVolCount);


						queriesMatchTotalCounts.add(matchCount);
						queriesPageTotalCounts.add(pageCount);
						queriesVolTotalCounts.add(volCount);
						queriesHitTotalCounts.add(hitCount);
					}
					else {

						// index the result
						int queryIdx = queries.indexOf(query);
						// A row is folded into a query's per-year and per-query totals only when
						// its query index is not below the previous row's index; otherwise it
						// still counts toward the year totals below.
						if (queryIdx >= previousIdx) {

							// if query exist, different year
							// if the query-year does not exist
							if (yearIdx < queriesMatchCounts.get(queryIdx).size()) {

								// the query already has counts for the current year
								int queryMatchCount = queriesMatchCounts.get(queryIdx).get(yearIdx) + matchCount;
								int queryPageCount = queriesPageCounts.get(queryIdx).get(yearIdx) + pageCount;
								int queryVolCount = queriesVolCounts.get(queryIdx).get(yearIdx) + volCount;
								int queryHitCount = queriesHitCounts.get(queryIdx).get(yearIdx) + hitCount;

								queriesMatchCounts.get(queryIdx).set(yearIdx, queryMatchCount);
								queriesPageCounts.get(queryIdx).set(yearIdx, queryPageCount);
								queriesVolCounts.get(queryIdx).set(yearIdx, queryVolCount);
								queriesHitCounts.get(queryIdx).set(yearIdx, queryHitCount);
							}
							else {

								// at another year
								padTo(queriesMatchCounts.get(queryIdx), yearIdx);
								padTo(queriesPageCounts.get(queryIdx), yearIdx);
								padTo(queriesVolCounts.get(queryIdx), yearIdx);
								padTo(queriesHitCounts.get(queryIdx), yearIdx);
								queriesMatchCounts.get(queryIdx).add(matchCount);
								queriesPageCounts.get(queryIdx).add(pageCount);
								queriesVolCounts.get(queryIdx).add(volCount);
								queriesHitCounts.get(queryIdx).add(hitCount);
							}

							int queryMatchCount = queriesMatchTotalCounts.get(queryIdx) + matchCount;
							int queryPageCount = queriesPageTotalCounts.get(queryIdx) + pageCount;
							int queryVolCount = queriesVolTotalCounts.get(queryIdx) + volCount;
							int queryHitCount = queriesHitTotalCounts.get(queryIdx) + hitCount;

							queriesMatchTotalCounts.set(queryIdx, queryMatchCount);
							queriesPageTotalCounts.set(queryIdx, queryPageCount);
							queriesVolTotalCounts.set(queryIdx, queryVolCount);
							queriesHitTotalCounts.set(queryIdx, queryHitCount);

							previousIdx = queryIdx;

						}
					}

					int yearTotalMatchCount = yearsMatchTotalCounts.get(yearIdx) + matchCount;
					int yearTotalPageCount = yearsPageTotalCounts.get(yearIdx) + pageCount;
					int yearTotalVolCount = yearsVolTotalCounts.get(yearIdx) + volCount;
					int yearTotalHitCount = yearsHitTotalCounts.get(yearIdx) + hitCount;

					yearsMatchTotalCounts.set(yearIdx, yearTotalMatchCount);
					yearsPageTotalCounts.set(yearIdx, yearTotalPageCount);
					yearsVolTotalCounts.set(yearIdx, yearTotalVolCount);
					yearsHitTotalCounts.set(yearIdx, yearTotalHitCount);
				}
				br.close();
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
				yearsMatchTotalCounts.remove(yearIdx);
				yearsPageTotalCounts.remove(yearIdx);
				yearsVolTotalCounts.remove(yearIdx);
				yearsHitTotalCounts.remove(yearIdx);
			} catch (IOException e){
				e.printStackTrace();
			}
		}

		for (int j = 0; j < queries.size(); j++) {
			padTo(queriesMatchCounts.get(j), yearsMatchTotalCounts.size());
			padTo(queriesPageCounts.get(j), yearsMatchTotalCounts.size());
			padTo(queriesVolCounts.get(j), yearsMatchTotalCounts.size());
			padTo(queriesHitCounts.get(j), yearsMatchTotalCounts.size());
		}

		// normalized the counts given the data indexed above
		for (int i = 0; i < yearsMatchTotalCounts.size(); i++) {
			int year = years.get(i);

			// write to the output file
			boolean append = false;
			// One row per query per year, each with the raw counts, then the counts divided by the
			// year totals, then the counts divided by the query's totals over all years.
			for (int j = 0; j < queries.size(); j++) {

				// normalized count by the total counts at that year
				// and the total counts of queries
				// and original match count, page count and vol count
				String query = queries.get(j);
				String s = "count" + kDelim
							+ relationName +  kDelim
							+ year + kDelim
							+ query + kDelim
							+ queriesHitCounts.get(j).get(i) + kDelim
							+ queriesMatchCounts.get(j).get(i) + kDelim
							+ queriesPageCounts.get(j).get(i) + kDelim
							+ queriesVolCounts.get(j).get(i) + kDelim
							// normalized by year
							+ (double)queriesHitCounts.get(j).get(i)/yearsHitTotalCounts.get(i) + kDelim
							+ (double)queriesMatchCounts.get(j).get(i)/yearsMatchTotalCounts.get(i) + kDelim
							+ (double)queriesPageCounts.get(j).get(i)/yearsPageTotalCounts.get(i) + kDelim
							+ (double)queriesVolCounts.get(j).get(i)/yearsVolTotalCounts.get(i) + kDelim
							// normalized by instance
							+ (double)queriesHitCounts.get(j).get(i)/queriesHitTotalCounts.get(j) + kDelim
							+ (double)queriesMatchCounts.get(j).get(i)/queriesMatchTotalCounts.get(j) + kDelim
							+ (double)queriesPageCounts.get(j).get(i)/queriesPageTotalCounts.get(j) + kDelim
							+ (double)queriesVolCounts.get(j).get(i)/queriesVolTotalCounts.get(j);
				writeToFile(s, outputDir + relationName + "_" + year + "_count_normalized", append);

				append = true;
			}
		}
	}


	/**
	 * Append zeros to the list until it holds the given number of entries
	 */
	private static void padTo(ArrayList<Integer> list, int size) {
		while (list.size() < size) {
			list.add(0);
		}
	}

	/**
	 * Write to a file
	 * @param toWrite
	 * @param filename
	 * @param append - whether to append to the end of the file
	 */
	private static void writeToFile(String toWrite, String filename, boolean append) {
		BufferedWriter out = null;
		try{
			// Create file
			FileWriter fstream = new FileWriter(filename, append);
			out = new BufferedWriter(fstream);
			out.write(toWrite + "\n");
		}
		catch (Exception e){//Catch exception if any
			// Write errors are logged; the caller continues and the row is lost.
			log.error("Error writing " + filename + ": " + e.getMessage());
		}
		finally {
			//Close the output stream
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					log.error("Error closing " + filename + ": " + e.getMessage());
				}
			}
		}
	}

	/**
	 * Main method
	 * @param args
	 */
	public static void main(String[] args) {

		if (args.length < 7) {
			log.info("Invalid usage!");
			log.info("Arguments: <index_directory> <start_year_to_query> <end_year_to_query>"
					  + " <remove_stop_words?> <file_containing_queries_to_time_stamp>"
					  + " <output_directory>"
					  + " <normalize?> [start_year_to_normalize end_year_to_normalize]");
			log.info("Example Usage: ./src/scripts/invoke.pl LuceneNGramLookup /home/indices/ 2000 2008 false /home/inputs/toTimeStamp.txt /home/outputs/ false\n" +
					"./src/scripts/invoke.pl LuceneNGramLookup /home/indices/ 2000 2008 false /home/inputs/toTimeStamp.txt /home/outputs/ true 1960 2008");
			return;
		}

		// read the user specified input arguments
		// <index_directory> <start_year_to_query> <end_year_to_query> <remove_stop_words?> <file_containing_queries_to_time_stamp> <output_directory>
		// <normalize?> [start_year_to_normalize end_year_to_normalize]
		// the years to query are used by the per-year lookup that normalizing needs
		String indexDir = args[0];
		int startYear;
		int endYear;
		try {
			// Only the per-year lookup below (with normalize) uses them; the single-index lookup
			// does not.
			startYear = Integer.parseInt(args[1]);
		} catch (NumberFormatException e) {
			log.info("Start year is not a number! " + args[1]);
			e.printStackTrace();
			return;
		}

		try {
			endYear = Integer.parseInt(args[2]);
		} catch (NumberFormatException e) {
			log.info("End year is not a number! " + args[2]);
			e.printStackTrace();
			return;
		}
		// Any value other than "true", ignoring case, counts as false; the same rule applies to
		// the normalize flag.
		boolean removeStopWords = args[3].trim().equalsIgnoreCase("true");
		String relationToTimeStamp = args[4].trim();
		outputDir = args[5].trim();

		boolean normalize = args[6].trim().equalsIgnoreCase("true");

		if (normalize && (args.length < 9)) {
			log.info("Invalid usage!");
			log.info("Please specify the start and end year to normalize");
			log.info("Example Usage: ./src/scripts/invoke.pl LuceneNGramLookup /home/indices/ 2000 2008 false /home/inputs/toTimeStamp.txt /home/outputs/ true 1960 2008");
			return;
		}

		// normalize reads the per-year count files of RunQuery, made from one index a year
		// (<index_directory><year>); otherwise the query runs on the single index given
		if (normalize)
			LuceneNGramLookup.RunQuery(relationToTimeStamp, indexDir, startYear, endYear, removeStopWords);
		else
			LuceneNGramLookup.RunQuery2(relationToTimeStamp, indexDir, removeStopWords);

		// normalized the counts
		if (normalize) {
			int startYear_toNormalize;
			try {
				startYear_toNormalize = Integer.parseInt(args[7]);
			} catch (NumberFormatException e) {
				log.info("Start year to normalize is not a number! " + args[7]);
				e.printStackTrace();
				return;
			}

			int endYear_toNormalize;
			try {
				endYear_toNormalize = Integer.parseInt(args[8]);
			} catch (NumberFormatException e) {
				log.info("End year to normalize is not a number! " + args[8]);
				e.printStackTrace();
				return;
			}

			LuceneNGramLookup.normalize(relationToTimeStamp, startYear_toNormalize, endYear_toNormalize);
		}
	}
}
