// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.tensor;

/** A sparse builder whose keys are expected in increasing order (the stand-in accepts any order). */
public class AppendOnlySparseTensorBuilder extends SparseTensorBuilder {
  public AppendOnlySparseTensorBuilder(int[] dimensionNumbers, int[] dimensionSizes) {
    super(dimensionNumbers, dimensionSizes);
  }

  public static TensorFactory getFactory() {
    return new TensorFactory() {
      private static final long serialVersionUID = 1L;

      public TensorBuilder getBuilder(int[] dimensionNumbers, int[] dimensionSizes) {
        return new AppendOnlySparseTensorBuilder(dimensionNumbers, dimensionSizes);
      }
    };
  }
}
