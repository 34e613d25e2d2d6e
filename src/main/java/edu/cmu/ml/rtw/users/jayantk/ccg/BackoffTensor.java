package edu.cmu.ml.rtw.users.jayantk.ccg;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Maps;
import com.google.common.primitives.Ints;
import com.jayantkrish.jklol.tensor.SparseTensor;
import com.jayantkrish.jklol.tensor.Tensor;

import java.util.Map;

/**
 * The weights of a base tensor plus its backed-off weights. For each backoff group i, the value of
 * dimension {@code backoffDims[i][j]} of a key, if it lies in
 * {@code [keyStartInds[i][j], keyEndInds[i][j])}, is replaced by the value that
 * {@code backoffTensors[i][j]} maps it to (the second coordinate of its first entry whose first
 * coordinate is that value; a one-dimensional tensor keeps the value if it has an entry for it).
 * The log weight of a key is the base weight of the key plus, for every group whose dimensions all
 * map, the base weight of the backed-off key. This matches how DependencyArgumentBackoffFactor counts
 * features. The tensor is in log space: {@link #get} gives exp of the log weight (1 for a key with
 * none), the weight a TableFactor of it gives the key.
 */
public class BackoffTensor extends SparseTensor {
  private static final long serialVersionUID = 1L;

  public BackoffTensor(Tensor base, int[][] backoffDims, Tensor[][] backoffTensors,
      int[][] keyStartInds, int[][] keyEndInds) {
    super(base.getDimensionNumbers(), base.getDimensionSizes(),
        computeEntries(base, backoffDims, backoffTensors, keyStartInds, keyEndInds));
  }

  @Override
  public double get(long keyNum) {
    return Math.exp(super.get(keyNum));
  }

  private static Map<Long, Double> computeEntries(Tensor base, int[][] backoffDims,
      Tensor[][] backoffTensors, int[][] keyStartInds, int[][] keyEndInds) {
    Map<Long, Double> entries = Maps.newHashMap();
    int[] dims = base.getDimensionNumbers();
    for (int k = 0; k < base.size(); k++) {
      entries.put(base.indexToKeyNum(k), base.getByIndex(k));
    }
    for (int i = 0; i < backoffDims.length; i++) {
      // For each dimension of the group, the values that back off to each value.
      ListMultimap<Integer, Integer>[] inverses = new ListMultimap[backoffDims[i].length];
      for (int j = 0; j < backoffDims[i].length; j++) {
        inverses[j] = ArrayListMultimap.create();
        Tensor backoff = backoffTensors[i][j];
        int previous = -1;
        for (int k = 0; k < backoff.size(); k++) {
          int[] key = backoff.keyNumToDimKey(backoff.indexToKeyNum(k));
          if (key[0] != previous && key[0] >= keyStartInds[i][j] && key[0] < keyEndInds[i][j]) {
            inverses[j].put(key.length > 1 ? key[1] : key[0], key[0]);
          }
          previous = key[0];
        }
      }
      for (int k = 0; k < base.size(); k++) {
        addPreimages(base, base.keyNumToDimKey(base.indexToKeyNum(k)), base.getByIndex(k), dims,
            backoffDims[i], inverses, 0, entries);
      }
    }
    return entries;
  }

  /** Adds {@code value} to every key whose backoff under this group is {@code key}. */
  private static void addPreimages(Tensor base, int[] key, double value, int[] dims, int[] groupDims,
      ListMultimap<Integer, Integer>[] inverses, int j, Map<Long, Double> entries) {
    if (j == groupDims.length) {
      long keyNum = base.dimKeyToKeyNum(key);
      Double current = entries.get(keyNum);
      entries.put(keyNum, (current == null ? 0.0 : current) + value);
      return;
    }
    int dimIndex = Ints.indexOf(dims, groupDims[j]);
    int original = key[dimIndex];
    for (int preimage : inverses[j].get(original)) {
      key[dimIndex] = preimage;
      addPreimages(base, key, value, dims, groupDims, inverses, j + 1, entries);
    }
    key[dimIndex] = original;
  }
}
