/*
 * Scores a predicted entity assignment against gold coreference in two ways and logs the results.
 * computeCorefAccuracy checks whether both mentions in each gold referring/antecedent pair got the
 * same predicted entity. computeB3 builds a gold and a predicted CorefPartition for each document
 * and averages per-mention precision and recall over the whole corpus, using getIntersectionSize
 * for the overlap. evaluate runs both in that order and returns 0, so the results appear only in
 * the log.
 */
package edu.cmu.ml.rtw.users.matt.entityresolution.evaluation;

import edu.cmu.ml.rtw.users.matt.entityresolution.mention.CorefMentions;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.CorefPartition;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.Corpus;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.Dictionary;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.Entity;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.EntityAssignment;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.Mention;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.MentionSet;
import edu.cmu.ml.rtw.users.matt.util.Logger;

import java.util.Collection;
import java.util.List;

// Methods for coreference evaluation
public class CoreferenceEvaluator extends Evaluator {

	/**
	 * Handed to the predicted CorefPartition in computeB3; the two-argument constructor leaves it
	 * null.
	 */
	private Entity null_entity;
	
	public CoreferenceEvaluator(String output_dir, Dictionary dict, 
											Entity null_entity) {
		super(output_dir, dict);
		this.null_entity = null_entity;
	}
	
	@Override
	public double evaluate(EntityAssignment assignment, 
													Corpus corpus, int iteration) {
		computeCorefAccuracy(assignment, corpus);
		computeB3(assignment, corpus);
		
		return 0;
	}
	
	public CoreferenceEvaluator(String output_dir, Dictionary dict) {
		super(output_dir, dict);
	}
	
	// Simple coreference accuracy metric: Given a pair of mentions, do we have
	// the same label for the two mentions?
	public void computeCorefAccuracy(EntityAssignment assignment, 
																		Corpus corpus) {
		// To get accuracy
		int num_seen = 0;
		int num_correct = 0;
		
		for (MentionSet doc : corpus.getDocuments()) {
			List<Entity> labels = assignment.getLabels(doc);
			for (CorefMentions rel : doc.getCorefMentions()) {
				Mention ref_np = rel.getReferring();
				Mention ante_np = rel.getAntecedent();
				
				num_seen++;
				
				// Labels are looked up by each mention's index within its document. A null label
				// on the referring mention counts as wrong even when the antecedent's label is
				// also null; e.g. 2 agreeing pairs out of 3 logs 0.666... (2/3).
				Entity ref = labels.get(ref_np.getIndex());
				Entity ante = labels.get(ante_np.getIndex());
				
				if (ref != null && ref.equals(ante))
					num_correct++;
			}
		}
		
		double accuracy = (double)num_correct/num_seen;
		Logger.log("Current coref accuracy: " + accuracy +
								" (" + num_correct + "/" + num_seen + ")");
	}
	
	// B^3 coreference evaluation metric.
	public void computeB3(EntityAssignment assignment, Corpus corpus) {
		double average_prec = 0.0;
		double average_rec = 0.0;
		
		int count = 0;
		for (MentionSet doc : corpus.getDocuments()) {
			CorefPartition gold_partition = new CorefPartition(doc);
			CorefPartition pred_partition = 
									new CorefPartition(assignment, doc, null_entity);
			for (Mention m : doc.getMentions()) {
				
				Collection<Mention> gold_part = 
																gold_partition.getPartForMention(m);
				int gold_size = gold_part.size();
				
				Collection<Mention> pred_part =
															pred_partition.getPartForMention(m);
				int pred_size = pred_part.size();
				

				// Per-mention B^3: if mention a's gold part is {a,b,c} and its predicted part is
				// {a,b,d,e}, the overlap is 2, so a adds 2/4 = 0.5 to precision and 2/3 to recall.
				double intersection_size = getIntersectionSize(gold_part, pred_part);

				average_prec += intersection_size/pred_size;
				average_rec += intersection_size/gold_size;
				
				count++;
			}
		}
		
		// Averages run over all mentions in the corpus, not per document, so larger documents
		// weigh more. F1 is the harmonic mean, e.g. precision 0.5 and recall 0.75 give 0.6.
		average_prec /= count;
		average_rec /= count;
		double f1 = (2*average_prec*average_rec)/(average_prec+average_rec);
		
		Logger.log("Current coref b^3 precision: " + average_prec);
		Logger.log("Current coref b^3 recall: " + average_rec);
		Logger.log("Current coref b^3 f1: " + f1);
	}
	
	/**
	 * Swaps the references first so the loop walks the smaller collection and probes the larger
	 * one with contains.
	 */
	private int getIntersectionSize(Collection<Mention> c1,
																	Collection<Mention> c2) {
		if (c1.size() > c2.size()) {
			Collection<Mention> tmp = c1;
			c1 = c2;
			c2 = tmp;
		}
		
		int intersection = 0;
		for (Mention m : c1) {
			if (c2.contains(m))
				intersection++;
		}
		return intersection;
	}
}
