/*
 * Adapts AllPairsIterator, which yields [entity, feature vector] pairs, into an Iterator of MALLET
 * Instances, passing hasNext and remove through and building each Instance in next.
 */
package edu.cmu.ml.rtw.users.mwgreave.repstudy;

import cc.mallet.types.Alphabet;
import cc.mallet.types.FeatureVector;
import cc.mallet.types.Instance;

import edu.cmu.ml.rtw.users.mwgreave.util.AllPairsIterator;
import edu.cmu.ml.rtw.util.Pair;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * 
 * Wrapper for AllPairsIterator that iterates over MALLET instances.
 * 
 */
public class AllPairsPreprocessLineIterator implements Iterator<Instance> 
{
	protected AllPairsIterator apIter;

	public AllPairsPreprocessLineIterator( String allpairs, int preprocessing, Alphabet features, Map<String,Double> idfs, 
			Map<String,Double> featRowNormSums, Set<Integer> allSelectedFeatures)
	{
		// All arguments pass straight through, and the wrapper keeps no other state, so the
		// iteration position lives only in apIter.
		this.apIter = new AllPairsIterator( allpairs, preprocessing, features, idfs, 
				featRowNormSums, allSelectedFeatures);
		
	}

	// convert [entity, vector] pair to an instance named by the entity
	public Instance next() 
	{
		Pair<String,FeatureVector> next = apIter.next();
		String entity = next.getLeft();
		FeatureVector fv = next.getRight();
		// The vector becomes the instance data and the entity its name; target and source stay
		// null, so these instances carry no label.
		return new Instance( fv, null, entity, null);
	}

	public boolean hasNext() 
	{
		return apIter.hasNext();
	}

	public void remove() 
	{
		apIter.remove();
	}
}
