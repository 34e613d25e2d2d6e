// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.training;

import java.util.Map;

import com.jayantkrish.jklol.evaluation.Example;
import com.jayantkrish.jklol.inference.MarginalCalculator;
import com.jayantkrish.jklol.inference.MarginalSet;
import com.jayantkrish.jklol.models.FactorGraph;
import com.jayantkrish.jklol.models.dynamic.DynamicAssignment;
import com.jayantkrish.jklol.models.dynamic.DynamicFactorGraph;
import com.jayantkrish.jklol.models.parametric.ParametricFactorGraph;
import com.jayantkrish.jklol.models.parametric.SufficientStatistics;
import com.jayantkrish.jklol.util.Assignment;

/** The gradient of the conditional log-likelihood of the outputs given the inputs. */
public class LoglikelihoodOracle implements GradientOracle<DynamicFactorGraph, Example<DynamicAssignment, DynamicAssignment>> {
  private final ParametricFactorGraph family;
  private final MarginalCalculator marginalCalculator;

  public LoglikelihoodOracle(ParametricFactorGraph family, MarginalCalculator marginalCalculator) {
    this.family = family;
    this.marginalCalculator = marginalCalculator;
  }

  public DynamicFactorGraph instantiateModel(SufficientStatistics parameters) { return family.getModelFromParameters(parameters); }

  public SufficientStatistics initializeGradient() { return family.getNewSufficientStatistics(); }

  public double accumulateGradient(SufficientStatistics gradient, SufficientStatistics currentParameters,
      DynamicFactorGraph model, Example<DynamicAssignment, DynamicAssignment> example, LogFunction log) {
    DynamicAssignment both = example.getInput().union(example.getOutput());
    FactorGraph graph = model.getFactorGraph(both);
    FactorGraph inputGraph = graph.conditional(model.flatten(example.getInput()));
    FactorGraph outputGraph = graph.conditional(model.flatten(both));
    MarginalSet inputMarginals = marginalCalculator.computeMarginals(inputGraph);
    MarginalSet outputMarginals = marginalCalculator.computeMarginals(outputGraph);
    double inputZ = inputMarginals.getPartitionFunction();
    double outputZ = outputMarginals.getPartitionFunction();
    if (inputZ == 0.0 || outputZ == 0.0) { throw new MarginalCalculator.ZeroProbabilityError(); }
    increment(gradient, currentParameters, outputGraph, outputMarginals, 1.0 / outputZ);
    increment(gradient, currentParameters, inputGraph, inputMarginals, -1.0 / inputZ);
    return Math.log(outputZ) - Math.log(inputZ);
  }

  private void increment(SufficientStatistics gradient, SufficientStatistics parameters, FactorGraph graph,
      MarginalSet marginals, double multiplier) {
    for (Map.Entry<Assignment, Double> e : marginals.getJointWeights().entrySet()) {
      family.incrementSufficientStatistics(gradient, parameters, graph.getVariables(),
          e.getKey().union(graph.getConditionedValues()), e.getValue() * multiplier);
    }
  }
}
