/*
 * Declares training of an assessor from explicit sets of positive and negative candidates.
 */
package edu.cmu.ml.rtw.cbl.populate.assess;

import edu.cmu.ml.rtw.cbl.datamodel.Candidate;
import edu.cmu.ml.rtw.cbl.datamodel.Predicate;

import java.util.Collection;

public interface ExampleBasedTrainableAssessor extends TrainableAssessor {
  /**
   * The classifier assessor passes sets with the held-out fold removed.
   */
  public void train(Predicate p, Collection<? extends Candidate> positiveCandidates, 
      Collection<? extends Candidate> negativeCandidates);
  
}
