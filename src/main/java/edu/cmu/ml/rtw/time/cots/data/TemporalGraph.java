package edu.cmu.ml.rtw.time.cots.data;

import edu.cmu.ml.rtw.time.cots.data.Constants.TemporalRelationType;
import edu.cmu.ml.rtw.time.utils.MessagePrinter;
import edu.uci.ics.jung.algorithms.shortestpath.DijkstraShortestPath;
import edu.uci.ics.jung.graph.DirectedSparseGraph;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Vertices are relation names; there is at most one edge per ordered pair.
 */
public class TemporalGraph extends DirectedSparseGraph<String, TemporalEdge> {

	public TemporalGraph() {
		super();
	}
		
	/**
	 * An existing edge is replaced only by a strictly heavier one, and its id is kept. Example:
	 * existing BEFORE 0.4, then DURING 0.7 gives DURING 0.7; another 0.4 changes nothing.
	 */
	public TemporalEdge AddEdge(String src, TemporalRelationType type, String trg, double weight) {
		
		if (! this.containsVertex(src)) {
			this.addVertex(src);
		}
		if (! this.containsVertex(trg)) {
			this.addVertex(trg);
		}

		// Add the edge
        TemporalEdge t = this.findEdge(src, trg); 
        if (t == null) {
            // Ids E0, E1, ... follow the edge count, so they stay unique only while edges are
            // never removed.
            t = new TemporalEdge("E" + this.getEdgeCount(), src, type, trg, weight);
            this.addEdge(t, src, trg);
        } else {
        	if (t.weight < weight) {
        		t.type = type;
        		t.weight = weight;
        	}
        }
 
        return t;
    }

	/** Compute the transitive closure of the existing DAG **/
	public void ComputeTransitiveClosure() {
		// Unweighted, so paths are fewest hops. New edges are collected first and added after both
		// loops, so every path is found on the graph as it was before the closure.
		DijkstraShortestPath<String, TemporalEdge> dsp = 
			new DijkstraShortestPath<String, TemporalEdge>(this);

		Iterator<String> srcIter = this.getVertices().iterator();
		HashSet<TemporalEdge> edgesToAdd = new HashSet<TemporalEdge>();
		while(srcIter.hasNext()) {
			String src = srcIter.next();
			Iterator<String> trgIter = this.getVertices().iterator();
			while(trgIter.hasNext()) {
				String trg = trgIter.next();
				if (src.equals(trg)) continue;

				List<TemporalEdge> path = dsp.getPath(src,trg);
				// Pairs already joined by a direct edge have a one-edge path and keep their edge;
				// only paths of two or more hops add one.
				if (path != null && path.size() > 1) {
					TemporalRelationType newEdgeType = DeterminePathType(path);
					if (newEdgeType != null) {
						edgesToAdd.add(new TemporalEdge("NEW_EDGE", src, 
								newEdgeType, trg, 1.0));
					}
				}
			}
		}
		System.out.println("Total Edges before Transitive Closure: " + this.getVertexCount() + " "
				+ this.getEdgeCount());
		for(TemporalEdge te : edgesToAdd) {
			System.out.println("ADDING NEW EDGE: " + te.toString() + "\t");
			this.AddEdge(te.source, te.type, te.target, 1.0);
		}
		System.out.println("Total Edges after Transitive Closure: " + this.getVertexCount() + " "
				+ this.getEdgeCount());
	}
	
	/**
	 * Looks only at the single shortest path found. One BEFORE edge makes it BEFORE, one AFTER edge
	 * makes it AFTER, otherwise DURING; BEFORE mixed with AFTER gives null and no edge is added.
	 * Example: DURING, BEFORE, DURING gives BEFORE.
	 */
	private TemporalRelationType DeterminePathType(
		 List<TemporalEdge> path) {

		// If all edges are of type d, then the entire path type is d 
		TemporalRelationType type = TemporalRelationType.DURING;
		for(int i = 0; i < path.size(); i++) {
			TemporalRelationType edgeType = path.get(i).type;
			if(edgeType.equals(TemporalRelationType.BEFORE)
					|| edgeType.equals(TemporalRelationType.AFTER)) {
				if (type.equals(TemporalRelationType.DURING)) {
					type = edgeType;
				} else if (!type.equals(edgeType)) {
					return null;
				}
			}
		}
		return type;
	}
	
	public void PrettyPrint() {
    	Iterator<TemporalEdge> facts = this.getEdges().iterator();
    	while(facts.hasNext()) {
    		TemporalEdge f = facts.next();
    		MessagePrinter.Print(f.toString());
    	}
    }
}
