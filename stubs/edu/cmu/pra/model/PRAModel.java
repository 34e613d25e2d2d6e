// Stand-in for the PRA library (edu.cmu.pra, path ranking over a graph; not served by any registry).
package edu.cmu.pra.model;

import edu.cmu.lti.algorithm.container.MapID;
import edu.cmu.lti.algorithm.container.VectorD;
import edu.cmu.lti.algorithm.optimization.AModel;
import edu.cmu.pra.graph.GraphWalker;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Path ranking: parameter 0 is the bias, each other one a relation path ("r1,r2,..."); an
 * answer's score is the sum over paths of weight times the probability of reaching it along the
 * path.  The model file has one "weight TAB name" line per parameter, bias first.
 */
public class PRAModel extends AModel {
    public static class P {
        public boolean bias = true;
        public double bias_value = 1.0;
    }

    public P p = new P();
    public GraphWalker walker_;
    public VectorD path_weights_ = param_weights_;

    public PRAModel(GraphWalker walker) {
        walker_ = walker;
    }

    public void loadModel(String file) {
        try {
            param_names_.clear();
            param_weights_.clear();
            BufferedReader br = new BufferedReader(new FileReader(file));
            for (String line = br.readLine(); line != null; line = br.readLine()) {
                String[] c = line.split("\t");
                if (c.length < 2) continue;
                param_weights_.add(Double.parseDouble(c[0]));
                param_names_.add(c[1]);
            }
            br.close();
        } catch (Exception e) {
            throw new RuntimeException("loadModel(\"" + file + "\")", e);
        }
    }

    /** The edge types of a path name; null if the graph lacks one of them. */
    public static List<Integer> parsePath(GraphWalker w, String name) {
        List<Integer> path = new ArrayList<Integer>();
        for (String r : name.split(",")) {
            int id = w.graph.edgeType_index_.tryGet(r);
            if (id < 0) return null;
            path.add(id);
        }
        return path;
    }

    /** Scores without the bias; fills the query's feature rows (answer -> path index -> probability). */
    public MapID predict(Query query) {
        MapID result = new MapID();
        for (int i = 1; i < param_names_.size(); i++) {
            List<Integer> path = parsePath(walker_, param_names_.get(i));
            if (path == null) continue;
            MapID d = walker_.filter(walker_.walk(query.seeds_, path), query);
            for (Map.Entry<Integer, Double> e : d.entrySet()) {
                query.features_.getRow(e.getKey()).put(i, e.getValue());
                result.put(e.getKey(), result.getOrDefault(e.getKey(), 0.0) + param_weights_.get(i) * e.getValue());
            }
        }
        return result;
    }
}
