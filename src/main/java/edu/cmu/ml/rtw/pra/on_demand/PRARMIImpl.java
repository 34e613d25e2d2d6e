package edu.cmu.ml.rtw.pra.on_demand;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import edu.cmu.lti.algorithm.container.MapID;
import edu.cmu.lti.algorithm.container.VectorI;
import edu.cmu.lti.algorithm.container.VectorS;
import edu.cmu.ml.rtw.kb.AbstractSourceProb;
import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.KbUtility;
import edu.cmu.ml.rtw.kb.RTWArrayListValue;
import edu.cmu.ml.rtw.kb.RTWListValue;
import edu.cmu.ml.rtw.kb.RTWLocation;
import edu.cmu.ml.rtw.kb.RTWStringValue;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.kb.SourceProb;
import edu.cmu.ml.rtw.mbl.ScoringFunction;
import edu.cmu.ml.rtw.mbl.ScoringFunctionFactory;
import edu.cmu.ml.rtw.morph.CMC3;
import edu.cmu.ml.rtw.openeval.OpenEvalUtil;
import edu.cmu.ml.rtw.shantytoy.Instance;
import edu.cmu.ml.rtw.shantytoy.SimpleInstance;
import edu.cmu.ml.rtw.util.FasterLRUCache;
import edu.cmu.ml.rtw.util.KeyValueRanking;
import edu.cmu.ml.rtw.util.Pair;
import edu.cmu.ml.rtw.util.Properties;
import edu.cmu.ml.rtw.util.Timer;
import edu.cmu.ml.rtw.util.files.FileUtility;
import edu.cmu.ml.rtw.util.processexec.QuickProcessExecutor;
import edu.cmu.pra.fori.FORIModel;
import edu.cmu.pra.fori.FORIQuery;
import edu.cmu.pra.graph.Graph;
import edu.cmu.pra.model.ModelPathRank;
import edu.cmu.pra.model.PRAModel;
import edu.cmu.pra.model.Query;
import edu.cmu.pra.model.RWRModel;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URLEncoder;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Implementation of {@link PRARMI}.
 */
public class PRARMIImpl implements PRARMI {

  private static final Logger log =
    Logger.getLogger(PRARMIImpl.class);

  /**
   * Set by initStatics from ScoringFunctionFactory and read only by addJSON0KIPredictions, so KI
   * scoring needs initStatics to have run first.
   */
  protected static ScoringFunction scoringFunction = null;

  /**
   * A query with each argument expanded into three parallel views: concept entities (con), token
   * entities (tok) and literal strings (lit). A null con2 marks a category query;
   * getMappedInstance leaves all arg2 fields null in that case. Instances serve as keys of the
   * per-agent result caches, which is why equals and hashCode compare the collections by value.
   */
  protected static class MappedInstance {
    public Collection<RTWValue> con1;
    public Collection<RTWValue> tok1;
    public Collection<String> lit1;

    public Collection<RTWValue> con2;
    public Collection<RTWValue> tok2;
    public Collection<String> lit2;

    public RTWValue predicate;

    public MappedInstance() {}

    /**
     * Shallow copy: the new instance points at the same collections, so callers may reassign
     * fields on the copy (as the ancestry and inverse helpers do with predicate and the argument
     * lists) without touching the original, but adding to a shared collection would show in both.
     */
    public MappedInstance(MappedInstance mi) {
      con1 = mi.con1;
      tok1 = mi.tok1;
      lit1 = mi.lit1;
      predicate = mi.predicate;
      con2 = mi.con2;
      tok2 = mi.tok2;
      lit2 = mi.lit2;
    }

    @Override
    public int hashCode() {
      // Sums the three arg1 collection hashes, multiplies by the predicate hash, then adds the
      // arg2 sums when an arg2 exists; int overflow simply wraps around.
      int code = 0;
      // this assumes con1, tok1, and lit1 are non-null
      code += con1.hashCode() + tok1.hashCode() + lit1.hashCode();
      code *= predicate.hashCode();
      if (con2 != null) {
        code += con2.hashCode() + tok2.hashCode() + lit2.hashCode();
      }
      return code;
    }

    @Override
    public boolean equals(Object obj) {
      if (obj == this) return true;
      if (obj == null) return false;
      if (!(obj instanceof MappedInstance)) return false;
      MappedInstance o = (MappedInstance) obj;

      // this assumes con1, tok1, and lit1 are non-null
      if (!predicate.equals(o.predicate)) return false;
      if (!con1.equals(o.con1)) return false;
      if (!tok1.equals(o.tok1)) return false;
      if (!lit1.equals(o.lit1)) return false;
      // With no arg2 on this side, the arg2 fields are not compared at all.
      if (con2 == null) return true;
      if (!con2.equals(o.con2)) return false;
      if (!tok2.equals(o.tok2)) return false;
      if (!lit2.equals(o.lit2)) return false;
      return true;
    }

    @Override
    public String toString() {
      // Builds the text used in log lines and exception messages, for example "pred(c1=[x] t1=[y]
      // l1=[z], c2=[...] t2=[...] l2=[...])"; null parts print as "(null)" and the whole arg2
      // block is left out when con2 is null.
      StringBuilder sb = new StringBuilder();
      if (predicate != null) {
        sb.append(predicate.asString());
      } else {
        sb.append("(null)");
      }
      sb.append("(c1=");
      if (con1 != null) {
        sb.append(con1.toString());
      } else {
        sb.append("(null)");
      }
      sb.append(" t1=");
      if (tok1 != null) {
        sb.append(tok1.toString());
      } else {
        sb.append("(null)");
      }
      sb.append(" l1=");
      if (lit1 != null) {
        sb.append(lit1.toString());
      } else {
        sb.append("(null)");
      }
      if (con2 != null) {
        sb.append(", c2=");
        if (con2 != null) {
          sb.append(con2.toString());
        } else {
          sb.append("(null)");
        }
        sb.append(" t2=");
        if (tok2 != null) {
          sb.append(tok2.toString());
        } else {
          sb.append("(null)");
        }
        sb.append(" l2=");
        if (lit2 != null) {
          sb.append(lit2.toString());
        } else {
          sb.append("(null)");
        }
      }
      sb.append(")");
      return sb.toString();
    }

    /**
     * Marks arg1 as "*" in all three views; con1 and tok1 become the same list object.
     * addJSON0Predictions detects an arg1 wildcard only by lit1 containing "*", so lit1 must be
     * set here too.
     */
    public void setArg1Wildcard() {
      con1 = new ArrayList<RTWValue>(1);
      con1.add(new RTWStringValue("*"));
      tok1 = con1;
      lit1 = new ArrayList<String>(1);
      lit1.add("*");
    }

    /**
     * Same as setArg1Wildcard for arg2; addJSON0Predictions tests lit2 for "*" to choose the
     * handlers for an open arg2.
     */
    public void setArg2Wildcard() {
      con2 = new ArrayList<RTWValue>(1);
      con2.add(new RTWStringValue("*"));
      tok2 = con2;
      lit2 = new ArrayList<String>(1);
      lit2.add("*");
    }
  }

  /**
   * Per-thread outer cache: the key is the option string built in addCachedJSON0Predictions, the
   * value an inner cache from MappedInstance to a Result2. Because it is a ThreadLocal, results
   * cached by one thread are never seen by another, and threads created fresh for a call start
   * with an empty map.
   */
  protected ThreadLocal<FasterLRUCache<String, FasterLRUCache<MappedInstance, Result2>>> resultCacheMap =
      new ThreadLocal<FasterLRUCache<String, FasterLRUCache<MappedInstance, Result2>>>() {
        // Runs once per thread, on that thread's first get; the outer cache is created with size
        // argument 15.
        @Override protected synchronized FasterLRUCache<String, FasterLRUCache<MappedInstance, Result2>> initialValue() {
          return new FasterLRUCache<String, FasterLRUCache<MappedInstance, Result2>>(15);
        }
      };
  /**
   * Size argument given to each inner per-option cache when addCachedJSON0Predictions first
   * creates it.
   */
  static final int resultCacheMapSize = 2000;

  /**
   * Timestamp put on every justification this class creates. As a ThreadLocal it is formatted on a
   * thread's first get and then reused, so all justifications made by one thread carry that first
   * time for the whole life of the thread.
   */
  protected ThreadLocal<String> dateString =
    new ThreadLocal<String>() {
      @Override protected synchronized String initialValue() {
        return new SimpleDateFormat("yyyy/MM/dd-HH:mm:ss").format(new Date());
      }
    };

  // Builds and adds to "result" the entity map over all the entities that occurred in
  // "result.items".
  protected void buildEntMap(Result2 result) {
    // A set, so an entity named by several items, or by both an entity field and a normalized
    // literal, gets a single entMap entry.
    Set<RTWValue> entities = new HashSet<RTWValue>();
    for (ItemsItem item : result.items) {
      if (item.ent1 != null) {
        entities.add(KbManipulation.gpe(item.ent1));
      }
      if (item.ent2 != null) {
        entities.add(KbManipulation.gpe(item.ent2));
      }
      // A literal only contributes when its normalized form is an existing entity; other literals
      // add nothing to the map.
      if (item.lit1 != null) {
        String normalized = KbUtility.normalizeEntityName(item.lit1);
        if (KbManipulation.isEntity(normalized)) {
          entities.add(KbManipulation.gpe(normalized));
        }
      }
      if (item.lit2 != null) {
        String normalized = KbUtility.normalizeEntityName(item.lit2);
        if (KbManipulation.isEntity(normalized)) {
          entities.add(KbManipulation.gpe(normalized));
        }
      }
    }
    for (RTWValue entity : entities) {
      EntMapItem e = new EntMapItem();
      e.entity = entity.asString();
      // Concept entities list the tokens that refer to them, token entities list the concepts they
      // refer to; only one of the two lists is built for each entity.
      if (KbUtility.isConceptEntity(entity)) {
        e.referredToByToken = new ArrayList<String>();
        for (RTWValue token : KbManipulation.getValue("referredToByToken", entity).iter()) {
          e.referredToByToken.add(token.asString());
        }
      } else {
        e.refersToConcept = new ArrayList<String>();
        for (RTWValue token : KbManipulation.getValue("refersToConcept", entity).iter()) {
          e.refersToConcept.add(token.asString());
        }
      }
      // Every literal string of the entity, with no relation given, copied into a new list.
      e.literalString = new ArrayList<String>(KbUtility.getLiteralStrings(entity, null));
      result.entMap.add(e);
    }
  }

  // Filters "result" according to KI constraints when 'constraintFilter' is set, and then
  // adds to each remaining item a prediction based on the knowledge integration (KI) score
  // of its justifications.
  protected void addJSON0KIPredictions(Result2 result, MappedInstance mi, int maxResults,
                                       boolean constraintFilter, int timeHint, String kb) {
    // One Decision object is passed to getDecision for every item in turn; its probability and
    // comment are read right after each call, before the next item reuses it.
    ScoringFunction.Decision decision = new ScoringFunction.Decision();
    // kept items are collected into a new list
    List<ItemsItem> finalItems = new ArrayList<ItemsItem>(result.items.size());
    // Each item goes through an optional constraint check, then gets one appended KI
    // justification; items that fail the check are left out of the final list.
    for (ItemsItem item : result.items) {
      {
        // include only instances satisfying domain and range constraints
        boolean doFilter = constraintFilter;

        // arg1 given only as a literal: skip the constraint check
        if (doFilter && item.ent1 == null) {
          doFilter = false;
        }

        // arg2 given as a literal: skip the constraint check
        if (doFilter && item.lit2 != null) {
          doFilter = false;
        }

        // arg1 is not a concept entity: skip the constraint check
        if (doFilter && !KbUtility.isConceptEntity(item.ent1)) {
          doFilter = false;
        }

        // arg2 is not a concept entity: skip the constraint check
        if (doFilter && (item.ent2 != null) && !KbUtility.isConceptEntity(item.ent2)) {
          doFilter = false;
        }

        // filter any instances violating domain/range/misc constraints
        if (doFilter) {
          // Both ent1 and the predicate become KB values; the item's predicate is read as a token
          // predicate whose conceptCategory or conceptRelation slot gives the concept predicate
          // checked below.
          RTWValue con1 = KbManipulation.gpe(item.ent1);
          RTWValue tokenPredicate = KbManipulation.gpe(item.predicate);

          if (item.ent2 == null) {
            // Categories: a non-null answer from the known-negatives check means con1 conflicts
            // with the category, and the item is dropped.
            RTWValue predicate = KbManipulation.getValue("conceptCategory", tokenPredicate).needScalar();
            if (KbUtility.checkCategoryInstanceWithKnownNegatives(con1, predicate, true, false, true) != null) {
              continue;
            }
          } else {
            // concept relation between concept entities

            RTWValue predicate = KbManipulation.getValue("conceptRelation", tokenPredicate).needScalar();
            RTWValue con2 = KbManipulation.gpe(item.ent2);

            RTWValue domain = KbManipulation.getValue("domain", predicate).needScalar();
            RTWValue range = KbManipulation.getValue("range", predicate).needScalar();
            // Relations: the item is dropped when con1 is outside the domain, con2 outside the
            // range, a misc relation constraint is violated, or the pair matches a known negative;
            // the checks short-circuit in that order.
            if (    !KbUtility.isValueCandidateInDomain(con1, domain)
                 || !KbUtility.isValueCandidateInRange(con2, range)
                 || (KbUtility.checkMiscRelationConstraints(con1, predicate, con2) != null)
                 || (KbUtility.checkRelationInstanceWithKnownNegatives(predicate, con1, con2, true, false, true) != null) ) {
              continue;
            }
          }
        }
      }

      // The decision is made from the item's justifications alone; the three NO_THEO_VALUE
      // arguments leave out entity and predicate context.
      scoringFunction.getDecision(decision,
                                  KbManipulation.NO_THEO_VALUE,
                                  KbManipulation.NO_THEO_VALUE,
                                  KbManipulation.NO_THEO_VALUE,
                                  item.justifications);

      // remove ()'s from decision comment
      String comment = decision.comment.replace("()", "");

      // The KI justification is appended after scoring, so it is not among the inputs of its own
      // score. It has iteration -1, agent "KI" and type PROMOTER; the KI redundancy filter later
      // looks for exactly that agent name.
      item.justifications.add(
        new AbstractSourceProb(decision.probability,
                               -1,
                               dateString.get(),
                               "KI",
                               SourceProb.AgentType.PROMOTER,
                               comment,
                               -1   // not applicable
                               )
      );
      finalItems.add(item);
    }
    // Replacing the list, rather than removing in place, is how filtered-out items disappear from
    // the result.
    result.items = finalItems;
  }

  /**
   * On success con1, tok1, lit1 and predicate are always set, and the arg2 fields stay null only
   * when neither lit2 nor ent2 is given. Any rule violation or KB failure is rethrown wrapped with
   * "getMappedItem(...)" and the item.
   */
  protected MappedInstance getMappedInstance(ItemsItem item) {
    try {
      // Arg1 and Arg2 can each be given as an entity, a literal string, or a wildcard; the
      // predicate as a concept or token category or relation, or a wildcard.  Entity names
      // must be in canonical form (lower case, without spaces).

      MappedInstance mi = new MappedInstance();

      // fill in arg1 fields; constraint: arg1 must be defined
      if (item.lit1 == null) {
        // Only reached when no literal is given, so arg1 must come either as a literal or as an
        // entity; a literal takes precedence when both are set.
        if (item.ent1 == null) {
          throw new RuntimeException("Arg1 missing");
        }
        if (item.ent1.equals("*")) {
          mi.setArg1Wildcard();
        } else {
          // check for legitimate entity name
          if (!item.ent1.toLowerCase().equals(item.ent1) || item.ent1.contains(" ")) {
            throw new RuntimeException("\"" + item.ent1 + "\" is not a legitimate entity name");
          }
          RTWValue entity = KbManipulation.gpe(item.ent1);
          // A concept entity becomes the single con1 value and its referredToByToken tokens fill
          // tok1; any other entity is treated as a token, with its refersToConcept values filling
          // con1.
          if (KbUtility.isConceptEntity(entity)) {
            mi.con1 = new ArrayList<RTWValue>(1);
            mi.con1.add(entity);
            mi.tok1 = new ArrayList<RTWValue>();
            for (RTWValue token : KbManipulation.getValue("referredToByToken", entity).iter()) {
              mi.tok1.add(token);
            }
          } else {
            mi.tok1 = new ArrayList<RTWValue>(1);
            mi.tok1.add(entity);
            mi.con1 = new ArrayList<RTWValue>();
            for (RTWValue concept : KbManipulation.getValue("refersToConcept", entity).iter()) {
              mi.con1.add(concept);
            }
          }
          // All literal strings of the entity, with no relation filter.
          mi.lit1 = KbUtility.getLiteralStrings(entity, null);
        }
      } else {
        if (item.lit1.equals("*")) {
          mi.setArg1Wildcard();
        } else {
          String literal = item.lit1;
          mi.lit1 = new ArrayList<String>(1);
          mi.lit1.add(literal);

          // normalize to allow case-insensitive matching
          String tokenName = KbUtility.normalizeEntityName(literal);
          // A literal that names no entity gets immutable empty con1 and tok1 lists, so
          // concept-based agents find nothing to iterate for it while literal-based agents still
          // use lit1.
          if (!KbManipulation.isEntity(tokenName)) {
            mi.con1 = Collections.emptyList();
            mi.tok1 = Collections.emptyList();
          } else {
            RTWValue token = KbManipulation.gpe(tokenName);

            mi.tok1 = new ArrayList<RTWValue>(1);
            mi.tok1.add(token);

            mi.con1 = new ArrayList<RTWValue>();
            for (RTWValue concept : KbManipulation.getValue("refersToConcept", token).iter()) {
              mi.con1.add(concept);
            }
          }
        }
      }

      // fill in predicate fields; constraint: predicate must be defined
      Boolean isCategory = null;
      if (item.predicate == null) {
        throw new RuntimeException("Predicate missing");
      }
      if (item.predicate.equals("*")) {
        mi.predicate = new RTWStringValue("*");
      } else {
        // The predicate kind decides both isCategory and the stored predicate: concept forms are
        // replaced by the value of their conceptcategory or conceptrelation slot, token forms are
        // kept as given, and anything else is rejected.
        RTWValue pred = KbManipulation.gpe(item.predicate);
        if (KbUtility.isConceptCategory(pred)) {
          isCategory = true;
          mi.predicate = KbManipulation.getValue("conceptcategory", pred).needScalar();
        } else if (KbUtility.isTokenCategory(pred)) {
          isCategory = true;
          mi.predicate = pred;
        } else if (KbUtility.isConceptRelation(pred)) {
          isCategory = false;
          mi.predicate = KbManipulation.getValue("conceptrelation", pred).needScalar();
        } else if (KbUtility.isTokenRelation(pred)) {
          isCategory = false;
          mi.predicate = pred;
        } else {
          throw new RuntimeException("Unrecognized predicate \"" + item.predicate + "\"");
        }
      }

      // fill in arg2 fields; constraint: if predicate is defined as a category, then
      // arg2 must not be defined
      if (item.lit2 == null) {
        if (item.ent2 == null) {
          // A relation predicate with neither lit2 nor ent2 is an error; with a "*" predicate or a
          // category, a missing arg2 just leaves the arg2 fields null.
          if ((isCategory != null) && !isCategory) {
            throw new RuntimeException("Predicate given is a relation, but Arg2 is missing");
          }
        } else {
          if (item.ent2.equals("*")) {
            mi.setArg2Wildcard();
          } else {
            RTWValue entity = KbManipulation.gpe(item.ent2);
            // check for legitimate entity name
            if (!KbUtility.normalizeEntityName(item.ent2).equals(item.ent2)) {
              throw new RuntimeException("\"" + item.ent2 + "\" is not a legitimate entity name");
            }
            // Same concept or token split as for arg1, filling con2 and tok2.
            if (KbUtility.isConceptEntity(entity)) {
              mi.con2 = new ArrayList<RTWValue>(2);
              mi.con2.add(entity);
              mi.tok2 = new ArrayList<RTWValue>();
              for (RTWValue token : KbManipulation.getValue("referredToByToken", entity).iter()) {
                mi.tok2.add(token);
              }
            } else {
              mi.tok2 = new ArrayList<RTWValue>(2);
              mi.tok2.add(entity);
              mi.con2 = new ArrayList<RTWValue>();
              for (RTWValue concept : KbManipulation.getValue("refersToConcept", entity).iter()) {
                mi.con2.add(concept);
              }
            }
            mi.lit2 = KbUtility.getLiteralStrings(entity, null);
          }
        }
      } else {
        if (item.lit2.equals("*")) {
          mi.setArg2Wildcard();
        } else {
          String literal = item.lit2;
          mi.lit2 = new ArrayList<String>(2);
          mi.lit2.add(literal);

          // normalize to allow case-insensitive matching
          String tokenName = KbUtility.normalizeEntityName(literal);
          // As for arg1, an unknown literal yields immutable empty con2 and tok2 lists.
          if (!KbManipulation.isEntity(tokenName)) {
            mi.con2 = Collections.emptyList();
            mi.tok2 = Collections.emptyList();
          } else {
            RTWValue token = KbManipulation.gpe(tokenName);

            mi.tok2 = new ArrayList<RTWValue>(2);
            mi.tok2.add(token);

            mi.con2 = new ArrayList<RTWValue>();
            for (RTWValue concept : KbManipulation.getValue("refersToConcept", token).iter()) {
              mi.con2.add(concept);
            }
          }
        }
      }
      // Category predicates must come without any arg2, whether given as a literal, an entity or
      // "*".
      if (isCategory != null && isCategory && (item.lit2 != null || item.ent2 != null)) {
        throw new RuntimeException("Predicate given is a category, but an Arg2 was given");
      }

      return mi;
    } catch (Exception e) {
      // Also wraps the explicit messages above, so getJSON0, which joins the messages of the whole
      // cause chain, reports both this context and the original reason.
      throw new RuntimeException("getMappedItem(" + item + ")", e);
    }
  }

  // Converts a result obtained from a relation query with Arg1 and Arg2 switched, back
  // to the form that is appropriate to the actual query.
  protected void flipRelations(Result2 result) {
    // Each item (a, p, b) becomes (b, inverse(p), a). Calling it twice restores the argument order
    // and maps the predicate to the inverse of its inverse; addJSON0Predictions_RA and
    // addJSON0Predictions__A call it in pairs around a handler.
    for (ItemsItem item : result.items) {
      String oldLit1 = item.lit1;
      String oldEnt1 = item.ent1;
      item.lit1 = item.lit2;
      item.ent1 = item.ent2;
      item.lit2 = oldLit1;
      item.ent2 = oldEnt1;

      // Also flip direction of relation to its inverse
      RTWValue inverse = KbManipulation.getValue("inverse", KbManipulation.gpe(item.predicate)).needScalar();
      item.predicate = inverse.asString();
    }
  }

  // Adds to the matching justifications in 'result' the promoted KB scores of the
  // relation values for the given mapped instance
  protected void addJSON0RelationPredictionsKB(Result2 result, MappedInstance mi, int maxResults,
                                               boolean constraintFilter, boolean noThresh, int timeHint,
                                               String agent, String kb, int minIter) {
    // mi.predicate must have a scalar conceptrelation slot; that concept relation is the slot read
    // on each con1.
    RTWValue conceptRelation = KbManipulation.getValue("conceptrelation", mi.predicate).needScalar();
    // Every concept in con1 is looked up; for a literal query with no matching entity, con1 is
    // empty and nothing is added.
    for (RTWValue con1 : mi.con1) {
      RTWLocation loc = KbManipulation.getValue(conceptRelation, con1);
      // Iterates the promoted values stored for con1 under the concept relation.
      for (RTWValue con2 : loc.iter()) {
        // The assertion is addressed in the query's relation form (mi.predicate) with con1 and
        // con2 as entity arguments; a null return skips this value.
        Collection<SourceProb> justifications =
            result.getJustificationsByAssertion(con1.asString(), null, mi.predicate.asString(), con2.asString(),
                                        null, agent);
        if (justifications == null) continue;
        RTWValue inverse = KbManipulation.getValue("inverse", conceptRelation).needScalar();
        boolean maintainInverse =
            KbManipulation.getValue("maintainInverse", conceptRelation).intoScalar().equals("true");
        SourceProb sp = null;
        boolean inverseSP = false;
        // when the inverse is not maintained, read the source from the inverse relation's entry
        if (!maintainInverse && !conceptRelation.equals(inverse)) {
          inverseSP = true;
          RTWLocation iloc = KbManipulation.getLoc(con2, inverse);
          sp = KbManipulation.getPromoterSourceProb(iloc, con1);
        } else {
          // A relation that is its own inverse, or whose inverse is maintained, keeps the promoter
          // score on con1's own entry for con2.
          sp = KbManipulation.getPromoterSourceProb(loc, con2);
        }
        // A value without a retrievable promoter SourceProb is logged and skipped rather than
        // failing the query.
        if (sp == null) {
          log.warn("Failed to retrieve SourceProb for " + loc + " " + con2 + " using inverseSP=" + inverseSP);
          continue;
        }
        // A negative minIter turns this filter off; with minIter 3, a value promoted at iteration
        // 2 is skipped and one from iteration 3 is kept.
        if ((minIter >= 0) && (sp.getIteration() < minIter)) {
          continue;
        }
        String comment = sp.getComment();
        // The suffix records that the score came from the inverse relation's entry.
        if (inverseSP) { comment += "-inverse"; }
        // The copy keeps the stored agent and type, so the justification carries the original
        // promoter's agent name, not "KB".
        justifications.add(
          new AbstractSourceProb(
            sp.getProb(),
            sp.getIteration(),
            sp.getDateString(),
            sp.getAgent(),
            sp.getAgentType(),
            comment,
            sp.getUpdateIteration()
          )
        );
      }
    }
  }

  // Adds to the matching justifications in 'result' the EVIDENCE scores of the candidate
  // relation values for the given mapped instance
  protected void addJSON0RelationPredictionsCKB(Result2 result, MappedInstance mi, int maxResults,
                                                boolean constraintFilter, boolean noThresh, int timeHint,
                                                String agent, String kb, int minIter) {
    // The relation's domain and range are read once and reused for every con1 and candidate.
    RTWValue conceptRelation = KbManipulation.getValue("conceptrelation", mi.predicate).needScalar();
    RTWValue domain = KbManipulation.getValue("domain", conceptRelation).needScalar();
    RTWValue range = KbManipulation.getValue("range", conceptRelation).needScalar();

    for (RTWValue con1 : mi.con1) {
      // check that instance satisfies domain constraint
      if (constraintFilter && !KbUtility.isValueCandidateInDomain(con1, domain)) {
        continue;
      }
      RTWLocation loc = KbManipulation.getValue(conceptRelation, con1);
      // Candidate values, not only promoted ones, are scanned here.
      RTWLocation cloc = KbManipulation.getCandidateValues(loc);
      for (RTWValue con2 : cloc.iter()) {
        // check that instance satisfies range and misc constraints
        if (constraintFilter) {
          // Same range, misc-constraint and known-negative checks as the KI filter, in the same
          // short-circuit order.
          if (    (!KbUtility.isValueCandidateInRange(con2, range))
               || (KbUtility.checkMiscRelationConstraints(con1, conceptRelation, con2) != null)
               || (KbUtility.checkRelationInstanceWithKnownNegatives(conceptRelation, con1, con2, true, false, true) != null) ) {
            continue;
          }
        }
        // Every EVIDENCE source for the pair becomes a separate justification under that source's
        // own agent name, so one assertion can collect several justifications here, none labelled
        // "CKB".
        for (SourceProb sp : KbManipulation.getSourceProbs(loc, con2, SourceProb.AgentType.EVIDENCE)) {
          if ((minIter >= 0) && (sp.getIteration() < minIter)) {
            continue;
          }
          Collection<SourceProb> justifications;
          boolean hasToken = false;
          // A concept con2 is recorded as ent2; any other value is passed in the lit2 position of
          // getJustificationsByAssertion.
          if (KbUtility.isConceptEntity(con2))
            hasToken = true;
          if (hasToken)
            justifications = result.getJustificationsByAssertion(con1.asString(), null, mi.predicate.asString(), con2.asString(),
                                          null, sp.getAgent());
          else
            justifications = result.getJustificationsByAssertion(con1.asString(), null, mi.predicate.asString(), null,
                                          con2.asString(), sp.getAgent());
          if (justifications == null) continue;
          justifications.add(
            new AbstractSourceProb(
              sp.getProb(),
              sp.getIteration(),
              sp.getDateString(),
              sp.getAgent(),
              sp.getAgentType(),
              sp.getComment(),
              sp.getUpdateIteration()
            )
          );
        }
      }
    }
  }
/**************************************************************/
  private static class ModelSet {
    /**
     * ModelSet holds everything loaded for one named model set. Each group of fields is optional
     * and stays null when its property is missing: testGraph, util, modelMap, rwrModel and
     * topPerRelationMap come from the ".pra" property, cmc3 from ".cmc3", pra2, pra2Relations and
     * pra2Forks from ".pra2", and oeUtil is created unless openEvalURL is "none".
     */
    public PRAGraph  testGraph;
    public PRAUtil   util;
    /**
     * Concept relation to loaded PRA model; relations without a model file have no entry.
     */
    public Map<RTWValue, PRATT.Model> modelMap;
    public RWRModel  rwrModel;
    public CMC3      cmc3;
    public OpenEvalUtil oeUtil;
    /**
     * Names of the result subdirectories that had a weights file, that is the relations the online
     * PRA2 predictors can answer.
     */
    public Set<String> pra2Relations;
    /**
     * Pool of idle predictors, guarded by the list's own monitor; acquireOnlinePraPredictor
     * removes one and releaseOnlinePraPredictor puts it back.
     */
    public List<OnlinePraPredictor> pra2;
    /**
     * Number of free fork slots, taken and returned under the lock of this ModelSet.
     */
    public Integer pra2Forks;
    /**
     * Concept relation to precomputed results read from toprels.csv, in file order; null when that
     * file is absent.
     */
    public Map<RTWValue, List<Result>> topPerRelationMap;
  };

  /**
   * Default until initStatics replaces it with the verboseLogging property.
   */
  protected static boolean verboseLogging = true;

  /**
   * How many times loadModelSet calls loadPRA2Models for a ".pra2" set, and so the predictor pool
   * size; values below 1 are rejected there.
   */
  protected static int numPRA2Predictors;
  /**
   * Directory whose src/scripts/invoke.pl starts a forked OPRA2 worker.
   */
  protected static String pra2ForkBaseDir;
  /**
   * Model sets by name; filled by initializeModelSetMap in the server, or with a single entry by
   * mainOPRA2 in a forked worker.
   */
  protected static Map<String, ModelSet> modelSetMap;

  /**
   * Helper class for doing the online PRA2 prediction requests.
   */
  private static class OnlinePraPredictor {
    public OnlinePraPredictor(List<String> modelFiles, String nodeDictFile, String edgeDictFile,
        String graphFile, int numShards, int walksPerPath, List<String> allowedTargetsFiles,
        String pathTypeFactoryString, String outputBase) {
    }

    public Map<String, List<PraPrediction>> predictTargets(List<String> nodes,
        List<String> relations) {
      return Maps.newHashMap();
    }
  }
/**************************************************************/
  private static class PraPrediction implements Comparable<PraPrediction> {
    public final String relation;
    public final String sourceNode;
    public final String targetNode;
    public final String provenance;
    public final double score;

    public PraPrediction(String relation, String sourceNode, String targetNode,
                         String provenance, double score) {
      this.relation = relation;
      this.sourceNode = sourceNode;
      this.targetNode = targetNode;
      this.provenance = provenance;
      this.score = score;
    }

    /**
     * Ordering is by highest score first.
     */
    @Override
    public int compareTo(PraPrediction other) {
      // Negates the natural comparison so that sorting puts higher scores first; for scores 0.9
      // and 0.2, Double.compare gives 1, negated to -1, so 0.9 sorts ahead.
      return -Double.compare(score, other.score);
    }
  }
/**************************************************************/
  protected void addJSON0RelationPredictionsOPRA(Result2 result,  MappedInstance mi,
                                                        int  maxResults,
                                                        boolean constraintFilter,
                                                        boolean noThresh,
                                                        int timeHint,
                                                        String agent,
                                                        String kb,
                                                        int minIter) {
    // Model set named by kb; on the getJSON0 path an empty kb has already been replaced by the
    // default set.
    ModelSet  ms = modelSetMap.get(kb);

    // Only model sets loaded with a ".pra" property have a modelMap; otherwise nothing is added.
    if(ms.modelMap != null) {
      if (constraintFilter) {
        // With constraint filtering the per-concept quota is halved, rounding up: 10 becomes 5, 11
        // becomes 6, 1 stays 1.
        maxResults = (maxResults+1)/2;
      }

      //------ First, find the knowledge graph relation (which can be used to look up the model)
      RTWValue  conceptRelation = KbManipulation.getValue("conceptrelation", mi.predicate).needScalar();
      RTWValue  domain = KbManipulation.getValue("domain", conceptRelation).needScalar();
      RTWValue  range  = KbManipulation.getValue("range",  conceptRelation).needScalar();

      //------ See if there is a PRA relation (and associated model) for this concept relation
      String praRelation = ms.util.relationMap.get(conceptRelation);
      PRATT.Model model_ = ms.modelMap.get(conceptRelation);

      // Needs both a model for the relation and a non-negative edge type index from tryGet.
      if(    model_ != null 
          && ms.testGraph.getGraph().edgeType_index_.tryGet(praRelation) >= 0) {
        // This handler reads the model as a FORIModel, since it uses the bias output and feature
        // rows that FORIModel.predict fills.
        FORIModel   model = (FORIModel)model_.model;

        //----- For each con1, find con2's by selecting targets from the PRA model.
        for(RTWValue con1 : mi.con1) {

          if (constraintFilter) {
            // Filter out this mi.con1 if it's not a candidate in the domain.
            if (!KbUtility.isValueCandidateInDomain(con1, domain)) {
              continue;
            }
          }

          // Concept nodes in the test graph are named "c$" plus the concept; a concept absent from
          // the graph is skipped.
          String queryNode = "c$" + con1.asString();
          if (ms.testGraph.getGraph().getNodeId(queryNode) < 0) {
            continue;
          }

          // The query has four fields: the source node, the "c$"-prefixed range category, and two
          // empty fields.
          FORIQuery query = new FORIQuery();
          VectorS fields = new VectorS(4);
          fields.set(0, queryNode);
          fields.set(1, "c$" + range.asString());
          fields.set(2, "");
          fields.set(3, "");
          model.walker_.parseQuery(fields, query);
          FORIModel.DoubleWrapper bias = new FORIModel.DoubleWrapper();
          // Returns node id to raw score and writes the model's bias into the wrapper; the bias is
          // added to each raw score below.
          MapID    praResult    = model.predict(query, bias);
          // Row -1 holds feature values shared by every answer; they are added to each answer's
          // own row when building provenance.
          MapID base_values = query.features_.getRowMap(-1);

          // Candidate node ids in the order KeyToVecSortByValue(true) gives; the loop below
          // consumes them until the quota is reached.
          VectorI sorted_result = praResult.KeyToVecSortByValue(true);

          int numResults = 0;

          int prefixlen = "c$".length();
          // Stops when the list runs out or maxResults answers have been kept; skipped candidates
          // do not use up the quota.
          for(int i = 0; i < sorted_result.size() && numResults < maxResults; ++i) {
            //** Find answer node
            int id = sorted_result.get(i);
            // The node name minus the two-character "c$" prefix is the answer concept.
            String  answerConcept  = ms.testGraph.getGraph().getNodeName(id).substring(prefixlen); // remove c$
            RTWValue con2 = KbManipulation.gpe(answerConcept);

            // Raw score plus bias goes through the logistic function: 0 gives 0.5, 2 gives about
            // 0.88, -2 about 0.12.
            double  score = praResult.get(id).doubleValue() + bias.value;
            score=1/(1+Math.exp(-score));

            // The logistic value only reaches 0.0 when exp overflows, for example at a combined
            // score of -800. Category nodes are always skipped, and with constraintFilter so are
            // range, misc-constraint and known-negative failures.
            if(   !noThresh && score <= 0.0 
               || KbUtility.isCategory(con2) 
               ||    constraintFilter 
                  && (   !KbUtility.isValueCandidateInRange(con2, range) 
                      || KbUtility.checkMiscRelationConstraints(con1, conceptRelation, con2) != null
                      || KbUtility.checkRelationInstanceWithKnownNegatives(conceptRelation, con1, con2, true, false, true) != null
                     ) ) {
              continue;
            }
            // Counted before the assertion lookup, so answers for which
            // getJustificationsByAssertion returns null still count toward the quota.
            numResults++;

            //------ If already present, get information from assertion
            Collection<SourceProb>  justifications = result.getJustificationsByAssertion(con1.asString(), null, mi.predicate.asString(), 
                                                                                         con2.asString(), null, agent);
            if(justifications != null) {
              //------ Dump feature justifications from PRA
              MapID          features  = query.features_.getRowMap(id).plusOn(base_values);
              MapID          feature_score = features.multiply(model_.getWeights());
              VectorI sorted_features = feature_score.KeyToVecSortByValue(true);
              String provenance = "<concept=" + con1.asString() + "," + answerConcept + ">-";
              final int maxReasons = 10;
              for(int j = 0; j<maxReasons && j < sorted_features.size(); ++j) {
                int    feature = sorted_features.get(j);        
                double fscore  = feature_score.get(feature).doubleValue();
                if(j!=0) provenance += "\t";
                provenance += model_.getNELLName(feature) + String.format("\t%.5f", fscore);
              }

              //------ Add evidence provenance
              justifications.add(new AbstractSourceProb(score, -1, dateString.get(), agent, SourceProb.AgentType.EVIDENCE, 
                                                        provenance, -1));
            }
          }
       
        }
      }
    }
  }
/**************************************************************/
  protected void addJSON0RelationPredictionsORWR(Result2 result,  MappedInstance mi,
                                                        int  maxResults,
                                                        boolean constraintFilter,
                                                        boolean noThresh,
                                                        int timeHint,
                                                        String agent,
                                                        String kb,
                                                        int minIter) {
    ModelSet  ms = modelSetMap.get(kb);

    // Like OPRA this needs a model set loaded with ".pra", but it uses the single ms.rwrModel
    // rather than a per-relation model, so only the edge type check below gates a relation.
    if(ms.modelMap != null) {

      if (constraintFilter) {
        maxResults = (maxResults+1)/2;
      }

      //------ First, find the knowledge graph relation (which can be used to look up the model)
      RTWValue  conceptRelation = KbManipulation.getValue("conceptrelation", mi.predicate).needScalar();
      RTWValue  domain = KbManipulation.getValue("domain", conceptRelation).needScalar();
      RTWValue  range  = KbManipulation.getValue("range",  conceptRelation).needScalar();

      String praRelation = ms.util.relationMap.get(conceptRelation);


      // A relation whose edge type is missing from the test graph gets no random-walk answers.
      if(ms.testGraph.getGraph().edgeType_index_.tryGet(praRelation) >= 0) {

        //----- For each con1, find con2's by selecting targets from the RWR model.
        for(RTWValue con1 : mi.con1) {

          if (constraintFilter) {
            // Filter out this mi.con1 if it's not a candidate in the domain.
            if (!KbUtility.isValueCandidateInDomain(con1, domain)) {
              continue;
            }
          }

          String queryNode = "c$" + con1.asString();
          if (ms.testGraph.getGraph().getNodeId(queryNode) < 0) {
            continue;
          }

          // A FORIQuery serves as the Query that the RWR walker parses.
          Query query = new FORIQuery();
          VectorS fields = new VectorS(4);
          fields.set(0, queryNode);
          fields.set(1, "c$" + range.asString());
          fields.set(2, "");
          fields.set(3, "");
          ms.rwrModel.walker_.parseQuery(fields, query);
          MapID    rwrResult  = ms.rwrModel.predict(query);

          VectorI sorted_result = rwrResult.KeyToVecSortByValue(true);

          int numResults = 0;

          int prefixlen = "c$".length();
          for(int i = 0; i < sorted_result.size() && numResults < maxResults; ++i) {
            //** Find answer node
            int                id = sorted_result.get(i);
            String  answerConcept  = ms.testGraph.getGraph().getNodeName(id).substring(prefixlen); // remove c$
            RTWValue                    con2 = KbManipulation.gpe(answerConcept);

            // The raw random-walk score is kept as is: no bias, no logistic step and no noThresh
            // test.
            double  score = rwrResult.get(id);

            if(   KbUtility.isCategory(con2) 
               ||    constraintFilter 
                  && (   !KbUtility.isValueCandidateInRange(con2, range) 
                      || KbUtility.checkMiscRelationConstraints(con1, conceptRelation, con2) != null
                      || KbUtility.checkRelationInstanceWithKnownNegatives(conceptRelation, con1, con2, true, false, true) != null
                     ) ) {
              continue;
            }
            numResults++;

            //------ If already present, get information from assertion
            Collection<SourceProb>  justifications = result.getJustificationsByAssertion(con1.asString(), null, mi.predicate.asString(), 
                                                                                         con2.asString(), null, agent);
            if(justifications != null) {
              //------ Add evidence provenance
              String  prov = "<concept=" + con1.asString() +"," + answerConcept + ">-Online Random Walk with Reset";
              justifications.add(new AbstractSourceProb(score, -1, dateString.get(), agent, SourceProb.AgentType.EVIDENCE, 
                                                        prov, -1));
            }
          }
      
        }
      }
    }
  }

/**************************************************************/
  protected OnlinePraPredictor acquireOnlinePraPredictor(ModelSet ms)
  {
    // Returns an idle predictor, or null after reserving a fork slot, and blocks, polling once a
    // second, until one of the two is available. The return value must be passed to
    // releaseOnlinePraPredictor exactly once.
    try {
      // With no PRA2 pool this returns null without reserving a slot; every caller in this class
      // checks or sets pra2 before getting here.
      if (ms.pra2 == null) {
        return null;
      }

      OnlinePraPredictor ours = null;
      boolean forkOK = false;
      Timer t = null;
      long lastMin = 0;
      while (ours == null) {
        // First we simply check for an available local predictor.
        synchronized (ms.pra2) {
          if (ms.pra2.size() > 0) {
            // Takes the last predictor, so removal from the ArrayList needs no shifting.
            int num = ms.pra2.size() - 1;
            log.debug("Using OnlinePraPredictor " + (num+1) + " of " + numPRA2Predictors);
            ours = ms.pra2.remove(num);
          }
        }
        if (ours != null) {
          break;
        }
        // At this point we know we don't have a predictor.
        // We check for an available fork slot.
        synchronized (ms) {
          // A free fork slot means the caller will run a separate process instead; the counter is
          // decremented here and incremented again on release.
          if (ms.pra2Forks > 0) {
            ms.pra2Forks--;
            log.debug("Using ORPA2 fork.  " + ms.pra2Forks + " remain.");
            forkOK = true;
          }
        }
        if (forkOK) {
          break;
        }

        // The timer starts on the first miss, and a debug line is logged each time the
        // whole-minute wait grows.
        if (t == null) {
          t = new Timer(); 
          t.start();
          log.debug("Waiting for an OnlinePraPredictor...");
          lastMin = 0;
        } else if ((t.getElapsedMin() > lastMin)) {
          lastMin = t.getElapsedMin();
          log.debug("Waited " + lastMin + " minutes for an OnlinePraPredictor...");
        }
        // No timeout: the loop polls every second until a predictor or fork slot frees up.
        Thread.sleep(1000);
      }
      return ours;
    } catch (Exception e) {
      // Includes an interrupt during the sleep, which is rethrown wrapped.
      throw new RuntimeException("acquireOnlinePraPredictor(<ms>)", e);
    }
  }

  protected void releaseOnlinePraPredictor(ModelSet ms, OnlinePraPredictor ours)
  {
    // A predictor goes back into the pool; a null means the caller used a fork slot, which is
    // returned. For example, with an empty pool and 2 slots, acquire returns null and leaves 1
    // slot, and release(null) brings it back to 2.
    if (ours != null) {
      synchronized (ms.pra2) {
        ms.pra2.add(ours);
        log.debug("Released OnlinePraPredictor.  " + ms.pra2.size() + " of " + numPRA2Predictors + " now available.");
      }
    } else {
      synchronized (ms) {
        ms.pra2Forks++;
        log.debug("Released OPRA2 fork.  There are now " + ms.pra2Forks + " available.");
      }
    }
  }

/**************************************************************/
  protected Integer praFileCounter = 0;
/**************************************************************/
  protected class OPRA2Callable implements Callable<Map<String, List<PraPrediction>>>
  {
    /**
     * OPRA2Callable runs one PRA2 prediction for a set of graph nodes and relations, either on a
     * pooled predictor in this JVM or by forking a worker that writes a TSV file. It is called
     * directly by the multi-node handler and mainOPRA2, and submitted to a thread pool by
     * addJSON0RelationPredictionsOPRA2; the result maps each source node name to its predictions.
     */
    protected String kb;
    protected List<String> praNodes;
    protected List<String> praRelations;
    
    public OPRA2Callable(String kb, List<String> praNodes, List<String> praRelations)
    {
      this.kb = kb;
      this.praNodes = praNodes;  // Assumes no threading problems on these...
      this.praRelations = praRelations;
    }

    /**
     * Single-node form used by addJSON0RelationPredictionsOPRA2, one task per concept.
     */
    public OPRA2Callable(String kb, String praNode, List<String> praRelations)
    {
      this.kb = kb;
      this.praNodes = new ArrayList<String>(1); 
      praNodes.add(praNode);
      this.praRelations = praRelations;
    }

    @Override
    public Map<String, List<PraPrediction>>call()
    {

      // The model set is looked up at call time, so it must already be in modelSetMap.
      ModelSet ms = modelSetMap.get(kb);
      // Blocks until a predictor or a fork slot is free.
      OnlinePraPredictor predictor = acquireOnlinePraPredictor(ms);

      Map<String, List<PraPrediction>> predictionMap = null;

      try {
      // A non-null predictor means in-process prediction; null means the fork slot reserved in
      // acquire.
      if (predictor != null) {
        if (verboseLogging) {
          log.info("Calling OPRA for " + praNodes + " with " + praRelations.size() + " relations");
        }
        predictionMap = predictor.predictTargets(praNodes, praRelations);
      } else {
        // Need to fork a process...
        String outName;
        // The class lock makes the counter step once per fork across all OPRA2Callable instances
        // and threads, so concurrent forks from this PRARMIImpl get distinct file names.
        synchronized (OPRA2Callable.class) {
          outName = "/tmp/PRARMIImpl-OPRA2-" + praFileCounter + ".tsv";
          praFileCounter++;
        }
        {
          // Removes any leftover file with the same name, so only the child's output is read
          // below.
          File outFile = new File(outName);
          outFile.delete();
        }

        log.info("Forking OPRA for " + praNodes + " with " + praRelations.size() + " relations using file " + outName);
        // Nodes and relations are packed into list values and written as machine strings, which
        // mainOPRA2 parses back with parseRTWValue.
        RTWListValue ns = new RTWArrayListValue();
        for (String s : praNodes)     ns.add(new RTWStringValue(s));
        RTWListValue rs = new RTWArrayListValue();
        for (String s : praRelations) rs.add(new RTWStringValue(s));
        String nString = KbUtility.RTWValueToMachineString(ns);
        String rString = KbUtility.RTWValueToMachineString(rs);

        // The arguments after the class name line up with what main and mainOPRA2 read as args[0]
        // to args[4]: the "OPRA2" mode, kb, node list, relation list and output file.
        List<String> command = Lists.newArrayList(pra2ForkBaseDir + "/src/scripts/invoke.pl",
                                                  "-Xmx10G", "PRARMIImpl", "OPRA2", kb, nString, rString, outName);
        log.debug("Invoking " + command);
        QuickProcessExecutor.exec(command, null);
        predictionMap = new HashMap<String, List<PraPrediction>>();
        // Each line: ent1 <tab> predicate <tab> ent2 <tab> score <tab> provenance
        for (String line : FileUtility.readFileIntoList(outName)) {
          int pos, pos2;
          pos = 0;   pos2 = line.indexOf("\t");   String ent1 = line.substring(pos, pos2);
          pos = pos2+1; pos2 = line.indexOf("\t", pos); String predicate = line.substring(pos, pos2);
          pos = pos2+1; pos2 = line.indexOf("\t", pos); String ent2 = line.substring(pos, pos2);
          pos = pos2+1; pos2 = line.indexOf("\t", pos); double score = Double.valueOf(line.substring(pos, pos2));
          pos = pos2+1;        String provenance = line.substring(pos);
          // Only scores above 0.01 are logged, with provenance cut to 30 characters plus "...";
          // every line is kept regardless of score.
          if (score > 0.01) {
            String provSnippet = provenance;
            if (provSnippet.length() > 30) {
              provSnippet = provSnippet.substring(0,30) + "...";
            }
            log.info("From OPRA2 fork: " + ent1 + "\t" + predicate + "\t" + ent2 + "\t" + score + "\t" + provSnippet);
          }
          PraPrediction prediction = new PraPrediction(predicate, ent1, ent2, provenance, score);
          // Predictions are grouped by source node in file order, in the same map type
          // predictTargets returns.
          List<PraPrediction> list = predictionMap.get(ent1);
          if (list == null) {
            list = new ArrayList<PraPrediction>();
            predictionMap.put(ent1, list);
          }
          list.add(prediction);
        }
        {
          // The output file is deleted after reading; a failure before this point leaves it in
          // /tmp.
          File outFile = new File(outName);
          outFile.delete();
        }
      }
      } finally {
        // Runs even when prediction or parsing throws, so a predictor or fork slot is never lost
        // to an exception.
        releaseOnlinePraPredictor(ms, predictor);
      }
      return predictionMap;
    }
  }
/**************************************************************/
  protected void addJSON0RelationPredictionsOPRA2_Multinode(Result2 result,  MappedInstance mi,
                                                            int  maxResults,
                                                            boolean constraintFilter,
                                                            boolean noThresh,
                                                            int timeHint,
                                                            String agent,
                                                            String kb,
                                                            int minIter) 
  {
    try {
      // Unlike addJSON0RelationPredictionsOPRA2, every concept goes into one OPRA2Callable that
      // runs inline on this thread.
      ModelSet ms = modelSetMap.get(kb);

      // Model sets without ".pra2" add nothing.
      if (ms.pra2 == null) {
        return;
      }

      // A "*" predicate asks for every PRA2 relation whose domain admits each concept.
      boolean singleRelation = !(mi.predicate.asString().equals("*"));

      // "*" has no concept relation; each prediction brings its own.
      RTWValue conceptRelation = singleRelation ? KbManipulation.getValue("conceptrelation", mi.predicate).needScalar() : null;
      RTWValue domain = null;
      RTWValue range = null;
      if (singleRelation) {
        domain = KbManipulation.getValue("domain", conceptRelation).needScalar();
        range  = KbManipulation.getValue("range",  conceptRelation).needScalar();
      }

      List<RTWValue> cons = new ArrayList<RTWValue>();
      List<String> praNodes = new ArrayList<String>();
      Set<String> praRelationSet = new HashSet<String>();
      for(RTWValue con1 : mi.con1) {
        // The domain filter applies only for a single relation; with a wildcard, domain is null
        // here and each relation's domain is checked below instead.
        if (constraintFilter) {
          // Filter out this mi.con1 if it's not a candidate in the domain.
          if (domain != null && !KbUtility.isValueCandidateInDomain(con1, domain)) {
            continue;
          }
        }
        cons.add(con1);
        praNodes.add(con1.asString());

        // Adds the one concept relation whenever the PRA2 models cover it; the set keeps it once
        // however many concepts there are.
        if (singleRelation) {
          // Find one specific relation.
          String praPredicate = KbManipulation.getValue("conceptrelation", mi.predicate).needScalar().asString();
          if (ms.pra2Relations.contains(praPredicate)) {
            praRelationSet.add(praPredicate);
          }
        } else {
          // Find all appropriate relations.
          for (String relation: ms.pra2Relations) {
            RTWValue  d = KbManipulation.getValue("domain", KbManipulation.gpe(relation)).needScalar();
            if (KbUtility.isValueCandidateInDomain(con1, d)) {
              praRelationSet.add(relation);
            }
          }
        }
      }
      // Nothing to ask when every concept failed the domain filter or con1 was empty.
      if (cons.size() == 0) {
        return;
      }

      if (praRelationSet.size() == 0) {
        return;
      }
      List<String> praRelations = new ArrayList<String>();
      for (String r: praRelationSet) {
        praRelations.add(r);
      }

      OPRA2Callable callable = new OPRA2Callable(kb, praNodes, praRelations);
      // call() acquires and releases the predictor or fork slot itself; the callable is not
      // reused.
      Map<String, List<PraPrediction>> predictionMap = callable.call();
      callable = null;

      for (RTWValue con1 : cons) {
        // The maxResults quota is per concept, and counts only predictions that pass every filter
        // below.
        int numResults = 0;
        List<PraPrediction> predictions = predictionMap.get(con1.asString());
        if (predictions == null) {
          continue;
        }

        for (PraPrediction prediction: predictions) {
          if (numResults >= maxResults) {
            break;
          }
          RTWValue con2 = KbManipulation.gpe(prediction.targetNode);

          double score = prediction.score;
          // Raw scores below 0.01 are dropped before the logistic step unless noThresh is set;
          // since the logistic of 0.01 is about 0.5025, every kept score is at least that.
          if (!noThresh && score < 0.01) {
            continue;
          }
          score = 1/(1+Math.exp(-score));
          if(!noThresh && score <= 0.0) {
            continue;
          }

          // In wildcard mode each prediction names its own concept relation, so domain and range
          // are rebound per prediction.
          if (!singleRelation) {
            conceptRelation = KbManipulation.gpe(prediction.relation);
            domain = KbManipulation.getValue("domain", conceptRelation).needScalar();
            range  = KbManipulation.getValue("range",  conceptRelation).needScalar();
          }

          if (verboseLogging) {
            log.info("OPRA2: " + con1 + " " + conceptRelation + " " + con2 + "\t" + score + "\t" + prediction.provenance);
          }

          // The domain test runs whatever constraintFilter says; range, misc constraints and known
          // negatives only when it is set.
          if(   KbUtility.isValueCandidateInDomain(con1, domain) 
             && (   !constraintFilter 
                 || (   KbUtility.isValueCandidateInRange(con2, range) 
                     && KbUtility.checkMiscRelationConstraints(con1, conceptRelation, con2) == null
                     && KbUtility.checkRelationInstanceWithKnownNegatives(conceptRelation, con1, con2, true, 
                                                                          false, true) == null
                    ) 
                ) 
            ) {

            numResults++;
            //** The assertion goes to the requested predicate, or to the token relation of the predicted one.
            String pred;
            if (singleRelation) {
              pred = mi.predicate.asString();
            } else {
              // With a wildcard the assertion is recorded under the token relation of the
              // predicted concept relation.
              pred = KbManipulation.getValue("tokenrelation", conceptRelation).needScalar().asString();
            }
            Collection<SourceProb>  justifications 
              = result.getJustificationsByAssertion(con1.asString(), null, pred, con2.asString(), null, agent);
            if(justifications != null) {
              // Provenance is the concept pair followed by the predictor's own provenance text.
              String prov = "<concept=" + con1.asString() + "," + con2.asString() + ">-" + prediction.provenance;
              justifications.add(new AbstractSourceProb(score, 
                                                        -1, 
                                                        dateString.get(), 
                                                        agent, 
                                                        SourceProb.AgentType.EVIDENCE, 
                                                        prov, 
                                                        -1));
            }
          }
        }
      }      
    } catch (Exception e) {
      throw new RuntimeException("addJSON0RelationPredictionsOPRA2_Multinode(...)", e);
    }
  }
    /**
     * Size of the thread pools used by the verify methods; initStatics reads it from numThreads,
     * default 1.
     */
    protected static int numThreads;
    /**
     * A prediction is re-verified only if some justification reaches this probability; initStatics
     * reads it with default 0.0.
     */
    protected static double minValidationScore;

    /**
     * One PRA2 task per concept in con1 runs on a fixed pool of 24 threads; each task blocks until
     * it gets a pooled predictor or a fork slot, so predictions running at once are also bounded
     * by numPRA2Predictors plus the free fork slots. Results are read back after all tasks finish
     * and filtered like the multi-node variant.
     */
    protected void addJSON0RelationPredictionsOPRA2(Result2 result, MappedInstance mi,
                                                    int maxResults, boolean constraintFilter,
                                                    boolean noThresh, int timeHint, String agent,
                                                    String kb, int minIter) {
        try {

            ModelSet ms = modelSetMap.get(kb);
            if (ms.pra2 == null) {
                return;
            }

            // A "*" predicate means each concept is asked about every PRA2 relation its domain
            // admits.
            boolean singleRelation = !mi.predicate.asString().equals("*");
            // "*" has no concept relation; each prediction brings its own.
            RTWValue conceptRelation = singleRelation ? KbManipulation.getValue("conceptrelation", mi.predicate).needScalar() : null;

            RTWValue domain = null, range = null;
            if (singleRelation) {
                domain = KbManipulation.getValue("domain", conceptRelation).needScalar();
                range = KbManipulation.getValue("range", conceptRelation).needScalar();
            }

            // A new pool is created on every call and shut down below once all tasks are
            // submitted.
            ExecutorService threadPool = Executors.newFixedThreadPool(24);
            List<Future<Map<String, List<PraPrediction>>>> futures = new ArrayList<>();

            for (RTWValue con1 : mi.con1) {

                // Only a single relation has a domain here; with a wildcard the per-relation
                // domains are checked when building praRelations.
                if (constraintFilter && domain != null) {
                    if (!KbUtility.isValueCandidateInDomain(con1, domain)) {
                        continue;
                    }
                }

                List<String> praRelations = new ArrayList<>();
                if (!singleRelation) {
                    for (String relation : ms.pra2Relations) {
                        RTWValue d = KbManipulation.getValue("domain", KbManipulation.gpe(relation)).needScalar();
                        if (KbUtility.isValueCandidateInDomain(con1, d)) {
                            praRelations.add(relation);
                        }
                    }
                }
                else {
                    // single relation: only its concept relation, if the online PRA models cover it
                    String praPredicate = KbManipulation.getValue("conceptrelation", mi.predicate).needScalar().asString();
                    // This test gives the same answer for every concept and comes before any
                    // submit, so when it fails the method returns with no task started and nothing
                    // added.
                    if (!ms.pra2Relations.contains(praPredicate)) {
                        return;
                    }
                    praRelations.add(praPredicate);
                }

                // invoke PRA for these relations, concurrently
                futures.add(threadPool.submit(new OPRA2Callable(kb, con1.asString(), praRelations)));
            }

            // wait for all PRA calls to finish
            threadPool.shutdown();
            // After shutdown no new tasks are accepted; this loop waits in 200 ms steps until
            // every submitted task has finished.
            while (!threadPool.awaitTermination(200L, TimeUnit.MILLISECONDS)) {
                // wait
            }

            // Futures are read in submit order; get() rethrows a task's failure wrapped in an
            // ExecutionException, which the outer catch wraps again.
            for (Future<Map<String, List<PraPrediction>>> future : futures) {
                // Keys are node names from the callable, normally the single node the task was
                // built for.
                for (String con1Name : future.get().keySet()) {
                    List<PraPrediction> predictions = future.get().get(con1Name);
                    RTWValue con1 = KbManipulation.gpe(con1Name);
                    int numResults = 0;
                    for (PraPrediction prediction : predictions) {

                        // The quota applies per concept node and counts only predictions that
                        // reach the assertion step.
                        if (numResults >= maxResults) {
                            break;
                        }
                        RTWValue con2 = KbManipulation.gpe(prediction.targetNode);

                        double score = prediction.score;
                        // Same thresholding as the multi-node variant: raw scores under 0.01 are
                        // dropped unless noThresh, then squashed by the logistic function, so kept
                        // scores start near 0.5025.
                        if (!noThresh && score < 0.01) {
                            continue;
                        }

                        score = 1.0/(1.0 + Math.exp(-score));
                        if (!noThresh && score <= 0.0) {
                            continue;
                        }

                        if (!singleRelation) {
                            // In wildcard mode, conceptRelation and range are rebound to this
                            // prediction's relation, and the filters and the tokenrelation lookup
                            // below use the rebound values.
                            conceptRelation = KbManipulation.gpe(prediction.relation);
                            range = KbManipulation.getValue("range", conceptRelation).needScalar();
                        }

                        if (verboseLogging) {
                            String provSnippet = prediction.provenance;
                            if (provSnippet.length() > 30) {
                                provSnippet = provSnippet.substring(0, 30) + "...";
                            }
                            log.info("OPRA2: " + con1 + " " + conceptRelation + " " + con2 + "\t" +
                                    score + "\t" + provSnippet);
                        }

                        // Range, misc and known-negative checks apply only with constraintFilter.
                        if (constraintFilter) {
                            if (!KbUtility.isValueCandidateInRange(con2, range)) {
                                continue;
                            }

                            if (KbUtility.checkMiscRelationConstraints(con1, conceptRelation, con2) != null) {
                                continue;
                            }
                            if (KbUtility.checkRelationInstanceWithKnownNegatives(
                                    conceptRelation, con1, con2, true, false, true) != null) {
                                continue;
                            }
                        }

                        ++numResults;

                        String pred;
                        // A single relation keeps the query's own predicate; a wildcard uses the
                        // token relation of the prediction's concept relation.
                        if (singleRelation) {
                            pred = mi.predicate.asString();
                        }
                        else {
                            // this is a wildcard
                            pred = KbManipulation.getValue("tokenrelation", conceptRelation).needScalar().asString();
                        }

                        Collection<SourceProb> justifications =
                                result.getJustificationsByAssertion(
                                        con1.asString(), null, pred,
                                        con2.asString(), null, agent);
                        if (justifications != null) {
                            String prov = "<concept=" + con1.asString() + "," + con2.asString() + ">-" +
                                          prediction.provenance;
                            justifications.add(new AbstractSourceProb(score, -1, dateString.get(),
                                                                          agent, SourceProb.AgentType.EVIDENCE,
                                                                          prov, -1));
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            throw new RuntimeException("addJSON0RelationPredictionsOPRA2(...)", e);
        }
    }

    /**
     * Promoted category membership: for each concept in con1, every promoted generalization that
     * is a concept category whose tokencategory equals the query predicate becomes an EVIDENCE
     * justification under the requesting agent.
     */
    protected void addJSON0CategoryPredictionsKB(Result2 result, MappedInstance mi,
                                                 int maxResults, boolean constraintFilter,
                                                 boolean noThresh, int timeHint, String agent,
                                                 String kb, int minIter) {
        for (RTWValue con1 : mi.con1) {
            RTWValue gens = KbManipulation.gpe("generalizations");
            RTWLocation loc = KbManipulation.getValue(gens, con1);
            // Only promoted generalizations are read here; the CKB variant reads candidate values.
            for (RTWValue gen : loc.iter()) {
                if (!KbUtility.isConceptCategory(gen)) {
                    continue;
                }
                RTWValue tgen = KbManipulation.getValue("tokencategory", gen).needScalar();
                if (!tgen.equals(mi.predicate)) {
                    continue;
                }
                Collection<SourceProb> justifications =
                        result.getJustificationsByAssertion(
                                con1.asString(), null, tgen.asString(),
                                null, null, agent);
                if (justifications != null) {
                    // The promoter's probability, iteration and dates are copied, but the agent is
                    // replaced by the requesting agent and the comment by the compound source.
                    SourceProb sp = KbManipulation.getPromoterSourceProb(loc, gen);

                    // minIter works as in the relation handlers: negative disables it, otherwise
                    // older promotions are skipped.
                    if (minIter >= 0 && sp.getIteration() < minIter) {
                        continue;
                    }

                    justifications.add(new AbstractSourceProb(sp.getProb(), sp.getIteration(),
                                                                  sp.getDateString(), agent,
                                                                  SourceProb.AgentType.EVIDENCE,
                                                                  sp.getCompoundSource(),
                                                                  sp.getUpdateIteration()));
                }

            }
        }
    }

    /**
     * Candidate category membership: like the KB version but over candidate generalizations, with
     * an optional known-negatives check, and one justification per EVIDENCE source under that
     * source's own agent.
     */
    protected void addJSON0CategoryPredictionsCKB(Result2 result, MappedInstance mi,
                                                  int maxResults, boolean constraintFilter,
                                                  boolean noThresh, int timeHint, String agent,
                                                  String kb, int minIter) {
        for (RTWValue con1 : mi.con1) {
            RTWValue gens = KbManipulation.gpe("generalizations");
            RTWLocation loc = KbManipulation.getValue(gens, con1);
            RTWLocation cloc = KbManipulation.getCandidateValues(loc);
            for (RTWValue gen : cloc.iter()) {
                if (!KbUtility.isConceptCategory(gen)) {
                    continue;
                }
                RTWValue tgen = KbManipulation.getValue("tokencategory", gen).needScalar();
                if (!tgen.equals(mi.predicate)) {
                    continue;
                }
                // With constraintFilter, a concept that is a known negative for the category is
                // skipped for every source.
                if (constraintFilter) {
                    if (KbUtility.checkCategoryInstanceWithKnownNegatives(
                                    con1, gen, true, false, true) != null) {
                        continue;
                    }
                }
                for (SourceProb sp :
                            KbManipulation.getSourceProbs(loc, gen, SourceProb.AgentType.EVIDENCE)) {

                    if (minIter >= 0 && sp.getIteration() < minIter) {
                        continue;
                    }

                    // The assertion is looked up under the source's agent, so different learners
                    // land in separate justification lists.
                    String spAgent = sp.getAgent();
                    Collection<SourceProb> justifications =
                            result.getJustificationsByAssertion(
                                    con1.asString(), null, tgen.asString(),
                                    null, null, spAgent);
                    if (justifications != null) {
                        justifications.add(new AbstractSourceProb(sp.getProb(), sp.getIteration(),
                                                                      sp.getDateString(), sp.getAgent(),
                                                                      sp.getAgentType(), sp.getComment(),
                                                                      sp.getUpdateIteration()));
                    }
                }

            }
        }
    }

    /**
     * Like addJSON0CategoryPredictionsKB but without the predicate test: every promoted concept
     * category of each concept is recorded under its own token category, keeping the promoter's
     * agent, type and comment.
     */
    protected void addJSON0CategoryPredictionsKB_NotUsed(Result2 result, MappedInstance mi,
                                                         int maxResults, boolean constraintFilter,
                                                         boolean noThresh, int timeHint, String agent,
                                                         String kb, int minIter) {
        for (RTWValue con1 : mi.con1) {
            RTWValue gens = KbManipulation.gpe("generalizations");
            RTWLocation loc = KbManipulation.getValue(gens, con1);
            for (RTWValue gen : loc.iter()) {
                if (!KbUtility.isConceptCategory(gen)) {
                    continue;
                }
                RTWValue tgen = KbManipulation.getValue("tokencategory", gen).needScalar();
                Collection<SourceProb> justifications =
                        result.getJustificationsByAssertion(
                                con1.asString(), null, tgen.asString(),
                                null, null, agent);
                if (justifications != null) {
                    SourceProb sp = KbManipulation.getPromoterSourceProb(loc, gen);

                    if (minIter >= 0 && sp.getIteration() < minIter) {
                        continue;
                    }

                    justifications.add(new AbstractSourceProb(sp.getProb(), sp.getIteration(),
                            sp.getDateString(), sp.getAgent(),
                            sp.getAgentType(), sp.getComment(),
                            sp.getUpdateIteration()));
                }

            }
        }
    }

    /**
     * Like addJSON0CategoryPredictionsCKB but without the predicate test: every candidate concept
     * category of each concept is recorded under its token category.
     */
    protected void addJSON0CategoryPredictionsCKB_NotUsed(Result2 result, MappedInstance mi,
                                                          int maxResults, boolean constraintFilter,
                                                          boolean noThresh, int timeHint, String agent,
                                                          String kb, int minIter) {
        for (RTWValue con1 : mi.con1) {
            RTWValue gens = KbManipulation.gpe("generalizations");
            RTWLocation loc = KbManipulation.getValue(gens, con1);
            RTWLocation cloc = KbManipulation.getCandidateValues(loc);
            for (RTWValue gen : cloc.iter()) {
                if (!KbUtility.isConceptCategory(gen)) {
                    continue;
                }
                if (constraintFilter) {
                    if (KbUtility.checkCategoryInstanceWithKnownNegatives(
                                    con1, gen, true, false, true) != null) {
                        continue;
                    }
                }
                RTWValue tgen = KbManipulation.getValue("tokencategory", gen).needScalar();
                for (SourceProb sp :
                        KbManipulation.getSourceProbs(loc, gen, SourceProb.AgentType.EVIDENCE)) {

                    if (minIter >= 0 && sp.getIteration() < minIter) {
                        continue;
                    }

                    String spAgent = sp.getAgent();
                    Collection<SourceProb> justifications =
                            result.getJustificationsByAssertion(
                                    con1.asString(), null, tgen.asString(),
                                    null, null, spAgent);
                    if (justifications != null) {
                        justifications.add(new AbstractSourceProb(sp.getProb(), sp.getIteration(),
                                sp.getDateString(), sp.getAgent(),
                                sp.getAgentType(), sp.getComment(),
                                sp.getUpdateIteration()));
                    }
                }

            }
        }
    }

    /**
     * Scores each literal of arg1 with the online CMC model for the query category. Only model
     * sets loaded with ".cmc3" contribute; any failure is rethrown wrapped.
     */
    protected void addJSON0CategoryPredictionsOCMC(Result2 result, MappedInstance mi,
                                                   int maxResults, boolean constraintFilter,
                                                   boolean noThresh, int timeHint, String agent,
                                                   String kb, int minIter) {
        try {
            ModelSet ms = modelSetMap.get(kb);
            if (ms.cmc3 != null) {
                for (String lit : mi.lit1) {
                    // With constraintFilter, a literal that is a known negative for the category
                    // is not scored.
                    if (constraintFilter) {
                        if (KbUtility.checkCategoryInstanceWithKnownNegatives(
                                new RTWStringValue(lit), mi.predicate, true, true, true) != null) {
                            continue;
                        }
                    }
                    Instance instance = ms.cmc3.onlinePredict(lit, mi.predicate);
                    // NaN scores are dropped; otherwise a score must exceed 0.5 unless noThresh is
                    // set, so 0.5 itself is dropped and 0.51 kept.
                    if (!Double.isNaN(instance.getScore()) &&
                            (noThresh || !(instance.getScore() <= 0.5))) {
                        Collection<SourceProb> justifications =
                                result.getJustificationsByAssertion(null, lit, mi.predicate.asString(),
                                        null, null, agent);
                        if (justifications != null) {
                            // The literal is URL-encoded in the provenance, so a space becomes
                            // "+", and the model's compound provenance follows.
                            String prov = "<literal=" + URLEncoder.encode(lit) + "," + mi.predicate.asString() + ">-" +
                                          instance.getCompoundProvenance();
                            justifications.add(new AbstractSourceProb(instance.getScore(), -1, dateString.get(),
                                                                          agent, SourceProb.AgentType.EVIDENCE,
                                                                          prov, -1));
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            throw new RuntimeException("addJSON0CategoryPredictionsOCMC(...)", e);
        }
    }

    /**
     * Carries one addJSON0PredictionsAC call's arguments so verifyJSON0CategoryPredictions can run
     * it on a thread pool; as an inner class it calls the enclosing instance's method.
     */
    protected class addJSON0PredictionsACRunnable implements Runnable {
        protected Result2 result;
        protected MappedInstance mi;
        protected int maxResults;
        protected boolean constraintFilter;
        protected boolean noThresh;
        protected int timeHint;
        protected String agent;
        protected String kb;
        protected int minIter;

        public addJSON0PredictionsACRunnable(Result2 result, MappedInstance mi, int maxResults,
                                             boolean constraintFilter, boolean noThresh,
                                             int timeHint, String agent, String kb, int minIter) {
            this.result = result;
            this.mi = mi;
            this.maxResults = maxResults;
            this.constraintFilter = constraintFilter;
            this.noThresh = noThresh;
            this.timeHint = timeHint;
            this.agent = agent;
            this.kb = kb;
            this.minIter = minIter;
        }
        @Override
        public void run() {
            addJSON0PredictionsAC(result, mi, maxResults, constraintFilter, noThresh, timeHint,
                    agent, kb, minIter);
        }
    }

    /**
     * Same as addJSON0PredictionsACRunnable but for addJSON0PredictionsARA, used by
     * verifyJSON0RelationPredictions.
     */
    protected class addJSON0PredictionsARARunnable implements Runnable {
        protected Result2 result;
        protected MappedInstance mi;
        protected int maxResults;
        protected boolean constraintFilter;
        protected boolean noThresh;
        protected int timeHint;
        protected String agent;
        protected String kb;
        protected int minIter;

        public addJSON0PredictionsARARunnable(Result2 result, MappedInstance mi, int maxResults,
                                              boolean constraintFilter, boolean noThresh,
                                              int timeHint, String agent, String kb, int minIter) {
            this.result = result;
            this.mi = mi;
            this.maxResults = maxResults;
            this.constraintFilter = constraintFilter;
            this.noThresh = noThresh;
            this.timeHint = timeHint;
            this.agent = agent;
            this.kb = kb;
            this.minIter = minIter;
        }
        @Override
        public void run() {
            addJSON0PredictionsARA(result, mi, maxResults, constraintFilter, noThresh, timeHint,
                    agent, kb, minIter);
        }
    }

    /**
     * Re-asks the agent (getJSON0 passes "OE") about each category prediction that already has a
     * strong enough justification. Each such item becomes a fresh MappedInstance built from its
     * own arguments; the tasks run on numThreads threads into one shared newResult, which is then
     * merged into result with addOrReplace.
     */
    protected void verifyJSON0CategoryPredictions(Result2 result, MappedInstance mi,
                                                  int maxResults, boolean constraintFilter,
                                                  boolean noThresh, int timeHint, String agent,
                                                  String kb, int minIter) {
        try {
            Result2 newResult = new Result2();

            ExecutorService threadPool = Executors.newFixedThreadPool(numThreads);
            for (ItemsItem item : result.items) {
                // noThresh starts every item as sufficient; otherwise at least one justification
                // must reach minValidationScore, so an item with none is skipped. With the default
                // 0.0 any non-negative probability qualifies.
                boolean sufficientScore = noThresh;
                for (SourceProb j : item.justifications) {
                    if (j.getProb() >= minValidationScore) {
                        sufficientScore = true;
                        break;
                    }
                }
                if (sufficientScore) {
                    MappedInstance newMI = new MappedInstance();
                    // The item's predicate string is turned back into a KB value; the item's own
                    // arguments, not the original query's, fill the instance.
                    newMI.predicate = KbManipulation.gpe(item.predicate);
                    // Raw immutable empty lists are placeholders; each view is replaced only when
                    // the item supplies a value for it.
                    newMI.con1 = Collections.EMPTY_LIST;
                    newMI.tok1 = Collections.EMPTY_LIST;
                    newMI.lit1 = Collections.EMPTY_LIST;
                    if (item.ent1 != null) {
                        RTWValue ent = KbManipulation.gpe(item.ent1);
                        if (KbUtility.isConceptEntity(ent)) {
                            newMI.con1 = new ArrayList<RTWValue>();
                            newMI.con1.add(ent);
                        }
                        else {
                            newMI.tok1 = new ArrayList<RTWValue>();
                            newMI.tok1.add(ent);
                        }
                        newMI.lit1 = new ArrayList<String>();
                        // All literal strings of the entity, so the verifier can score every
                        // spelling.
                        for (String lit : KbUtility.getLiteralStrings(ent, null)) {
                            newMI.lit1.add(lit);
                        }
                    }
                    else {
                        newMI.lit1 = new ArrayList<String>();
                        newMI.lit1.add(item.lit1);
                        // A literal that maps to no entity leaves con1 and tok1 as empty lists;
                        // the literal alone is then scored.
                        RTWValue ent = KbUtility.getEntityHavingLiteral(item.lit1);
                        if (ent != null) {
                            if (KbUtility.isConceptEntity(ent)) {
                                newMI.con1 = new ArrayList<RTWValue>();
                                newMI.con1.add(ent);
                            }
                            else {
                                newMI.tok1 = new ArrayList<RTWValue>();
                                newMI.tok1.add(ent);
                            }
                        }
                    }
                    // All tasks write into the same newResult; the OE and cached paths lock that
                    // result while adding to it.
                    threadPool.submit(new addJSON0PredictionsACRunnable(newResult, newMI, maxResults,
                            constraintFilter, noThresh, timeHint, agent, kb, minIter));
                }
            }
            // shutdown lets queued tasks finish; the loop waits in 200 ms steps until all have.
            threadPool.shutdown();
            while (!threadPool.awaitTermination(200L, TimeUnit.MILLISECONDS)) {
                // wait
            }

            for (ItemsItem newItem : newResult.items) {
                // Null entries are logged and skipped instead of being merged.
                if (newItem == null) {
                    log.warn("NULL item in newResult");
                    continue;
                }
                // Merging keeps the stronger justification per agent, so a verifier score only
                // replaces an existing one from the same agent when it is higher.
                addOrReplace(result, newItem);
            }
        }
        catch (Exception e) {
            throw new RuntimeException("verifyJSON0CategoryPredictions(...)", e);
        }
    }

  /**
   * Relation counterpart of verifyJSON0CategoryPredictions: both arguments of each sufficiently
   * scored item are rebuilt into a MappedInstance, re-asked through addJSON0PredictionsARA on
   * numThreads threads, and the answers are merged back.
   */
  protected void verifyJSON0RelationPredictions(Result2 result, MappedInstance mi,
                                               int maxResults, boolean constraintFilter,
                                               boolean noThresh, int timeHint, String agent,
                                               String kb, int minIter) {
    try {
      Result2 newResult = new Result2();
      ExecutorService threadPool = Executors.newFixedThreadPool(numThreads);
      for (ItemsItem item : result.items) {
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

          // Arg2 starts as empty views too, which also makes con2 non-null, so the cached path
          // treats the instance as a relation.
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
      // After shutdown the empty-bodied loop below waits in 200 ms steps until every task has
      // finished.
      threadPool.shutdown();
      while (!threadPool.awaitTermination(200, TimeUnit.MILLISECONDS));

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
   * Score cache shared by all threads, unlike resultCacheMap, and accessed only inside
   * synchronized(oeCache). Keys are the normalized literal for categories and the two normalized
   * literals joined by a tab for relations; it is created with size argument 2000.
   */
  protected FasterLRUCache<String, Pair<Double, String>> oeCache
    = new FasterLRUCache(2000);
  // Cache placeholder while another thread is fetching the OpenEval score for the same key
  protected static final Pair pleaseWait = new Pair(-1.0, " PLEASE WAIT ");
  /**
   * Gets an oeUtil score for each literal of arg1 in the query category, sharing one fetch among
   * threads that ask about the same key at once, and adds it as an EVIDENCE justification.
   */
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
        // The first thread to miss installs pleaseWait and becomes the fetcher; any other thread
        // finding pleaseWait polls below.
        synchronized(oeCache) {
          response = oeCache.get(key);
          if (response == null) {
            oeCache.put(key, pleaseWait);
          }
          totalSleep = 0;
        }
        // Polls every 200 ms for up to 30000 ms, about 150 checks; after that the waiter gives up
        // on the placeholder and fetches the score itself.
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
          // Model sets with OE disabled have no oeUtil, which leaves response null.
          if (modelSetMap.get(kb).oeUtil != null) {
            response = modelSetMap.get(kb).oeUtil.scoreInstance(i);
          }
          // A missing score removes the placeholder so waiters fetch for themselves, and returns
          // from the whole method, so later literals in lit1 are not scored.
          if (response == null) {
            synchronized(oeCache) {
              oeCache.remove(key);
            }
            return;
          } else {
            synchronized(oeCache) {
              // The real response replaces the placeholder, which ends other threads' polling.
              oeCache.put(key, response);
            }
            String logProv = response.getRight();
            // Only the logged provenance is cut, to 50 characters plus "..."; the justification
            // keeps the full text.
            if (logProv.length() > 50) {
              logProv = logProv.substring(0, 50) + "...";
            }
            log.info("OpenEval response " + oeLit + " generalizations " +
                     mi.predicate + ": " + response.getLeft() + " " + logProv);
          }
        }

        // A NaN score also ends the whole method rather than skipping just this literal.
        if (response.getLeft().isNaN()) return;

        // Verification tasks share one result, so justifications are added under its lock.
        synchronized(result) {
          Collection<SourceProb> justifications
            = result.getJustificationsByAssertion(null, lit, mi.predicate.asString(), null, null, agent);
          if (justifications != null) {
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

  /**
   * Relation counterpart of addJSON0CategoryPredictionsOE: every pair of an arg1 literal and an
   * arg2 literal is scored, with the same placeholder protocol on a tab-joined key.
   */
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
            // Waiters poll for up to 60000 ms here, twice the category limit.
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
              // As in the category method, a missing score returns from the whole method, leaving
              // the remaining pairs unscored.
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
        
          // A NaN score likewise ends the method.
          if (response.getLeft().isNaN()) return;

          synchronized(result) {
            Collection<SourceProb> justifications
              = result.getJustificationsByAssertion
              (null, lit1, mi.predicate.asString(), null, lit2, agent);
            if (justifications != null) {
              // Both literals are URL-encoded into the provenance, comma separated.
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

  /**
   * Relation dispatch by agent name for addCachedJSON0Predictions; names outside these six throw.
   */
  protected void addJSON0RelationPredictions(Result2 result, MappedInstance mi,
                                             int maxResults, boolean constraintFilter,
                                             boolean noThresh, int timeHint, String agent,
                                             String kb, int minIter) {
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

  /**
   * Category dispatch by agent name; only KB, CKB, OCMC and OE have category handlers here, and
   * any other name throws.
   */
  protected void addJSON0CategoryPredictions(Result2 result, MappedInstance mi,
                                             int maxResults, boolean constraintFilter,
                                             boolean noThresh, int timeHint, String agent,
                                             String kb, int minIter) {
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

  /**
   * Runs the agent's category or relation handler for mi once per thread and option set, keeps its
   * Result2 in resultCacheMap, and copies the cached justifications into result.
   */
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
      // Tab-joined options, for example "KB\tmykb\t5\t10\t1\ttrue\tfalse" for timeHint 5, maxResults
      // 10, minIter 1, constraintFilter true and noThresh false. Each distinct combination gets its
      // own inner cache of up to 2000 instances.
      String cacheKey = agent + "\t" + kb + "\t" + timeHint + "\t" + maxResults + "\t" +
        minIter + "\t" + constraintFilter + "\t" + noThresh;
      // Outer map of the calling thread only; another thread computes and caches its own copy.
      FasterLRUCache<MappedInstance, Result2> agentCache = resultCacheMap.get().get(cacheKey);
      if (agentCache == null) {
        agentCache = new FasterLRUCache<MappedInstance, Result2>(resultCacheMapSize);
        resultCacheMap.get().put(cacheKey, agentCache);
      }
      Result2 cachedResult = null;
      // Lookup relies on MappedInstance equals and hashCode, so an instance rebuilt from the same
      // query hits the entry.
      cachedResult = agentCache.get(mi);
      if (cachedResult == null) {
        cachedResult = new Result2();
        // A null con2 means a category instance, routing to the category handlers.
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
        // Cached before copying, so later calls on this thread with an equal instance skip the
        // handlers.
        agentCache.put(mi, cachedResult);
      }
      // Copies justifications from the cached items into the caller's result. The cached Result2
      // itself stays unchanged for later hits. Verification tasks share one result, so the copy
      // holds its lock.
      synchronized(result) {
        for (ItemsItem srcItem : cachedResult.items) {
          // Each cached item is addressed in the caller's result by its own arguments and
          // predicate under this agent.
          Collection<SourceProb> dstJs = result.getJustificationsByAssertion(srcItem, agent);
          dstJs.addAll(srcItem.justifications);
        }
      }
    } catch (Exception e) {
      throw new RuntimeException
        ("addCachedJSON0Predictions(" + mi + ", " + agent + ", " + kb + ")", e);
    }
  }

  /**
   * Merges srcItem into the first item of result that matches it: a null argument field of an
   * existing item matches any value of srcItem, and the predicates must be equal. With no match,
   * srcItem itself is appended.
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
        // For each incoming justification the list is rebuilt: a same-agent entry is replaced only
        // by a higher probability, and one from a new agent is appended. For example {KB 0.6, X
        // 0.3} merged with KB 0.8 gives {KB 0.8, X 0.3}, and merged with Y 0.4 gives {KB 0.6, X
        // 0.3, Y 0.4}.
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
        // Only the first matching item is updated.
        break;
      }
    }
    if (needToAddItemsItem) {
      // The same object is added, not a copy, so later changes to srcItem also show in the result.
      result.items.add(srcItem);
    }
  }

  /**
   * Runs the agent for each descendant of the query predicate (categories or relations, by whether
   * con2 is null) and reports every answer under the query predicate itself, so a value found for
   * a more specific predicate counts for the general one. addOrReplace keeps the highest
   * probability per agent across descendants.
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
      // A shallow copy per descendant; only its predicate is changed.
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
        // Relabelling happens before the merge, so answers from different descendants for the same
        // arguments fold into one item.
        tmpItem.predicate = mi.predicate.asString();
        addOrReplace(result, tmpItem);
      }
    }
  }

  /**
   * Same as addJSON0PredictionsWithAncestry, one task per descendant on a fresh 24-thread pool.
   * Since the pool threads are new, their per-thread result caches start empty on each call.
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
            // Merges from different tasks go through result's lock.
            synchronized(result) {
              addOrReplace(result, tmpItem);
            }
          }
        }
      };
      threadPool.execute(r);
    }
    threadPool.shutdown();
    // Waits in 60-second steps until all tasks end; an interrupt is logged and the method returns,
    // possibly before every merge is done.
    try {
      while (!threadPool.awaitTermination(60, TimeUnit.SECONDS));
    } catch (InterruptedException e) {
      log.error("Interrupted!", e);
    }
  }

  // Maps a category to the predicates that may still be applied to concepts of that category.
  protected static HashMap<String, Set<String>> mutexExceptions;

  // Returns, per agent, the strongest justification found at or below 'pred' for the arguments of
  // 'target', and removes the weaker ones from 'result' along the way.
  protected Map<String, SourceProb> filterJSON0AncestrallyRedundantPredictionsHelper(Result2 result, ItemsItem target, String pred) {
    // Walks the hierarchy depth first: children are processed before pred's own items, so each
    // item is compared with the strongest per-agent justification found below it.
    Map<String, SourceProb> best = new HashMap<>();
    // For each descendant, with each predicate, collect predictions with each source.
    for (RTWValue child : KbManipulation.getValue("specializations", KbManipulation.gpe(pred)).iter()) {
      // Specializations that are neither categories nor relations are skipped.
      if (!KbUtility.isCategory(child) && !KbUtility.isRelation(child)) {
        continue;
      }
      Map<String, SourceProb> tmp = filterJSON0AncestrallyRedundantPredictionsHelper(result, target, child.asString());
      if (best == null) {
        best = tmp;
      } else {
        // Get the more likely of each prediction that occurrs in both maps.
        for (String agent : tmp.keySet()) {
          SourceProb tj = tmp.get(agent);
          SourceProb bj = best.get(agent);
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
      // Only items with exactly this predicate are judged at this level; all others pass through
      // unchanged.
      if (!item.predicate.equals(pred)) {
        finalItems.add(item);
        continue;
      }
      // Argument kinds must match: an item with a literal arg1 is never judged against a target
      // with an entity arg1.
      if ((target.lit1 == null) ^ (item.lit1 == null)
        || (target.ent1 == null) ^ (item.ent1 == null)
        || (target.lit2 == null) ^ (item.lit2 == null)
        || (target.ent2 == null) ^ (item.ent2 == null)) {
        finalItems.add(item);
        continue;
      }
      // Then the argument values themselves must equal the target's.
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
        // A justification is dropped when a descendant gave the same agent at least its
        // probability, within 1e-7. With child KB 0.9, a parent KB 0.7 is dropped; a parent KB
        // 0.95 is kept and becomes the value its own ancestors are compared with.
        if (bj != null && bj.getProb() > j.getProb() - 0.0000001) {
          continue;
        }
        best.put(j.getAgent(), j);
        finalJustifications.add(j);
      } // item.justifications
      item.justifications = finalJustifications;
      // Items left with no justifications disappear from the result.
      if (item.justifications.size() > 0) {
        finalItems.add(item);
      }
    }
    result.items = finalItems;
    // The caller merges this map with those of its other children.
    return best;
  }

  // Output argument.
  protected void filterJSON0AncestrallyRedundantPredictions(Result2 result) {
    // Identify the unique combinations of arguments.
    List<ItemsItem> targets = new ArrayList<>();
    // The first item with each distinct argument combination becomes a target; later items with
    // the same kinds and values fold into it.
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
        // The root names everypromotedthing and relatedto start the walk, so every predicate below
        // them is visited for this target.
        filterJSON0AncestrallyRedundantPredictionsHelper(result, target, "everypromotedthing");
      } else {
        filterJSON0AncestrallyRedundantPredictionsHelper(result, target, "relatedto");
      }
    } // target
  }

  // Returns the highest KI probability found at or below 'pred' for the arguments of 'target',
  // and removes the weaker predictions from 'result' along the way.
  protected double filterJSON0AncestrallyRedundantKIPredictionsHelper(Result2 result, ItemsItem target, String pred) {
    // Starts at negative infinity, so without any KI score below, any KI score at this level
    // counts as better.
    double best = Double.NEGATIVE_INFINITY;
    // For each descendant, with each predicate, collect predictions with each source.
    for (RTWValue child : KbManipulation.getValue("specializations", KbManipulation.gpe(pred)).iter()) {
      if (!KbUtility.isCategory(child) && !KbUtility.isRelation(child)) {
        continue;
      }
      // The strongest KI probability among all descendants is what this level must beat.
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

      // Only the first KI justification of an item is considered, and an item without one is
      // removed. For example a child KI 0.8 removes a parent item with KI 0.7, while KI 0.9 keeps
      // it and raises best to 0.9.
      boolean better = false;
      List<SourceProb> finalJustifications = new ArrayList<>(item.justifications.size());
      for (SourceProb j : item.justifications) {
        if (!j.getAgent().equals("KI")) {
          continue;
        }
        // best also rises within this level, so of two items with equal arguments and predicate, a
        // later one must beat the earlier one.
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
    // Same target collection as filterJSON0AncestrallyRedundantPredictions.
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
        // Same roots as the non-KI filter.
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
      // Argument kinds: 'L' literal, 'T' token entity, 'C' concept entity or "*" entity, and ' '
      // for a missing arg2.
      char arg1 = ' ', arg2 = ' ';
      if (query.lit1 != null) {
        arg1 = 'L';
      } else {
        // An entity "*" counts as a concept, so a wildcard arg1 is answered with concepts.
        if (query.ent1.equals("*") || KbUtility.isConceptEntity(query.ent1)) {
          arg1 = 'C';
        } else {
          arg1 = 'T';
        }
      }
      if (query.lit2 != null) {
        arg2 = 'L';
      } else if (query.ent2 != null) {
        if (query.ent2.equals("*") || KbUtility.isConceptEntity(query.ent2)) {
          arg2 = 'C';
        } else {
          arg2 = 'T';
        }
      }
      // Forcing concepts also overwrites the query's entity fields with "*", which changes the
      // caller's query item and makes every concept a match.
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
      while (true) {
        for (ItemsItem srcItem : srcResult.items) {
          List<ItemsItem> dstItems1 = new ArrayList<>();

          // Each branch below turns the source item's first argument into zero or more items of
          // the query's kind in dstItems1.
          if (arg1 == 'L') {
            // D. literal
            if (srcItem.lit1 != null) {
              // D.D. literal
              if (!query.lit1.equals("*")) {
                // Use the query's spelling of the literal.
                srcItem.lit1 = query.lit1;
              }
              // The source item itself is reused, with its lit1 possibly respelled.
              dstItems1.add(srcItem);
            } else {
              // D.C. entity
              Set<String> lcFilter = new HashSet<>();
              // One item per literal spelling of the entity, deduplicated regardless of case:
              // "Abc" and "abc" give one item.
              for (String literal : KbUtility.getLiteralStrings(KbManipulation.gpe(srcItem.ent1), null)) {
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
              // A literal becomes its normalized token, if that token exists and matches the
              // query.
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

            // Literals and tokens are mapped to concepts only in the second pass, after concepts
            // already present in the source were added in the first.
            if (srcItem.lit1 != null) {
              // D.D. literal
              if (!inConceptLoop) {
                String token = KbUtility.normalizeEntityName(srcItem.lit1);
                if (KbManipulation.isEntity(token)) {
                  // Each concept the literal's token refers to is a candidate.
                  for (RTWValue concept : KbManipulation.getValue("refersToConcept", KbManipulation.gpe(token)).iter()) {
                    if (!query.ent1.equals("*") && !query.ent1.equals(concept.asString())) {
                      continue;
                    }
                    boolean skipThis = false;
                    if (isCategory) {
                      // A concept that already has a category in dstResult is blocked from this
                      // predicate when that category's mutexExceptions set lacks it.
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
                        // Candidate generalizations of the concept in the KB are checked the same
                        // way.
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
                // Same mapping for a token entity arg1.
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
          // Arg2 follows the same rules, but without a pass restriction or the mutex test.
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
          // Category items need only the first argument.
          if (arg2 == ' ') {
            dstItems = dstItems1;
          } else {
            // A relation item with no mapping on either side yields nothing. For 'L' and 'T' first
            // arguments both passes produce the same items, and addOrReplace folds the repeat into
            // the first.
            if (dstItems1.size() == 0 || (arg2 != ' ' && dstItems2.size() == 0)) {
              continue;
            }
            // With one side single, its fields are copied into each item of the other side, which
            // may be the source item itself.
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
              // Otherwise the cross product is built; every pair shares the source's justification
              // list object.
              dstItems = new ArrayList<>(dstItems1.size() * dstItems2.size());
              for (ItemsItem item1 : dstItems1) {
                for (ItemsItem item2 : dstItems2) {
                  ItemsItem dstItem = new ItemsItem();
                  dstItem.lit1 = item1.lit1;
                  dstItem.ent1 = item1.ent1;
                  dstItem.lit2 = item2.lit2;
                  dstItem.ent2 = item2.ent2;
                  dstItem.predicate = srcItem.predicate;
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
            // Merging folds items that map to the same arguments, keeping the stronger
            // justification per agent.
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
      throw new RuntimeException("unmapJSON0Predictions(<dst>, <src>, " + query + ", " + forceConcepts + ")", e);
    }
  }

  // Adds the predictions of the given agent for the mapped instance to 'result'.
  protected void addJSON0PredictionsARA(Result2 result,  MappedInstance mi, int maxResults, boolean constraintFilter, boolean noThresh, int timeHint, String agent, String kb, int minIter) {
    try {
      // OCMC has no relation handler, so nothing is added for it.
      if (agent.equals("OCMC")) {
        // Nothing is added for OCMC.
      } else if (agent.equals("OE")) {
        // OE scores the literal pairs directly through the cache.
        addCachedJSON0Predictions(result, mi, maxResults, constraintFilter, noThresh, timeHint, agent, kb, minIter);
      } else if (agent.equals("KB") || agent.equals("CKB") || agent.equals("OPRA") || agent.equals("ORWR") || agent.equals("OPRA2")) {
        // Other agents answer the relation with arg2 open, through addJSON0PredictionsAR_, and
        // only answers whose second argument is among the instance's arg2 views are kept.
        MappedInstance mi2 = new MappedInstance(mi);
        mi2.predicate = mi.predicate;
        Result2 tmpResult = new Result2();
        addJSON0PredictionsAR_(tmpResult, mi2, maxResults, constraintFilter, noThresh, timeHint, agent, kb, minIter);
        // Keep only the predictions whose second argument matches the instance, and merge their
        // justifications into the matching assertions of 'result'.
        for (ItemsItem item : tmpResult.items) {
          // Answers without ent2 are skipped before the match test.
          if (item.ent2 == null) {
            continue;
          }
          RTWValue ent2 = KbManipulation.gpe(item.ent2);
          // ent2 matches when it is one of the instance's arg2 concepts or tokens; the lit2 test
          // compares the answer's lit2.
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
        throw new RuntimeException("Unrecognized agent \"" + agent + "\"");
      }
    } catch (Exception e) {
      throw new RuntimeException("addJSON0PredictionsARA(" + mi + ", " + agent + ", " + kb + ")", e);
    }
  }
  // File that incoming JSON0 queries are appended to; null disables query logging
  protected static String json0Log = null;
  /**
   * First name in the modelSets property, set by initializeModelSetMap; getJSON0 and the predict
   * calls use it when no model set is given.
   */
  protected static String defaultModelSet = null;

  /**
   * Relation query with arg1 given and arg2 open: OCMC and OE add nothing, the five model agents
   * run through the ancestry expansion, and other names throw.
   */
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

  /**
   * Relation query with both arguments given and the predicate open: each token relation except
   * the root relatedto is tried through addJSON0PredictionsARA. OE adds nothing here, and every
   * other call logs the warning below.
   */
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

  /**
   * Relation query with arg1 given, predicate and arg2 open. OPRA2 handles the "*" predicate
   * itself through the cache; every other agent tries each token relation except relatedto through
   * addJSON0PredictionsAR_.
   */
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
      if (agent.equals("OPRA2")) {
        addCachedJSON0Predictions(
            result, mi, maxResults, constraintFilter, noThresh, timeHint, agent, kb, minIter);
        return;
      }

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

  /**
   * Relation query with arg1 open and arg2 given: asks the inverse relation with the arguments
   * swapped and flips the answers back.
   */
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
      // The relation must have a scalar inverse slot.
      RTWValue inverse = KbManipulation.getValue("inverse", mi.predicate).needScalar();

      // The inverse is asked about the given arg2, with the wildcard arg1 as its arg2.
      MappedInstance mi2 = new MappedInstance(mi);
      // The views are swapped between the two sides; the lists are shared, not copied.
      mi2.predicate = inverse;
      mi2.con1 = mi.con2;
      mi2.tok1 = mi.tok2;
      mi2.lit1 = mi.lit2;
      mi2.con2 = mi.con1;
      mi2.tok2 = mi.tok1;
      mi2.lit2 = mi.lit1;

      // What earlier agents added is turned back to the inverse's form first, so this agent's
      // items join theirs and the flip after the call turns each item once.
      flipRelations(result);
      addJSON0PredictionsAR_(
          result, mi2, maxResults, constraintFilter, noThresh, timeHint, agent, kb, minIter);
      // Turns everything in result, this agent's answers included, back into the query's
      // direction.
      flipRelations(result);

      mi.predicate = relation;
    } catch (Exception e) {
      throw new RuntimeException("addJSON0Predictions_RA(" + mi + ", " + agent + ", " + kb + ")", e);
    }
  }

  /**
   * Top-N for a relation with both arguments open is not computed online; the exception reaches
   * getJSON0, which returns its message chain in kind.
   */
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
      // predicate and arg2 both wildcards; flipRelations is then applied to the result, after
      // turning what earlier agents added back to that form.
      mi2.con1 = mi.con2;
      mi2.tok1 = mi.tok2;
      mi2.lit1 = mi.lit2;
      mi2.predicate = new RTWStringValue("*");
      // Arg2 becomes "*", so addJSON0PredictionsA__ treats the instance as arg1 given with
      // predicate and arg2 open.
      mi2.setArg2Wildcard();

      flipRelations(result);
      addJSON0PredictionsA__(
          result, mi2, maxResults, constraintFilter, noThresh, timeHint, agent, kb, minIter);
      flipRelations(result);
    } catch (Exception e) {
      throw new RuntimeException("addJSON0Predictions__A(" + mi + ", " + agent + ", " + kb + ")", e);
    }
  }

  /**
   * Category query with arg1 given: the relation-only agents add nothing, OCMC, KB and CKB run
   * through the ancestry expansion, and OE is answered from the cache without it.
   */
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

  /**
   * Category query with an open predicate: every token category except the root everypromotedthing
   * is tried through addJSON0PredictionsAC; OE adds nothing.
   */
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

  /**
   * Top-N for a category with an open arg1 is not computed online, so this always fails.
   */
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
    try {
      throw new RuntimeException(
          "Top-N predictions can only be precomputed and is not currently supported");
    } catch (Exception e) {
      throw new RuntimeException("addJSON0Predictions_C(" + mi + ", " + agent + ", " + kb + ")", e);
    }
  }

  /**
   * Routes by which parts are wildcards. For categories, a given arg1 goes to
   * addJSON0PredictionsAC or, with an open predicate, to addJSON0PredictionsA_, and an open arg1
   * to addJSON0Predictions_C; for relations, for example, given arguments with an open relation go
   * to addJSON0PredictionsA_A, and an open arg1 with a given relation and arg2 to
   * addJSON0Predictions_RA.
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
      boolean isCategory = mi.con2 == null;
      // Wildcards are found only through the literal views, which setArg1Wildcard and
      // setArg2Wildcard fill with "*"; a literal query of "*" also takes that path in
      // getMappedInstance.
      boolean wildArg1 = mi.lit1.contains("*");
      // lit2 is null for categories, so wildArg2 stays false there.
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
            // A category query with both arg1 and predicate open is refused.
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
              // A relation query with every part open is refused.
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
   * Appends one line per query to json0Log when it is set; synchronized keeps appends from
   * concurrent calls on this object from interleaving.
   */
  protected synchronized void logJSON0(ItemsItem instance, String hostmask) {
    if (json0Log != null) {
      String lit1 = instance.lit1;
      if (lit1 == null) {
        lit1 = "";
      } else {
        // Tabs and newlines in fields become spaces and nulls become empty, so each query is
        // exactly one line of six tab-separated columns, the last being the hostmask.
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
      try {
        FileUtility.appendLine(line, json0Log);
      } catch (Exception e) {
        // A logging failure is only warned about and never fails the query.
        log.warn("Error logging query", e);
      }
    }
  }

  @Override
  public Result2 getJSON0(
      ItemsItem instance, int maxResults, int timeHint, String agents, String kb, String hostmask, int minIter)
      throws RemoteException {
    try {
      // Cheap on every request: after the first full run it returns at once.
      initStatics();

      Timer t = new Timer();
      t.start();

      if (verboseLogging) {
        log.info("getJSON0(" + instance + ", " + maxResults + ", " + timeHint + ", " + agents + ", " + kb + ", " + hostmask + ")");
      }

      logJSON0(instance, hostmask);

      // An empty or null kb selects the default model set; an empty or null agent list means "KB".
      if (kb == null || kb.equals("")) {
        kb = defaultModelSet;
      }
      if (agents == null || agents.equals("")) {
        agents = "KB";
      }

      // Any negative maxResults becomes 10; zero is passed through unchanged.
      if (maxResults < 0) {
        maxResults = 10;
      }

      // Invalid queries throw here and end up as an error message in kind.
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

      // Agents run in the listed order, each adding to the same result; an unrecognized agent name
      // throws in the handlers and fails the whole query.
      for (String agent : realAgentList) {
        Timer ta = new Timer();
        if (verboseLogging) ta.start();
        addJSON0Predictions(
            result, mi, maxResults, constraintFilter, noThresh, timeHint, agent, kb, minIter);
        if (verboseLogging) log.info(agent + " took " + ta.getElapsedTimeFracAuto());
      }

      // Verification runs only when OE is among the agents, and always verifies with "OE".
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

      // Unmapping comes before KI scoring and redundancy removal, so those see the query's
      // argument kinds.
      if (unmapResults) {
        log.info("Merging literal, token, and concept predictions...");
        Result2 mappedResult = result;
        // The unmapped result replaces the original, which is only read from.
        result = new Result2();
        unmapJSON0Predictions(result, mappedResult, instance, forceConcepts);
      }

      log.info("Applying final constraint filters, and getting final scores...");

      // KI scoring, with its constraint filter, runs after all agents and verification so every
      // justification feeds the score.
      if (doKI) {
        addJSON0KIPredictions(result, mi, maxResults, constraintFilter, timeHint, kb);
      }

      log.info("Eliminating redundancies...");

      // With KI only the KI scores decide redundancy; otherwise each agent is compared separately.
      if (doKI) {
        filterJSON0AncestrallyRedundantKIPredictions(result);
      } else {
        filterJSON0AncestrallyRedundantPredictions(result);
      }

      // The entity map is built last, so it covers only items that survived the filters.
      buildEntMap(result);

      result.kind = "NELLQueryDemoJSON0";

      // Memory figures in megabytes for the timing log.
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
      Throwable t = e;
      while (t != null) {
        // Each deeper cause is prepended, so the innermost message comes first; for a missing arg1
        // the kind reads "Arg1 missing" followed by the getMappedItem(...) context.
        msg = t.getMessage() + "\n" + msg;
        t = t.getCause();
      }
      Result2 err = new Result2();
      err.kind = msg;
      // Errors come back as a normal return value, not as a RemoteException.
      return err;
    }
  }

  @Override
  public Map<String, Map<String, Object>> getJSON0Categories(String kb) throws RemoteException {
    try {
      // Maps each token category's name to the listed slots that hold a value.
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
          // Slots without a value are left out of the category's map.
          if (loc.isEmpty()) {
            continue;
          }
          // A slot counts as multi-valued when its own nrofvalues slot is "any"; anything else is
          // read as a scalar.
          boolean scalar =
              !KbManipulation.getValue("nrofvalues", slot).intoScalar().equals("any");
          if (scalar) {
            RTWValue v = loc.intoScalar();
            // A scalar that is a list becomes a list of strings; any other scalar becomes one
            // string.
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
              // In multi-valued slots, list-valued entries are skipped.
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
      // Same as getJSON0Categories for every token relation, with the relation slot list above.
      for (RTWValue relation : KbUtility.getTokenRelations(false)) {
        HashMap<String, Object> metadata = new HashMap<String, Object>();

        for (String slot : predSlots) {
          RTWLocation loc = KbManipulation.getValue(slot, relation);
          if (loc.isEmpty()) {
            continue;
          }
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

  /**
   * Describes the agent names getJSON0 accepts, plus KI, which getJSON0 treats as an option flag.
   */
  @Override
  public Map<String, String> getJSON0Agents() throws RemoteException {
    try {
      initStatics();

      HashMap<String, String> map = new HashMap<String, String>();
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
  /**
   * Loaded once by getProperties and shared by every static initializer here.
   */
  protected static Properties properties;
  protected static boolean filterPredictionsByDefault = false;
  /**
   * Set from allPairsFilter; when null, any "-AP" method fails with an exception.
   */
  protected static String allPairsFilter = null;
  /**
   * Per predicate name, the names listed in its mutexPredicates slot; built in initStatics.
   */
  protected static HashMap<String, Set<String>> mutexPredicates;
  /**
   * Set only at the end of initStatics, after every table is built.
   */
  protected static boolean staticsInitialized = false;
  /**
   * Test graphs by working directory, filled by getTestGraph.
   */
  protected static Map<String, PRAGraph> testGraphMap = new HashMap<String, PRAGraph>();

  /**
   * Populate the top-per-relation map from a tab-separated top relations file.
   * Results whose answer is not already known in the KB are marked "NOVEL".
   * Does not remove supersets, reversals, or inverses -- the caller still must do that.
   *
   * @param dst Destination map.
   * @param filename Input file.
   */
  protected static void populateTopPerRelationMap(Map<RTWValue, List<PRARMI.Result>> dst,
      String filename) {
    // Each line has the relation in column 0, "candidateValues(arg1, arg2)" in column 3, the score
    // in column 4 and path and weight pairs from column 5 on.
    try {
      // Both groups are greedy, so the split is at the last ", ": "candidateValues(a, b, c)" gives
      // arg1 "a, b" and arg2 "c".
      Pattern argsPattern = Pattern.compile("candidateValues\\((.*), (.*)\\)");
      log.info("Loading top relations from " + filename + "...");
      for (String line : FileUtility.readFileIntoList(filename)) {
        try {
          String[] cols = line.split("\t");
          RTWValue relation = KbManipulation.gpe(cols[0]);
          String args = cols[3];
          double score = Double.parseDouble(cols[4]);
          Matcher m = argsPattern.matcher(args);
          if (!m.matches()) {
            throw new RuntimeException("\"" + args + "\" doesn't match");
          }
          Result r = new Result(m.group(1), relation.asString(), m.group(2), score);
          // Pairs are read two columns at a time; path "p" in column 5 with weight "0.3" in column
          // 6 adds "p\t0.30000". An odd trailing column makes cols[i + 1] throw, which fails the
          // load with the line quoted.
          for (int i = 5; i < cols.length; i += 2) {
            String path = cols[i];
            score = Double.parseDouble(cols[i + 1]);
            r.provenance.add(path + String.format("\t%.5f", score));
          }
          
          List<PRARMI.Result> list = dst.get(relation);
          if (list == null) {
            list = new ArrayList<PRARMI.Result>();
            dst.put(relation, list);
          }
          boolean novel = true;
          RTWValue answerRTW = KbManipulation.gpe(r.arg2);
          // The answer is novel unless the KB already holds it for arg1 under the relation or any
          // descendant relation; "NOVEL" is then put first in the provenance.
          if (KbManipulation.getLoc(r.arg1, relation).contains(answerRTW)) {
            // If we know the answer already (for the kb value of the arg1 and relation in this
            // line), then it's not novel.
            novel = false;
          } else {
            for (RTWValue drel : KbUtility.getDescendentRelations(relation)) {
              if (KbManipulation.getLoc(r.arg1, drel).contains(answerRTW)) {
                // If we know some child value already, then the answer isn't novel.
                novel = false;
                break;
              }
            }
          }
          if (novel) {
            r.provenance.add(0, "NOVEL");
          }
          list.add(r);
        } catch (Exception e) {
          // A bad line fails the whole load, with that line in the message.
          throw new RuntimeException("Line \"" + line + "\"", e);
        }
      }
    } catch (Exception e) {
      throw new RuntimeException("populateTopPerRelationMap(<dst>, \"" + filename + "\")", e);
    }
  }

  /**
   * Load the test graph.
   *
   * @param workingDir Working directory where test_graph is found.  This function also writes
   *    a conf file there when the graph is not loaded yet.
   * @return The PRAGraph for workingDir, loaded once and cached.
   */
  protected static synchronized PRAGraph getTestGraph(String workingDir) {
    try {
      // Cached per directory, so later calls return the same graph without rereading it.
      PRAGraph testGraph = testGraphMap.get(workingDir);
      if (testGraph != null) {
        return testGraph;
      }

      PRAUtil util = new PRAUtil();
      util.init(properties);

      log.info("Initializing working directory " + workingDir);
      Set<RTWValue> targetRelations = new HashSet<RTWValue>();
      util.addTargetRelations(targetRelations, properties);
      
      // Write the conf file for the test graph.
      properties.put("andPaths", "and_paths=");
      util.writeConfFile(workingDir + "/conf", null, "dummytask", null,
          workingDir + "/test_graph", null, targetRelations, properties);

      // The graph is built for the target relations found in properties and loaded from
      // workingDir/test_graph.
      testGraph = new PRAGraph(util, targetRelations);
      testGraph.load(workingDir + "/test_graph");
      testGraphMap.put(workingDir, testGraph);
      return testGraph;
    } catch (Exception e) {
      throw new RuntimeException("getTestGraph(\"" + workingDir + "\")", e);
    }
  }

  /**
   * Load the trained models for the target relations.
   *
   * @param modelDir Points to train.models, which should be the result of the 'output' directory
   *    within a particular working directory (normally the same as used in getTestGraph().
   * @param testGraph Test graph initialized in the same working directory used for modelDir.
   * @return A new initialized Model for each target relation that has a model file.
   */
  protected static synchronized Map<RTWValue, PRATT.Model> loadModels(String modelDir,
      PRAGraph testGraph) {
    try {
      log.info("Loading models from " + modelDir + "...");
      Map<RTWValue, PRATT.Model> map = new HashMap<RTWValue, PRATT.Model>();
      PRAUtil util = testGraph.getUtil();
      
      HashSet<RTWValue> targetRelations = new HashSet<RTWValue>();
      util.addTargetRelations(targetRelations, properties);

      for (RTWValue relation : targetRelations) {
        try {
          // The model file is named after the relation's PRA name.
          String praRelation = util.relationMap.get(relation);
          String modelFile = modelDir + "/" + praRelation;
          File f = new File(modelFile);
          if (!f.exists()) {
            log.warn("Model file " + modelFile + " for " + relation + " not found");
            continue;
          }
          // A missing edge type is only logged; the model still loads, and OPRA checks the edge
          // type again at query time.
          if (testGraph.getGraph().edgeType_index_.tryGet(praRelation) < 0) {
            log.info("Test graph does not contain edge type " + praRelation +
                " for relation " + relation);
          }

          log.debug("Loading " + modelFile + " for " + relation + "...");
          List<String> modelList = FileUtility.readFileIntoList(f);
          if (modelList.size() > 0) {
            // More than two tab-separated columns on the first line selects a FORIModel, for
            // example "a\tb\tc"; otherwise a ModelPathRank is loaded. An empty file loads nothing.
            if (modelList.get(0).split("\t").length > 2) {
              FORIModel foriModel = new FORIModel(testGraph.getWalker());
              foriModel.loadModel(modelFile);
              map.put(relation, new PRATT.Model(foriModel, util));
            } else {
              PRAModel model =
                  new ModelPathRank(testGraph.getWalker());
              model.loadModel(modelFile);
              map.put(relation, new PRATT.Model(model, util));
            }
          }
        } catch (Exception e) {
          // A bad model file fails the whole load, naming the relation.
          throw new RuntimeException("Initializing " + relation, e);
        }
      }

      log.info("Loaded " + map.size() + " models.");
      return map;
    } catch (Exception e) {
      throw new RuntimeException("loadModels(\"" + modelDir + "\", <testGraph>)", e);
    }
  }

  protected static synchronized void loadPRA2Models(ModelSet ms, String baseDir) {
    try {
      Set<String> relationBlacklist = new HashSet<String>();
      // Result subdirectories named in pra2RelationBlacklist are never loaded.
      for (String s : properties.getPropertyValueArray("pra2RelationBlacklist")) {
        relationBlacklist.add(s);
      }

      log.info("Checking for PRA2 models in " + baseDir + "...");
      Map<String, List<Vector<Double>>> relationModelMap = new HashMap<String, List<Vector<Double>>>();
      String nodeDictFile = baseDir + "/node_dict.tsv";
      String edgeDictFile = baseDir + "/edge_dict.tsv";
      String graphFile = baseDir + "/graph_chi/edges.tsv";
      String modelDir = baseDir + "/results";
      String pathTypeFactoryString = null;
      // The factory description is optional; only its first line is used.
      try {
        String pathTypeFactoryDescription = baseDir + "/factory_description.txt";
        BufferedReader reader = new BufferedReader(new FileReader(pathTypeFactoryDescription));
        pathTypeFactoryString = reader.readLine();
        reader.close();
        log.info("Found a factory description; using vector space walks.");
      } catch (IOException e) {
        log.info("No factory description found; using default path type factory (plain PRA).");
      }
      String outputBase = null;
      int numShards = -1;
      // num_shards.tsv is required and holds a single integer on its first line.
      try {
        String numShardsFile = baseDir + "/num_shards.tsv";
        BufferedReader reader = new BufferedReader(new FileReader(numShardsFile));
        numShards = Integer.parseInt(reader.readLine());
        reader.close();
      } catch (IOException e) {
        throw new RuntimeException("Missing num_shards.tsv file!", e);
      }
      // Fixed walks per path passed to every predictor.
      int walksPerPath = 100;

      List<String> modelFiles = new ArrayList<String>();
      List<String> allowedTargetsFiles = new ArrayList<String>();

      // Rebuilt on every call; with several predictors each call reads the same directory and so
      // yields the same set.
      ms.pra2Relations = new HashSet<String>();
      // File.list returns null for a missing results directory, and the loop then throws, which is
      // wrapped below.
      for (String subdir : new File(modelDir).list()) {
        File subdirFile = new File(modelDir + "/" + subdir);
        if (subdirFile.isDirectory() && !relationBlacklist.contains(subdir)) {
          try {
            // A subdirectory whose range cannot be read is skipped with a warning, before its
            // weights file is checked.
            RTWValue range = KbManipulation.getValue("range", subdir).intoScalar();
            if (range.isNull()) {
              log.warn("Failed to retrieve range for " + subdir + " in " + modelDir);
              continue;
            }
            RTWValue tokenrelation = KbManipulation.getValue("tokenrelation", subdir).needScalar();

            String modelFile = baseDir + "/results/" + subdir + "/weights.tsv";
            if (new File(modelFile).isFile() == false) {
              log.info("No model file for " + subdir + ".  Ignoring.");
              continue;
            }
            // The allowed targets of a relation are the instances of its range category.
            String allowedTargetsFile = baseDir + "/category_instances/" + range.asString();
            modelFiles.add(modelFile);
            allowedTargetsFiles.add(allowedTargetsFile);

            ms.pra2Relations.add(subdir);
          } catch (Exception e) {
            throw new RuntimeException("Initializing " + subdir + " from " + modelDir, e);
          }
        }
      }

      log.info("Loading " + modelFiles.size() + " PRA2 models from " + baseDir + "...");
      // Adds one predictor to the pool per call, which is why loadModelSet calls this
      // numPRA2Predictors times.
      ms.pra2.add(new OnlinePraPredictor(modelFiles, nodeDictFile, edgeDictFile, graphFile,
          numShards, walksPerPath, allowedTargetsFiles, pathTypeFactoryString, outputBase));
    } catch (Exception e) {
      throw new RuntimeException("loadModels(\"" + baseDir + "\")", e);
    }
  }

  /**
   * Load all of the models related to a particular 'modelSet'.
   *
   * @param modelSet Name used in the modelSet.(name).* properties.
   */
  protected static synchronized void loadModelSet(String modelSet) {
    try {
      // Each of these is optional.
      ModelSet ms = new ModelSet();
      
      // Property modelSet.<name>.pra names a PRA working directory; with it come the test graph,
      // per-relation models, the RWR model and, if toprels.csv exists, precomputed top results.
      String praWorkingDir = properties.getProperty("modelSet." + modelSet + ".pra");
      if (praWorkingDir != null) {
        log.info("Loading PRA ModelSet for \"" + modelSet + "\" from " + praWorkingDir);
        ms.testGraph = getTestGraph(praWorkingDir);
        ms.util = ms.testGraph.getUtil();
        ms.modelMap = loadModels(praWorkingDir + "/output/train.models", ms.testGraph);
        ms.rwrModel = new RWRModel(ms.testGraph.getWalker());
        String topRelsFilename = praWorkingDir + "/toprels.csv";
        File f = new File(topRelsFilename);
        if (f.exists()) {
          ms.topPerRelationMap = new HashMap<RTWValue, List<PRARMI.Result>>();
          populateTopPerRelationMap(ms.topPerRelationMap, topRelsFilename);
        } else {
          ms.topPerRelationMap = null;
        }
        long totalMemory = Runtime.getRuntime().totalMemory() / 1048576;
        long usedMemory = totalMemory - Runtime.getRuntime().freeMemory() / 1048576;
        log.info("Done loading PRA ModelSet (JVM Total:" + totalMemory + "MB, Used:" + usedMemory +
            "MB)");
      }
      
      // modelSet.<name>.cmc3 enables the OCMC agent for this set.
      String cmcWorkingDir = properties.getProperty("modelSet." + modelSet + ".cmc3");
      if (cmcWorkingDir != null) {
        log.info("Loading CMC3 ModelSet for \"" + modelSet + "\" from " + cmcWorkingDir);
        ms.cmc3 = new CMC3();
        ms.cmc3.initializeForOnlinePredictions(cmcWorkingDir);
        long totalMemory = Runtime.getRuntime().totalMemory() / 1048576;
        long usedMemory = totalMemory - Runtime.getRuntime().freeMemory() / 1048576;
        log.info("Done loading CMC3 ModelSet (JVM Total:" + totalMemory + "MB, Used:" + usedMemory + "MB)");
      }
      
      // modelSet.<name>.pra2 enables OPRA2 with numPRA2Predictors pooled predictors.
      String pra2WorkingDir = properties.getProperty("modelSet." + modelSet + ".pra2");
      if (pra2WorkingDir != null) {
        ms.pra2 = new ArrayList<OnlinePraPredictor>();
        if (numPRA2Predictors < 1) {
          throw new RuntimeException("Invalid numPRA2Predictors setting " + numPRA2Predictors);
        }
        for (int i = 0; i < numPRA2Predictors; i ++) {
          log.info("Loading PRA2 ModelSet for \"" + modelSet + "\" from " + pra2WorkingDir +
              " (" + (i + 1) + " of " + numPRA2Predictors + ")...");
          loadPRA2Models(ms, pra2WorkingDir);
          long totalMemory = Runtime.getRuntime().totalMemory() / 1048576;
          long usedMemory = totalMemory - Runtime.getRuntime().freeMemory() / 1048576;
          log.info("Done loading PRA ModelSet " + (i + 1) + " of " + numPRA2Predictors + " (JVM Total:" + totalMemory + "MB, Used:" + usedMemory + "MB)");
        }
        // Fork slots default to 0, in which case callers wait for a pooled predictor.
        ms.pra2Forks = properties.getPropertyIntegerValue("numPRA2Forks", 0);
      }
      
      // openEvalURL is shared by every model set; only the exact value "none" leaves oeUtil null,
      // and a missing property also reaches the else branch, with a null URL.
      String openEvalURL = properties.getProperty("openEvalURL", null);
      if (openEvalURL != null && openEvalURL.equals("none")) {
        log.info("OpenEval disabled in parameters; not initializing.");
      } else {
        ms.oeUtil = new OpenEvalUtil(openEvalURL, properties);
        ms.oeUtil.setExceptionOnRemoteProblem(false);
      }
      
      // The set is registered only after every part loaded; any failure aborts start-up, wrapped
      // with the set's name.
      modelSetMap.put(modelSet, ms);
    } catch (Exception e) {
      throw new RuntimeException("loadModelSet(\"" + modelSet + "\")", e);
    }
  }

  /**
   * Load each modelSet in the properties; the first one becomes the default.
   */
  protected static synchronized void initializeModelSetMap() {
    try {
      // Replaces any earlier map; sets load in the order of the modelSets property.
      modelSetMap = new HashMap<String, ModelSet>();

      for (String modelSet : properties.getPropertyValueArray("modelSets")) {
        loadModelSet(modelSet);
        log.info("Done loading modelSet " + modelSet);
        // Only the first listed set becomes the default.
        if (defaultModelSet == null) {
          defaultModelSet = modelSet;
        }
      }

      if (defaultModelSet == null) {
        throw new RuntimeException("No modelSets defined in properties!");
      }
      
      log.info("Done initializing models");
    } catch (Exception e) {
      throw new RuntimeException("initializeModelMap()", e);
    }
  }

  protected static synchronized Properties getProperties() {
    if (properties != null) {
      return properties;
    }
    // Loaded on first use from the properties named after this class and kept for the life of the
    // JVM.
    properties = Properties.loadFromClassName(
        "edu.cmu.ml.rtw.pra.on_demand.PRARMIImpl");
    return properties;
  }

  /**
   * Required static initializations -- KB, models and mutex precomputations.
   */
  public static synchronized void initStatics() {
    // All callers share the class lock, so concurrent first callers wait for one full
    // initialization; a failure part way leaves the flag false, and the next call starts over.
    if (staticsInitialized) {
      return;
    }

    log.info("Doing initStatics...");
       
    log.info("PRARMImpl reads kb as being " + getProperties().getProperty("kb"));
    // The KB location comes from the kb property and must be set before any KB lookup below.
    KbManipulation.setDbFilePath(getProperties().getProperty("kb"), true);

    // properties was loaded by the getProperties calls above, so it can be read directly from here
    // on.
    verboseLogging = properties.getPropertyBooleanValue("verboseLogging", true);
    
    allPairsFilter = properties.getProperty("allPairsFilter", null);

    json0Log = properties.getProperty("json0Log", null);

    scoringFunction = ScoringFunctionFactory.getScoringFunction();

    numPRA2Predictors = properties.getPropertyIntegerValue("numPRA2Predictors", 1);
    pra2ForkBaseDir = properties.getProperty("pra2ForkBaseDir", null);

    numThreads = properties.getPropertyIntegerValue("numThreads", 1);

    // Threshold the verify methods compare justification probabilities against.
    minValidationScore = properties.getPropertyDoubleValue("minValidationScore", 0.0);

    initializeModelSetMap();

    log.info("Initializing KB precomputations...");
    mutexExceptions = new HashMap<String, Set<String>>();
    mutexPredicates = new HashMap<String, Set<String>>();
    // For token categories, each mutexExceptions set holds the category itself, its ancestors, its
    // descendants and the descendants of every listed exception. unmapJSON0Predictions uses the
    // sets to decide whether a concept already in one category may also take another.
    for (RTWValue category : KbUtility.getTokenCategories(false)) {
      Set<String> meSet = new HashSet<String>();
      for (RTWValue ex : KbManipulation.getValue("mutexExceptions", category).iter()) {
        for (RTWValue v : KbUtility.getDescendentCategories(ex)) {
          meSet.add(v.asString());
        }
      }
      for (RTWValue v : KbUtility.getDescendentCategories(category)) {
        meSet.add(v.asString());
      }
      for (RTWValue v : KbUtility.getAncestorCategories(category)) {
        meSet.add(v.asString());
      }
      meSet.add(category.asString());
      mutexExceptions.put(category.asString(), meSet);

      Set<String> mpSet = new HashSet<String>();
      for (RTWValue ex : KbManipulation.getValue("mutexPredicates", category).iter()) {
        mpSet.add(ex.asString());
      }
      mutexPredicates.put(category.asString(), mpSet);
    }
    // The same sets for token relations, built from relation ancestry.
    for (RTWValue relation : KbUtility.getTokenRelations(false)) {
      Set<String> set = new HashSet<String>();
      for (RTWValue ex : KbManipulation.getValue("mutexExceptions", relation).iter()) {
        for (RTWValue v : KbUtility.getDescendentRelations(ex)) {
          set.add(v.asString());
        }
      }
      for (RTWValue v : KbUtility.getDescendentRelations(relation)) {
        set.add(v.asString());
      }
      for (RTWValue v : KbUtility.getAncestorRelations(relation)) {
        set.add(v.asString());
      }
      set.add(relation.asString());
      mutexExceptions.put(relation.asString(), set);

      Set<String> mpSet = new HashSet<String>();
      for (RTWValue ex : KbManipulation.getValue("mutexPredicates", relation).iter()) {
        mpSet.add(ex.asString());
      }
      mutexPredicates.put(relation.asString(), mpSet);
    }
    // And the regular concept categories and relations
    for (RTWValue category : KbUtility.getConceptCategories(false)) {
      Set<String> meSet = new HashSet<String>();
      for (RTWValue ex : KbManipulation.getValue("mutexExceptions", category).iter()) {
        for (RTWValue v : KbUtility.getDescendentCategories(ex)) {
          meSet.add(v.asString());
        }
      }
      for (RTWValue v : KbUtility.getDescendentCategories(category)) {
        meSet.add(v.asString());
      }
      for (RTWValue v : KbUtility.getAncestorCategories(category)) {
        meSet.add(v.asString());
      }
      meSet.add(category.asString());
      mutexExceptions.put(category.asString(), meSet);

      Set<String> mpSet = new HashSet<String>();
      for (RTWValue ex : KbManipulation.getValue("mutexPredicates", category).iter()) {
        mpSet.add(ex.asString());
      }
      mutexPredicates.put(category.asString(), mpSet);
    }
    // Concept relations come last; all four kinds share the two maps, keyed by name.
    for (RTWValue relation : KbUtility.getConceptRelations(false)) {
      Set<String> set = new HashSet<String>();
      for (RTWValue ex : KbManipulation.getValue("mutexExceptions", relation).iter()) {
        for (RTWValue v : KbUtility.getDescendentRelations(ex)) {
          set.add(v.asString());
        }
      }
      for (RTWValue v : KbUtility.getDescendentRelations(relation)) {
        set.add(v.asString());
      }
      for (RTWValue v : KbUtility.getAncestorRelations(relation)) {
        set.add(v.asString());
      }
      set.add(relation.asString());
      mutexExceptions.put(relation.asString(), set);

      Set<String> mpSet = new HashSet<String>();
      for (RTWValue ex : KbManipulation.getValue("mutexPredicates", relation).iter()) {
        mpSet.add(ex.asString());
      }
      mutexPredicates.put(relation.asString(), mpSet);
    }

    log.info("Done with initStatics.");
    // Set only after everything above has succeeded.
    staticsInitialized = true;
  }

  /**
   * Convert a string to one or more concepts IDs (of arbitrary categories).
   * Falls back to a noun phrase node of the test graph when no entity is found.
   *
   * @param text English string.
   * @return An ArrayList of concept IDs, or null if nothing is found.
   */
  protected synchronized Collection<String> stringToConcepts(String text, PRAGraph testGraph) {
    // A literal that names a token entity is looked up first.
    RTWValue tokenEntity = KbUtility.getEntityHavingLiteral(text);
    // Otherwise the text itself may already be a concept name.
    if (tokenEntity == null && KbManipulation.isEntity(text) && KbUtility.isConceptEntity(text)) {
      return Lists.newArrayList(text);
    }
    if (tokenEntity == null) {
      // Fallback: a noun-phrase node "_NP_" plus the lower-cased text, which the test graph stores
      // with the "c$" prefix.
      String npNode = "_NP_" + text.toLowerCase();
      // TODO: this is hack-ish.  Fix at some point.
      if (testGraph.getGraph().node_index_.tryGet("c$" + npNode) >= 0) {
        return Lists.newArrayList(npNode);
      }
      return null;
    }

    ArrayList<String> concepts = new ArrayList<String>();
    // The token's concepts are the answer; a token with none gives null.
    for (RTWValue v : KbManipulation.getValue("referstoconcept", tokenEntity).iter()) {
      concepts.add(v.asString());
    }
    if (concepts.size() == 0) {
      return null;
    }
    return concepts;
  }

  /**
   * Convert a string to a concept relation, mapping token relations to their concept relation.
   *
   * @param text English string.
   * @return A concept relation, or null if the string names neither a concept nor a token relation.
   */
  protected synchronized RTWValue stringToConceptRelation(String text) {
    // Lower-cased first; a concept relation is returned as is and a token relation is mapped
    // through its conceptRelation slot.
    RTWValue v = KbManipulation.gpe(text.toLowerCase());
    if (KbUtility.isConceptRelation(v)) {
      return v;
    }
    if (KbUtility.isTokenRelation(v)) {
      return KbManipulation.getValue("conceptRelation", v).intoScalar();
    }
    return null;
  }

  /**
   * Filter out any illegal value for this relation -- return only concepts that are allowed by
   * domain(conceptRelation).  Noun phrase nodes are always kept.
   *
   * @param concepts List of candidates.
   * @param conceptRelation Concept relation.  Must have a single domain value.
   * @return A filtered list.  Possibly empty, but not null.
   */
  protected synchronized Collection<String> filterConceptsByDomain(Collection<String> concepts,
      RTWValue conceptRelation) {
    // The relation must have one domain value; noun-phrase nodes skip the domain test and are
    // always kept.
    RTWValue domain = KbManipulation.getValue("domain", conceptRelation).needScalar();
    List<String> filtered = new ArrayList<String>(concepts.size());
    for (String concept : concepts) {
      if (concept.startsWith("_NP_") ||
          KbUtility.isValueCandidateInDomain(KbManipulation.gpe(concept), domain)) {
        filtered.add(concept);
      }
    }
    return filtered;
  }
	
	protected synchronized Result queryUsingKB(String queryConcept, RTWValue relation, RTWValue arg2Concept, RTWValue range, boolean tryDescendents) {
		try {
			// Candidate values of queryConcept under the relation; arg2Concept must be among them,
			// in range, and not a category.
			RTWLocation l = KbManipulation.getCandidateValues(KbManipulation.gpe(queryConcept), relation);
			if (!l.contains(arg2Concept) ||
					!KbUtility.isValueCandidateInRange(arg2Concept, range) ||
					KbUtility.isCategory(arg2Concept)) return null;
			Result r = new Result(queryConcept, relation.asString(), arg2Concept.asString(), null);
			Double promotedScore = null;
			Double scoreSum = 0.0;
			// Evidence and promoter probabilities are both summed and listed; the last promoter
			// seen sets promotedScore.
			for (SourceProb sp : KbManipulation.getAllSourceProbs(l, arg2Concept)) {
				if (sp.matchesAgentType(SourceProb.AgentType.EVIDENCE)) {
					r.provenance.add(sp.getAgent() + String.format("\t%.5f", sp.getProb()));
					scoreSum += sp.getProb();
				} else if (sp.matchesAgentType(SourceProb.AgentType.PROMOTER)) {
					r.provenance.add(String.format("PROMOTED\t%.5f", sp.getProb()));
					scoreSum += sp.getProb();
					promotedScore = sp.getProb();
				}
			}
			if (r.provenance.size() > 0) {
				// Without a promoter the score is the sum over count plus one: evidence 0.6 and
				// 0.3 give 0.9 / 3 = 0.3. With no source at all r becomes null.
				if (promotedScore == null) {
					promotedScore = scoreSum / (r.provenance.size() + 1);
				}
				r.score = promotedScore;
			} else r = null;
			// Each descendant relation is tried recursively, and any non-null answer replaces r,
			// so the last descendant that has the value wins.
			if (tryDescendents)	for (RTWValue subrelation : KbManipulation.getValue("specializations", relation).iter()) {
				if (!KbUtility.isRelation(subrelation)) continue;
				Result r2 = queryUsingKB(queryConcept, subrelation, arg2Concept, range, tryDescendents);
				if (r2 != null) {
					r = r2;
				}
			}
			return r;
		} catch (Exception e) {
			throw new RuntimeException("queryUsingKB(\"" + queryConcept + "\", " +
					relation + ", " + arg2Concept + ", " + range + ", " +
					tryDescendents + ")", e);
		}
	}

	protected synchronized Map<String, Result> queryUsingKB(String queryConcept, RTWValue relation, RTWValue range, int maxResults, boolean tryDescendents) {
		try {
			// Keeps up to maxResults results in DESCENDING score order.
			KeyValueRanking<Double, Result> kvr = new KeyValueRanking<Double, Result>(maxResults, KeyValueRanking.Ordering.DESCENDING);
			RTWLocation l = KbManipulation.getLoc(queryConcept, relation);
			// Every candidate value is scored by the single-answer form, descendants included.
			for (RTWValue cand : KbManipulation.getCandidateValues(l).iter()) {
				Result r = queryUsingKB(queryConcept, relation, cand, range, tryDescendents);
				if (r != null) {
					kvr.insertItem(r.score, r);
				}
			}
			Map<String, Result> resultMap = new HashMap<String, Result>();
			for (int i = 0; i < kvr.size(); i++) {
				Result r = kvr.getValues().get(i);
				// Keyed by answer; the first, highest ranked result for an answer is kept.
				if (!resultMap.containsKey(r.arg2)) resultMap.put(r.arg2, r);
			}
			return resultMap;
		} catch (Exception e) {
			throw new RuntimeException("queryUsingKB(\"" + queryConcept + "\", " +
					relation + ", " + range + ", " + maxResults + ", " +
					tryDescendents + ")", e);
		}
	}
	
	protected synchronized Map<String,Result> queryUsingRWR(String queryConcept, RTWValue relation, String arg2Concept, RTWValue range, int maxResults, ModelSet ms, boolean minusCV, boolean minusAP) {
		int num_steps = 4;
		try
		{
			Map<String,Result> resultMap = new HashMap<String,Result>();	
			Graph graph = ms.testGraph.getGraph();
			// A query concept absent from the graph gives an empty map.
			if (graph.getNodeId("c$"+queryConcept) < 0) return resultMap;
			Query query = new Query();

			VectorS fields = new VectorS(4);
			fields.set(0, "c$"+queryConcept);
			fields.set(1, "c$"+range);
			fields.set(2, "");
			fields.set(3, "");
			ms.rwrModel.walker_.parseQuery(fields, query);	      

			MapID result = ms.rwrModel.predict(query);	
			VectorI sorted_result = result.KeyToVecSortByValue(true);
			int numResults = 0;
			int prefixlen = "c$".length();
			for (int i = 0; i < sorted_result.size() && (numResults < maxResults); ++i)
			{
				int id = sorted_result.get(i);
				String s = ms.testGraph.getGraph().getNodeName(id).substring(prefixlen);

				String answerConcept = ms.testGraph.getGraph().getNodeName(id).substring(prefixlen);
				// With arg2Concept set only that answer is considered; other answers are skipped
				// without using up the quota.
				if ((arg2Concept != null) && (!arg2Concept.equals(answerConcept))) continue;
				// Noun-phrase answers skip the range, category and misc-constraint checks.
				if (!answerConcept.startsWith("_NP_")) {
					RTWValue v = KbManipulation.gpe(answerConcept);

					if (!KbUtility.isValueCandidateInRange(v, range) ||
							KbUtility.isCategory(v) ||
							KbUtility.checkMiscRelationConstraints(KbManipulation.gpe(queryConcept), relation, v) != null) {
						continue;
					}
				}
				
				SimpleInstance instance = new SimpleInstance();
				instance.setEnt1(KbManipulation.gpe(queryConcept));
				instance.setPredicate(relation);
				instance.setEnt2(KbManipulation.gpe(answerConcept));
				
				// With -CV and -AP both set, an answer is dropped only when filterByCandidacy and
				// filterByAllPairs both return true; with one flag that one check decides; with
				// neither nothing is dropped.
				boolean filterThis = minusCV || minusAP;
				if (filterThis && minusCV) {
					filterThis = ms.util.filterByCandidacy(instance);
				}
				if (filterThis && minusAP) {
					if (allPairsFilter == null) throw new RuntimeException("All-pairs filtering not avaialble due to configuration insufficiency");
					filterThis = ms.util.filterByAllPairs(instance, properties);
				}
				
				if (!filterThis) {
					numResults += 1;
					double score = result.get(id);
					// The raw walk score is used as the result score.
					Result r = new Result(queryConcept, relation.asString(), answerConcept, score);
					r.provenance.add("RWR");
					
					// Same novelty test as populateTopPerRelationMap.
					boolean novel = true;
					RTWValue answerRTW = KbManipulation.gpe(answerConcept);
					if (KbManipulation.getLoc(queryConcept, relation).contains(answerRTW)) {
						novel = false;
					} else for (RTWValue drel : KbUtility.getDescendentRelations(relation)) {
						if (KbManipulation.getLoc(queryConcept, drel).contains(answerRTW)) {
							novel = false; break;
						}
					}
					if (novel) r.provenance.add(0, "NOVEL");
					
					resultMap.put(answerConcept, r);
				}
			}
			
			return resultMap;
		} catch (Exception e) { 
			throw new RuntimeException("queryUsingRWR(\"" + queryConcept + "\", " +
					relation + ", " + range + ", " + maxResults + " <ModelSet>)", e);
		}
	}
	
	// Modifies dst
	protected synchronized void queryUsingFORIModel(Map<String,Result> dst, String queryConcept, RTWValue relation, String arg2Concept, RTWValue range, int maxResults, ModelSet ms, PRATT.Model ttModel, boolean minusCV, boolean minusAP, String praRelation) {
		// Up to five features are reported per answer.
		int maxReasons = 5;
		log.debug("queryUsingFORIModel(<dst>, \"" + queryConcept + "\", " + relation +
				", \"" + arg2Concept + "\", " + range + ", " + maxResults + ", <ms>, <model>, " + minusCV + ", " + minusAP +
				", \"" + praRelation + "\")");
		try {
			FORIModel model = (FORIModel) ttModel.model;
			FORIQuery query = new FORIQuery();
			
			VectorS fields = new VectorS(4);
			fields.set(0, "c$"+queryConcept);
			fields.set(1, "c$"+range.asString());
			fields.set(2, "");
			fields.set(3, "");
			model.walker_.parseQuery(fields, query);	
			
			FORIModel.DoubleWrapper bias = new FORIModel.DoubleWrapper();
			// bias is filled by predict and added before the logistic step below.
			MapID result = model.predict(query, bias);
			
			// Shared feature values added to every answer's own row.
			MapID base_values = query.features_.getRowMap(-1);
			
			VectorI sorted_result = result.KeyToVecSortByValue(true);
			int numResults = 0;
			int prefixlen = "c$".length();
			for (int i = 0; i < sorted_result.size() && (numResults < maxResults); ++i) {
				int id = sorted_result.get(i);
				String s = ms.testGraph.getGraph().getNodeName(id).substring(prefixlen);

				String answerConcept = ms.testGraph.getGraph().getNodeName(id).substring(prefixlen);
				if ((arg2Concept != null) && (!arg2Concept.equals(answerConcept))) continue;
				if (!answerConcept.startsWith("_NP_")) {
					RTWValue v = KbManipulation.gpe(answerConcept);

					if (!KbUtility.isValueCandidateInRange(v, range) ||
							KbUtility.isCategory(v) ||
							KbUtility.checkMiscRelationConstraints(KbManipulation.gpe(queryConcept), relation, v) != null) {
						continue;
					}
				}
				
				SimpleInstance instance = new SimpleInstance();
				instance.setEnt1(KbManipulation.gpe(queryConcept));
				instance.setPredicate(relation);
				instance.setEnt2(KbManipulation.gpe(answerConcept));
				
				boolean filterThis = minusCV || minusAP;
				if (filterThis && minusCV) {
					filterThis = ms.util.filterByCandidacy(instance);
				}
				if (filterThis && minusAP) {
					if (allPairsFilter == null) throw new RuntimeException("All-pairs filtering not avaialble due to configuration insufficiency");
					filterThis = ms.util.filterByAllPairs(instance, properties);
				}
				
				if (!filterThis) {
					numResults += 1;
					// Raw score plus bias through the logistic function, so 0 maps to 0.5.
					double score = result.get(id) + bias.value;
					score = 1. / (1. + Math.exp(-score));
					Result r = new Result(queryConcept, relation.asString(), answerConcept, score);
					// Feature contributions are the row plus base values times the weights; the
					// top five go into provenance with five decimals.
					MapID features = query.features_.getRowMap(id).plusOn(base_values);
					MapID feature_score = features.multiply(ttModel.getWeights());
					VectorI sorted_features = feature_score.KeyToVecSortByValue(true);
					for (int j = 0; j < maxReasons && j < sorted_features.size(); ++j) {
						int feature = sorted_features.get(j);
						score = feature_score.get(feature);
						r.provenance.add(ttModel.getNELLName(feature) + String.format("\t%.5f", score));
					}
					
					boolean novel = true;
					RTWValue answerRTW = KbManipulation.gpe(answerConcept);
					if (KbManipulation.getLoc(queryConcept, relation).contains(answerRTW)) {
						novel = false;
					} else for (RTWValue drel : KbUtility.getDescendentRelations(relation)) {
						if (KbManipulation.getLoc(queryConcept, drel).contains(answerRTW)) {
							novel = false; break;
						}
					}
					if (novel) r.provenance.add(0, "NOVEL");
					
					dst.put(answerConcept, r);
				}
			}
		} catch (Exception e) { 
			throw new RuntimeException("queryUsingFORIModel(<dst>, \"" + queryConcept + "\", " +
					relation + ", \"" + arg2Concept + "\", " + range + ", " + maxResults + ", <ms>, <model>, " + 
					minusCV + ", " + minusAP + ", \"" + praRelation + "\")", e);
		}
		
	}
		

	
	// Modifies dst
	protected synchronized void queryUsingPRAModel(Map<String,Result> dst, String queryConcept, RTWValue relation, String arg2Concept, RTWValue range, int maxResults, ModelSet ms, PRATT.Model ttModel, boolean minusCV, boolean minusAP, String praRelation) {
		int maxReasons = 5;
		try {
			log.debug("queryUsingPRAModel(<dst>, \"" + queryConcept + "\", " + relation +
					", \"" + arg2Concept + "\", " + range + ", " + maxResults + ", <ms>, <model>, " + minusCV + ", " + minusAP +
					", \"" + praRelation + "\")");
		
			PRAModel model = (PRAModel) ttModel.model;
			Query query = new Query();
			
			VectorS fields = new VectorS(4);
			fields.set(0, "c$"+queryConcept);
			fields.set(1, "c$"+range);
			fields.set(2, "");
			fields.set(3, "");
			model.walker_.parseQuery(fields, query);	
			
			MapID result = model.predict(query);
			
			// The bias is the first parameter weight times bias_value when the model's bias flag
			// is set, and 0 otherwise.
			double bias = model.p.bias ? model.param_weights_.get(0) : 0.0;
			bias *= model.p.bias_value;
			
			VectorI sorted_result = result.KeyToVecSortByValue(true);
			int numResults = 0;
			int prefixlen = "c$".length();
			for (int i = 0; i < sorted_result.size() && (numResults < maxResults); ++i)
			{
				int id = sorted_result.get(i);
				String s = ms.testGraph.getGraph().getNodeName(id).substring(prefixlen);

				String answerConcept = ms.testGraph.getGraph().getNodeName(id).substring(prefixlen);
				if ((arg2Concept != null) && (!arg2Concept.equals(answerConcept))) continue;
				if (!answerConcept.startsWith("_NP_")) {
					RTWValue v = KbManipulation.gpe(answerConcept);

					if (!KbUtility.isValueCandidateInRange(v, range) ||
							KbUtility.isCategory(v) ||
							KbUtility.checkMiscRelationConstraints(KbManipulation.gpe(queryConcept), relation, v) != null) {
						continue;
					}
				}
				
				SimpleInstance instance = new SimpleInstance();
				instance.setEnt1(KbManipulation.gpe(queryConcept));
				instance.setPredicate(relation);
				instance.setEnt2(KbManipulation.gpe(answerConcept));
				
				boolean filterThis = minusCV || minusAP;
				if (filterThis && minusCV) {
					filterThis = ms.util.filterByCandidacy(instance);
				}
				if (filterThis && minusAP) {
					if (allPairsFilter == null) throw new RuntimeException("All-pairs filtering not avaialble due to configuration insufficiency");
					filterThis = ms.util.filterByAllPairs(instance, properties);
				}
				
				if (!filterThis) {
					numResults += 1;
					double score = result.get(id) + bias;
					score = 1. / (1. + Math.exp(-score));
					Result r = new Result(queryConcept, relation.asString(), answerConcept, score);
					// Unlike the FORI path, no shared base values are added to the feature row.
					MapID feature_score = query.features_.getRowMap(id).multiply(ttModel.getWeights());
					VectorI sorted_features = feature_score.KeyToVecSortByValue(true);
					for (int j = 0; j < maxReasons && j < sorted_features.size(); ++j) {
						int feature = sorted_features.get(j);
						score = feature_score.get(feature);
						r.provenance.add(ttModel.getNELLName(feature) + String.format("\t%.5f", score));
					}
					
					boolean novel = true;
					RTWValue answerRTW = KbManipulation.gpe(answerConcept);
					if (KbManipulation.getLoc(queryConcept, relation).contains(answerRTW)) {
						novel = false;
					} else for (RTWValue drel : KbUtility.getDescendentRelations(relation)) {
						if (KbManipulation.getLoc(queryConcept, drel).contains(answerRTW)) {
							novel = false; break;
						}
					}
					if (novel) r.provenance.add(0, "NOVEL");
					
					dst.put(answerConcept, r);
				}
			}
		} catch (Exception e) { 
			throw new RuntimeException("queryUsingPRAModel(<dst>, \"" + queryConcept + "\", " +
					relation + ", \"" + arg2Concept + "\", " + range + ", " + maxResults + ", <ms>, <model>, " + 
							minusCV + ", " + minusAP + ", \"" + praRelation + "\")", e);
		}
		
	}
		
	protected synchronized Map<String,Result> queryUsingPRA(String queryConcept, RTWValue relation, String arg2Concept, RTWValue range, int maxResults, ModelSet ms, boolean minusCV, boolean minusAP) {
		int maxReasons = 5;
		try {
			log.debug("queryUsingPRA(\"" + queryConcept + "\", " +
					"<model>, " + relation + ", \"" + arg2Concept + "\", " + range + ", " + maxResults + ")");
			Map<String,Result> resultMap = new HashMap<String,Result>();
			
			// Answers only when the relation has a model, and the graph has its edge type and the
			// query concept's node.
			String praRelation = ms.util.relationMap.get(relation);
			PRATT.Model model = ms.modelMap.get(relation);
			if (model == null) return resultMap;
			if (ms.testGraph.getGraph().edgeType_index_.tryGet(praRelation) < 0) return resultMap;
			if (ms.testGraph.getGraph().getNodeId("c$"+queryConcept) < 0) return resultMap;
			
			// ModelPathRank is a PRAModel (loadModels assigns it to one), so both model kinds
			// loadModels creates are handled.
			if (model.model instanceof PRAModel) {
				queryUsingPRAModel(resultMap, queryConcept, relation, arg2Concept, range, maxResults, ms, model, minusCV, minusAP, praRelation);
			} else if (model.model instanceof FORIModel) {
				queryUsingFORIModel(resultMap, queryConcept, relation, arg2Concept, range, maxResults, ms, model, minusCV, minusAP, praRelation);
			} else throw new RuntimeException("Unrecognized Model class " + ((Object) model.model).getClass().getName());
			
			return resultMap;
		} catch (Exception e) { 
			throw new RuntimeException("queryUsingPRA(\"" + queryConcept + "\", " +
					"<model>, " + relation + ", \"" + arg2Concept + "\", " + range + ", " + maxResults + ")", e);		
		}
	}
		
	
	protected synchronized Map<String,List<Result>> predictArg2s(String arg1, int maxResults, String method, ModelSet ms) throws RemoteException {
		Map<String,List<Result>> answerMap = new HashMap<String,List<Result>>();
		Map<String,KeyValueRanking<Double,Result>> kvrMap = new HashMap<String,KeyValueRanking<Double,Result>>();
		
		// Every concept relation with a model is queried; answers are merged per query concept.
		for (RTWValue conceptRelation : KbUtility.getConceptRelations(true)) {
			if (!ms.modelMap.containsKey(conceptRelation)) continue;
			Map<String,List<Result>> more = predictArg2s(arg1, conceptRelation, maxResults, method, ms);
			for (String key : more.keySet()) {
				if (!kvrMap.containsKey(key)) {
					// Each concept's merged ranking holds at most 1000 results across relations.
					kvrMap.put(key, new KeyValueRanking<Double,Result>(1000, KeyValueRanking.Ordering.DESCENDING));
				}
				for (Result r : more.get(key)) {
					kvrMap.get(key).insertItem(r.score, r);
				}
			}
		}
		
		
		for (String key : kvrMap.keySet()) {
			answerMap.put(key, new ArrayList<Result>());
			KeyValueRanking<Double,Result> kvr = kvrMap.get(key);
			for (int i = 0; i < kvr.size(); i++) {
				answerMap.get(key).add(kvr.getValue(i));
			}
		}

		return answerMap;
	}

  protected synchronized Map<String, List<Result>> predictArg2s(String arg1,
      RTWValue conceptRelation, int maxResults, String method, ModelSet ms) {
    try {
      String praRelation = ms.util.relationMap.get(conceptRelation);
      // The relation must have a PRA name and a model; either missing throws.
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
      // Never null, but may be empty, which gives an empty map.
      queryConcepts = filterConceptsByDomain(queryConcepts, conceptRelation);
      if (queryConcepts == null) {
        return answerMap;
      }
      RTWValue range = KbManipulation.getValue("range", conceptRelation).needScalar();
      for (String queryConcept : queryConcepts) {
        try {
          Map<String, Result> resultMap = new HashMap<String, Result>();
          // Sources fill the quota in the order KB, PRA, RWR, each asked only for the remaining
          // slots; for maxResults 10 with 4 KB answers, PRA is asked for 6. An answer already
          // present keeps its earlier result.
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
            // Method flags are substrings: "-CV" and "-AP" enable the candidacy and all-pairs
            // filters, for example "+KB+PRA-CV".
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
          // Final ranking by score, capped at maxResults.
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
      throw new RuntimeException(
          "predictArg2s(\"" + arg1 + "\", " + conceptRelation + ", " + maxResults + ", \"" + method
          + "\")", e);
    }
  }

  protected synchronized Map<String, List<Result>> predictProbability(String arg1, String arg2,
      int maxResults, String method, ModelSet ms) throws RemoteException {
    Map<String, List<Result>> answerMap = new HashMap<String, List<Result>>();
    // Results for each query concept are concatenated across relations in relation order, without
    // re-ranking.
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
      // An empty arg1 is rejected here as well as in the public method.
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

      // arg2 is mapped to concepts the same way as arg1.
      Collection<String> arg2Concepts = stringToConcepts(arg2, ms.testGraph);
      if (arg2Concepts == null) {
        return answerMap;
      }

      
      for (String queryConcept : queryConcepts) {
        // One map per query concept, shared by all arg2 concepts, so the maxResults quota spans
        // them.
        Map<String, Result> resultMap = new HashMap<String, Result>();        
        for (String arg2Concept : arg2Concepts) {
          try {
            if (resultMap.size() < maxResults && method.contains("+KB")) {
              // The KB gives at most one result per arg2 concept.
              Result r = queryUsingKB(
                  queryConcept, conceptRelation, KbManipulation.gpe(arg2Concept), range, true);
              if (r != null) {
                if (!resultMap.containsKey(r.arg2)) {
                  resultMap.put(r.arg2, r);
                }
              }
            }
            if (resultMap.size() < maxResults && method.contains("+PRA")) {
              boolean minusCV = method.contains("-CV");
              boolean minusAP = method.contains("-AP");
              // PRA and RWR are restricted to this arg2 concept.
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

  @Override
  public synchronized Map<String, List<Result>> predictArg2s(String arg1,
      String relation, int maxResults, String method, String modelSet) throws RemoteException {
    try {
      log.info("predictArg2s(\"" + arg1 + "\", " + relation + ", " + maxResults + ", \"" + method + "\", \"" + modelSet + "\")");
      // A null modelSet selects the default; a null relation asks every concept relation that has
      // a model.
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
      // Every failure reaches the client as a RemoteException.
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
      // Needs a model set loaded with ".pra" and a toprels.csv file.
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
      // Walks the precomputed list in file order, keeping up to maxResults entries whose arguments
      // are both KB entities and which the requested filters do not drop.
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

          boolean filterThis = minusCV || minusAP;
          if (filterThis && minusCV) {
            filterThis = ms.util.filterByCandidacy(instance);
          }
          if (filterThis && minusAP) {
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
      // Keyed by the relation string as the caller gave it.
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
      // A null relation asks every concept relation that has a model.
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
      // A noun-phrase node's only literal is its text after the four-character "_NP_" prefix:
      // "_NP_abc" gives "abc".
      if (entity.startsWith("_NP_")) {
        return Lists.newArrayList(entity.substring(4));
      }
      RTWValue r = null;
      // A null relation asks for literals without a relation filter.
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

      // Pairs of feature name and weight, highest weight first.
      List<Pair<String, Double>> resultList = new ArrayList<Pair<String, Double>>(model.getPRANames().size());
      KeyValueRanking<Double, String> kvr = new KeyValueRanking<Double, String>(
          model.getPRANames().size(), KeyValueRanking.Ordering.DESCENDING);

      // Weights are keys and names are values in the ranking; the raw casts only bypass generic
      // typing.
      for (int i = 0; i < model.getPRANames().size(); i++) {
        ((KeyValueRanking) kvr).insertItem((Comparable) model.getWeights().get(i), model.getNELLName(i));
      }
      for (int i = 0; i < kvr.size(); i++) {
        // The pair is built as value then key, so each entry reads (name, weight).
        resultList.add(new Pair<String, Double>(kvr.getValue(i), kvr.getKey(i)));
      }

      return resultList;
    } catch (Exception e) {
      throw new RuntimeException("getPRAModel(\"" + relation + "\")", e);
    }
  }


  /**
   * Entry point of a forked OPRA2 worker: loads only the PRA2 models of one set, runs the
   * prediction once in this process, and writes one line per prediction to the output file
   * OPRA2Callable reads back.
   */
  protected void mainOPRA2(String[] args) {
    try {

      KbManipulation.setDbFilePath(getProperties().getProperty("kb"), true);

      // args[1] is the model set name, args[2] and args[3] the node and relation lists as machine
      // strings, args[4] the output file.
      String kb = args[1];
      String pra2WorkingDir = getProperties().getProperty("modelSet." + kb + ".pra2");
      // Without a ".pra2" property the worker writes no file.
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


      // A fresh map with just this set replaces any other model sets.
      ModelSet ms = new ModelSet();
      modelSetMap = new HashMap<String, ModelSet>();
      modelSetMap.put(kb, ms);

      ms.pra2 = new ArrayList<OnlinePraPredictor>();

      log.info("Loading PRA2 ModelSet for \"" + kb + "\" from " + pra2WorkingDir + "...");
      loadPRA2Models(ms, pra2WorkingDir);

      long totalMemory = Runtime.getRuntime().totalMemory()/(1024*1024);
      long usedMemory = totalMemory - Runtime.getRuntime().freeMemory()/(1024*1024);

      // KB databases are closed once loading is done; the range and tokenrelation lookups in
      // loadPRA2Models have already run.
      KbManipulation.closeDBs();

      log.info("Done loading PRA ModelSet  (JVM Total:" + totalMemory + "MB, Used:" + usedMemory + "MB)");

      OPRA2Callable callable = new OPRA2Callable(kb, praNodes, praRelations);
      // The pool holds the predictor just loaded, so acquire takes it at once and the prediction
      // runs in this process.
      Map<String, List<PraPrediction>> predictionMap = callable.call();

      PrintStream out = new PrintStream(new FileOutputStream(outFile));
      for (List<PraPrediction> list : predictionMap.values()) {
        for (PraPrediction p : list) {
          // Tab-separated source, relation, target, score and provenance, the order OPRA2Callable
          // parses.
          out.println(p.sourceNode + "\t" + p.relation + "\t" + p.targetNode + "\t" + p.score + "\t" + p.provenance);
        }
      }
      out.close();

    } catch (Exception e) {
      throw new RuntimeException("mainOPRA2(" + args + ")", e);
    }
  }


  public static void main(String args[]) {
    try {
      // A missing mode prints usage and exits with status 1.
      if (args.length < 1) {
        System.out.println(
            "USAGE: PRARMIImpl server");
        System.exit(1);
      }
      PRARMIImpl impl = new PRARMIImpl();
      if (args[0].equals("server")) {

        // Blocks the main thread forever once the server is bound.
        Object lockObject = new Object();
        // "server" mode: initialize, export, bind, then block.
        try {
          initStatics();

          // Port 0 lets RMI pick any free port for the exported object.
          PRARMI stub = (PRARMI) UnicastRemoteObject.exportObject(impl, 0);

          Integer port = getProperties().getPropertyIntegerValue("rmiPort", null);

          Registry registry;
          // Without rmiPort an existing registry on the default port is used; with it, a new
          // registry is created in this JVM on that port.
          if (port == null) {
            registry = LocateRegistry.getRegistry();
          } else {
            registry = LocateRegistry.createRegistry(port);
          }

          // bind fails if the name "PRARMI" is already bound in that registry.
          registry.bind("PRARMI", stub);
          log.info("PRARMIImpl bound and ready");

          synchronized (lockObject) {
            // lockObject is local and never notified, so the main thread waits forever while RMI
            // threads serve requests.
            lockObject.wait();
          }
        } catch (Exception e) {
          log.error("Error starting PRARMIImpl", e);
          throw new RuntimeException(e);
        }
      } else if (args[0].equals("OPRA2")) {
        impl.mainOPRA2(args);
        // The worker exits with status 0 after writing its file.
        System.exit(0);
      } else {
        throw new RuntimeException("Unrecognized mode '" + args[0] + "'");
      }      
    } catch (Exception e) {
      log.fatal("Uncaught exception", e);
      // Any uncaught failure exits with status 2.
      System.exit(2);
    }
  }
}
