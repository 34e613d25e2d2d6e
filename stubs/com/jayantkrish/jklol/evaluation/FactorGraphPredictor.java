// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.evaluation;

import java.util.ArrayList;
import java.util.List;

import com.jayantkrish.jklol.inference.MarginalCalculator;
import com.jayantkrish.jklol.inference.MaxMarginalSet;
import com.jayantkrish.jklol.models.FactorGraph;
import com.jayantkrish.jklol.models.VariableNumMap;
import com.jayantkrish.jklol.models.dynamic.DynamicAssignment;
import com.jayantkrish.jklol.models.dynamic.DynamicFactorGraph;
import com.jayantkrish.jklol.models.dynamic.VariablePattern;
import com.jayantkrish.jklol.util.Assignment;

/** Predicts the values of the output variables of a dynamic factor graph by max-marginal inference. */
public class FactorGraphPredictor extends AbstractPredictor<DynamicAssignment, DynamicAssignment> {
  private final DynamicFactorGraph factorGraph;
  private final VariablePattern outputPattern;
  private final MarginalCalculator inference;

  public FactorGraphPredictor(DynamicFactorGraph factorGraph, VariablePattern outputPattern, MarginalCalculator inference) {
    this.factorGraph = factorGraph;
    this.outputPattern = outputPattern;
    this.inference = inference;
  }

  public Prediction<DynamicAssignment, DynamicAssignment> getBestPredictions(DynamicAssignment input,
      DynamicAssignment output, int numPredictions) {
    FactorGraph graph = factorGraph.conditional(input);
    VariableNumMap outputVars = outputPattern.getAllMatchingVariables(graph.getVariables());
    MaxMarginalSet marginals = inference.computeMaxMarginals(graph);
    List<DynamicAssignment> predictions = new ArrayList<DynamicAssignment>();
    double[] scores = new double[numPredictions];
    for (int i = 0; i < numPredictions; i++) {
      Assignment best = marginals.getNthBestAssignment(i);
      predictions.add(DynamicAssignment.fromAssignment(best.intersection(outputVars)));
      scores[i] = graph.getUnnormalizedLogProbability(best);
    }
    return Prediction.create(input, output, 0.0, scores, predictions);
  }

  /** Predicts the values of fixed output variables of a factor graph given assignments to its inputs. */
  public static class SimpleFactorGraphPredictor extends AbstractPredictor<Assignment, Assignment> {
    private final FactorGraph factorGraph;
    private final VariableNumMap outputVars;
    private final MarginalCalculator inference;

    public SimpleFactorGraphPredictor(FactorGraph factorGraph, VariableNumMap outputVars, MarginalCalculator inference) {
      this.factorGraph = factorGraph;
      this.outputVars = outputVars;
      this.inference = inference;
    }

    public Prediction<Assignment, Assignment> getBestPredictions(Assignment input, Assignment output, int numPredictions) {
      FactorGraph graph = factorGraph.conditional(input);
      MaxMarginalSet marginals = inference.computeMaxMarginals(graph);
      List<Assignment> predictions = new ArrayList<Assignment>();
      List<Double> scoreList = new ArrayList<Double>();
      for (int i = 0; i < numPredictions; i++) {
        try {
          Assignment best = marginals.getNthBestAssignment(i);
          predictions.add(best.intersection(outputVars));
          scoreList.add(graph.getUnnormalizedLogProbability(best));
        } catch (MarginalCalculator.ZeroProbabilityError e) {
          break;
        }
      }
      double[] scores = new double[scoreList.size()];
      for (int i = 0; i < scores.length; i++) { scores[i] = scoreList.get(i); }
      // The output may leave hidden variables unassigned; they take their best values given it.
      double outputScore = 0.0;
      if (output != null) {
        try {
          Assignment completion = inference.computeMaxMarginals(graph.conditional(output)).getNthBestAssignment(0);
          outputScore = graph.getUnnormalizedLogProbability(output.union(completion.removeAll(output.getVariableNums())));
        } catch (MarginalCalculator.ZeroProbabilityError e) {
          outputScore = Double.NEGATIVE_INFINITY;
        }
      }
      return Prediction.create(input, output, outputScore, scores, predictions);
    }
  }
}
