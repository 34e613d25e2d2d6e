// Stand-in for the PRA library (edu.cmu.pra, path ranking over a graph; not served by any registry).
package edu.cmu.pra.fori;

import edu.cmu.lti.algorithm.container.MapID;
import edu.cmu.lti.algorithm.optimization.AModel;
import edu.cmu.pra.graph.GraphWalker;
import edu.cmu.pra.model.PRAModel;

/**
 * Path ranking whose model file lines carry a third column (the feature kind); predict hands the
 * bias back separately and keeps it as feature row -1.
 */
public class FORIModel extends AModel {
    public static class DoubleWrapper {
        public double value;
    }

    public GraphWalker walker_;
    protected PRAModel paths;

    public FORIModel(GraphWalker walker) {
        walker_ = walker;
        paths = new PRAModel(walker);
        param_names_ = paths.param_names_;
        param_weights_ = paths.param_weights_;
    }

    public void loadModel(String file) {
        paths.loadModel(file);
    }

    public MapID predict(FORIQuery query, DoubleWrapper bias) {
        bias.value = param_weights_.isEmpty() ? 0 : param_weights_.get(0) * paths.p.bias_value;
        query.features_.getRow(-1).put(0, paths.p.bias_value);
        return paths.predict(query);
    }
}
