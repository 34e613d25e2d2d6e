package edu.cmu.ml.rtw.users.jayantk.ccg;

import com.google.common.collect.Maps;
import com.google.common.primitives.Ints;
import com.jayantkrish.jklol.tensor.SparseTensor;
import com.jayantkrish.jklol.tensor.Tensor;

import java.util.Map;

/**
 * An indicator over (dependency head, argument number, argument) keys of the dependencies that
 * are semantically allowed: a head that is not a KB predicate (weight 0 in
 * {@code predicateWeights}) may take any argument, and a KB predicate only the arguments that
 * pass its type check ({@code typeCheckWeights}).
 */
public class DependencyFactoredTensor extends SparseTensor {
  private static final long serialVersionUID = 1L;

  public DependencyFactoredTensor(int[] varNums, int[] varSizes, Tensor predicateWeights,
      Tensor typeCheckWeights, int headVarNum, int argVarNum) {
    super(varNums, varSizes, computeEntries(varNums, varSizes, predicateWeights, typeCheckWeights, headVarNum));
  }

  private static Map<Long, Double> computeEntries(int[] varNums, int[] varSizes, Tensor predicateWeights,
      Tensor typeCheckWeights, int headVarNum) {
    Map<Long, Double> entries = Maps.newHashMap();
    SparseTensor shape = SparseTensor.empty(varNums, varSizes);
    int headIndex = Ints.indexOf(varNums, headVarNum);
    long total = 1;
    for (int size : varSizes) {
      total *= size;
    }
    for (long keyNum = 0; keyNum < total; keyNum++) {
      int[] key = shape.keyNumToDimKey(keyNum);
      if (predicateWeights.getByDimKey(key[headIndex]) == 0.0
          || typeCheckWeights.getByDimKey(key) != 0.0) {
        entries.put(keyNum, 1.0);
      }
    }
    return entries;
  }
}
