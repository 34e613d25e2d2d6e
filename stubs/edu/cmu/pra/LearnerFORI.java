// Stand-in for the PRA library (edu.cmu.pra, path ranking over a graph; not served by any registry).
package edu.cmu.pra;

import edu.cmu.pra.graph.GraphWalker;

/** As LearnerPRA, with a third column naming each feature's kind, which marks a FORI model file. */
public class LearnerFORI extends LearnerPRA {
    public LearnerFORI(GraphWalker walker, String args) {
        super(walker, args);
    }

    protected String line(double weight, String name) {
        return weight + "\t" + name + "\t" + (name.equals("bias") ? "bias" : "path");
    }
}
