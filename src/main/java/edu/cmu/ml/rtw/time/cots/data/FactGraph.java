/*
 * A JUNG directed graph of facts whose vertices are Entity objects found by name, so each name
 * maps to one vertex. AddEdge creates any missing vertex, then adds a new Fact only if no edge
 * already joins source to target; otherwise it returns the existing edge, which keeps its own id
 * and relation. PrintGraph writes every fact together with its Google score series, if it has one.
 */
package edu.cmu.ml.rtw.time.cots.data;

import edu.uci.ics.jung.graph.DirectedSparseGraph;

import java.util.HashMap;
import java.util.Iterator;

public class FactGraph extends DirectedSparseGraph<Entity, Fact> {
	/**
	 * This name-to-vertex map lets the public AddEdge reuse the same Entity each time a name
	 * repeats.
	 */
	private HashMap<String,Entity> _str2VertexMap;
	
	public FactGraph() {
		super();
		this._str2VertexMap = new HashMap<String,Entity>();
	}
		
	public Fact AddEdge(String id, String src, String rel, String trg) {
		
		Entity srcVertex = this._str2VertexMap.get(src);
		Entity trgVertex = this._str2VertexMap.get(trg);
		
		if (srcVertex == null) {
			srcVertex = new Entity(src);
			this.addVertex(srcVertex);
			this._str2VertexMap.put(src, srcVertex);
		}
		if (trgVertex == null) {
			trgVertex = new Entity(trg);
			this.addVertex(trgVertex);
			this._str2VertexMap.put(trg, trgVertex);
		}
		
		// Add the edge
        Fact f = null; 
        // The graph holds at most one fact per ordered pair. For example, adding (a, born_in, b)
        // and then (a, lives_in, b) returns the born_in fact unchanged.
        if (!this.getSuccessors(srcVertex).contains(trgVertex)) {
            f = new Fact(id, srcVertex, rel, trgVertex);
            this.addEdge(f, srcVertex, trgVertex);
        }      
        return (f != null ? f : this.findEdge(srcVertex, trgVertex));
    }

	/**
	 * Unlike the string overload, this one leaves the name map untouched, so entities added here
	 * are not found by later string-based calls.
	 */
	private Fact AddEdge(String id, Entity src, String rel, Entity trg) {
		if (!this.containsVertex(src)) {
			this.addVertex(src);
		}
		if (!this.containsVertex(trg)) {
			this.addVertex(trg);
		}
		
		// Add the edge
        Fact f = null; 
        if (!this.getSuccessors(src).contains(trg)) {
            f = new Fact(id, src, rel, trg);
            this.addEdge(f, src, trg);
        }      
        return (f != null ? f : this.findEdge(src, trg));
    }
		
    public void PrintGraph() {
    	Iterator<Fact> facts = this.getEdges().iterator();
    	while(facts.hasNext()) {
    		Fact f = facts.next();
    		String googScores = "";
    		if (f.properties.containsKey(Constants._kGoogleScoresIdentifier)) { 
    			googScores = 
    					((TimeSeries)f.properties.get(Constants._kGoogleScoresIdentifier)).PrettyPrint();    		
    		}
    		System.out.println(
    				f.toString() + "\t" + 
    				Constants._kGoogleScoresIdentifier + ": " + googScores);
    	}
    }
}
