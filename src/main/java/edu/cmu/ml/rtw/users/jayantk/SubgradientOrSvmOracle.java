/*
 * Computes max-margin updates for examples made of an input plate of per-sentence assignments,
 * exactly one true output and an optional plate of outputs marked incorrect. For each input it
 * finds the cost-augmented best prediction and the best assignment that agrees with the true
 * output. It keeps the pair with the smallest margin violation across inputs, which drives one
 * +1/−1 update after the loop. When incorrect outputs are given, each input can also add an update
 * that raises the most likely output not marked incorrect against that input's prediction. The
 * returned objective value is always 0.0.
 */
package edu.cmu.ml.rtw.users.jayantk;

import com.google.common.base.Preconditions;
import com.jayantkrish.jklol.evaluation.Example;
import com.jayantkrish.jklol.inference.MarginalCalculator;
import com.jayantkrish.jklol.inference.MaxMarginalSet;
import com.jayantkrish.jklol.models.Factor;
import com.jayantkrish.jklol.models.FactorGraph;
import com.jayantkrish.jklol.models.VariableNumMap;
import com.jayantkrish.jklol.models.dynamic.DynamicAssignment;
import com.jayantkrish.jklol.models.parametric.ParametricFactorGraph;
import com.jayantkrish.jklol.models.parametric.SufficientStatistics;
import com.jayantkrish.jklol.training.GradientOracle;
import com.jayantkrish.jklol.training.LogFunction;
import com.jayantkrish.jklol.training.MaxMarginOracle;
import com.jayantkrish.jklol.util.Assignment;

import java.util.List;

public class SubgradientOrSvmOracle implements GradientOracle<FactorGraph, Example<DynamicAssignment, DynamicAssignment>> {
  
  /**
   * These plate names must match the ones generateTrainingData uses when it builds the input and
   * output plates.
   */
  public static final String INPUT_PLATE_NAME = "inputs";
  public static final String TRUE_OUTPUT_PLATE_NAME = "trueOutput";
  public static final String FALSE_OUTPUT_PLATE_NAME = "falseOutput";

  private final MaxMarginOracle.CostFunction cost;
  private final MarginalCalculator marginalCalculator;
  private final ParametricFactorGraph modelFamily;
  
  public SubgradientOrSvmOracle(ParametricFactorGraph modelFamily, MaxMarginOracle.CostFunction cost,
      MarginalCalculator marginalCalculator) {
    this.modelFamily = Preconditions.checkNotNull(modelFamily);
    this.cost = Preconditions.checkNotNull(cost);
    this.marginalCalculator = Preconditions.checkNotNull(marginalCalculator);
  }

  @Override
  public double accumulateGradient(SufficientStatistics gradient, SufficientStatistics currentParameters,
      FactorGraph factorGraph, Example<DynamicAssignment, DynamicAssignment> example, LogFunction log) {
    
    List<DynamicAssignment> inputAssignments = example.getInput().getPlateValue(INPUT_PLATE_NAME);
    List<DynamicAssignment> outputAssignments = example.getOutput().getPlateValue(TRUE_OUTPUT_PLATE_NAME);
    List<Assignment> incorrectAssignments = example.getOutput().getPlateFixedAssignments(FALSE_OUTPUT_PLATE_NAME);
    // Exactly one true output is required; any other count fails this check.
    Preconditions.checkState(outputAssignments.size() == 1);
    Assignment outputAssignment = outputAssignments.get(0).getFixedAssignment();

    // Costs are attached only to the variables that the true output fixes.
    VariableNumMap outputVariables = factorGraph.getVariables().intersection(outputAssignment.getVariableNums());
    FactorGraph costAugmentedFactorGraph = cost.augmentWithCosts(factorGraph, 
        outputVariables, outputAssignment);
    
    Assignment smallestActual = null;
    Assignment smallestPrediction = null;
    // Starting at positive infinity ensures that the first input's margin is always kept. For
    // example, margins 3.0 then −1.0 leave the second input's pair selected.
    double smallestNegativeMargin = Double.POSITIVE_INFINITY;
    for (DynamicAssignment inputDynamicAssignment : inputAssignments) {
      Assignment inputAssignment = inputDynamicAssignment.getFixedAssignment();

      // Find "most violated constraint."
      FactorGraph conditionalCostAugmentedModel = costAugmentedFactorGraph.conditional(inputAssignment);
      MaxMarginalSet predictedMarginals = marginalCalculator.computeMaxMarginals(conditionalCostAugmentedModel);
      Assignment prediction = predictedMarginals.getNthBestAssignment(0);

      // Find the best assignment consistent with the true output.
      FactorGraph conditionalModel = factorGraph.conditional(inputAssignment);
      // Clamping the true output on top of the input gives the highest-scoring completion that
      // still agrees with the correct answer.
      FactorGraph conditionalOutputModel = conditionalModel.conditional(outputAssignment);
      MaxMarginalSet actualMarginals = marginalCalculator.computeMaxMarginals(conditionalOutputModel);
      Assignment actual = actualMarginals.getNthBestAssignment(0);

      // Both assignments are scored under the same cost-augmented model, so their difference is a
      // comparable margin.
      double predictedWeight = conditionalCostAugmentedModel.getUnnormalizedLogProbability(prediction);
      double actualWeight = conditionalCostAugmentedModel.getUnnormalizedLogProbability(actual);
      
      double negativeMargin = predictedWeight - actualWeight;
      if (negativeMargin < smallestNegativeMargin) {
        smallestNegativeMargin = negativeMargin;
        smallestActual = actual;
        smallestPrediction = prediction;
      }
      
      if (incorrectAssignments.size() > 0) {
        // Find the most likely assignment that is not marked incorrect.
        VariableNumMap incorrectVariables = factorGraph.getVariables().intersection(
            incorrectAssignments.get(0).getVariableNums());
        // Uses the input-conditioned model without costs, so this search is independent of the
        // cost-augmented prediction above.
        MaxMarginalSet conditionalMarginals = marginalCalculator.computeMaxMarginals(conditionalModel);
        Factor outputFactor = conditionalMarginals.getMaxMarginal(incorrectVariables);
        // Asking for one more candidate than the number of incorrect outputs leaves room for at
        // least one candidate outside that list, if the domain has enough values.
        List<Assignment> mostLikely = outputFactor.getMostLikelyAssignments(incorrectAssignments.size() + 1);
        
        Assignment best = null;
        double bestProb = 0.0;
        for (Assignment likely : mostLikely) {
          if (!incorrectAssignments.contains(likely)) {
            // The chosen output value is completed into a full assignment taken from the
            // max-marginals given that value.
            best = conditionalMarginals.getNthBestAssignment(0, likely);
            bestProb = outputFactor.getUnnormalizedProbability(likely);
            break;
          }
        }
       
        // The update fires only when the prediction's log weight exceeds the log of the best
        // allowed output's max-marginal value.
        if (best != null && predictedWeight - Math.log(bestProb) > 0.0) {
          modelFamily.incrementSufficientStatistics(gradient, currentParameters, factorGraph.getAllVariables(), best, 1.0);
          modelFamily.incrementSufficientStatistics(gradient, currentParameters, factorGraph.getAllVariables(), prediction, -1.0);
        }
      }
    }
    // These checks fail when the input plate is empty, because no pair is ever selected.
    Preconditions.checkState(smallestActual != null);
    Preconditions.checkState(smallestPrediction != null);
    modelFamily.incrementSufficientStatistics(gradient, currentParameters, factorGraph.getAllVariables(), smallestActual, 1.0);
    modelFamily.incrementSufficientStatistics(gradient, currentParameters, factorGraph.getAllVariables(), smallestPrediction, -1.0);

    
    // The objective is not computed; only the gradient is filled in.
    return 0.0;
  }

  @Override
  public SufficientStatistics initializeGradient() {
    return modelFamily.getNewSufficientStatistics();
  }

  @Override
  public FactorGraph instantiateModel(SufficientStatistics parameters) {
    // The same instantiation train uses for the final model.
    return modelFamily.getModelFromParameters(parameters).conditional(DynamicAssignment.EMPTY);
  }
}
