package edu.cmu.ml.rtw.users.matt.entityresolution.model;

import edu.cmu.ml.rtw.users.matt.entityresolution.mention.Entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class for search state, with some extra stuff for evaluating features.
 *
 */
public class SearchNode implements Comparable<SearchNode> {
	private double sem_score; // Log prob for semantic features
	private double discourse_score; // Log prob for discourse features
	private double nell_score; // Log prob for nell features/prior
	
	private List<Entity> entity_labels;
	/**
	 * Mirrors entity_labels for fast containment checks; duplicates appear in the list but only
	 * once here.
	 */
	private Set<Entity> entity_label_set;
	
	private Map<Entity, Set<Integer>> entity_head_map;
	private Map<Integer, Set<Entity>> head_entity_map;
	/**
	 * Records only the first entity seen for each head word; later adds never overwrite it.
	 */
	private Map<Integer, Entity> head_first_entity_map;
	
	public SearchNode() {
		this.entity_labels = new ArrayList<Entity>();
		this.entity_label_set = new HashSet<Entity>();
		this.sem_score = 0;
		this.discourse_score = 0;
		this.nell_score = 0;
		
		this.entity_head_map = new HashMap<Entity, Set<Integer>>();
		this.head_entity_map = new HashMap<Integer, Set<Entity>>();
		this.head_first_entity_map = new HashMap<Integer, Entity>();
	}
	
	public SearchNode(SearchNode other) {
		this.entity_labels = new ArrayList<Entity>(other.entity_labels);
		this.entity_label_set = new HashSet<Entity>(other.entity_label_set);
		this.sem_score = other.sem_score;
		this.discourse_score = other.discourse_score;
		this.nell_score = other.nell_score;
		
		// Copy the inner sets too, so adding to this node doesn't change the other one
		this.entity_head_map = new HashMap<Entity, Set<Integer>>();
		for(Map.Entry<Entity, Set<Integer>> entry : other.entity_head_map.entrySet())
			this.entity_head_map.put(entry.getKey(), new HashSet<Integer>(entry.getValue()));
		this.head_entity_map = new HashMap<Integer, Set<Entity>>();
		for(Map.Entry<Integer, Set<Entity>> entry : other.head_entity_map.entrySet())
			this.head_entity_map.put(entry.getKey(), new HashSet<Entity>(entry.getValue()));
		// Values are single Entities rather than sets, so a shallow copy is enough.
		this.head_first_entity_map = new HashMap<Integer, Entity>(other.head_first_entity_map);
	}
	
	/**
	 * Add entity of the next utterance, and update entity-head maps
	 */
	public void addEntity(Entity e, int head_word) {
		this.entity_labels.add(e);
		this.entity_label_set.add(e);
		
		if(!this.head_first_entity_map.containsKey(head_word))
			this.head_first_entity_map.put(head_word, e);
		
		Set<Integer> head_words = this.entity_head_map.get(e);
		if(head_words == null) {
			head_words = new HashSet<Integer>();
			this.entity_head_map.put(e, head_words);
		}
		head_words.add(head_word);
		
		Set<Entity> head_entities = this.head_entity_map.get(head_word);
		if(head_entities == null) {
			head_entities = new HashSet<Entity>();
			this.head_entity_map.put(head_word, head_entities);
		}
		head_entities.add(e);
	}
	
	public List<Entity> getEntityLabels() {
		return this.entity_labels;
	}
	
	public Set<Entity> getEntityLabelSet() {
		return this.entity_label_set;
	}
	
	public Entity getEntityLabel(int index) {
		return this.entity_labels.get(index);
	}
	
	public void addToSemScore(double d) {
		this.sem_score += d;
	}
	
	public void addToDiscourseScore(double d) {
		this.discourse_score += d;
	}
	
	public void addToNellScore(double d) {
		this.nell_score += d;
	}
	
	/**
	 * Get the set of entities that have previously been referred to
	 * by the given head word
	 */
	public Set<Entity> getEntitiesSeenWithHeadWord(int head_word) {
		// On a hit this is the node's own set, so changes made by a caller alter this node. A miss
		// returns a fresh empty set.
		Set<Entity> entities = this.head_entity_map.get(head_word);
		if(entities == null)
			return new HashSet<Entity>();
		return entities;
	}

	/**
	 * Return true if this entity has previously been refered to with the given head word
	 */
	public boolean headWordSeenWithEntity(Entity e, int head_word) {
		Set<Integer> head_words = this.entity_head_map.get(e);
		if(head_words == null)
			return false;
		return head_words.contains(head_word);
	}

	/**
	 * Return true if this is the first entity we've seen for mentions with the given
	 * head word
	 */
	public boolean headWordFirstUsedWithEntity(Entity e, int head_word) {
		Entity seen_entity = this.head_first_entity_map.get(head_word);
		// A head word that has never been seen counts as not first-used by any entity.
		if(seen_entity == null)
			return false;
		return seen_entity.equals(e);
	}
	
	final int BEFORE = -1;
	final int EQUAL = 0;
	final int AFTER = 1;

	/**
	 * Higher totals sort first, so a PriorityQueue of nodes pops the best-scoring one. Example:
	 * -2.0 comes before -5.0.
	 */
	@Override
	public int compareTo(SearchNode other) {
		double mine = this.getTotalScore();
		double theirs = other.getTotalScore();

		if(mine > theirs) return BEFORE;
		else if(theirs > mine) return AFTER;
		else return EQUAL;
	}
	
	public double getTotalScore() {
		// Each part is a log prob, so the sum is the log of their product.
		return this.sem_score + this.discourse_score + this.nell_score;
	}
}
