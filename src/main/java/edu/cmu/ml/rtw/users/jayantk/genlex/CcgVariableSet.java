/*
 * Builds a directed graph over the lexical variables of a parse and finds shortest paths through
 * it. Each unification pair from the CCG rules becomes two edges, one in each direction, with no
 * node label. Variables whose lowest node is the same get edges labeled with that node when their
 * types start with the same character. findPath then runs Dijkstra between two variables and
 * returns the list of edges along the path.
 */
package edu.cmu.ml.rtw.users.jayantk.genlex;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jgrapht.DirectedGraph;
import org.jgrapht.alg.DijkstraShortestPath;
import org.jgrapht.graph.SimpleDirectedGraph;

public class CcgVariableSet {
  // Edge between two variables, labeled with the CCG node relating them (or null).
  public class VarEdge {
    private final LexicalVariable first;
    private final LexicalVariable second;
    private final CcgNode node;
    
    public VarEdge(LexicalVariable first, LexicalVariable second, CcgNode node) {
      this.first = first;
      this.second = second;
      this.node = node;
    }
    
    public LexicalVariable getFirst() {
      return first;
    }

    public LexicalVariable getSecond() {
      return second;
    }
    
    public CcgNode getNode() {
      return node;
    }
    
    @Override
    public String toString() {
      return "(" + first + ", " + second + (node != null ? "," + node.toString() : "")  + ")";  
    }
  }
  
  private final DirectedGraph<LexicalVariable, VarEdge> varGraph;
  
  public CcgVariableSet(Map<LexicalVariable, LexicalVariable> variableEdges, 
      Map<LexicalVariable, CcgNode> sharedVariables) {
    DirectedGraph<LexicalVariable, VarEdge> graph = 
        new SimpleDirectedGraph<LexicalVariable, VarEdge>(VarEdge.class);

    // Only keys become vertices, so each value of variableEdges is expected to also be a key of
    // sharedVariables; jgrapht refuses edges whose endpoints are not in the graph.
    Set<LexicalVariable> variables = Sets.newHashSet(variableEdges.keySet());
    variables.addAll(sharedVariables.keySet());
    for (LexicalVariable variable : variables) {
      graph.addVertex(variable);
    }
    
    // Add edges implied by the CCG rules.
    for (Map.Entry<LexicalVariable, LexicalVariable> entry : variableEdges.entrySet()) {
      graph.addEdge(entry.getKey(), entry.getValue(),
          new VarEdge(entry.getKey(), entry.getValue(), null));
      graph.addEdge(entry.getValue(), entry.getKey(),
          new VarEdge(entry.getValue(), entry.getKey(), null));
      
      System.out.println(entry.getKey() + "=" + entry.getValue());
    }
    
    // Add edges implied by the variable-node graph. 
    Multimap<CcgNode, LexicalVariable> nodeVariableMap = HashMultimap.create(); 
    // Inverting the variable-to-node map groups the variables under their node. HashMultimap
    // stores each group as a set, so vars below holds no duplicates.
    Multimaps.invertFrom(Multimaps.forMap(sharedVariables), nodeVariableMap);

    for (CcgNode key : nodeVariableMap.keySet()) {
      System.out.println("   " + key + " " + nodeVariableMap.get(key));
    }
    
    // Connect variables of the same node whose types start with the same character.
    for (CcgNode node : nodeVariableMap.keySet()) {
      List<LexicalVariable> vars = Lists.newArrayList(nodeVariableMap.get(node));
      for (int i = 0; i < vars.size(); i++) {
        for (int j = 0; j < vars.size(); j++) {
          // Both (i, j) and (j, i) are visited, so each matching pair gets one edge in each
          // direction. Only the first character of the two types is compared.
          if (i != j && vars.get(i).getType().substring(0,1).equals(vars.get(j).getType().substring(0,1))) {
            VarEdge edge = new VarEdge(vars.get(i), vars.get(j), node);
            graph.addEdge(vars.get(i), vars.get(j), edge);
          }
        }
      }
    }
    varGraph = graph;
  }
  
  public List<VarEdge> findPath(LexicalVariable start, LexicalVariable end) {
    System.out.println(varGraph);
    // Every edge carries the default weight, so the shortest path is the one with the fewest
    // edges.
    return DijkstraShortestPath.findPathBetween(varGraph, start, end);
  }
}
