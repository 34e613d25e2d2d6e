package edu.cmu.ml.rtw.pra.on_demand;
import edu.cmu.ml.rtw.kb.AbstractSourceProb;
import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.KbUtility;
import edu.cmu.ml.rtw.kb.RTWStringValue;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.kb.SourceProb;
import edu.cmu.ml.rtw.shantytoy.SimpleInstance;
import edu.cmu.ml.rtw.util.FasterLRUCache;
import edu.cmu.ml.rtw.util.Pair;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class PRARMIImpl implements PRARMI {

  /**
   * Each thread gets its own two-level cache: at most 15 option combinations, each holding up to
   * 2000 instances. Threads never see each other's entries, so hits only happen on the thread that
   * filled the entry. The pools below are created per call, so their threads' caches last only for
   * that call.
   */
  protected ThreadLocal<FasterLRUCache<String, FasterLRUCache<MappedInstance, Result2>>> resultCacheMap =
    new ThreadLocal() {
      protected synchronized Object initialValue() {
        return new FasterLRUCache<String, FasterLRUCache<MappedInstance, Result2>>(15);
      }
    };

  /**
   * The timestamp is fixed when a thread first reads it. Every justification written later by that
   * thread carries that same time, not the time of writing.
   */
  protected ThreadLocal<String> dateString =
    new ThreadLocal() {
      protected synchronized Object initialValue() {
        return new SimpleDateFormat("yyyy/MM/dd-HH:mm:ss").format(new Date());
      }
    };

  private static final Logger log = Logger.getLogger(PRARMIImpl.class);
  protected static int numThreads;
  protected static double minValidationScore;
  protected static Map<String, ModelSet> modelSetMap;

  /**
   * Rescores every item that has at least one justification at or above minValidationScore, or
   * every item when noThresh is set. The work runs on a pool of numThreads threads, and the new
   * items are merged back into result with addOrReplace.
   */
  protected void verifyJSON0RelationPredictions(Result2 result, MappedInstance mi,
                                               int maxResults, boolean constraintFilter,
                                               boolean noThresh, int timeHint, String agent,
                                               String kb, int minIter) {
    try {
      Result2 newResult = new Result2();
      ExecutorService threadPool = Executors.newFixedThreadPool(numThreads);
      for (ItemsItem item : result.items) {
        // With noThresh false, an item with no justifications is never rescored.
        boolean sufficientScore = noThresh;
        for (SourceProb j : item.justifications) {
          if (j.getProb() >= minValidationScore) {
            sufficientScore = true;
            break;
          }
        }
        if (sufficientScore) {
          MappedInstance newMI = new MappedInstance();
          newMI.predicate = KbManipulation.gpe(item.predicate);

          //set entity or literal
          newMI.con1 = Collections.EMPTY_LIST;
          newMI.tok1 = Collections.EMPTY_LIST;
          newMI.lit1 = Collections.EMPTY_LIST;
      
          // With an entity, its literal strings fill lit1. Without one, the item's literal is used
          // and an entity is looked up from it. If no entity is found, con1 and tok1 stay empty.
          if (item.ent1 != null) {
            RTWValue ent = KbManipulation.gpe(item.ent1);
            if (KbUtility.isConceptEntity(ent)) {
              newMI.con1 = new ArrayList<>();
              newMI.con1.add(ent);
            } else {
              newMI.tok1 = new ArrayList<>();
              newMI.tok1.add(ent);
            }
            newMI.lit1 = new ArrayList<>();
            for (String lit : KbUtility.getLiteralStrings(ent, null)) {
              newMI.lit1.add(lit);
            }
          } else {
            newMI.lit1 = new ArrayList<>();
            newMI.lit1.add(item.lit1);
            RTWValue ent = KbUtility.getEntityHavingLiteral(item.lit1);
            if (ent != null) {
              if (KbUtility.isConceptEntity(ent)) {
                newMI.con1 = new ArrayList<>();
                newMI.con1.add(ent);
              } else {
                newMI.tok1 = new ArrayList<>();
                newMI.tok1.add(ent);
              }
            }
          }

          // A non-null con2 marks this instance as a relation; addCachedJSON0Predictions takes the
          // category path only when con2 is null. The empty lists let the loops below run zero
          // times instead of failing on null.
          newMI.con2 = Collections.EMPTY_LIST;
          newMI.tok2 = Collections.EMPTY_LIST;
          newMI.lit2 = Collections.EMPTY_LIST;

          if (item.ent2 != null) {
            RTWValue ent = KbManipulation.gpe(item.ent2);
            if (KbUtility.isConceptEntity(ent)) {
              newMI.con2 = new ArrayList<>();
              newMI.con2.add(ent);
            } else {
              newMI.tok2 = new ArrayList<>();
              newMI.tok2.add(ent);
            }
            newMI.lit2 = new ArrayList<>();
            for (String lit : KbUtility.getLiteralStrings(ent, null)) {
              newMI.lit2.add(lit);
            }
          } else {
            newMI.lit2 = new ArrayList<>();
            newMI.lit2.add(item.lit2);
            RTWValue ent = KbUtility.getEntityHavingLiteral(item.lit2);
            if (ent != null) {
              if (KbUtility.isConceptEntity(ent)) {
                newMI.con2 = new ArrayList<>();
                newMI.con2.add(ent);
              } else {
                newMI.tok2 = new ArrayList<>();
                newMI.tok2.add(ent);
              }
            }
          }
      
          threadPool.submit(new addJSON0PredictionsARARunnable(
            newResult, newMI, maxResults, constraintFilter, noThresh, timeHint, agent, kb, minIter));
        }
      }
      // Waits without any time limit for all submitted tasks to finish. An interrupt surfaces as
      // an InterruptedException and is rethrown wrapped.
      threadPool.shutdown();
      while (!threadPool.awaitTermination(200, TimeUnit.MILLISECONDS));

      // Merging runs only after every task has finished, on this thread alone.
      for (ItemsItem newItem : newResult.items) {
        if (newItem == null) {
          log.warn("NULL item in newResult");
          continue;
        }
        addOrReplace(result, newItem);
      }
    } catch (Exception e) {
      throw new RuntimeException
        ("verifyJSON0RelationPredictions(...)", e);
    }
  }

  /**
   * One cache for each object, shared by all threads. Every access is made while holding the lock
   * on oeCache.
   */
  protected FasterLRUCache<String, Pair<Double, String>> oeCache
    = new FasterLRUCache(2000);
  // Cache placeholder while another thread is fetching the OpenEval score for the same key
  protected static final Pair pleaseWait = new Pair(-1.0, " PLEASE WAIT ");
  protected void addJSON0CategoryPredictionsOE(Result2 result, MappedInstance mi,
                                               int maxResults, boolean constraintFilter,
                                               boolean noThresh, int timeHint, String agent,
                                               String kb, int minIter) {
    try {
      for (String lit : mi.lit1) {
        if (constraintFilter) {
          if (KbUtility.checkCategoryInstanceWithKnownNegatives(
                new RTWStringValue(lit), mi.predicate, true, true, true) != null) {
            continue;
          }
        }
        String oeLit = KbUtility.normalizeEntityName(lit);
        String key = oeLit;
        Pair<Double, String> response;
        int totalSleep;
        // Checking and marking happen under one lock, so only the first thread to miss a key
        // scores it. Later threads find the pleaseWait marker and poll until a real score replaces
        // it or the marker is removed.
        synchronized(oeCache) {
          response = oeCache.get(key);
          if (response == null) {
            oeCache.put(key, pleaseWait);
          }
          totalSleep = 0;
        }
        // Polls every 200 ms for up to 30000 ms, which is 150 polls. After that this thread scores
        // the key itself without re-marking it, so two threads may then score the same key.
        while (response != null && response.equals(pleaseWait)) {
          Thread.sleep(200);
          totalSleep += 200;
          if (totalSleep <= 30000) {
            synchronized(oeCache) {
              response = oeCache.get(key);
            }
          } else {
            log.warn("Exceeded waiting period for OpenEval PLEASE WAIT behavior; proceeding");
            response = null;
            break;
          }
        }
        if (response == null) {
          SimpleInstance i = new SimpleInstance();
          i.setPredicate(mi.predicate);
          i.setArg1(lit);
          // If no scorer is configured for kb, response stays null and the branch below ends the
          // method.
          if (modelSetMap.get(kb).oeUtil != null) {
            response = modelSetMap.get(kb).oeUtil.scoreInstance(i);
          }
          // Removing the marker lets waiting threads see null and try scoring themselves. The
          // return ends the whole method, so the remaining literals in mi.lit1 are skipped too.
          if (response == null) {
            synchronized(oeCache) {
              oeCache.remove(key);
            }
            return;
          } else {
            synchronized(oeCache) {
              oeCache.put(key, response);
            }
            String logProv = response.getRight();
            // Provenance longer than 50 characters is logged as its first 50 characters followed
            // by "...".
            if (logProv.length() > 50) {
              logProv = logProv.substring(0, 50) + "...";
            }
            log.info("OpenEval response " + oeLit + " generalizations " +
                     mi.predicate + ": " + response.getLeft() + " " + logProv);
          }
        }

        // A NaN score also ends the method for all remaining literals. NaN responses stay cached,
        // so later calls for the same key stop here without scoring.
        if (response.getLeft().isNaN()) return;

        // Several tasks may write to the same result, so justifications are added while holding
        // its lock. Nothing is added if no justification collection is returned.
        synchronized(result) {
          Collection<SourceProb> justifications
            = result.getJustificationsByAssertion(null, lit, mi.predicate.asString(), null, null, agent);
          if (justifications != null) {
            // Literals are URL-encoded so commas and spaces cannot break the provenance format;
            // for example, "new york" becomes "new+york".
            String prov = "<literal=" + URLEncoder.encode(lit) + "," +
              mi.predicate.asString() + ">-" + response.getRight();
            justifications.add
              (new AbstractSourceProb(response.getLeft().doubleValue(), -1,
                                      dateString.get(),
                                      agent,
                                      SourceProb.AgentType.EVIDENCE,
                                      prov, -1));
          }
        }
      }
    } catch (Exception e) {
      throw new RuntimeException
        ("addJSON0CategoryPredictionsOE(...)", e);
    }
  }

  protected void addJSON0RelationPredictionsOE(Result2 result, MappedInstance mi,
                                               int maxResults, boolean constraintFilter,
                                               boolean noThresh, int timeHint, String agent,
                                               String kb, int minIter) {
    try {
      for (String lit1 : mi.lit1) {
        for (String lit2 : mi.lit2) {
          if (constraintFilter) {
            if (KbUtility.checkRelationInstanceWithKnownNegatives(
                  mi.predicate, new RTWStringValue(lit1), new RTWStringValue(lit2),
                  true, true, true) != null) {
              continue;
            }
          }
          String oeLit1 = KbUtility.normalizeEntityName(lit1);
          String oeLit2 = KbUtility.normalizeEntityName(lit2);
          // A tab separates the two normalized literals, so "a","b" gives "a\tb".
          String key = oeLit1 + "\t" + oeLit2;
          Pair<Double, String> response;
          int totalSleep;
          synchronized(oeCache) {
            response = oeCache.get(key);
            if (response == null) {
              oeCache.put(key, pleaseWait);
            }
            totalSleep = 0;
          }
          while (response != null && response.equals(pleaseWait)) {
            Thread.sleep(200);
            totalSleep += 200;
            // Relation scoring waits up to 60000 ms (300 polls of 200 ms), twice the category
            // limit.
            if (totalSleep <= 60000) {
              synchronized(oeCache) {
                response = oeCache.get(key);
              }
            } else {
              log.warn("Exceeded waiting period for OpenEval PLEASE WAIT behavior; proceeding");
              response = null;
              break;
            }
          }
          if (response == null) {
            SimpleInstance i = new SimpleInstance();
            i.setPredicate(mi.predicate);
            i.setArg1(lit1);
            i.setArg2(lit2);
            if (modelSetMap.get(kb).oeUtil != null) {
              response = modelSetMap.get(kb).oeUtil.scoreInstance(i);
            }
            if (response == null) {
              synchronized(oeCache) {
                oeCache.remove(key);
              }
              return;
            } else {
              synchronized(oeCache) {
                oeCache.put(key, response);
              }
              String logProv = response.getRight();
              if (logProv.length() > 50) {
                logProv = logProv.substring(0, 50) + "...";
              }
              log.info("OpenEval response " + oeLit1 + " " + mi.predicate + " " +
                       oeLit2 + ": " + response.getLeft() + " " + logProv);
            }
          }
        
          if (response.getLeft().isNaN()) return;

          synchronized(result) {
            Collection<SourceProb> justifications
              = result.getJustificationsByAssertion
              (null, lit1, mi.predicate.asString(), null, lit2, agent);
            if (justifications != null) {
              String prov = "<literal=" + URLEncoder.encode(lit1) + "," +
                URLEncoder.encode(lit2) + ">-" + response.getRight();
              justifications.add
                (new AbstractSourceProb(response.getLeft().doubleValue(), -1,
                                        dateString.get(),
                                        agent,
                                        SourceProb.AgentType.EVIDENCE,
                                        prov, -1));
            }
          }
        }
      }
    } catch (Exception e) {
      throw new RuntimeException
        ("addJSON0RelationPredictionsOE(...)", e);
    }
  }

  protected void addJSON0RelationPredictions(Result2 result, MappedInstance mi,
                                             int maxResults, boolean constraintFilter,
                                             boolean noThresh, int timeHint, String agent,
                                             String kb, int minIter) {
    // Relation agents are KB, CKB, OPRA, ORWR, OPRA2 and OE. Any other name throws.
    if (agent.equals("KB")) {
      addJSON0RelationPredictionsKB
        (result, mi, maxResults, constraintFilter, noThresh, timeHint,
         agent, kb, minIter);
    } else if (agent.equals("CKB")) {
      addJSON0RelationPredictionsCKB
        (result, mi, maxResults, constraintFilter, noThresh, timeHint,
         agent, kb, minIter);
    } else if (agent.equals("OPRA")) {
      addJSON0RelationPredictionsOPRA
        (result, mi, maxResults, constraintFilter, noThresh, timeHint,
         agent, kb, minIter);
    } else if (agent.equals("ORWR")) {
      addJSON0RelationPredictionsORWR
        (result, mi, maxResults, constraintFilter, noThresh, timeHint,
         agent, kb, minIter);
    } else if (agent.equals("OPRA2")) {
      addJSON0RelationPredictionsOPRA2
        (result, mi, maxResults, constraintFilter, noThresh, timeHint,
         agent, kb, minIter);
    } else if (agent.equals("OE")) {
      addJSON0RelationPredictionsOE
        (result, mi, maxResults, constraintFilter, noThresh, timeHint,
         agent, kb, minIter);
    } else {
      throw new RuntimeException("Unrecognized agent " + agent);
    }
  }

  protected void addJSON0CategoryPredictions(Result2 result, MappedInstance mi,
                                             int maxResults, boolean constraintFilter,
                                             boolean noThresh, int timeHint, String agent,
                                             String kb, int minIter) {
    // Category agents are KB, CKB, OCMC and OE; OPRA, ORWR and OPRA2 are relation-only here. Any
    // other name throws.
    if (agent.equals("KB")) {
      addJSON0CategoryPredictionsKB
        (result, mi, maxResults, constraintFilter, noThresh, timeHint,
         agent, kb, minIter);
    } else if (agent.equals("CKB")) {
      addJSON0CategoryPredictionsCKB
        (result, mi, maxResults, constraintFilter, noThresh, timeHint,
         agent, kb, minIter);
    } else if (agent.equals("OCMC")) {
      addJSON0CategoryPredictionsOCMC
        (result, mi, maxResults, constraintFilter, noThresh, timeHint,
         agent, kb, minIter);
    } else if (agent.equals("OE")) {
      addJSON0CategoryPredictionsOE
        (result, mi, maxResults, constraintFilter, noThresh, timeHint,
         agent, kb, minIter);
    } else {
      throw new RuntimeException("Unrecognized agent " + agent);
    }
  }

  protected void addCachedJSON0Predictions(Result2 result,
                                           MappedInstance mi,
                                           int maxResults,
                                           boolean constraintFilter,
                                           boolean noThresh,
                                           int timeHint,
                                           String agent,
                                           String kb,
                                           int minIter) {
    try {
      // Tab-joined options, for example "KB\tmykb\t5\t10\t1\ttrue" for timeHint 5, maxResults 10,
      // minIter 1 and constraintFilter true. Each distinct combination gets its own inner cache of
      // up to 2000 instances.
      String cacheKey = agent + "\t" + kb + "\t" + timeHint + "\t" + maxResults + "\t" +
        minIter + "\t" + constraintFilter;
      FasterLRUCache<MappedInstance, Result2> agentCache = resultCacheMap.get().get(cacheKey);
      if (agentCache == null) {
        agentCache = new FasterLRUCache<MappedInstance, Result2>(2000);
        resultCacheMap.get().put(cacheKey, agentCache);
      }
      Result2 cachedResult = null;
      cachedResult = agentCache.get(mi);
      if (cachedResult == null) {
        cachedResult = new Result2();
        // A null con2 means a category query. Relation instances must carry a non-null con2, even
        // an empty one.
        if (mi.con2 == null) {
          addJSON0CategoryPredictions(cachedResult,
                                      mi,
                                      maxResults, constraintFilter, noThresh, timeHint,
                                      agent,
                                      kb,
                                      minIter);
        } else {
          addJSON0RelationPredictions(cachedResult,
                                      mi,
                                      maxResults, constraintFilter, noThresh, timeHint,
                                      agent,
                                      kb,
                                      minIter);
        }
        agentCache.put(mi, cachedResult);
      }
      // Copies justifications from the cached items into the caller's result. The cached Result2
      // itself stays unchanged for later hits.
      for (ItemsItem srcItem : cachedResult.items) {
        Collection<SourceProb> dstJs = result.getJustificationsByAssertion(srcItem, agent);
        dstJs.addAll(srcItem.justifications);
      }
    } catch (Exception e) {
      throw new RuntimeException
        ("addCachedJSON0Predictions(" + mi + ", " + agent + ", " + kb + ")", e);
    }
  }

  /**
   * Merges srcItem into the first item in result that matches it. A null lit or ent field in the
   * existing item matches anything; the predicate must be equal. For each agent, the higher
   * probability is kept, and on a tie the existing justification stays. With no match, srcItem
   * itself is appended.
   */
  protected void addOrReplace(Result2 result, ItemsItem srcItem) {
    boolean needToAddItemsItem = true;
    for (ItemsItem dstItem : result.items) {
      if (!(((dstItem.lit1 == null || dstItem.lit1.equals(srcItem.lit1)) &&
             (dstItem.ent1 == null || dstItem.ent1.equals(srcItem.ent1))) &&
            dstItem.predicate.equals(srcItem.predicate) &&
            ((dstItem.lit2 == null || dstItem.lit2.equals(srcItem.lit2)) &&
             (dstItem.ent2 == null || dstItem.ent2.equals(srcItem.ent2)))))
      {
        continue;
      } else {
        // should only be one JustificationsItem per agent, so
        // -- for each JustificationsItem in src
        // --  if there is already one from the same agent in dst,
        // --   keep only the one with the max probability
        // --  if not, then just add this src JustificationsItem to dst
        needToAddItemsItem = false;
        for (SourceProb tmpJ : srcItem.justifications) {
          boolean needToAddJustification = true;
          List<SourceProb> newDstJ = new ArrayList<>();
          for (SourceProb dstJ : dstItem.justifications) {
            if (dstJ.getAgent().equals(tmpJ.getAgent())) {
              needToAddJustification = false;
              if (tmpJ.getProb() > dstJ.getProb()) {
                newDstJ.add(tmpJ);
              } else {
                newDstJ.add(dstJ);
              }
            } else {
              newDstJ.add(dstJ);
            }
          }
          if (needToAddJustification) {
            newDstJ.add(tmpJ);
          }
          dstItem.justifications = newDstJ;
        }
        // Only the first matching item is merged, even if other items would also match.
        break;
      }
    }
    if (needToAddItemsItem) {
      result.items.add(srcItem);
    }
  }

  /**
   * Collects predictions for each descendant predicate of mi.predicate. Each item is relabelled
   * with mi.predicate, so results from different descendants that share arguments merge into one
   * item with the best score per agent.
   */
  protected void addJSON0PredictionsWithAncestry(Result2 result,
                                                 MappedInstance mi,
                                                 int maxResults,
                                                 boolean constraintFilter,
                                                 boolean noThresh,
                                                 int timeHint,
                                                 String agent,
                                                 String kb,
                                                 int minIter) {
    Collection<RTWValue> descendents;
    if (mi.con2 == null) {
      descendents = KbUtility.getDescendentCategories(mi.predicate);
    } else {
      descendents = KbUtility.getDescendentRelations(mi.predicate);
    }
    for (RTWValue descendent : descendents) {
      // Works on a separate instance so that setting its predicate leaves the caller's mi
      // unchanged.
      MappedInstance mi2 = new MappedInstance(mi);
      mi2.predicate = descendent;
      Result2 tmpResult = new Result2();
      addCachedJSON0Predictions(tmpResult,
                                mi2,
                                maxResults, constraintFilter, noThresh, timeHint,
                                agent,
                                kb,
                                minIter);
      for (ItemsItem tmpItem : tmpResult.items) {
        tmpItem.predicate = mi.predicate.asString();
        addOrReplace(result, tmpItem);
      }
    }
  }

  /**
   * Runs the same work as addJSON0PredictionsWithAncestry on a fixed pool of 24 threads,
   * independent of numThreads.
   */
  protected void addJSON0PredictionsWithAncestry_MT(Result2 result,
                                                    MappedInstance mi,
                                                    int maxResults,
                                                    boolean constraintFilter,
                                                    boolean noThresh,
                                                    int timeHint,
                                                    String agent,
                                                    String kb,
                                                    int minIter) {
    Collection<RTWValue> descendents;
    if (mi.con2 == null) {
      descendents = KbUtility.getDescendentCategories(mi.predicate);
    } else {
      descendents = KbUtility.getDescendentRelations(mi.predicate);
    }
    ExecutorService threadPool = Executors.newFixedThreadPool(24);
    for (RTWValue descendent : descendents) {
      Runnable r = new Runnable() {
        public void run() {
          MappedInstance mi2 = new MappedInstance(mi);
          mi2.predicate = descendent;
          Result2 tmpResult = new Result2();
          addCachedJSON0Predictions(tmpResult,
                                    mi2,
                                    maxResults, constraintFilter, noThresh, timeHint,
                                    agent,
                                    kb,
                                    minIter);
          for (ItemsItem tmpItem : tmpResult.items) {
            tmpItem.predicate = mi.predicate.asString();
            // addOrReplace takes no lock itself, so concurrent tasks have to hold the lock on
            // result here.
            synchronized(result) {
              addOrReplace(result, tmpItem);
            }
          }
        }
      };
      threadPool.execute(r);
    }
    threadPool.shutdown();
    // Waits in 60-second steps until every task ends. If interrupted, it logs and returns,
    // possibly before all tasks finish, leaving result incomplete.
    try {
      while (!threadPool.awaitTermination(60, TimeUnit.SECONDS));
    } catch (InterruptedException e) {
      log.error("Interrupted!", e);
    }
  }
}
