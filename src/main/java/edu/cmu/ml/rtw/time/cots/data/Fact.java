/*
 * A directed, labelled edge between two entities, with an optional time span, a weight, an ignore
 * flag and a free-form property map for extra data such as score series. The constructor sets the
 * defaults: weight 1.0, no dates and not ignored.
 */
package edu.cmu.ml.rtw.time.cots.data;

import java.util.Date;
import java.util.HashMap;

public class Fact {
	public String id;
	public Entity source;
	public Entity target;
	public String relation;
	public String name;
	public double weight;
	public Date startDate;
	public Date endDate;
	public boolean ignoreEdge;
	public HashMap<String, Object> properties;

	public Fact(String edgeId, Entity src, String rel, Entity trg) {
		this.source = src;
		this.relation = rel;
		this.target = trg;
		this.id = edgeId;
		// The name is built once from the source, relation and target with the -##- separator, the
		// same form that toStringNoId returns. Later changes to the entity names do not update it.
		this.name = this.source.name + "-##-" + this.relation + "-##-" + this.target.name;
		this.weight = 1.0;
		this.startDate = null;
		this.endDate = null;
		this.ignoreEdge = false;
		this.properties = new HashMap<String, Object>();
	}
	
	/**
	 * A fact is time-scoped only when both dates are set; a single date is not enough.
	 */
	public boolean IsTimeScoped() {
		if (this.startDate != null 
				&& this.endDate != null) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean IsIgnoreEdge() {
		return this.ignoreEdge;
	}
	
	public void SetIgnoreEdge() {
		this.ignoreEdge = true;
	}
	
	public void SetDates(Date start, Date end) {
		this.startDate = start;
		this.endDate = end;
	}
	public String toString() {
		return 
				this.id + "\t" + this.source.name + "\t" + this.relation + "\t" + this.target.name;
	}

	public String toStringNoId() {
		return 
				this.source.name + "-##-" + this.relation + "-##-" + this.target.name;
	}
	public String factStr() {
		return 
			this.source.name + "\t" + this.relation + "\t" + this.target.name;
	}
}
