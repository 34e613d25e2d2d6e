/*
 * Holds what the learner knows about one predicate: promoted, negative and candidate instances and
 * patterns, each in a map keyed by name, plus sub-predicates, attributes and per-feature default
 * values. Extraction code feeds candidates in through addCandidateInstance and
 * addCandidatePattern. These drop names that are already promoted and fold a repeat sighting into
 * the stored candidate. Ranking keeps only candidates marked assessible, sorts them by a promotion
 * feature, then filters them by the assessor's label feature and by a threshold, topN or percent
 * strategy; promoteCandidatePatterns moves the survivors into the promoted map. Assessors are
 * built by reflection on first use and cached until deleted, and subclasses must create the maps
 * and supply readWorkingState and writeWorkingState.
 */
package edu.cmu.ml.rtw.cbl.datamodel;

import edu.cmu.ml.rtw.cbl.populate.assess.CandidateAssessor;

import gnu.trove.TObjectLongIterator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * The name, the six instance and pattern maps and the sub-predicate map are left unset here, so a
 * subclass constructor has to assign them before any method in this class reads them.
 */
public abstract class Predicate implements Serializable{

	// used for loading on-demand
	protected boolean candidatesLoaded = false;
	protected boolean promotedLoaded = false;

	private static Logger log = Logger.getLogger(Predicate.class.getName());
	protected int id;
	protected boolean populate;
	protected String name;
	/**
	 * String attributes of the predicate itself, distinct from each candidate's own attributes;
	 * setPopulate keeps a populate entry here as yes or no.
	 */
	protected Map<String,String> attributes = new HashMap<String, String>();
	protected Map<String, Instance> instances; // map from instance name to Instance object
	protected SortedMap<String,Double> instanceFeatureDefaultValues = new TreeMap<String,Double>();
	protected SortedMap<String,Double> patternFeatureDefaultValues = new TreeMap<String,Double>();
	protected Map<String, Instance> negativeInstances; // map from instance name to Instance object
	protected Map<String, Pattern> patterns; // map from pattern name to Pattern object
	protected Map<String, Pattern> negativePatterns; // map from pattern name to Pattern object
	protected Map<String, Instance> candidateInstances;
	protected Map<String, Pattern> candidatePatterns;
	protected Map<String, Predicate> subPredicates;
	
	/**
	 * Boxed, so they stay null until a setter runs, and the getters then return null.
	 */
	protected Long minPatternHitCount;
	protected Long minInstanceHitCount;
	
	/**
	 * Built lazily and cached by getPatternAssessor and getInstanceAssessor; null means the next
	 * getter call builds a new one.
	 */
	protected CandidateAssessor patternAssessor;
	protected CandidateAssessor instanceAssessor;
	
	// names of the extractors and assessors
	protected String patternExtractorName;
	protected String patternAssessorName; 
	protected String instanceExtractorName;
	protected String instanceAssessorName;

	// pattern promotion policy
	protected String candidatePatternPromotionFeature;
	/**
	 * Policy fields: the feature to rank by, the strategy name that getTopRankedCandidates reads
	 * (threshold, topN or percent), the cutoff that strategy uses, and the cap that
	 * promoteCandidatePatterns checks.
	 */
	protected String candidatePatternPromotionStrategy;
	protected double candidatePatternPromotionCutOff;
	protected int candidatePatternPromotionCap;

	// instance promotion policy
	protected String candidateInstancePromotionFeature;
	protected String candidateInstancePromotionStrategy;
	protected double candidateInstancePromotionCutOff;
	protected int candidateInstancePromotionCap;
	
	/**
	 * Sorts the assessible candidate patterns or instances based on the specified feature Name.
	 * @return sorted list of candidates based on the given feature
	 */
	private <C extends Candidate> List<C> sortCandidatesByFeature(Map<String, C> candidates, String featureName)
	{
		// add to a candidate array
		
		List<C> cList = new ArrayList<C>();
		// Keeps only candidates whose ASSESSIBLE attribute is present and not "0"; a candidate
		// without that attribute is left out of every ranking, so it can't be promoted through
		// this path.
		for (C cand : candidates.values())
		{
			String att = cand.getAttributes().get("ASSESSIBLE");
			if (att != null && !att.equals("0"))
				cList.add(cand);
		}
		// The order comes from Candidate.comparator for the named feature, and the topN and
		// percent cuts take their entries from the front of this list.
		Collections.sort(cList, Candidate.comparator(featureName));
		return cList;
	}
	
	public List<Pattern> getRankedCandidatePatterns()
	{
		return  sortCandidatesByFeature(candidatePatterns, candidatePatternPromotionFeature);
	}
	public List<Instance> getRankedCandidateInstances()
	{
		return  sortCandidatesByFeature(candidateInstances, candidateInstancePromotionFeature);
	}
	/**
	 * Ranks assessible candidates by promFeatureName, filters them, then cuts the list by
	 * strategy; for topN and percent the result is a subList view of a fresh list, so changing it
	 * leaves the candidate map alone.
	 */
	public <C extends Candidate> List<C> getTopRankedCandidates(Map<String, C> candidates, String labelFeatureName, String promFeatureName, String strategy, double cutOff)
	{
		List<C> sortedCands = sortCandidatesByFeature(candidates, promFeatureName);
		List<C> topRanked = new ArrayList<C>();
		topRanked.addAll(sortedCands);
		
		// Drops candidates missing either feature or with a label below 1, so labels 1.0 and 0.99
		// mean keep and drop. Removal happens on the copy while the loop walks sortedCands, so the
		// iteration is not disturbed.
		for (C cand : sortedCands)
		{
			Double promFeature = cand.getFeatures().get(promFeatureName);
			Double labelFeature = cand.getFeatures().get(labelFeatureName);
			
			if (promFeature == null || labelFeature == null || labelFeature < 1)
			{
				topRanked.remove(cand);
			}
		}
		
		if (strategy.equals("threshold"))
		{
			for (C cand : sortedCands)
			{
				Double att = cand.getFeatures().get(promFeatureName);
				// Removes values at or below the cutoff: with cutOff 0.5, a value of 0.5 is
				// removed and 0.51 stays.
				if (att != null && att <= cutOff)
					topRanked.remove(cand);
			}
			return topRanked;

		}
		else if (strategy.equals("topN"))
		{
			// The cutoff is truncated to an int, so 10.7 keeps at most 10 entries; a shorter list
			// is returned whole.
			return topRanked.subList(0, Math.min((int) cutOff, topRanked.size()));
		}
		else if (strategy.equals("percent"))
		{
			// Rounds up, so 7 candidates at 30 percent give ceil(2.1) = 3, and any positive
			// percent keeps at least one entry when some remain. cutOff is expected to lie between
			// 0 and 100 so that num stays within the list size.
			int num = (int) Math.ceil(topRanked.size()*(cutOff/100.0));
			return topRanked.subList(0, num);
		}

		// Any other strategy string returns the whole filtered list.
		return topRanked;
	}
	
	/**
	 * With topN and a cutoff of 1000000, the cut only applies past a million entries.
	 */
	public List<Instance> getPositivelyAssessedCandidateInstances()
	{
		// top ranked candidates whose label feature is at least 1; the rest are thrown out
		return getTopRankedCandidates(candidateInstances, getInstanceAssessor().getLabelFeatureName(), candidateInstancePromotionFeature, "topN", 1000000);
	}

	/**
	 * extracting and assessing should have already happened.
	 * @return the list of patterns that were promoted 
	 */
	public List<Candidate> promoteCandidatePatterns() {
		// The label feature name comes from the pattern assessor, so getPatternAssessor may
		// construct it by reflection here and throw if that fails.
		List<Candidate> promotedPatts = new ArrayList<Candidate>();

		//sort the candidates
		List<Pattern> topCandPatterns = getTopRankedCandidates(candidatePatterns, getPatternAssessor().getLabelFeatureName(), candidatePatternPromotionFeature, candidatePatternPromotionStrategy, candidatePatternPromotionCutOff);
		
		// promote the new patterns
		int promotedCnt = 0; // track the number of promoted patterns
		for(Pattern candPatt : topCandPatterns) {
			// stop if we've promoted enough patterns when there is a promotion cap
			if(promotedCnt == candidatePatternPromotionCap)
				break;
			boolean contained = false;
			// Compares against every promoted pattern, including those promoted earlier in this
			// same loop, so of two overlapping candidates only the one earlier in the list is
			// promoted; with "X is a" promoted, both "is a" and "X is a city" are skipped.
			for (Pattern p : patterns.values())
			{
				// don't promote if it overlaps with an already promoted pattern
				if (p.getName().contains(candPatt.getName()))
				{
					contained = true;
					break;
				}
				else if (candPatt.getName().contains(p.getName()))
				{
					contained = true;
					break;
				}
			}
			
			if (contained)
			{
				continue;
			}
			// the pattern must pass the criteria
			log.info("Promoting candidate pattern: " + candPatt);

			// The pattern is added to the promoted map before it is removed from the candidates;
			// the list being walked is separate from that map, so the removal does not disturb the
			// loop.
			addPattern(candPatt);
			promotedPatts.add(candPatt);
			candidatePatterns.remove(candPatt.getName());
			promotedCnt++;
		}
		
		return promotedPatts;
	}

	public CandidateAssessor getPatternAssessor() {
		if (patternAssessor != null)
			return patternAssessor;

		// A name of the form Name.arg loads class Name from the assess package and passes arg to
		// its single-String constructor; a name without a dot uses the no-argument constructor.
		// Parts after the second are ignored.
		String[] parts = patternAssessorName.split("\\.");

		if (parts.length > 1)
		{
			try {
				Class assessorClass = Class.forName("edu.cmu.ml.rtw.cbl.populate.assess." + parts[0]);
				patternAssessor = (CandidateAssessor) 
						assessorClass.getConstructor(new String().getClass()).newInstance(parts[1]);
			} catch (Exception e) {
				// Any reflection failure, such as a missing class or constructor, is rethrown
				// unchecked with the assessor and predicate names.
				throw new RuntimeException("Getting pattern assessor \"" + patternAssessorName + "\" for \"" + getName() + "\"", e);
			}
		}
		else
		{
			try {
				Class assessorClass = Class.forName("edu.cmu.ml.rtw.cbl.populate.assess." + parts[0]);
				patternAssessor = (CandidateAssessor) assessorClass.newInstance();
			} catch (Exception e) {
				throw new RuntimeException("Getting pattern assessor \"" + patternAssessorName + "\" for \"" + getName() + "\"", e);
			}
		}
		
		return patternAssessor;
	}
	
	public void deletePatternAssessor()
	{
		// The next getPatternAssessor call builds a fresh assessor from patternAssessorName.
		patternAssessor = null;
	}

	public CandidateAssessor getInstanceAssessor() {

		if (instanceAssessor != null)
		{
			return instanceAssessor;
		}

		// Follows the same naming rule and caching as getPatternAssessor, using
		// instanceAssessorName.
		String[] parts = instanceAssessorName.split("\\.");

		if (parts.length > 1)
		{
			try {
				Class assessorClass = Class.forName("edu.cmu.ml.rtw.cbl.populate.assess." + parts[0]);
				instanceAssessor = (CandidateAssessor) 
						assessorClass.getConstructor(new String().getClass()).newInstance(parts[1]);
			} catch (Exception e) {
				throw new RuntimeException("Getting instance assessor \"" + instanceAssessorName + "\" for \"" + getName() + "\"", e);
			}
		}
		else
		{
			try {
				Class assessorClass = Class.forName("edu.cmu.ml.rtw.cbl.populate.assess." + parts[0]);
				instanceAssessor = (CandidateAssessor) assessorClass.newInstance();
			} catch (Exception e) {
				throw new RuntimeException("Getting instance assessor \"" + instanceAssessorName + "\" for \"" + getName() + "\"", e);
			}
		}

		return instanceAssessor;
	}
	
	public void deleteInstanceAssessor()
	{
		instanceAssessor = null;
	}

	//--------------Simple Getter/Setter methods--------------------//
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public String getAttribute(String attName) {
		return attributes.get(attName);
	}

	public void setAttribute(String attName, String attValue) {
		attributes.put(attName, attValue);
	}
	
	public Map<String, String> getAttributes()
	{
		return attributes;
	}

	public Long getMinPatternHitCount() {
		return minPatternHitCount;
	}

	public Long getMinInstanceHitCount() {
		return minInstanceHitCount;
	}

	public void setMinPatternHitCount(Long minPatternHitCount) {
		this.minPatternHitCount = minPatternHitCount;
	}

	public void setMinInstanceHitCount(Long minInstanceHitCount) {
		this.minInstanceHitCount = minInstanceHitCount;
	}

	public Map<String, Instance> getCandidateInstances() {
		return candidateInstances;
	}
	
	/**
	 * Scans every candidate instance; a match means the instance's cooccurrence counts hold the
	 * pattern's name as a key.
	 */
	public List<Instance> getCandidateInstancesCooccurringWith(Pattern p)
	{
		List<Instance> result = new ArrayList<Instance>();
		for (Instance inst : candidateInstances.values())
		{
			if (inst.getCooccurrenceCounts().containsKey(p.getName()))
				result.add(inst);
		}
		return result;
	}

	/**
	 * Returns the instance only when it is new to the candidate map. Null means it was already
	 * promoted or already a candidate, so callers can count fresh candidates by the non-null
	 * results. Negative instances are not checked.
	 */
	public Instance addCandidateInstance(Instance inst) {

		//check if this is a believed instance
		if(instances.containsKey(inst.getName())) {
			log.trace("A believed instance was extracted: "+inst.getName());
			return null;
		}

		Instance candInst = candidateInstances.get(inst.getName());
		if (candInst != null)
		{
			// incorporate this instances cooccurrence counts with the previously extracted instance with the same name
			TObjectLongIterator<String> cit = inst.getCooccurrenceCounts().iterator();
			while (cit.hasNext())
			{
				cit.advance();
				// Each key and count of the newly seen instance is passed to setCooccurrenceCount
				// on the stored one, and the new object itself is discarded.
				candInst.setCooccurrenceCount(cit.key(), cit.value());
			}
			return null;
		}

		// if not contained in the structure, add to candidate set
		candidateInstances.put(inst.getName(), inst);

		return inst;
	}

	public Map<String, Pattern> getCandidatePatterns() {
		return candidatePatterns;
	}

	/**
	 * Adds the pattern to the candidate set unless it is already promoted. If a candidate
	 * with the same name exists, its cooccurrence counts are updated instead.
	 * @param patt
	 * @return the added pattern, or null if it was not added
	 */
	public Pattern addCandidatePattern(Pattern patt) {
		
		//check if this is a believed pattern
		if(patterns.containsKey(patt.getName())) {
			log.debug("  A believed pattern was extracted: "+patt.getName());
			return null;
		}

		Pattern candPatt = candidatePatterns.get(patt.getName());
		if (candPatt != null)
		{
			// incorporate this pattern cooccurrence counts with the previously extracted pattern with the same name
			TObjectLongIterator<String> cit = patt.getCooccurrenceCounts().iterator();
			while (cit.hasNext())
			{
				cit.advance();
				// As in addCandidateInstance, the counts go onto the stored candidate and the new
				// pattern object is dropped.
				candPatt.setCooccurrenceCount(cit.key(), cit.value());
			}
			return null;
		}

		// if not contained in the structure, add to candidate set
		candidatePatterns.put(patt.getName(), patt);
		return patt;
	}

	public String getCandidatePatternPromotionAttribute() {
		return candidatePatternPromotionFeature;
	}

	public String getCandidateInstancePromotionAttribute() {
		return candidateInstancePromotionFeature;
	}

	public void setCandidatePatternPromotionAttribute(String candidatePatternPromotionAttribute) {
		this.candidatePatternPromotionFeature = candidatePatternPromotionAttribute;
	}

	public void setCandidateInstancePromotionAttribute(String candidateInstancePromotionAttribute) {
		this.candidateInstancePromotionFeature = candidateInstancePromotionAttribute;
	}

	public Map<String, Instance> getInstances() {
		return instances;
	}

	public Map<String, Instance> getNegativeInstances() {
		return negativeInstances;
	}

	public Map<String, Pattern> getPatterns() {
		return patterns;
	}

	public Map<String, Pattern> getNegativePatterns() {
		return negativePatterns;
	}


	public void addInstance(Instance posInstance) {
		instances.put(posInstance.getName(), posInstance);
	}

	public void addNegativeInstance(Instance negInstance) {
		negativeInstances.put(negInstance.getName(), negInstance);
	}

	public void addPattern(Pattern posPattern) {
		patterns.put(posPattern.getName(), posPattern);
	}

	public void addNegativePattern(Pattern negPattern) {
		negativePatterns.put(negPattern.getName(), negPattern);
	}
	
	public Map<String, Predicate> getSubPredicates()
	{
		return subPredicates;
	}
	
	public void addSubPredicate(Predicate predicate)
	{
		// Keys are lower-cased, so lookups in getSubPredicates must use lower case, and two names
		// that differ only in case replace each other.
		subPredicates.put(predicate.getName().toLowerCase(), predicate);
 	}
	
	public boolean getPopulate() {
		return populate;
	}
	
	public void setPopulate(boolean populate)
	{
		// The flag is mirrored into attributes so that writeUpdatedState writes it out with the
		// other attributes.
		attributes.put("populate", populate ? "yes" : "no");
		this.populate = populate;
	}
	
	public SortedMap<String, Double> getInstanceFeatureDefaultValues() {
		return instanceFeatureDefaultValues;
	}

	public SortedMap<String, Double> getPatternFeatureDefaultValues() {
		return patternFeatureDefaultValues;
	}
	
	//--------------Domain Specific Methods--------------------//

	public abstract void readWorkingState(boolean readCandidates);

	public abstract void writeWorkingState();

	/**
	 * Empties all six instance and pattern maps, the promoted and negative ones included, and
	 * resets both loaded flags so that on-demand loading reads everything again.
	 */
	public void clearCandidates() {
		instances.clear();
		candidateInstances.clear();
		negativeInstances.clear();
		patterns.clear();
		candidatePatterns.clear();
		negativePatterns.clear();
		setPromotedLoaded(false);
		setCandidatesLoaded(false);
	}
	
	public boolean isCandidatesLoaded() {
		return candidatesLoaded;
	}

	public void setCandidatesLoaded(boolean candidatesLoaded) {
		this.candidatesLoaded = candidatesLoaded;
	}
	
	public boolean isPromotedLoaded() {
		return promotedLoaded;
	}

	public void setPromotedLoaded(boolean promotedLoaded) {
		this.promotedLoaded = promotedLoaded;
	}
	
}
