/*
 * Represents the conjunction of several KB predicates, so its entity set is the intersection of
 * its children's sets. Every query it answers is delegated to the child predicates and then
 * combined. Entity tests and superset tests need all children to agree, while the subset test
 * needs only one.
 */
package edu.cmu.ml.rtw.npparser;

import com.google.common.collect.Iterators;

import edu.cmu.ml.rtw.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class KbAndPredicate extends KbPredicate {
	private List<KbPredicate> childPredicates;
	
	/**
	 * Creates the conjunction of the given child predicates. The matching
	 * entities of a set of predicates are the intersection of the entities
	 * matching each child.
	 */
	public KbAndPredicate(Collection<KbPredicate> andedPredicates) {
		this.childPredicates = new ArrayList<KbPredicate>(andedPredicates);
	}
	
	public KbAndPredicate(KbPredicate pred1, KbPredicate pred2) {
		// Arrays.asList gives a fixed-size list, so getChildPredicates on this instance cannot be
		// used to add children.
		this.childPredicates = Arrays.asList(pred1, pred2);
	}

	public boolean isSatisfiedByEntity(String entity) {
		for (KbPredicate child : this.childPredicates) {
			if (!child.isSatisfiedByEntity(entity)) { return false; }
		}
		return true;
	}

	public boolean entityIsNegativeExample(String entity) {
		throw new RuntimeException();
	}

	public boolean isMutuallyExclusiveWith(KbPredicate other) {
		throw new RuntimeException();
	}

	public boolean matchesSupersetOf(KbPredicate other) {
		for (KbPredicate child : this.childPredicates) {
			if (!child.matchesSupersetOf(other)) { return false; }
		}
		return true;
	}

	public boolean matchesSubsetOf(KbPredicate other) {
		for (KbPredicate child : this.childPredicates) {
			// An intersection lies inside each of its children. So if other covers any single
			// child, it covers the whole conjunction.
			if (other.matchesSupersetOf(child)) { return true; }
		}
		return false;
	}

	public Iterator<KbPredicate> enumerateSupersets(boolean includeRelationSets, 
			boolean startWithSelf) {
		List<Iterator<KbPredicate>> subIters = new ArrayList<Iterator<KbPredicate>>();
		for (KbPredicate child : this.childPredicates) {
			// Each child's supersets start with the child itself, and the child iterators are
			// chained lazily in child order.
			subIters.add(child.enumerateSupersets(includeRelationSets, true));
		}
		return Iterators.concat(subIters.iterator());
	}
	
	public Set<String> getMatchingEntities() {
		Set<String> matching = null;
		for (KbPredicate child : this.childPredicates) {
			// The first child's set is copied so that retainAll never changes a child's own set.
			// With no children, matching stays null.
			if (matching == null) { matching = new HashSet<String>(child.getMatchingEntities()); }
			else { matching.retainAll(child.getMatchingEntities()); }
		}
		return matching;
	}
	
	public List<KbPredicate> getChildPredicates() {
		return this.childPredicates;
	}
	
	public Pair<String, Integer> toString(int nestingDepth) {
		// The variable counter is passed through the children in order, so each child numbers its
		// variables after the previous one.
		int curVarNum = nestingDepth;
		String baseStr = "intersection(\n";
		for (KbPredicate child : this.childPredicates) {
			Pair<String, Integer> pair = child.toString(curVarNum);
			curVarNum = pair.getRight();
			baseStr += pair.getLeft()+", ";
		}
		baseStr += ")";
		return new Pair<String, Integer>(baseStr, curVarNum);
	}

	@Override
	public boolean equals(Object o) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int hashCode() {
		int hash = 0;
		for (int i=0; i < this.childPredicates.size(); i++) {
			// Weighting each hash by position makes order matter. For children with hashes a and
			// b, the result is a+2b, while the reverse order gives b+2a.
			hash += (i+1) * this.childPredicates.get(i).hashCode();
		}
		return hash;
	}
	
	
}
