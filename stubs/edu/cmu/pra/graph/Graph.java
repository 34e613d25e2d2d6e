// Stand-in for the PRA library (edu.cmu.pra, path ranking over a graph; not served by any registry).
package edu.cmu.pra.graph;

import edu.cmu.lti.algorithm.container.MapSI;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** A typed directed graph: named nodes, named edge types, out-edges per type and node. */
public class Graph {
    public MapSI node_index_ = new MapSI();
    public MapSI edgeType_index_ = new MapSI();
    protected Map<Integer, Map<Integer, Set<Integer>>> edges = new HashMap<Integer, Map<Integer, Set<Integer>>>();

    public Graph getGraph() { return this; }

    public int tryAddNode(String name) { return node_index_.add(name); }

    public int getNodeId(String name) { return node_index_.tryGet(name); }

    public String getNodeName(int id) { return node_index_.name(id); }

    public synchronized void addEdge(String relation, String from, String to) {
        int r = edgeType_index_.add(relation);
        int a = tryAddNode(from), b = tryAddNode(to);
        if (!edges.containsKey(r)) edges.put(r, new HashMap<Integer, Set<Integer>>());
        Map<Integer, Set<Integer>> m = edges.get(r);
        if (!m.containsKey(a)) m.put(a, new LinkedHashSet<Integer>());
        m.get(a).add(b);
    }

    /** The nodes one edge of the type away from node. */
    public Set<Integer> next(int relation, int node) {
        Map<Integer, Set<Integer>> m = edges.get(relation);
        Set<Integer> s = m == null ? null : m.get(node);
        return s == null ? Collections.<Integer>emptySet() : s;
    }

    /** Edges are kept in sets, so there are no duplicates to remove. */
    public void edgeDedupe() {}

    /** "relation TAB from TAB to" lines. */
    public void saveEdges(String file) {
        try {
            PrintWriter pw = new PrintWriter(file);
            for (Map.Entry<Integer, Map<Integer, Set<Integer>>> r : edges.entrySet())
                for (Map.Entry<Integer, Set<Integer>> a : r.getValue().entrySet())
                    for (int b : a.getValue())
                        pw.println(edgeType_index_.name(r.getKey()) + "\t" + getNodeName(a.getKey()) + "\t" + getNodeName(b));
            pw.close();
        } catch (Exception e) {
            throw new RuntimeException("saveEdges(\"" + file + "\")", e);
        }
    }

    /** Saves the graph as dir/nodes.obj (an edge list). */
    public void saveGraph(String dir) {
        new File(dir).mkdirs();
        saveEdges(dir + "/nodes.obj");
    }

    public void loadGraph(String dir) {
        File f = new File(dir + "/nodes.obj");
        if (!f.isFile()) f = new File(dir + "/edgefile.txt");
        try {
            BufferedReader br = new BufferedReader(new FileReader(f));
            for (String line = br.readLine(); line != null; line = br.readLine()) {
                String[] c = line.split("\t");
                if (c.length == 3) addEdge(c[0], c[1], c[2]);
            }
            br.close();
        } catch (Exception e) {
            throw new RuntimeException("loadGraph(\"" + dir + "\")", e);
        }
    }
}
