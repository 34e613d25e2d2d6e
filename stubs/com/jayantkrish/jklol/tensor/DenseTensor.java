// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.tensor;

import java.util.Map;

public class DenseTensor extends SparseTensor {
  private static final long serialVersionUID = 1L;

  public DenseTensor(int[] dims, int[] sizes, Map<Long, Double> values) { super(dims, sizes, values); }

  public static DenseTensor copyOf(Tensor tensor) {
    SparseTensor t = SparseTensor.copyOf(tensor);
    return new DenseTensor(t.getDimensionNumbers(), t.getDimensionSizes(), t.asMap());
  }
}
