/*
 * Represents a pattern as a list of indexed comparisons over a tuple of relations, and uses lists
 * of such patterns to select and merge groups of relations. Patterns are loaded from a text file
 * or built from one of two predefined sets. A tuple matches a pattern when it has exactly
 * numberOfPredicatesToCompare relations and every comparison holds between the relations at its
 * two indices. induceSubsetsFromPatterns enumerates fixed-size combinations drawn from main and
 * auxiliary relations and keeps those that match some pattern. recombineSubsets then repeatedly
 * unions kept subsets that share relations.
 */
package edu.cmu.ml.rtw.ontext.ml;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class RelationsPattern extends ArrayList<IndexedComparison> {
	/**
	 * Number of relations a tuple must hold to be tested, and the exclusive upper bound for both
	 * predicate indices of any stored comparison; the setter keeps it at zero or above.
	 */
	private int numberOfPredicatesToCompare;
	
	public RelationsPattern() {
		this.setNumberOfPredicatesToCompare(0);
	}
	public RelationsPattern(int numberOfPredicatesToCompare) {
		this.setNumberOfPredicatesToCompare(numberOfPredicatesToCompare);
	}
	public int numberOfPredicatesToCompare() {
		return this.numberOfPredicatesToCompare;
	}
	public void setNumberOfPredicatesToCompare(int n) {
		// Negative input clamps to zero, e.g. -3 becomes 0, after which every comparison with a
		// non-negative index is rejected by add.
		this.numberOfPredicatesToCompare = Math.max(n, 0);
	}
	
	/**
	 * Returns false without storing when the comparison is null or either index is not below the
	 * current count, so the count must be set before comparisons are added; the default
	 * constructor leaves it at 0, which rejects every comparison.
	 */
	public boolean add(IndexedComparison inComp) {
		if (inComp != null && inComp.predicateA() < this.numberOfPredicatesToCompare() 
			&& inComp.predicateB() < this.numberOfPredicatesToCompare()) 
			return super.add(inComp);
		return false;
	}
		
	/**
	 * Unlike the single-argument add, a rejected comparison is dropped silently here, with no
	 * result to signal it.
	 */
	public void add(int index, IndexedComparison inComp) throws IndexOutOfBoundsException {
		if (inComp != null && inComp.predicateA() < this.numberOfPredicatesToCompare() 
			&& inComp.predicateB() < this.numberOfPredicatesToCompare()) 
			super.add(index, inComp);
	}
	
	/**
	 * Expected layout is a pattern-count line, then one line with the predicate count shared by
	 * every pattern, then for each pattern a line with its comparison count followed by that many
	 * comparison rows; a non-numeric count line makes Integer.parseInt throw
	 * NumberFormatException, and lines after the last pattern are never read.
	 */
	public static ArrayList<RelationsPattern> readFromFile(String filePath) throws FileNotFoundException, IOException, Exception {
		ArrayList<RelationsPattern> patterns = new ArrayList<RelationsPattern>();
		
		BufferedReader istream = new BufferedReader(new InputStreamReader(new FileInputStream(filePath)));
		try {
		String line = istream.readLine();
		if (line == null)
			throw new IOException("Wrong file format: missing header information");
		int numberOfPatterns = Integer.parseInt(line);
		line = istream.readLine();
		if (line == null)
			throw new IOException("Wrong file format: missing header information");
		int predsToCompare = Integer.parseInt(line);
		
		for (int i = 0; i < numberOfPatterns; ++i) {
			RelationsPattern pattern = new RelationsPattern();
			// Set before any comparison is added, since add checks indices against this count.
			pattern.setNumberOfPredicatesToCompare(predsToCompare);
			line = istream.readLine(); // pattern header
			if (line == null)
				throw new IOException("Wrong file format: less patterns than said in file header");
			int numberOfComparisons = Integer.parseInt(line);
			
			for (int j = 0; j < numberOfComparisons; ++j) {
				line = istream.readLine(); // comparison row
				if (line == null)
					throw new IOException("Wrong file format: less comparisons than said in pattern header");
				IndexedComparison indexedComparison = new IndexedComparison();
				indexedComparison.buildFromString(line);
				// Rows whose indices are not below predsToCompare are discarded here, because the
				// boolean result of add is ignored.
				pattern.add(indexedComparison);
			}
			patterns.add(pattern);
		}
		return patterns;
		} finally {
			istream.close();
		}
	}
	
	/**
	 * Build the predefined {@code RelationsPattern} whose {@code patternName} is given as a parameter
	 * @param patternName name (case insensitive) of the pattern that has to be built, possible values are:
	 * 			<ul><li>{@code transitivity} for building patterns that take transitivity into account</li>
	 * 			<li>{@code minimum} for building patterns that check only the minimum comparisons necessary</li></ul>
	 * @return arraylist of {@code RelationsPattern}s
	 * @throws Exception exception thrown when {@code patternName} is not the right pattern name
	 */
	public static ArrayList<RelationsPattern> getPredefined(String patternName) throws Exception {
		ArrayList<RelationsPattern> patterns = new ArrayList<RelationsPattern>();
		
		// A null patternName throws NullPointerException here, before either name is tested.
		if (patternName.equalsIgnoreCase("transitivity")) {
			// The transitivity set holds eight patterns over three relations, each with one
			// comparison for each of the pairs (0,1), (0,2) and (1,2); the patterns differ only in
			// which of the four trailing fields of each row holds EQUALS.
			RelationsPattern relationPattern = new RelationsPattern();
			relationPattern.setNumberOfPredicatesToCompare(3);
			IndexedComparison indexedComparison = new IndexedComparison();
			indexedComparison.buildFromString("0 1 EQUALS NONE NONE NONE");
			relationPattern.add(indexedComparison);
			indexedComparison = new IndexedComparison();
			indexedComparison.buildFromString("0 2 NONE NONE NONE EQUALS");
			relationPattern.add(indexedComparison);
			indexedComparison = new IndexedComparison();
			indexedComparison.buildFromString("1 2 NONE NONE EQUALS NONE");
			relationPattern.add(indexedComparison);
			patterns.add(relationPattern);
			
			relationPattern = new RelationsPattern();
			relationPattern.setNumberOfPredicatesToCompare(3);
			indexedComparison = new IndexedComparison();
			indexedComparison.buildFromString("0 1 EQUALS NONE NONE NONE");
			relationPattern.add(indexedComparison);
			indexedComparison = new IndexedComparison();
			indexedComparison.buildFromString("0 2 NONE NONE EQUALS NONE");
			relationPattern.add(indexedComparison);
			indexedComparison = new IndexedComparison();
			indexedComparison.buildFromString("1 2 NONE NONE NONE EQUALS");
			relationPattern.add(indexedComparison);
			patterns.add(relationPattern);
			
			relationPattern = new RelationsPattern();
			relationPattern.setNumberOfPredicatesToCompare(3);
			indexedComparison = new IndexedComparison();
			indexedComparison.buildFromString("0 1 NONE EQUALS NONE NONE");
			relationPattern.add(indexedComparison);
			indexedComparison = new IndexedComparison();
			indexedComparison.buildFromString("0 2 NONE NONE NONE EQUALS");
			relationPattern.add(indexedComparison);
			indexedComparison = new IndexedComparison();
			indexedComparison.buildFromString("1 2 NONE EQUALS NONE NONE");
			relationPattern.add(indexedComparison);
			patterns.add(relationPattern);
			
			relationPattern = new RelationsPattern();
			relationPattern.setNumberOfPredicatesToCompare(3);
			indexedComparison = new IndexedComparison();
			indexedComparison.buildFromString("0 1 NONE EQUALS NONE NONE");
			relationPattern.add(indexedComparison);
			indexedComparison = new IndexedComparison();
			indexedComparison.buildFromString("0 2 NONE NONE EQUALS NONE");
			relationPattern.add(indexedComparison);
			indexedComparison = new IndexedComparison();
			indexedComparison.buildFromString("1 2 EQUALS NONE NONE NONE");
			relationPattern.add(indexedComparison);
			patterns.add(relationPattern);
			
			relationPattern = new RelationsPattern();
			relationPattern.setNumberOfPredicatesToCompare(3);
			indexedComparison = new IndexedComparison();
			indexedComparison.buildFromString("0 1 NONE NONE NONE EQUALS");
			relationPattern.add(indexedComparison);
			indexedComparison = new IndexedComparison();
			indexedComparison.buildFromString("0 2 EQUALS NONE NONE NONE");
			relationPattern.add(indexedComparison);
			indexedComparison = new IndexedComparison();
			indexedComparison.buildFromString("1 2 NONE NONE EQUALS NONE ");
			relationPattern.add(indexedComparison);
			patterns.add(relationPattern);
			
			relationPattern = new RelationsPattern();
			relationPattern.setNumberOfPredicatesToCompare(3);
			indexedComparison = new IndexedComparison();
			indexedComparison.buildFromString("0 1 NONE NONE NONE EQUALS");
			relationPattern.add(indexedComparison);
			indexedComparison = new IndexedComparison();
			indexedComparison.buildFromString("0 2 NONE EQUALS NONE NONE");
			relationPattern.add(indexedComparison);
			indexedComparison = new IndexedComparison();
			indexedComparison.buildFromString("1 2 NONE NONE NONE EQUALS");
			relationPattern.add(indexedComparison);
			patterns.add(relationPattern);
			
			relationPattern = new RelationsPattern();
			relationPattern.setNumberOfPredicatesToCompare(3);
			indexedComparison = new IndexedComparison();
			indexedComparison.buildFromString("0 1 NONE NONE EQUALS NONE");
			relationPattern.add(indexedComparison);
			indexedComparison = new IndexedComparison();
			indexedComparison.buildFromString("0 2 EQUALS NONE NONE NONE");
			relationPattern.add(indexedComparison);
			indexedComparison = new IndexedComparison();
			indexedComparison.buildFromString("1 2 NONE EQUALS NONE NONE");
			relationPattern.add(indexedComparison);
			patterns.add(relationPattern);
			
			relationPattern = new RelationsPattern();
			relationPattern.setNumberOfPredicatesToCompare(3);
			indexedComparison = new IndexedComparison();
			indexedComparison.buildFromString("0 1 NONE NONE EQUALS NONE");
			relationPattern.add(indexedComparison);
			indexedComparison = new IndexedComparison();
			indexedComparison.buildFromString("0 2 NONE EQUALS NONE NONE");
			relationPattern.add(indexedComparison);
			indexedComparison = new IndexedComparison();
			indexedComparison.buildFromString("1 2 EQUALS NONE NONE NONE");
			relationPattern.add(indexedComparison);
			patterns.add(relationPattern);
			
			return patterns;
		} else if (patternName.equalsIgnoreCase("minimum")) {
			// The minimum set holds four patterns over two relations, each with a single
			// comparison on the pair (0,1), with EQUALS in a different one of the four trailing
			// fields.
			RelationsPattern relationPattern = new RelationsPattern();
			relationPattern.setNumberOfPredicatesToCompare(2);
			IndexedComparison indexedComparison = new IndexedComparison();
			indexedComparison.buildFromString("0 1 EQUALS NONE NONE NONE");
			relationPattern.add(indexedComparison);
			patterns.add(relationPattern);
			
			relationPattern = new RelationsPattern();
			relationPattern.setNumberOfPredicatesToCompare(2);
			indexedComparison = new IndexedComparison();
			indexedComparison.buildFromString("0 1 NONE EQUALS NONE NONE");
			relationPattern.add(indexedComparison);
			patterns.add(relationPattern);
			
			relationPattern = new RelationsPattern();
			relationPattern.setNumberOfPredicatesToCompare(2);
			indexedComparison = new IndexedComparison();
			indexedComparison.buildFromString("0 1 NONE NONE EQUALS NONE");
			relationPattern.add(indexedComparison);
			patterns.add(relationPattern);
			
			relationPattern = new RelationsPattern();
			relationPattern.setNumberOfPredicatesToCompare(2);
			indexedComparison = new IndexedComparison();
			indexedComparison.buildFromString("0 1 NONE NONE NONE EQUALS");
			relationPattern.add(indexedComparison);
			patterns.add(relationPattern);
			
			return patterns;
		}
			
		// Reached for any name other than the two handled above.
		throw new Exception("Unknown pattern name");
	}
	
	public String toString() {
		String eol = System.getProperty("line.separator");
		// The first line is the predicate count, not the number of comparisons; each comparison
		// then follows on its own line using the platform line separator.
		StringBuffer stringBuffer = new StringBuffer(new Integer(this.numberOfPredicatesToCompare).toString());
		for (IndexedComparison i : this)
			stringBuffer.append(eol + i.toString());
		return stringBuffer.toString();
	}
	
	public boolean testPattern(ArrayList<Relation> relations) {
		// Size must match exactly, e.g. a two-relation list never matches a three-relation
		// transitivity pattern; a pattern with no comparisons matches any list of the right size.
		if (relations.size() != this.numberOfPredicatesToCompare()) return false;
		
		for (IndexedComparison indexedComparison : this) {
			if (!indexedComparison.comparison().compareRelations(
				relations.get(indexedComparison.predicateA()),
				relations.get(indexedComparison.predicateB())))
				return false;
		}
		return true;
	}
	
	/**
	 * Succeeds on the first matching pattern; an empty pattern list always gives false.
	 */
	public static boolean testPatterns(ArrayList<RelationsPattern> patterns, ArrayList<Relation> relations) {
		for (RelationsPattern relationsPattern : patterns) {
			if (relationsPattern.testPattern(relations))
				return true;
		}
		return false;
	}
	
	/**
	 * Positions below mainRelations.size() select main relations and higher positions select
	 * auxiliary ones, so all combinations are walked over one joined index range. With 2 main, 2
	 * aux and size 2 the order is (0,1),(0,2),(0,3),(1,2),(1,3),(2,3), and (2,3) is skipped
	 * because it holds no main relation.
	 */
	public static ArrayList<ArrayList<Relation>> induceSubsetsFromPatterns(ArrayList<RelationsPattern> patterns,
			ArrayList<Relation> mainRelations, ArrayList<Relation> auxRelations) {
		ArrayList<ArrayList<Relation>> subsets = new ArrayList<ArrayList<Relation>>();
		
		// The combination size is taken from the first pattern alone and applied to every pattern
		// in the list.
		if (patterns.isEmpty() || (mainRelations.size() + auxRelations.size() < patterns.get(0).numberOfPredicatesToCompare()))
			return subsets;
		
		int[] combination = new int[patterns.get(0).numberOfPredicatesToCompare()];
		combination[0] = 0;
		for (int i = 1; i < combination.length; ++i)
			combination[i] = combination[i - 1] + 1;
		// The first index can go up to n - k, where n counts all relations and k is the
		// combination size; with n=4, k=2 the last starting index is 2.
		while (combination[0] <= mainRelations.size() + auxRelations.size() - combination.length) {
			boolean oneMainRelationInCombination = false;
			ArrayList<Relation> candidadeSubSet = new ArrayList<Relation>();
			// build the combination subset
			for (int i = 0; i < combination.length; ++i) {
				if (combination[i] < mainRelations.size()) {
					candidadeSubSet.add(mainRelations.get(combination[i]));
					oneMainRelationInCombination = true;
				}
				else
					candidadeSubSet.add(auxRelations.get(combination[i] - mainRelations.size()));
			}
			// if it satisfies the patterns it will be added to the output
			if (oneMainRelationInCombination && testPatterns(patterns, candidadeSubSet)) {
				// check if any relation in this subset is a generalization of another relation
				// if is not, than add it to the list of subsets
				boolean add = true;
				// A candidate is dropped if any pair, including each relation paired with itself,
				// fails canBeTogether.
				for (int i = 0; i < candidadeSubSet.size() && add; ++i)
					for (int j = i; j < candidadeSubSet.size() && add; ++j)
						if (!canBeTogether(candidadeSubSet.get(i), candidadeSubSet.get(j)))
							add = false;
				if (add)
					subsets.add(candidadeSubSet);
			}
			
			// update combination
			combination[combination.length - 1]++;
			// Carry step: while an index exceeds its largest allowed value n - k + i, the index
			// before it is incremented and the tail is reset to consecutive values. With n=4, k=2,
			// (0,3) becomes (0,4), and since 4 > 3 it turns into (1,2); from (2,3) the step gives
			// (3,4), which ends the outer loop.
			for (int i = combination.length - 1; i > 0
					&& combination[i] > mainRelations.size() + auxRelations.size() - combination.length + i; i--) {
				combination[i - 1]++;
				for (int j = i; j < combination.length; j++)
					combination[j] = combination[j - 1] + 1;
			}
		}
		
		return subsets;
	}
	
	/**
	 * Each round compares every pair of the current list. A duplicate is removed, and an
	 * overlapping pair is replaced by its union if that union is small enough and free of
	 * generalization conflicts. Unmerged subsets go to the output and the unions become the next
	 * round's list, until a round merges nothing. The caller's list is the first working list, so
	 * removals modify it in place. With max 3 and {A,B},{B,C},{D,E}, the output is {D,E} and then
	 * {A,B,C}.
	 */
	public static ArrayList<ArrayList<Relation>> recombineSubsets(int maxSizeAfterRecombination,
			ArrayList<ArrayList<Relation>> subsets) {
		ArrayList<ArrayList<Relation>> notCombined = subsets, combined;
		subsets = new ArrayList<ArrayList<Relation>>();
		do {
			combined = new ArrayList<ArrayList<Relation>>();
			for (int i = 0; i < notCombined.size() - 1; ++i) {
				for (int j = i + 1; j < notCombined.size(); ++j) {
					int equal = RelationsPattern.equalPredicatesInSubsets(notCombined.get(i), notCombined.get(j));
					if (equal > 0) {
						// Same size with every element of i found in j marks j as a duplicate of
						// i.
						if (notCombined.get(i).size() == notCombined.get(j).size() && notCombined.get(i).size() == equal) {
							// Stepping j back makes the next iteration examine the element that
							// shifted into this slot.
							notCombined.remove(j--);
						} else {
							ArrayList<Relation> combinationRes = RelationsPattern.combineSubsets(notCombined.get(i), notCombined.get(j));
							
							// -1 disables the size limit.
							if (combinationRes.size() <= maxSizeAfterRecombination || maxSizeAfterRecombination == -1) {
								boolean add = true;
								for (int k = 0; k < combinationRes.size() && add; ++k)
									for (int w = k; w < combinationRes.size() && add; ++w)
										if (!canBeTogether(combinationRes.get(k), combinationRes.get(w)))
											add = false;
								if (add) {
									combined.add(combinationRes);
									// j is removed first because j > i, so removing it leaves slot
									// i unchanged; decrementing i makes the loop revisit the
									// element that moved into slot i, and the break abandons the
									// removed subset's remaining pairs.
									notCombined.remove(j);
									notCombined.remove(i--);
									break;
								}
							}
						}
					}
				}
			}
			
			for (ArrayList<Relation> r : notCombined)
				subsets.add(r);
			notCombined = combined;
		} while (combined.size() > 0);
		
		return subsets;
	}
	
	/**
	 * Counts the elements of subset1 that subset2 contains according to Relation.equals; an
	 * element repeated in subset1 is counted once per occurrence.
	 */
	private static int equalPredicatesInSubsets(ArrayList<Relation> subset1, ArrayList<Relation> subset2) {
		int equal = 0;
		for (Relation r : subset1)
			if (subset2.contains(r)) equal++;
		return equal;
	}
	
	/**
	 * Order-preserving union: all of subset1, then the members of subset2 that subset1 lacks, e.g.
	 * {A,B} with {B,C} gives {A,B,C}.
	 */
	private static ArrayList<Relation> combineSubsets(ArrayList<Relation> subset1, ArrayList<Relation> subset2) {
		ArrayList<Relation> newSubset = new ArrayList<Relation>();
		for (Relation r : subset1)
			newSubset.add(r);
		for (Relation r : subset2) {
			if (!subset1.contains(r))
				newSubset.add(r);
		}
		return newSubset;
	}
	
	/**
	 * Symmetric check: the pair conflicts if either relation lists the other's name among its
	 * generalizations, comparing case-insensitively after trimming only the generalization string.
	 */
	private static boolean canBeTogether(Relation a, Relation b) {
		for (String s : a.generalizations())
			if (s.trim().equalsIgnoreCase(b.name()))
				return false;
		for (String s : b.generalizations())
			if (s.trim().equalsIgnoreCase(a.name()))
				return false;
		return true;
	}
	
}
