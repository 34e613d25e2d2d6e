package edu.cmu.ml.rtw.web;

import java.util.List;

import org.apache.log4j.Logger;

public abstract class WebSearchEngineImpl implements WebSearchEngine {
  private static final Logger log = Logger.getLogger(WebSearchEngineImpl.class);
  int maxUrls;
  int maxUrlSetSize;
  
  protected abstract void cacheUrls(String query, List<String> urlSet);
  protected abstract List<String> getCachedUrls(String query);
  protected abstract void cacheHitCount(String query, long hitCnt);
  protected abstract Long getCachedHitCount(String query);

  /**
   * A negative hit count is treated as a transient failure. The query is tried 4 times with cached
   * results allowed, sleeping 5, 10 and then 20 s between tries. If every try is negative, the
   * last negative value is returned instead of throwing.
   */
  public long getHitCount(String query) {
    try {
    	int retries = 3;
    	int retry = 0;
      int nextDelay = 5;
    	while (true) {
    		long hitCount = getHitCount(query, true);
    		if (hitCount >= 0)
    			return hitCount;
        retry++;
        if (retry > retries) {
        	log.error("Out of retries.  Giving up and returning negative hitcount for query \"" + query + "\"");
        	return hitCount;
        }
        log.warn("Got negative hitCount " + hitCount + " for query \"" + query + "\".  Will retry...");
        Thread.sleep(nextDelay * 1000);
      	nextDelay *= 2;
      }
    } catch (Exception e) {
      throw new RuntimeException("getHitCount(\"" + query + "\")", e);
    }
  }
  
  /**
   * The two-argument form always allows cached results.
   */
  public List<String> getUrls(String query, int numResults) {
  	return getUrls(query, numResults, true);
  }

  /** 
   * Returns a list of URLs from the search engine for the given query.
   * 
   * @param queryString	The query to be issued to the search engine
   * @param numResults	How many results should be retrieved
   * @param useCache	Whether cached results may be used
   */
  public abstract List<String> getUrls(String queryString, int numResults, boolean useCache); 
}
