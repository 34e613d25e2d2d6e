// Stand-in for edu.cmu.cs.lti.ark.util.ds.Pair (SEMAFOR utilities; no registry serves them).
package edu.cmu.cs.lti.ark.util.ds;

public class Pair<A, B> {
    private final A first;
    private final B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }

    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
