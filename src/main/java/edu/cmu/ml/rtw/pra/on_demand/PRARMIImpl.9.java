package edu.cmu.ml.rtw.pra.on_demand;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.KbUtility;
import edu.cmu.ml.rtw.kb.RTWListValue;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.morph.CMC3;
import edu.cmu.ml.rtw.openeval.OpenEvalUtil;
import edu.cmu.ml.rtw.shantytoy.SimpleInstance;
import edu.cmu.ml.rtw.util.KeyValueRanking;
import edu.cmu.ml.rtw.util.Pair;
import edu.cmu.ml.rtw.util.Properties;
import edu.cmu.pra.model.RWRModel;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/*
 * Remote prediction service for PRA models.
 */
public class PRARMIImpl implements PRARMI {
  private static final Logger log = Logger.getLogger(PRARMIImpl.class);

  protected static edu.cmu.ml.rtw.util.Properties properties;
  protected static String allPairsFilter = null;

  /**
   * Everything one named model set needs to answer queries. Instances live in modelSetMap under
   * the set's name, and a null set name from a caller falls back to defaultModelSet.
   */
  private static class ModelSet {
    public PRAGraph testGraph;
    public PRAUtil util;
    public Map<RTWValue, PRATT.Model> modelMap;
    public RWRModel rwrModel;
    public CMC3 cmc3;
    public OpenEvalUtil oeUtil;
    public Set<String> pra2Relations;
    public List<OnlinePraPredictor> pra2;
    public Integer pra2Forks;
    public Map<RTWValue, List<Result>> topPerRelationMap;
  }
  protected static Map<String, ModelSet> modelSetMap;
  protected static String defaultModelSet = null;

  /**
   * Answers for one relation, keyed by each concept arg1 resolves to. The method string selects
   * sources by substring: "+KB", "+PRA" and "+RWR" add sources, and "-CV" and "-AP" pass filtering
   * flags to PRA and RWR. If arg1 resolves to no concept, or to none in the relation's domain, the
   * result is an empty map rather than an error.
   */
  protected synchronized Map<String, List<Result>> predictArg2s(String arg1,
      RTWValue conceptRelation, int maxResults, String method, ModelSet ms) {
    try {
      // Fails before any concept lookup when the relation has no PRA name or no trained model.
      String praRelation = ms.util.relationMap.get(conceptRelation);
      if (praRelation == null) {
        throw new RuntimeException("Relation '" + conceptRelation + "' not in relation map");
      }
      PRATT.Model model = ms.modelMap.get(conceptRelation);
      if (model == null) {
        throw new RuntimeException("No model for '" + conceptRelation + "'");
      }
      Map<String, List<Result>> answerMap = new HashMap<String, List<Result>>();
      Collection<String> queryConcepts = stringToConcepts(arg1, ms.testGraph);
      if (queryConcepts == null) {
        return answerMap;
      }
      queryConcepts = filterConceptsByDomain(queryConcepts, conceptRelation);
      if (queryConcepts == null) {
        return answerMap;
      }
      RTWValue range = KbManipulation.getValue("range", conceptRelation).needScalar();
      for (String queryConcept : queryConcepts) {
        try {
          // Sources are tried in a fixed order: KB, then PRA, then RWR. Each later source is asked
          // only for the slots still free, and on a duplicate answer the earlier source's Result
          // is kept. With maxResults 10 and four KB answers, PRA is asked for 6.
          Map<String, Result> resultMap = new HashMap<String, Result>();
          if (resultMap.size() < maxResults && method.contains("+KB")) {
            Map<String, Result> moreMap = queryUsingKB(queryConcept, conceptRelation, range,
                maxResults - resultMap.size(), true);
            for (String answer : moreMap.keySet()) {
              if (!resultMap.containsKey(answer)) {
                resultMap.put(answer, moreMap.get(answer));
              }
            }
          }
          if (resultMap.size() < maxResults && method.contains("+PRA")) {
            boolean minusCV = method.contains("-CV");
            boolean minusAP = method.contains("-AP");
            Map<String, Result> moreMap = queryUsingPRA(
                queryConcept, conceptRelation, null, range, maxResults - resultMap.size(), ms,
                minusCV, minusAP);
            for (String answer : moreMap.keySet()) {
              if (!resultMap.containsKey(answer)) {
                resultMap.put(answer, moreMap.get(answer));
              }
            }
          }
          if (resultMap.size() < maxResults && method.contains("+RWR")) {
            boolean minusCV = method.contains("-CV");
            boolean minusAP = method.contains("-AP");
            Map<String, Result> moreMap = queryUsingRWR(
                queryConcept, conceptRelation, null, range, maxResults - resultMap.size(), ms,
                minusCV, minusAP);
            for (String answer : moreMap.keySet()) {
              if (!resultMap.containsKey(answer)) {
                resultMap.put(answer, moreMap.get(answer));
              }
            }
          }
          // Sorts the merged answers by score, highest first, keeping at most maxResults.
          KeyValueRanking<Double, Result> kvr = new KeyValueRanking<Double, Result>(
              maxResults, KeyValueRanking.Ordering.DESCENDING);
          for (String answer : resultMap.keySet()) {
            Result r = resultMap.get(answer);
            kvr.insertItem(r.score, r);
          }
          List<Result> resultList = new ArrayList<Result>(kvr.size());
          for (int i = 0; i < kvr.size(); i++) {
            resultList.add(kvr.getValues().get(i));
          }
          answerMap.put(queryConcept, resultList);
        } catch (Exception e) {
          throw new RuntimeException("Processing queryConcept " + queryConcept, e);
        }
      }
      return answerMap;
    } catch (Exception e) {
      // Wraps the failure with the call's arguments so the failing request can be identified.
      throw new RuntimeException(
          "predictArg2s(\"" + arg1 + "\", " + conceptRelation + ", " + maxResults + ", \"" + method
          + "\")", e);
    }
  }

  /**
   * Runs the single-relation form for every concept relation that has a model in this set, and
   * concatenates the lists per query concept. The lists are not re-ranked or trimmed after
   * merging, so one key can hold up to maxResults entries per relation.
   */
  protected synchronized Map<String, List<Result>> predictProbability(String arg1, String arg2,
      int maxResults, String method, ModelSet ms) throws RemoteException {
    Map<String, List<Result>> answerMap = new HashMap<String, List<Result>>();
    for (RTWValue conceptRelation : KbUtility.getConceptRelations(true)) {
      if (!ms.modelMap.containsKey(conceptRelation)) {
        continue;
      }
      Map<String, List<Result>> more = predictProbability(arg1, conceptRelation, arg2, maxResults,
          method, ms);
      for (String key : more.keySet()) {
        if (!answerMap.containsKey(key)) {
          answerMap.put(key, new ArrayList<Result>());
        }
        List<Result> list = answerMap.get(key);
        list.addAll(more.get(key));
      }
    }
    return answerMap;
  }
  
  protected synchronized Map<String, List<Result>> predictProbability(String arg1,
      RTWValue conceptRelation, String arg2, int maxResults, String method,
      ModelSet ms) {
    try {
      if (arg1.equals("")) {
        throw new RuntimeException("No arg1 given");
      }
      Map<String, List<Result>> answerMap = new HashMap<String, List<Result>>();
      Collection<String> queryConcepts = stringToConcepts(arg1, ms.testGraph);
      if (queryConcepts == null) {
        log.info("stringToConcepts returned nothing for \"" + arg1 + "\"");
        return answerMap;
      }
      PRATT.Model model = ms.modelMap.get(conceptRelation);
      if (model == null) {
        throw new RuntimeException("No model for '" + conceptRelation + "'");
      }
      queryConcepts = filterConceptsByDomain(queryConcepts, conceptRelation);
      if (queryConcepts == null) {
        return answerMap;
      }
      RTWValue range = KbManipulation.getValue("range", conceptRelation).needScalar();

      Collection<String> arg2Concepts = stringToConcepts(arg2, ms.testGraph);
      // If arg2 resolves to no concept, the result is an empty map even when arg1 resolved.
      if (arg2Concepts == null) {
        return answerMap;
      }

      
      for (String queryConcept : queryConcepts) {
        // One result map is shared by all arg2 concepts of a query concept. maxResults therefore
        // caps their combined answers, and earlier arg2 concepts fill the slots first.
        Map<String, Result> resultMap = new HashMap<String, Result>();        
        for (String arg2Concept : arg2Concepts) {
          try {
            if (resultMap.size() < maxResults && method.contains("+KB")) {
              Result r = queryUsingKB(
                  queryConcept, conceptRelation, KbManipulation.gpe(arg2Concept), range, true);
              // A null KB result for the pair adds nothing, and PRA and RWR are still tried.
              if (r != null) {
                if (!resultMap.containsKey(r.arg2)) {
                  resultMap.put(r.arg2, r);
                }
              }
            }
            if (resultMap.size() < maxResults && method.contains("+PRA")) {
              boolean minusCV = method.contains("-CV");
              boolean minusAP = method.contains("-AP");
              Map<String, Result> moreMap = queryUsingPRA(
                  queryConcept, conceptRelation, arg2Concept, range, maxResults - resultMap.size(), ms,
                  minusCV, minusAP);
              for (String answer : moreMap.keySet()) {
                if (!resultMap.containsKey(answer)) {
                  resultMap.put(answer, moreMap.get(answer));
                }
              }
            }
            if (resultMap.size() < maxResults && method.contains("+RWR")) {
              boolean minusCV = method.contains("-CV");
              boolean minusAP = method.contains("-AP");
              Map<String, Result> moreMap = queryUsingRWR(
                  queryConcept, conceptRelation, arg2Concept, range, maxResults - resultMap.size(), ms,
                  minusCV, minusAP);
              for (String answer : moreMap.keySet()) {
                if (!resultMap.containsKey(answer)) {
                  resultMap.put(answer, moreMap.get(answer));
                }
              }
            }
          } catch (Exception e) {
            throw new RuntimeException("Processing queryConcept " + queryConcept + " and arg2Concept " + arg2Concept, e);
          }
        }

        KeyValueRanking<Double, Result> kvr = new KeyValueRanking<Double, Result>(
            maxResults, KeyValueRanking.Ordering.DESCENDING);
        for (String answer : resultMap.keySet()) {
          Result r = resultMap.get(answer);
          kvr.insertItem(r.score, r);
        }
        List<Result> resultList = new ArrayList<Result>(kvr.size());
        for (int i = 0; i < kvr.size(); i++) {
          resultList.add(kvr.getValues().get(i));
        }
        answerMap.put(queryConcept, resultList);
      }
      return answerMap;
    } catch (Exception e) {
      throw new RuntimeException(
          "predictProbability(\"" + arg1 + "\", " + conceptRelation + ", \"" + arg2 + "\", " + maxResults + ", \"" + method
          + "\")", e);
    }
  }

  /**
   * Remote entry point. A null relation queries without a fixed relation; otherwise the name must
   * resolve to a known concept relation. Any failure reaches the client as a RemoteException
   * carrying the arguments.
   */
  @Override
  public synchronized Map<String, List<Result>> predictArg2s(String arg1,
      String relation, int maxResults, String method, String modelSet) throws RemoteException {
    try {
      log.info("predictArg2s(\"" + arg1 + "\", " + relation + ", " + maxResults + ", \"" + method + "\", \"" + modelSet + "\")");
      if (modelSet == null) {
        modelSet = defaultModelSet;
      }
      ModelSet ms = modelSetMap.get(modelSet);
      if (ms == null) {
        throw new RuntimeException("No modelSet named \"" + modelSet + "\"");
      }

      if (arg1.equals("")) {
        throw new RuntimeException("No arg1 given");
      }

      Map<String, List<Result>> resultMap;
      if (relation == null) {
        resultMap = predictArg2s(arg1, maxResults, method, ms);
      } else {
        RTWValue conceptRelation = stringToConceptRelation(relation);
        if (conceptRelation == null) {
          throw new RuntimeException("Uknown relation '" + relation + "'");
        }
        resultMap = predictArg2s(arg1, conceptRelation, maxResults, method, ms);
      }

      return resultMap;
    } catch (Exception e) {
      throw new RemoteException("predictArg2s(\"" + arg1 + "\", " + relation + ", " + maxResults + ", \"" + method + "\")", e);
    }
  }

  @Override
  public synchronized Map<String, List<Result>> predictTopRels(String relation,
      int maxResults, String method, String modelSet)
      throws RemoteException {
    try {
      log.info("predictTopRels(" + relation + ", " + maxResults + ", \"" + method + "\", \"" + modelSet + "\")");
      if (modelSet == null) {
        modelSet = defaultModelSet;
      }
      ModelSet ms = modelSetMap.get(modelSet);
      // topPerRelationMap must have been loaded for this model set, or the call fails.
      if (ms.topPerRelationMap == null) {
        throw new RuntimeException("topPerRelationMap not populated");
      }
      RTWValue conceptRelation = stringToConceptRelation(relation);
      if (conceptRelation == null) {
        throw new RuntimeException("Uknown relation '" + relation + "'");
      }
      boolean minusCV = method.contains("-CV");
      boolean minusAP = method.contains("-AP");
      List<Result> list = ms.topPerRelationMap.get(conceptRelation);
      List<Result> outList = new ArrayList<Result>(maxResults);
      if (list == null) {
        list = new ArrayList<Result>();
      }
      // Walks the stored list in its own order and stops once maxResults results are kept. Pairs
      // whose arguments are not KB entities are skipped and only logged.
      for (int i = 0; i < list.size() && outList.size() < maxResults; i++) {
        Result r = list.get(i);
        if (!KbManipulation.isEntity(r.arg1)) {
          log.debug("Arg1 not an entity: " + r);
        } else if (!KbManipulation.isEntity(r.arg2)) {
          log.debug("Arg2 not an entity: " + r);
        } else {
          SimpleInstance instance = new SimpleInstance();
          instance.setEnt1(KbManipulation.gpe(r.arg1));
          instance.setPredicate(KbManipulation.gpe(r.relation));
          instance.setEnt2(KbManipulation.gpe(r.arg2));

          // A result is dropped only when every requested filter says to drop it. If the candidacy
          // check keeps it, the all-pairs check is not run. With neither flag set, everything
          // passes.
          boolean filterThis = minusCV || minusAP;
          if (filterThis && minusCV) {
            filterThis = ms.util.filterByCandidacy(instance);
          }
          if (filterThis && minusAP) {
            // All-pairs filtering needs allPairsFilter to be configured. The error is raised only
            // when a result actually reaches this check.
            if (allPairsFilter == null) {
              throw new RuntimeException("All-pairs filtering not avaialble due to configuration insufficiency");
            }
            filterThis = ms.util.filterByAllPairs(instance, properties);
          }

          if (!filterThis) {
            outList.add(r);
          }
        }
      }
      log.info("Kept " + outList.size() + " of " + list.size() + " for " + conceptRelation);

      Map<String, List<Result>> map = new HashMap<String, List<Result>>();
      // The output is keyed by the relation string as the caller gave it, not by the resolved
      // relation.
      map.put(relation, outList);
      return map;
    } catch (Exception e) {
      throw new RemoteException("predictTopRels(" + relation + ", " + maxResults + ", \"" + method + "\", \"" + modelSet + "\")", e);
    }
  }

  @Override
  public synchronized Map<String, List<Result>> predictProbability(String arg1, String relation, String arg2,
      int maxResults, String method, String modelSet) throws RemoteException {
    try {
      log.info("predictProbability(\"" + arg1 + "\", " + relation + ", \"" + arg2 + "\", " + maxResults + ", \"" + method + "\", \"" + modelSet + "\")");
      if (modelSet == null) {
        modelSet = defaultModelSet;
      }
      ModelSet ms = modelSetMap.get(modelSet);
      if (ms == null) {
        throw new RuntimeException("No modelSet named \"" + modelSet + "\"");
      }

      if (arg1.equals("")) {
        throw new RuntimeException("No arg1 given");
      }

      Map<String, List<Result>> resultMap;
      if (relation == null) {
        resultMap = predictProbability(arg1, arg2, maxResults, method, ms);
      } else {
        RTWValue conceptRelation = stringToConceptRelation(relation);
        if (conceptRelation == null) {
          throw new RuntimeException("Uknown relation '" + relation + "'");
        }
        resultMap = predictProbability(arg1, conceptRelation, arg2, maxResults, method, ms);
      }

      return resultMap;
    } catch (Exception e) {
      throw new RemoteException("predictProbability(\"" + arg1 + "\", " + relation + ", \"" + arg2 + "\", " + maxResults + ", \"" + method + "\")", e);
    }
  }

  @Override
  public synchronized Collection<String> getLiteralStrings(String entity, String relation)
      throws RemoteException {
    try {
      // Noun-phrase entities carry their literal after the four-character "_NP_" prefix and are
      // returned without a KB lookup.
      if (entity.startsWith("_NP_")) {
        return Lists.newArrayList(entity.substring(4));
      }
      RTWValue r = null;
      // A null relation asks for literals without restricting them by relation.
      if (relation != null) {
        r = KbManipulation.gpe(relation);
      }
      return KbUtility.getLiteralStrings(KbManipulation.gpe(entity), r);
    } catch (Exception e) {
      throw new RuntimeException("getLiteralStrings(" + entity + ", " + relation + ")", e);
    }
  }

  @Override
  public List<Pair<String, Double>> getPRAModel(String relation, String modelSet)
      throws RemoteException {
    try {
      if (modelSet == null) {
        modelSet = defaultModelSet;
      }
      ModelSet ms = modelSetMap.get(modelSet);
      if (ms == null) {
        throw new RuntimeException("No modelSet named \"" + modelSet + "\"");
      }
      RTWValue conceptRelation = stringToConceptRelation(relation);
      if (conceptRelation == null) {
        throw new RuntimeException("Uknown relation '" + relation + "'");
      }
      PRATT.Model model = ms.modelMap.get(conceptRelation);
      if (model == null) {
        throw new RuntimeException("No model for '" + conceptRelation + "'");
      }

      // Lists the model's features with their weights, heaviest first. The ranking's capacity
      // equals the feature count, so no feature is dropped.
      List<Pair<String, Double>> resultList = new ArrayList<Pair<String, Double>>(model.getPRANames().size());
      KeyValueRanking<Double, String> kvr = new KeyValueRanking<Double, String>(
          model.getPRANames().size(), KeyValueRanking.Ordering.DESCENDING);

      for (int i = 0; i < model.getPRANames().size(); i++) {
        ((KeyValueRanking) kvr).insertItem((Comparable) model.getWeights().get(i), model.getNELLName(i));
      }
      for (int i = 0; i < kvr.size(); i++) {
        // Each Pair is name then weight, the reverse of the ranking's key/value order.
        resultList.add(new Pair<String, Double>(kvr.getValue(i), kvr.getKey(i)));
      }

      return resultList;
    } catch (Exception e) {
      throw new RuntimeException("getPRAModel(\"" + relation + "\")", e);
    }
  }


  /**
   * Offline batch mode. args[1] names the model set, args[2] and args[3] are list values of source
   * nodes and relations, and args[4] is the output file. Returns without writing anything when no
   * "modelSet.<kb>.pra2" property is set.
   */
  protected void mainOPRA2(String[] args) {
    try {

      KbManipulation.setDbFilePath(getProperties().getProperty("kb"), true);

      String kb = args[1];
      String pra2WorkingDir = getProperties().getProperty("modelSet." + kb + ".pra2");
      if (pra2WorkingDir == null) {
        return;
      }

      List<String> praNodes = new ArrayList<String>();
      for (RTWValue v : (RTWListValue) KbUtility.parseRTWValue(args[2])) {
        praNodes.add(v.asString());
      }
      List<String> praRelations = new ArrayList<String>();
      for (RTWValue v : (RTWListValue) KbUtility.parseRTWValue(args[3])) {
        praRelations.add(v.asString());
      }
      String outFile = args[4];


      ModelSet ms = new ModelSet();
      // Replaces any existing modelSetMap with one holding only this set.
      modelSetMap = new HashMap<String, ModelSet>();
      modelSetMap.put(kb, ms);

      ms.pra2 = new ArrayList<OnlinePraPredictor>();

      log.info("Loading PRA2 ModelSet for \"" + kb + "\" from " + pra2WorkingDir + "...");
      loadPRA2Models(ms, pra2WorkingDir);

      // totalMemory is in MB, and the free-memory figure is converted to MB before subtracting.
      long totalMemory = Runtime.getRuntime().totalMemory()/(1024*1024);
      long usedMemory = totalMemory - Runtime.getRuntime().freeMemory()/(1024*1024);

      KbManipulation.closeDBs();

      log.info("Done loading PRA ModelSet  (JVM Total:" + totalMemory + "MB, Used:" + usedMemory + "MB)");

      OPRA2Callable callable = new OPRA2Callable(kb, praNodes, praRelations);
      Map<String, List<PraPrediction>> predictionMap = callable.call();

      // One tab-separated line per prediction: source, relation, target, score, provenance.
      PrintStream out = new PrintStream(new FileOutputStream(outFile));
      for (List<PraPrediction> list : predictionMap.values()) {
        for (PraPrediction p : list) {
          out.println(p.sourceNode + "\t" + p.relation + "\t" + p.targetNode + "\t" + p.score + "\t" + p.provenance);
        }
      }
      out.close();

    } catch (Exception e) {
      throw new RuntimeException("mainOPRA2(" + args + ")", e);
    }
  }


  /**
   * Modes: "server" serves requests until the process is killed, and "OPRA2" runs the batch job
   * and exits with 0. A missing mode exits with 1. Any uncaught exception, including a failed
   * server start, exits with 2.
   */
  public static void main(String args[]) {
    try {
      if (args.length < 1) {
        System.out.println(
            "USAGE: PRARMIImpl server");
        System.exit(1);
      }
      PRARMIImpl impl = new PRARMIImpl();
      if (args[0].equals("server")) {

        // Blocks the main thread forever once the server is bound.
        Object lockObject = new Object();
        try {
          initStatics();

          // Port 0 exports the object on an anonymous port chosen by the RMI runtime.
          PRARMI stub = (PRARMI) UnicastRemoteObject.exportObject(impl, 0);

          Integer port = getProperties().getPropertyIntegerValue("rmiPort", null);

          Registry registry;
          // With no rmiPort, an already running registry on the default port is used. Otherwise a
          // registry is created inside this process on that port.
          if (port == null) {
            registry = LocateRegistry.getRegistry();
          } else {
            registry = LocateRegistry.createRegistry(port);
          }

          // bind fails if the name "PRARMI" is already bound in the registry.
          registry.bind("PRARMI", stub);
          log.info("PRARMIImpl bound and ready");

          // Nothing notifies this lock, so the main thread waits here while RMI threads serve
          // calls.
          synchronized (lockObject) {
            lockObject.wait();
          }
        } catch (Exception e) {
          log.error("Error starting PRARMIImpl", e);
          throw new RuntimeException(e);
        }
      } else if (args[0].equals("OPRA2")) {
        impl.mainOPRA2(args);
        System.exit(0);
      } else {
        throw new RuntimeException("Unrecognized mode '" + args[0] + "'");
      }      
    } catch (Exception e) {
      log.fatal("Uncaught exception", e);
      System.exit(2);
    }
  }

  private static class OnlinePraPredictor {
    public Map<String, List<PraPrediction>> predictTargets(List<String> nodes, List<String> targets) {
      return Maps.newHashMap();
    }
  }

  private static class PraPrediction implements Comparable<PraPrediction> {
    public final String relation;
    public final String sourceNode;
    public final String targetNode;
    public final String provenance;
    public final double score;
    public PraPrediction(String relation, String sourceNode, String targetNode, String provenance,
        double score) {
      this.relation = relation;
      this.sourceNode = sourceNode;
      this.targetNode = targetNode;
      this.provenance = provenance;
      this.score = score;
    }
    @Override
    public int compareTo(PraPrediction other) {
      // Negated so that sorting puts the highest score first.
      return -Double.compare(this.score, other.score);
    }
  }
}
