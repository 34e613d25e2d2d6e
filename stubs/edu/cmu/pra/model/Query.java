// Stand-in for the PRA library (edu.cmu.pra, path ranking over a graph; not served by any registry).
package edu.cmu.pra.model;

import edu.cmu.lti.algorithm.container.MapIMapID;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** A query: its source nodes, range node and known targets; after predict, each answer's features. */
public class Query {
    public List<Integer> seeds_ = new ArrayList<Integer>();
    public int range_ = -1;
    public Set<Integer> targets_ = new HashSet<Integer>();
    public MapIMapID features_ = new MapIMapID();
}
