/*
 * Adapts a Predicate for pattern-centred processing: candidates and beliefs resolve to its
 * candidate, promoted and negative patterns, while references resolve to its instances.
 */
package edu.cmu.ml.rtw.cbl.datamodel;

import java.util.Map;

public class CandidatePatternManager extends CandidateManager {
  @Override
  public Map<String, ? extends Candidate> getCandidates(Predicate p) {
    return p.getCandidatePatterns();
  }

  @Override
  public Map<String, ? extends Candidate> getBeliefs(Predicate p) {
    return p.getPatterns();
  }

  @Override
  public Map<String, ? extends Candidate> getNegativeBeliefs(Predicate p) {
    return p.getNegativePatterns();
  }

  /**
   * Instances serve as references here, the reverse of CandidateInstanceManager.
   */
  @Override
  public Map<String, ? extends Candidate> getReferences(Predicate p) {
    return p.getInstances();
  }

  @Override
  public Map<String, ? extends Candidate> getNegativeReferences(Predicate p) {
    return p.getNegativeInstances();
  }
}
