/*
 * Rescales one instance's feature vector in place so that features whose names start with the
 * given prefix form one group, all other features form a second group, and each group ends with a
 * two-norm of one. The vector is changed in place and the same Instance is returned. Every
 * alphabet entry must be a String.
 */
package edu.cmu.ml.rtw.clustering;

import cc.mallet.pipe.Pipe;
import cc.mallet.types.Alphabet;
import cc.mallet.types.FeatureVector;
import cc.mallet.types.Instance;
import cc.mallet.types.SparseVector;

import org.apache.log4j.Logger;

public class WeightFeaturePipe extends Pipe
{
	private static Logger log = Logger.getLogger(WeightFeaturePipe.class);

	private String startsWith;

	public WeightFeaturePipe(String startsWith)
	{
		this.startsWith = startsWith;
	}

	@Override
	public Instance pipe(Instance inst)
	{
		String np = (String)inst.getName();
		FeatureVector v = (FeatureVector)inst.getData();
		Alphabet alphabet = v.getAlphabet();

		double startsWithClassSumSquares = 0.;
		double otherClassSumSquares = 0.;

		// The loop walks the whole alphabet, not only the stored entries. An index with no stored
		// value reads as zero, so it adds nothing to either sum.
		for (int i = 0; i < alphabet.size(); i++)
		{
			String featureName = (String)alphabet.lookupObject(i);

			if (featureName.startsWith(startsWith))
				startsWithClassSumSquares += v.value(i) * v.value(i);
			else
				otherClassSumSquares += v.value(i) * v.value(i);
		}

		double startsWithTwoNorm = Math.sqrt(startsWithClassSumSquares);
		double otherTwoNorm = Math.sqrt(otherClassSumSquares);

		// Every index gets the reciprocal norm of its own group. For example, prefix values 3 and
		// 4 give a norm of 5, so they are scaled to 0.6 and 0.8.
		SparseVector normalizer = new SparseVector(new double[alphabet.size()]);
		for (int i = 0; i < alphabet.size(); i++)
		{
			String featureName = (String)alphabet.lookupObject(i);

			if (featureName.startsWith(startsWith))
				normalizer.setValue(i, 1. / startsWithTwoNorm);
			else
				normalizer.setValue(i, 1. / otherTwoNorm);
		}

		log.debug(np + ": " + v.toString().replace('\n', ','));
		// Element-wise scaling so each feature class has unit two-norm.
		v.timesEqualsSparse(normalizer);
		log.debug(np + ": " + v.toString().replace('\n', ','));

		return inst;
	}
}
