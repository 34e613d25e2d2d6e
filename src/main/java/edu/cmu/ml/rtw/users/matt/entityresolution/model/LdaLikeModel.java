package edu.cmu.ml.rtw.users.matt.entityresolution.model;

import edu.cmu.ml.rtw.users.matt.entityresolution.mention.Entity;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.Mention;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.MentionSet;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.MultinomialFeature;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.NpToEntityMapping;
import edu.cmu.ml.rtw.users.matt.entityresolution.parameters.SemanticParameters;
import edu.cmu.ml.rtw.users.matt.entityresolution.util.LogMath;
import edu.cmu.ml.rtw.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * A simple model where each mention is assigned a referent by sampling from
 * the null entity, the recently seen entities, and the candidate entities that
 * the noun phrase mapping gives for the mention, weighted by the joint
 * probability of the entity and the mention's semantic features.
 *
 */
public class LdaLikeModel extends Model {

	/**
	 * Counts are updated in place while sampling, so the caller's parameters change with every
	 * labeled document.
	 */
	private SemanticParameters params;

	private Random random;

	private int num_prev_entities;

	private ArrayList<Entity> seen_entities;
	private HashSet<Entity> unallowed_entities;


	// Create them here to avoid recreating objects every sample
	private ArrayList<Entity> current_entities;
	private ArrayList<Double> current_probs;

	private ArrayList<Entity> nell_entities;
	private ArrayList<Double> nell_probs;

	private ArrayList<Entity> entities;
	private ArrayList<Double> probs;

	public LdaLikeModel(SemanticParameters initial_params, Entity null_entity, NpToEntityMapping np_mapping) {
		super(null_entity, np_mapping);
		this.params = initial_params;

		this.random = new Random();

		// By default only the 20 most recent non-null referents are offered as local candidates.
		this.num_prev_entities = 20;
		this.seen_entities = new ArrayList<Entity>();
		this.unallowed_entities = new HashSet<Entity>();

		this.current_entities = new ArrayList<Entity>();
		this.current_probs = new ArrayList<Double>();
		this.nell_entities = new ArrayList<Entity>();
		this.nell_probs = new ArrayList<Double>();
		this.entities = new ArrayList<Entity>();
		this.probs = new ArrayList<Double>();
	}

	/**
	 * 0 turns the recent-entity list off and -1 leaves it unbounded; any other value caps its
	 * length.
	 */
	public void setNumPrevEntities(int num) {
		this.num_prev_entities = num;
	}

	public SemanticParameters getSemanticParameters() {
		return this.params;
	}

	/**
	 * Runs MCMC sampling for a single document, and returns the list of Entity objects
	 */
	@Override
	public List<Entity> inferDocumentEntities(MentionSet doc) {
		// Recency starts over for each document, so no entity carries over from the previous one.
		this.seen_entities.clear();

		List<Entity> labels = new ArrayList<Entity>();
		int m_index = 0;
		for(Mention m : doc.getMentions()) {
			m_index++;
			Entity current_referent = m_index < labels.size() ? labels.get(m_index) : null;

			Collection<MultinomialFeature> features = m.getSemFeatures();
			// Remove current label, if there is one
			if(current_referent != null) {
				this.params.decrementFeatureSet(current_referent, features);
			}

			// 1) Create entity set for this mention
			this.current_entities.clear();
			this.current_entities.add(this.null_entity);
			this.current_entities.addAll(this.seen_entities);
			// Entities in unallowed_entities are kept out of both the local and the mapped
			// candidate lists.
			this.current_entities.removeAll(this.unallowed_entities); 
			this.current_probs.clear();

			// 2) Compute unnormalized joints for them
			for(Entity entity : this.current_entities) {
				double prob = this.params.getLogJointProb(entity, features); 
				this.current_probs.add(prob);
			}

			this.nell_entities.clear();
			// 3) Get Nell entities
			if(!m.isPronoun()) {
				for(Entity entity : this.np_mapping.getPossibleEntities(m)) {
					// Ignore if it's one of the local entities we're already sampling
					if(this.seen_entities.contains(entity) || this.unallowed_entities.contains(entity))
						continue;

					this.nell_entities.add(entity);
				}
			}

			this.nell_probs.clear();
			// 4) Compute unnormalized joints for them
			for(Entity entity : this.nell_entities) {
				double prob = this.params.getLogJointProb(entity, features); 
				this.nell_probs.add(prob);
			}

			this.entities.clear();
			// 5) Create new probs array, and sample from it to set referent
			this.entities.addAll(this.current_entities);
			this.entities.addAll(this.nell_entities);
			this.probs.clear();
			this.probs.addAll(this.current_probs);
			this.probs.addAll(this.nell_probs);
			// The inverse-CDF loop below reads probs as ordinary probabilities summing to one, so
			// this call must leave them in that form.
			LogMath.normalizeLogProbs(this.probs);

			// Example: probs [0.2, 0.5, 0.3] with p = 0.6 gives p = 0.4 after index 0 and -0.1
			// after index 1, so index 1 is sampled.
			double p = this.random.nextDouble();
			int i = -1;
			while(p > 0) {
				i++;
				p -= this.probs.get(i);
			}

			Entity sampled = this.entities.get(i);
			labels.add(sampled);

			// Update 'seen' list based on the new referent
			if(!sampled.equals(this.null_entity) && this.num_prev_entities != 0) {
				if(this.num_prev_entities != -1) {
					// Trims the oldest entries so that after the add the list holds at most
					// num_prev_entities. Example: at 20 with a cap of 20, one is removed and then
					// one added.
					while(this.seen_entities.size() > this.num_prev_entities-1) {
						this.seen_entities.remove(0);
					}
				}
				this.seen_entities.add(sampled);
			}

			// Counts are added back right after sampling, so later mentions in this document
			// already see this assignment.
			this.params.incrementFeatureSet(sampled, features);
		}

		return labels;
	}

	/**
	 * Returns just the most likely referent, and its probability, for each mention
	 */
	public Map<Mention, Pair<Entity, Double>> predictReferents(MentionSet doc) {
		Map<Mention, Pair<Entity, Double>> results = new HashMap<Mention, Pair<Entity, Double>>();

		// Local state, so this method leaves the instance buffers and the parameter counts
		// untouched.
		ArrayList<Entity> seen_entities = new ArrayList<Entity>();
		HashSet<Entity> unallowed_entities = new HashSet<Entity>();

		ArrayList<Entity> current_entities = new ArrayList<Entity>();
		ArrayList<Double> current_probs = new ArrayList<Double>();

		ArrayList<Entity> nell_entities = new ArrayList<Entity>();
		ArrayList<Double> nell_probs = new ArrayList<Double>();

		ArrayList<Entity> entities = new ArrayList<Entity>();
		ArrayList<Double> probs = new ArrayList<Double>();

		for(Mention m : doc.getMentions()) {

			Collection<MultinomialFeature> features = m.getSemFeatures();

			// 1) Create entity set for this mention
			current_entities.clear();
			current_entities.add(this.null_entity);
			current_entities.addAll(seen_entities);
			current_entities.removeAll(unallowed_entities); 
			current_probs.clear();

			// 2) Compute unnormalized joints for them
			for(Entity entity : current_entities) {
				double prob = this.params.getLogJointProb(entity, features); 
				current_probs.add(prob);
			}

			nell_entities.clear();
			// 3) Get Nell entities
			if(!m.isPronoun()) {
				for(Entity entity : this.np_mapping.getPossibleEntities(m)) {
					// Ignore if it's one of the local entities we're already considering
					if(seen_entities.contains(entity) || unallowed_entities.contains(entity))
						continue;

					nell_entities.add(entity);
				}
			}

			nell_probs.clear();
			// 4) Compute unnormalized joints for them
			for(Entity entity : nell_entities) {
				double prob = this.params.getLogJointProb(entity, features); 
				nell_probs.add(prob);
			}

			entities.clear();
			// 5) Create new probs array, and pick the most likely referent from it
			entities.addAll(current_entities);
			entities.addAll(nell_entities);
			probs.clear();
			probs.addAll(current_probs);
			probs.addAll(nell_probs);
			LogMath.normalizeLogProbs(probs);

			// Normalized probabilities are at least 0, so the first candidate always beats -1.
			// Ties keep the earlier entry, which favors the null entity.
			double best_prob = -1;
			Entity best_mention = null;
			for(int i = 0; i < probs.size(); i++) {
				double p = probs.get(i);
				if(p > best_prob) {
					best_prob = p;
					best_mention = entities.get(i);
				}
			}

			results.put(m, new Pair<Entity, Double>(best_mention, best_prob));

			// The argmax stands in for a sample, so the recent list evolves deterministically.
			Entity sampled = best_mention;

			// Update 'seen' list based on the new referent
			if(!sampled.equals(this.null_entity) && this.num_prev_entities != 0) {
				if(this.num_prev_entities != -1) {
					while(seen_entities.size() > this.num_prev_entities-1) {
						seen_entities.remove(0);
					}
				}
				seen_entities.add(sampled);
			}
		}

		return results;
	}
}
