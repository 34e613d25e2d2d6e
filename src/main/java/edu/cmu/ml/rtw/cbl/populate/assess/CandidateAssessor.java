package edu.cmu.ml.rtw.cbl.populate.assess;

import edu.cmu.ml.rtw.cbl.datamodel.Candidate;
import edu.cmu.ml.rtw.cbl.datamodel.Predicate;

/**
 * Assesses a candidate by adding features to it, and the feature named by getLabelFeatureName
 * decides whether the candidate is used.
 */
public interface CandidateAssessor {
  /* Assess the candidate for the predicate.  Adds a feature to the candidate. */
  public abstract void assess(Candidate cand, Predicate p);

  /* The feature name for the predictive label generated when the predictor assesses a candidate
   * Used for looking up the feature value to decide whether to use the candidate or not */
  public abstract String getLabelFeatureName();
}
