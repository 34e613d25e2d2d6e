/*
 * A predicate that names one KB concept and, through the hierarchy, is satisfied by that concept
 * and anything below it. Its tests ask the shared KbCache about ancestry and mutual exclusion.
 * Against a KbRelationPredicate they compare with the relation's domain, read from the KB.
 * enumerateSupersets lists the concept's ancestors as equal predicates, optionally followed by
 * relation predicates built from the concept's own slot values.
 */
package edu.cmu.ml.rtw.npparser;

import com.google.common.collect.Iterators;

import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.KbUtility;
import edu.cmu.ml.rtw.util.Pair;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Matches this concept and all its descendants in the kb hierarchy
 *
 */
public class KbEqualPredicate extends KbPredicate {
	private String myEntity;
	private KbCache cache;
	
	public KbEqualPredicate(String entity) {
		myEntity = entity;
		cache = KbCache.getCache();
	}
	
	public String getEntity() {
		return myEntity;
	}
	
	/**
	 * True when other is myEntity or has myEntity among its ancestors, so a category matches each
	 * instance the cache links below it.
	 */
	@Override
	public boolean isSatisfiedByEntity(String other) {
		return myEntity.equals(other) || cache.isAncestor(myEntity, other);
	}
	
	@Override
	public boolean entityIsNegativeExample(String entity) {
		return !KbUtility.isCategory(myEntity) || cache.isMutuallyExclusive(entity, myEntity);
	}
	
	/**
	 * Two different non-categories are always exclusive. If either side is a category, that
	 * category's mutex predicates decide. Against a relation predicate, this concept is tested
	 * against the relation's domain, and any other predicate kind throws.
	 */
	@Override
	public boolean isMutuallyExclusiveWith(KbPredicate other) {
		if(other instanceof KbEqualPredicate) {
			String otherEntity = ((KbEqualPredicate)other).getEntity();
			if(this.myEntity.equals(otherEntity)) {
				return false;
			} else if(KbUtility.isCategory(this.myEntity)) {
				return cache.isMutuallyExclusive(otherEntity, this.myEntity);
			} else if(KbUtility.isCategory(otherEntity)) {
				return cache.isMutuallyExclusive(this.myEntity, otherEntity);
			} else {				
				return true; // this is a very strong claim, we're saying any entity that is 'this' cannot be 'other'
			}
		} else if(other instanceof KbRelationPredicate) {
			String relationName = ((KbRelationPredicate)other).getRelationName();
			
			String domain = KbManipulation.getValue("domain", relationName).needString();
			
			return cache.isMutuallyExclusive(this.myEntity, domain);
		} else {
			throw new UnsupportedOperationException("Cannot compare to KbPredicate:" + other.toString());
		}
	}
	
	@Override
	public boolean matchesSupersetOf(KbPredicate other) {
		if(other instanceof KbEqualPredicate) {
			return isSatisfiedByEntity(((KbEqualPredicate)other).myEntity);
		} else if(other instanceof KbRelationPredicate) {
			String relationName = ((KbRelationPredicate)other).getRelationName();
			
			String domain = KbManipulation.getValue("domain", relationName).needString();
			return isSatisfiedByEntity(domain);
		} else {
			throw new UnsupportedOperationException("Cannot compare to KbPredicate:" + other.toString());
		}
	}
	
	@Override
	public boolean matchesSubsetOf(KbPredicate other) {
		return other.isSatisfiedByEntity(myEntity);
	}

	@Override
	public Iterator<KbPredicate> enumerateSupersets(boolean includeRelationSets, boolean startWithSelf) {
		List<Iterator<KbPredicate>> subIters = new ArrayList<Iterator<KbPredicate>>();
		subIters.add(new KbEqualPredicateSupersetIterator(this, cache, startWithSelf));
		
		
		if(includeRelationSets) {
			for(String slot : cache.getSubslots(myEntity)) {
				for(String val : KbUtility.valueAsList(KbManipulation.getValue(slot, myEntity))) {
					cache.cacheConcept(val);
					KbRelationPredicate rel = new KbRelationPredicate(slot, new KbEqualPredicate(val));
					subIters.add(rel.enumerateSupersets(false, true));
				}
			}
		}
		
		return Iterators.concat(subIters.iterator());
	}
	
	@Override
	public Set<String> getMatchingEntities() {
		Set<String> possibleEntities = new HashSet<String>();
		if(!KbUtility.isCategory(myEntity)) {
			possibleEntities.add(myEntity);
		} else {
			Iterator<String> catIter = cache.getDescendantIterator(myEntity);
			while (catIter.hasNext()) { 				     
				possibleEntities.add(catIter.next());
			}
		}
		return possibleEntities;
	}
	
	@Override
	public Pair<String, Integer> toString(int nestingDepth) {
		return new Pair<String, Integer>(myEntity, nestingDepth);
	}
	
	@Override
	public boolean equals(Object other) {
		if(other instanceof KbEqualPredicate) {
			KbEqualPredicate otherPred = (KbEqualPredicate)other;
			return myEntity.equals(otherPred.myEntity);
		} else {
			return false;
		}
	}
	
	@Override
	public int hashCode() {
		return myEntity.hashCode();
	}
	
	public class KbEqualPredicateSupersetIterator implements Iterator<KbPredicate> {
		private Iterator<String> baseIter;
		private KbCache cache;
		
		/**
		 * Skipping the first element drops the predicate's own concept, since the ancestor walk
		 * returns its start first.
		 */
		public KbEqualPredicateSupersetIterator(KbEqualPredicate pred, KbCache cache, boolean startWithSelf) {
			this.cache = cache;
			baseIter = cache.getAncestorIterator(pred.myEntity);
			if(!startWithSelf && baseIter.hasNext()) {
				baseIter.next();
			}
		}
		
		@Override
		public boolean hasNext() {
			return baseIter.hasNext();
		}

		@Override
		public KbPredicate next() {
			return new KbEqualPredicate(baseIter.next());
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}
}
