/*
 * Decides whether a candidate label counts as a positive or negative training example for a
 * predicate, using ontology lookups picked by configured condition names. The constructor turns
 * both name lists into enum values. isPosExample and isNegExample each scan their list in order
 * and return true at the first condition that holds, or false if none holds or the list is empty.
 */
package edu.cmu.ml.rtw.micro.patternbased.train;

import edu.cmu.ml.rtw.micro.core.Ontology;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class ExampleConditions {
	public static enum Name { EQUAL, SUB_PRED, MUTEX, SATM, NEG, SUB_NEG, SATCM };
	List<Name> posConditions = new ArrayList<Name>();
	List<Name> negConditions = new ArrayList<Name>();

	/**
	 * Name.valueOf throws IllegalArgumentException for any string that is not exactly an enum
	 * constant name.
	 */
	public ExampleConditions(List<String> posNames, List<String> negNames) {
		for (String nm : posNames)
			posConditions.add(Name.valueOf(nm));
		for (String nm : negNames)
			negConditions.add(Name.valueOf(nm));
	}
	
	public boolean isNegExample(String prefix, String pred, String label) {
		for (Name cond : negConditions) {
			if (cond == Name.MUTEX && Ontology.getMutexLists(prefix).get(pred).contains(label))
				return true;
			if (prefix.equals("rel")) {		
				List<String> predArgTypes = Ontology.argTypes.get(pred);
				List<String> labelArgTypes = Ontology.argTypes.get(label);
				if (cond == Name.SATM && Ontology.getMutexLists(prefix).get(pred).contains(label) && 
						predArgTypes.get(0).equals(labelArgTypes.get(0)) && predArgTypes.get(1).equals(labelArgTypes.get(1)))
					return true;
				// SATCM reads a label of the form "t1 || t2" as a pair of argument types, and sep
				// > 0 requires text before the separator; it holds when both parts equal the
				// predicate's own argument types.
				int sep = label.indexOf(" || ");
				if (sep > 0){ labelArgTypes = Arrays.asList(label.split(" \\|\\| ")); 
					if (cond == Name.SATCM && predArgTypes.get(0).equals(labelArgTypes.get(0)) && predArgTypes.get(1).equals(labelArgTypes.get(1)))
						return true;
				}
			}
			if (cond == Name.NEG && label.equals(pred + "-neg"))
				return true;
			if (cond == Name.SUB_NEG && label.endsWith("-neg") &&
				Ontology.getSubPredLists(prefix).get(pred) != null &&
				Ontology.getSubPredLists(prefix).get(pred).contains(label.replaceAll("-neg$", "")))
				return true;
		}
		return false;
	}

	public boolean isPosExample(String prefix, String pred, String label) {
		for (Name cond : posConditions) {
			if (cond == Name.EQUAL && pred.equals(label))
				return true;
			if (cond == Name.SUB_PRED) {
				Set<String> subs = Ontology.getSubPredLists(prefix).get(pred);
				if ((subs != null) && subs.contains(label))
					return true;
			}
		}
		return false;
	}
}
