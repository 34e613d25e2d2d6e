/*
 * Measures how often mentions with a gold known referent were assigned exactly that entity,
 * overall and split into proper nouns, pronouns and common nouns, and logs the counts. evaluate
 * delegates to checkKnownReferentAccuracy, which also counts how many of all mentions were given
 * the null entity.
 */
package edu.cmu.ml.rtw.users.matt.entityresolution.evaluation;

import edu.cmu.ml.rtw.users.matt.entityresolution.mention.Corpus;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.Dictionary;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.Entity;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.EntityAssignment;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.Mention;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.MentionSet;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.NpToEntityMapping;
import edu.cmu.ml.rtw.users.matt.util.Logger;

import java.util.List;

public class KnownReferentEvaluator extends Evaluator {

	private NpToEntityMapping np_mapping;
	private Entity null_entity;
	
	public KnownReferentEvaluator(String output_dir, Dictionary dict, 
						NpToEntityMapping np_mapping, Entity null_entity) {
		super(output_dir, dict);
		this.np_mapping = np_mapping;
		this.null_entity = null_entity;
	}

	@Override
	public double evaluate(EntityAssignment assignment, 
													Corpus corpus, int iteration) {
		return checkKnownReferentAccuracy(assignment, corpus, iteration);
	}
	
	// Simple known referent accuracy metric: What fraction of mentions with a known
	// referent in the ground truth have been labeled with the correct known referent?
	public double checkKnownReferentAccuracy(EntityAssignment assignment, 
																Corpus corpus, int iteration) {
		Logger.log("Evaluating Known Referent Accuracy at iteration " + iteration);
		
		// The null-entity count covers every mention; all the other counters cover only mentions
		// that have a known referent.
		int num_null_entity = 0;
		int total_mentions = 0;
		int num_correct = 0;
		int num_labeled = 0;

		int num_proper_correct = 0;
		int total_proper = 0;
		int num_common_correct = 0;
		int total_common = 0;
		int num_pronoun_correct = 0;
		int total_pronoun = 0;
		for (MentionSet doc : corpus.getDocuments()) {
			int i = 0;
			List<Entity> labels = assignment.getLabels(doc);
			
			for (Mention m : doc.getMentions()) {
				

				total_mentions++;
				// Labels are indexed by the mention's own index; the label must be non-null
				// because equals is called on it.
				Entity ref = labels.get(m.getIndex());
				if (ref.equals(null_entity)) {
					num_null_entity++;
				}
				
				i++;
				
				if (m.getKnownReferent() == null)
					continue;
				
				num_labeled++;
				
				// Proper is tested before pronoun, so a mention flagged as both counts as proper;
				// every other labeled mention counts as common.
				if (m.isProper())
					total_proper++;
				else if (m.isPronoun())
					total_pronoun++;
				else
					total_common++;
				
				np_mapping.getPossibleEntities(m);
				// An assignment to null_entity never counts as correct, even when the known
				// referent is that same entity.
				if (!ref.equals(null_entity) && ref.equals(m.getKnownReferent())){
					num_correct++;
					if (m.isProper())
						num_proper_correct++;
					else if (m.isPronoun())
						num_pronoun_correct++;
					else
						num_common_correct++;
				}
			}
		}

		// With no known referents at all, the method returns here, before any ratio is computed or
		// logged.
		if (num_labeled == 0) {
			Logger.log("No referent labels");
			return 0.0;
		}
		
		Logger.log("Number of null entity references: " + num_null_entity + 
								" (out of " + total_mentions + ")");
		
		double accuracy = (double)num_correct/num_labeled;
		Logger.log("Known referent accuracy (total): " + accuracy +
								" (" + num_correct + "/" + num_labeled + ")");
		
		// These are double divisions, so a category with no labeled mentions logs NaN instead of
		// throwing; e.g. 0 correct out of 0 proper logs NaN (0/0).
		accuracy = (double)num_proper_correct/total_proper;
		Logger.log("Known referent accuracy (proper nouns): " + accuracy +
								" (" + num_proper_correct + "/" + total_proper + ")");
		
		accuracy = (double)num_common_correct/total_common;
		Logger.log("Known referent accuracy (common nouns): " + accuracy +
								" (" + num_common_correct + "/" + total_common + ")");
		
		accuracy = (double)num_pronoun_correct/total_pronoun;
		Logger.log("Known referent accuracy (pronouns): " + accuracy +
								" (" + num_pronoun_correct + "/" + total_pronoun + ")");
		
		return 0;
	}
}
