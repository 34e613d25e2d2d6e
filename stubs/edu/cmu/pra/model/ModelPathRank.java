// Stand-in for the PRA library (edu.cmu.pra, path ranking over a graph; not served by any registry).
package edu.cmu.pra.model;

import edu.cmu.pra.graph.GraphWalker;

public class ModelPathRank extends PRAModel {
    public ModelPathRank(GraphWalker walker) {
        super(walker);
    }
}
