/*
 * Two-class naive Bayes classifier over real-valued attributes. train cuts each attribute's values
 * into at most three bins, counts how often each bin occurs per class, and classifyExample adds up
 * the smoothed log likelihoods of the bins a new example falls into. discretizeFeatures must
 * finish filling featureSplitPoints before countFrequencies runs, because the bin names from
 * getFeatureName depend on those points. getFeatureID maps bin names to integer IDs in tables that
 * training and classification share, and both calls add any name not seen before. An instance
 * trains once, and classifying needs a completed training run.
 */
package edu.cmu.ml.rtw.classify;

import edu.cmu.ml.rtw.util.Utility;

import gnu.trove.TDoubleArrayList;
import gnu.trove.TDoubleIntHashMap;
import gnu.trove.TDoubleIntIterator;
import gnu.trove.TIntIntHashMap;
import gnu.trove.TIntObjectHashMap;
import gnu.trove.TObjectIntHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

/*
 * This naive bayes classifier uses smoothing and supervised entropy-based discretization.
 */
public class DiscretizedNaiveBayesClassifier implements Classifier
{
	private static Logger log = Logger.getLogger(DiscretizedNaiveBayesClassifier.class);
	
	/**
	 * Length of the feature vectors, taken from the first positive training example;
	 * classifyExample rejects a test vector of any other length.
	 */
	int numberOfAttributes;
	/**
	 * Upper bound on split points per attribute, so an attribute has at most three bins.
	 */
	final int maxSplits = 2;
	/**
	 * Smoothing weight: added to each bin count, and times the number of bins to each class total,
	 * in classifyExample.
	 */
	final double alpha = 1.0;
	
	/**
	 * Sorted split points per attribute index; n points define n+1 bins, and the sorted order is
	 * needed by binarySearch and by the bin lookups.
	 */
	TIntObjectHashMap<TDoubleArrayList> featureSplitPoints;
	
	/**
	 * Bin-ID occurrence counts for category 1 (positive) and category 0 (negative) training
	 * examples.
	 */
	TIntIntHashMap positiveFeatureIDCounts;
	TIntIntHashMap negativeFeatureIDCounts;
	/**
	 * Training example totals per class, used in the smoothing denominators.
	 */
	int positiveExampleCount;
	int negativeExampleCount;

	/**
	 * Two-way mapping between bin names such as "2:-Inf--6.5" and integer IDs handed out from 0 in
	 * first-seen order.
	 */
	TObjectIntHashMap<String> featureIDs;
	TIntObjectHashMap<String> featureNames;
	
	/**
	 * Set only after a full training run; it blocks a second train call and a classifyExample call
	 * before training.
	 */
	boolean trained;
	
	public DiscretizedNaiveBayesClassifier()
	{
		featureSplitPoints = new TIntObjectHashMap<TDoubleArrayList>();		
		positiveFeatureIDCounts = new TIntIntHashMap();
		negativeFeatureIDCounts = new TIntIntHashMap();
		positiveExampleCount = 0;
		negativeExampleCount = 0;
		
		featureIDs = new TObjectIntHashMap<String>();
		featureNames = new TIntObjectHashMap<String>();
		
		trained = false;
	}
	
	public void train(Map<Integer, Vector<Example>> trainingSet)
	{
		// Split points and counts pile up in the fields and are never reset, so a second run would
		// mix two training sets.
		if(trained)
			throw new IllegalStateException("Cannot train a discretized naive bayes classifier more than once");
		// Keys 0 (negative) and 1 (positive) are read below.
		if(trainingSet.size() != 2)
			throw new IllegalArgumentException("Training examples must have examples for two categories only.");
		
		// Returning here leaves trained false, so a later classifyExample call throws
		// IllegalStateException.
		if(trainingSet.get(0).size() == 0 || trainingSet.get(1).size() == 0)
		{
			log.debug("No training examples... returning untrained");	
			// we require examples from both categories
			return;
		}

		log.debug("starting training");
		
		numberOfAttributes = trainingSet.get(1).get(0).getFeatureVector().size();
		
		// initialize discretization points
		for(int i=0; i<numberOfAttributes; i++)
			featureSplitPoints.put(i, new TDoubleArrayList());
		
		// count frequencies of generated features
		Vector<Example> negativeExamples = trainingSet.get(0);
		Vector<Example> positiveExamples = trainingSet.get(1);
		positiveExampleCount = positiveExamples.size();
		negativeExampleCount = negativeExamples.size();
		
		log.debug("discretizing features");
		// Must come before countFrequencies: the bin names it counts depend on the final split
		// points.
		discretizeFeatures(negativeExamples, positiveExamples);
		
		log.debug("counting frequencies");
		countFrequencies(negativeExamples, positiveExamples);
		
		log.debug("done");
		
		// we are now trained
		trained = true;
	}
	
	private void countFrequencies(Vector<Example> negativeExamples, Vector<Example> positiveExamples)
	{
		for(Example e : negativeExamples)
		{
			for(int i=0; i<numberOfAttributes; i++)
			{
				// Each attribute of each example lands in exactly one bin, so per class the counts
				// over one attribute's bins add up to that class's example count.
				String fn = getFeatureName(i, e.getFeatureVector().get(i));
				int fid = getFeatureID(fn); // some features might be new as we go from training to testing
				negativeFeatureIDCounts.adjustOrPutValue(fid, 1, 1);
			}
		}

		for(Example e : positiveExamples)
		{
			for(int i=0; i<numberOfAttributes; i++)
			{
				String fn = getFeatureName(i, e.getFeatureVector().get(i));
				int fid = getFeatureID(fn); // some features might be new as we go from training to testing
				positiveFeatureIDCounts.adjustOrPutValue(fid, 1, 1);
			}
		}
	}

	private void discretizeFeatures(Vector<Example> negativeExamples, Vector<Example> positiveExamples)
	{
		// Each attribute is discretized on its own, with its own value counts and split points.
		for(int i=0; i<numberOfAttributes; i++)
		{			
			TDoubleIntHashMap negativeValueCounts = new TDoubleIntHashMap();
			TDoubleIntHashMap positiveValueCounts = new TDoubleIntHashMap();
			TDoubleArrayList valueList = new TDoubleArrayList();
			
			// get a sorted list of all values
			for(Example e : negativeExamples)
			{
				double value = e.getFeatureVector().get(i);
				double roundedValue = Utility.round(value, 1); // yes. we round. to one decimal place.
				// Inserting at -result-1 keeps valueList sorted and free of duplicates, so
				// neighbouring entries give the midpoint candidates.
				int result = valueList.binarySearch(roundedValue);
				if(result < 0)
					valueList.insert(-result-1, roundedValue);
				// Counts are keyed by the rounded value, the same key used in valueList.
				negativeValueCounts.adjustOrPutValue(roundedValue, 1, 1);
			}
			for(Example e : positiveExamples)
			{
				double value = e.getFeatureVector().get(i);
				double roundedValue = Utility.round(value, 1); // yes. we round. to one decimal place.
				int result = valueList.binarySearch(roundedValue);
				if(result < 0)
					valueList.insert(-result-1, roundedValue);
				positiveValueCounts.adjustOrPutValue(roundedValue, 1, 1);
			}
			
			boolean improved = true;
			
			// Greedy search. For one attribute with negatives -10, -5, 1 and positives 0, 5, 10,
			// the score starts at ln 2 ≈ 0.693. Candidate -2.5 gives 4/6 × 0.562 ≈ 0.375. That
			// ties with 3.0, but -2.5 is found first and kept. The second pass adds 3.0 and scores
			// 2/6 × 0.693 ≈ 0.231.
			for(int k=0; k<maxSplits && improved; k++) // stop once a new split no longer improves
			{
				// are there enough attribute values to actually split?
				if(valueList.size() > k+1)
				{
					double best = 0;
					// Larger than any weighted two-class entropy, which is at most ln 2, so the
					// first candidate evaluated always replaces it.
					double lowestig = 10000000000.0;
					
					// evaluate IG of existing split points
					double scoreBefore = evaluateDiscretizationOfAttribute(i, negativeValueCounts, positiveValueCounts);
					
					// try a new split
					for(int j=0; j<valueList.size()-1; j++)
					{
						double candidateSplit = (valueList.get(j)+valueList.get(j+1))/2.0;
						
						// Midpoints already chosen are skipped, so the same split is never added
						// twice.
						if(featureSplitPoints.get(i).contains(candidateSplit))
							continue;
						else // virtually add this candidate split
						{
							// is it == so technically we don't need to remove... but hey
							int result = featureSplitPoints.get(i).binarySearch(candidateSplit);
							// The candidate is inserted in sorted order for now, so the scoring
							// call sees the split set with it included.
							if(result < 0)
								featureSplitPoints.get(i).insert(-result-1, candidateSplit);
							
							double score = evaluateDiscretizationOfAttribute(i, negativeValueCounts, positiveValueCounts);
							// The strict comparison keeps the earliest (smallest) candidate when
							// scores tie.
							if(score < lowestig)
							{
								lowestig = score;
								best = candidateSplit;
							}
							
							// remove the virtual value
							featureSplitPoints.get(i).remove(-result-1);
						}
					}
					
					// A split is kept only if it lowers the score below that of the current set;
					// otherwise this attribute's loop ends early.
					if(lowestig < scoreBefore)
					{
						improved = true;
						// keep the split points sorted
						int position = featureSplitPoints.get(i).binarySearch(best);
						if(position < 0)
							featureSplitPoints.get(i).insert(-position-1, best);
					} else {
						improved = false;
					}
				}
			}
		}
	}

	/**
	 * Returns the class entropy of the attribute's bins, weighted by each bin's share of the
	 * examples, so a lower score means the split points separate the classes better. Each distinct
	 * rounded value's per-class count is added to the bin found by comparing it with the sorted
	 * split points.
	 */
	private double evaluateDiscretizationOfAttribute(
			int attribute,
			TDoubleIntHashMap negativeValueCounts,
			TDoubleIntHashMap positiveValueCounts)
	{
		double score = 0.0;
		int numExamples = 0;
		int numNegExamples = 0;
		int numPosExamples = 0;
		
		// These totals equal the two class example counts, since every example adds one count for
		// this attribute.
		TDoubleIntIterator countNegIt = negativeValueCounts.iterator();
		while(countNegIt.hasNext())
		{
			countNegIt.advance();
			numNegExamples += countNegIt.value();
		}
		TDoubleIntIterator countPosIt = positiveValueCounts.iterator();
		while(countPosIt.hasNext())
		{
			countPosIt.advance();
			numPosExamples += countPosIt.value();
		}
		numExamples = numNegExamples + numPosExamples;
		
		int numBins = featureSplitPoints.get(attribute).size()+1;
		double[] posBinCounts = new double[numBins];
		double[] negBinCounts = new double[numBins];
		
		// initialize bin counts
		for(int i=0; i<numBins; i++)
		{
			posBinCounts[i] = 0.0;
			negBinCounts[i] = 0.0;
		}
		
		// count values in each bin
		TDoubleArrayList points = featureSplitPoints.get(attribute);
		
		// With no split points there is one bin, so the score is just the overall class entropy.
		if(points.size() == 0) // easy case
			return entropy(numNegExamples, numPosExamples);
		
		TDoubleIntIterator negIt = negativeValueCounts.iterator();
		while(negIt.hasNext())
		{
			negIt.advance();
			// Keys below the first point go to bin 0 and keys above the last point go to the final
			// bin.
			if(negIt.key() < points.get(0))
			{
				negBinCounts[0] += (double)negIt.value();
				continue;
			}
			if(negIt.key() > points.get(points.size()-1))
			{
				negBinCounts[numBins-1] += (double)negIt.value();
				continue;
			}
			// The points are sorted, so at most one interval (points[i], points[i+1]] matches a
			// key.
			for(int i=0; i<points.size()-1; i++)
			{
				if(negIt.key() > points.get(i) && negIt.key() <= points.get(i+1))
				{
					negBinCounts[i+1] += (double)negIt.value();
				}
			}
		}
		TDoubleIntIterator posIt = positiveValueCounts.iterator();
		while(posIt.hasNext())
		{
			posIt.advance();
			if(posIt.key() < points.get(0))
			{
				posBinCounts[0] += (double)posIt.value();
				continue;
			}
			if(posIt.key() > points.get(points.size()-1))
			{
				posBinCounts[numBins-1] += (double)posIt.value();
				continue;
			}
			for(int i=0; i<points.size()-1; i++)
			{
				if(posIt.key() > points.get(i) && posIt.key() <= points.get(i+1))
				{
					posBinCounts[i+1] += (double)posIt.value();
				}
			}
		}
		
		// i'm sorry for the weirdness, now put it all together and compute the score
		for(int i=0; i<numBins; i++) // every bin
		{
			// Each bin's entropy is weighted by its fraction of all examples; for example, a bin
			// holding 4 of 6 examples with class counts 1 and 3 adds 4/6 × 0.562 ≈ 0.375.
			score += ((posBinCounts[i] + negBinCounts[i])
					/ (double)numExamples)
					* entropy(negBinCounts[i], posBinCounts[i]);
		}
		
		return score;
	}
	
	/**
	 * Returns the stored ID, or else assigns the next ID (the current map size) and records the
	 * reverse mapping. classifyExample also calls it, so unseen names get IDs there too.
	 */
	private Integer getFeatureID(String featureName)
	{
		if(featureIDs.containsKey(featureName))
			return featureIDs.get(featureName);
		
		int newID = featureIDs.size();
		featureIDs.put(featureName, newID);
		featureNames.put(newID, featureName);
		
		return newID;
	}
	
	/**
	 * Builds "attribute:low-high" for the bin holding the raw value. With points [-2.5, 3.0] on
	 * attribute 0, the value 0 gives "0:-2.5-3.0", -100 gives "0:-Inf--2.5" and 100 gives
	 * "0:3.0-Inf"; an attribute with no points gives "0:All".
	 */
	private String getFeatureName(int attributeNumber, double value)
	{
		String result = attributeNumber+":";
		TDoubleArrayList points = featureSplitPoints.get(attributeNumber);
		
		if(points.size() == 0) // simple case
		{
			result += "All";
			return result;
		}
		
		
		if(value <= points.get(0))
		{
			result += "-Inf-"+points.get(0);
		} else {
			if(value > points.get(points.size()-1))
			{
				result += points.get(points.size()-1)+"-"+"Inf";
			} else {
				for(int i=0; i<points.size()-1; i++)
				{
					if(value > points.get(i) && value <= points.get(i+1))
					{
						result += points.get(i)+"-"+points.get(i+1);
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Natural-log entropy of a two-class split with counts a and b; a pure bin gives 0. For
	 * example, (1, 3) gives p = 0.25 and 0.75, and an entropy of about 0.562.
	 */
	private double entropy(double a, double b)
	{
		if(a == 0.0 || b == 0.0)
			return 0.0;

		double pa = a / (a+b);
		double pb = b / (a+b);
			
		return -(pa)*Math.log(pa)
				 -(pb)*Math.log(pb);
	}
	
	/*
	 * returns a list of values, where index [i] is the confidence in category i.
	 * index 0 is negative
	 * index 1 is positive
	 */
	public List<Double> classifyExample(Example example)
	{
		if(!trained)
			throw new IllegalStateException("Classifier must be trained before calling classifyExample");
		
		if(example.getFeatureVector().size() != numberOfAttributes)
			throw new IllegalArgumentException("Test example had a different number of features than the training examples.");
		
		List<Double> predictions = new ArrayList<Double>(2);
		
		double posScore = 0.0;
		double negScore = 0.0;
		
		for(int i=0; i<numberOfAttributes; i++)
		{
			// The raw value, not a rounded one, is binned here.
			String fn = getFeatureName(i, example.getFeatureVector().get(i));
			Integer fid = getFeatureID(fn);
			// Trove's get returns 0 for an ID never counted, and the smoothing turns that into a
			// small nonzero probability.
			int negativeCount = negativeFeatureIDCounts.get(fid);
			int positiveCount = positiveFeatureIDCounts.get(fid);
			
			// the actual naive bayes classifying part...
			// find the correct P(featureName i | y) 
			// add the log to positiveScore and log for negative
			// multiply by alpha (alpha == 1 is add-one smoothing)
			// add alpha * x where x is number of discretized splits for attribute i
			
			double pGivenPositiveY = (positiveCount + 1.0*alpha) / (positiveExampleCount + alpha*(featureSplitPoints.get(i).size()+1));
			posScore += Math.log(pGivenPositiveY);
			
			double pGivenNegativeY = (negativeCount + 1.0*alpha) / (negativeExampleCount + alpha*(featureSplitPoints.get(i).size()+1));
			negScore += Math.log(pGivenNegativeY);
		}
		
		// add the results to our list of results
		predictions.add(negScore);
		predictions.add(posScore);
		
		return predictions;
	}

	/**
	 * Both classes share -1000 and differ only at -3 against -10; training yields the split points
	 * -505 and -6.5, then scores for -100, 0 and 100 are printed.
	 */
	public static void doAndySimpleTest1()
	{
		Classifier classifier = new DiscretizedNaiveBayesClassifier();
				
		Vector<Example> posExamples = new Vector<Example>();
		
		TDoubleArrayList x;
		x = new TDoubleArrayList();
		x.add(-1000); posExamples.add(new Example(x));
		x = new TDoubleArrayList();
		x.add(-1000); posExamples.add(new Example(x));
		x = new TDoubleArrayList();
		x.add(-3); posExamples.add(new Example(x));
		
		Vector<Example> negExamples = new Vector<Example>();
		x = new TDoubleArrayList();
		x.add(-1000); negExamples.add(new Example(x));
		x = new TDoubleArrayList();
		x.add(-1000); negExamples.add(new Example(x));
		x = new TDoubleArrayList();
		x.add(-10); negExamples.add(new Example(x));
		
		Map<Integer, Vector<Example>> m = new HashMap<Integer, Vector<Example>>();
		m.put(0, negExamples);
		m.put(1, posExamples);
		
		classifier.train(m);
		
		x = new TDoubleArrayList(); x.add(-100);
		System.out.println(classifier.classifyExample(new Example(x)));
		
		x = new TDoubleArrayList(); x.add(0);
		System.out.println(classifier.classifyExample(new Example(x)));
		
		x = new TDoubleArrayList(); x.add(100);
		System.out.println(classifier.classifyExample(new Example(x)));
	}

	/**
	 * All training values are equal, so no split is possible and the one bin is named "0:All".
	 */
	public static void doAndySimpleTest2()
	{
		Classifier classifier = new DiscretizedNaiveBayesClassifier();
				
		Vector<Example> posExamples = new Vector<Example>();
		
		TDoubleArrayList x;
		x = new TDoubleArrayList();
		x.add(-1000); posExamples.add(new Example(x));
		x = new TDoubleArrayList();
		x.add(-1000); posExamples.add(new Example(x));
		
		Vector<Example> negExamples = new Vector<Example>();
		x = new TDoubleArrayList();
		x.add(-1000); negExamples.add(new Example(x));
		x = new TDoubleArrayList();
		x.add(-1000); negExamples.add(new Example(x));
		
		Map<Integer, Vector<Example>> m = new HashMap<Integer, Vector<Example>>();
		m.put(0, negExamples);
		m.put(1, posExamples);
		
		classifier.train(m);
		
		x = new TDoubleArrayList(); x.add(-100);
		System.out.println(classifier.classifyExample(new Example(x)));
		
		x = new TDoubleArrayList(); x.add(0);
		System.out.println(classifier.classifyExample(new Example(x)));
		
		x = new TDoubleArrayList(); x.add(100);
		System.out.println(classifier.classifyExample(new Example(x)));
	}

	/**
	 * Only -6000 separates the classes, giving one split at -3500; the probe -9000 falls in the
	 * bin that holds only that positive value.
	 */
	public static void doAndySimpleTest3()
	{
		Classifier classifier = new DiscretizedNaiveBayesClassifier();
				
		Vector<Example> posExamples = new Vector<Example>();
		
		TDoubleArrayList x;
		x = new TDoubleArrayList();
		x.add(-1000); posExamples.add(new Example(x));
		x = new TDoubleArrayList();
		x.add(-6000); posExamples.add(new Example(x));
		
		Vector<Example> negExamples = new Vector<Example>();
		x = new TDoubleArrayList();
		x.add(-1000); negExamples.add(new Example(x));
		x = new TDoubleArrayList();
		x.add(-1000); negExamples.add(new Example(x));
		
		Map<Integer, Vector<Example>> m = new HashMap<Integer, Vector<Example>>();
		m.put(0, negExamples);
		m.put(1, posExamples);
		
		classifier.train(m);
		
		x = new TDoubleArrayList(); x.add(-9000);
		System.out.println(classifier.classifyExample(new Example(x)));
		
		x = new TDoubleArrayList(); x.add(0);
		System.out.println(classifier.classifyExample(new Example(x)));
		
		x = new TDoubleArrayList(); x.add(100);
		System.out.println(classifier.classifyExample(new Example(x)));
	}

	/**
	 * The training set traced at the discretization loop; it ends with the split points -2.5 and
	 * 3.0.
	 */
	public static void doAndySimpleTest()
	{
		Classifier classifier = new DiscretizedNaiveBayesClassifier();
		
		Vector<Example> posExamples = new Vector<Example>();
		
		TDoubleArrayList x;
		x = new TDoubleArrayList();
		x.add(00); posExamples.add(new Example(x));
		x = new TDoubleArrayList();
		x.add(+5); posExamples.add(new Example(x));
		x = new TDoubleArrayList();
		x.add(+10); posExamples.add(new Example(x));
		
		Vector<Example> negExamples = new Vector<Example>();
		x = new TDoubleArrayList();
		x.add(+1); negExamples.add(new Example(x));
		x = new TDoubleArrayList();
		x.add(-5); negExamples.add(new Example(x));
		x = new TDoubleArrayList();
		x.add(-10); negExamples.add(new Example(x));
		
		Map<Integer, Vector<Example>> m = new HashMap<Integer, Vector<Example>>();
		m.put(0, negExamples);
		m.put(1, posExamples);
		
		classifier.train(m);
		
		x = new TDoubleArrayList(); x.add(-100);
		System.out.println(classifier.classifyExample(new Example(x)));
		
		x = new TDoubleArrayList(); x.add(0);
		System.out.println(classifier.classifyExample(new Example(x)));
		
		x = new TDoubleArrayList(); x.add(100);
		System.out.println(classifier.classifyExample(new Example(x)));
	}

	/**
	 * Each example has 100000 attributes that repeat one value, which runs the per-attribute
	 * discretization at large scale.
	 */
	public static void doAndySimpleTest4()
	{
		Classifier classifier = new DiscretizedNaiveBayesClassifier();
		
		Vector<Example> posExamples = new Vector<Example>();
		
		TDoubleArrayList x;
		x = new TDoubleArrayList();
		for(int i=0; i<100000; i++) {
			x.add(00);
		}
		posExamples.add(new Example(x));
		x = new TDoubleArrayList();
		for(int i=0; i<100000; i++) {
			x.add(+5);
		}
		posExamples.add(new Example(x));
		x = new TDoubleArrayList();
		for(int i=0; i<100000; i++) {
			x.add(+10);
		}
		posExamples.add(new Example(x));
		
		Vector<Example> negExamples = new Vector<Example>();
		x = new TDoubleArrayList();
		for(int i=0; i<100000; i++) {
			x.add(-1);
		}
		negExamples.add(new Example(x));
		x = new TDoubleArrayList();
		for(int i=0; i<100000; i++) {
			x.add(-5);
		}
		negExamples.add(new Example(x));
		x = new TDoubleArrayList();
		for(int i=0; i<100000; i++) {
			x.add(-10);
		}
		negExamples.add(new Example(x));
		
		Map<Integer, Vector<Example>> m = new HashMap<Integer, Vector<Example>>();
		m.put(0, negExamples);
		m.put(1, posExamples);
		
		classifier.train(m);
		
		x = new TDoubleArrayList(); for(int i=0; i<100000; i++) { x.add(-100); }
		System.out.println(classifier.classifyExample(new Example(x)));
		
		x = new TDoubleArrayList(); for(int i=0; i<100000; i++) { x.add(0); }
		System.out.println(classifier.classifyExample(new Example(x)));
		
		x = new TDoubleArrayList(); for(int i=0; i<100000; i++) { x.add(100); }
		System.out.println(classifier.classifyExample(new Example(x)));
	}
	
	/**
	 * Runs the five probe cases in order and prints the score pairs.
	 */
	public static void main(String args[])
	{
		doAndySimpleTest();
		doAndySimpleTest1();
		doAndySimpleTest2();
		doAndySimpleTest3();
		doAndySimpleTest4();
	}
}
