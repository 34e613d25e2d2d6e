// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.tensor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.google.common.primitives.Ints;

/** A tensor holding its nonzero entries sorted by key number. */
public class SparseTensor implements Tensor {
  private static final long serialVersionUID = 1L;
  private final int[] dims;
  private final int[] sizes;
  private final long[] offsets;
  private final long[] keyNums;
  private final double[] values;

  public SparseTensor(int[] dims, int[] sizes, Map<Long, Double> entries) {
    this.dims = dims.clone();
    this.sizes = sizes.clone();
    this.offsets = offsets(sizes);
    TreeMap<Long, Double> sorted = new TreeMap<Long, Double>(entries);
    keyNums = new long[sorted.size()];
    values = new double[sorted.size()];
    int i = 0;
    for (Map.Entry<Long, Double> e : sorted.entrySet()) { keyNums[i] = e.getKey(); values[i++] = e.getValue(); }
  }

  public static SparseTensor empty(int[] dims, int[] sizes) { return new SparseTensor(dims, sizes, new TreeMap<Long, Double>()); }

  public static SparseTensor singleElement(int[] dims, int[] sizes, int[] key, double value) {
    TreeMap<Long, Double> m = new TreeMap<Long, Double>();
    m.put(keyNum(sizes, key), value);
    return new SparseTensor(dims, sizes, m);
  }

  public static SparseTensor copyOf(Tensor t) {
    if (t instanceof SparseTensor) { return (SparseTensor) t; }
    TreeMap<Long, Double> m = new TreeMap<Long, Double>();
    for (int i = 0; i < t.size(); i++) { m.put(t.indexToKeyNum(i), t.getByIndex(i)); }
    return new SparseTensor(t.getDimensionNumbers(), t.getDimensionSizes(), m);
  }

  static long[] offsets(int[] sizes) {
    long[] o = new long[sizes.length];
    long acc = 1;
    for (int i = sizes.length - 1; i >= 0; i--) { o[i] = acc; acc *= sizes[i]; }
    return o;
  }

  static long keyNum(int[] sizes, int[] key) {
    long[] o = offsets(sizes);
    long k = 0;
    for (int i = 0; i < key.length; i++) { k += o[i] * key[i]; }
    return k;
  }

  public Map<Long, Double> asMap() {
    TreeMap<Long, Double> m = new TreeMap<Long, Double>();
    for (int i = 0; i < keyNums.length; i++) { m.put(keyNums[i], values[i]); }
    return m;
  }

  public int[] getDimensionNumbers() { return dims.clone(); }

  public int[] getDimensionSizes() { return sizes.clone(); }

  public long[] getDimensionOffsets() { return offsets.clone(); }

  public int size() { return keyNums.length; }

  public double get(long keyNum) { int i = Arrays.binarySearch(keyNums, keyNum); return i >= 0 ? values[i] : 0.0; }

  public double getByDimKey(int... key) { return get(dimKeyToKeyNum(key)); }

  public double getByIndex(int index) { return values[index]; }

  public long indexToKeyNum(int index) { return keyNums[index]; }

  public int getNearestIndex(long keyNum) { int i = Arrays.binarySearch(keyNums, keyNum); return i >= 0 ? i : -i - 1; }

  public long dimKeyToKeyNum(int[] key) { return keyNum(sizes, key); }

  public long dimKeyPrefixToKeyNum(int[] keyPrefix) { return keyNum(sizes, keyPrefix); }

  public int[] keyNumToDimKey(long keyNum) {
    int[] key = new int[dims.length];
    for (int i = 0; i < dims.length; i++) { key[i] = (int) (keyNum / offsets[i]); keyNum -= key[i] * offsets[i]; }
    return key;
  }

  public long[] getLargestValues(int n) {
    List<Integer> order = new ArrayList<Integer>();
    for (int i = 0; i < values.length; i++) { order.add(i); }
    Collections.sort(order, new Comparator<Integer>() {
      public int compare(Integer a, Integer b) { return Double.compare(values[b], values[a]); }
    });
    long[] largest = new long[n < 0 ? order.size() : Math.min(n, order.size())];
    for (int i = 0; i < largest.length; i++) { largest[i] = keyNums[order.get(i)]; }
    return largest;
  }

  /** The value of other at the entry of this tensor with the given key; other's dimensions must be among this tensor's. */
  private double projectedValue(Tensor other, int[] key) {
    int[] otherDims = other.getDimensionNumbers();
    int[] otherKey = new int[otherDims.length];
    for (int j = 0; j < otherDims.length; j++) { otherKey[j] = key[Ints.indexOf(dims, otherDims[j])]; }
    return other.getByDimKey(otherKey);
  }

  public Tensor elementwiseAddition(Tensor other) {
    Map<Long, Double> m = asMap();
    for (int i = 0; i < other.size(); i++) {
      Double v = m.get(other.indexToKeyNum(i));
      m.put(other.indexToKeyNum(i), (v == null ? 0.0 : v) + other.getByIndex(i));
    }
    return new SparseTensor(dims, sizes, m);
  }

  public Tensor elementwiseProduct(Tensor other) {
    Map<Long, Double> m = new TreeMap<Long, Double>();
    for (int i = 0; i < keyNums.length; i++) { m.put(keyNums[i], values[i] * projectedValue(other, keyNumToDimKey(keyNums[i]))); }
    return new SparseTensor(dims, sizes, m);
  }

  public Tensor elementwiseProduct(double value) {
    Map<Long, Double> m = asMap();
    for (Map.Entry<Long, Double> e : m.entrySet()) { e.setValue(e.getValue() * value); }
    return new SparseTensor(dims, sizes, m);
  }

  public Tensor elementwiseExp() {
    Map<Long, Double> m = asMap();
    for (Map.Entry<Long, Double> e : m.entrySet()) { e.setValue(Math.exp(e.getValue())); }
    return new SparseTensor(dims, sizes, m);
  }

  /** Builds a tensor over the given dimensions (in any order) from (key, value) entries. */
  private static SparseTensor fromEntries(int[] entryDims, int[] entrySizes, List<int[]> keys, List<Double> vals, boolean sum) {
    Integer[] order = new Integer[entryDims.length];
    for (int i = 0; i < order.length; i++) { order[i] = i; }
    Arrays.sort(order, new Comparator<Integer>() {
      public int compare(Integer a, Integer b) { return Integer.compare(entryDims[a], entryDims[b]); }
    });
    int[] newDims = new int[order.length];
    int[] newSizes = new int[order.length];
    for (int i = 0; i < order.length; i++) { newDims[i] = entryDims[order[i]]; newSizes[i] = entrySizes[order[i]]; }
    TreeMap<Long, Double> m = new TreeMap<Long, Double>();
    for (int e = 0; e < keys.size(); e++) {
      int[] k = new int[order.length];
      for (int i = 0; i < order.length; i++) { k[i] = keys.get(e)[order[i]]; }
      long kn = keyNum(newSizes, k);
      Double old = m.get(kn);
      m.put(kn, (sum && old != null ? old : 0.0) + vals.get(e));
    }
    return new SparseTensor(newDims, newSizes, m);
  }

  public Tensor outerProduct(Tensor other) {
    int[] od = other.getDimensionNumbers();
    List<int[]> keys = new ArrayList<int[]>();
    List<Double> vals = new ArrayList<Double>();
    for (int i = 0; i < keyNums.length; i++) {
      for (int j = 0; j < other.size(); j++) {
        keys.add(Ints.concat(keyNumToDimKey(keyNums[i]), other.keyNumToDimKey(other.indexToKeyNum(j))));
        vals.add(values[i] * other.getByIndex(j));
      }
    }
    return fromEntries(Ints.concat(dims, od), Ints.concat(sizes, other.getDimensionSizes()), keys, vals, false);
  }

  public Tensor relabelDimensions(int[] newDimensions) {
    List<int[]> keys = new ArrayList<int[]>();
    List<Double> vals = new ArrayList<Double>();
    for (int i = 0; i < keyNums.length; i++) { keys.add(keyNumToDimKey(keyNums[i])); vals.add(values[i]); }
    return fromEntries(newDimensions, sizes, keys, vals, false);
  }

  public Tensor slice(int[] dimensionNumbers, int[] keys) {
    return select(Ints.asList(dimensionNumbers), keys);
  }

  public Tensor sumOutDimensions(Collection<Integer> dimensionsToEliminate) { return select(dimensionsToEliminate, null); }

  /** Fixes the given dimensions to fixedKeys, or sums them out if fixedKeys is null. */
  private Tensor select(Collection<Integer> selected, int[] fixedKeys) {
    List<Integer> kept = new ArrayList<Integer>();
    List<Integer> fixed = new ArrayList<Integer>();
    for (int i = 0; i < dims.length; i++) { (selected.contains(dims[i]) ? fixed : kept).add(i); }
    List<int[]> keys = new ArrayList<int[]>();
    List<Double> vals = new ArrayList<Double>();
    List<Integer> selectedList = new ArrayList<Integer>(selected);
    outer:
    for (int i = 0; i < keyNums.length; i++) {
      int[] key = keyNumToDimKey(keyNums[i]);
      if (fixedKeys != null) {
        for (int f : fixed) { if (key[f] != fixedKeys[selectedList.indexOf(dims[f])]) { continue outer; } }
      }
      int[] k = new int[kept.size()];
      for (int j = 0; j < k.length; j++) { k[j] = key[kept.get(j)]; }
      keys.add(k);
      vals.add(values[i]);
    }
    int[] kd = new int[kept.size()];
    int[] ks = new int[kept.size()];
    for (int j = 0; j < kd.length; j++) { kd[j] = dims[kept.get(j)]; ks[j] = sizes[kept.get(j)]; }
    return fromEntries(kd, ks, keys, vals, true);
  }

  /** Multiplies the tensors and sums over the dimensions they share. */
  public Tensor matrixInnerProduct(Tensor other) {
    int[] od = other.getDimensionNumbers();
    int[] os = other.getDimensionSizes();
    List<Integer> shared = new ArrayList<Integer>();
    for (int d : dims) { if (Ints.contains(od, d)) { shared.add(d); } }
    List<Integer> otherOnly = new ArrayList<Integer>();
    for (int j = 0; j < od.length; j++) { if (!shared.contains(od[j])) { otherOnly.add(j); } }
    List<Integer> thisOnly = new ArrayList<Integer>();
    for (int j = 0; j < dims.length; j++) { if (!shared.contains(dims[j])) { thisOnly.add(j); } }
    List<int[]> keys = new ArrayList<int[]>();
    List<Double> vals = new ArrayList<Double>();
    for (int i = 0; i < keyNums.length; i++) {
      int[] key = keyNumToDimKey(keyNums[i]);
      for (int j = 0; j < other.size(); j++) {
        int[] okey = other.keyNumToDimKey(other.indexToKeyNum(j));
        boolean match = true;
        for (int s : shared) { match &= key[Ints.indexOf(dims, s)] == okey[Ints.indexOf(od, s)]; }
        if (!match) { continue; }
        int[] k = new int[thisOnly.size() + otherOnly.size()];
        int n = 0;
        for (int t : thisOnly) { k[n++] = key[t]; }
        for (int t : otherOnly) { k[n++] = okey[t]; }
        keys.add(k);
        vals.add(values[i] * other.getByIndex(j));
      }
    }
    int[] rd = new int[thisOnly.size() + otherOnly.size()];
    int[] rs = new int[rd.length];
    int n = 0;
    for (int t : thisOnly) { rd[n] = dims[t]; rs[n++] = sizes[t]; }
    for (int t : otherOnly) { rd[n] = od[t]; rs[n++] = os[t]; }
    return fromEntries(rd, rs, keys, vals, true);
  }

  public double innerProduct(Tensor other) {
    double sum = 0.0;
    for (int i = 0; i < keyNums.length; i++) { sum += values[i] * other.get(keyNums[i]); }
    return sum;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof SparseTensor && Arrays.equals(dims, ((SparseTensor) o).dims) && asMap().equals(((SparseTensor) o).asMap());
  }

  @Override
  public int hashCode() { return Arrays.hashCode(keyNums); }

  @Override
  public String toString() { return Arrays.toString(dims) + asMap(); }
}
