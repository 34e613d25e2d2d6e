/*
 * Scores a candidate by pointwise mutual information with a predicate's reference set. assess sums
 * the candidate's co-occurrence counts with the named references, divides the sum by its smoothed
 * hit count, and stores the log as ALL_REFS_PMI together with a 0/1 label against labelThreshold.
 * assess reads referenceNames, which train fills through initializeReferences, so train has to run
 * first. Subclasses choose the candidates, the references and how the minimum hit count is
 * applied.
 */
package edu.cmu.ml.rtw.cbl.populate.assess;

import edu.cmu.ml.rtw.cbl.datamodel.Candidate;
import edu.cmu.ml.rtw.cbl.datamodel.Predicate;

import gnu.trove.TObjectLongIterator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.commons.math.stat.descriptive.rank.Percentile;
import org.apache.log4j.Logger;

public abstract class PMIAssessor implements CandidateAssessor 
{
	private static Logger log = Logger.getLogger(PMIAssessor.class);
	
	protected double labelThreshold;
	protected Set<String> referenceNames;
	protected Set<String> negativeReferenceNames;
	
	protected abstract void initializeReferences(Predicate p);
	protected abstract Collection<? extends Candidate> getCandidates(Predicate p);
  protected abstract void setMinHitCount(Predicate p, long minCnt);
	
  /**
   * Train for the predicate.
   * 
   * Sets the minimum hit count to the 25th percentile of the hit counts of the
   * assessable candidates, adds the default feature values and initializes the references.
   * 
   * @param p - predicate to train with
   */
	public void train(Predicate p)
	{
    log.debug("  Computing the minimum hitcount based on all the candidates of " + p + " that " +
    		"need to be assessed");
    List<Long> hitCounts = new ArrayList<Long>();
		// A candidate contributes a hit count only if its ASSESSIBLE attribute is present and is
		// not "0".
		for (Candidate cand : getCandidates(p)) {
			String att = cand.getAttributes().get("ASSESSIBLE");
			if (att != null && !att.equals("0")) {
        log.debug("  Individual (unsmoothed) hitcount for " + cand + ": " + cand.getHitCount());
        hitCounts.add(cand.getHitCount());
			}
		}
		
    double[] values = new double[hitCounts.size()];
    int i=0;
    for (Long cnt : hitCounts) {
      values[i++] = cnt.longValue();
    }
    // For hit counts 10, 20, 30 and 40, the 25th percentile interpolates to 12.5, and the cast
    // below makes the minimum 12.
    Percentile percentile = new Percentile(25);
    double h_25 = percentile.evaluate(values);
    setMinHitCount(p, (long)h_25);
    // A default of -1000 matches the score assess writes when a candidate co-occurs with no
    // reference; containsKey keeps any value already set, so training again does not overwrite it.
    if (!p.getInstanceFeatureDefaultValues().containsKey("ALL_REFS_PMI")) {
    	p.getInstanceFeatureDefaultValues().put("ALL_REFS_PMI", -1000.0);
    }
    if (!p.getPatternFeatureDefaultValues().containsKey("ALL_REFS_PMI")) {
    	p.getPatternFeatureDefaultValues().put("ALL_REFS_PMI", -1000.0);
    }

    // The label default is registered for instance features only.
    if (!p.getInstanceFeatureDefaultValues().containsKey("PMI_ASSESSOR_LABEL")) {
    	p.getInstanceFeatureDefaultValues().put("PMI_ASSESSOR_LABEL", 0.0);
    }
    initializeReferences(p);
	}
	
	protected abstract Collection<? extends Candidate> getReferences(Predicate p);
	protected void addOtherPMIAssessments(Candidate cand, Predicate p) {}
	private void addPMIScore(Candidate cand, String referenceName, long count) {
		String featureName = "REF_PMI:" + referenceName;
		if (cand.getFeatures().containsKey(featureName)) return;
		double score = (double)count / (double)cand.getSmoothedHitCount();
		if (score > 0) score = Math.log(score);
		if (score > -1000) {
			cand.addFeature(featureName.intern(), score);
		}
	}
	
	public void assess(Candidate cand, Predicate p) {
		long totalRefCnt = 0;
	    
	    log.debug("  Assessing " + cand + " with the " + getClass().getSimpleName() + " for " + p);
	    
		if(cand.getSmoothedHitCount() == null)
		{
			log.error("Error: hit count null: "+cand.getName());
			System.exit(-1);
		}
		// Only counts whose key is a reference name add to the total; other co-occurrences are
		// ignored.
		TObjectLongIterator<String> cit = cand.getCooccurrenceCounts().iterator();
		while(cit.hasNext())
		{
      cit.advance();
			if(referenceNames.contains(cit.key()))
			{
				totalRefCnt += cit.value();
			}
		}
		// For example, 5 reference co-occurrences over a smoothed hit count of 100 give 0.05, and
		// the log gives about -3.0; with no co-occurrences the score stays at -1000 and is not
		// logged.
		double score = -1000;
		if (totalRefCnt > 0) {
			score = (double)totalRefCnt / (double)cand.getSmoothedHitCount();
		}
		
		if (score > 0) score = Math.log(score);
		
		cand.addFeature("ALL_REFS_PMI", score);

	    // The label is 1.0 only when the score is strictly above labelThreshold.
	    cand.addFeature("PMI_ASSESSOR_LABEL", score > labelThreshold ? 1.0 : 0.0);

	    // A hook for subclasses; it does nothing by default.
	    addOtherPMIAssessments(cand, p);
	}
	
	public String getLabelFeatureName() {
	  return "PMI_ASSESSOR_LABEL";
	}
}
