// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.models.loglinear;

import com.jayantkrish.jklol.models.DiscreteVariable;
import com.jayantkrish.jklol.models.Factor;
import com.jayantkrish.jklol.models.LinearClassifierFactor;
import com.jayantkrish.jklol.models.VariableNumMap;
import com.jayantkrish.jklol.models.parametric.AbstractParametricFactor;
import com.jayantkrish.jklol.models.parametric.SufficientStatistics;
import com.jayantkrish.jklol.models.parametric.TensorSufficientStatistics;
import com.jayantkrish.jklol.tensor.SparseTensor;
import com.jayantkrish.jklol.tensor.Tensor;
import com.jayantkrish.jklol.util.Assignment;

/**
 * A linear classifier family: the input variable holds a feature vector (a Tensor whose one
 * dimension indexes featureDictionary); one weight per (feature, output assignment).
 */
public class ConditionalLogLinearFactor extends AbstractParametricFactor {
  private static final long serialVersionUID = 1L;
  /** The number of the feature dimension in the weight tensor. */
  public static final int FEATURE_DIMENSION = -1;
  private final VariableNumMap inputVar;
  private final VariableNumMap outputVars;
  private final DiscreteVariable featureDictionary;

  public ConditionalLogLinearFactor(VariableNumMap inputVar, VariableNumMap outputVars,
      VariableNumMap conditionalOutputVars, DiscreteVariable featureDictionary) {
    super(inputVar.union(outputVars));
    this.inputVar = inputVar;
    this.outputVars = outputVars;
    this.featureDictionary = featureDictionary;
  }

  public VariableNumMap getOutputVariables() { return outputVars; }

  private int[] weightDims() {
    int[] out = outputVars.getVariableNumsArray();
    int[] dims = new int[out.length + 1];
    dims[0] = FEATURE_DIMENSION;
    System.arraycopy(out, 0, dims, 1, out.length);
    return dims;
  }

  private int[] weightSizes() {
    int[] out = outputVars.getVariableSizes();
    int[] sizes = new int[out.length + 1];
    sizes[0] = featureDictionary.numValues();
    System.arraycopy(out, 0, sizes, 1, out.length);
    return sizes;
  }

  public SufficientStatistics getNewSufficientStatistics() {
    return TensorSufficientStatistics.createSparse(outputVars, SparseTensor.empty(weightDims(), weightSizes()));
  }

  public Factor getModelFromParameters(SufficientStatistics parameters) {
    // Parameters are laid out by position (feature, then outputs), so weights trained on a factor
    // whose output variables had other numbers fit this one.
    return new LinearClassifierFactor(inputVar, outputVars,
        ((TensorSufficientStatistics) parameters).get().relabelDimensions(weightDims()));
  }

  public Tensor getFeatureWeightsForClass(SufficientStatistics parameters, Assignment outputClass) {
    return ((LinearClassifierFactor) getModelFromParameters(parameters)).getFeatureWeightsForClass(outputClass);
  }

  public String getParameterDescription(SufficientStatistics parameters, int numFeatures) {
    Tensor weights = ((TensorSufficientStatistics) parameters).get();
    StringBuilder sb = new StringBuilder();
    for (long keyNum : weights.getLargestValues(numFeatures < 0 ? weights.size() : numFeatures)) {
      int[] key = weights.keyNumToDimKey(keyNum);
      sb.append(featureDictionary.getValue(key[0])).append(" ").append(weights.get(keyNum)).append("\n");
    }
    return sb.toString();
  }

  /** Adds count times the input feature vector (times the output indicator) to the statistics. */
  public void incrementSufficientStatisticsFromAssignment(SufficientStatistics statistics,
      SufficientStatistics currentParameters, Assignment assignment, double count) {
    Tensor features = (Tensor) assignment.getValue(inputVar.getOnlyVariableNum());
    Tensor outputIndicator = SparseTensor.singleElement(outputVars.getVariableNumsArray(), outputVars.getVariableSizes(),
        outputVars.assignmentToIntArray(assignment.intersection(outputVars)), 1.0);
    Tensor relabeled = features.relabelDimensions(new int[] {FEATURE_DIMENSION});
    ((TensorSufficientStatistics) statistics).increment(relabeled.outerProduct(outputIndicator), count);
  }

  public void incrementSufficientStatisticsFromMarginal(SufficientStatistics statistics,
      SufficientStatistics currentParameters, Factor marginal, Assignment conditionalAssignment,
      double count, double partitionFunction) {
    LogLinearUtils.incrementFromMarginal(this, statistics, currentParameters, marginal, conditionalAssignment, count, partitionFunction);
  }
}
