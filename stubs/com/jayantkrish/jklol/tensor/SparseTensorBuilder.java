// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.tensor;

import java.util.Map;
import java.util.TreeMap;

public class SparseTensorBuilder implements TensorBuilder {
  protected final int[] dims;
  protected final int[] sizes;
  protected final TreeMap<Long, Double> values = new TreeMap<Long, Double>();

  public SparseTensorBuilder(int[] dimensionNumbers, int[] dimensionSizes) {
    this.dims = dimensionNumbers.clone();
    this.sizes = dimensionSizes.clone();
  }

  public static TensorFactory getFactory() {
    return new TensorFactory() {
      private static final long serialVersionUID = 1L;

      public TensorBuilder getBuilder(int[] dimensionNumbers, int[] dimensionSizes) {
        return new SparseTensorBuilder(dimensionNumbers, dimensionSizes);
      }
    };
  }

  public void put(int[] key, double value) { putByKeyNum(SparseTensor.keyNum(sizes, key), value); }

  public void putByKeyNum(long keyNum, double value) { values.put(keyNum, value); }

  public void incrementEntry(double amount, int... key) {
    long keyNum = SparseTensor.keyNum(sizes, key);
    Double old = values.get(keyNum);
    values.put(keyNum, (old == null ? 0.0 : old) + amount);
  }

  public Tensor build() { return new SparseTensor(dims, sizes, values); }

  Map<Long, Double> values() { return values; }
}
