package edu.cmu.ml.rtw.clustering;

import cc.mallet.pipe.Pipe;
import cc.mallet.types.Alphabet;
import cc.mallet.types.FeatureVector;
import cc.mallet.types.Instance;

import edu.cmu.ml.rtw.kb.RTWValue;

import java.util.ArrayList;
import java.util.Set;

/** A pipe that augments Mallet's feature space with a new "slot=value" feature for every
 * value of the useful slots returned by the relation cache. Each feature is weighted by
 * one over the number of values of its slot.
 */
public class PropertyPipe extends Pipe  {
	private  RelationCache relationCache;
	private RTWValue domain;

	public PropertyPipe(RTWValue domain, RelationCache relationCache) {
		this.domain = domain;
		this.relationCache = relationCache;
	}

    /** accept an instance from the iterator, add the new property features
     * and then send it down the pipeline (or output iterator). */
	public Instance pipe(Instance inst) {
				
		// The instance name must be the noun phrase as a String, and the data must already be a
		// FeatureVector.
		String nounPhrase = (String) inst.getName();
		
		FeatureVector fv = (FeatureVector) inst.getData();
		Alphabet alphabet = fv.getAlphabet();
		
		ArrayList<Integer> indices = new ArrayList<Integer>();
		ArrayList<Double> values = new ArrayList<Double>();
		
		// Existing features are copied first, so the new slot features are appended after them.
		for (int i : fv.getIndices()) {
			indices.add(i);
		}
		
		
		for (double v : fv.getValues()) {
			values.add(v);
		}
		
		Set<String> slots = relationCache.getUsefulEntitySlots(nounPhrase, domain);
				
		for (String slot : slots) {
			Set<String> slotValues = relationCache.getValue(slot, nounPhrase);
			
			// sqrt(n*n) is n, so a slot with 4 values gives each one 0.25 and every slot adds a
			// total weight of 1.
			double normalizedVal = 1.0 / Math.sqrt(slotValues.size() * slotValues.size());
			
			for (String value : slotValues) {
				// Passing true adds new slot=value names to the alphabet.
				int index = alphabet.lookupIndex(slot + "=" + value, true);
				
				indices.add(index);
				values.add(normalizedVal);
			}
		
		}
		
		int[] trueIndices = new int[indices.size()];
		double[] trueValues = new double[values.size()];
		for (int i = 0; i < indices.size(); i++) {
			trueIndices[i] = indices.get(i);
			trueValues[i] = values.get(i);
		}
		
		// The instance is changed in place and the same object is returned.
		inst.setData(new FeatureVector(alphabet, trueIndices, trueValues));
		
		return inst;
	}
}
