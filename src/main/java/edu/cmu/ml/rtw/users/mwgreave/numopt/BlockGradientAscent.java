package edu.cmu.ml.rtw.users.mwgreave.numopt;

import cc.mallet.types.FeatureVector;
import cc.mallet.types.Instance;

import java.util.Iterator;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * 
 *  
 * NOT IMPLEMENTED
 * 
 * Conditional likelihood gradient ascent, multinomial implementation. 
 * Block-wise stochastic 
 * 
 */
public class BlockGradientAscent 
{
	// set up logging
	public static Logger log = Logger.getLogger(BlockGradientAscent.class);
	
	// main structures (dense), indexed [label][feature]
	double[][] weights;
	int numLbls;
	int numFeats;

	// L1 penalty stored in space as weights, keep track of how much has been applied so far (so L1 penalty can be 
	//  applied "lazily" as needed)
	double[][] appliedL1PerWeight;
	
	// want to apply L1 penalty lazily: 
	//   after every iteration, update this total, and on a per weight basis see how much of the total penalty has been applied so far
	//   the difference between how much penalty has been applied (so far), and the total is saved in appliedL1PerWeight
	//   (Note: not sure how helpful this will be in practice - might be faster to just apply a penalty to the whole weight vector
	//     each loop, but we'll see!)
	double totalL1Penalty;
	
	double l1Param;
	
	// current learning rate
	double learningRate;
	
	double expLRConst;
	
	// keep track of number of passes
	int maxEpochs;
	int curEpoch;
	
	// size of a block of updates
	int blockSize;
	
	// constructors
	public BlockGradientAscent( int numLbls, int numFeats, int maxEpochs, int blockSize, double l1Param, double expLRConst)
	{
		// Setting the level on the shared static logger changes it for every instance of this
		// class, not just this one.
		log.setLevel(Level.DEBUG);
		
		this.numLbls = numLbls;
		this.numFeats = numFeats;
		
		// Both arrays are dense [numLbls][numFeats] and start at zero, so every weight begins at 0
		// with no L1 penalty charged.
		this.weights = new double[numLbls][numFeats];
		this.appliedL1PerWeight = new double[numLbls][numFeats];
		this.totalL1Penalty = 0.0;
		this.l1Param = l1Param;
		
		// set up passes structures
		this.maxEpochs = maxEpochs;
		this.curEpoch = 0;
		
		this.blockSize = blockSize;
		
// TODO:  check safety of calling static method
		this.learningRate = BlockGradientAscent.InitLearningRate(); 
		// The learning rate is recomputed from expLRConst at the start of each loop in
		// stochasticGradientAscent_M.
		this.expLRConst = expLRConst;
	}
	
	/**
	 * Stochastic block iterative gradient ascent
	 * @param trainingDataLooped
	 */
	public void blockUpdateWeights_M(int numInstances, Iterator<Instance> trainingDataLooped) 
	{
		
	}
	
		
	/** 
	 * TODO:  
	 *   -- make sure classes don't change
	 *   -- iterate over features, not instances
	 *   -- pass in objects, not values
	 * 
	 * Stochastic gradient ascent
	 * @param trainingDataLooped
	 */
	public void stochasticGradientAscent_M(int numInstances, Iterator<Instance> trainingDataLooped) 
	{
		// page through all training features to:
		//   1) calculate conditional-likelihood derivative w.r.t. each label/feature pair current weight
		//   2) update weights per derivatives
		// page through instances (cycle back to start when we get to end)
		
		int fi = 0;
		int li = 0;
		
		curEpoch = 0;
		// Each iteration consumes one instance and then increments curEpoch, so maxEpochs bounds
		// the number of instances drawn. The loop relies on the iterator cycling back to the start
		// once it reaches the end.
		while ( curEpoch < maxEpochs )
		{
			// update learning rate per pre-set control parameter(s)
			learningRate = BlockGradientAscent.LearningRate(expLRConst, curEpoch, (double) numInstances);
			
			// update L1 penalty
			totalL1Penalty += learningRate * (l1Param / (double) numInstances);
			// get next training instance
			Instance inst = trainingDataLooped.next();
			FeatureVector featVec = (FeatureVector) inst.getData();
			
			// grab additional needed attributes from instance
			int lblIdx = inst.getLabeling().getBestIndex();
			int[] featIndices = featVec.getIndices();
			// grab feature values
			double[] featValues = featVec.getValues();
			
			// PREDICTIONS AND DERIVATIVE PIECES
			// calculate partition functions
			double Z = DerivativeOfCondLogLike( featIndices, featValues, weights);

			// adjust weights
			
			int numFVFeats = featIndices.length; // get length before for-loop to avoid repeated calls

			for ( fi = 0; fi < numFVFeats; fi++ ) 
			{
				
				int featIdx = featIndices[fi];
				// predicted part of derivative, which requires re-computing denominator within loop over labels
				double termZ = 0.0;
				for ( li = 0; li < numLbls; li++) 
				{
					termZ += weights[li][featIdx];  //// TODO
				}
				// feature's weight adjustment
				//  conditional log likelihood derivative: 
				//   X_i - E_p(c|i)[X_i] - alpha (1/N)Sign(w_i) - (1 / var^2) w_i 
				double wt = weights[lblIdx][featIdx] + learningRate * (featValues[fi] - termZ / Z);

				// Keep the pre-penalty value so the shift made by clipping can be recorded below.
				double prevWt = wt;
				
				// be efficient about L1 penalty!
				//  don't go right to applying cumulative penalty....first check to see if it won't change sign.  Only then actually apply the cumulative penalty.
				//   edge case - what if weight will end up equal to zero?  will requires more careful handling in above if/else if
				if ( wt > 0 ) 
				{
					log.debug( "wt > 0: clipping if changes to negative");
					// clip (push) wt closer to zero 
					wt = Math.max(0.0, wt - (totalL1Penalty + appliedL1PerWeight[lblIdx][featIdx]));
					if ( log.isDebugEnabled() && wt == 0.0) log.debug("  weight [" + lblIdx + "," + fi + "] has been clipped to zero!");
				}
				else if ( wt < 0) 
				{
					log.debug( " wt < 0: clipping if changes to positive");
					// clip (push) wt closer to zero 
					wt = Math.min(0.0, wt + (totalL1Penalty - appliedL1PerWeight[lblIdx][featIdx]));
					if ( log.isDebugEnabled() && wt == 0.0) log.debug("  weight [" + lblIdx + "," + fi + "] has been clipped to zero!");
				}
				
				// Adds the signed shift the clipping just made (zero or negative for positive
				// weights). The next visit to this weight offsets totalL1Penalty by this sum.
				appliedL1PerWeight[lblIdx][featIdx] += wt - prevWt;
				
				// store adjusted weight for (last) label
				weights[lblIdx][featIdx] = wt;
			}
			
			
			// ??? re-compute predictions with new weights ???
			//  (for stopping condition on the "cost" function)
			
			
			// update epoch count
			curEpoch++;
		}
	} 
	
	
	/**
	 * Given an instances features and values, and a model's weights, return the partition sum Z, i.e. the sum of
	 * exp(weight) over all label/feature weights (features and values are currently not used)
	 * @param featIndices features (non null values only)
	 * @param featValues values
	 * @param weights weights
	 * @return sum of exp of all weights
	 */
	public static double DerivativeOfCondLogLike( int[] featIndices, double[] featValues, double[][] weights)
	{
		// initialize predicted posterior to be denominators to each term's predicted posterior
		double Z = 0.0;
		for( int li = 0; li < weights.length; li++)
		{
			// Assumes a rectangular matrix. With no rows the outer loop never runs, so weights[0]
			// is never read and Z stays 0.
			for( int fi = 0; fi < weights[0].length; fi++)
			{
				// Math.exp overflows to Infinity for weights above about 709, which makes Z
				// infinite.
				Z += Math.exp(weights[li][fi]);
			}
		}
		
		return Z;
	}
	
	
	/**
	 * return the learning rate per the control parameter (expConst), current epoch num, and number of instances
	 * @param expConst
	 * @param epoch
	 * @param N
	 * @return
	 */
	public static double LearningRate(double expConst, int epoch, double N) //TODO: generate control parameter in this function?
	{
		// to easily switch learning rate function, call out to auxiliary functions here
		return exponentialDecay( expConst, epoch, N);
	}
	
	/**
	 * learningRate will be set to InitLearningRate / (1 + (epoch/N) )
	 * @param epoch
	 * @param N
	 * @return
	 */
	private static double naiveLearningRate( int epoch, double N)
	{
		// For example, when epoch equals N the rate is half the initial rate.
		return BlockGradientAscent.InitLearningRate() / ( 1 + ( (double) epoch / N) );
	}
	
	/**
	 * learningRate will be init LR times expConst ^ (-epoch / N)
	 * @param expConst
	 * @param epoch
	 * @param N
	 * @return
	 */
	private static double exponentialDecay( double expConst, int epoch, double N)
	{
		// Here -epoch is an int, but dividing by the double N makes the exponent fractional. For
		// example, expConst 2, epoch 100 and N 100 give init * 2^-1, half the initial rate.
		return BlockGradientAscent.InitLearningRate() * Math.pow(expConst, -epoch / (N));
	}
	
	
	/**
	 * return initial learning rate parameter. Not implemented yet, always throws.
	 * TODO:  possibly consider making this a global parameter in case it's useful elsewhere in the program/head of the program
	 * @return
	 */
	public static double InitLearningRate()
	{
		throw new RuntimeException( "Unimplemented!");
	}
	
}
