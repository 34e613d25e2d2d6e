// Stand-in for edu.cmu.minorthird.text.Span (MinorThird; no registry serves it): tokens lo..hi-1
// of a tokenized document.
package edu.cmu.minorthird.text;

public class Span {
    final String text;
    final int[][] offsets;
    final int lo, hi;

    Span(String text, int[][] offsets, int lo, int hi) {
        this.text = text;
        this.offsets = offsets;
        this.lo = lo;
        this.hi = hi;
    }

    public int size() {
        return hi - lo;
    }

    public String getToken(int i) {
        return text.substring(offsets[lo + i][0], offsets[lo + i][1]);
    }

    /** The document text the span covers. */
    public String asString() {
        return hi > lo ? text.substring(offsets[lo][0], offsets[hi - 1][1]) : "";
    }

    public String toString() {
        return "[" + asString() + "]";
    }
}
