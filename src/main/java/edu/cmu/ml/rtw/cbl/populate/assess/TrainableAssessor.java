package edu.cmu.ml.rtw.cbl.populate.assess;

import edu.cmu.ml.rtw.cbl.datamodel.Predicate;

/**
 * Implemented by assessors that can be fit to the data of a single predicate.
 */
public interface TrainableAssessor {
  /**
   * Train the current assessor on the data associated with the specified predicate.
   */
  public void train(Predicate p);
}
