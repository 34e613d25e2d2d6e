/*
 * Defines the hit-count and URL-search calls a search engine exposes over RMI; every method
 * declares RemoteException, and the two-argument forms add an explicit cache flag.
 */
package edu.cmu.ml.rtw.web;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

/**
 * Interface for a web search engine, accessible over RMI.
 */
public interface WebSearchEngine extends Remote {
	public long getHitCount(String query) throws RemoteException;
  public long getHitCount(String query, boolean useCache) throws RemoteException;
	public List<String> getUrls(String query, int numResults) throws RemoteException;
	public List<String> getUrls(String query, int numResults, boolean useCache) throws RemoteException;
}
