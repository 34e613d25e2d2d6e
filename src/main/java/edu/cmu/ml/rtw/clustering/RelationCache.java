/*
 * Answers two kinds of question for feature building: which values a slot has for a noun phrase,
 * and which slots a noun phrase takes part in. When candidate relations are enabled, the
 * constructor runs initializeCache. It picks relations whose domain or range touches the given
 * categories or their ancestors and whose populate value is "false". It then walks every relatedto
 * pair, token and concept, and records through each relation's inverse a map from relation to
 * first argument to second arguments. getValue reads that map for cached relations and asks the KB
 * otherwise; the slot queries merge KB sub-slots with cached first arguments, and the useful
 * variants drop ignored slots.
 */
package edu.cmu.ml.rtw.clustering;

import com.google.common.collect.Sets;

import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.KbUtility;
import edu.cmu.ml.rtw.kb.RTWLocation;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.kb.RelationPairIterator;
import edu.cmu.ml.rtw.mbl.ScoringFunction;
import edu.cmu.ml.rtw.mbl.ScoringFunctionFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * RelationCache is a cache of relation instances of interest (from the KB and,
 * optionally, candidate relation values). It is intended for use in computing
 * features.
 */
public class RelationCache {
  
  private static Logger log = Logger.getLogger(RelationCache.class);
  
  /**
   * When false, no cache is built and every getValue call goes straight to the KB, returning
   * stored values only.
   */
  private boolean useCandidateRelations;
  
  private List<RTWValue> categories;
  
  /**
   * Slot names removed by both getUsefulEntitySlots variants; in initializeCache these names are
   * also matched against inverse relation names to exclude them from caching.
   */
  private Set<String> ignoreRelations;
  /** A cache mapping relations to a map of argument 1 to arguments 2. */
  private HashMap<String, HashMap<String,Set<String>>> relationCache;
  
  private final ScoringFunction scoringFunction;

  /**
   * A single reusable decision object that getPromotableValues refills for each candidate value.
   */
  private final ScoringFunction.Decision decision; 
  
  public RelationCache(Collection<RTWValue> categories,
      Collection <String> ignoreRelations, boolean useCandidateRelations) {
    
    this.categories = new ArrayList<RTWValue>(categories);
    this.useCandidateRelations = useCandidateRelations;
    this.ignoreRelations = new HashSet<String>(ignoreRelations);
    this.relationCache = new HashMap<String, HashMap<String,Set<String>>>();
    this.scoringFunction = ScoringFunctionFactory.getScoringFunction();
    this.decision = new ScoringFunction.Decision();
    
    initializeCache();
  }
  
  /**
   * Builds a cache that ignores every slot in the KB that is not a relation, so only relations
   * survive the useful-slot filters.
   */
  public static RelationCache cacheRtwRelations(Collection<RTWValue> categories,
      boolean useCandidateRelations) {
    // Identify the names of all slots that will be ignored.
    Set<String> ignoreRelations = new HashSet<String>();
    Iterator<RTWValue> allSlotIterator = KbUtility.getEntityIterator("slot");
    while (allSlotIterator.hasNext()) {
      RTWValue slot = allSlotIterator.next();
      if (!KbUtility.isRelation(slot)) {
        ignoreRelations.add(slot.asString());
      }
    }
    log.info("Ignoring slots: " + ignoreRelations.toString());
    return new RelationCache(categories, ignoreRelations, useCandidateRelations);
  }
  
  /**
   * For a cached relation the answer comes only from the cache: an empty immutable set if the noun
   * phrase was never recorded as a first argument, otherwise the cache's own set. For any other
   * slot it builds a fresh set from the KB value, adds candidate values when enabled, and reads
   * each value as a plain string.
   */
  public Set<String> getValue(String slot, String nounPhrase) {
    if (relationCache.containsKey(slot)) {
      HashMap<String,Set<String>> slotIndex = relationCache.get(slot);
      if (!slotIndex.containsKey(nounPhrase)) {
        return Collections.emptySet();
      } else {
        return slotIndex.get(nounPhrase);
      }
    } else {
      Set<String> value = rtwValueToSet(KbManipulation.getValue(slot, nounPhrase));
      if (useCandidateRelations) {
        value.addAll(rtwValueToSet(KbManipulation.getCandidateValues(nounPhrase, slot)));
      }
      return value;
    }
  }
  
  /**
   * Keeps the values from getValue that the scoring function marks as promoted, with both sides
   * passed as token entities. Any failure is rethrown unchecked with the slot and noun phrase in
   * the message.
   */
  public Set<String> getPromotableValues(String slot, String nounPhrase) {
    try {
      Set<String> values = Sets.newHashSet();
      
      for (String possibleValue : getValue(slot, nounPhrase)) {
        scoringFunction.getDecision(decision,
            CategoryInstanceWrapper.npToTokenEntity(nounPhrase), slot,
            CategoryInstanceWrapper.npToTokenEntity(possibleValue));
        // Read right after getDecision, because the shared decision object is overwritten for the
        // next candidate.
        if (decision.promoted) {
          values.add(possibleValue);
        }
      }
      
      return values;
    } catch (Exception e) {
      throw new RuntimeException("getPromotableValues(\"" + slot + "\", \"" + nounPhrase + "\")", e);
    }
  }
  
  /**
   * Collects slot names from two sources. If the token is neither a category nor a relation, each
   * of its KB sub-slots contributes the predicate named by its candidatepredicateof value, or the
   * sub-slot name itself when that value is null. Then each cached relation that has the noun
   * phrase as a first argument is added.
   */
  public Set<String> getEntitySlots(String nounPhrase) {
    Set<String> slots = new HashSet<String>();
    
    RTWValue token = CategoryInstanceWrapper.npToTokenEntity(nounPhrase);
    
    if (!KbUtility.isCategory(token) && !KbUtility.isRelation(token)) {
      for (String s : KbManipulation.getSubSlots(token)) {
        RTWValue p = KbManipulation.getValue("candidatepredicateof", s).intoScalar();
        if (p.isNull()) {
          // Assume that it's a literal.
          slots.add(s);
        } else {
          slots.add(p.asString());
        }
      }
    }
    
    // The cache is empty when candidate relations are off, so this loop adds nothing in that case.
    for (String rel : relationCache.keySet()) {
      if (relationCache.get(rel).containsKey(nounPhrase)) {
        slots.add(rel);
      }
    }
    
    return slots;
  }
  
  public Set<String> getUsefulEntitySlots(String nounPhrase) {
    Set<String> slots = getEntitySlots(nounPhrase);
    slots.removeAll(ignoreRelations);
    return slots;
  }

  /**
   * Gets the slots of an NP, removing ignored slots and slots whose
   * domain is neither equal to validDomain, "everything", nor an ancestor
   * of validDomain.
   */
  public Set<String> getUsefulEntitySlots(String nounPhrase, RTWValue validDomain) {
    Set<String> slots = getEntitySlots(nounPhrase);
    slots.removeAll(ignoreRelations);
    
    Set<String> filteredSlots = new HashSet<String>();
    for (String slot : slots) {
      RTWValue slotDomain = KbManipulation.getLoc(slot, "domain").intoScalar();
      if (validDomain.equals(slotDomain) || slotDomain.equals("everything") ||
          KbManipulation.isAncestor(slotDomain, validDomain)) {
        filteredSlots.add(slot);
      }
    }
    
    return filteredSlots;
  }

    /**
     * Fills cache with relation instances known in KB.
     */
  private void initializeCache() {
    // Do nothing if we're not using candidate relations, because we don't
    // need a cache.
    if (!useCandidateRelations) { 
      log.info("Not using candidate relation values, so caching is unnecessary.");
      return;
    }
    
    // Find all categories which are possible ancestors of each category
    Set<RTWValue> allCategoryAncestors = new HashSet<RTWValue>(categories);
    Set<RTWValue> possibleAncestors = new HashSet<RTWValue>();
    possibleAncestors.addAll(KbUtility.getTokenCategories(false));
    possibleAncestors.addAll(KbUtility.getConceptCategories(false));
    
    // Every token and concept category is tested against every requested category, so the set ends
    // up holding the requested categories plus each of their ancestors; for example, {city} with
    // ancestor location gives {city, location}.
    for (RTWValue ancestor : possibleAncestors) {
      for (RTWValue myCategory : categories) {
	if (KbManipulation.isAncestor(ancestor, myCategory)) {
	  allCategoryAncestors.add(ancestor);
	}
      }
    }
    
    log.info(allCategoryAncestors);
    
    // We only want to cache relations for which 
    // (1) the relation has an inverse (for the .getValue method)
    // (2) the domain or range of the relation is a relevant category or supercategory
    // (3) the populate slot of the relation has a value of false.
      // I.E. we cannot already get all the values without caching.
    // A map from inverse relation to original relation.
    HashMap<String,String> relationsToCache = new HashMap<String,String>();
    // Domain, range and populate must each be single values (needScalar) for every token and
    // concept relation examined.
    Set<RTWValue> relations = new HashSet<RTWValue>(KbUtility.getTokenRelations(false));
    relations.addAll(KbUtility.getConceptRelations(false));
    for (RTWValue relation : relations) {
      RTWValue relationDomain = KbManipulation.getValue("domain", relation).needScalar();
      RTWValue relationRange = KbManipulation.getValue("range", relation).needScalar();
      RTWValue populate = KbManipulation.getValue("populate", relation).needScalar();
      if ((allCategoryAncestors.contains(relationDomain) || allCategoryAncestors.contains(relationRange))
	  && populate.equals("false")) {
	// Keyed by the inverse's name because cacheRelations matches each pair's last slot against
	// these keys, while the cache itself is keyed by the original relation.
	RTWValue inverse = KbManipulation.getValue("inverse", relation).needScalar();
	relationsToCache.put(inverse.asString(), relation.asString()); 
        relationCache.put(relation.asString(), new HashMap<String, Set<String>>());
      }
    }
    // Removal is by inverse name, so listing an inverse in ignoreRelations stops the matching
    // relation from being filled.
    for (String relation : ignoreRelations) {
      relationsToCache.remove(relation);
    }
    log.debug("Caching inverses of: " + relationsToCache.keySet().toString());
    // go through all relation pair instances of "relatedto" and of its concept relation
    RTWValue baseRelation = KbManipulation.gpe("relatedto");
    RTWValue conceptBaseRelation =
      KbManipulation.getValue("conceptRelation", "relatedto").needScalar();
    cacheRelations(baseRelation, relationsToCache);
    cacheRelations(conceptBaseRelation, relationsToCache);
  }
  
  /**
   * For each pair whose last slot is a cached inverse, reads that inverse's values and candidate
   * values for the pair's entity and converts them to noun phrases. It records each value to
   * entity under the original relation; for example, inverse values {A, B} for entity X add X to
   * relationCache[r][A] and relationCache[r][B].
   */
  private void cacheRelations(RTWValue baseRelation, HashMap<String, String> relationsToCache) {
    log.info("cacherelations");
    RelationPairIterator rpi =
      KbUtility.getRelationPairIterator(baseRelation, true, useCandidateRelations, true);
    while (rpi.hasNext()) {
      RTWLocation propertyPair = rpi.next();

      if (relationsToCache.containsKey(propertyPair.lastAsSlot())) {
        String inverseRelation = propertyPair.lastAsSlot();
        String ent = propertyPair.getPrimitiveEntity();

        String originalRelation = relationsToCache.get(inverseRelation);

        Set<String> values = new HashSet<String>();
        for (RTWValue v : KbManipulation.getValue(inverseRelation, ent).iter()) {
          values.add(CategoryInstanceWrapper.tokenEntityToNP(v));
        }

        // Always true here, since initializeCache returns before calling this method when
        // candidate relations are off.
        if (useCandidateRelations) {
          for (RTWValue v : KbManipulation.getCandidateValues(ent, inverseRelation).iter()) {
            values.add(CategoryInstanceWrapper.tokenEntityToNP(v));
          }
        }

        for (String value : values) {
          // Creates the set the first time a first argument is seen; an entity reached through
          // both base relations is stored once because the values form a set.
          if (!relationCache.get(originalRelation).containsKey(value)) {
            relationCache.get(originalRelation).put(value, new HashSet<String>());
          }
          relationCache.get(originalRelation).get(value).add(ent);
        }
      }
    }
  }

  /**
   * Wraps any failure unchecked, with the location in the message.
   */
  private Set<String> rtwValueToSet(RTWLocation value) {
    try {
      Set<String> returnValue = new HashSet<String>();
      
      for (RTWValue v : value.iter()) {
        returnValue.add(v.asString());
      }
      
      return returnValue;
    } catch (Exception e) {
      throw new RuntimeException("rtwValueToSet(" + value + ")", e);
    }
  }

  /**
   * Produces "slot : [v1, v2]," for each useful slot with at least one promotable value, in set
   * iteration order and with a trailing comma; an entity with no such slot gives "".
   */
  public String getEntityRelString(String ent) {
    StringBuilder sb = new StringBuilder();
    for (String slot : getUsefulEntitySlots(ent)) {
        Set<String> values = getPromotableValues(slot, ent);
        if (values.size() > 0) {
	  sb.append(slot + " : " + values);
	  sb.append(",");
	}
    }
    return sb.toString();
  }

}
