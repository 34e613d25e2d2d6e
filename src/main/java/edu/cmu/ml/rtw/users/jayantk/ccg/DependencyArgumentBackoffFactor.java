/*
 * Parametric factor whose features are a sparse weight tensor over its variables, plus backed-off
 * copies of each observed key. Each backoff group i lists dimensions in backoffDims[i]. Each such
 * dimension's value is remapped through backoffTensors[i][j], whose first dimension is the
 * observed value, and only inside the key range [backoffKeyStartInds[i][j],
 * backoffKeyEndInds[i][j]). Training increments the exact assignment and every group's remapped
 * key. getModelFromParameters hands the raw weights and the same four arrays to a BackoffTensor.
 * All four arrays must therefore be index-aligned in both i and j.
 */
package edu.cmu.ml.rtw.users.jayantk.ccg;

import com.google.common.base.Preconditions;
import com.google.common.primitives.Ints;
import com.jayantkrish.jklol.models.Factor;
import com.jayantkrish.jklol.models.TableFactor;
import com.jayantkrish.jklol.models.VariableNumMap;
import com.jayantkrish.jklol.models.parametric.AbstractParametricFactor;
import com.jayantkrish.jklol.models.parametric.SufficientStatistics;
import com.jayantkrish.jklol.models.parametric.TensorSufficientStatistics;
import com.jayantkrish.jklol.tensor.SparseTensor;
import com.jayantkrish.jklol.tensor.Tensor;
import com.jayantkrish.jklol.util.Assignment;

import java.util.List;

public class DependencyArgumentBackoffFactor extends AbstractParametricFactor {
  private static final long serialVersionUID = 2L;

  private final int[][] backoffDims;
  private final Tensor[][] backoffTensors;
  private final int[][] backoffKeyStartInds;
  private final int[][] backoffKeyEndInds;

  public DependencyArgumentBackoffFactor(VariableNumMap variables, int[][] backoffDims,
      Tensor[][] backoffTensors, int[][] backoffKeyStartInds, int[][] backoffKeyEndInds) {
    super(variables);
    this.backoffDims = Preconditions.checkNotNull(backoffDims);
    this.backoffTensors = Preconditions.checkNotNull(backoffTensors);
    this.backoffKeyStartInds = Preconditions.checkNotNull(backoffKeyStartInds);
    this.backoffKeyEndInds = Preconditions.checkNotNull(backoffKeyEndInds);
  }

  @Override
  public Factor getModelFromParameters(SufficientStatistics parameters) {
    Tensor baseWeights = getFeatureWeights(parameters);
    // Weights are not combined here; the BackoffTensor receives the learned weights unchanged
    // together with the backoff arrays.
    return new TableFactor(getVars(), new BackoffTensor(baseWeights, backoffDims, backoffTensors,
        backoffKeyStartInds, backoffKeyEndInds));
  }

  @Override
  public void incrementSufficientStatisticsFromAssignment(SufficientStatistics statistics,
      SufficientStatistics currentParameters, Assignment assignment, double count) {
    Tensor weights = getFeatureWeights(statistics);
    TensorSufficientStatistics tensorStatistics = (TensorSufficientStatistics) statistics;
    // The exact assignment gets the full count whether or not any backoff group matches.
    tensorStatistics.incrementFeature(assignment, count);

    int[] dimensionNums = weights.getDimensionNumbers();
    long[] dimensionOffsets = weights.getDimensionOffsets();
    // Converting the assignment to a key number and back gives dimKey, the value index for each
    // weight dimension in the tensor's own dimension order.
    long keyNum = weights.dimKeyToKeyNum(getVars().assignmentToIntArray(assignment));
    int[] dimKey = weights.keyNumToDimKey(keyNum);
    for (int i = 0; i < backoffDims.length; i++) {
      // Each group starts from the exact key and is abandoned, marked -1, as soon as one of its
      // dimensions cannot be mapped.
      long newKeyNum = keyNum;
      // Update the currently hypothesized backed-off feature key.
      for (int j = 0; j < backoffDims[i].length; j++) {
        int dimIndex = Ints.indexOf(dimensionNums, backoffDims[i][j]);
        int sliceKey = dimKey[dimIndex];
        // Values outside this dimension's [start, end) range have no backoff in this group.
        if (sliceKey < backoffKeyStartInds[i][j] || sliceKey >= backoffKeyEndInds[i][j]) {
          newKeyNum = -1;
          break;
        }

        Tensor backoffTensor = backoffTensors[i][j];
        // Looks up the stored entry near the key number of (sliceKey, 0); an index past the end,
        // or an entry from another row, means this value has no mapping.
        int index = backoffTensor.getNearestIndex(
            sliceKey * backoffTensor.getDimensionOffsets()[0]);
        if (index >= backoffTensor.size()) {
          newKeyNum = -1;
          break;
        }
        long nearestKeyNum = backoffTensor.indexToKeyNum(index);
        int[] nearestKey = backoffTensor.keyNumToDimKey(nearestKeyNum);
        if (nearestKey[0] != sliceKey) {
          newKeyNum = -1;
          break;
        }

        // Shifts only this dimension of the key: with offset 10, sliceKey 3 and mapped value 7,
        // the key number grows by 40. A one-dimensional backoff tensor leaves the key unchanged.
        if (nearestKey.length > 1) {
          long offset = dimensionOffsets[dimIndex];
          newKeyNum += (nearestKey[1] - sliceKey) * offset;
        }
      }

      if (newKeyNum != -1) {
        // A group whose dimensions all mapped adds the same count as the exact feature.
        tensorStatistics.incrementFeatureByIndex(count, weights.keyNumToDimKey(newKeyNum));
      }
    }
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
