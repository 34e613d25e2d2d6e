// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.training;

import com.jayantkrish.jklol.evaluation.Example;
import com.jayantkrish.jklol.inference.MarginalCalculator;
import com.jayantkrish.jklol.models.FactorGraph;
import com.jayantkrish.jklol.models.VariableNumMap;
import com.jayantkrish.jklol.models.dynamic.DynamicAssignment;
import com.jayantkrish.jklol.models.dynamic.DynamicFactorGraph;
import com.jayantkrish.jklol.models.parametric.ParametricFactorGraph;
import com.jayantkrish.jklol.models.parametric.SufficientStatistics;
import com.jayantkrish.jklol.util.Assignment;

/** The subgradient of the structured hinge loss (max-margin training). */
public class MaxMarginOracle implements GradientOracle<DynamicFactorGraph, Example<DynamicAssignment, DynamicAssignment>> {
  private final ParametricFactorGraph family;
  private final CostFunction costFunction;
  private final MarginalCalculator marginalCalculator;

  public MaxMarginOracle(ParametricFactorGraph family, CostFunction costFunction, MarginalCalculator marginalCalculator) {
    this.family = family;
    this.costFunction = costFunction;
    this.marginalCalculator = marginalCalculator;
  }

  public DynamicFactorGraph instantiateModel(SufficientStatistics parameters) { return family.getModelFromParameters(parameters); }

  public SufficientStatistics initializeGradient() { return family.getNewSufficientStatistics(); }

  public double accumulateGradient(SufficientStatistics gradient, SufficientStatistics currentParameters,
      DynamicFactorGraph model, Example<DynamicAssignment, DynamicAssignment> example, LogFunction log) {
    DynamicAssignment both = example.getInput().union(example.getOutput());
    FactorGraph graph = model.getFactorGraph(both);
    Assignment input = model.flatten(example.getInput());
    Assignment output = model.flatten(both);
    VariableNumMap outputVars = graph.getVariables().intersection(output.getVariableNums()).removeAll(input.getVariableNums());
    FactorGraph costAugmented = costFunction.augmentWithCosts(graph, outputVars, output.intersection(outputVars)).conditional(input);
    Assignment predicted = marginalCalculator.computeMaxMarginals(costAugmented).getNthBestAssignment(0);
    Assignment actual = marginalCalculator.computeMaxMarginals(graph.conditional(output)).getNthBestAssignment(0);
    family.incrementSufficientStatistics(gradient, currentParameters, graph.getVariables(), actual, 1.0);
    family.incrementSufficientStatistics(gradient, currentParameters, graph.getVariables(), predicted, -1.0);
    return costAugmented.getUnnormalizedLogProbability(actual) - costAugmented.getUnnormalizedLogProbability(predicted);
  }

  /** Adds the cost of each output assignment to a factor graph. */
  public interface CostFunction {
    FactorGraph augmentWithCosts(FactorGraph factorGraph, VariableNumMap outputVariables, Assignment outputLabel);
  }

  /** No cost: plain perceptron-style updates. */
  public static class ZeroCost implements CostFunction {
    public FactorGraph augmentWithCosts(FactorGraph factorGraph, VariableNumMap outputVariables, Assignment outputLabel) {
      return factorGraph;
    }
  }
}
