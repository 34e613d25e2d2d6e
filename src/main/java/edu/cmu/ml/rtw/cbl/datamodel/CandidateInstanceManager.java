/*
 * Adapts a Predicate for instance-centred processing: candidates and beliefs resolve to its
 * candidate, promoted and negative instances, while references resolve to its patterns.
 */
package edu.cmu.ml.rtw.cbl.datamodel;

import java.util.Map;

public class CandidateInstanceManager extends CandidateManager {
  @Override
  public Map<String, ? extends Candidate> getCandidates(Predicate p) {
    return p.getCandidateInstances();
  }

  @Override
  public Map<String, ? extends Candidate> getBeliefs(Predicate p) {
    return p.getInstances();
  }

  @Override
  public Map<String, ? extends Candidate> getNegativeBeliefs(Predicate p) {
    return p.getNegativeInstances();
  }

  /**
   * Patterns serve as references here; CandidatePatternManager swaps these roles for the same
   * calls.
   */
  @Override
  public Map<String, ? extends Candidate> getReferences(Predicate p) {
    return p.getPatterns();
  }

  @Override
  public Map<String, ? extends Candidate> getNegativeReferences(Predicate p) {
    return p.getNegativePatterns();
  }
}
