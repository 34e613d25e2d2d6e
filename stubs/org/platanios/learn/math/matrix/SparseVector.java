// Stand-in for org.platanios.learn.math.matrix.SparseVector (no registry serves the library).
package org.platanios.learn.math.matrix;

import java.util.Map;

public class SparseVector extends Vector {
    private static final long serialVersionUID = 1L;
    private final int size;
    private final int[] indices;
    private final double[] values;

    public SparseVector(int size, Map<Integer, Double> entries) {
        this.size = size;
        indices = new int[entries.size()];
        values = new double[entries.size()];
        int i = 0;
        for (Map.Entry<Integer, Double> e : new java.util.TreeMap<Integer, Double>(entries).entrySet()) {
            indices[i] = e.getKey();
            values[i++] = e.getValue();
        }
    }

    public int size() {
        return size;
    }

    public int[] indices() {
        return indices;
    }

    public double[] values() {
        return values;
    }

    public SparseVector divInPlace(double value) {
        for (int i = 0; i < values.length; i++) values[i] /= value;
        return this;
    }
}
