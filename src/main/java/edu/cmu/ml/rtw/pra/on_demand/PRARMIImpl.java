package edu.cmu.ml.rtw.pra.on_demand;
import edu.cmu.ml.rtw.kb.AbstractSourceProb;
import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.KbUtility;
import edu.cmu.ml.rtw.kb.RTWLocation;
import edu.cmu.ml.rtw.kb.RTWStringValue;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.kb.SourceProb;
import edu.cmu.ml.rtw.mbl.ScoringFunction;
import edu.cmu.ml.rtw.util.FasterLRUCache;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Implementation of {@link PRARMI}.
 */
public class PRARMIImpl implements PRARMI {

  private static final Logger log =
    Logger.getLogger(PRARMIImpl.class);

  protected static ScoringFunction scoringFunction = null;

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
     * Shares the source's collections rather than copying them, so changing a collection through
     * one instance changes it for both.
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
      // The arg1 sum is scaled by the predicate hash, then the arg2 sum is added. For example,
      // arg1 sum 3, predicate hash 5 and arg2 sum 7 give 22. Int overflow wraps silently, and
      // predicate must be non-null as well.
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
      // Arg2 fields are compared only when this instance has con2 set, so an instance without arg2
      // matches on predicate and arg1 alone.
      if (con2 == null) return true;
      if (!con2.equals(o.con2)) return false;
      if (!tok2.equals(o.tok2)) return false;
      if (!lit2.equals(o.lit2)) return false;
      return true;
    }

    @Override
    public String toString() {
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

    public void setArg1Wildcard() {
      con1 = new ArrayList<RTWValue>(1);
      con1.add(new RTWStringValue("*"));
      // tok1 is the same list object as con1, so anything added to one also shows up in the other.
      tok1 = con1;
      lit1 = new ArrayList<String>(1);
      lit1.add("*");
    }

    public void setArg2Wildcard() {
      con2 = new ArrayList<RTWValue>(1);
      con2.add(new RTWStringValue("*"));
      // tok2 is the same list object as con2, so anything added to one also shows up in the other.
      tok2 = con2;
      lit2 = new ArrayList<String>(1);
      lit2.add("*");
    }
  }

  /**
   * Each thread gets its own cache, so threads never share it. The outer cache is keyed by string
   * and holds, per key, an inner cache from mapped instance to result.
   */
  protected ThreadLocal<FasterLRUCache<String, FasterLRUCache<MappedInstance, Result2>>> resultCacheMap =
      new ThreadLocal<FasterLRUCache<String, FasterLRUCache<MappedInstance, Result2>>>() {
        @Override protected synchronized FasterLRUCache<String, FasterLRUCache<MappedInstance, Result2>> initialValue() {
          return new FasterLRUCache<String, FasterLRUCache<MappedInstance, Result2>>(15);
        }
      };
  static final int resultCacheMapSize = 2000;

  protected ThreadLocal<String> dateString =
    new ThreadLocal<String>() {
      @Override protected synchronized String initialValue() {
        // Formatted only once per thread, on first get. Every KI justification made on a thread
        // therefore carries the time of that thread's first use, not the time of the call.
        return new SimpleDateFormat("yyyy/MM/dd-HH:mm:ss").format(new Date());
      }
    };

  // Builds and adds to "result" the entity map over all the entities that occurred in
  // "result.items".
  protected void buildEntMap(Result2 result) {
    // A set, so an entity named by several items, or by both an entity name and a literal, gets
    // only one entMap entry. entMap order follows set iteration, not item order.
    Set<RTWValue> entities = new HashSet<RTWValue>();
    for (ItemsItem item : result.items) {
      if (item.ent1 != null) {
        entities.add(KbManipulation.gpe(item.ent1));
      }
      if (item.ent2 != null) {
        entities.add(KbManipulation.gpe(item.ent2));
      }
      // A literal contributes only when its normalized form names an existing entity.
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
      // Concept entities list their tokens and other entities list their concepts; the field for
      // the other kind stays null.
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
      e.literalString = new ArrayList<String>(KbUtility.getLiteralStrings(entity, null));
      result.entMap.add(e);
    }
  }

  // Filters "result" according to KI constraints when 'constraintFilter' is set, and then
  // adds to each remaining item a prediction based on the knowledge integration (KI) score
  // of its justifications.
  protected void addJSON0KIPredictions(Result2 result, MappedInstance mi, int maxResults,
                                       boolean constraintFilter, int timeHint, String kb) {
    // One Decision object is refilled for each item, so its fields must be read before the next
    // getDecision call.
    ScoringFunction.Decision decision = new ScoringFunction.Decision();
    // kept items are collected into a new list
    List<ItemsItem> finalItems = new ArrayList<ItemsItem>(result.items.size());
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
          // Reached only when arg1 is a concept entity and arg2 is absent or a concept entity;
          // every other item passes unfiltered.
          RTWValue con1 = KbManipulation.gpe(item.ent1);
          RTWValue tokenPredicate = KbManipulation.gpe(item.predicate);

          if (item.ent2 == null) {
            RTWValue predicate = KbManipulation.getValue("conceptCategory", tokenPredicate).needScalar();
            if (KbUtility.checkCategoryInstanceWithKnownNegatives(con1, predicate, true, false, true) != null) {
              // Skipping drops the item, because only items that reach finalItems.add are kept in
              // the result.
              continue;
            }
          } else {
            // concept relation between concept entities

            RTWValue predicate = KbManipulation.getValue("conceptRelation", tokenPredicate).needScalar();
            RTWValue con2 = KbManipulation.gpe(item.ent2);

            RTWValue domain = KbManipulation.getValue("domain", predicate).needScalar();
            RTWValue range = KbManipulation.getValue("range", predicate).needScalar();
            if (    !KbUtility.isValueCandidateInDomain(con1, domain)
                 || !KbUtility.isValueCandidateInRange(con2, range)
                 || (KbUtility.checkMiscRelationConstraints(con1, predicate, con2) != null)
                 || (KbUtility.checkRelationInstanceWithKnownNegatives(predicate, con1, con2, true, false, true) != null) ) {
              continue;
            }
          }
        }
      }

      // scoringFunction is static and must be assigned before this runs. Scoring happens before
      // the KI entry is appended, so that entry does not count toward its own probability.
      scoringFunction.getDecision(decision,
                                  KbManipulation.NO_THEO_VALUE,
                                  KbManipulation.NO_THEO_VALUE,
                                  KbManipulation.NO_THEO_VALUE,
                                  item.justifications);

      // remove ()'s from decision comment
      String comment = decision.comment.replace("()", "");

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
    result.items = finalItems;
  }

  protected MappedInstance getMappedInstance(ItemsItem item) {
    try {
      // Arg1 and Arg2 can each be given as an entity, a literal string, or a wildcard; the
      // predicate as a concept or token category or relation, or a wildcard.  Entity names
      // must be in canonical form (lower case, without spaces).

      MappedInstance mi = new MappedInstance();

      // fill in arg1 fields; constraint: arg1 must be defined
      if (item.lit1 == null) {
        // An entity name is used only when no literal is given; when lit1 is set, ent1 is ignored.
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
          if (!KbManipulation.isEntity(tokenName)) {
            // A literal that names no KB entity still forms a query on the literal string alone.
            // These empty lists are immutable, so nothing may be added to them later.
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
      // isCategory stays null for a wildcard predicate. Neither the relation-needs-arg2 check nor
      // the category-forbids-arg2 check then applies.
      if (item.predicate == null) {
        throw new RuntimeException("Predicate missing");
      }
      if (item.predicate.equals("*")) {
        mi.predicate = new RTWStringValue("*");
      } else {
        RTWValue pred = KbManipulation.gpe(item.predicate);
        if (KbUtility.isConceptCategory(pred)) {
          isCategory = true;
          // A concept category is replaced by its "conceptcategory" value, and a concept relation
          // by its "conceptrelation" value. Token categories and relations are kept as given.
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
          // A missing arg2 leaves con2, tok2 and lit2 null, which hashCode and equals treat as
          // having no arg2.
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
      // Checked only after arg2 is filled in, so a category with an arg2 is rejected whether arg2
      // was an entity, a literal or a wildcard.
      if (isCategory != null && isCategory && (item.lit2 != null || item.ent2 != null)) {
        throw new RuntimeException("Predicate given is a category, but an Arg2 was given");
      }

      return mi;
    } catch (Exception e) {
      // Every failure, including the argument checks above, is rethrown wrapped with the item
      // text, so the caller sees which request failed.
      throw new RuntimeException("getMappedItem(" + item + ")", e);
    }
  }

  // Converts a result obtained from a relation query with Arg1 and Arg2 switched, back
  // to the form that is appropriate to the actual query.
  protected void flipRelations(Result2 result) {
    for (ItemsItem item : result.items) {
      // Swaps both the entity and the literal forms, so each argument keeps whichever form it had,
      // just on the other side.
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
    RTWValue conceptRelation = KbManipulation.getValue("conceptrelation", mi.predicate).needScalar();
    for (RTWValue con1 : mi.con1) {
      RTWLocation loc = KbManipulation.getValue(conceptRelation, con1);
      for (RTWValue con2 : loc.iter()) {
        Collection<SourceProb> justifications =
            result.getJustificationsByAssertion(con1.asString(), null, mi.predicate.asString(), con2.asString(),
                                        null, agent);
        // A null means the result has no item for this assertion and agent, so KB values outside
        // the result are ignored.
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
          sp = KbManipulation.getPromoterSourceProb(loc, con2);
        }
        if (sp == null) {
          log.warn("Failed to retrieve SourceProb for " + loc + " " + con2 + " using inverseSP=" + inverseSP);
          continue;
        }
        // A negative minIter turns the iteration cut-off off.
        if ((minIter >= 0) && (sp.getIteration() < minIter)) {
          continue;
        }
        String comment = sp.getComment();
        if (inverseSP) { comment += "-inverse"; }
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
    RTWValue conceptRelation = KbManipulation.getValue("conceptrelation", mi.predicate).needScalar();
    RTWValue domain = KbManipulation.getValue("domain", conceptRelation).needScalar();
    RTWValue range = KbManipulation.getValue("range", conceptRelation).needScalar();

    for (RTWValue con1 : mi.con1) {
      // check that instance satisfies domain constraint
      if (constraintFilter && !KbUtility.isValueCandidateInDomain(con1, domain)) {
        continue;
      }
      RTWLocation loc = KbManipulation.getValue(conceptRelation, con1);
      RTWLocation cloc = KbManipulation.getCandidateValues(loc);
      for (RTWValue con2 : cloc.iter()) {
        // check that instance satisfies range and misc constraints
        if (constraintFilter) {
          if (    (!KbUtility.isValueCandidateInRange(con2, range))
               || (KbUtility.checkMiscRelationConstraints(con1, conceptRelation, con2) != null)
               || (KbUtility.checkRelationInstanceWithKnownNegatives(conceptRelation, con1, con2, true, false, true) != null) ) {
            continue;
          }
        }
        // Only EVIDENCE sources are added, one justification per source, each matched against
        // items for that source's agent.
        for (SourceProb sp : KbManipulation.getSourceProbs(loc, con2, SourceProb.AgentType.EVIDENCE)) {
          if ((minIter >= 0) && (sp.getIteration() < minIter)) {
            continue;
          }
          Collection<SourceProb> justifications;
          boolean hasToken = false;
          // A concept-entity value is matched against the item's ent2; any other value is matched
          // as a literal lit2 string.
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

}
