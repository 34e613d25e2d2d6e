// Stand-in for org.platanios.learn.math.matrix.Vectors (no registry serves the library).
package org.platanios.learn.math.matrix;

import java.util.Map;

public class Vectors {
    public static SparseVector sparse(int size, Map<Integer, Double> entries) {
        return new SparseVector(size, entries);
    }
}
