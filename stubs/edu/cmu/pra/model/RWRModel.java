// Stand-in for the PRA library (edu.cmu.pra, path ranking over a graph; not served by any registry).
package edu.cmu.pra.model;

import edu.cmu.lti.algorithm.container.MapID;
import edu.cmu.lti.util.run.Param;
import edu.cmu.pra.graph.GraphWalker;

/** Random walk with restart from the query's sources (rwr_restart, 10 steps), in the query's range. */
public class RWRModel {
    public GraphWalker walker_;

    public RWRModel(GraphWalker walker) {
        walker_ = walker;
    }

    public MapID predict(Query query) {
        double restart = Double.parseDouble(Param.get("rwr_restart", "0.2"));
        return walker_.filter(walker_.rwr(query.seeds_, 10, restart), query);
    }
}
