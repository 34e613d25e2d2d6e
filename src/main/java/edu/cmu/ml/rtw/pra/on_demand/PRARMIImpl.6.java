package edu.cmu.ml.rtw.pra.on_demand;

import com.google.common.collect.Lists;
import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.KbUtility;
import edu.cmu.ml.rtw.kb.RTWListValue;
import edu.cmu.ml.rtw.kb.RTWLocation;
import edu.cmu.ml.rtw.kb.RTWStringValue;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.util.Timer;
import edu.cmu.ml.rtw.util.files.FileUtility;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Remote service that answers JSON0 queries by routing each requested agent through
 * wildcard-specific prediction methods, then post-processes the combined Result2.
 */
public class PRARMIImpl implements PRARMI {
  private static final Logger log = Logger.getLogger(PRARMIImpl.class);
  /**
   * Guards only the per-call info logging of queries and timings; warnings, errors and the step
   * messages are logged regardless.
   */
  protected static boolean verboseLogging = true;
  // File that incoming JSON0 queries are appended to; null disables query logging
  protected static String json0Log = null;
  /**
   * Model set used when getJSON0 receives a null or empty kb.
   */
  protected static String defaultModelSet = null;

  protected void addJSON0PredictionsAR_(
      Result2 result,
      MappedInstance mi,
      int maxResults,
      boolean constraintFilter,
      boolean noThresh,
      int timeHint,
      String agent,
      String kb,
      int minIter) {
    try {
      // OCMC and OE contribute nothing when arg1 and the relation are given with a wildcard arg2.
      // Any name outside both lists throws, and the catch rewraps it with the call's arguments.
      if (agent.equals("OCMC") || agent.equals("OE")) {
        return;
      } else if (agent.equals("KB")
          || agent.equals("CKB")
          || agent.equals("OPRA")
          || agent.equals("ORWR")
          || agent.equals("OPRA2")) {
        addJSON0PredictionsWithAncestry(
            result, mi, maxResults, constraintFilter, noThresh, timeHint, agent, kb, minIter);
      } else {
        throw new RuntimeException("Unrecognized agent \"" + agent + "\"");
      }
    } catch (Exception e) {
      throw new RuntimeException("addJSON0PredictionsAR_(" + mi + ", " + agent + ", " + kb + ")", e);
    }
  }

  protected void addJSON0PredictionsA_A(
      Result2 result,
      MappedInstance mi,
      int maxResults,
      boolean constraintFilter,
      boolean noThresh,
      int timeHint,
      String agent,
      String kb,
      int minIter) {
    try {
      // OE contributes nothing here; other agents are asked once per relation except "relatedto",
      // each on its own MappedInstance.
      if (agent.equals("OE")) {
        return;
      }
      log.warn(
          "TODO: It would be more efficient to use OPRA2 as an A__ here, but I'm not sure if this"
              + " case comes up very often, so I'm going to log about it and find out.");
      for (RTWValue relation : KbUtility.getTokenRelations(false)) {
        if (relation.asString().equals("relatedto")) {
          continue;
        }

        MappedInstance mi2 = new MappedInstance(mi);
        mi2.predicate = relation;

        addJSON0PredictionsARA(
            result, mi2, maxResults, constraintFilter, noThresh, timeHint, agent, kb, minIter);
      }
    } catch (Exception e) {
      throw new RuntimeException("addJSON0PredictionsA_A(" + mi + ", " + agent + ", " + kb + ")", e);
    }
  }

  protected void addJSON0PredictionsA__(
      Result2 result,
      MappedInstance mi,
      int maxResults,
      boolean constraintFilter,
      boolean noThresh,
      int timeHint,
      String agent,
      String kb,
      int minIter) {
    try {
      // OPRA2 answers the wildcard-predicate case with one cached call instead of one call per
      // relation.
      if (agent.equals("OPRA2")) {
        addCachedJSON0Predictions(
            result, mi, maxResults, constraintFilter, noThresh, timeHint, agent, kb, minIter);
        return;
      }

      // Each relation except "relatedto" is tried through the AR_ path on its own MappedInstance.
      for (RTWValue relation : KbUtility.getTokenRelations(true)) {
        if (relation.asString().equals("relatedto")) {
          continue;
        }

        MappedInstance mi2 = new MappedInstance(mi);
        mi2.predicate = relation;

        addJSON0PredictionsAR_(
            result, mi2, maxResults, constraintFilter, noThresh, timeHint, agent, kb, minIter);
      }
      mi.predicate = new RTWStringValue("*");
    } catch (Exception e) {
      throw new RuntimeException("addJSON0PredictionsA__(" + mi + ", " + agent + ", " + kb + ")", e);
    }
  }

  protected void addJSON0Predictions_RA(
      Result2 result,
      MappedInstance mi,
      int maxResults,
      boolean constraintFilter,
      boolean noThresh,
      int timeHint,
      String agent,
      String kb,
      int minIter) {
    try {
      RTWValue relation = mi.predicate;
      // The relation's inverse is looked up and required as a single scalar.
      RTWValue inverse = KbManipulation.getValue("inverse", mi.predicate).needScalar();

      MappedInstance mi2 = new MappedInstance(mi);
      mi2.predicate = inverse;

      addJSON0PredictionsAR_(
          result, mi2, maxResults, constraintFilter, noThresh, timeHint, agent, kb, minIter);
      flipRelations(result);

      // The same mi is passed to every agent in getJSON0's loop, so the requested relation is put
      // back before the next agent sees it.
      mi.predicate = relation;
    } catch (Exception e) {
      throw new RuntimeException("addJSON0Predictions_RA(" + mi + ", " + agent + ", " + kb + ")", e);
    }
  }

  protected void addJSON0Predictions_R_(
      Result2 result,
      MappedInstance mi,
      int maxResults,
      boolean constraintFilter,
      boolean noThresh,
      int timeHint,
      String agent,
      String kb,
      int minIter) {
    // Always throws; getJSON0 turns this into an error result.
    try {
      throw new RuntimeException(
          "Top-N predictions can only be precomputed and is not currently supported");
    } catch (Exception e) {
      throw new RuntimeException("addJSON0Predictions_R_(" + mi + ", " + agent + ", " + kb + ")", e);
    }
  }

  protected void addJSON0Predictions__A(
      Result2 result,
      MappedInstance mi,
      int maxResults,
      boolean constraintFilter,
      boolean noThresh,
      int timeHint,
      String agent,
      String kb,
      int minIter) {
    try {
      MappedInstance mi2 = new MappedInstance();

      // Moves the given arg2 into the arg1 slot so the arg1-only path can answer it, with
      // predicate and arg2 both wildcards; flipRelations is then applied to the result.
      mi2.con1 = mi.con2;
      mi2.tok1 = mi.tok2;
      mi2.lit1 = mi.lit2;
      mi2.predicate = new RTWStringValue("*");
      mi2.setArg2Wildcard();

      addJSON0PredictionsA__(
          result, mi2, maxResults, constraintFilter, noThresh, timeHint, agent, kb, minIter);
      flipRelations(result);
    } catch (Exception e) {
      throw new RuntimeException("addJSON0Predictions__A(" + mi + ", " + agent + ", " + kb + ")", e);
    }
  }

  protected void addJSON0PredictionsAC(
      Result2 result,
      MappedInstance mi,
      int maxResults,
      boolean constraintFilter,
      boolean noThresh,
      int timeHint,
      String agent,
      String kb,
      int minIter) {
    try {
      // For a category query with arg1 given, OPRA, ORWR and OPRA2 contribute nothing and OE reads
      // cached predictions; unknown names throw.
      if (agent.equals("OPRA") || agent.equals("ORWR") || agent.equals("OPRA2")) {
        return;
      } else if (agent.equals("OCMC") || agent.equals("KB") || agent.equals("CKB")) {
        addJSON0PredictionsWithAncestry(
            result, mi, maxResults, constraintFilter, noThresh, timeHint, agent, kb, minIter);
      } else if (agent.equals("OE")) {
        addCachedJSON0Predictions(
            result, mi, maxResults, constraintFilter, noThresh, timeHint, agent, kb, minIter);
      } else {
        throw new RuntimeException("Unrecognized agent \"" + agent + "\"");
      }
    } catch (Exception e) {
      throw new RuntimeException("addJSON0PredictionsAC(" + mi + ", " + agent + ", " + kb + ")", e);
    }
  }

  protected void addJSON0PredictionsA_(
      Result2 result,
      MappedInstance mi,
      int maxResults,
      boolean constraintFilter,
      boolean noThresh,
      int timeHint,
      String agent,
      String kb,
      int minIter) {
    try {
      // OE contributes nothing; every category except "everypromotedthing" is tried in turn on its
      // own MappedInstance.
      if (agent.equals("OE")) {
        return;
      }

      for (RTWValue category : KbUtility.getTokenCategories(false)) {
        if (category.asString().equals("everypromotedthing")) {
          continue;
        }

        MappedInstance mi2 = new MappedInstance(mi);
        mi2.predicate = category;

        addJSON0PredictionsAC(
            result, mi2, maxResults, constraintFilter, noThresh, timeHint, agent, kb, minIter);
      }
      mi.predicate = new RTWStringValue("*");
    } catch (Exception e) {
      throw new RuntimeException("addJSON0PredictionsA_(" + mi + ", " + agent + ", " + kb + ")", e);
    }
  }

  protected void addJSON0Predictions_C(
      Result2 result,
      MappedInstance mi,
      int maxResults,
      boolean constraintFilter,
      boolean noThresh,
      int timeHint,
      String agent,
      String kb,
      int minIter) {
    // Always throws; getJSON0 turns this into an error result.
    try {
      throw new RuntimeException(
          "Top-N predictions can only be precomputed and is not currently supported");
    } catch (Exception e) {
      throw new RuntimeException("addJSON0Predictions_C(" + mi + ", " + agent + ", " + kb + ")", e);
    }
  }

  /**
   * Dispatches on which of arg1, predicate and arg2 are wildcards. Method suffixes spell the
   * pattern: A for a given argument, R or C for a given relation or category, and _ for a
   * wildcard. For example, A_A means both arguments are given and the predicate is a wildcard.
   */
  protected void addJSON0Predictions(
      Result2 result,
      MappedInstance mi,
      int maxResults,
      boolean constraintFilter,
      boolean noThresh,
      int timeHint,
      String agent,
      String kb,
      int minIter) {
    try {
      if (verboseLogging) {
        log.info("addJSON0Predictions using " + agent + " for " + mi);
      }
      // A query with no con2 is a category query. lit1 must be non-null because it is tested
      // unconditionally, while lit2 may be null.
      boolean isCategory = mi.con2 == null;
      // Any '*' inside a literal makes it a wildcard, but the predicate counts as one only when it
      // is exactly "*".
      boolean wildArg1 = mi.lit1.contains("*");
      boolean wildArg2 = mi.lit2 != null && mi.lit2.contains("*");
      boolean wildPred = mi.predicate.asString().equals("*");

      if (isCategory) {
        if (!wildArg1) {
          if (!wildPred) addJSON0PredictionsAC(
              result, mi, maxResults, constraintFilter, noThresh, timeHint, agent, kb, minIter);
          else addJSON0PredictionsA_(
              result, mi, maxResults, constraintFilter, noThresh, timeHint, agent, kb, minIter);
        } else {
          if (wildPred) {
            // A query with both a wildcard arg1 and a wildcard category is rejected.
            throw new RuntimeException("Cannot respond to all-wildcard query");
          }
          addJSON0Predictions_C(
              result, mi, maxResults, constraintFilter, noThresh, timeHint, agent, kb, minIter);
        }
      } else {
        if (!wildArg1) {
          if (!wildArg2) {
            if (!wildPred) addJSON0PredictionsARA(
                result, mi, maxResults, constraintFilter, noThresh, timeHint, agent, kb, minIter);
            else addJSON0PredictionsA_A(
                result, mi, maxResults, constraintFilter, noThresh, timeHint, agent, kb, minIter);
          } else {
            if (!wildPred) addJSON0PredictionsAR_(
                result, mi, maxResults, constraintFilter, noThresh, timeHint, agent, kb, minIter);
            else addJSON0PredictionsA__(
                result, mi, maxResults, constraintFilter, noThresh, timeHint, agent, kb, minIter);
          }
        } else {
          if (!wildArg2) {
            if (!wildPred) addJSON0Predictions_RA(
                result, mi, maxResults, constraintFilter, noThresh, timeHint, agent, kb, minIter);
            else addJSON0Predictions__A(
                result, mi, maxResults, constraintFilter, noThresh, timeHint, agent, kb, minIter);
          } else {
            if (wildPred) {
              throw new RuntimeException("Cannot respond to all-wildcard query");
            }
            addJSON0Predictions_R_(
                result, mi, maxResults, constraintFilter, noThresh, timeHint, agent, kb, minIter);
          }
        }
      }
    } catch (Exception e) {
      throw new RuntimeException("addJSON0Predictions(" + mi + ", " + agent + ", " + kb + ")", e);
    }
  }

  /**
   * Synchronized so concurrent calls on this object append one whole line at a time. Tabs and
   * newlines become spaces and nulls become empty, so each query stays one line of six
   * tab-separated fields, the last being hostmask.
   */
  protected synchronized void logJSON0(ItemsItem instance, String hostmask) {
    if (json0Log != null) {
      String lit1 = instance.lit1;
      if (lit1 == null) {
        lit1 = "";
      } else {
        lit1 = lit1.replace('\t', ' ').replace('\n', ' ');
      }
      String ent1 = instance.ent1;
      if (ent1 == null) {
        ent1 = "";
      } else {
        ent1 = ent1.replace('\t', ' ').replace('\n', ' ');
      }
      String predicate = instance.predicate;
      if (predicate == null) {
        predicate = "";
      } else {
        predicate = predicate.replace('\t', ' ').replace('\n', ' ');
      }
      String lit2 = instance.lit2;
      if (lit2 == null) {
        lit2 = "";
      } else {
        lit2 = lit2.replace('\t', ' ').replace('\n', ' ');
      }
      String ent2 = instance.ent2;
      if (ent2 == null) {
        ent2 = "";
      } else {
        ent2 = ent2.replace('\t', ' ').replace('\n', ' ');
      }

      String line = lit1 + "\t" + ent1 + "\t" + predicate + "\t" + lit2 + "\t" + ent2 + "\t"
          + hostmask;
      // A failed append only logs a warning, so query logging never fails the query.
      try {
        FileUtility.appendLine(line, json0Log);
      } catch (Exception e) {
        log.warn("Error logging query", e);
      }
    }
  }

  @Override
  public Result2 getJSON0(
      ItemsItem instance, int maxResults, int timeHint, String agents, String kb, String hostmask, int minIter)
      throws RemoteException {
    try {
      // Every remote entry point calls initStatics before reading any static setting.
      initStatics();

      Timer t = new Timer();
      t.start();

      if (verboseLogging) {
        log.info("getJSON0(" + instance + ", " + maxResults + ", " + timeHint + ", " + agents + ", " + kb + ", " + hostmask + ")");
      }

      logJSON0(instance, hostmask);

      // An empty kb falls back to defaultModelSet, which may itself be null; empty agents mean
      // "KB" alone.
      if (kb == null || kb.equals("")) {
        kb = defaultModelSet;
      }
      if (agents == null || agents.equals("")) {
        agents = "KB";
      }

      // Only negative values are replaced, so zero is passed through as the limit.
      if (maxResults < 0) {
        maxResults = 10;
      }

      MappedInstance mi = getMappedInstance(instance);

      Result2 result = new Result2();

      // Some entries in the agent list are option flags rather than agents
      String[] agentList = agents.split(",");
      List<String> realAgentList = new ArrayList<String>(agentList.length);
      boolean doKI = false;
      boolean constraintFilter = true;
      boolean noThresh = false;
      boolean unmapResults = false;
      boolean forceConcepts = false;
      // Flag names are consumed here and never reach the dispatch; CMAP implies UNMAP and also
      // forces concepts. Agents keep their listed order, and a repeated name runs twice against
      // the same result.
      for (String agent : agentList) {
        if (agent.equals("KI")) {
          doKI = true;
        } else if (agent.equals("NOFILTER")) {
          constraintFilter = false;
        } else if (agent.equals("NOTHRESH")) {
          noThresh = true;
        } else if (agent.equals("UNMAP")) {
          unmapResults = true;
        } else if (agent.equals("CMAP")) {
          unmapResults = true;
          forceConcepts = true;
        } else {
          realAgentList.add(agent);
        }
      }

      for (String agent : realAgentList) {
        Timer ta = new Timer();
        if (verboseLogging) ta.start();
        addJSON0Predictions(
            result, mi, maxResults, constraintFilter, noThresh, timeHint, agent, kb, minIter);
        if (verboseLogging) log.info(agent + " took " + ta.getElapsedTimeFracAuto());
      }

      // Verification runs once, after all agents, always under the "OE" name, and only when OE was
      // requested.
      if (realAgentList.contains("OE")) {
        Timer tv = new Timer();
        tv.start();
        log.info("Verifying...");
        boolean isCategory = mi.con2 == null;
        if (isCategory) {
          verifyJSON0CategoryPredictions(
              result, mi, maxResults, constraintFilter, noThresh, timeHint, "OE", kb, minIter);
        } else {
          verifyJSON0RelationPredictions(
              result, mi, maxResults, constraintFilter, noThresh, timeHint, "OE", kb, minIter);
        }
        if (verboseLogging) log.info("Verification took " + tv.getElapsedTimeFracAuto());
      }

      // Unmapping builds a fresh result from the per-agent one, so the KI step and redundancy
      // filters below see only the merged predictions.
      if (unmapResults) {
        log.info("Merging literal, token, and concept predictions...");
        Result2 mappedResult = result;
        result = new Result2();
        unmapJSON0Predictions(result, mappedResult, instance, forceConcepts);
      }

      log.info("Applying final constraint filters, and getting final scores...");

      // KI works on the result built so far, so it must run after the agents and after unmapping;
      // its output then needs the KI-specific redundancy filter.
      if (doKI) {
        addJSON0KIPredictions(result, mi, maxResults, constraintFilter, timeHint, kb);
      }

      log.info("Eliminating redundancies...");

      if (doKI) {
        filterJSON0AncestrallyRedundantKIPredictions(result);
      } else {
        filterJSON0AncestrallyRedundantPredictions(result);
      }

      buildEntMap(result);

      result.kind = "NELLQueryDemoJSON0";

      // Sizes are whole megabytes (1048576 = 1024 * 1024), each term truncated; total 2048 MB with
      // 512 MB free logs Used:1536MB.
      long totalMemory = Runtime.getRuntime().totalMemory() / 1048576;
      long usedMemory = totalMemory - (Runtime.getRuntime().freeMemory() / 1048576);
      if (verboseLogging) {
        log.info("Prediction took " + t.getElapsedTimeFracAuto() + " for " + instance
            + " (JVM Total:" + totalMemory + "MB, Used:" + usedMemory + "MB)");
      }

      return result;
    } catch (Exception e) {
      log.warn("Caught exception from getJSON0(" + instance + ", " + maxResults + ", " + timeHint + ", " + agents + ", " + kb + ")", e);
      // Errors are reported to the caller through the result's kind field
      String msg = "";
      // Each message is prepended, so the innermost cause comes first and the outermost last, each
      // followed by a newline. For a wrapper "addJSON0Predictions(...)" around "Unrecognized agent
      // \"X\"", kind reads "Unrecognized agent \"X\"\naddJSON0Predictions(...)\n". A cause with no
      // message adds "null".
      Throwable t = e;
      while (t != null) {
        msg = t.getMessage() + "\n" + msg;
        t = t.getCause();
      }
      Result2 err = new Result2();
      // Callers tell success from failure only by kind: success always sets "NELLQueryDemoJSON0",
      // and failure puts the message chain here instead of throwing.
      err.kind = msg;
      return err;
    }
  }

  @Override
  public Map<String, Map<String, Object>> getJSON0Categories(String kb) throws RemoteException {
    try {
      initStatics();

      HashMap<String, Map<String, Object>> map = new HashMap<String, Map<String, Object>>();
      List<String> predSlots =
          Lists.newArrayList(
              "generalizations",
              "specializations",
              "extractionPatterns",
              "mutexPredicates",
              "instanceType",
              "populate",
              "humanFormat",
              "cmcFeatures",
              "description",
              "mutexExceptions",
              "queryString",
              "editDate",
              "author",
              "freebaseID");
      for (RTWValue category : KbUtility.getTokenCategories(false)) {
        HashMap<String, Object> metadata = new HashMap<String, Object>();

        for (String slot : predSlots) {
          RTWLocation loc = KbManipulation.getValue(slot, category);
          // Empty slots are left out, so a missing key means the slot has no value.
          if (loc.isEmpty()) {
            continue;
          }
          // A slot whose own "nrofvalues" is "any" is read as multi-valued. Otherwise it is one
          // scalar, which may itself be a list and is then flattened to strings.
          boolean scalar =
              !KbManipulation.getValue("nrofvalues", slot).intoScalar().equals("any");
          if (scalar) {
            RTWValue v = loc.intoScalar();
            if (v instanceof RTWListValue) {
              List<String> vals = new ArrayList<String>(((RTWListValue)v).size());
              for (RTWValue element : (RTWListValue)v) {
                vals.add(element.asString());
              }
              metadata.put(slot, vals);
            } else {
              metadata.put(slot, v.asString());
            }
          } else {
            List<String> vals = new ArrayList<String>(loc.getNumValues());
            // In multi-valued slots, list-valued entries are dropped rather than flattened.
            for (RTWValue v : loc.iter()) {
              if (v instanceof RTWListValue)
                continue;
              vals.add(v.asString());
            }
            metadata.put(slot, vals);
          }
        }

        map.put(category.asString(), metadata);
      }

      return map;
    } catch (Exception e) {
      log.error("getJSONCategories(\"" + kb + "\")", e);
      throw new RuntimeException("getJSONCategories(\"" + kb + "\")", e);
    }
  }

  @Override
  public Map<String, Map<String, Object>> getJSON0Relations(String kb) throws RemoteException {
    try {
      initStatics();

      HashMap<String, Map<String, Object>> map = new HashMap<String, Map<String, Object>>();
      List<String> predSlots =
          Lists.newArrayList(
              "generalizations",
              "specializations",
              "extractionPatterns",
              "mutexPredicates",
              "instanceType",
              "populate",
              "domain",
              "range",
              "antisymmetric",
              "inverse",
              "maintainInverse",
              "cmcFeatures",
              "nrOfValues",
              "description",
              "humanFormat",
              "mutexExceptions",
              "queryString",
              "editDate",
              "author",
              "freebaseID",
              "nrOfInverseValues",
              "requredForDomain",
              "requiredForRange",
              "antireflexive",
              "domainWithinRange",
              "rangeWithinDomain",
              "praModel");
      for (RTWValue relation : KbUtility.getTokenRelations(false)) {
        HashMap<String, Object> metadata = new HashMap<String, Object>();

        for (String slot : predSlots) {
          RTWLocation loc = KbManipulation.getValue(slot, relation);
          if (loc.isEmpty()) {
            continue;
          }
          // Same reading rules as in getJSON0Categories: "any" means multi-valued, a scalar list
          // is flattened, and empty slots are omitted.
          boolean scalar =
              !KbManipulation.getValue("nrofvalues", slot).intoScalar().equals("any");
          if (scalar) {
            RTWValue v = loc.intoScalar();
            if (v instanceof RTWListValue) {
              List<String> vals = new ArrayList<String>(((RTWListValue)v).size());
              for (RTWValue element : (RTWListValue)v) {
                vals.add(element.asString());
              }
              metadata.put(slot, vals);
            } else {
              metadata.put(slot, v.asString());
            }
          } else {
            List<String> vals = new ArrayList<String>(loc.getNumValues());
            for (RTWValue v : loc.iter()) {
              if (v instanceof RTWListValue)
                continue;
              vals.add(v.asString());
            }
            metadata.put(slot, vals);
          }
        }

        map.put(relation.asString(), metadata);
      }

      return map;
    } catch (Exception e) {
      throw new RuntimeException("getJSONRelations(\"" + kb + "\")", e);
    }
  }

  @Override
  public Map<String, String> getJSON0Agents() throws RemoteException {
    try {
      initStatics();

      HashMap<String, String> map = new HashMap<String, String>();
      // Keys are the names getJSON0 accepts in its agents string; KI is handled there as a flag
      // that triggers the combining step rather than run as an agent.
      map.put(
          "KI",
          "Meta-predictor that combines the scores of other predictors to produce a single overall"
              + " score for each prediction");
      map.put("KB", "Looks for promoted assertions in NELL's KB");
      map.put(
          "CKB",
          "Looks for candidate assertiosn in NELL's KB (agents returned will be the actual learning"
              + " methods, like \"CPL\" and \"SEAL\", not \"CKB\")");
      map.put(
          "OCMC",
          "Online CMC agent that generates category predictions based on orthographical features of the"
              + " given noun phrase");
      map.put("OE", "OpenEval");
      map.put(
          "OPRA",
          "Online PRA agent that generates relation predictions based on specific chains of"
              + " relations connecting relation arguments");
      map.put(
          "OPRA2",
          "New and improved online PRA agent that generates relation predictions based on specific"
              + " chains of relations connecting relation arguments");
      map.put(
          "ORWR",
          "Online random walk with reset agent that generates relation predictions based on"
              + " connectedness of relation arguments");

      return map;
    } catch (Exception e) {
      throw new RuntimeException("getJSONAgents()", e);
    }
  }
}
