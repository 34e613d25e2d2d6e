/*
 * Searches year-by-year Lucene n-gram indices with query text taken from tab-separated lines, and
 * totals the counts stored in matching documents for each query. The static lists are parallel by
 * position, one entry per query. A readQueries overload fills or resets them, and the matching
 * RunQuery overload then opens each year's index and runs every query against it. The public path
 * works on lines held in memory and returns one year-to-volume-count map per query. The main path
 * reads a query file and, for each year, writes totals and matched n-gram rows to files under
 * outputDir.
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

public class GoogleNGramLookup {

  // temp dir to which the search result will be written

  private static String outputDir = "";
  /**
   * Separator for query lines: the first field is the instance string and the third is the query
   * text.
   */
  private static String kDelim = "\t";

  // ordered list of queries
  private static ArrayList<String> queries = new ArrayList<String>();

  // ordered list of relation-instance strings
  private static ArrayList<String> instances = new ArrayList<String>();

  // ordered list of query-count (to be populated as hits are found)
  private static ArrayList<Integer> queriesCounts = new ArrayList<Integer>();

  // ordered list of query-vol-count (to be populated as hits are found)
  private static ArrayList<Integer> queriesVolCounts = new ArrayList<Integer>();

  // ordered list of query-page-count (to be populated as hits are found)
  private static ArrayList<Integer> queriesPageCounts = new ArrayList<Integer>();

  /**
   * One map per query from year to summed volumeCount, used only by the in-memory path.
   * readQueries assigns a new list instead of clearing this one, so a list returned by an earlier
   * run is not emptied by a later one.
   */
  private static ArrayList<TIntIntHashMap> queriesCountsA = new ArrayList<TIntIntHashMap>();

  // ordered list of array of the hits corresponding to each query
  private static ArrayList<ArrayList<String>> queriesGrams = new ArrayList<ArrayList<String>>();
  /**
   * Caps how many matching documents one search collects; matches beyond this are not counted.
   */
  private static int maxNumHits = 1000000; // 1M hits max!

  private static Logger log = Logger.getLogger(GoogleNGramLookup.class);

  // runs query in all indices in the given year-range
  // returns the hit counts as an array of coutns per year ...
  // for now, just sets the vol-counts
  public static ArrayList<TIntIntHashMap> RunQuery(ArrayList<String> queryStrings, String indexDir, int startYear,
      int endYear, boolean removeStopWords) {
    // The analyzer gets an empty stop-word set, so no query words are dropped here; stop-word
    // handling depends only on which index is opened below.
    StandardAnalyzer analyzer = new StandardAnalyzer(Version.LUCENE_CURRENT, new HashSet<String>());

    // Resets the shared lists and creates one empty year map per query line before any index is
    // searched.
    readQueries(queryStrings, endYear - startYear + 1);

    for (int yearIdx = 0; yearIdx <= endYear - startYear; yearIdx += 1) {
      int year = startYear + yearIdx;
      // With indexDir "idx/", year 2000 and removeStopWords false, this opens "idx/2000_stop";
      // with true it opens "idx/2000".
      String indexFile = indexDir + year + (removeStopWords ? "" : "_stop");
      IndexSearcher searcher = null;
      try {
        searcher = new IndexSearcher(FSDirectory.open(new File(indexFile)), true);
      } catch (CorruptIndexException e1) {
        log.info("Corrupt index file " + indexFile);
        // A failing index ends the whole year loop, so later years are never searched and the
        // returned maps hold only earlier years.
        break;
      } catch (IOException e1) {
        log.info("IO Exception at index file " + indexFile);
        break;
      }

      for (int queryIdx = 0; queryIdx < queries.size(); queryIdx += 1)

      {
        String queryStr = queries.get(queryIdx);

        try {
          // Any parse, search or field error for one query lands in the catch below and skips only
          // that query for this year; hits already added stay in its map.
          Query q = new QueryParser(Version.LUCENE_CURRENT, "ngram", analyzer).parse(queryStr);

          TopScoreDocCollector collector = TopScoreDocCollector.create(maxNumHits, true);

          searcher.search(q, collector);

          ScoreDoc[] hits = collector.topDocs().scoreDocs;
          for (int i = 0; i < hits.length; i += 1) {
            int docId = hits[i].doc;

            Document d = searcher.doc(docId);

            int count = Integer.parseInt(d.get("volumeCount"));
            // Adds the document's volumeCount to the year's running total, or stores it if the
            // year is new: hits with volumeCount 3 and 5 in 2001 give 8.
            queriesCountsA.get(queryIdx).adjustOrPutValue(year, count, count);
          }
          log.info("Query: " + queryStr + " year: " + year + " hits: " + hits.length + " counts: "
              + queriesCountsA.get(queryIdx).get(year));

        } catch (Exception e) {
          log.info("Lookup failed ...");
          log.info(e.getLocalizedMessage());
        }
      }

      try {
        searcher.close();
      } catch (IOException e) {
        log.info("IO exception when closing " + indexFile);
        break;
      }
    }
    // Position i of the result belongs to queryStrings position i.
    return queriesCountsA;
  }

  /**
   * Runs every query in the file against each year's index. Each year's results go to
   * <relation>_<year>.count and <relation>_<year>_5gram in outputDir (the name GrepNGramTfidf reads).
   */
  private static void RunQuery(String queryFile, String indexDir, int startYear, int endYear,
      boolean removeStopWords) {
    StandardAnalyzer analyzer = new StandardAnalyzer(Version.LUCENE_CURRENT, new HashSet<String>());

    log.info("Reading query file: " + queryFile);
    // Takes the file name without directories and keeps the text before its first dot:
    // "in/rel.v2.txt" becomes "rel".
    String[] temps = queryFile.split("\\/");
    String relationName = temps[temps.length - 1].trim();
    temps = relationName.split("\\.");
    relationName = temps[0];
    for (int year = startYear; year <= endYear; year += 1) {
      // The file is reread and every total reset at the start of each year, so each year's output
      // files hold that year's counts only.
      readQueries(queryFile);

      String indexFile = indexDir + year + (removeStopWords ? "" : "_stop");
      IndexSearcher searcher = null;
      try {
        searcher = new IndexSearcher(FSDirectory.open(new File(indexFile)), true);
      } catch (CorruptIndexException e1) {
        log.info("Corrupt index file " + indexFile);
        // Breaking here also skips writing this and every later year's files.
        break;
      } catch (IOException e1) {
        log.info("IO Exception at index file " + indexFile);
        break;
      }

      // A failed open has already left the loop, so searcher is set whenever this runs.
      if (searcher != null) {
        for (int queryIdx = 0; queryIdx < queries.size(); queryIdx += 1) {
          String queryStr = queries.get(queryIdx);

          try {
            // parse the query
            Query q = new QueryParser(Version.LUCENE_CURRENT, "ngram", analyzer).parse(queryStr);

            // get the search hits
            TopScoreDocCollector collector = TopScoreDocCollector.create(maxNumHits, true);

            searcher.search(q, collector);

            // now, walking the hits
            ScoreDoc[] hits = collector.topDocs().scoreDocs;
            log.info("Found relation " + queryFile + " instance " + queryStr + " at index file " + indexFile + " with "
                + hits.length + " hits.");

            for (int i = 0; i < hits.length; i += 1) {
              int docId = hits[i].doc;

              // fetch the document given the docId
              Document d = searcher.doc(docId);

              // A missing or non-numeric field throws NumberFormatException, caught below, which
              // drops this query's remaining hits for the year but keeps those already added.
              int count = Integer.parseInt(d.get("match_count"));

              int pageCount = Integer.parseInt(d.get("pageCount"));
              int volCount = Integer.parseInt(d.get("volumeCount"));
              // The row keeps the document's own n-gram and year followed by its match, page and
              // volume counts.
              String s = d.get("ngram") + "\t" + d.get("year") + "\t" + count + "\t" + pageCount + "\t" + volCount;

              queriesGrams.get(queryIdx).add(s);
              // Each hit adds its three counts to the query's running totals at the same position.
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
          }

        }

        // close the Lucene searcher
        try {
          searcher.close();
        } catch (IOException e) {
          log.info("IO exception when closing " + indexFile);
          // A close failure leaves the year loop before this year's files are written.
          break;
        }
      }

      // write the year's results to the output file, appending a newline
      // first empty the file
      writeToFile("", outputDir + relationName + "_" + year + ".count", false);
      // An empty string with append false truncates the file, because writeToFile adds no newline
      // for blank text.
      writeToFile("", outputDir + relationName + "_" + year + "_5gram", false);
      // Every query gets one count line even with zero hits: relation, year, instance, number of
      // rows, then total match, page and volume counts.
      for (int queryIdx = 0; queryIdx < queries.size(); queryIdx += 1) {
        String instanceStr = instances.get(queryIdx);
        ArrayList<String> queryGrams = queriesGrams.get(queryIdx);
        // first print out the count stats
        writeToFile("count\t" + relationName + "\t" + year + "\t" + instanceStr + "\t" + queryGrams.size() + "\t"
            + queriesCounts.get(queryIdx) + "\t" + queriesPageCounts.get(queryIdx) + "\t"
            + queriesVolCounts.get(queryIdx), outputDir + relationName + "_" + year + ".count", true);
        // Each matched row is written with the relation, year and instance in front of it.
        for (int queryGramIdx = 0; queryGramIdx < queryGrams.size(); queryGramIdx += 1) {
          writeToFile(
              "5-gram\t" + relationName + "\t" + year + "\t" + instanceStr + "\t" + queryGrams.get(queryGramIdx),
              outputDir + relationName + "_" + year + "_5gram", true);
        }
      }
    }
  }

  // returns the query string, the third tab-separated field of the line
  private static String ReadQuery(String line) {
    // With assertions enabled a line needs exactly three fields; otherwise extra fields are
    // ignored and fewer than three makes the next line throw ArrayIndexOutOfBoundsException.
    String[] fields = line.split(kDelim);
    assert (fields.length == 3);
    return fields[2];
  }

  /**
   * Clears and refills every per-query list. Each line with at least three fields adds one entry at
   * the same position in every list, with all totals starting at 0. If reading fails partway, the
   * lines read so far are kept.
   */
  private static void readQueries(String relationFile) {
    queries.clear();
    instances.clear();
    queriesGrams.clear();
    queriesCounts.clear();
    queriesVolCounts.clear();
    queriesPageCounts.clear();
    try {
      BufferedFileReader bfr = new BufferedFileReader(relationFile);
      try {
        String line = "";
        while ((line = bfr.readLine()) != null) {
          if (line.split(kDelim).length < 3) {
            continue;
          }
          String queryStr = ReadQuery(line);
          log.info("Constructed Query: " + queryStr);
          queries.add(queryStr);
          instances.add(line.split(kDelim)[0]);
          queriesGrams.add(new ArrayList<String>());
          queriesCounts.add(0);
          queriesVolCounts.add(0);
          queriesPageCounts.add(0);
        }
      } catch (IOException e) {
        log.info("IO error while reading " + relationFile + " " + e.getMessage());
      } finally {
        try {
          bfr.close();
        } catch (Exception e) {
          log.info("IO error while closing " + relationFile + " " + e.getMessage());
        }
      }
    } catch (IllegalArgumentException e) {
      log.info("Illegal argument error while reading " + relationFile + " " + e.getMessage());
    } catch (FileNotFoundException e) {
      // If the file cannot be opened the lists stay empty, so RunQuery writes only the truncated
      // files for that year.
      log.info("File not found " + relationFile + " " + e.getMessage());
    }
  }

  /**
   * Opens and closes the file on every call, so each line costs one open. Errors are logged and
   * not rethrown.
   */
  private static void writeToFile(String toWrite, String filename, boolean append) {
    try {
      FileWriter fstream = new FileWriter(filename, append);
      BufferedWriter out = new BufferedWriter(fstream);
      // A newline is added only when the text is not blank.
      out.write(toWrite + ((toWrite.trim().length() > 0) ? "\n" : ""));

      // close the output file
      out.close();

    } catch (Exception e) {
      log.info("Error: " + e.getMessage());
    }
  }

  /**
   * This overload checks no field count, so every string must have at least three tab-separated
   * fields or ReadQuery throws.
   */
  private static void readQueries(ArrayList<String> queryStrings, int numIndices) {
    queries.clear();
    instances.clear();
    queriesGrams.clear();
    queriesCounts.clear();
    queriesCountsA = new ArrayList<TIntIntHashMap>();
    for (String line : queryStrings) {
      String queryStr = ReadQuery(line);
      log.info("Constructed Query >> : " + queryStr);
      queries.add(queryStr);
      // The instance is the first field and the query the third, as in the file-reading path.
      instances.add(line.split(kDelim)[0]);
      queriesGrams.add(new ArrayList<String>());
      queriesCountsA.add(new TIntIntHashMap());
    }
  }

  public static void main(String[] args) {
    // Exactly six positional arguments are read; any extra ones are ignored.
    if (args.length < 6) {
      log.info("Invalid usage!");
      log.info(
          "Arguments: <index_directory> <start_year_to_query> <end_year_to_query> <remove_stop_words?> <query_file> <output_directory>");
      log.info(
          "Example Usage: ./src/scripts/invoke.pl GoogleNGramLookup /home/indices/ 2000 2008 false /home/inputs/query.txt /home/outputs/");
      return;
    }

    String indexDir = args[0];
    // The year is appended straight onto indexDir, so a trailing slash is needed for it to name a
    // subdirectory.
    if (!indexDir.endsWith("/")) {
      indexDir = indexDir + "/";
    }

    int startYear;
    try {
      startYear = Integer.parseInt(args[1]);
    } catch (NumberFormatException e) {
      log.info("Start year is not a number! " + args[1]);
      return;
    }

    int endYear;
    try {
      endYear = Integer.parseInt(args[2]);
    } catch (NumberFormatException e) {
      log.info("End year is not a number! " + args[2]);
      return;
    }

    // Any value other than "true", ignoring case, selects the "_stop" indices.
    boolean removeStopWords = args[3].trim().equalsIgnoreCase("true");
    String relationToTimeStamp = args[4].trim();
    // Stored in the static field because the file-writing code reads it instead of taking a
    // parameter.
    outputDir = args[5].trim();
    if (!outputDir.endsWith("/")) {
      outputDir = outputDir + "/";
    }

    // invoke the Lucene search engine to walk the indices and aggregate counts
    RunQuery(relationToTimeStamp, indexDir, startYear, endYear, removeStopWords);
  }
}
