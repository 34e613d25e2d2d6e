// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.models;

import com.jayantkrish.jklol.tensor.SparseTensor;
import com.jayantkrish.jklol.tensor.Tensor;
import com.jayantkrish.jklol.util.Assignment;

/**
 * A log-linear classifier: the input variable holds a feature vector (a Tensor over the feature
 * dimension); the weights tensor spans the feature and output dimensions.
 */
public class LinearClassifierFactor extends AbstractConditionalFactor {
  private static final long serialVersionUID = 1L;
  private final VariableNumMap inputVar;
  private final VariableNumMap outputVars;
  private final Tensor featureWeights;

  public LinearClassifierFactor(VariableNumMap inputVar, VariableNumMap outputVars, Tensor featureWeights) {
    super(inputVar.union(outputVars));
    this.inputVar = inputVar;
    this.outputVars = outputVars;
    this.featureWeights = featureWeights;
  }


  public VariableNumMap getOutputVariables() { return outputVars; }

  public Tensor getFeatureWeights() { return featureWeights; }

  public Tensor getFeatureWeightsForClass(Assignment outputClass) {
    int[] outputDims = outputVars.getVariableNumsArray();
    return featureWeights.slice(outputDims, outputVars.assignmentToIntArray(outputClass));
  }

  public double getUnnormalizedProbability(Assignment assignment) { return Math.exp(getUnnormalizedLogProbability(assignment)); }

  @Override
  public double getUnnormalizedLogProbability(Assignment assignment) {
    Tensor features = (Tensor) assignment.getValue(inputVar.getOnlyVariableNum());
    Tensor classWeights = getFeatureWeightsForClass(assignment.intersection(outputVars));
    return SparseTensor.copyOf(classWeights).innerProduct(features);
  }

  /** The weights keep their feature dimension; output dimensions follow the output variables. */
  @Override
  public Factor relabelVariables(VariableNumMap.VariableRelabeling relabeling) {
    int[] dims = featureWeights.getDimensionNumbers();
    int[] newDims = new int[dims.length];
    for (int i = 0; i < dims.length; i++) {
      Integer mapped = relabeling.getMapping().get(dims[i]);
      newDims[i] = mapped == null ? dims[i] : mapped;
    }
    return new LinearClassifierFactor(relabeling.apply(inputVar), relabeling.apply(outputVars),
        featureWeights.relabelDimensions(newDims));
  }

  public Factor conditional(Assignment assignment) {
    TableFactorBuilder builder = new TableFactorBuilder(outputVars);
    for (com.jayantkrish.jklol.util.AllAssignmentIterator iter = new com.jayantkrish.jklol.util.AllAssignmentIterator(outputVars); iter.hasNext();) {
      Assignment output = iter.next();
      builder.setWeight(output, getUnnormalizedProbability(assignment.union(output)));
    }
    return builder.build().conditional(assignment);
  }
}
