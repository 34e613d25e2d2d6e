/*
 * Scores temporal edges from an evaluation file against rule graphs, one graph per line of a rules
 * file, and prints each edge's status and the totals. BuildRuleGraph turns chains such as "a > b =
 * c" into before and during edges. For each DAG_EDGE line, Eval asks the rule graphs in turn for
 * shortest paths in both directions between the two names, and checks the forward path with
 * IsBeforePresent. A violation from any graph makes the line incorrect.
 */
package edu.cmu.ml.rtw.time.cots.constraint_acq;

import edu.cmu.ml.rtw.time.utils.IoUtil;
import edu.uci.ics.jung.algorithms.shortestpath.DijkstraShortestPath;

import java.util.ArrayList;
import java.util.List;

public class TemporalConstraintEvaluator {

    /**
     * Precision is correct/(correct+incorrect) with unknowns excluded: 6 correct and 2 incorrect
     * give 0.75, and with none of either it prints NaN.
     */
    public static void Eval(String rulesFile, String evalFile) {
        ArrayList<RelVerbGraph> ruleGraphs = BuildRuleGraph(rulesFile);
        int correct = 0, incorrect = 0, unknown = 0;
        ArrayList<String> evalRules = IoUtil.LoadFile(evalFile);
        for(String line : evalRules) {
            // Only DAG_EDGE lines count, and any line containing __DUMMY__ is left out of all
            // totals.
            if(!line.startsWith("DAG_EDGE")) continue;
            if(line.indexOf("__DUMMY__") >= 0) continue;
            String[] fields = line.split("\t");
            String src = fields[1];
            String type = fields[2];
            String trg = fields[3];

            // Each rule graph is checked for paths from src to trg and from trg to src.
            // status = 1: consistent with some rule graph.
            // status = -1: violates a rule graph.
            // status = 0: no rule graph relates src and trg.
            int status = 0;
            // A 1 from one graph can be replaced by -1 from a later graph, but a -1 stops the loop
            // at once.
            for(RelVerbGraph g : ruleGraphs) {
                List<SimpleEdge> forwardPath = GetShortestPaths(g, src, trg);
                List<SimpleEdge> backPath = GetShortestPaths(g, trg, src);
                // A graph that links the names in neither direction gives no evidence and leaves
                // status unchanged.
                if(forwardPath.size() == 0 && backPath.size() == 0) {
                    continue;
                }
                if(type.equals(TemporalDAG._kBefore)) {
                    // For rule "a > b": "a before b" finds a forward path with a before edge and
                    // scores 1. "b before a" has no forward path but does have a back path, so it
                    // scores -1. A forward path alone, even of during edges only, counts as
                    // consistent.
                    if(backPath.size() > 0 && !IsBeforePresent(forwardPath)) {
                        // Violation.
                        status = -1;
                        break;
                    } else {
                        status = 1;
                        // Ok, we found correct knowledge. But there might be
                        // some rule which in conjuction shows violation. Keep going.
                    }
                }
                // During needs paths both ways; only a forward path is a violation, and only a
                // back path changes nothing.
                if(type.equals(TemporalDAG._kDuring)) {
                    if(forwardPath.size() > 0 && backPath.size() > 0) status = 1;
                    if(forwardPath.size() > 0 && backPath.size() == 0) {
                        // Violation
                        status = -1;
                        break;
                    }
                }
            }
            if(status == 1) correct++;
            if(status == -1) incorrect++;
            if(status == 0) unknown++;
            System.out.println(status + "\t" + line);
        }
        System.out.println("\nCORRECT: " + correct + " INCORRECT: " + incorrect + " UNK: " + unknown + " PRECISION: " + 
                (1.0 * correct /(correct+incorrect)));
    }
    
    /**
     * Tokens alternate term and operator and are read as overlapping triples stepping by two, so
     * "a > b = c" gives (a,>,b) and (b,=,c). ">" adds src before trg, "=" adds during both ways,
     * and ">=" adds src before trg plus trg during src. Every loaded line, blank ones included,
     * yields one graph.
     */
    private static ArrayList<RelVerbGraph> BuildRuleGraph(String ruleFile) {
        // Each line of ruleFile is one rule: whitespace separated terms joined by operators (>=, >, =).
        ArrayList<RelVerbGraph> retList = new ArrayList<RelVerbGraph>();
        ArrayList<String> rules = IoUtil.LoadFile(ruleFile);
        for(String singleRule : rules) {
            RelVerbGraph g = new RelVerbGraph();
            String[] fields = singleRule.split("\\s+", -1);
            // The bound stops once fewer than three tokens remain, so a trailing operator with no
            // term is dropped.
            for(int fi=0; fi<fields.length-2; fi+=2) {
                String src = fields[fi];
                String type = fields[fi+1];
                String trg = fields[fi+2];

                if(type.equals(">=")) {
                    // All rule edges weigh 1.0, so a later repeat of the same ordered pair never
                    // replaces the relation already there.
                    g.AddEdge("e"+g.getEdgeCount(), src, TemporalDAG._kBefore, trg, 1.0);
                    g.AddEdge("e"+g.getEdgeCount(), trg, TemporalDAG._kDuring, src, 1.0);
                } else if(type.equals(">")) {
                    g.AddEdge("e" + g.getEdgeCount(), src, TemporalDAG._kBefore, trg, 1.0);
                } else if(type.equals("=")) {
                    // Put both forward and reverse edges for a during fact.
                    g.AddEdge("e"+g.getEdgeCount(), src, TemporalDAG._kDuring, trg, 1.0);
                    g.AddEdge("e"+g.getEdgeCount(), trg, TemporalDAG._kDuring, src, 1.0);
                }
            }
            retList.add(g);
        }
        return retList;
    }
    
    /**
     * Collects one shortest path per graph, leaving out graphs that lack either name or have no
     * path between them.
     */
    private static ArrayList<List<SimpleEdge>> GetShortestPaths(ArrayList<RelVerbGraph> gList, String src, String trg) {
        ArrayList<List<SimpleEdge>> pathLists = new ArrayList<List<SimpleEdge>>();
        for(RelVerbGraph g : gList) {
            // See if both source and target are in the graph.
            if(g._str2VertexMap.containsKey(src) == false || g._str2VertexMap.containsKey(trg) == false) {
                continue;
            }
            Vertex srcVertex = g._str2VertexMap.get(src);
            Vertex trgVertex = g._str2VertexMap.get(trg);
            // Built without edge weights, Dijkstra counts each edge as 1, so paths have the fewest
            // hops.
            DijkstraShortestPath<Vertex, SimpleEdge> djk = new DijkstraShortestPath<Vertex, SimpleEdge>(g);
            List<SimpleEdge> path = djk.getPath(srcVertex, trgVertex);
            if(path.size() > 0) pathLists.add(path);
        }
        return pathLists;
    }
    
    /**
     * Single-graph form used by Eval; it returns an empty list when either name is absent, so
     * callers can test size directly.
     */
    private static List<SimpleEdge> GetShortestPaths(RelVerbGraph g, String src, String trg) {
        List<SimpleEdge> path = new ArrayList<SimpleEdge>();
            // See if both source and target are in the graph.
            if(g._str2VertexMap.containsKey(src) == false || g._str2VertexMap.containsKey(trg) == false) {
                return path;
            }
            Vertex srcVertex = g._str2VertexMap.get(src);
            Vertex trgVertex = g._str2VertexMap.get(trg);
            DijkstraShortestPath<Vertex, SimpleEdge> djk = new DijkstraShortestPath<Vertex, SimpleEdge>(g);
            path = djk.getPath(srcVertex, trgVertex);
        return path;
    }
    
    /**
     * An empty path gives false, so Eval treats a missing forward path as having no before edge.
     */
    private static boolean IsBeforePresent(List<SimpleEdge> path) {
        for(SimpleEdge e:path) {
            if(e.relation.equals(TemporalDAG._kBefore))
                return true;
        }
        return false;
    }
    
    private int CheckForValidBefore(List<SimpleEdge> paths) {
        int status = 0;
        for(SimpleEdge e:paths) {
        }
        return status;
    }
    
    
    public static void main(String[] args) {
        // args[0] is the rules file and args[1] the evaluation file.
        Eval(args[0], args[1]);
    }
}
