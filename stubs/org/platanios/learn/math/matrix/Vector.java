// Stand-in for org.platanios.learn.math.matrix.Vector (no registry serves the library): a vector
// of doubles, read through its non-zero entries.
package org.platanios.learn.math.matrix;

import java.io.Serializable;

public abstract class Vector implements Serializable {
    private static final long serialVersionUID = 1L;

    public abstract int size();

    /** Indices of the stored entries, ascending. */
    public abstract int[] indices();

    /** Values of the stored entries, aligned with indices(). */
    public abstract double[] values();

    /** Divides every entry by value and returns this vector. */
    public abstract Vector divInPlace(double value);
}
