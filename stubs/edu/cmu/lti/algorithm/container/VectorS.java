// Stand-in for the PRA library's containers (edu.cmu.lti, not served by any registry).
package edu.cmu.lti.algorithm.container;

import java.util.ArrayList;

public class VectorS extends ArrayList<String> {
    public VectorS() {}
    /** n empty strings, to be set by position. */
    public VectorS(int n) { for (int i = 0; i < n; i++) add(""); }
}
