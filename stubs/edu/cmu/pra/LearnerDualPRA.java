// Stand-in for the PRA library (edu.cmu.pra, path ranking over a graph; not served by any registry).
package edu.cmu.pra;

import edu.cmu.pra.graph.GraphWalker;

public class LearnerDualPRA extends LearnerPRA {
    public LearnerDualPRA(GraphWalker walker, String args) {
        super(walker, args);
    }
}
