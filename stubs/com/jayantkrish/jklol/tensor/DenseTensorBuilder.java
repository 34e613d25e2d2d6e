// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.tensor;

public class DenseTensorBuilder extends SparseTensorBuilder {
  public DenseTensorBuilder(int[] dimensionNumbers, int[] dimensionSizes) {
    super(dimensionNumbers, dimensionSizes);
  }

  @Override
  public DenseTensor build() { return new DenseTensor(dims, sizes, values); }
}
