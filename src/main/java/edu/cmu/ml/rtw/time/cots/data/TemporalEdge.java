/*
 * A weighted, typed temporal edge between two relation names, with a property map; TemporalGraph
 * overwrites its type and weight in place when a duplicate with a higher weight arrives.
 */
package edu.cmu.ml.rtw.time.cots.data;

import edu.cmu.ml.rtw.time.cots.data.Constants.TemporalRelationType;

import java.util.HashMap;

public class TemporalEdge {
	public String source;
	public String target;
	/**
	 * TemporalGraph sets ids to E followed by the graph's edge count at the moment of insertion.
	 */
	public String id;
	public TemporalRelationType type;
	public double weight ;
	public HashMap<String, Object> properties;

	public TemporalEdge(String edgeId, String src,  
	  TemporalRelationType type, String trg, double weight) {
		this.source = src;
		this.type = type;
		this.target = trg;
		this.id = edgeId;
		this.weight = weight;
		this.properties = new HashMap<String, Object>();
	}

	public String toString() {
		return 
				this.id + "\t" + 
				this.source + "\t" + 
				this.type + "\t" + 
				this.target + "\t" + this.weight;
	}
}
