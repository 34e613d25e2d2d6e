package edu.cmu.ml.rtw.cbl.datamodel;

import java.util.Map;

/**
 * Lets one piece of code work on either instances or patterns by choosing which of a predicate's
 * maps plays each role.
 */
public abstract class CandidateManager {
  public abstract Map<String, ? extends Candidate> getCandidates(Predicate p);
  public abstract Map<String, ? extends Candidate> getBeliefs(Predicate p);
  public abstract Map<String, ? extends Candidate> getNegativeBeliefs(Predicate p);
  /**
   * When considering instances, a pattern is the reference...
   * When considering patterns, an instance is the reference.
   */
  public abstract Map<String, ? extends Candidate> getReferences(Predicate p);
  public abstract Map<String, ? extends Candidate> getNegativeReferences(Predicate p);
}
