// Stand-in for the PRA library (edu.cmu.pra, path ranking over a graph; not served by any registry).
package edu.cmu.pra;

import edu.cmu.pra.graph.GraphWalker;

public class LearnerRWR extends LearnerPRA {
    public LearnerRWR(GraphWalker walker, String args) {
        super(walker, args);
    }
}
