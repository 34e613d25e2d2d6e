/*
 * Linear scorer over index-to-value feature maps, where params[0] is the default-feature weight
 * and params[i] is the weight of feature i. classify reports the weighted sum as the score of the
 * single "yes" label. It needs features set through setFeatureIndices, and params set through
 * loadFromString or setParams, before it classifies.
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

public class PerceptronClassifier extends Classifier
{
  static Logger log = Logger.getLogger(PerceptronClassifier.class);
  
  public PerceptronClassifier()
  {
    labelDict = new LabelAlphabet();
    labelDict.lookupIndex("yes");
  }
  
  /**
   * Sets only the map; numFeats and features stay unset until setFeatureIndices runs.
   */
  public PerceptronClassifier(Map<String,Integer> features)
  {
    this();
    featureIndices = features;
  }
  
  @Override
  public float getDefaultFeatureWeight()
  {
    return params[0];
  }

  @Override
  public Classification classify(Instance instance, float[] theParams, boolean useDefaultFeat)
  {
    // Default weight 0.5 and features valued 1 and 0.5 with weights 2 and -1 give 0.5 + 2 - 0.5 =
    // 2.0; when useDefaultFeat is false the sum starts at 0.
    float sum = useDefaultFeat ? theParams[0] : 0.0F;
    log.debug("sum: " + sum);
    Map<Integer,Float> activeFeatInds = (Map<Integer,Float>)instance.getData();
    for (Map.Entry<Integer,Float> e : activeFeatInds.entrySet())
    {
      int ind = e.getKey();
      String feat = features.get(ind);
      log.debug("feat: " + feat);
      float xVal = e.getValue();
      log.debug("xVal: " + xVal);
      log.debug("theParams[ind]: " + theParams[ind]);
      sum += xVal * theParams[ind];
      log.debug("sum: " + sum);
      if (feat.startsWith("INST_"))
        sum += 0.0F;
    }
    double[] arr = new double[2];
    arr[1] = sum;
    return new Classification(instance, null, new LabelVector(labelDict, arr));
  }
  
  public String getFeatureWeightsForInst(Instance inst)
  {
    StringBuilder sb = new StringBuilder();
    Map<String,Double> map = new HashMap<String,Double>();
    List<String> nas = new ArrayList<String>();
    sb.append("<default>:");
    sb.append(String.format("%.6f", params[0]));
    sb.append("   ");
    Map<Integer,Float> feats = (Map<Integer,Float>)inst.getData();
    for (Map.Entry<Integer,Float> e : feats.entrySet()) {
      Integer ind = e.getKey();
      String ft = features.get(ind);
      double pos = params[ind];
      // Features with a zero weight are left out of the report, and the rest are ordered by their
      // signed weight.
      if (pos != 0)
        map.put(String.format("%s:%.6f", ft, pos), pos);
      else
        nas.add(ft);
    }
    for (Map.Entry<String,Double> e : MapUtility.sortMapByValue(map, true))
    {
      sb.append(e.getKey());
      sb.append("   ");
    }
    return sb.toString().trim();
  }
}
