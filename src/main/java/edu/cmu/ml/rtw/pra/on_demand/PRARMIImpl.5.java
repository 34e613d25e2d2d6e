package edu.cmu.ml.rtw.pra.on_demand;
import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.KbUtility;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.kb.SourceProb;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class PRARMIImpl implements PRARMI {
  private static final Logger log = Logger.getLogger(PRARMIImpl.class);

  // If true, then log.debug messages trace how predictions are unmapped.
  protected static boolean verboseLogging = true;

  // Maps a category to the predicates that may still be applied to concepts of that category.
  protected static HashMap<String, Set<String>> mutexExceptions;

  // Returns, per agent, the strongest justification found at or below 'pred' for the arguments of
  // 'target', and removes the weaker ones from 'result' along the way.
  protected Map<String, SourceProb> filterJSON0AncestrallyRedundantPredictionsHelper(Result2 result, ItemsItem target, String pred) {
    Map<String, SourceProb> best = new HashMap<>();
    // For each descendant, with each predicate, collect predictions with each source.
    for (RTWValue child : KbManipulation.getValue("specializations", KbManipulation.gpe(pred)).iter()) {
      if (!KbUtility.isCategory(child) && !KbUtility.isRelation(child)) {
        continue;
      }
      // Children are handled before this predicate, so its own items are compared against the
      // strongest justifications found anywhere below it.
      Map<String, SourceProb> tmp = filterJSON0AncestrallyRedundantPredictionsHelper(result, target, child.asString());
      if (best == null) {
        best = tmp;
      } else {
        // Get the more likely of each prediction that occurrs in both maps.
        for (String agent : tmp.keySet()) {
          SourceProb tj = tmp.get(agent);
          SourceProb bj = best.get(agent);
          // A later child replaces the stored justification only if it is higher by at least 1e-7.
          // For example, 0.80000005 against a stored 0.8 keeps the stored one.
          if (bj != null && tj.getProb() < bj.getProb() + 0.0000001) {
            continue;
          }
          best.put(agent, tj);
        } // agent
      } // best != null
    } // child

    // Drop the justifications that a more specific predicate already gives at least as strongly
    // for the same arguments.
    List<ItemsItem> finalItems = new ArrayList<>(result.items.size());
    for (ItemsItem item : result.items) {
      if (!item.predicate.equals(pred)) {
        finalItems.add(item);
        continue;
      }
      // Only items with the same argument shape and the same argument values as the target are
      // filtered here.
      if ((target.lit1 == null) ^ (item.lit1 == null)
        || (target.ent1 == null) ^ (item.ent1 == null)
        || (target.lit2 == null) ^ (item.lit2 == null)
        || (target.ent2 == null) ^ (item.ent2 == null)) {
        finalItems.add(item);
        continue;
      }
      if ((item.lit1 != null && !item.lit1.equals(target.lit1))
        || (item.ent1 != null && !item.ent1.equals(target.ent1))
        || (item.lit2 != null && !item.lit2.equals(target.lit2))
        || (item.ent2 != null && !item.ent2.equals(target.ent2))) {
        finalItems.add(item);
        continue;
      }

      List<SourceProb> finalJustifications = new ArrayList<>(item.justifications.size());
      for (SourceProb j : item.justifications) {
        SourceProb bj = best.get(j.getAgent());
        // A justification is dropped when a more specific predicate, or an earlier item of this
        // predicate, gives the same agent a probability at least as high. The 1e-7 margin treats
        // near ties as equal. Kept justifications raise the bar that ancestors are compared
        // against.
        if (bj != null && bj.getProb() > j.getProb() - 0.0000001) {
          continue;
        }
        best.put(j.getAgent(), j);
        finalJustifications.add(j);
      } // item.justifications
      item.justifications = finalJustifications;
      // An item that has lost all its justifications is removed from the result.
      if (item.justifications.size() > 0) {
        finalItems.add(item);
      }
    }
    // Items of other predicates or with other arguments are kept unchanged.
    result.items = finalItems;
    return best;
  }

  // Output argument.
  protected void filterJSON0AncestrallyRedundantPredictions(Result2 result) {
    // Identify the unique combinations of arguments.
    List<ItemsItem> targets = new ArrayList<>();
    for (ItemsItem item : result.items) {
      boolean found = false;
      for (ItemsItem target : targets) {
        // Two items count as the same target when their null pattern matches and every non-null
        // argument is equal. The predicate is ignored.
        if ((target.lit1 == null) ^ (item.lit1 == null)
          || (target.ent1 == null) ^ (item.ent1 == null)
          || (target.lit2 == null) ^ (item.lit2 == null)
          || (target.ent2 == null) ^ (item.ent2 == null)) {
          continue;
        }
        if ((item.lit1 == null || item.lit1.equals(target.lit1))
          && (item.ent1 == null || item.ent1.equals(target.ent1))
          && (item.lit2 == null || item.lit2.equals(target.lit2))
          && (item.ent2 == null || item.ent2.equals(target.ent2))) {
          found = true;
          break;
        }
      }
      if (!found) {
        targets.add(item);
      }
    }

    for (ItemsItem target : targets) {
      // Start from the root of the category or relation hierarchy.
      if (KbUtility.isCategory(target.predicate)) {
        filterJSON0AncestrallyRedundantPredictionsHelper(result, target, "everypromotedthing");
      } else {
        filterJSON0AncestrallyRedundantPredictionsHelper(result, target, "relatedto");
      }
    } // target
  }

  // Returns the highest KI probability found at or below 'pred' for the arguments of 'target',
  // and removes the weaker predictions from 'result' along the way.
  protected double filterJSON0AncestrallyRedundantKIPredictionsHelper(Result2 result, ItemsItem target, String pred) {
    // Starts below any probability, so the first KI justification met counts as better unless a
    // child already returned a value.
    double best = Double.NEGATIVE_INFINITY;
    // For each descendant, with each predicate, collect predictions with each source.
    for (RTWValue child : KbManipulation.getValue("specializations", KbManipulation.gpe(pred)).iter()) {
      if (!KbUtility.isCategory(child) && !KbUtility.isRelation(child)) {
        continue;
      }
      double tmp = filterJSON0AncestrallyRedundantKIPredictionsHelper(result, target, child.asString());
      if (tmp > best) {
        best = tmp;
      }
    } // child

    // Retain those JSON0 with equal arguments and predicate, and a more likely probability
    // than any more-specific result, if any.
    List<ItemsItem> finalItems = new ArrayList<>(result.items.size());
    for (ItemsItem item : result.items) {
      if (!item.predicate.equals(pred)) {
        finalItems.add(item);
        continue;
      }
      if ((target.lit1 == null) ^ (item.lit1 == null)
        || (target.ent1 == null) ^ (item.ent1 == null)
        || (target.lit2 == null) ^ (item.lit2 == null)
        || (target.ent2 == null) ^ (item.ent2 == null)) {
        finalItems.add(item);
        continue;
      }
      if ((item.lit1 != null && !item.lit1.equals(target.lit1))
        || (item.ent1 != null && !item.ent1.equals(target.ent1))
        || (item.lit2 != null && !item.lit2.equals(target.lit2))
        || (item.ent2 != null && !item.ent2.equals(target.ent2))) {
        finalItems.add(item);
        continue;
      }

      // Only the first KI justification of an item counts. The item survives only if that
      // probability is strictly above every KI probability found for more specific predicates and
      // for earlier items of this predicate. An item with no KI justification is dropped whole,
      // and a kept item keeps all its other justifications too.
      boolean better = false;
      List<SourceProb> finalJustifications = new ArrayList<>(item.justifications.size());
      for (SourceProb j : item.justifications) {
        if (!j.getAgent().equals("KI")) {
          continue;
        }
        if (j.getProb() > best) {
          better = true;
          best = j.getProb();
        }
        break;
      } // item.justifications
      if (better) {
        finalItems.add(item);
      }
    } // item
    result.items = finalItems;
    return best;
  }

  // Removes KI predictions that a more specific predicate with the same arguments already
  // predicts at least as strongly.
  protected void filterJSON0AncestrallyRedundantKIPredictions(Result2 result) {
    // Identify unique combinations of arguments.
    List<ItemsItem> targets = new ArrayList<>();
    for (ItemsItem item : result.items) {
      boolean found = false;
      for (ItemsItem target : targets) {
        if ((target.lit1 == null) ^ (item.lit1 == null)
          || (target.ent1 == null) ^ (item.ent1 == null)
          || (target.lit2 == null) ^ (item.lit2 == null)
          || (target.ent2 == null) ^ (item.ent2 == null)) {
          continue;
        }
        if ((item.lit1 == null || item.lit1.equals(target.lit1))
          && (item.ent1 == null || item.ent1.equals(target.ent1))
          && (item.lit2 == null || item.lit2.equals(target.lit2))
          && (item.ent2 == null || item.ent2.equals(target.ent2))) {
          found = true;
          break;
        }
      }
      if (!found) {
        targets.add(item);
      }
    }

    for (ItemsItem target : targets) {
      // Start from the root of the category or relation hierarchy.
      if (KbUtility.isCategory(target.predicate)) {
        filterJSON0AncestrallyRedundantKIPredictionsHelper(result, target, "everypromotedthing");
      } else {
        filterJSON0AncestrallyRedundantKIPredictionsHelper(result, target, "relatedto");
      }
    } // target
  }

  // Maps the predictions in srcResult onto the argument kinds (literal, token or concept) of the
  // query and adds them to dstResult.
  // Input:
  //   forceConcepts
  //     If true, then both arguments are mapped to concepts and the query matches any concept.
  protected void unmapJSON0Predictions(Result2 dstResult, Result2 srcResult, ItemsItem query, boolean forceConcepts) {
    try {
      char arg1 = ' ', arg2 = ' ';
      // query.ent1 must be non-null whenever query.lit1 is null, and "*" as an entity means any
      // concept.
      if (query.lit1 != null) {
        arg1 = 'L';
      } else {
        if (query.ent1.equals("*") || KbUtility.isConceptEntity(query.ent1)) {
          arg1 = 'C';
        } else {
          arg1 = 'T';
        }
      }
      // arg2 stays ' ' when the query has no second argument, and that later marks a category
      // prediction.
      if (query.lit2 != null) {
        arg2 = 'L';
      } else if (query.ent2 != null) {
        if (query.ent2.equals("*") || KbUtility.isConceptEntity(query.ent2)) {
          arg2 = 'C';
        } else {
          arg2 = 'T';
        }
      }
      // This changes the caller's query object, and query.lit1 is left as it was.
      if (forceConcepts) {
        arg1 = 'C';
        query.ent1 = "*";
        if (arg2 != ' ') {
          arg2 = 'C';
          query.ent2 = "*";
        }
      }
      if (verboseLogging) {
        log.debug("UNMAP identifies argument type as '" + arg1 + "' and '" + arg2 + "'");
      }

      // The first pass keeps first arguments that already are concepts; the second pass maps
      // literals and tokens to concepts, checking them against what the first pass added.
      boolean inConceptLoop = true;
      // Two passes over srcResult. In the first pass, a 'C' query keeps only source items whose
      // first argument is already a concept. In the second, literals and tokens are mapped to
      // concepts, so the mutex check sees the concepts the first pass added directly. The literal,
      // token and second-argument mappings run in both passes.
      while (true) {
        for (ItemsItem srcItem : srcResult.items) {
          List<ItemsItem> dstItems1 = new ArrayList<>();

          if (arg1 == 'L') {
            // D. literal
            if (srcItem.lit1 != null) {
              // D.D. literal
              if (!query.lit1.equals("*")) {
                // Use the query's spelling of the literal.
                srcItem.lit1 = query.lit1;
              }
              dstItems1.add(srcItem);
            } else {
              // D.C. entity
              Set<String> lcFilter = new HashSet<>();
              for (String literal : KbUtility.getLiteralStrings(KbManipulation.gpe(srcItem.ent1), null)) {
                // Literals match the query case-insensitively and then take the query's spelling.
                // lcFilter keeps one item per lower-cased literal, so "Paris" and "PARIS" under
                // "*" yield a single item carrying the first spelling seen.
                if (!query.lit1.equals("*") && !literal.equalsIgnoreCase(query.lit1)) {
                  continue;
                }
                if (!query.lit1.equals("*")) {
                  literal = query.lit1;
                }
                if (lcFilter.add(literal.toLowerCase())) {
                  dstItems1.add(new ItemsItem(literal, null, srcItem.predicate, null, null, srcItem.justifications));
                }
              }
            }
          } else if (arg1 == 'T') {
            // D. token
            if (srcItem.lit1 != null) {
              // D.D. literal
              String token = KbUtility.normalizeEntityName(srcItem.lit1);
              // The literal is kept only if its normalized name is an existing entity.
              if (KbManipulation.isEntity(token) && (query.ent1.equals("*") || query.ent1.equals(token))) {
                dstItems1.add(new ItemsItem(null, token, srcItem.predicate, null, null, srcItem.justifications));
              }
            } else if (!KbUtility.isConceptEntity(srcItem.ent1)) {
              // D.C. entity
              if (query.ent1.equals("*") || query.ent1.equals(srcItem.ent1)) {
                dstItems1.add(srcItem);
              }
            } else {
              // D.I. concept
              for (RTWValue token : KbManipulation.getValue("referredToByToken", srcItem.ent1).iter()) {
                if (!query.ent1.equals("*") && !query.ent1.equals(token.asString())) {
                  continue;
                }
                dstItems1.add(new ItemsItem(null, token.asString(), srcItem.predicate, null, null, srcItem.justifications));
              }
            }
          } else if (arg1 == 'C') {
            // D. concept
            // For category predictions, skip concepts that already belong to a category whose
            // mutex exceptions do not include the predicate.
            boolean isCategory = arg2 == ' ';

            if (srcItem.lit1 != null) {
              // D.D. literal
              if (!inConceptLoop) {
                String token = KbUtility.normalizeEntityName(srcItem.lit1);
                if (KbManipulation.isEntity(token)) {
                  for (RTWValue concept : KbManipulation.getValue("refersToConcept", KbManipulation.gpe(token)).iter()) {
                    if (!query.ent1.equals("*") && !query.ent1.equals(concept.asString())) {
                      continue;
                    }
                    boolean skipThis = false;
                    if (isCategory) {
                      for (ItemsItem dr : dstResult.items) {
                        if (!concept.asString().equals(dr.ent1) || !KbUtility.isCategory(dr.predicate)) {
                          continue;
                        }
                        // Every category met here must have an entry in mutexExceptions. A concept
                        // is skipped as soon as one category it already has, either in dstResult
                        // or among its candidate generalizations, does not list this predicate as
                        // an exception.
                        skipThis = !mutexExceptions.get(dr.predicate).contains(srcItem.predicate);
                        if (skipThis) {
                          break;
                        }
                      } // dr
                      if (!skipThis) {
                        for (RTWValue cat : KbManipulation.getCandidateValues(concept, "generalizations").iter()) {
                          if (!KbUtility.isCategory(cat)) {
                            continue;
                          }
                          skipThis = !mutexExceptions.get(cat.asString()).contains(srcItem.predicate);
                          if (skipThis) {
                            break;
                          }
                        } // cat
                      }
                    } // isCategory
                    if (!skipThis) {
                      dstItems1.add(new ItemsItem(null, concept.asString(), srcItem.predicate, null, null, srcItem.justifications));
                    }
                  }
                }
              }
            } else if (!KbUtility.isConceptEntity(srcItem.ent1)) {
              // D.C. entity
              if (!inConceptLoop) {
                for (RTWValue concept : KbManipulation.getValue("refersToConcept", KbManipulation.gpe(srcItem.ent1)).iter()) {
                  if (!query.ent1.equals("*") && !query.ent1.equals(concept.asString())) {
                    continue;
                  }
                  boolean skipThis = false;
                  if (isCategory) {
                    for (ItemsItem dr : dstResult.items) {
                      if (!concept.asString().equals(dr.ent1) || !KbUtility.isCategory(dr.predicate)) {
                        continue;
                      }
                      skipThis = !mutexExceptions.get(dr.predicate).contains(srcItem.predicate);
                      if (skipThis) {
                        break;
                      }
                    } // dr
                    if (!skipThis) {
                      for (RTWValue cat : KbManipulation.getCandidateValues(concept, "generalizations").iter()) {
                        if (!KbUtility.isCategory(cat)) {
                          continue;
                        }
                        skipThis = !mutexExceptions.get(cat.asString()).contains(srcItem.predicate);
                        if (skipThis) {
                          break;
                        }
                      } // cat
                    }
                  } // isCategory
                  if (!skipThis) {
                    dstItems1.add(new ItemsItem(null, concept.asString(), srcItem.predicate, null, null, srcItem.justifications));
                  }
                }
              }
            } else {
              // D.I. concept
              if (inConceptLoop && (query.ent1.equals("*") || query.ent1.equals(srcItem.ent1))) {
                dstItems1.add(srcItem);
              }
            }
          } //-- arg1 type

          // Do the same for the second argument, if any.
          List<ItemsItem> dstItems2 = new ArrayList<>();
          if (arg2 != ' ') {
            if (arg2 == 'L') {
              // D. literal
              if (srcItem.lit2 != null) {
                // D.D. literal
                if (!query.lit2.equals("*")) {
                  // Use the query's spelling of the literal.
                  srcItem.lit2 = query.lit2;
                }
                dstItems2.add(srcItem);
              } else {
                // D.C. entity
                Set<String> lcFilter = new HashSet<>();
                for (String literal : KbUtility.getLiteralStrings(KbManipulation.gpe(srcItem.ent2), null)) {
                  if (!query.lit2.equals("*") && !literal.equalsIgnoreCase(query.lit2)) {
                    continue;
                  }
                  if (!query.lit2.equals("*")) {
                    literal = query.lit2;
                  }
                  if (lcFilter.add(literal.toLowerCase())) {
                    dstItems2.add(new ItemsItem(null, null, srcItem.predicate, literal, null, srcItem.justifications));
                  }
                }
              }
            } else if (arg2 == 'T') {
              // D. token
              if (srcItem.lit2 != null) {
                // D.D. literal
                String token = KbUtility.normalizeEntityName(srcItem.lit2);
                if (KbManipulation.isEntity(token) && (query.ent2.equals("*") || query.ent2.equals(token))) {
                  dstItems2.add(new ItemsItem(null, null, srcItem.predicate, null, token, srcItem.justifications));
                }
              } else if (!KbUtility.isConceptEntity(srcItem.ent2)) {
                // D.C. entity
                if (query.ent2.equals("*") || query.ent2.equals(srcItem.ent2)) {
                  dstItems2.add(srcItem);
                }
              } else {
                // D.I. concept
                for (RTWValue token : KbManipulation.getValue("referredToByToken", srcItem.ent2).iter()) {
                  if (!query.ent2.equals("*") && !query.ent2.equals(token.asString())) {
                    continue;
                  }
                  dstItems2.add(new ItemsItem(null, null, srcItem.predicate, null, token.asString(), srcItem.justifications));
                }
              }
            } else if (arg2 == 'C') {
              // D. concept
              if (srcItem.lit2 != null) {
                // D.D. literal
                String token = KbUtility.normalizeEntityName(srcItem.lit2);
                if (KbManipulation.isEntity(token)) {
                  for (RTWValue concept : KbManipulation.getValue("refersToConcept", KbManipulation.gpe(token)).iter()) {
                    if (!query.ent2.equals("*") && !query.ent2.equals(concept.asString())) {
                      continue;
                    }
                    dstItems2.add(new ItemsItem(null, null, srcItem.predicate, null, concept.asString(), srcItem.justifications));
                  }
                }
              } else if (!KbUtility.isConceptEntity(srcItem.ent2)) {
                // D.C. entity
                for (RTWValue concept : KbManipulation.getValue("refersToConcept", KbManipulation.gpe(srcItem.ent2)).iter()) {
                  if (!query.ent2.equals("*") && !query.ent2.equals(concept.asString())) {
                    continue;
                  }
                  dstItems2.add(new ItemsItem(null, null, srcItem.predicate, null, concept.asString(), srcItem.justifications));
                }
              } else {
                // D.I. concept
                if (query.ent2.equals("*") || query.ent2.equals(srcItem.ent2)) {
                  dstItems2.add(srcItem);
                }
              }
            }
          } //-- arg2 type

          // Generate a result tuple from each pair of dstItems.
          List<ItemsItem> dstItems;
          // Category predictions have no second argument, so the first-argument matches are the
          // whole result.
          if (arg2 == ' ') {
            dstItems = dstItems1;
          } else {
            // A source item with no match on either side yields nothing.
            if (dstItems1.size() == 0 || (arg2 != ' ' && dstItems2.size() == 0)) {
              continue;
            }
            // With one match on a side, the other side's items are reused and stamped with its
            // arguments instead of building new pairs. These items may be srcItem itself, which is
            // then changed. For example, 1 first match and 3 second matches give 3 items, while 2
            // and 3 give 6 new items below.
            if (dstItems1.size() == 1) {
              ItemsItem item1 = dstItems1.get(0);
              for (ItemsItem item2 : dstItems2) {
                item2.lit1 = item1.lit1;
                item2.ent1 = item1.ent1;
              }
              dstItems = dstItems2;
            } else if (dstItems2.size() == 1) {
              ItemsItem item2 = dstItems2.get(0);
              for (ItemsItem item1 : dstItems1) {
                item1.lit2 = item2.lit2;
                item1.ent2 = item2.ent2;
              }
              dstItems = dstItems1;
            } else {
              dstItems = new ArrayList<>(dstItems1.size() * dstItems2.size());
              for (ItemsItem item1 : dstItems1) {
                for (ItemsItem item2 : dstItems2) {
                  ItemsItem dstItem = new ItemsItem();
                  dstItem.lit1 = item1.lit1;
                  dstItem.ent1 = item1.ent1;
                  dstItem.lit2 = item2.lit2;
                  dstItem.ent2 = item2.ent2;
                  dstItem.predicate = srcItem.predicate;
                  // All the pairs share srcItem's justifications list object.
                  dstItem.justifications = srcItem.justifications;
                  dstItems.add(dstItem);
                }
              }
            } //if dstItems2   
          }
          if (verboseLogging) {
            log.debug("UNMAPed from " + srcItem + " to " + dstItems);
          }
          for (ItemsItem dstItem : dstItems) {
            // Results repeated across source items or across the two passes go through
            // addOrReplace.
            addOrReplace(dstResult, dstItem);
          }
        } //-- srcItem
        if (inConceptLoop) {
          inConceptLoop = false;
        } else {
          break;
        }
      } //-- inConceptLoop
    } catch (Exception e) {
      // Any failure, such as a null query.ent1, is rethrown with the query and the flag attached.
      // Items already added to dstResult stay there.
      throw new RuntimeException("unmapJSON0Predictions(<dst>, <src>, " + query + ", " + forceConcepts + ")", e);
    }
  }

  // Adds the predictions of the given agent for the mapped instance to 'result'.
  protected void addJSON0PredictionsARA(Result2 result,  MappedInstance mi, int maxResults, boolean constraintFilter, boolean noThresh, int timeHint, String agent, String kb, int minIter) {
    try {
      // OCMC predictions are never added.
      if (agent.equals("OCMC")) {
        // Nothing is added for OCMC.
      } else if (agent.equals("OE")) {
        addCachedJSON0Predictions(result, mi, maxResults, constraintFilter, noThresh, timeHint, agent, kb, minIter);
      } else if (agent.equals("KB") || agent.equals("CKB") || agent.equals("OPRA") || agent.equals("ORWR") || agent.equals("OPRA2")) {
        MappedInstance mi2 = new MappedInstance(mi);
        mi2.predicate = mi.predicate;
        Result2 tmpResult = new Result2();
        addJSON0PredictionsAR_(tmpResult, mi2, maxResults, constraintFilter, noThresh, timeHint, agent, kb, minIter);
        // Keep only the predictions whose second argument matches the instance, and merge their
        // justifications into the matching assertions of 'result'.
        for (ItemsItem item : tmpResult.items) {
          if (item.ent2 == null) {
            continue;
          }
          // Only predictions whose second argument is an entity reach this test. Their
          // justifications are merged into the assertion already in 'result' for this agent, and
          // they are dropped if there is none.
          RTWValue ent2 = KbManipulation.gpe(item.ent2);
          if (mi.con2.contains(ent2)
            || mi.tok2.contains(ent2)
            || mi.lit2.contains(item.lit2)) {
            Collection<SourceProb> justifications = result.getJustificationsByAssertion(item, agent);
            if (justifications != null) {
              justifications.addAll(item.justifications);
            }
          }
        }
      } else {
        // This is caught and wrapped again below, with the instance and kb attached.
        throw new RuntimeException("Unrecognized agent \"" + agent + "\"");
      }
    } catch (Exception e) {
      throw new RuntimeException("addJSON0PredictionsARA(" + mi + ", " + agent + ", " + kb + ")", e);
    }
  }

}
