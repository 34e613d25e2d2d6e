/*
 * Memoizes a remote PRARMI: every interface method turns its own name and its arguments into a
 * tab-separated key and goes through cached, which answers from the static map or else asks the
 * server and stores the result. Every read and write of the map holds the class monitor, the same
 * one the static synchronized methods use. The constructor merges a saved file into the map, so
 * all instances and all loaded files share one pool of answers.
 */
package edu.cmu.ml.rtw.pra.on_demand;

import edu.cmu.ml.rtw.util.Pair;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * A PRARMI that keeps every answer in one cache shared by all instances, so repeated queries
 * (as in feature extraction over many documents) reach the server only once.  The server is
 * looked up through PRARMIFactory on the first miss.  saveCache writes the cache to a file that
 * a later getLocallyCachedPRARMI(file) starts from.
 */
public class LocallyCachedPRARMI implements PRARMI {
  private static final Logger log = Logger.getLogger(LocallyCachedPRARMI.class);

  /**
   * Null until init. Because it is static, entries from every instance and every loaded file mix,
   * and a key loaded later replaces an earlier one.
   */
  protected static Map<String, Object> cache = null;
  /**
   * Set per instance, and only on the first miss, so an instance whose queries all hit the cache
   * never contacts the server.
   */
  protected PRARMI remote = null;

  protected interface Call {
    Object run(PRARMI pra) throws RemoteException;
  }

  /** Starts an empty cache unless there is one already. */
  public static synchronized void init() {
    if (cache == null) cache = new HashMap<String, Object>();
  }

  @SuppressWarnings("unchecked")
  public LocallyCachedPRARMI(String cacheFile) {
    // init must run first so putAll has a map to fill; a missing cache file leaves the shared map
    // as it is.
    init();
    File f = new File(cacheFile);
    if (f.isFile()) {
      try {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(f))) {
          synchronized (LocallyCachedPRARMI.class) {
            cache.putAll((Map<String, Object>) in.readObject());
          }
        }
        // The count covers the whole shared cache, including entries from earlier instances or
        // files, not just this file's.
        log.info("Loaded " + cache.size() + " cached PRA answers from " + cacheFile);
      } catch (Exception e) {
        throw new RuntimeException("LocallyCachedPRARMI(\"" + cacheFile + "\")", e);
      }
    }
  }

  public static synchronized void saveCache(String cacheFile) {
    try {
      init();
      try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(cacheFile))) {
        // Serializes a copy, and the whole method holds the class monitor, so no put from cached
        // can interleave with the write.
        out.writeObject(new HashMap<String, Object>(cache));
      }
    } catch (Exception e) {
      throw new RuntimeException("saveCache(\"" + cacheFile + "\")", e);
    }
  }

  @SuppressWarnings("unchecked")
  protected <T> T cached(String key, Call call) throws RemoteException {
    synchronized (LocallyCachedPRARMI.class) {
      // containsKey rather than a null check, so a null answer is cached too and is not fetched
      // again.
      if (cache.containsKey(key)) return (T) cache.get(key);
    }
    if (remote == null) remote = PRARMIFactory.getPRARMI();
    // The lock is not held during the remote call, so two threads missing the same key may both
    // query the server; the later put overwrites the earlier one.
    Object o = call.run(remote);
    synchronized (LocallyCachedPRARMI.class) {
      cache.put(key, o);
    }
    return (T) o;
  }

  public Result2 getJSON0(final ItemsItem source, final int maxItems, final int maxRelations, final String leg,
      final String agent, final String kind, final int verbose) throws RemoteException {
    // verbose is not part of this key, so calls that differ only in verbose get the first stored
    // answer; the predict methods do include verbose in their keys.
    return cached("getJSON0\t" + source + "\t" + maxItems + "\t" + maxRelations + "\t" + leg + "\t" + agent + "\t" + kind,
        p -> p.getJSON0(source, maxItems, maxRelations, leg, agent, kind, verbose));
  }

  public Map<String, Map<String, Object>> getJSON0Categories(final String agent) throws RemoteException {
    return cached("getJSON0Categories\t" + agent, p -> p.getJSON0Categories(agent));
  }

  public Map<String, Map<String, Object>> getJSON0Relations(final String agent) throws RemoteException {
    return cached("getJSON0Relations\t" + agent, p -> p.getJSON0Relations(agent));
  }

  public Map<String, String> getJSON0Agents() throws RemoteException {
    return cached("getJSON0Agents", p -> p.getJSON0Agents());
  }

  public Map<String, List<Result>> predictArg2s(final String arg1, final String relation, final int verbose,
      final String kind, final String normType) throws RemoteException {
    return cached("predictArg2s\t" + arg1 + "\t" + relation + "\t" + verbose + "\t" + kind + "\t" + normType,
        p -> p.predictArg2s(arg1, relation, verbose, kind, normType));
  }

  public Map<String, List<Result>> predictProbability(final String arg1, final String arg2, final String relation,
      final int verbose, final String kind, final String normType) throws RemoteException {
    return cached("predictProbability\t" + arg1 + "\t" + arg2 + "\t" + relation + "\t" + verbose + "\t" + kind + "\t" + normType,
        p -> p.predictProbability(arg1, arg2, relation, verbose, kind, normType));
  }

  public Map<String, List<Result>> predictTopRels(final String arg1, final int verbose, final String arg2,
      final String kind) throws RemoteException {
    return cached("predictTopRels\t" + arg1 + "\t" + verbose + "\t" + arg2 + "\t" + kind,
        p -> p.predictTopRels(arg1, verbose, arg2, kind));
  }

  public Collection<String> getLiteralStrings(final String item2, final String agent) throws RemoteException {
    return cached("getLiteralStrings\t" + item2 + "\t" + agent, p -> p.getLiteralStrings(item2, agent));
  }

  public List<Pair<String, Double>> getPRAModel(final String task, final String agent) throws RemoteException {
    return cached("getPRAModel\t" + task + "\t" + agent, p -> p.getPRAModel(task, agent));
  }
}
