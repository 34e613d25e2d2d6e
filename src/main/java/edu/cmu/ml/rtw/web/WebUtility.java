package edu.cmu.ml.rtw.web;

import edu.cmu.ml.rtw.util.Properties;
import edu.cmu.ml.rtw.util.files.FileUtility;

import ie.moguntia.threads.Queue;

import java.io.File;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.htmlparser.beans.StringBean;
import org.htmlparser.util.ParserException;

public class WebUtility {
  private static Logger log = Logger.getLogger(WebUtility.class);
  private static boolean refreshCache;
  private static String cacheDir;
  private static int numDocFetcherThreads;
  static {
		Properties props = Properties.loadFromClassName(WebUtility.class.getName());
		refreshCache = props.getPropertyBooleanValue("refreshCache");
    cacheDir = props.getProperty("cacheDir");
    numDocFetcherThreads = props.getPropertyIntegerValue("numDocFetcherThreads"); 

    File dir = new File(cacheDir);
    if (!dir.exists())
      dir.mkdirs();
    
    System.setProperty("sun.net.client.defaultReadTimeout", "10000");
    System.setProperty("sun.net.client.defaultConnectTimeout", "10000");
  }

  public WebUtility() {
  }

  /**
   * Fetch text from the web page specified by given URL, parse the text and
   * writes to a file in the cache directory. The name of the file is 
   * url.txt (with special characters such as slashes, '?', ':' and '.'
   * replaced by ^).
   * 
   * @param url
   * @return Name of the file to which text was cached, or null if the URL is too long or the
   *         download failed
   */
  public static String cacheParsedTextFromURL(String url) {
    String result = "";
    String filename = "non-encodable-URL.txt";
    String firstSubDirectory;
    String secondSubDirectory;
    String thirdSubDirectory;

    String urlAlphaNumericOnly = url.replaceAll("[^0-9A-Za-z]+", ""); // Strip all except alphanumerics
    urlAlphaNumericOnly = urlAlphaNumericOnly.replace("http", "");
    if (urlAlphaNumericOnly.startsWith("www"))
      urlAlphaNumericOnly = urlAlphaNumericOnly.substring(3);

    // Over 200 alphanumerics, or a full path over 256 characters, returns null and nothing is
    // fetched.
    if (urlAlphaNumericOnly.length() > 200) {
      return null;
    }

    int offset = 0;
    if (urlAlphaNumericOnly.length() > offset) {
      firstSubDirectory = urlAlphaNumericOnly.substring(offset, offset+1);
      offset++;
    } else {
      firstSubDirectory = "short";
    }
    if (urlAlphaNumericOnly.length() > offset) {
      secondSubDirectory = urlAlphaNumericOnly.substring(offset, offset+1);
      offset++;
    } else {
      secondSubDirectory = "short";
    }
    if (urlAlphaNumericOnly.length() > offset) {
      thirdSubDirectory = urlAlphaNumericOnly.substring(offset, offset+1);
      offset++;
    } else {
      thirdSubDirectory = "short";
    }

    //
    // Build the cache file name from the URL
    //
    filename = cacheDir + "/" + firstSubDirectory + "/" + secondSubDirectory + "/" + thirdSubDirectory + "/" +
      url.replaceAll("[\\/\\?\\:\\*\\<\\>\\|\\.]", "^").replaceAll("http\\^\\^\\^", "") + ".txt";
    if (filename.length() > 256) {
      return null;
    }

    // A cached file is reused whatever it contains, unless refreshCache is set.
    if (!refreshCache) {
      File f = new File(filename);
      // If URL has been parsed before, make use of cached result.
      if (f.exists()) {
        log.trace("   Using cached web page: " + filename);
        return filename; // No need to recompute result
      }
    }

    // If we get here, it is because either the URL has not been parsed or
    // the user wishes to re-fetch the HTML text. We use StringBean to 
    // grab text from URL.
    log.trace("   Downloading: " + url);
    StringBean sb = new StringBean();
    sb.setLinks(false);
    sb.setReplaceNonBreakingSpaces(true);
    sb.setCollapse(true);
    try {
      sb.setURL(url);
      result = sb.getStrings();
      // StringBean does not throw when a download fails; it returns the ParserException's text.
      if (result.startsWith(ParserException.class.getName()))
        throw new ParserException(result);
    } catch (java.lang.IllegalStateException ise) {
      log.debug("  Skipped page due to cookies: " + url);
    } catch (java.lang.IllegalArgumentException iae) {
      log.debug("  Skipped page due to cookies: " + url);
    } catch (Exception e) {
      // When a fetch fails, nothing is written to the cache, so a later call tries the download again.
      log.info("Skipped page due to exception.  URL: " + url + "\tException: " + e.toString());
      return null;
    }

    //
    // Insert text from StringBean into a file whose name derives from the URL
    //
    File thirdSubDirFile = new File (cacheDir + "/" + firstSubDirectory + "/" + secondSubDirectory +
      "/" + thirdSubDirectory); 
    if (!thirdSubDirFile.exists())
      thirdSubDirFile.mkdirs();
    
    FileUtility.writeStringToFile(result, filename);

    return filename;
  }

  /**
   * Fetch text from the set of web pages specified by the given URLs, in
   * parallel via the use of numDocFetcherThreads threads, waiting at most 2 minutes.
   * 
   * @param urls URLs of web pages to be downloaded.
   */
    public static List<WebDocument> cacheParsedTextFromURLs(List<String> urls) {
        Queue  q    = new URLQueue();
        List<WebDocument> docs = new Vector<>();
        try {
            for (int i=0; i<urls.size(); i++) {
                String url = urls.get(i);
                if (url.length()>0)
                    q.push(url);
            }
            if (q.getQueueSize() > 0) {
               DocumentFetcher df = new DocumentFetcher(q, numDocFetcherThreads);
               log.trace("    Waiting for DocumentFetcher to fetch all documents...");
               int timeLimitInSeconds = 120;
               int i = 0;
               while (!df.getFinishedAll() && (i<timeLimitInSeconds)) {
            	   i++;
            	   if (i%30==0)
   				      log.trace("    Still waiting for DocumentFetcher...");
            	   Thread.sleep(1000);
               }
               if (i==timeLimitInSeconds)
            	   log.info("Stopped waiting for DocumentFetcher because we hit the time limit (2 min).");
               docs = df.getDocuments();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return docs;
    }

    public static void main(String[] args) {
       WebSearchEngine searchEngine = WebSearchEngineFactory.getGoogleSearchEngine();

       String[] queries = {
          "Toyota Motor Corp.", 
          "Toyota Prius", 
          "US Airways", 
          "United States", 
          "Universal amphitheatre", 
          "Venta Silurum",
          "Verizon", 
          "Verona Arena", 
          "Volkswagen Golf", 
          "Volkswagen Jetta",
          "Walgreens",
          "Washington DC",
          "William Shakespeare",
          "alligator",
          "anaconda",
          "ant"
       };
     
       log.info("Starting now...");
        
       Map<String,List<String>> urlMap = new HashMap<>();
       List<String> allQueries = new ArrayList<>();
       for (String query : queries) {
              // The quotes ask the engine for the exact phrase.
              String quotedQuery = "\"" + query + "\"";
              log.info("Fetching for " + query);
              List<String> urls = new ArrayList<>();
              try {
                urls = searchEngine.getUrls(quotedQuery, 120);
              } catch (RemoteException re) {
                System.out.println(re.toString());
              }
              allQueries.addAll(urls);
              urlMap.put(query, urls);
       }

       log.info("One at a time test...");
       for (String query : queries) {
              log.info(query);
              cacheParsedTextFromURLs(urlMap.get(query));
       }
       
       // Unless refreshCache is set, these pages are already cached by the per-query run, so this
       // pass mainly reads from the cache.
       log.info("All together test...");
       cacheParsedTextFromURLs(allQueries);
       
       log.info("Done...");
    }
}
