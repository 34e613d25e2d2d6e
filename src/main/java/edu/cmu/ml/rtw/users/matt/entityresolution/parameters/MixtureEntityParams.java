/*
 * Keeps one entity's own feature counts plus a reference to a separate category prior, and answers
 * probabilities from the sum of both count sets. Pseudocounts spread evenly over the vocabulary
 * smooth the sums, so a value seen nowhere still gets a nonzero share.
 */
package edu.cmu.ml.rtw.users.matt.entityresolution.parameters;

import edu.cmu.ml.rtw.users.matt.entityresolution.mention.Dictionary;

public class MixtureEntityParams extends EntityParams {

	/**
	 * Read on every query rather than merged in, so later changes to the prior's counts show up in
	 * this entity's probabilities.
	 */
	private EntityParams category_prior;
	
	public MixtureEntityParams(Dictionary dict, EntityParams params, EntityParams category_prior) {
		super(dict);
		this.category_prior = category_prior;
		this.incrementFromParams(params);
	}
	
	@Override
	public double getFeatureProb(int feature) {
		// Example with counts 3 here and 1 in the prior, totals 10 and 6, and 2 pseudocounts over
		// 4 features: (3+1+0.5)/(16+2) = 0.25.
		double feature_count = getCount(feature) + category_prior.getCount(feature);
		double total_count = getTotalCount() + category_prior.getTotalCount();
		feature_count += feature_pseudocounts / feature_vocab_size;
		total_count += feature_pseudocounts;
		return (feature_count / total_count);
	}
	
	/**
	 * The probability of the value given entity and feature.
	 */
	@Override
	public double getValueProb(int feature, int value) {
		double value_count = getCount(feature, value) + category_prior.getCount(feature, value);
		double feature_count = getCount(feature) + category_prior.getCount(feature);
		// The proper-head feature uses its own pseudocount, so its smoothing strength can differ
		// from every other feature's.
		if (feature == proper_head_index) {
			value_count += proper_head_value_pseudocounts / vocab_size;
			feature_count += proper_head_value_pseudocounts;
		}
		else {
			value_count += value_pseudocounts / vocab_size;
			feature_count += value_pseudocounts;
		}
		return value_count / feature_count;
	}
}
