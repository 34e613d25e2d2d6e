// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.tensor;

/** Holds a tensor of log weights; its entries are the exponentiated weights. */
public class SparseLogSpaceTensorAdapter extends SparseTensor {
  private static final long serialVersionUID = 1L;

  public SparseLogSpaceTensorAdapter(Tensor logWeights) {
    super(logWeights.getDimensionNumbers(), logWeights.getDimensionSizes(), SparseTensor.copyOf(logWeights.elementwiseExp()).asMap());
  }
}
