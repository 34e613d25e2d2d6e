// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.tensor;

import java.io.Serializable;
import java.util.Collection;

/**
 * A sparse array of doubles over numbered dimensions. A key (one index per dimension) maps to a
 * key number in row-major order; stored entries are kept in key-number order and addressed by index.
 */
public interface Tensor extends Serializable {
  int[] getDimensionNumbers();

  int[] getDimensionSizes();

  long[] getDimensionOffsets();

  /** The number of stored entries. */
  int size();

  double get(long keyNum);

  double getByDimKey(int... key);

  double getByIndex(int index);

  long indexToKeyNum(int index);

  /** The index of the first stored entry whose key number is at least keyNum. */
  int getNearestIndex(long keyNum);

  long dimKeyToKeyNum(int[] key);

  long dimKeyPrefixToKeyNum(int[] keyPrefix);

  int[] keyNumToDimKey(long keyNum);

  /** The key numbers of the n largest values (all of them if n is negative), largest first. */
  long[] getLargestValues(int n);

  Tensor elementwiseAddition(Tensor other);

  Tensor elementwiseProduct(Tensor other);

  Tensor elementwiseProduct(double value);

  Tensor elementwiseExp();

  Tensor outerProduct(Tensor other);

  Tensor relabelDimensions(int[] newDimensions);

  Tensor slice(int[] dimensionNumbers, int[] keys);

  Tensor sumOutDimensions(Collection<Integer> dimensionsToEliminate);

  Tensor matrixInnerProduct(Tensor other);

  double innerProduct(Tensor other);
}
