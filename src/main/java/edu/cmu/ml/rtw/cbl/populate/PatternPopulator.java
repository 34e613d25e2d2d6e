/*
 * Supplies the pattern-side hooks for the shared Populator steps. Candidates, rankings and beliefs
 * are the predicate's patterns, and the references that filter counts co-occurrences against are
 * the predicate's believed instances, with its negative instances as negative references.
 * Assessment goes through the predicate's pattern assessor, and the predicate itself decides
 * promotion.
 */
package edu.cmu.ml.rtw.cbl.populate;

import edu.cmu.ml.rtw.cbl.datamodel.Candidate;
import edu.cmu.ml.rtw.cbl.datamodel.Pattern;
import edu.cmu.ml.rtw.cbl.datamodel.Predicate;
import edu.cmu.ml.rtw.cbl.populate.assess.CandidateAssessor;
import edu.cmu.ml.rtw.util.Properties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class PatternPopulator extends Populator {

  private static Logger log = Logger.getLogger(PatternPopulator.class);

  private static Properties properties = Properties.loadFromClassName(PatternPopulator.class.getName());

  /**
   * Reads its own requiredReferenceCnt; filter uses it as the minimum number of distinct believed
   * instances each candidate pattern must co-occur with.
   */
  public PatternPopulator() {
    this.candidateType = Pattern.class;
    this.requiredReferenceCount = properties.getPropertyIntegerValue("requiredReferenceCnt");
    this.populatingPatterns = true;
  }

  /**
   * Every name yields a new Pattern registered on the predicate, whatever the predicate's type.
   */
  @Override
  protected Candidate addCandidate(String candName, Predicate p) {
    Pattern candPatt = new Pattern(candName, p);
    p.addCandidatePattern(candPatt);
    return candPatt;
  }

  @Override
  protected Map<String, ? extends Candidate> getCandidates(Predicate p) {
    return p.getCandidatePatterns();
  }

  @Override
  protected List<? extends Candidate> getRankedCandidates(Predicate p) {
    return p.getRankedCandidatePatterns();
  }

  @Override
  protected Map<String, ? extends Candidate> getBeliefs(Predicate p) {
    return p.getPatterns();
  }

  @Override
  protected Collection<? extends Candidate> getReferences(Predicate p) {
    return p.getInstances().values();
  }

  @Override
  protected Collection<? extends Candidate> getNegativeReferences(Predicate p) {
    return p.getNegativeInstances().values();
  }

  @Override
  protected CandidateAssessor getAssessor(Predicate p) {
    return p.getPatternAssessor();
  }

  @Override
  protected void deleteAssessor(Predicate p) {
    p.deletePatternAssessor();
  }

  @Override
  protected String getLabelFeatureName(Predicate p) {
    return p.getPatternAssessor().getLabelFeatureName();
  }

  @Override
  protected String getPromotionFeatureName(Predicate p) {
    return p.getCandidatePatternPromotionAttribute();
  }

  /**
   * The predicate chooses which candidate patterns to promote; Populator.promote then tags the
   * returned list with the iteration number.
   */
  @Override
  protected List<Candidate> promoteCandidates(Predicate p, int iteration) {
    List<Candidate> promotedPatts = p.promoteCandidatePatterns();
    log.info("Promoted " + promotedPatts.size() + " candidate patterns of " + p);
    List<String> names = new ArrayList<>();
    for (Candidate c : promotedPatts)
      names.add(c.getName() + "\t" + String.valueOf(iteration));
    return promotedPatts;
  }
}
