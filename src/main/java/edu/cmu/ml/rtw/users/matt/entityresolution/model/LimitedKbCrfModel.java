/*
 * Scores how well a candidate entity fits the knowledge base, using only part of a document's
 * existing labels. Each method counts how often each labeled entity occurs and sorts those
 * entities from fewest to most occurrences. It then pairs the candidate with at most
 * num_entities_to_consider of them from the front of that list. getNewKbScore sums the KB log
 * joint probability of those pairs, while getKbFeatures collects their features. Both give nothing
 * for a candidate that is already among the labels.
 */
package edu.cmu.ml.rtw.users.matt.entityresolution.model;

import edu.cmu.ml.rtw.users.matt.entityresolution.mention.Dictionary;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.Entity;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.KbFeatures;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.Mention;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.NpToEntityMapping;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.RealValuedFeature;
import edu.cmu.ml.rtw.users.matt.entityresolution.parameters.DiscourseParameters;
import edu.cmu.ml.rtw.users.matt.entityresolution.parameters.KbParameters;
import edu.cmu.ml.rtw.users.matt.entityresolution.parameters.SemanticParameters;
import edu.cmu.ml.rtw.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * CRF model that only scores KB features against a limited number of the
 * entities already labeled, chosen by their counts
 *
 */
public class LimitedKbCrfModel extends CrfModel {
	/**
	 * Cap on how many labeled entities are paired with a candidate; zero or a negative value pairs
	 * none.
	 */
	private int num_entities_to_consider;

	public LimitedKbCrfModel(SemanticParameters sem_params, DiscourseParameters discourse_params,
			Dictionary main_dict, KbParameters kb_params, KbFeatures kb_features, Entity null_entity,
			NpToEntityMapping np_mapping, int num_entities_to_consider) {
		super(sem_params, discourse_params, main_dict, kb_params, kb_features, null_entity, np_mapping);

		this.num_entities_to_consider = num_entities_to_consider;
	}

	@Override
	public double getNewKbScore(Entity e, Mention m, Set<Entity> entity_label_set, List<Entity> entity_labels) {
		// A candidate already used as a label adds no KB score, so only entities new to the
		// document are scored.
		if(entity_label_set.contains(e))
			return 0;
		
		// Get a list of entity counts, sorted in ascending order
		Map<Entity, Integer> counts = new HashMap<Entity, Integer>();
		// Example: labels [A, B, A, C] give counts A=2, B=1, C=1, so after sorting B and C come
		// first and, with a cap of 2, only they are paired with e.
		for(Entity entity : entity_labels) {
			Integer i = counts.get(entity);
			if(i == null)
				i = 0;
			counts.put(entity, i+1);
		}
		ArrayList<Pair<Entity, Integer>> entities = new ArrayList<Pair<Entity, Integer>>();
		for(Map.Entry<Entity, Integer> entry : counts.entrySet())
			entities.add(new Pair<Entity, Integer>(entry.getKey(), entry.getValue()));
		// Collections.sort is stable, so entities with equal counts keep the HashMap's iteration
		// order, which decides which of them fall within the cap.
		Collections.sort(entities, new Comparator<Pair<Entity, Integer>>() {
			@Override
			public int compare(Pair<Entity, Integer> l, Pair<Entity, Integer> r) {
				return l.getRight().compareTo(r.getRight());
			}
		});

		// Score just the first num_entities_to_consider of them
		double score = 0;
		// The size check lets a cap larger than the number of distinct labels score every one of
		// them.
		for(int i = 0; i < this.num_entities_to_consider && i < entities.size(); i++) {
			Entity e2 = entities.get(i).getLeft();
			Pair<Entity, Entity> pair = KbFeatures.createEntityPair(e, e2);
			// Pair scores are log probabilities, so adding them multiplies the pair probabilities.
			score += this.kb_params.getLogJointProb(this.kb_features.getFeatures(pair));
		}

		return score;
	}

	public Collection<RealValuedFeature> getKbFeatures(Entity e, Mention m, Set<Entity> entity_labels) {
		Collection<RealValuedFeature> features = new ArrayList<RealValuedFeature>();
		if(entity_labels.contains(e))
			return features;

		// Get a list of entity counts, sorted in ascending order
		Map<Entity, Integer> counts = new HashMap<Entity, Integer>();
		// Because entity_labels is a set here, every count comes out as 1 and the order after
		// sorting is just the map's iteration order.
		for(Entity entity : entity_labels) {
			Integer i = counts.get(entity);
			if(i == null)
				i = 0;
			counts.put(entity, i+1);
		}
		ArrayList<Pair<Entity, Integer>> entities = new ArrayList<Pair<Entity, Integer>>();
		for(Map.Entry<Entity, Integer> entry : counts.entrySet())
			entities.add(new Pair<Entity, Integer>(entry.getKey(), entry.getValue()));
		Collections.sort(entities, new Comparator<Pair<Entity, Integer>>() {
			@Override
			public int compare(Pair<Entity, Integer> l, Pair<Entity, Integer> r) {
				return l.getRight().compareTo(r.getRight());
			}
		});

		// Get features for just the first num_entities_to_consider of them
		for(int i = 0; i < this.num_entities_to_consider && i < entities.size(); i++) {
			Entity e2 = entities.get(i).getLeft();
			Pair<Entity, Entity> pair = KbFeatures.createEntityPair(e, e2);
			// Features from every chosen pair are pooled into one list, duplicates included.
			features.addAll(this.kb_features.getFeatures(pair));
		}

		return features;
	}
}
