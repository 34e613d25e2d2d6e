package edu.cmu.ml.rtw.clustering;

import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.RTWLocation;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.util.LRUCache;
import edu.cmu.ml.rtw.util.Pair;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

/* Computes features characterizing the consistency of the properties of the two NPs. Provide simple
 * methods of spotting promotions that are inconsistent with respect to the properties. */
public class ClusteringPropertyFeatureGenerator implements FeatureGenerator<Pair<String, String>> {
    private static Logger log = Logger.getLogger(ClusteringPropertyFeatureGenerator.class);

	private Set<String> ignoreRelations;
	private boolean useCandidates;
	private RTWValue domain;
	
	private CategoryInstanceWrapper categoryInstanceWrapper;
	
	public ClusteringPropertyFeatureGenerator(RTWValue domain, CategoryInstanceWrapper catInstanceWrapper) {
		this.useCandidates = useCandidates;
		this.domain = domain;
		this.categoryInstanceWrapper = catInstanceWrapper;
	}
	
	/**
	 * Compares the slot values of the two NPs, using only slots that both NPs have.
	 */
	public FeatureSet generateFeatures(Pair<String, String> nps) {
		String np1 = nps.getLeft();
		String np2 = nps.getRight();
		
		FeatureSet features = new FeatureSet();
		
		// Get the relation cache
		categoryInstanceWrapper.getRelationCache();
		
		Set<String> np1Slots = getCachedNpSlots(np1);
		
		for (String slot : getCachedNpSlots(np2)) {

			//
			// The slot is useless if it's not shared by both NPs
			if (!np1Slots.contains(slot))
				continue;
			
			// Otherwise, we make a feature to represent the ratio of common slot values that are
			// shared vs things that aren't at all.
			Set<String> v1 = getCachedNpSlotValues(slot, np1);
			Set<String> v2 = getCachedNpSlotValues(slot, np2);
			
			int numSharedValues = 0;
			for (String s : v1) {
				if (v2.contains(s)) numSharedValues += 1;
			}
			
			// Should a Jaccard ratio be used to also discourage the promotion when the number
			// of values is infinite, and each value is different?
			double sharedPercent = (double)numSharedValues;

			// For slots whose nrOfValues is an int, the shared count becomes a Jaccard ratio. For
			// example, values {x,y} and {y,z} give 1 / (2 + 2 - 1) = 1/3.
			if (KbManipulation.getValue("nrOfValues", slot).isInt()) {
				if (numSharedValues > 0) {
				    sharedPercent /= (double)(v1.size() + v2.size() - numSharedValues);
					features.updateFeature("share_" + slot, sharedPercent);
					features.incrementFeature("share_nrOfRangeValues_1", sharedPercent);
				}
				
				// No value is shared here, so sharedPercent is 0 and both "different" features get
				// 1.
				if (v1.size() > 0 && v2.size() > 0 && numSharedValues == 0) {
					features.updateFeature("different " + slot, (1 - sharedPercent));
					features.incrementFeature("different nrOfRangeValues_1", (1 - sharedPercent));
				}
			} else {
				// For other slots the raw shared count is used, not a ratio.
				if (numSharedValues > 0) {
					features.updateFeature("share " + slot, sharedPercent);
					features.incrementFeature("share nrOfRangeValues_any", sharedPercent);
				}
			}
	
			// The feature is labeled by the inverse relation's nrOfValues, falling back to "any"
			// when there is no inverse or no int or string value.
			String nrOfDomainValues = "any";
			RTWValue inverseRelation = KbManipulation.getValue("inverse", slot).intoScalar();
			if (!inverseRelation.isNull()) {
				RTWLocation tmp = KbManipulation.getValue("nrOfValues", inverseRelation); 
				if (tmp.isInt()) {
					nrOfDomainValues = tmp.toString();
				} else if (tmp.isString()) {
					nrOfDomainValues = tmp.needString();
				}
			}
			if (numSharedValues > 0) {
				features.incrementFeature("share nrOfDomainValues_" + nrOfDomainValues, sharedPercent);
			}
			
			RTWValue slotRange = KbManipulation.getValue("range", slot).needScalar();
			// A slot counts only if its range is the domain itself, "everything", or an ancestor
			// of the domain.
			boolean validRange = domain.equals(slotRange)
					|| slotRange.equals("everything")
					|| KbManipulation.isAncestor(slotRange, domain);
			if (validRange) {
				// A match in either direction sets the same single feature.
				if (v1.contains(np2) || v2.contains(np1)) {
					features.updateFeature("values_of_" + slot + "(NP1)_contains_NP2", 1);
				}
				// We could add reverse features here if they turn out to be valuable:
				// values_of_x(NP2)_contains_NP1
			}
		}
		
		return features;
	}

	private LRUCache<String, Set<String>> npSlotListCache = new LRUCache<String, Set<String>>(20000);

	private Set<String> getCachedNpSlots(String np) {
		Set<String> list = null;
		list = npSlotListCache.get(np);
		if (list == null) {
			list = getNpSlots(np);
			npSlotListCache.put(np, list, false);
		}
		return list;
	}

	private Set<String> getNpSlots(String np) {
		RelationCache relationCache = categoryInstanceWrapper.getRelationCache();
		return new HashSet<String>(relationCache.getUsefulEntitySlots(np, domain));
	}

	private LRUCache<String, Set<String>> npSlotValueCache = new LRUCache<String, Set<String>>(20000);
	private Set<String> getCachedNpSlotValues(String slot, String np) {
		String key = np + slot;
		Set<String> values = null;
		values = npSlotValueCache.get(key);
		if (values == null) {
			values = getNpSlotValues(slot, np);
			npSlotValueCache.put(key, values, false);
		}
		return values;
	}

	private Set<String> getNpSlotValues(String slot, String np) {
		RelationCache relationCache = categoryInstanceWrapper.getRelationCache();
		return relationCache.getPromotableValues(slot, np);
	}
}
