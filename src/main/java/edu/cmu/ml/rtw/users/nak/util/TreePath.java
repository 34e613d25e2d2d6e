/*
 * Collects words from Stanford typed dependencies. A breadth-first walk gathers the dependents of
 * a word that lie strictly between two token indices, and a head-word finder keeps the words of a
 * sentence that are never a dependent of a non-root governor.
 */
package edu.cmu.ml.rtw.users.nak.util;

import edu.stanford.nlp.ling.IndexedWord;
import edu.stanford.nlp.trees.GrammaticalStructure;
import edu.stanford.nlp.trees.TypedDependency;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public class TreePath {
	

	public static List<IndexedWord> getDependentsInPath(Collection<TypedDependency> td, IndexedWord t, int source, int dest) {
		List<IndexedWord> result = new ArrayList<IndexedWord>();
	
		List<IndexedWord> open = new ArrayList<IndexedWord>();
		open.add(t);
		while(!open.isEmpty()) {
			IndexedWord node = open.get(0);
			List<IndexedWord> dependents = getNodeDependents(td, node, source, dest); 
			for (IndexedWord tg : dependents) {
				// A word already collected is neither added nor queued again, which stops cycles;
				// t itself is returned only if some edge leads back to it.
				if (!result.contains(tg)) {
					result.add(tg);
					open.add(tg);
				}
			}
	
			open.remove(0);
		}
		return result;
	}

	public static List<IndexedWord> getNodeDependents(Collection<TypedDependency> td, IndexedWord t, int source, int dest) {
		List<IndexedWord> result = new ArrayList<IndexedWord>();
		for (TypedDependency atp : td) {
			IndexedWord gov = atp.gov();
			IndexedWord dep = atp.dep();
			// The governor match is by reference, so t must be an object taken from td. The bounds
			// are exclusive, so source 2 and dest 5 admit indices 3 and 4 only.
			if (gov == t &&
				(dep.index() > source && dep.index() < dest) &&
				// don't bring any words beginning with capital letters in the dependents
				!Character.isUpperCase(dep.value().charAt(0)) &&
				// no prepositional dependents
				atp.reln().getShortName().compareTo("prep") != 0) {
				result.add(dep);
			}
		}
		return result;
	}

	public static List<String> findHeadWord(GrammaticalStructure gs, String sentence){

		String[] words=sentence.trim().split(" ");
		HashSet<String> depedentats = new HashSet<String>();

		for(TypedDependency atp: gs.typedDependencies()) {
			IndexedWord gov = atp.gov();
			IndexedWord dep = atp.dep();
			if(gov.value().equals("ROOT"))
				continue;
			depedentats.add(dep.value());
		}
		List<String> result = new ArrayList<String>();
		for(String word: words){
			// Matching is by surface string. For "the red car" with det(car, the), amod(car, red)
			// and root(ROOT, car), the dependents are "the" and "red", leaving [car].
			if(!depedentats.contains(word))
				result.add(word);
		}
		return result;

	}
}
