package edu.cmu.ml.rtw.web;

import edu.cmu.ml.rtw.util.Properties;

import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

import org.apache.log4j.Logger;

public class WebSearchEngineFactory {
  private static Logger log = Logger.getLogger(WebSearchEngineFactory.class);
  private static String googleWebServiceHost;
  private static String yahooWebServiceHost;
  private static String defaultSearchEngine;
  private static int retries;
  private static int retryDelayMS;
  static {
		Properties props = Properties.loadFromClassName(WebSearchEngineFactory.class.getName());
		googleWebServiceHost = props.getProperty("googleWebServiceHost");
		yahooWebServiceHost = props.getProperty("yahooWebServiceHost");
		defaultSearchEngine = props.getProperty("defaultSearchEngine");
		retries = 5;
		retryDelayMS = 2000;

  }
	
  private WebSearchEngineFactory() { } 

  /** This method returns a {@link WebSearchEngine} for whatever search engine was
   * set as the default search engine in the 
   * WebSearchEngineFactory.properties file.
   * 
   *  If the engine keeps failing its test query, it returns null.
   */
  public static WebSearchEngine getWebSearchEngine() {
  	// Matching is case-sensitive, so only "Google" or "Yahoo" are accepted.
  	if (defaultSearchEngine.equals("Google"))
  		return getGoogleSearchEngine();
  	else if (defaultSearchEngine.equals("Yahoo"))
  		return getYahooSearchEngine();
  	else
  		throw new RuntimeException("Unknown web search engine: " + defaultSearchEngine + "\nMust be one of: Google, Yahoo");
  }
  
  /**
   * This method returns the Google {@link WebSearchEngine} from the RMI registry.
   * 
   * If the engine keeps failing its test query, it returns null.
   */
  public static WebSearchEngine getGoogleSearchEngine() {
    try {
    	int retry = 0;
    	while (true) {
	      Registry registry = LocateRegistry.getRegistry(googleWebServiceHost);
	      WebSearchEngine stub = (WebSearchEngine) registry.lookup("GoogleWebService");
	      long testCnt = stub.getHitCount("test query", false);
	      if (testCnt > -1)
	      	return stub;
	    	retry++;
	    	if (retry > retries) {
	    		log.error("Out of retries trying to initialize GoogleSearchEngine.  Is the server in the properties file down?");
	    		return null;
	    	}
    		log.warn("Got negative testCnt from test query when trying to initialize GoogleSearchEngine!  Will retry...");
	    	Thread.sleep(retryDelayMS);
    	}
    } catch (Exception e) {
    	throw new RuntimeException("getGoogleSearchEngine()", e);
    }
  }
  
  /**
   * This method returns the Yahoo {@link WebSearchEngine} from the RMI registry.
   * 
   * If the engine keeps failing its test query, it returns null.
   */
  public static WebSearchEngine getYahooSearchEngine() {
    try {
    	int retry = 0;
    	while (true) {
	      Registry registry = LocateRegistry.getRegistry(yahooWebServiceHost);
	      WebSearchEngine stub = (WebSearchEngine) registry.lookup("YahooWebService");
	      long testCnt = stub.getHitCount("test query", false);
	      if (testCnt > -1)
	      	return stub;
	    	retry++;
	    	if (retry > retries) {
	    		log.error("Out of retries trying to initialize YahooSearchEngine.  Is the server in the properties file down?");
	    		return null;
	    	}
    		log.warn("Got negative testCnt from test query when trying to initialize YahooSearchEngine!  Will retry...");
	    	Thread.sleep(retryDelayMS);
    	}
    } catch (Exception e) {
    	throw new RuntimeException("getYahooSearchEngine()", e);
    }
  }

  /**
   * Prints the hit count for a sample query using the Google search engine.
   */
  public static void main(String[] args) throws Exception {
  	WebSearchEngine google1 = getGoogleSearchEngine();
  	System.out.println(google1.getHitCount("Pittsburgh", false));
  }
}
