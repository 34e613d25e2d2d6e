// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.tensor;

public interface TensorBuilder {
  void put(int[] key, double value);

  void putByKeyNum(long keyNum, double value);

  void incrementEntry(double amount, int... key);

  Tensor build();
}
