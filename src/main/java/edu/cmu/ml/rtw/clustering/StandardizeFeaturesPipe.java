/*
 * Rescales sparse feature vectors to z-scores. initializeFromFeatureVectors first computes each
 * alphabet feature's mean and variance over a list of vectors. pipe then replaces every feature
 * present in an instance with (value - mean) / sqrt(variance), and features absent from the vector
 * stay absent.
 */
package edu.cmu.ml.rtw.clustering;

import cc.mallet.pipe.Pipe;
import cc.mallet.types.Alphabet;
import cc.mallet.types.FeatureVector;
import cc.mallet.types.Instance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

public class StandardizeFeaturesPipe extends Pipe {
  private static Logger log = Logger.getLogger(StandardizeFeaturesPipe.class);
  
  private HashMap<Object,Double> featureVariances;
  private HashMap<Object,Double> featureMeans;
  private Alphabet alphabet;
  public StandardizeFeaturesPipe(Alphabet alphabet, HashMap<Object,Double> featureVariances, HashMap<Object,Double> featureMeans) {
    this.featureVariances = featureVariances;
    this.featureMeans = featureMeans;
    this.alphabet = alphabet;
  }

  @Override
  public Instance pipe(Instance inst) {
    FeatureVector v = (FeatureVector) inst.getData();
    // Walks the whole alphabet and keeps the entries present in this vector, so the rebuilt vector
    // lists features in alphabet order.
    Object[] alphabetObjs = alphabet.toArray();
    
    List<Object> activeFeatures = new ArrayList<Object>();
    for (Object obj : alphabetObjs) {
      if (v.contains(obj)) {
        activeFeatures.add(obj);
      }
    }
    
    double[] values = new double[activeFeatures.size()];
    
    for (int i = 0; i < activeFeatures.size(); i++) {
      Object obj = activeFeatures.get(i);
      if (featureMeans.containsKey(obj) && featureVariances.containsKey(obj)) {
        // For example, with mean 1 and variance 4, a value of 3 becomes (3 - 1) / 2 = 1.
        values[i] = (v.value(obj)-featureMeans.get(obj)) / Math.sqrt(featureVariances.get(obj));
      } else {
        values[i] = 0.0; // We've never seen this feature before, so just standardize it as zero
      }
    }
    
    int[] activeFeatureInds = alphabet.lookupIndices(activeFeatures.toArray(), true);
    
    inst.setData(new FeatureVector(alphabet, activeFeatureInds, values));
    return inst;
  }
  
  
  
  /**
   * Sums and sums of squares run over all vectors, and a vector lacking a feature counts as zero
   * because the divisor is the full vector count. Variance is the mean of squares minus the
   * squared mean; for example, two vectors, one with value 2 and one without the feature, give
   * mean 1 and variance 4/2 - 1 = 1.
   */
  public static StandardizeFeaturesPipe initializeFromFeatureVectors(List<FeatureVector> featureVectors, Alphabet alphabet) {
    Object[] objects = alphabet.toArray();
    double[] runningSum = new double[objects.length];
    double[] runningSquareSum = new double[objects.length];
    for (int i = 0; i < objects.length; i++) {
      runningSum[i] = 0d;
      runningSquareSum[i] = 0d;
    }
    
    for (FeatureVector v : featureVectors) {
      for (int i = 0; i < objects.length; i++) {
        Object obj = objects[i];
        if (v.contains(obj)) {
          runningSum[i] += v.value(obj);
          runningSquareSum[i] += v.value(obj)*v.value(obj);
        }
      }
    }
    
    HashMap<Object,Double> featureVariances = new HashMap<Object,Double>();
    HashMap<Object,Double> featureMeans = new HashMap<Object,Double>();
    for (int i = 0; i < objects.length; i++) {
      double mean = runningSum[i]/featureVectors.size();
      double variance =  runningSquareSum[i]/featureVectors.size() - mean*mean;
      featureMeans.put(objects[i], mean);
      featureVariances.put(objects[i],  variance);
      log.debug((String) objects[i] + " mean: " + mean + " variance: " + variance);
    }
    return new StandardizeFeaturesPipe(alphabet, featureVariances, featureMeans);
  }

}
