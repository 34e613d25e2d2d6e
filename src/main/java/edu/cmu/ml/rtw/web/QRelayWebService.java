/*
 * Sends hit-count and search requests to a REST service over HTTP and parses its JSON replies.
 * Each public query method builds a GET URL from baseURL, fetches it through getGET (which retries
 * with backoff), then checks the "kind" field before reading the payload. Every failure is
 * rethrown as a RuntimeException carrying the call's arguments. The local cache hooks throw,
 * because the cache flag is sent to the service as a query parameter instead. main can run test
 * queries, print URLs for one query, or export the object over RMI.
 */
package edu.cmu.ml.rtw.web;

import edu.cmu.ml.rtw.util.Properties;
import edu.cmu.ml.rtw.util.Timer;

import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.codec.net.URLCodec;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/** This class is a WebSearchEngine which fetches hit counts and URLs from the
 * QRelay REST web service.
 */
public class QRelayWebService extends WebSearchEngineImpl {
  /**
   * A single logger is shared by all instances and threads.
   */
  private static Logger log = Logger.getLogger(QRelayWebService.class);
	
  /**
   * Read once in the constructor; every request URL starts with it, followed by "?action=...".
   */
  protected String baseURL;
  /**
   * Percent-encodes the query text so spaces and reserved characters survive as one "q" parameter.
   */
  protected URLCodec urlCodec;
  /**
   * Each calling thread lazily gets its own DefaultHttpClient, so concurrent RMI calls on an
   * exported instance do not share a client.
   */
  protected ThreadLocal<HttpClient> httpClient = new ThreadLocal<HttpClient>() {
		@Override
  	protected synchronized HttpClient initialValue() {
			return new DefaultHttpClient();
  	}
  };

  /**
   * The four cache hooks are never reached, because both three-argument query methods are
   * overridden here and never call them.
   */
  @Override
  protected Long getCachedHitCount(String query) { throw new RuntimeException("This should not have gotten called"); }
	@Override
  protected void cacheHitCount(String query, long results) { throw new RuntimeException("This should not have gotten called"); }
	@Override
  protected List<String> getCachedUrls(String query) { throw new RuntimeException("This should not have gotten called"); }
	@Override
  protected void cacheUrls(String query, List<String> urls) { throw new RuntimeException("This should not have gotten called"); }

  /**
   * Overrides the interface method; the inherited one-argument getHitCount calls this with
   * useCache true and retries while the result is negative.
   */
  public long getHitCount(String query, boolean useCache) {
  	try {
	  	String url = baseURL;
	  	// The boolean is appended as "true" or "false" for the service to interpret.
	  	url += "?action=hitcount&q=" + urlCodec.encode(query) + "&cache=" + useCache + "&key=YOUR_API_KEY";
	  	String rawJSON = getGET(url);
			JSONObject json = null;
			try {
				json = new JSONObject(rawJSON);
			} catch (Exception e) {
				throw new RuntimeException("Error parsin JSON: " + rawJSON, e);
			}
			// getString throws if "kind" is absent, and the outer catch wraps that like any other
			// failure.
			String kind = json.getString("kind");
			// A reply of kind "error" turns the service's own message into the exception text.
			if (kind.equals("error"))
				throw new RuntimeException(json.getString("message"));
			if (!kind.equals("hitcount"))
				throw new RuntimeException("Unrecognized response kind \"" + kind + "\"");
			return json.getLong("hitcount");
  	} catch (Exception e) {
  		// Wrapping with the query and flag makes the logged trace show which call failed; the
  		// original cause is kept as the nested exception.
  		RuntimeException f = new RuntimeException("getHitCount(\"" + query + "\", " + useCache + ")", e);
  		log.error("Throwing:", f);
  		throw f;
  	}
  }
	@Override
	public List<String> getUrls(String query, int numResults, boolean useCache) {
  	try {
	  	String url = baseURL;
	  	// "num" is passed through unchanged, so the service decides how many URLs come back.
	  	url += "?action=search&q=" + urlCodec.encode(query) + "&num=" + numResults + "&cache=" + useCache + "&key=YOUR_API_KEY";
	  	String rawJSON = getGET(url);
			JSONObject json = null;
			try {
				json = new JSONObject(rawJSON);
			} catch (Exception e) {
				throw new RuntimeException("Error parsin JSON: " + rawJSON, e);
			}
			String kind = json.getString("kind");
			if (kind.equals("error"))
				throw new RuntimeException(json.getString("message"));
			if (!kind.equals("search"))
				throw new RuntimeException("Unrecognized response kind \"" + kind + "\"");
			// optJSONArray returns null rather than throwing when "results" is missing, which
			// yields an empty list instead of an error.
			JSONArray results = json.optJSONArray("results");
			if (results == null)
				return Collections.emptyList();
			List<String> list = new ArrayList<String>(results.length());
			for (int i = 0; i < results.length(); i++)
				list.add(results.getJSONObject(i).getString("url"));
			return list;
			
  	} catch (Exception e) {
  		RuntimeException f = new RuntimeException("getUrls(\"" + query + "\", " + numResults + ", " + useCache + ")", e);
  		log.error("Throwing:", f);
  		throw f;
  	}
	}
  /**
   * Returns the response body as a UTF-8 string or throws once all attempts fail.
   */
  protected String getGET(String url) {
  	try {
	  	// To mitigate the effect of rare hiccups from the server, retry up to retries times
	  	// if an exception (I/O error, timeout, or not HTTP 200 OK) is encountered.  Pause
	  	// nextDelayMS before each retry, doubling the delay amount on each successive retry.
	  	int retries = 4;
	  	// Counts failures so far; the fifth failure is rethrown, giving at most five requests in
	  	// total.
	  	int retry = 0;
	  	// The sleeps before the retries are 500, 1000, 2000 and 4000 ms, so at most 7.5 s is spent
	  	// waiting.
	  	int nextDelayMS = 500;
	  	while (true) {
	  		// A new HttpGet is built on each attempt because an aborted request cannot be reused.
	  		HttpGet method = new HttpGet(url);
	  		HttpResponse resp = null;
	  		try {
	  			resp = httpClient.get().execute(method);
	  			int statusCode = resp.getStatusLine().getStatusCode();
	  			if (statusCode != 200) {
	  				// Aborting drops the connection without reading the body, so this thread's
	  				// client is free for the next attempt.
	  				method.abort();
	  				throw new RuntimeException("Got bad HTTP status code " + statusCode);
	  			}
	        return EntityUtils.toString(resp.getEntity(), "UTF-8");
	  		} catch (Exception e) {
	  			// If we've exceeded our retry limit, then throw the exception
	  			if (++retry > retries)
	  				throw e;
	  			
	  			// resp is null when execute itself threw, for example on a connection error, so
	  			// there is no status line to log.
	  			if (resp != null)
	  				log.warn("Retrieving " + url + " failed: \"" + resp.getStatusLine() + "\".  Sleeping for " + nextDelayMS + "ms and retrying...");
	  			else
	  				log.warn("Retrieving " + url + " failed with null response.  Sleeping for " + nextDelayMS + "ms and retrying...");
	  			// An interrupt during the sleep escapes to the outer catch and is wrapped like a
	  			// request failure.
	  			Thread.sleep(nextDelayMS);
	  			nextDelayMS *= 2;
	  		}
	  	}
  	} catch (Exception e) {
  		// Wraps both the final request failure and any interrupt, naming the URL that failed.
  		throw new RuntimeException("getGET(\"" + url + "\")", e);
  	}
  }
  public QRelayWebService() {
  	// The properties file is located by the class's full name; baseURL is null if the key is
  	// missing.
  	baseURL = Properties.loadFromClassName(QRelayWebService.class.getName()).getProperty("baseURL");
  	urlCodec = new URLCodec();
  }
	/**
	 * Runs three numbered variants of the query, query0 to query2, each issuing one hit-count
	 * request and one 15-URL search, and prints the total elapsed time.
	 */
	public static void testQueries(QRelayWebService gws, String query, boolean useCache) {
    Timer t = new Timer();
    t.start();
    for (int i = 0; i < 3; i++) {
    	String q = query + i;
      System.out.println("**** query: " + q + " *****");
      long hitCnt = gws.getHitCount(q, useCache);
      System.out.println("Hit count for " + q + ": " + hitCnt);
     
      List<String> urls = gws.getUrls(q, 15, useCache);
      System.out.println("URLs for " + q + ": ");
      for (String url : urls)
        System.out.println(url);
    }
    t.stop();
    System.out.println("15 queries took "+ t.getElapsedMilliseconds() + " ms with useCache:" + useCache);
  }
	public static void main(String[] args) {
		// Accepts one to three arguments, and "test" and "query" additionally require the query
		// text as the second argument.
		if (args.length < 1 || args.length > 3
				|| ((args[0].equals("test") || args[0].equals("query")) && args.length < 2)) {
			System.out.println("USAGE: QRelayWebService test <query>");
			System.out.println("USAGE: QRelayWebService server");
			System.out.println("USAGE: QRelayWebService query <query> [<numurls>]");
			System.exit(0);
		}
		
	  QRelayWebService gws = new QRelayWebService();
	  if (args[0].equals("test")) {
	  	// Runs uncached first and cached second, so the two timings can be compared.
	  	testQueries(gws, args[1], false);
	  	testQueries(gws, args[1], true);
	  } else if (args[0].equals("server")) {
	  	// Bind this QRelayWebService in the RMI registry under the name "GoogleWebService".
      try {
      	// Set before exporting so the stub handed to clients carries this host name.
      	System.setProperty("java.rmi.server.hostname",
      			Properties.loadFromClassName(QRelayWebService.class.getName()).getProperty("rmiHostname"));
        // Port 0 lets RMI pick any free port; the cast holds because the superclass implements
        // WebSearchEngine.
        WebSearchEngine stub = (WebSearchEngine) UnicastRemoteObject.exportObject(gws, 0);
        // With no arguments this targets a registry on the local host at the default port.
        Registry registry = LocateRegistry.getRegistry();
        // bind fails if the name is already taken; WebSearchEngineFactory.getGoogleSearchEngine
        // looks up this same name.
        registry.bind("GoogleWebService", stub);
        log.info("QRelayWebService ready (pretending to be GoogleWebService)");
      } catch (Exception e) {
        log.error("Error starting QRelayWebService: " + e.toString());
        throw new RuntimeException(e);
      }
    } else if (args[0].equals("query")) {
    	try {
    		String query = args[1];
    		int num = 10;
    		// A non-numeric count throws NumberFormatException, which the catch below turns into
    		// exit code 3.
    		if (args.length > 2)
    			num = Integer.valueOf(args[2]);
	    	// The "query" command always allows cached results.
	    	List<String> urls = gws.getUrls(query, num, true);
	    	for (String url : urls)
	    		System.out.println(url);
    	} catch (Exception e) {
    		log.fatal("Uncaught exception", e);
    		System.exit(3);
    	}
	  } else {
	  	System.err.println("Unrecognized command \"" + args[0] + "\"");
	  	System.exit(4);
	  }
	}
}
