// Stand-in for the PRA library (edu.cmu.pra, path ranking over a graph; not served by any registry).
package edu.cmu.pra;

import edu.cmu.lti.algorithm.container.MapSS;
import edu.cmu.pra.graph.Graph;

import java.io.File;
import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class SmallJobs {
    /** At most this many queries are written per relation. */
    public static int createQueries_max_relation_count = 1000;

    /**
     * One file per relation with a known range in the graph at graphDir, one line per source
     * node: "source TAB c$range TAB space-separated targets".  Test queries (not training) also
     * ask for every node of the relation's domain category that has no targets yet.
     */
    public static void createQueries(String graphDir, String queryDir, boolean training, boolean unused,
            MapSS domains, MapSS ranges) {
        Graph g = new Graph();
        g.loadGraph(graphDir);
        new File(queryDir).mkdirs();
        try {
            for (String rel : ranges.keySet()) {
                int r = g.edgeType_index_.tryGet(rel);
                if (r < 0) continue;
                Map<Integer, String> lines = new LinkedHashMap<Integer, String>();
                for (int a = 0; a < g.node_index_.size() && lines.size() < createQueries_max_relation_count; a++) {
                    Set<Integer> out = g.next(r, a);
                    if (out.isEmpty()) continue;
                    StringBuilder sb = new StringBuilder();
                    for (int b : out) sb.append(sb.length() == 0 ? "" : " ").append(g.getNodeName(b));
                    lines.put(a, g.getNodeName(a) + "\tc$" + ranges.get(rel) + "\t" + sb);
                }
                int gen = g.edgeType_index_.tryGet("generalizations");
                int domain = domains.containsKey(rel) ? g.getNodeId("c$" + domains.get(rel)) : -1;
                for (int a = 0; !training && gen >= 0 && domain >= 0 && a < g.node_index_.size()
                         && lines.size() < createQueries_max_relation_count; a++)
                    if (!lines.containsKey(a) && g.next(gen, a).contains(domain))
                        lines.put(a, g.getNodeName(a) + "\tc$" + ranges.get(rel) + "\t");
                if (lines.isEmpty()) continue;
                PrintWriter pw = new PrintWriter(new File(queryDir, rel));
                for (String l : lines.values()) pw.println(l);
                pw.close();
            }
        } catch (Exception e) {
            throw new RuntimeException("createQueries(\"" + graphDir + "\")", e);
        }
    }
}
