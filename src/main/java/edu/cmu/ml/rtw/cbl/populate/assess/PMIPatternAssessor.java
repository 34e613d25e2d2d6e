/*
 * Supplies a PMI-based assessor with what it scores for one predicate. The predicate's candidate
 * patterns are the candidates. Its promoted instances are the references, plus its negative
 * instances when useNegativeReferences is set. Settings come from the properties file loaded by
 * class name. initializeReferences fills the reference name sets and gives each reference's PMI
 * feature a default value, so the feature is defined before scoring.
 */
package edu.cmu.ml.rtw.cbl.populate.assess;

import edu.cmu.ml.rtw.cbl.datamodel.Candidate;
import edu.cmu.ml.rtw.cbl.datamodel.Instance;
import edu.cmu.ml.rtw.cbl.datamodel.Predicate;
import edu.cmu.ml.rtw.util.Properties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public class PMIPatternAssessor extends PMIAssessor implements TrainableAssessor {

  public PMIPatternAssessor() {
    super();
    // The properties field is assigned by its initializer after super() returns and before this
    // line, so it is already loaded here.
    this.labelThreshold = properties.getPropertyDoubleValue("labelThreshold");
  }
  
  private static Logger log = Logger.getLogger(PMIPatternAssessor.class);
  private Properties properties = Properties.loadFromClassName(PMIPatternAssessor.class.getName());
  
  private boolean smoothHitCounts = properties.getPropertyBooleanValue("smoothHitCounts");
  private boolean useNegativeReferences = properties.getPropertyBooleanValue("useNegativeReferences");
  
  protected Collection<? extends Candidate> getCandidates(Predicate p) {
    return p.getCandidatePatterns().values();
  }

  protected Collection<? extends Candidate> getReferences(Predicate p) {
    // A new list is built on each call, so adding to or removing from it leaves the predicate's
    // maps unchanged.
    Collection<Instance> references = new ArrayList<Instance>();
    references.addAll(p.getInstances().values());
    if (useNegativeReferences) {
      references.addAll(p.getNegativeInstances().values());
    }
    return references;
  }

  protected void setMinHitCount(Predicate p, long minCnt) {
    // The minimum is stored on the predicate only when smoothing is on; otherwise the call only
    // skips it.
    if (smoothHitCounts) {
      log.debug("  Minimum pattern hitcount for " + p + ": " + minCnt);
      p.setMinPatternHitCount(minCnt);
    }
  }

  protected void initializeReferences(Predicate p) {
    Properties classifierBasedAssessorProperties = Properties.loadProperties("edu.cmu.ml.rtw.cbl.populate.assess.ClassifierBasedAssessor.properties");
    int featuresParam = classifierBasedAssessorProperties.getPropertyIntegerValue("features");
    Collection<? extends Candidate> references = getReferences(p);
    referenceNames = new TreeSet<String>();
    for (Candidate ref : references) {
      referenceNames.add(ref.getName());
    }
    negativeReferenceNames = new TreeSet<String>();
    // Negative instance names are collected only when the classifier-based assessor's features
    // setting equals 1, whatever useNegativeReferences says.
    if (featuresParam == 1) {
      Map<String,Instance> negativeInstances = p.getNegativeInstances();
      for (Instance instance : negativeInstances.values()) {
        negativeReferenceNames.add(instance.getName());
      }
    }
    // Set default PMI values for references so that they are defined.
    for (String rn : referenceNames) {
      String featureName = "REF_PMI:" + rn;
      // Existing defaults win: for a reference named "pittsburgh", the key "REF_PMI:pittsburgh" is
      // set to -1000.0 only if the map has no entry for it yet.
      if (!p.getPatternFeatureDefaultValues().containsKey(featureName)) {
        p.getPatternFeatureDefaultValues().put(featureName, -1000.0);
      }
    }
    for (String rn : negativeReferenceNames) {
      String featureName = "REF_PMI:" + rn;
      if (!p.getPatternFeatureDefaultValues().containsKey(featureName)) {
        p.getPatternFeatureDefaultValues().put(featureName, -1000.0);
      }
    }
  }
}
