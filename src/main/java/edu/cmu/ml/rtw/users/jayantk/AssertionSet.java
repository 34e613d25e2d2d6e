/*
 * Pairs each assertion with a true or false truth value at the same index, and answers queries
 * that split the list by that value.
 */
package edu.cmu.ml.rtw.users.jayantk;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * A set of assertions, each with a polarity.
 */
public class AssertionSet {
	private final ImmutableList<Assertion> assertions;
	private final boolean[] truthValues;
	
	public AssertionSet(List<Assertion> assertions, boolean[] truthValues) {
		// The two inputs must be the same length, since every lookup reads both at one index.
		Preconditions.checkArgument(assertions.size() == truthValues.length);
		this.assertions = ImmutableList.copyOf(assertions);
		// The array is stored as given, so later changes by the caller show through getTruthValue
		// and getTruthValues.
		this.truthValues = truthValues;
	}
	
	public List<Assertion> getAssertions() {
		return assertions;
	}

	public List<Assertion> getPositiveAssertions() {
		return getAssertionsWithTruthValue(true);
	}

	public List<Assertion> getNegativeAssertions() {
		return getAssertionsWithTruthValue(false);
	}
	
	private List<Assertion> getAssertionsWithTruthValue(boolean truthValue) {
		List<Assertion> positiveAssertions = Lists.newArrayList();
		for (int i = 0; i < assertions.size(); i++) {
			if (truthValues[i] == truthValue) {
				positiveAssertions.add(assertions.get(i));
			}
		}
		return positiveAssertions;
	}
	
	public Assertion getAssertion(int i) {
		return assertions.get(i);
	}
	
	public boolean getTruthValue(int i) {
		return truthValues[i];
	}
	
	public boolean[] getTruthValues() {
		return truthValues;
	}
	
	public int size() {
		return assertions.size();
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		for (int i = 0; i < assertions.size(); i++) {
			// Each entry ends in a comma, so a single true assertion whose string is R prints as
			// [R=true,].
			sb.append(assertions.get(i) + "=" + truthValues[i] + ",");
		}
		sb.append("]");
		return sb.toString();
	}
}
