package edu.cmu.ml.rtw.pra.on_demand;

import com.google.gson.Gson;

import edu.cmu.ml.rtw.util.Properties;

import java.rmi.registry.LocateRegistry;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Hands out the PRARMI served by a running PRARMIImpl ("PRARMIImpl server"), looked up in the RMI
 * registry at rmiHost:rmiPort of PRARMIFactory.properties, and turns its predicate and agent
 * maps into JSON.
 */
public class PRARMIFactory {
  private static final Logger log = Logger.getLogger(PRARMIFactory.class);

  public static Properties properties =
    Properties.loadFromClassName(PRARMIFactory.class.getName());

  public static PRARMI getPRARMI() {
    try {
      String host = properties.getProperty("rmiHost", "localhost");
      int port = properties.getPropertyIntegerValue("rmiPort", 1099);
      log.info("Looking up PRARMI at " + host + ":" + port);
      return (PRARMI) LocateRegistry.getRegistry(host, port).lookup("PRARMI");
    } catch (Exception e) {
      throw new RuntimeException("getPRARMI()", e);
    }
  }

  /** A PRARMI that answers from (and adds to) the cache kept in cacheFile. */
  public static PRARMI getLocallyCachedPRARMI(String cacheFile) {
    return new LocallyCachedPRARMI(cacheFile);
  }

  /** {"predicate": {"property": value, ...}, ...} */
  public static String getPredicatesJSON(Map<String, Map<String, Object>> map) {
    return new Gson().toJson(map);
  }

  /** {"agent": "description", ...} */
  public static String getAgentsJSON(Map<String, String> map) {
    return new Gson().toJson(map);
  }
}
