/*
 * Scores relation-extraction predictions against truth values. It keeps one precision/recall tally
 * across all assertions and one per assertion, drawn from the set given at construction. Each
 * accumulateLoss call takes one sentence-set prediction and ranks each assertion by the best score
 * any of its sentences extracted it with. It then feeds the predicted and actual truth values into
 * both tallies. The getters return the accumulator fields themselves, so they reflect every call
 * made so far.
 */
package edu.cmu.ml.rtw.users.jayantk;

import com.google.common.collect.Maps;
import com.jayantkrish.jklol.evaluation.LossFunctions;
import com.jayantkrish.jklol.util.DefaultHashMap;

import edu.cmu.ml.rtw.users.jayantk.kb.FastKb;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Evaluation function for relation extraction models.  This
 * function accumulates precision and recall over all assertions
 * together, and separately for each assertion.
 * 
 * The score used for an assertion is the highest score of any
 * extraction that predicted that assertion.
 */
public class MacroAccuracy {
  
  /**
   * Counts assertions predicted true, but only for assertions in the tracked set.
   */
  private int numPredictedPositive;
  private LossFunctions.PrecisionRecall<Void> aggregatePrecision;
  /**
   * Keys are fixed in the constructor and accumulateLoss never adds any, so assertions outside the
   * initial set are skipped entirely.
   */
  private Map<Assertion, LossFunctions.PrecisionRecall<Void>> assertionPrecisions;
  
  private FastKb kb;
  /**
   * When true, actual truth values are computed against the knowledge base with perfect
   * disambiguation instead of taken from the prediction's own labels.
   */
  private boolean usePerfectDisambiguation;
  
  public MacroAccuracy(Set<Assertion> allAssertions, FastKb kb, boolean usePerfectDisambiguation) {
    this.numPredictedPositive = 0;
    this.aggregatePrecision = LossFunctions.newPrecisionRecall();
    this.assertionPrecisions = Maps.newHashMap();
    
    this.kb = kb;
    this.usePerfectDisambiguation = usePerfectDisambiguation;
    
    for (Assertion assertion : allAssertions) {
      assertionPrecisions.put(assertion, LossFunctions.newPrecisionRecall());
    }
  }
  
  public void accumulateLoss(TrainRelationExtractor.SentenceSetPrediction prediction) {
    List<Assertion> assertions = prediction.getAssertions();
    boolean [] actualTruthValues = null;
    boolean [] predictedTruthValues = prediction.getPredictedTruthValues();
    if (usePerfectDisambiguation) {
      actualTruthValues = prediction.getActualTruthValuesPerfectDisambiguation(kb);
    } else {
      actualTruthValues = prediction.getActualTruthValues();
    }
    
    // Find the highest score with which each assertion was extracted.
    DefaultHashMap<Assertion, Double> bestScores = new DefaultHashMap<Assertion, Double>(Double.NEGATIVE_INFINITY);
    // Assertions no sentence extracted keep the negative-infinity default, which ranks them below
    // every extracted one. NO_RELATION is skipped so it never receives a score.
    for (TrainRelationExtractor.SentencePrediction sentencePrediction: prediction.getSentencePredictions()) {
      if (!sentencePrediction.getExtractedAssertion().equals(Assertion.NO_RELATION)) {
        Assertion predictedAssertion = sentencePrediction.getExtractedAssertion();
	double predictedScore = sentencePrediction.getScore();
	double currentScore = bestScores.get(predictedAssertion);
	// This keeps the maximum per assertion; for example, scores 0.4, 0.9 and 0.7 for one assertion
	// leave 0.9.
	if (predictedScore >= currentScore) {
	  bestScores.put(predictedAssertion, predictedScore);
	}
      }
    }
    
    // Both truth-value arrays are read at the same index as the assertions list, so they must be
    // parallel to it.
    for (int i = 0; i < assertions.size(); i++) {
      Assertion assertion = assertions.get(i);
      if (assertionPrecisions.containsKey(assertion)) {
        aggregatePrecision.accumulatePrediction(predictedTruthValues[i], actualTruthValues[i], bestScores.get(assertion));
        assertionPrecisions.get(assertion).accumulatePrediction(predictedTruthValues[i], actualTruthValues[i], bestScores.get(assertion));
        if (predictedTruthValues[i]) {
          numPredictedPositive++;
        }
      }
    }
  }
  
  public LossFunctions.PrecisionRecall<Void> getAggregatePrecisionRecall() {
    return aggregatePrecision;
  }
  
  public Map<Assertion, LossFunctions.PrecisionRecall<Void>> getAssertionPredictions() {
    return assertionPrecisions;
  }
  
  public int getNumberOfPositivePredictions() {
    return numPredictedPositive;
  }
}
