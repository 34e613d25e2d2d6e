package edu.cmu.ml.rtw.users.matt.entityresolution.mention;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Represents a coreference partition, i.e. a partition of the mentions into coreferring blocks
 */
public class CorefPartition {

	/** Partition as a list of sets of Mentions */
	private Collection<Collection<Mention>> partition;

	/**
	 * Creates a CorefPartition for the given document
	 * 
	 * @param document
	 */
	public CorefPartition(MentionSet document) {
		// Coreference pairs are grouped first. Then every mention not yet in a block gets a
		// singleton block, so each document mention appears somewhere.
		initializeFromCorefMentions(document.getCorefMentions());

		// Add coref singletons
		for (Mention m : document.getMentions()) {
			// If no partition for mention, add
			if (getPartForMention(m) == null) {
				Collection<Mention> part = new HashSet<Mention>();
				part.add(m);
				partition.add(part);
			}
		}
	}

	/**
	 * Creates a CorefPartition from the given EntityAssignment and document.
	 */
	public CorefPartition(EntityAssignment assignment, MentionSet document, Entity null_entity) {
		// Get entity labels from assignment
		List<Entity> labels = assignment.getLabels(document);

		// Create partition
		Map<Entity, Collection<Mention>> entity_map = new HashMap<Entity, Collection<Mention>>();
		partition = new ArrayList<Collection<Mention>>();
		// labels is read by mention position and must have at least as many entries as the
		// document has mentions.
		for (int i = 0; i < document.getMentions().size(); i++) {
			Entity e = labels.get(i);
			// Singleton entity for unknown entities
			if (e.equals(null_entity)) {
				Collection<Mention> part = new HashSet<Mention>();
				part.add(document.getMention(i));
				partition.add(part);

				// Match known entities with existing groups
			} else {
				Collection<Mention> part = entity_map.get(e);
				if (part == null) {
					part = new HashSet<Mention>();
					entity_map.put(e, part);
				}
				part.add(document.getMention(i));
			}
		}

		// Add groups of known entities to partition
		for (Collection<Mention> part : entity_map.values()) {
			partition.add(part);
		}
	}

	/**
	 * Use the given corefering mention pairs to initialize partition
	 */
	private void initializeFromCorefMentions(Collection<CorefMentions> relations) {
		partition = new ArrayList<Collection<Mention>>();

		for (CorefMentions rel : relations) {
			Mention first = rel.getReferring();
			Mention second = rel.getAntecedent();
			if (first == null || second == null) {
				continue;
			}

			// Collect groups already containing either mention
			// If either mention is already in a group, add both to that group
			Collection<Mention> found = null;
			Collection<Collection<Mention>> to_remove = new ArrayList<Collection<Mention>>();
			// Both mentions join every matching block, and later matches fold into the first.
			// Blocks {a,b} and {c,d} with pair (b,c) become {a,b,c,d}.
			for (Collection<Mention> part : partition) {
				if (part.contains(first) || part.contains(second)) {
					part.add(first);
					part.add(second);
					if (found == null) {
						found = part;
					} else {
						found.addAll(part);
						to_remove.add(part);
					}
				}
			}
			// Groups merged into the first found group are removed
			for (Collection<Mention> part : to_remove) {
				// Removal waits until the scan ends, because removing from partition while
				// iterating it would throw ConcurrentModificationException.
				partition.remove(part);
			}

			// If neither mention was found in existing groups,
			// create a new one
			if (found == null) {
				Collection<Mention> part = new HashSet<Mention>();
				part.add(first);
				part.add(second);
				partition.add(part);
			}
		}
	}

	/**
	 * @return Return the partition as a list of sets of corefering mentions
	 */
	public Collection<Collection<Mention>> getPartition() {
		return partition;
	}

	/**
	 * @param m
	 * @return Return the set of mentions to which the given mention is coreferent, or <code>null</code> if
	 * 		it is not found in the partition
	 */
	public Collection<Mention> getPartForMention(Mention m) {
		// Linear scan that returns the first block holding m.
		for (Collection<Mention> part : partition) {
			if (part.contains(m)) {
				return part;
			}
		}
		return null;
	}
}
