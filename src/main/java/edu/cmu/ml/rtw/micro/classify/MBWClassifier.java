/*
 * Linear scorer with two weight blocks in one array. Positive weights sit in params[0..numFeats)
 * and negative weights in params[numFeats..2*numFeats), and index 0 of each block is the default
 * feature. setFeatureIndices sizes the array to twice the feature count, numParams makes
 * loadFromString read that many values, and classify reports the difference of the two weighted
 * sums.
 */
package edu.cmu.ml.rtw.micro.classify;

import cc.mallet.classify.Classification;
import cc.mallet.types.Instance;
import cc.mallet.types.LabelAlphabet;
import cc.mallet.types.LabelVector;

import edu.cmu.ml.rtw.util.MapUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class MBWClassifier extends Classifier
{
  static Logger log = Logger.getLogger(MBWClassifier.class);
  
  public MBWClassifier()
  {
    labelDict = new LabelAlphabet();
    labelDict.lookupIndex("yes");
  }
  
  public MBWClassifier(Map<String,Integer> features)
  {
    this();
    // This constructor sets only the map; numFeats stays 0 and features stays null until
    // setFeatureIndices runs.
    featureIndices = features;
  }
  
  @Override
  public float getDefaultFeatureWeight()
  {
    return params[0] - params[numFeats];
  }
  
  @Override
  public void setFeatureIndices(Map<String,Integer> featureIndices, List<String> features) {
    super.setFeatureIndices(featureIndices, features);
    params = new float[numFeats * 2];
  }

  @Override
  protected int numParams() {
    return numFeats * 2;
  }

  @Override
  public Classification classify(Instance instance, float[] theParams, boolean useDefaultFeat)
  {
    // With defaults 0.5 and 0.2 and one feature of value 1 whose positive weight is 1.0 and
    // negative weight is 0.4, the score is 1.5 - 0.6 = 0.9.
    float posSum = useDefaultFeat ? theParams[0] : 0.0F;
    float negSum = useDefaultFeat ? theParams[numFeats] : 0.0F;
    log.debug("posSum: " + posSum);
    log.debug("negSum: " + negSum);
    Map<Integer,Float> activeFeatInds = (Map<Integer,Float>)instance.getData();
    for (Map.Entry<Integer,Float> e : activeFeatInds.entrySet())
    {
      int ind = e.getKey();
      float xVal = e.getValue();
      log.debug("feat: " + features.get(ind) + ", +wght: " + theParams[ind] + ", -wght: " + theParams[numFeats + ind]);
      posSum += xVal * theParams[ind];
      negSum += xVal * theParams[numFeats + ind];
    }
    double[] arr = new double[2];
    arr[1] = posSum - negSum;
    log.debug("score: " + arr[1]);
    return new Classification(instance, null, new LabelVector(labelDict, arr));
  }
  
  public String getFeatureWeightsForInst(Instance inst)
  {
    // Starts with both default weights, then lists the features that have a nonzero weight,
    // ordered by the sum of the absolute values of their two weights. Features whose two weights
    // are both zero are left out.
    StringBuilder sb = new StringBuilder();
    Map<String,Double> map = new HashMap<String,Double>();
    List<String> nas = new ArrayList<String>();
    sb.append("<default>:");
    sb.append(String.format("%.6f,%.6f", params[0], params[numFeats]));
    sb.append("   ");
    Map<Integer,Float> feats = (Map<Integer,Float>)inst.getData();
    for (Map.Entry<Integer,Float> e : feats.entrySet()) {
      Integer ind = e.getKey();
      String ft = features.get(ind);
      double pos = params[ind], neg = params[numFeats + ind];
      if (pos == 0 && neg == 0)
        nas.add(ft);
      else
        map.put(String.format("%s:%.6f,%.6f", ft, pos, neg), Math.abs(pos) + Math.abs(neg));
    }
    for (Map.Entry<String,Double> e : MapUtility.sortMapByValue(map, true))
    {
      sb.append(e.getKey());
      sb.append("   ");
    }
    return sb.toString().trim();
  }
}
