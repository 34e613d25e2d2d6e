/*
 * Holds two values of separate types and compares and hashes them by value, so a pair can serve as
 * a map or set key; create and of both just call the constructor, and getFirst and getSecond
 * return the same fields as getLeft and getRight.
 */
package edu.cmu.ml.rtw.util;

/**
 * An ordered pair of two values.  Equal when both sides are equal, so it can be a map key.
 */
public class Pair<L, R> implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    protected L left;
    protected R right;

    public Pair(L left, R right) {
        this.left = left;
        this.right = right;
    }

    public static <L, R> Pair<L, R> create(L left, R right) {
        return new Pair<L, R>(left, right);
    }

    public static <L, R> Pair<L, R> of(L left, R right) {
        return new Pair<L, R>(left, right);
    }

    public L getLeft() { return left; }
    public R getRight() { return right; }
    public L getFirst() { return left; }
    public R getSecond() { return right; }
    /**
     * Changing left while the pair sits in a hash map or set changes its hash code.
     */
    public void setLeft(L left) { this.left = left; }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Pair)) return false;
        Pair<?, ?> p = (Pair<?, ?>) o;
        return (left == null ? p.left == null : left.equals(p.left))
                && (right == null ? p.right == null : right.equals(p.right));
    }

    @Override
    public int hashCode() {
        // A null side hashes as 0. With left hash 1 and right hash 2 the result is 31*1+2 = 33,
        // and swapped it is 63, so (a, b) and (b, a) usually land in different buckets.
        return 31 * (left == null ? 0 : left.hashCode()) + (right == null ? 0 : right.hashCode());
    }

    @Override
    public String toString() {
        return "(" + left + ", " + right + ")";
    }
}
