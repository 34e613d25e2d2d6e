package edu.cmu.ml.rtw.users.matt.entityresolution.mention;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps MentionSets to lists of entity labels. Keeps the previous assignment
 * alongside the current one.
 */
public class EntityAssignment {

	/** The previous assignment */
	private ConcurrentHashMap<MentionSet, List<Entity>> prev_entity_labels;
	
	/** The current assignment */
	private ConcurrentHashMap<MentionSet, List<Entity>> entity_labels = new ConcurrentHashMap<MentionSet, List<Entity>>();

	/**
	 * Adds an entity label to the current settings. Used for initializing assignment.
	 */
	public void addLabel(MentionSet doc, Entity e) {
		// Labels are appended in call order, so the first call for a document fills index 0, as
		// read by getLabel.
		List<Entity> labels = entity_labels.get(doc);
		if (labels == null) {
			labels = new ArrayList<Entity>();
			entity_labels.put(doc, labels);
		}
		labels.add(e);
	}

	/**
	 * Sets the labels for the given document
	 */
	public void setLabels(MentionSet doc, List<Entity> labels) {
		// The list is stored as given, not copied.
		entity_labels.put(doc, labels);
	}

	/**
	 * Gets the label for the given mention in the given document
	 * 
	 * @return the label, or <code>null</code> if the document has no labels
	 */
	public Entity getLabel(MentionSet doc, int index) {
		List<Entity> labels = entity_labels.get(doc);
		if (labels == null)
			return null;
		return labels.get(index);
	}

	/**
	 * Gets all labels for the given document
	 */
	public List<Entity> getLabels(MentionSet doc) {
		List<Entity> labels = entity_labels.get(doc);
		// Unlike getLabel, a missing document gets an empty list stored, which callers may append
		// to.
		if (labels == null) {
			labels = new ArrayList<Entity>();
			entity_labels.put(doc, labels);
		}
		return labels;
	}

	/**
	 * Gets the labels for the given document from the previous assignment
	 * 
	 * @return the labels, or <code>null</code> if there is no previous assignment
	 */
	public List<Entity> getPreviousLabels(MentionSet doc) {
		// Null until startNewAssignment has run at least once.
		if (prev_entity_labels == null)
			return null;
		else
			return prev_entity_labels.get(doc);
	}

	/**
	 * Moves the current assignment to the previous one and starts an empty current assignment
	 */
	public void startNewAssignment() {
		// Only one earlier assignment is kept; the one before it is dropped.
		prev_entity_labels = entity_labels;
		entity_labels = new ConcurrentHashMap<MentionSet, List<Entity>>();
	}
}
