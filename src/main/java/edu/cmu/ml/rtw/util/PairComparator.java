/*
 * Compares two pairs by the natural order of one chosen side, and flips the sign for NEGLEFT or
 * NEGRIGHT so that sorting gives descending order.
 */
package edu.cmu.ml.rtw.util;

import java.util.Comparator;

/**
 * Orders Pairs by one side: LEFT or RIGHT ascending, NEGLEFT or NEGRIGHT descending.
 */
public class PairComparator<L, R> implements Comparator<Pair<L, R>> {
    public enum Side { LEFT, RIGHT, NEGLEFT, NEGRIGHT }

    protected final Side side;

    public PairComparator(Side side) {
        this.side = side;
    }

    @SuppressWarnings("unchecked")
    public int compare(Pair<L, R> a, Pair<L, R> b) {
        boolean left = side == Side.LEFT || side == Side.NEGLEFT;
        Comparable<Object> x = (Comparable<Object>) (left ? a.getLeft() : a.getRight());
        Object y = left ? b.getLeft() : b.getRight();
        // The chosen side of a must be non-null and Comparable to the same side of b, or this call
        // or the cast above throws.
        int c = x.compareTo(y);
        return (side == Side.NEGLEFT || side == Side.NEGRIGHT) ? -c : c;
    }
}
