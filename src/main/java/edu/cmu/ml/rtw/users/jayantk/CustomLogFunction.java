package edu.cmu.ml.rtw.users.jayantk;

import com.jayantkrish.jklol.models.FactorGraph;
import com.jayantkrish.jklol.models.VariableNumMap;
import com.jayantkrish.jklol.models.dynamic.VariablePattern;
import com.jayantkrish.jklol.training.DefaultLogFunction;
import com.jayantkrish.jklol.util.Assignment;

import java.util.List;

/**
 * Replaces the default training log output with one line per match of a variable pattern, printing
 * the values that the example and the graph's conditioned values give to the matched variables.
 * Both log overloads do the same work; the second prefixes each line with the iteration and batch
 * numbers.
 */
public class CustomLogFunction extends DefaultLogFunction {
	private final VariablePattern sentenceExtractionPattern;
	
	public CustomLogFunction(VariablePattern pattern) {
		this.sentenceExtractionPattern = pattern;
	}
	
	@Override
	public void log(Assignment example, FactorGraph graph) {
		// Union gives one assignment holding both the example values and the values the graph
		// already conditions on, so each match can be sliced from it.
		Assignment complete = graph.getConditionedValues().union(example);
		List<VariablePattern.VariableMatch> matches = sentenceExtractionPattern.matchVariables(graph.getAllVariables());
		for (VariablePattern.VariableMatch match : matches) {
			VariableNumMap matchedVariables = match.getMatchedVariables();
			print("Sentence marginal: " + complete.intersection(matchedVariables));
		}
	}
	
	@Override
  public void log(long iterationNum, int batchNum, Assignment example, FactorGraph graph) {
	  Assignment complete = graph.getConditionedValues().union(example);
	  List<VariablePattern.VariableMatch> matches = sentenceExtractionPattern.matchVariables(graph.getAllVariables());
	  for (VariablePattern.VariableMatch match : matches) {
	    VariableNumMap matchedVariables = match.getMatchedVariables();
	    print(iterationNum + "." + batchNum + "Sentence marginal: " + complete.intersection(matchedVariables));
	  }
	}
}
