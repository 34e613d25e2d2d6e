/*
 * Applies PMI assessment to a predicate's candidate instances, using the predicate's patterns as
 * references. Settings come from properties loaded by class name. The 25th-percentile hit count
 * found in training becomes the predicate's minimum instance hit count only when smoothHitCounts
 * is set. initializeReferences also registers REF_PMI instance feature defaults, so the
 * classifier's feature vectors have a value to fall back on.
 */
package edu.cmu.ml.rtw.cbl.populate.assess;

import edu.cmu.ml.rtw.cbl.datamodel.Candidate;
import edu.cmu.ml.rtw.cbl.datamodel.Pattern;
import edu.cmu.ml.rtw.cbl.datamodel.Predicate;
import edu.cmu.ml.rtw.util.Properties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public class PMIInstanceAssessor extends PMIAssessor implements TrainableAssessor 
{
  private static Logger log = Logger.getLogger(PMIInstanceAssessor.class);
	
	/**
	 * The field initializer runs before the constructor body, so the properties are already loaded
	 * when the constructor reads them.
	 */
	private Properties properties = 
			Properties.loadFromClassName(PMIInstanceAssessor.class.getName());
	private boolean smoothHitCounts;
	private boolean useNegativeReferences;

	public PMIInstanceAssessor() 
	{
		smoothHitCounts = properties.getPropertyBooleanValue("smoothHitCounts");
		useNegativeReferences = 
				properties.getPropertyBooleanValue("useNegativeReferences");
		this.labelThreshold = properties.getPropertyDoubleValue("labelThreshold");
	}
	
	@Override
	protected void addOtherPMIAssessments(Candidate assessee, Predicate p) {
	}

  @Override
  protected Collection<? extends Candidate> getCandidates(Predicate p) {
    return p.getCandidateInstances().values();
  }

  @Override
  protected Collection<? extends Candidate> getReferences(Predicate p) {
    Collection<Pattern> references = new ArrayList<Pattern>();
    references.addAll(p.getPatterns().values());
    // When this flag is set, negative patterns become references too, so their co-occurrence
    // counts add to ALL_REFS_PMI.
    if (useNegativeReferences)
        references.addAll(p.getNegativePatterns().values());
    return references;
  }

  @Override
  protected void setMinHitCount(Predicate p, long minCnt) {
    if (smoothHitCounts) {
        log.debug("  Minimum instance hitcount for " + p + ": " + minCnt);
        p.setMinInstanceHitCount(minCnt);
    }
  }

  @Override
  protected void initializeReferences(Predicate p) {
		// The "features" setting is read from the classifier assessor's shared properties file,
		// not from this class's own file.
		int featuresParam = Properties.loadProperties("edu.cmu.ml.rtw.cbl.populate.assess." +
				"ClassifierBasedAssessor.properties").getPropertyIntegerValue("features");
		
    Collection<? extends Candidate> references = getReferences(p);
    // The TreeSet drops duplicate names, so a pattern listed twice is counted as one reference.
    referenceNames = new TreeSet<String>();
    for (Candidate ref : references) {
      referenceNames.add(ref.getName());
    }
    
    // negativeReferenceNames are the negative patterns; they only get default feature values
    negativeReferenceNames = new TreeSet<String>();
    // include the negative patterns when featuresParam is 1
    if(featuresParam==1){
    	Map<String, Pattern> negativePatterns = p.getNegativePatterns();
    	for(Pattern pattern: negativePatterns.values()){
    		negativeReferenceNames.add(pattern.getName());
    	}
    }
    // add all the features necessary for the PMI instances
    for(String rn : referenceNames) {
      String featureName = "REF_PMI:" + rn;
      // Each reference gets a REF_PMI default of -1000, the same value as the no-co-occurrence
      // score, and an existing default is left unchanged.
      if (!p.getInstanceFeatureDefaultValues().containsKey(featureName)) {
        p.getInstanceFeatureDefaultValues().put(featureName, -1000.0);
      }
    }
    for(String rn : negativeReferenceNames) {
        String featureName = "REF_PMI:" + rn;
        if (!p.getInstanceFeatureDefaultValues().containsKey(featureName)) {
          p.getInstanceFeatureDefaultValues().put(featureName, -1000.0);
        }
      }
  }
}
