/*
 * Represents a pattern over one parsed sentence as a list of 0-based token positions linking two
 * argument nodes, and renders it as word strings, dependency-label strings or path strings. Tree
 * nodes carry 1-based indices, so addNode and the comparisons against node1 and node2 subtract
 * one. toString and toDeprelString emit the chosen tokens in sentence order. The path renderers
 * instead walk wordInds in list order and need each neighbouring pair to be head and dependent.
 * getModifierCombinations first grows the pattern, then enumerates copies with optional modifier
 * tokens added, filtered by coordination, noun-compound and stop-word rules.
 */
package edu.cmu.ml.rtw.micro.core;

import edu.cmu.ml.rtw.mapred.cbl.ExtractorBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ParsePattern {

	/**
	 * 0-based token positions; their order matters for the path renderers but not for toString.
	 */
	List<Integer> wordInds;
	Sentence sent;
	Tree node1;
	Tree node2;
	boolean useArg2Label;
	boolean includeEnds;
	Set<String> auxVerbs = new HashSet<String>(Arrays.asList("having wanting were am are was is be have been might can could should shall will want did must would has had".split(" ")));
	
	public ParsePattern(Sentence sent, Tree node1, Tree node2, boolean useArg2Lab, boolean includeEnds) {
		this(sent, new ArrayList<Integer>(), node1, node2, useArg2Lab, includeEnds);
	}
	
	public ParsePattern(Sentence sent, List<Integer> wordInds, Tree node1, Tree node2, boolean useArg2lab, boolean includeEnds) {
		this.wordInds = wordInds;
		this.node1 = node1;
		this.node2 = node2;
		this.sent = sent;
		this.useArg2Label = useArg2lab;
		this.includeEnds = includeEnds;
	}
	
	/**
	 * The index list is duplicated so that addNode on the copy leaves this pattern unchanged; the
	 * sentence and the nodes stay shared.
	 */
	public ParsePattern copy() {
		return new ParsePattern(this.sent, copyWordInds(), this.node1, this.node2, this.useArg2Label, this.includeEnds);
	}
	
	public void addNode(int ind) {
		// Takes a 1-based tree index, so index 4 stores position 3.
		wordInds.add(ind - 1);
	}
	
	public boolean containsNonStopWord() {
		// True as soon as one selected token's word is not one of the literals "arg1", "arg2" or
		// "*" and its lower-cased form is not in ExtractorBase.stopWords; an empty pattern returns
		// false.
		for (int i : wordInds)
			if (!this.sent.getWord(i).equals("arg1") && !this.sent.getWord(i).equals("arg2") && !this.sent.getWord(i).equals("*") && !ExtractorBase.stopWords.contains(this.sent.getWord(i).toLowerCase()))
				return true;
		return false;
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (int i=0 ; i<sent.size() ; i++) {
			// Scanning the sentence rather than the list puts words in sentence order and emits a
			// position once even if it was added twice.
			if (wordInds.contains(i)) {
				if (sb.length() > 0)
					sb.append(" ");
				if (i == node1.index - 1)
					sb.append("arg1");
				else if (useArg2Label && i == node2.index - 1)
					sb.append("arg2");
				else
					sb.append(sent.getWord(i));
			}
		}
		return sb.toString();
	}
	
	public String toDeprelString() {
		StringBuilder sb = new StringBuilder();
		for (int i=0 ; i<sent.size() ; i++) {
			if (wordInds.contains(i)) {
				if (i == node1.index - 1)
					sb.append("arg1");
				else if (useArg2Label && i == node2.index - 1)
					sb.append("arg2");
				else if (wordInds.contains(sent.getHead(i) - 1))
					sb.append(sent.getDepRel(i));
				sb.append(" ");
			}
		}
		return sb.toString().trim();
	}
	
	public static String getShortConnector(int ind1, int ind2, Sentence sent) {
		// Heads are 1-based, so with ind1 = 2 whose head is 6, ind2 = 5 matches and the arrow
		// points from dependent to head.
		if (sent.getHead(ind1) - 1 == ind2)
			return "->";
		else if (sent.getHead(ind2) - 1 == ind1)
			return "<-";
		else
			throw new RuntimeException("either " +  ind1 + " or " + ind2 + " must be the head of the other in : " + sent.toFullString());
	}
	
	public static String getConnector(int ind1, int ind2, Sentence sent) {
		if (sent.getHead(ind1) - 1 == ind2)
			return "-" + sent.getDepRel(ind1) + "->";
		else if (sent.getHead(ind2) - 1 == ind1)
			return "<-" + sent.getDepRel(ind2) + "-";
		else
			throw new RuntimeException("either " +  ind1 + " or " + ind2 + " must be the head of the other in : " + sent.toFullString());
	}
	
	public String toPathString() {
		StringBuilder sb = new StringBuilder();
		// For a path [a, b, c] with includeEnds off this yields connector(a,b), word b,
		// connector(b,c): the first word is skipped here and the last below. With includeEnds set
		// the list needs at least one index, because its last element is read.
		for (int i=0 ; i<this.wordInds.size()-1 ; i++) {
			int ind = this.wordInds.get(i);
			int nextInd = this.wordInds.get(i+1);
			if (i != 0 || this.includeEnds)
				sb.append(sent.getWord(ind));
			sb.append(getConnector(ind, nextInd, sent));
		}
		if (this.includeEnds)
			sb.append(sent.getWord(this.wordInds.get(this.wordInds.size()-1)));
		return sb.toString();
	}
	
	public String toPathStringProperNounBackoff() {
		StringBuilder sb = new StringBuilder();
		for (int i=0 ; i<this.wordInds.size()-1 ; i++) {
			int ind = this.wordInds.get(i);
			int nextInd = this.wordInds.get(i+1);
			if (i != 0 || this.includeEnds) {
				// Proper-noun tags such as NNP and NNPS replace the word on the first and inner
				// tokens; the closing end token below is still written as a word.
				if (sent.getPos(ind).startsWith("NNP"))
					sb.append(sent.getPos(ind));
				else
					sb.append(sent.getWord(ind));
			}
			sb.append(getConnector(ind, nextInd, sent));
		}
		if (this.includeEnds)
			sb.append(sent.getWord(this.wordInds.get(this.wordInds.size()-1)));
		return sb.toString();
	}
	
	public String toPosPathString() {
		StringBuilder sb = new StringBuilder();
		for (int i=0 ; i<this.wordInds.size()-1 ; i++) {
			int ind = this.wordInds.get(i);
			int nextInd = this.wordInds.get(i+1);
			if (i != 0 || this.includeEnds)
				sb.append(sent.getPos(ind));
			// Only the direction is kept, so the output is tags joined by "->" or "<-".
			sb.append(getShortConnector(ind, nextInd, sent));
		}
		if (this.includeEnds)
			sb.append(sent.getPos(this.wordInds.get(this.wordInds.size()-1)));
		return sb.toString();
	}
	
	public List<Integer> copyWordInds() {
		List<Integer> newWordInds = new ArrayList<Integer>();
		for (Integer i : wordInds)
			newWordInds.add(new Integer(i));
		return newWordInds;
	}
	
	/**
	 * Builds the surface strings of this pattern and its modifier variants; it first adds DT and
	 * TO dependents of arg2 to this pattern itself, so the call changes wordInds and repeated
	 * calls add those positions again.
	 */
	public Set<String> getModifierCombinations() {
		Set<String> result = new HashSet<String>();
		result.add(this.toString());
		// add modifiers on arg2
		for (Integer dep : Tree.getDepInds(node2.index, sent)) {
			if (sent.getPos(dep - 1).equals("DT") || sent.getPos(dep - 1).equals("TO"))
				addNode(dep);
		}
		result.add(this.toString());
		List<Integer> blackList = new ArrayList<Integer>();
		// Tokens in node1's range, endInd included, may not be picked as modifiers.
		for (int i=node1.beginInd ; i<node1.endInd+1 ; i++)
			blackList.add(i);
		List<Integer> pathModifiers = new ArrayList<Integer>();
		for (Integer n : wordInds) {
			if (n != node1.index) {
				
			}
			// getModifiers takes a 1-based index, hence n + 1, and returns 0-based positions.
			pathModifiers.addAll(getModifiers(n + 1, sent, wordInds, blackList));
		}
		Collections.sort(pathModifiers);
		// Each non-zero bitmask i selects a subset, bit j meaning pathModifiers.get(j) is added;
		// two modifiers give masks 1, 2 and 3, so the work doubles with each extra modifier.
		for (int i=1 ; i<(int) Math.pow(2.0, pathModifiers.size()) ; i++) {
			ParsePattern cand = this.copy();
			List<String> deprels = new ArrayList<String>();
			// at most one coordinated modifier is allowed
			int numCoords = 0;
			int j;
			for (j=0 ; j<pathModifiers.size() ; j++) {
				if ((i & (1 << j)) > 0) {
					int n = pathModifiers.get(j);
					deprels.add(sent.getDepRel(n));
					if (sent.getDepRel(n).equals("COORD"))
						numCoords++;
					int n2 = j <= pathModifiers.size()-2 ? pathModifiers.get(j+1) : n;
					// Example: modifiers at 3 and 4, both NN under the same head with 4 off the
					// path; mask 1 picks 3 but leaves out its neighbour 4, so the loop breaks and
					// the candidate is dropped, while masks 2 and 3 pass this check.
					if (n2 == n+1 && (i & (1 << j+1)) == 0) {
						// don't split a noun compound: drop the combination when the adjacent
						// noun sibling of this modifier is left out
						if (sent.getHead(n) == sent.getHead(n2) && sent.getPos(n).startsWith("NN") && sent.getPos(n2).startsWith("NN") && !wordInds.contains(n2)) {
							break;
						}
					}
					cand.addNode(n + 1);
					for (Integer dep : Tree.getDepInds(n + 1, sent)) {
						if (sent.getPos(dep - 1).equals("DT") || sent.getPos(dep - 1).equals("TO"))
							cand.addNode(dep);
					}
				}
			}
			// A candidate is kept only when the bit loop ran to the end, at most one COORD
			// relation was picked, CC and COORD occur together or not at all, and a non-stop word
			// remains.
			if (numCoords <= 1 && !(deprels.contains("CC") && !deprels.contains("COORD")) && !(deprels.contains("COORD") && !deprels.contains("CC")) && j == pathModifiers.size() && cand.containsNonStopWord()) {
				result.add(cand.toString());
			}
		}
		return result;
	}
	
	/**
	 * Returns 0-based positions of node's direct dependents (node is 1-based) that are not on the
	 * path, not blacklisted and carry an adverb, particle, adjective or noun tag.
	 */
	private static List<Integer> getModifiers(int node, Sentence sent, List<Integer> path, List<Integer> blackList) {
		List<Integer> result = new ArrayList<Integer>();
		List<String> modifierTags = Arrays.asList("RB", "RBR", "RBS", "RP", "JJ", "JJR", "JJS", "NN", "NNS", "NNP", "NNPS");
		List<Integer> deps = Tree.getDepInds(node, sent);
		if (deps.size() == 0 || deps == null)
			return result;
		for (Integer n : deps) {
			if (!path.contains(n - 1) && !blackList.contains(n) && modifierTags.contains(sent.getPos(n - 1)))
				result.add(n - 1);
		}
		return result;
	}
	
	/**
	 * Returns the live list, so changes through it alter this pattern.
	 */
	public List<Integer> getWordInds() {
		return wordInds;
	}
}
