/*
 * Smooths a concept's feature and value probabilities toward a shared category prior, in the
 * manner of a Dirichlet process. Every count added here is also added to the category prior
 * object, so the prior accumulates the counts of all concepts built on it. An unseen feature or
 * value backs off to the prior's probability, weighted by the alpha over the smoothed total. A
 * seen one uses its own count over that total.
 */
package edu.cmu.ml.rtw.users.matt.entityresolution.parameters;

import edu.cmu.ml.rtw.users.matt.entityresolution.mention.Dictionary;

public class DPEntityParams extends EntityParams {
  /**
   * Receives every increment and decrement made on this object, and answers the back-off queries
   * for unseen features and values.
   */
  private EntityParams category_prior;
  private double feature_alpha = 200.0;
  private double proper_head_alpha = 0.00001;
  private double common_head_alpha = 1;
  private double value_alpha = 20000;

  public DPEntityParams(Dictionary dict, EntityParams params,
                        EntityParams category_prior) {
    super(dict);
    // This must be set before incrementFromParams runs, because that call dispatches to the
    // overridden increment, which writes through to the prior.
    this.category_prior = category_prior;
    this.incrementFromParams(params);
  }

  public void setValueAlpha(double alpha) {
    this.value_alpha = alpha;
  }

  public void increment(int feature, int value, int count) {
    super.increment(feature, value, count);
    // Decrements reach this line too, since decrement passes a negated count to increment. The
    // prior therefore loses the same counts.
    this.category_prior.increment(feature, value, count);
  }

  public double getFeatureProb(int feature) {
    double feature_count = this.getCount(feature);
    double total_count = this.getTotalCount() + feature_alpha;
    // For example, with a total of 800 and alpha 200, an unseen feature gets the prior's
    // probability times 200/1000 = 0.2, and a feature seen 50 times gets 50/1000.
    if (feature_count == 0) {
      double category_prob = this.category_prior.getFeatureProb(feature);
      return category_prob*(feature_alpha / total_count);
    } else {
      return feature_count / total_count;
    }
  }

  public double getValueProb(int feature, int value) {
    double value_count = this.getCount(feature, value);
    // The proper-head alpha is tiny, so an unseen proper head gets almost no mass from the prior.
    // Other features lean on the prior far more.
    double alpha = this.getAlphaForFeature(feature);
    double feature_count = this.getCount(feature) + alpha;
    if (value_count == 0) {
      double category_prob = this.category_prior.getValueProb(
          feature, value);
      return category_prob*(alpha / feature_count);
    } else {
      return value_count / feature_count;
    }
  }

  private double getAlphaForFeature(int feature) {
    if (feature == this.proper_head_index) {
      return this.proper_head_alpha;
    } else if (feature == this.common_head_index) {
      return this.common_head_alpha;
    } else {
      return this.value_alpha;
    }
  }
}
