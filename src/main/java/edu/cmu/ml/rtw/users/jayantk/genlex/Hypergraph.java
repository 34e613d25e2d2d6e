/*
 * Stores a hypergraph as a multimap from edge name to its vertex set. Adding an edge name again,
 * directly or through addAll, merges the vertices into that edge, and a vertex repeated under one
 * edge is kept once.
 */
package edu.cmu.ml.rtw.users.jayantk.genlex;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.util.Collection;

public class Hypergraph<V, E> {

    private Multimap<E, V> edgeMap;

    public static <V, E> Hypergraph<V, E> create() {
        return new Hypergraph<V, E>();
    }

    public Hypergraph() {
        edgeMap = HashMultimap.create();
    }
    
    public void addEdge(E edgeName, Collection<V> vertices) {
        edgeMap.putAll(edgeName, vertices);
    }
    
    public void addAll(Hypergraph<V, E> other) {
        edgeMap.putAll(other.edgeMap);
    }

    public String toString() {
        return edgeMap.toString();
    }
}
