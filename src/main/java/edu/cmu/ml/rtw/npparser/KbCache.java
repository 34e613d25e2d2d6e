/*
 * Interns knowledge-base concept names as dense integer ids. For each id it keeps the sets of
 * direct generalizations and specializations. Concepts that are neither categories nor relations
 * also get the set of relation slots they carry. cacheConcept reads these links from the KB
 * through KbManipulation and recursively caches every qualifying generalization or slot it meets,
 * so the query methods cache their argument on demand and then map stored ids back to names.
 * HierarchyIterator walks the links breadth-first, and the ancestor and mutual-exclusion queries
 * are built on it; getCache hands out one shared instance that the static initializers fill up
 * front.
 */
package edu.cmu.ml.rtw.npparser;

import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.KbUtility;
import edu.cmu.ml.rtw.kb.RTWValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.Set;

import org.apache.log4j.Logger;

public class KbCache {
	private static Logger log = Logger.getLogger(KbCache.class);
		
	/**
	 * Single shared instance, created lazily by getCache and handed out again on every later call.
	 */
	private static KbCache theCache;
	
	/**
	 * stringNumMap and numStringMap are inverses: numStringMap.get(id) is the name whose
	 * stringNumMap entry is id, and ids run densely from zero in order of first lookup.
	 */
	private Map<String,Integer> stringNumMap;
	private List<String> numStringMap;
	/**
	 * lookupString gives every new id an empty set in both maps, so get does not return null for a
	 * cached concept; each edge a->b added here is mirrored as b->a in specializations.
	 */
	private Map<Integer, Set<Integer>> generalizations;
	private Map<Integer, Set<Integer>> specializations;
	/**
	 * Has a key only for concepts that cacheConcept treated as neither category nor relation;
	 * getSubslots reads a missing key as having no slots.
	 */
	private Map<Integer, Set<Integer>> conceptSubslots;
	
	public KbCache() {
		stringNumMap = new HashMap<String, Integer>();
		numStringMap = new ArrayList<String>();
		generalizations = new HashMap<Integer, Set<Integer>>();
		specializations = new HashMap<Integer, Set<Integer>>();
		conceptSubslots = new HashMap<Integer, Set<Integer>>();
	}
	
	/**
	 * lookupString runs first, so the concept already counts as cached before any recursion; if
	 * generalizations form a cycle, the recursion stops at the concept already registered instead
	 * of looping. Calling this again on a cached concept reads the KB again, but the set-based
	 * edges ignore duplicates.
	 */
	public void cacheConcept(String concept) {
		int conceptNum = lookupString(concept);
		for(RTWValue gen : KbManipulation.getValue("generalizations", concept).iter()) {
			if(KbUtility.isConceptEntity(gen) || KbUtility.isConceptCategory(gen) ||
					KbUtility.isRelation(gen.asString())) {
				if(!isCached(gen.asString())) {
					cacheConcept(gen.asString());
				}
				int genNum = lookupString(gen.asString());
				generalizations.get(conceptNum).add(genNum);
				specializations.get(genNum).add(conceptNum);
			}
		}
		
		// Categories and relations get no subslot entry at all, which is why getSubslots can
		// return the empty set.
		if(!(KbUtility.isCategory(concept) || KbUtility.isRelation(concept))) {
			if(!conceptSubslots.containsKey(conceptNum)) {
				conceptSubslots.put(conceptNum, new HashSet<Integer>());
			}
			// Only relation-valued slots are kept, each cached first so that it has an id.
			for(String slot : KbManipulation.getSubSlots(concept)) {
				if(KbUtility.isRelation(slot)) {
					if(!isCached(slot)) {
						cacheConcept(slot);
					}
					int slotNum = lookupString(slot);
					conceptSubslots.get(conceptNum).add(slotNum);
				}
			}
		}
		
	}
		
	public boolean isCached(String concept) {
		return stringNumMap.containsKey(concept);
	}
	
	/**
	 * Returns a fresh set of names, so changing it leaves the cache unchanged.
	 */
	public Set<String> getGeneralizations(String concept) {
		if(!isCached(concept)) {
			cacheConcept(concept);
		}
		int conceptNum = stringNumMap.get(concept);
		Set<String> stringGens = new HashSet<String>();
		for(Integer i : generalizations.get(conceptNum)) {
			stringGens.add(numStringMap.get(i));
		}
		return stringGens;
	}
	
	public Set<String> getSpecializations(String concept) {
		if(!isCached(concept)) {
			cacheConcept(concept);
		}
		int conceptNum = stringNumMap.get(concept);
		Set<String> stringGens = new HashSet<String>();
		for(Integer i : specializations.get(conceptNum)) {
			stringGens.add(numStringMap.get(i));
		}
		return stringGens;
	}
	
	public Set<String> getSubslots(String concept) {
		if(!isCached(concept)) {
			cacheConcept(concept);
		}
		int conceptNum = lookupString(concept);
		if(!conceptSubslots.containsKey(conceptNum)) {
			return Collections.EMPTY_SET;
		}
		Set<String> subslots = new HashSet<String>();
		for(Integer i : conceptSubslots.get(conceptNum)) {
			subslots.add(numStringMap.get(i));
		}
		return subslots;
	}
	
	/**
	 * The ancestor walk yields entity itself first, so isAncestor(x, x) is true; the walk stops at
	 * the first match.
	 */
	public boolean isAncestor(String ancestor, String entity) {
		Iterator<String> ancestorIter = getAncestorIterator(entity);
		while(ancestorIter.hasNext()) {
			if(ancestorIter.next().equals(ancestor)) {
				return true;
			}
		}
		return false;
	}
	
	public Set<String> getAncestors(String entity) {
		Set<String> ancestorSet = new HashSet<String>();
		Iterator<String> ancestorIter = getAncestorIterator(entity);
		while(ancestorIter.hasNext()) {
			ancestorSet.add(ancestorIter.next());
		}
		return ancestorSet;
	}
	
	/**
	 * A listed mutex predicate counts when it is concept itself or any ancestor of concept; with
	 * none listed the loop doesn't run and the result is false.
	 */
	public boolean isMutuallyExclusive(String concept, String category) {
		for(RTWValue mutexPred : KbManipulation.getValue("mutexpredicates", category).iter()) {
			if(isAncestor(mutexPred.asString(), concept)) {
				return true;
			}
		}
		return false;
	}
	
	public int numConceptsInKb() {
		return numStringMap.size();
	}
	
	/**
	 * Read-only view in which index i holds the name of id i; later caching shows through it.
	 */
	public List<String> getConceptsInKb() {
		return Collections.unmodifiableList(numStringMap);
	}
	
	/**
	 * Fills the shared instance rather than a new one: every concept category and relation, then
	 * each concept that a coreference token entity refersToConcept.
	 */
	public static KbCache initializeWithCorefData(CorefConfigurationData coref) {
		KbCache cache = getCache();
		for(RTWValue cat : KbUtility.getConceptCategories(false)) {
			cache.cacheConcept(cat.asString());
		}
		for(RTWValue rel : KbUtility.getConceptRelations(false)) {
			cache.cacheConcept(rel.asString());
		}
		
		for(String tokenEnt : coref.getTokenEntities()) {
			for(String concept : KbUtility.valueAsList(KbManipulation.getValue("refersToConcept", tokenEnt))) {
				cache.cacheConcept(concept);
			}
		}
		return cache;
	}
	
	/**
	 * Same as the coref variant for categories and relations, then also caches each instance
	 * yielded for concept:everypromotedthing.
	 */
	public static KbCache initializeFromKbConcepts() {
		log.info("Initializing KB cache.");
		KbCache cache = getCache();		
		for(RTWValue cat : KbUtility.getConceptCategories(false)) {
			cache.cacheConcept(cat.asString());
		}
		for(RTWValue rel : KbUtility.getConceptRelations(false)) {
			cache.cacheConcept(rel.asString());
		}
		
		Iterator<RTWValue> catIter = KbUtility.getCategoryInstanceIterator(KbManipulation.gpe("concept:everypromotedthing"), true, false, true);
		while(catIter.hasNext()) { 				     
			cache.cacheConcept(catIter.next().asString());
		}
		
		log.info("done");
		return cache;
	}
	
	public static KbCache getCache() {
		if(theCache == null) {
			theCache = new KbCache();
		}
		return theCache;
	}
		
	public Iterator<String> getAncestorIterator(String concept) {
		return new HierarchyIterator(concept, true);
	}
	
	public Iterator<String> getDescendantIterator(String concept) {
		return new HierarchyIterator(concept, false);
	}
		
	/**
	 * Example: on an empty cache, "a" gets 0, then "b" gets 1, and "a" again returns 0. New ids
	 * get empty edge sets but no subslot entry.
	 */
	private int lookupString(String theString) {
		if(!stringNumMap.containsKey(theString)) {
			int newInd = numStringMap.size();
			stringNumMap.put(theString, newInd);
			numStringMap.add(theString);
			generalizations.put(newInd, new HashSet<Integer>());
			specializations.put(newInd, new HashSet<Integer>());
		}
		return stringNumMap.get(theString);
	}
	
	private String lookupInt(int num) {
		return numStringMap.get(num);
	}
	
	/**
	 * Breadth-first walk that returns its start concept first. A concept is marked visited when it
	 * is returned, and only neighbours not yet returned are queued. Each step calls
	 * getGeneralizations or getSpecializations, which may load further concepts from the KB into
	 * the cache.
	 */
	public class HierarchyIterator implements Iterator<String> {
		private Queue<String> toVisit;
		private Set<String> visited;
		private boolean useGeneralizations;
		
		public HierarchyIterator(String start, boolean useGeneralizations) {
			this.useGeneralizations = useGeneralizations;
			toVisit = new LinkedList<String>();
			visited = new HashSet<String>();
			toVisit.offer(start);
		}
		
		@Override
		public boolean hasNext() {
			return toVisit.size() > 0;
		}

		@Override
		public String next() {
			if(toVisit.size() == 0) {
				throw new NoSuchElementException();
			}
			String next = toVisit.poll();
			visited.add(next);
			Set<String> gens = null;
			if(useGeneralizations) {
				gens = getGeneralizations(next);
			} else {
				gens = getSpecializations(next);
			}
			for(String gen : gens) {
				if(!visited.contains(gen)) {
					toVisit.offer(gen);
				}
			}
			return next;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}
}
