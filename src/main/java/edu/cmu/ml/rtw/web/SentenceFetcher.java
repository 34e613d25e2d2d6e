/*
 * Turns search queries into downloaded page texts and sentences. Queries go to a shared RMI search
 * engine for URLs, WebUtility downloads and caches those pages in parallel, and the cached text
 * files are split into sentences by a shared OpenNLP processor. Search failures are printed and
 * treated as no URLs, never thrown.
 */
package edu.cmu.ml.rtw.web;

import edu.cmu.ml.rtw.nlp.OpenNLPProcessor;
import edu.cmu.ml.rtw.util.files.FileUtility;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Class for fetching the web documents and sentences matching search queries.
 */
public class SentenceFetcher {
  private static Logger log = Logger.getLogger(SentenceFetcher.class);
  private static OpenNLPProcessor nlp = new OpenNLPProcessor();
  /**
   * Resolved once when the class loads, so every instance shares this remote stub.
   */
  private static WebSearchEngine searchEngine = WebSearchEngineFactory.getGoogleSearchEngine();

  public SentenceFetcher() {
  }

  public List<String> getSentences(String query, int numQueryResults) {
    log.debug("  Fetching sentences for query: " + query);
    List<String> urls = null;
    try {
      // A RemoteException is printed and an empty list returned, so callers cannot tell a failed
      // search from a query with no results.
      urls = searchEngine.getUrls(query, numQueryResults);
    } catch (RemoteException re) {
      System.out.println(re.toString());
      return new ArrayList<String>();
    }
    log.debug("  Retrieving " + urls.size() + " web pages...");
    // Pages are fetched in parallel with a two-minute limit, so fewer documents than URLs can come
    // back.
    List<WebDocument> docs = WebUtility.cacheParsedTextFromURLs(urls);
    log.debug("  Retrieved " + docs.size() + " web pages; segmenting sentences,");
    return getSentencesFromWebDocs(docs);
  }

  public Map<String, List<WebDocument>> getWebDocumentsForMultipleQueries(Collection<String> queries,
    int numQueryResults) {

    log.debug("  Fetching sentences for " + queries.size() + " queries");

    List<String> allUrls = new ArrayList<String>();

    Map<String, List<WebDocument>> results = new HashMap<String, List<WebDocument>>();
    // Maps each distinct URL to every query that returned it.
    Map<String, List<String>> urlToQueryMap = new HashMap<String, List<String>>();

    // Pre-filled so that each query has a list in the result, even one whose search failed or
    // found nothing.
    for (String query : queries) {
      results.put(query, new ArrayList<WebDocument>());
    }

    for (String query : queries) {
      log.debug("  Fetching URLs for query: " + query);
      List<String> urls = null;
      try {
        urls = searchEngine.getUrls(query, numQueryResults);
        // For example, if "foo" and "bar" both return URL A, allUrls holds A once, A maps to [foo,
        // bar], and its document is added to both lists.
        for (String url : urls) {
          // A URL returned for several queries is fetched once and its document is filed under
          // each of those queries.
          List<String> urlQueries = urlToQueryMap.get(url);
          if (urlQueries == null) {
            urlQueries = new ArrayList<String>();
            urlToQueryMap.put(url, urlQueries);
            allUrls.add(url);
          }
          urlQueries.add(query);
        }
      } catch (RemoteException re) {
        // A failed search is logged to stdout and skipped; other queries still proceed.
        System.out.println(re.toString());
      }
    }


    log.debug("  Fetching " + allUrls.size() + " web pages");
    List<WebDocument> docs = WebUtility.cacheParsedTextFromURLs(allUrls);

    for (WebDocument doc : docs) {
      String url = doc.getUrl();
      for (String query : urlToQueryMap.get(url)) {
        results.get(query).add(doc);
      }
    }

    return results;
  }

  public List<String> getSentencesFromWebDocs(List<WebDocument> docs) {
    List<String> sentences = new ArrayList<String>();
    for (WebDocument doc : docs) {
      // Reads the cached text file that the page fetch wrote, rather than downloading the page
      // again.
      String pageText = FileUtility.readFileIntoString(doc.getFilename());
      // Sentence detection runs line by line, so a sentence never spans a line break in the cached
      // text.
      for (String line : pageText.split("\n")) {
        sentences.addAll(nlp.detectSentences(line));
      }
    }
    log.debug("  Fetched " + sentences.size() + " sentences.");
    return sentences;
  }

  public static void main(String[] args) {
    Collection<String> queries = new ArrayList<String>();
    queries.add("foo");
    queries.add("bar");
    SentenceFetcher sf = new SentenceFetcher();
    sf.getWebDocumentsForMultipleQueries(queries, 10);
  }
}
