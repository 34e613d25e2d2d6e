// Stand-in for com.aliasi.matrix.SparseDoubleVector (LingPipe; the served
// de.julielab:aliasi-lingpipe:4.1.0 lacks it): a sparse vector given its dimensions in
// ascending order with aligned values.
package com.aliasi.matrix;

import java.util.Arrays;

public class SparseDoubleVector extends AbstractVector implements java.io.Serializable {
    private final int[] keys;
    private final double[] values;
    private final int numDimensions;

    public SparseDoubleVector(int[] keys, double[] values, int numDimensions) {
        this.keys = keys;
        this.values = values;
        this.numDimensions = numDimensions;
    }

    public int numDimensions() {
        return numDimensions;
    }

    public int[] nonZeroDimensions() {
        return keys.clone();
    }

    public double value(int dimension) {
        int i = Arrays.binarySearch(keys, dimension);
        return i < 0 ? 0.0 : values[i];
    }

    /**
     * This stub never compares numDimensions() with the other vector's, so vectors of different
     * sizes still give a sum over this vector's stored dimensions; LingPipe throws
     * IllegalArgumentException when the sizes differ.
     */
    public double dotProduct(Vector v) {
        double sum = 0;
        for (int i = 0; i < keys.length; i++) sum += values[i] * v.value(keys[i]);
        return sum;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < keys.length; i++) sb.append(i == 0 ? "" : " ").append(keys[i]).append('=').append(values[i]);
        return sb.toString();
    }
}
