package edu.cmu.ml.rtw.clustering;

import cc.mallet.types.FeatureVector;
import cc.mallet.types.Instance;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/** A mapping from features to a set of Mallet instances. Ignores
 * the feature values, as it assumes that each instance has either
 * a zero or non-zero value for each index
 */
public class InvertedIndex {
	private HashMap<Integer, Set<Instance>> index;
	private Set<Integer> ignoreIndices;
	
	/**
	 *  Create a new InvertedIndex
	 *  
	 *  This index will ignore no features
	 */
	public InvertedIndex() {
		index = new HashMap<Integer, Set<Instance>>();
		ignoreIndices = new HashSet<Integer>();
	}
	
	/**
	 *  Create a new InvertedIndex
	 *  
	 *  This index will ignore the features in the list
	 */
	public InvertedIndex(Collection<Integer> ignoreIndices) {
		index = new HashMap<Integer, Set<Instance>>();
		this.ignoreIndices = new HashSet<Integer>(ignoreIndices);
	}
	
	
	/**
	 * Only the indices of the FeatureVector are read, so a stored zero value still files the
	 * instance under that feature. Ignored indices never get a bucket.
	 */
	public void addInstance(Instance instance) {
		FeatureVector v = (FeatureVector) instance.getData();
		int[] indices = v.getIndices();
		
		for (int i : indices) {
			if (!ignoreIndices.contains(i)) {
				if (!index.containsKey(i)) {
					index.put(i, new HashSet<Instance>());
				}
				
				index.get(i).add(instance);
			}
		}
	}
	
	/**
	 * Get a collection of instances that are "nearby" the input instance
	 * in feature space. Note that this might contain some false positive
	 * results -- e.g. instances that have overlap with the input instance
	 * in some "unimportant" dimensions, but that are actually quite
	 * different from the input instance.
	 * 
	 * @param instance Get instances similar to this instance
	 * @return Similar instances
	 */
	public Iterable<Instance> getNearbyInstances(Instance instance) {
		FeatureVector v = (FeatureVector) instance.getData();
		int[] indices = v.getIndices();
		
		Set<Instance> nearbyInstances = new HashSet<Instance>();
		
		// Ignored features have no bucket, so they never make two instances neighbours. The result
		// is a new set; it is empty when no feature is shared and may include the query itself.
		for (int i : indices) {
			if (index.containsKey(i)) {
				nearbyInstances.addAll(index.get(i));
			}
		}
		
		return nearbyInstances;
	}
}
