package edu.cmu.ml.rtw.users.matt.entityresolution.model;

import edu.cmu.ml.rtw.users.matt.entityresolution.mention.Entity;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * SearchNode that allows mentions to be processed out of order in search. Do this simply
 * by using the index arg for the addEntity() method, and keeping a map of current (index, entity) labels,
 * and uses the getEntityLabelMap() method to return that.
 *
 */
public class OutOfOrderSearchNode extends SearchNode {
	
	private Map<Integer, Entity> entity_label_map;
	private Map<Entity, Set<Integer>> entity_head_map;
	
	public OutOfOrderSearchNode() {
		super();
		this.entity_label_map = new HashMap<Integer, Entity>();
	}

	@Override
	public void addEntity(Entity e, int head_word) {
		// Every label has to go through the indexed form so that the label map covers it.
		throw new RuntimeException("Called addEntity(e, head_word) from an OutOfOrderSearchNode. Use addEntity(e, index, head_word) instead");
	}
	
	public void addEntity(Entity e, int index, int head_word) {
		// The base list still grows in call order, so getEntityLabels gives insertion order while
		// getEntityLabel looks up by index.
		super.addEntity(e, head_word);
		this.entity_label_map.put(index, e);
	}
	
	@Override
	public Entity getEntityLabel(int index) {
		// Returns null for an index that has not been labeled yet, where the base class would
		// throw.
		return this.entity_label_map.get(index);
	}
	
	public OutOfOrderSearchNode(OutOfOrderSearchNode other) {
		super(other);
		
		// Only the map is copied; its Entity values are shared with the other node.
		this.entity_label_map = new HashMap<Integer, Entity>(other.entity_label_map);
	}
	
	public Map<Integer, Entity> getEntityLabelMap() {
		return this.entity_label_map;
	}
}
