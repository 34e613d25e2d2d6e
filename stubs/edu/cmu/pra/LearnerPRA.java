// Stand-in for the PRA library (edu.cmu.pra, path ranking over a graph; not served by any registry).
package edu.cmu.pra;

import edu.cmu.lti.algorithm.container.MapID;
import edu.cmu.lti.algorithm.container.VectorS;
import edu.cmu.lti.util.run.Param;
import edu.cmu.pra.graph.GraphWalker;
import edu.cmu.pra.model.ModelPathRank;
import edu.cmu.pra.model.Query;

import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Learns a path ranking model for target_relation from its training queries (train_samples, one
 * "source TAB range TAB targets" per line): the relation paths of up to max_steps edges (never
 * the target relation, its inverse or a relation the inferred_relation_file line of the target
 * names) that lead from some source to one of its targets become
 * features, whose weights come from L2-regularised logistic regression over the nodes each query
 * reaches.  The model goes to output_folder/task.models/target_relation.  The tasks "test" and
 * "predict" instead apply the model at model_folder/target_relation to the queries of
 * test_samples and write, per query, the answers and their scores to
 * prediction_folder/target_relation ("source TAB answer TAB score" lines).
 */
public class LearnerPRA {
    protected GraphWalker walker;
    protected int maxSteps;

    public LearnerPRA(GraphWalker walker, String args) {
        this.walker = walker;
        maxSteps = Integer.parseInt(Param.get("max_steps", "3").split("-")[0]);
    }

    public void run() {
        try {
            String rel = Param.get("target_relation", null);
            String task = Param.get("task", "train");
            if (task.equals("test") || task.equals("predict")) {
                predict(rel);
                return;
            }
            List<Query> queries = readQueries(Param.get("train_samples", ""), rel);
            Set<String> masked = new HashSet<String>();
            masked.add(rel);
            masked.add(rel.startsWith("_") ? rel.substring(1) : "_" + rel);
            String implied = Param.get("inferred_relation_file", null);
            if (implied != null && new File(implied).isFile())
                for (String line : Files.readAllLines(new File(implied).toPath()))
                    if (line.startsWith(rel + " ")) masked.addAll(Arrays.asList(line.split(" ")));
            Map<String, List<Integer>> paths = new LinkedHashMap<String, List<Integer>>();
            for (Query q : queries) findPaths(q, new ArrayList<Integer>(), walker.start(q.seeds_), masked, paths);
            List<List<Integer>> ps = new ArrayList<List<Integer>>(paths.values());
            List<double[]> xs = new ArrayList<double[]>();
            List<Integer> ys = new ArrayList<Integer>();
            for (Query q : queries) {
                Map<Integer, double[]> rows = new HashMap<Integer, double[]>();
                for (int j = 0; j < ps.size(); j++)
                    for (Map.Entry<Integer, Double> e : walker.filter(walker.walk(q.seeds_, ps.get(j)), q).entrySet()) {
                        if (!rows.containsKey(e.getKey())) rows.put(e.getKey(), new double[ps.size()]);
                        rows.get(e.getKey())[j] = e.getValue();
                    }
                for (Map.Entry<Integer, double[]> e : rows.entrySet()) {
                    xs.add(e.getValue());
                    ys.add(q.targets_.contains(e.getKey()) ? 1 : 0);
                }
            }
            double[] w = train(xs, ys, ps.size(), Double.parseDouble(Param.get("L2", "0.001")));
            File dir = new File(Param.get("output_folder", ".") + "/" + task + ".models");
            dir.mkdirs();
            PrintWriter pw = new PrintWriter(new File(dir, rel));
            pw.println(line(w[0], "bias"));
            List<String> names = new ArrayList<String>(paths.keySet());
            for (int j = 0; j < ps.size(); j++) pw.println(line(w[j + 1], names.get(j)));
            pw.close();
        } catch (Exception e) {
            throw new RuntimeException("run()", e);
        }
    }

    protected List<Query> readQueries(String samples, String rel) throws Exception {
        List<Query> queries = new ArrayList<Query>();
        for (String line : Files.readAllLines(new File(samples.replace("<target_relation>", rel)).toPath())) {
            String[] c = line.split("\t");
            if (c.length < 2) continue;
            VectorS f = new VectorS();
            for (int i = 0; i < 3; i++) f.add(i < c.length ? c[i] : "");
            Query q = new Query();
            walker.parseQuery(f, q);
            if (!q.seeds_.isEmpty()) queries.add(q);
        }
        return queries;
    }

    protected void predict(String rel) throws Exception {
        ModelPathRank model = new ModelPathRank(walker);
        model.loadModel(Param.get("model_folder", ".") + "/" + rel);
        File dir = new File(Param.get("prediction_folder", "predictions"));
        dir.mkdirs();
        PrintWriter pw = new PrintWriter(new File(dir, rel));
        for (Query q : readQueries(Param.get("test_samples", ""), rel)) {
            MapID scores = model.predict(q);
            for (int id : scores.KeyToVecSortByValue(true))
                pw.println(walker.graph.getNodeName(q.seeds_.get(0)) + "\t" + walker.graph.getNodeName(id) + "\t"
                    + (scores.get(id) + model.param_weights_.get(0)));
        }
        pw.close();
    }

    protected String line(double weight, String name) {
        return weight + "\t" + name;
    }

    /** Depth-first over edge types, keeping the paths that reach a target of the query. */
    protected void findPaths(Query q, List<Integer> path, MapID d, Set<String> masked, Map<String, List<Integer>> out) {
        if (path.size() >= maxSteps || d.isEmpty()) return;
        for (int r = 0; r < walker.graph.edgeType_index_.size(); r++) {
            String name = walker.graph.edgeType_index_.name(r);
            if (masked.contains(name)) continue;
            MapID next = walker.step(d, r);
            if (next.isEmpty()) continue;
            List<Integer> p = new ArrayList<Integer>(path);
            p.add(r);
            StringBuilder key = new StringBuilder();
            for (int e : p) key.append(key.length() == 0 ? "" : ",").append(walker.graph.edgeType_index_.name(e));
            for (int t : q.targets_) if (next.containsKey(t)) out.put(key.toString(), p);
            findPaths(q, p, next, masked, out);
        }
    }

    /** Logistic regression by gradient ascent; w[0] is the bias. */
    protected static double[] train(List<double[]> xs, List<Integer> ys, int n, double l2) {
        double[] w = new double[n + 1];
        for (int it = 0; it < 300; it++) {
            double[] g = new double[n + 1];
            for (int i = 0; i < xs.size(); i++) {
                double s = w[0];
                for (int j = 0; j < n; j++) s += w[j + 1] * xs.get(i)[j];
                double err = ys.get(i) - 1 / (1 + Math.exp(-s));
                g[0] += err;
                for (int j = 0; j < n; j++) g[j + 1] += err * xs.get(i)[j];
            }
            for (int j = 0; j <= n; j++) w[j] += 0.5 * (g[j] - (j > 0 ? l2 * w[j] : 0));
        }
        return w;
    }
}
