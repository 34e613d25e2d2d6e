/*
 * Parametric factor over exactly four variables whose sparse learned weights are spread along a
 * fixed two-dimensional backoff tensor on the first variable. That tensor's dimension 0 is read as
 * an outcome value and dimension 1 as a feature value. The constructor keeps two labelings of it:
 * one pushes weights from features to outcomes when building the model, and the other pulls the
 * features linked to an observed outcome during training. Training increments the exact assignment
 * and each linked feature key in the same context. The model adds the propagated weights to the
 * originals and reads the sum as log-space values.
 */
package edu.cmu.ml.rtw.users.jayantk.ccg;

import com.google.common.base.Preconditions;
import com.jayantkrish.jklol.models.Factor;
import com.jayantkrish.jklol.models.TableFactor;
import com.jayantkrish.jklol.models.VariableNumMap;
import com.jayantkrish.jklol.models.parametric.AbstractParametricFactor;
import com.jayantkrish.jklol.models.parametric.SufficientStatistics;
import com.jayantkrish.jklol.models.parametric.TensorSufficientStatistics;
import com.jayantkrish.jklol.tensor.SparseLogSpaceTensorAdapter;
import com.jayantkrish.jklol.tensor.SparseTensor;
import com.jayantkrish.jklol.tensor.Tensor;
import com.jayantkrish.jklol.util.Assignment;

import java.util.List;

import scala.actors.threadpool.Arrays;

/**
 * Factor which enables distance backoff, similar to a semantic backoff factor.
 *
 */
public class DependencyDistanceBackoffFactor extends AbstractParametricFactor {
  private static final long serialVersionUID = 1L;

  private final Tensor featureToOutcomeTensor;
  private final Tensor outcomeToFeatureTensor;

  /**
   * Expects a VariableNumMap with exactly four variables.
   */
  public DependencyDistanceBackoffFactor(VariableNumMap variables,
      Tensor semanticBackoffTensor) {
    super(variables);
    Preconditions.checkArgument(variables.size() == 4);

    // Labels the tensor's feature dimension 0 and its outcome dimension 1, matching the temporary
    // labels used for the weights in getModelFromParameters.
    featureToOutcomeTensor = semanticBackoffTensor.relabelDimensions(new int[] {1, 0});

    outcomeToFeatureTensor = semanticBackoffTensor.relabelDimensions(new int[] {0, 1});
  }

  @Override
  public Factor getModelFromParameters(SufficientStatistics parameters) {
    // The cast requires sparse parameters, as produced by getNewSufficientStatistics.
    SparseTensor baseWeights = (SparseTensor) getFeatureWeights(parameters);
    int[] originalDimensions = baseWeights.getDimensionNumbers();
    // Numbering the four variables 0, 2, 3, 4 makes the first share label 0 with the feature
    // dimension, so the product sums over it and the outcome lands at label 1. Relabeling then
    // puts the outcome back in the first variable's place. Example: feature weight 2 with backoff
    // entry 0.5 adds 1 to that outcome in the same context.
    int[] newDims = new int[] {0, 2, 3, 4}; 
    Tensor result = baseWeights.elementwiseAddition(baseWeights
        .relabelDimensions(newDims).matrixInnerProduct(featureToOutcomeTensor)
        .relabelDimensions(originalDimensions));
    
    return new TableFactor(getVars(), new SparseLogSpaceTensorAdapter(result));
  }

  @Override
  public void incrementSufficientStatisticsFromAssignment(SufficientStatistics statistics,
      SufficientStatistics currentParameters, Assignment assignment, double count) {
    // Update the backoff features matching this assignment.
    int[] varNums = getVars().getVariableNumsArray();
    int[] varSizes = getVars().getVariableSizes();
    int[] wholeKey = getVars().assignmentToIntArray(assignment);
    
    int[] sliceVarNums = new int[] {0};
    // Slices the backoff tensor at the observed first-variable value on its outcome dimension,
    // leaving a vector over features whose entries are the backoff values; relabeling gives it the
    // first variable's number.
    int[] sliceDimKey = Arrays.copyOfRange(wholeKey, 0, 1);
    Tensor backoffFeatures = outcomeToFeatureTensor.slice(sliceVarNums, sliceDimKey)
        .relabelDimensions(new int[] {varNums[0]});
    
    // An indicator with value 1.0 at the observed values of the other three variables. The outer
    // product therefore puts the backoff values only into the observed context. Example: outcome 5
    // linked to features 2 and 7 with values 0.5 and 1 adds 0.5*count and count to those keys.
    Tensor otherComponents = SparseTensor.singleElement(
        Arrays.copyOfRange(varNums, 1, varNums.length), 
        Arrays.copyOfRange(varSizes, 1, varSizes.length), 
        Arrays.copyOfRange(wholeKey, 1, wholeKey.length), 1.0);
    
    // Factored increment;
    TensorSufficientStatistics tensorStatistics = (TensorSufficientStatistics) statistics;
    tensorStatistics.increment(backoffFeatures.outerProduct(otherComponents), count);

    // Increment for the actual example.
    tensorStatistics.incrementFeature(assignment, count);
  }

  @Override
  public void incrementSufficientStatisticsFromMarginal(SufficientStatistics statistics,
      SufficientStatistics currentParameters, Factor marginal, Assignment assignment,
      double marginalCount, double totalCount) {
    // Marginal-based training is not supported; only assignment-based updates work with this
    // factor.
    throw new UnsupportedOperationException("Not implemented");
  }

  @Override
  public SufficientStatistics getNewSufficientStatistics() {
    return TensorSufficientStatistics.createSparse(getVars(), SparseTensor.empty(
        getVars().getVariableNumsArray(), getVars().getVariableSizes()));
  }

  @Override
  public String getParameterDescription(SufficientStatistics parameters, int numFeatures) {
    TableFactor featureValues = new TableFactor(getVars(), getFeatureWeights(parameters));
    // Multiplying the weights by themselves ranks assignments by magnitude, so large negative
    // weights are listed too.
    List<Assignment> biggestAssignments = featureValues.product(featureValues)
        .getMostLikelyAssignments(numFeatures);
    return featureValues.describeAssignments(biggestAssignments);
  }

  private Tensor getFeatureWeights(SufficientStatistics parameters) {
    TensorSufficientStatistics featureParameters = (TensorSufficientStatistics) parameters;
    return featureParameters.get();
  }
}
