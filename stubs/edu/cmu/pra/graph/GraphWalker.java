// Stand-in for the PRA library (edu.cmu.pra, path ranking over a graph; not served by any registry).
package edu.cmu.pra.graph;

import edu.cmu.lti.algorithm.container.MapID;
import edu.cmu.lti.algorithm.container.VectorS;
import edu.cmu.pra.model.Query;

import java.util.List;
import java.util.Map;
import java.util.Set;

/** Random walks over a Graph. */
public class GraphWalker {
    public static boolean silent_ = false;
    public Graph graph;

    public GraphWalker(Graph graph) {
        this.graph = graph;
    }

    /**
     * Fields: source node(s) (space separated), range category node, target nodes; the range
     * limits answers to the nodes that have a generalizations edge to it.
     */
    public void parseQuery(VectorS fields, Query query) {
        query.seeds_.clear();
        for (String s : fields.get(0).split(" ")) {
            int id = graph.getNodeId(s);
            if (id >= 0) query.seeds_.add(id);
        }
        query.range_ = fields.size() > 1 ? graph.getNodeId(fields.get(1)) : -1;
        query.targets_.clear();
        if (fields.size() > 2)
            for (String s : fields.get(2).split(" ")) {
                int id = graph.getNodeId(s);
                if (id >= 0) query.targets_.add(id);
            }
    }

    public MapID start(List<Integer> seeds) {
        MapID d = new MapID();
        for (int s : seeds) d.put(s, 1.0 / seeds.size());
        return d;
    }

    /** One step along the edge type, each node's mass spread evenly over its out-edges. */
    public MapID step(MapID dist, int relation) {
        MapID next = new MapID();
        for (Map.Entry<Integer, Double> e : dist.entrySet()) {
            Set<Integer> out = graph.next(relation, e.getKey());
            for (int t : out) next.put(t, next.getOrDefault(t, 0.0) + e.getValue() / out.size());
        }
        return next;
    }

    /** The distribution reached from the seeds by walking the path (a list of edge types). */
    public MapID walk(List<Integer> seeds, List<Integer> path) {
        MapID d = start(seeds);
        for (int r : path) d = step(d, r);
        return d;
    }

    /** Random walk with restart from the seeds over all edge types, for the given steps. */
    public MapID rwr(List<Integer> seeds, int steps, double restart) {
        MapID d = start(seeds);
        for (int i = 0; i < steps; i++) {
            MapID next = new MapID();
            for (Map.Entry<Integer, Double> e : d.entrySet()) {
                int deg = 0;
                for (int r = 0; r < graph.edgeType_index_.size(); r++) deg += graph.next(r, e.getKey()).size();
                for (int r = 0; r < graph.edgeType_index_.size(); r++)
                    for (int t : graph.next(r, e.getKey()))
                        next.put(t, next.getOrDefault(t, 0.0) + (1 - restart) * e.getValue() / deg);
            }
            for (int s : seeds) next.put(s, next.getOrDefault(s, 0.0) + restart / seeds.size());
            d = next;
        }
        return d;
    }

    /** Keeps the nodes in the query's range (all of them when it has none) and not its seeds. */
    public MapID filter(MapID d, Query q) {
        int gen = graph.edgeType_index_.tryGet("generalizations");
        MapID out = new MapID();
        for (Map.Entry<Integer, Double> e : d.entrySet()) {
            if (q.seeds_.contains(e.getKey())) continue;
            if (q.range_ >= 0 && (gen < 0 || !graph.next(gen, e.getKey()).contains(q.range_))) continue;
            out.put(e.getKey(), e.getValue());
        }
        return out;
    }
}
