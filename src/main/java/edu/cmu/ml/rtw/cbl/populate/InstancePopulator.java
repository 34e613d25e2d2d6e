/*
 * Supplies the instance-side hooks for the shared Populator steps. Candidates, rankings and
 * beliefs are the predicate's instances, and the references that filter counts against are the
 * predicate's promoted patterns, with its negative patterns as negative references. Assessment
 * uses the predicate's instance assessor and then deletes it. Promotion is not supported here, so
 * filter, trainAssessor and assess are the steps that work for this populator.
 */
package edu.cmu.ml.rtw.cbl.populate;

import edu.cmu.ml.rtw.cbl.datamodel.Candidate;
import edu.cmu.ml.rtw.cbl.datamodel.Category;
import edu.cmu.ml.rtw.cbl.datamodel.CategoryInstance;
import edu.cmu.ml.rtw.cbl.datamodel.Instance;
import edu.cmu.ml.rtw.cbl.datamodel.Predicate;
import edu.cmu.ml.rtw.cbl.datamodel.Relation;
import edu.cmu.ml.rtw.cbl.datamodel.RelationInstance;
import edu.cmu.ml.rtw.cbl.populate.assess.CandidateAssessor;
import edu.cmu.ml.rtw.util.Properties;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class InstancePopulator extends Populator {

  private static Logger log = Logger.getLogger(InstancePopulator.class);

  private static Properties properties =
      Properties.loadFromClassName(InstancePopulator.class.getName());

  /**
   * requiredReferenceCnt comes from the properties loaded under this class's name;
   * Populator.filter applies that threshold only to candidates that are Pattern objects.
   */
  public InstancePopulator() {
    this.candidateType = Instance.class;
    this.requiredReferenceCount = properties.getPropertyIntegerValue("requiredReferenceCnt");
    this.populatingPatterns = false;
  }

  /**
   * Builds a CategoryInstance or a RelationInstance to match the predicate's type and registers it
   * on the predicate; a relation candidate name must contain " || ". For any other kind of
   * predicate, nothing is created or registered and null is returned.
   */
  @Override
  protected Candidate addCandidate(String candName, Predicate p) {
    if (p instanceof Category) {
      CategoryInstance candInst = new CategoryInstance(candName, (Category) p);
      p.addCandidateInstance(candInst);
      return candInst;
    } else if (p instanceof Relation) {
      RelationInstance candInst = new RelationInstance(candName, (Relation) p);
      p.addCandidateInstance(candInst);
      return candInst;
    } else {
      return null;
    }
  }

  @Override
  protected Map<String, ? extends Candidate> getCandidates(Predicate p) {
    return p.getCandidateInstances();
  }

  @Override
  protected List<? extends Candidate> getRankedCandidates(Predicate p) {
    return p.getRankedCandidateInstances();
  }

  @Override
  protected Map<String, ? extends Candidate> getBeliefs(Predicate p) {
    return p.getInstances();
  }

  @Override
  protected Collection<? extends Candidate> getReferences(Predicate p) {
    return p.getPatterns().values();
  }

  @Override
  protected Collection<? extends Candidate> getNegativeReferences(Predicate p) {
    return p.getNegativePatterns().values();
  }

  @Override
  protected CandidateAssessor getAssessor(Predicate p) {
    return p.getInstanceAssessor();
  }

  @Override
  protected void deleteAssessor(Predicate p) {
    p.deleteInstanceAssessor();
  }

  @Override
  protected String getLabelFeatureName(Predicate p) {
    return p.getInstanceAssessor().getLabelFeatureName();
  }

  @Override
  protected String getPromotionFeatureName(Predicate p) {
    return p.getCandidateInstancePromotionAttribute();
  }

  /**
   * This should never be called since candidate instance promotion is handled by MBL, NOT CBL.
   *
   * @return Nothing
   */
  @Override
  protected List<Candidate> promoteCandidates(Predicate p, int iteration) {
    // Populator.promote calls this first, so calling promote on an InstancePopulator always ends
    // in this exception before any attribute is set.
    throw new RuntimeException("This should not be called.  Candidate instance promotion is "
        + "handled by MBL.");
  }
}
