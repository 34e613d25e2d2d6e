/*
 * Builds dependency subtrees over a Sentence whose tokens are numbered from 1, with 0 as the root,
 * linking each node to the dependents found through sent.getHead. Each node caches the inclusive
 * word span it covers (beginInd..endInd) and the words of that span as content. The copy and
 * delete methods recompute these after the dependent list changes. Query methods scan the direct
 * dependents by index, POS tag or dependency relation, and several assume the dependents are in
 * ascending index order, as getDepInds produces them.
 */
package edu.cmu.ml.rtw.micro.core;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class Tree {
	static Logger log = Logger.getLogger(Tree.class);
	/**
	 * One or more punctuation characters in a row.
	 */
	public static final Pattern puncRegex = Pattern.compile("\\p{Punct}+");
	/**
	 * An optional n, one punctuation character, then word characters or dots, as in n't or 's.
	 */
	public static final Pattern contractionRegex= Pattern.compile("n?\\p{Punct}[\\w\\.]+");

	public int index;             // Index of the dependent in a sentence.
	/**
	 * First and last 1-based token index of the span this node covers, inclusive; left at 0 for
	 * the root.
	 */
	public int beginInd;
	public int endInd;
	/**
	 * Words beginInd..endInd joined by spaces; null for the root.
	 */
	public String content;
	public List<Tree> dependents; // Subtree dependents
	public Sentence sent;
	
	/**
	 * Returns an array indexed by token number, with slot 0 built from the root. Each pass builds
	 * a full subtree and also writes the nodes it creates into the array, so a slot may end up
	 * holding a node built by a later pass.
	 */
	public static Tree[] loadSubtrees(Sentence sent) {
		Tree[] subtrees = new Tree[sent.size()+1];
		for (int i = 0; i < sent.size()+1; i++) {
			Tree parseTree = new Tree(i, sent,subtrees);
			subtrees[i] = parseTree;
		}
		return subtrees;
	}
	
	/**
	 * Converts 0-based head lookups to 1-based indices: token i whose head is ind is returned as
	 * i+1, in ascending order, and a token that heads itself is skipped. E.g. heads [2,0,2] with
	 * ind 2 give [1,3].
	 */
	public static List<Integer> getDepInds(int ind, Sentence sent) {
		List<Integer> result = new ArrayList<Integer>();
		for (int i = 0; i < sent.size(); i++) {
			if (sent.getHead(i) == ind && i+1 != ind) {
				result.add(i+1);
			}
		}
		return result;
	}
	
	public Tree(int ind, Sentence sent, Tree[] subtrees) {
		this(ind, sent, subtrees, new ArrayList<Integer>());
	}
	
	/**
	 * The shared added list records every index already placed in this build, so a cyclic head
	 * assignment cannot recurse forever; a revisited index is skipped. The root (0) gets no span
	 * or content because its own index 0 would make getContent read word -1.
	 */
	public Tree(int ind, Sentence sent, Tree[] subtrees, List<Integer> added) {
		index = ind;
		added.add(ind);
		this.sent = sent;
		dependents = new ArrayList<Tree>();
		List<Integer> depInds = getDepInds(ind, sent);
		for (Integer i : depInds) {
			if (added.contains(i)) {
				continue;
			}
			Tree t = new Tree(i, sent, subtrees, added);
			dependents.add(t);
			if (subtrees != null) {
				subtrees[i] = t;
			}
		}		
		if (index != 0) {
			beginInd = getLeftMostDesc();
			endInd = getRightMostDesc();
			content = getContent();
		}
	}
	

	/**
	 * Wraps an existing dependent list without rebuilding it from the sentence, then computes span
	 * and content; the copy methods use it.
	 */
	public Tree(int ind, Sentence sent, List<Tree> dependents) {
		index = ind;
		this.sent = sent;
		this.dependents = dependents;
		beginInd = getLeftMostDesc();
		endInd = getRightMostDesc();
		content = getContent();
	}
	
	public Tree(int ind, Sentence sent) {
		this(ind, sent, (Tree[]) null);
	}
	

	/**
	 * Shallow copy: the list is new, but the child trees are shared with this one.
	 */
	public Tree copy() {
		List<Tree> deps = new ArrayList<Tree>(this.dependents);
		return new Tree(this.index, this.sent, deps);
	}
	
	/**
	 * Removes only the first direct dependent whose index is d from the copy; this tree is
	 * unchanged.
	 */
	public Tree copyWithoutDep(int d) {
		List<Tree> deps = new ArrayList<Tree>(this.dependents);
		for (int i = 0; i < deps.size(); i++) {
			if (deps.get(i).index == d) {
				deps.remove(i);
				break;
			}
		}
		return new Tree(this.index, this.sent, deps);
	}
	
	/**
	 * Renders content:index(children), building the prefix by inserting in front; e.g. a leaf for
	 * token 2 "dog" prints dog:2().
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Tree d : dependents) {
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append(d.toString());
		}
		sb.append(")");
		sb.insert(0, "(");
		sb.insert(0, this.index);
		sb.insert(0, ":");
		sb.insert(0, this.content);
		
		return sb.toString();
	}

	/**
	 * Descends greedily: at each level it takes the dependent with the smallest index below the
	 * current low and continues into that dependent's dependents, then compares the result with
	 * this node's own index. E.g. node 5 with dependents 3 and 7, where 3 has dependent 1, gives
	 * 1.
	 */
	public int getLeftMostDesc() {
		List<Tree> deps = this.dependents;
		if (deps.size() == 0) {
			return index;
		}
		int low = sent.size();
		while (deps != null && deps.size() != 0) {
			List<Tree> newDeps = null;
			for (Tree d : deps) {
				if (d.index < low) {
					low = d.index;
					newDeps = d.dependents;
				}
			}
			deps = newDeps;
		}
		if (this.index < low) {
			low = this.index;
		}
		return low;
	}

	/**
	 * Mirror of getLeftMostDesc: follows the highest index at each level, starting from 0.
	 */
	public int getRightMostDesc() {
		List<Tree> deps = this.dependents;
		if (deps.size() == 0) {
			return index;
		}
		int high = 0;
		while (deps != null && deps.size() != 0) {
			List<Tree> newDeps = null;
			for (Tree d : deps) {
				if (d.index > high) {
					high = d.index;
					newDeps = d.dependents;
				}
			}
			deps = newDeps;
		}
		if (this.index > high) {
			high = this.index;
		}
		return high;
	}
	

	/**
	 * Mutates this node: removes the first direct dependent with that index, then recomputes span
	 * and content even if none matched.
	 */
	public void deleteDepAtIndex(int ind) {
		if (this.dependents.size() == 0) {
			return;
		}
		for (int i = 0; i < dependents.size(); i++) {
			if (dependents.get(i).index == ind) {
				dependents.remove(i);
				break;
			}
		}
		beginInd = getLeftMostDesc();
		endInd = getRightMostDesc();
		content = getContent();
	}
	
	
	/**
	 * Walks dependents from the right and removes those past ind, but keeps quote tokens tagged ''
	 * or ``. It stops at the first dependent at or before ind. E.g. dependents 2, 6, 8 with ind 5
	 * leave only 2.
	 */
	public void deleteDepsAfterInd(int ind) {
		if (dependents.size() == 0) {
			return;
		}
		for (int i = dependents.size()-1; i >= 0; i--) {
			if (dependents.get(i).index > ind) {
				if (sent.getPos(dependents.get(i).index-1).equals("''")) {
					continue;
				} else if (sent.getPos(dependents.get(i).index-1).equals("``")) {
					continue;
				} else {
					dependents.remove(i);
				}
			} else {
				break;
			}
		}
		beginInd = getLeftMostDesc();
		endInd = getRightMostDesc();
		content = getContent();
	}
	
	
	/**
	 * Throws on an empty dependent list; endInd is not recomputed.
	 */
	public void deleteLeftMostDep() {
		dependents.remove(0);
		beginInd = getLeftMostDesc();
		content = getContent();
	}
		
		
	/**
	 * Looks only at the first dependent, so it relies on ascending order.
	 */
	public boolean hasLeftDep() {
		if (this.dependents.size() == 0) {
			return false;
		} else if (this.dependents.get(0).index < this.index) {
			return true;
		} else {
			return false;
		}
	}
	
	
	/**
	 * Returns the last dependent's index when its POS equals pos, otherwise -1; which side of the
	 * head that dependent lies on is not checked.
	 */
	public int rightMostDepWithPos(String pos) {
		if (this.dependents.size() == 0) {
			return -1;
		}
		int highest = this.dependents.get(this.dependents.size()-1).index;
		if (sent.getPos(highest-1).equals(pos)) {
			return highest;
		} else {
			return -1;
		}
	}
	
	
	
	/**
	 * Collects matching direct dependents from right to left, so results come in descending index
	 * order.
	 */
	public List<Integer> getDepsWithDeprelIn(List<String> deprels) {
		List<Integer> res = new ArrayList<Integer>();
		if (this.dependents.size() == 0) {
			return res;
		}
		for (int i = dependents.size()-1; i >= 0; i--) {
			Tree dep = dependents.get(i);
			if (deprels.contains(sent.getDepRel(dep.index-1))) {
				res.add(dep.index);
			}
		}
		return res;
	}
	
	/**
	 * Adds a dependent's index once for each of its own dependents whose POS is in poses, so the
	 * same index can appear more than once.
	 */
	public List<Integer> getDepsWithDepPosIn(List<String> poses) {
		List<Integer> res = new ArrayList<Integer>();
		if (this.dependents.size() == 0) {
			return res;
		}
		for (int i = dependents.size()-1; i >= 0; i--) {
			Tree dep = dependents.get(i);
			if (dep.dependents.size() == 0) {
				continue;
			}
			for (Tree d : dep.dependents) {
				if (poses.contains(sent.getPos(d.index-1))) {
					res.add(dep.index);
				}
			}
		}
		return res;
	}
	
	
	/**
	 * Returns the rightmost dependent lying after this node whose relation is listed, or -1.
	 */
	public int rightDepWithDeprelIn(List<String> deprels) {
		if (this.dependents.size() == 0) {
			return -1;
		}
		for (int i = dependents.size()-1; i >= 0; i--) {
			Tree dep = dependents.get(i);
			if (dep.index > index) {
				if (deprels.contains(sent.getDepRel(dep.index-1))) {
					return dep.index;
				} 
			} 
		}
		return -1;
	}
	
	/**
	 * Same scan as rightDepWithDeprelIn, matching POS tags instead of relations.
	 */
	public int rightDepWithPosIn(List<String> posList) {
		if (this.dependents.size() == 0) {
			return -1;
		}
		for (int i = dependents.size()-1; i >= 0; i--) {
			Tree dep = dependents.get(i);
			if (dep.index > index) {
				if (posList.contains(sent.getPos(dep.index - 1))) {
					return dep.index;
				} 
			}
		}
		return -1;
	}
	
	/**
	 * Joins every word in the span, including words outside this subtree that fall between its
	 * ends.
	 */
	private String getContent() {
		StringBuilder sb = new StringBuilder();
		for (int j = beginInd; j <= endInd; j++) {
			if (sb.length() > 0) {
				sb.append(" ");
			}
			sb.append(sent.getWord(j-1));
		}
		return sb.toString();
	}


	/**
	 * Equality uses the index and the dependent lists, compared recursively, not the sentence or
	 * content; hashCode uses the same two fields.
	 */
	@Override
	public boolean equals(Object o) {
		
		 if (this == o) return true;

		 if (o == null || o.getClass() != getClass()) {
		      return false;
		 }

		 Tree t = (Tree)o;
		 return ( this.index == t.index
				     && (this.dependents == t.dependents
				         || ( this.dependents != null 
				             && this.dependents.equals(t.dependents))
				         )
				    );
		 

	}
	
	@Override
	public int hashCode() {

	   int hash = 7;
	   hash = 31 * hash + index;
	   hash = 31 * hash + (null == dependents ? 0 : this.dependents.hashCode());
	   return hash;

	}
	
}
