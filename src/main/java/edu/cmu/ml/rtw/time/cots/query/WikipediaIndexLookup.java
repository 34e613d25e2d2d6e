/*
 * Searches a Lucene index of Wikipedia pages by title and logs each hit's stored id, title and
 * tagged text, tab-separated. Both RunQuery overloads open a read-only searcher on the index
 * directory, parse the query against the title field, collect scored hits and read the stored
 * fields of each hit. The single-query overload only logs its results. The list overload also
 * returns the text field of every hit. main passes one command-line query, wrapped in quotes, to
 * the single-query overload.
 */
package edu.cmu.ml.rtw.time.cots.query;

import gnu.trove.TIntIntHashMap;

import java.io.File;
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

public class WikipediaIndexLookup {

  /**
   * Separates the id, title and text in each logged hit line.
   */
  private static String kDelim = "\t";

  /**
   * Upper bound on hits collected per query; any matches ranked beyond it are dropped.
   */
  private static int maxNumHits = 1000000;

  private static Logger log = Logger.getLogger(WikipediaIndexLookup.class);

  private static void RunQuery(String indexDir, String query) {
   
    // An empty stop-word set keeps every query word, in line with the analyzer WikipediaIndexer
    // uses at indexing time.
    StandardAnalyzer analyzer = 
      new StandardAnalyzer(Version.LUCENE_CURRENT, new HashSet<String>());
    IndexSearcher searcher = null;
    try {
      // The second argument opens the index read-only; any failure to open it ends the process
      // with exit code 1.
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
      // Unprefixed terms search the title field only, because only titles are indexed; the text
      // and id fields are stored but not searchable.
      Query q = new QueryParser(Version.LUCENE_CURRENT,
              WikipediaIndexer.WikipediaPageFields.title, analyzer).parse(query);
      // Hits come back ordered by descending score.
      TopScoreDocCollector collector = TopScoreDocCollector.create(maxNumHits, true);
      searcher.search(q, collector);
      ScoreDoc[] hits = collector.topDocs().scoreDocs;

      boolean append = false;
      for (int i = 0; i < hits.length; i++) {
        int docId = hits[i].doc;
        Document d = searcher.doc(docId);
        log.info(d.get(WikipediaIndexer.WikipediaPageFields.docId) + kDelim +
                d.get(WikipediaIndexer.WikipediaPageFields.title) + kDelim + 
                d.get(WikipediaIndexer.WikipediaPageFields.text));
        append = true;
      }
      log.info("########################");
      log.info("Query: " + query + " Total_results: " + hits.length);
      log.info("########################");
    } catch (Exception e) {
      log.info("Lookup failed ...");
      log.info(e.getLocalizedMessage());
      e.printStackTrace();
    }
  }

  /**
   * Returns the text of every hit of every query in one flat list, in query order then score
   * order, with no marker of which query each entry came from. A parse or search failure stops the
   * loop, and the list built so far is still returned.
   */
  public static ArrayList<String> RunQuery(String indexDir,
          ArrayList<String> queries) {
    ArrayList<String> retList = new ArrayList<String>();
    StandardAnalyzer analyzer = 
      new StandardAnalyzer(Version.LUCENE_CURRENT, new HashSet<String>());

    IndexSearcher searcher = null;
    try {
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
      for (String query : queries) {
        TIntIntHashMap resList = new TIntIntHashMap();
        Query q = new QueryParser(Version.LUCENE_CURRENT,
              WikipediaIndexer.WikipediaPageFields.title, analyzer).parse(query);
        TopScoreDocCollector collector = 
                TopScoreDocCollector.create(maxNumHits, true);
        searcher.search(q, collector);
        ScoreDoc[] hits = collector.topDocs().scoreDocs;
  
        for (int i = 0; i < hits.length; i++) {
          int docId = hits[i].doc;
          Document d = searcher.doc(docId);
          retList.add(d.get(WikipediaIndexer.WikipediaPageFields.text));
          log.info(d.get(WikipediaIndexer.WikipediaPageFields.docId) + kDelim +
                d.get(WikipediaIndexer.WikipediaPageFields.title) + kDelim + 
                d.get(WikipediaIndexer.WikipediaPageFields.text));
        }
        log.info("Wikipedia Query Result: " + query + " Hits: " + hits.length);
      }
    } catch (Exception e) {
      log.info("Lookup failed ...");
      log.info(e.getLocalizedMessage());
      e.printStackTrace();
    } finally {
      // Closing in finally releases the index files even when a query fails.
      try {
        searcher.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return retList;
  }

  public static void main(String[] args) {
    if (args.length != 2) {
      log.info("Invalid arguments. " +
            "Sample Usage");
      log.info("<index_dir> <query>");
      log.info("./src/scripts/invoke.pl WikipediaIndexLookup /home/jdoe/research/data/wikipedia_3.7/wiki3.7_lucene_idx");
      System.exit(1);
    }
    String indexDir = args[0];
    String query = args[1];
    ArrayList<String> queries = new ArrayList<String>();
    queries.add(query);
    // Quoting makes the parser build a phrase query, so the input two words matches only titles
    // holding those two tokens adjacent and in order.
    RunQuery(indexDir, "\"" + query + "\"");
  }
}
