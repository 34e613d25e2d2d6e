/*
 * Base for binary scorers that share a feature-to-index map and a weight array. setFeatureIndices
 * fixes the map and the feature count, then loadFromString fills params with numParams() weights.
 * prepareInstance and tsDataFieldToMap turn feature strings into an index-to-value map that they
 * store as the instance's data. Every classify overload leads to the abstract three-argument form,
 * which by default uses the loaded params and the default feature.
 */
package edu.cmu.ml.rtw.micro.classify;

import cc.mallet.classify.Classification;
import cc.mallet.pipe.Pipe;
import cc.mallet.types.Instance;
import cc.mallet.types.LabelAlphabet;
import cc.mallet.types.Token;
import cc.mallet.types.TokenSequence;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public abstract class Classifier
{
  protected static final Pattern loadPatt =
    Pattern.compile("^(\\S+)\\s+(\\S+)");
  /**
   * Filled by loadFromString or setParams, and used by classify whenever no other array is passed.
   */
  protected float[] params;
  protected LabelAlphabet labelDict;
  protected Map<String,Integer> featureIndices;
  List<String> features;
  protected int numFeats;

  public void setFeatureIndices(Map<String,Integer> featureIndices,
    List<String> features)
  {
    this.featureIndices = featureIndices;
    this.features = features;
    // numFeats sizes the parameter array in loadFromString, through numParams, so this must run
    // before loading weights.
    this.numFeats = featureIndices.size();
  }
  
  public float[] getParams()
  {
    return params;
  }
  
  public void setParams(float[] newParams) {
    params = newParams;
  }
  
  public abstract String getFeatureWeightsForInst(Instance inst);
  
  public abstract float getDefaultFeatureWeight();
  
  public Instance createInstance(String[] feats, boolean normalize)
  {
    Instance ret = new Instance(null, null, null, null);
    prepareInstance(feats, ret, normalize);
    return ret;
  }
  
  /**
   * Maps each known feature to its index with value 1, or with the number after the marker
   * "feature(conf)=", and drops unknown features. With a->0 and b->1, the input ["a",
   * "bfeature(conf)=3", "z"] gives {0:1, 1:3}, or {0:0.25, 1:0.75} when normalized. A repeated
   * feature keeps its last value but adds to the sum each time it appears.
   */
  public void prepareInstance(String[] feats, Instance inst, boolean normalize)
  {
    Map<Integer,Float> activeFeatInds = new HashMap<Integer,Float>();
    float sum = 0.0F;
    for (String feat : feats)
    {
      // The marker is 14 characters long, hence sepInd + 14; a marker at position 0 is not taken
      // as a separator.
      int sepInd = feat.indexOf("feature(conf)=");
      String realFeat =
        new String(sepInd > 0 ? feat.substring(0,sepInd) : feat);
      Integer featInd = featureIndices.get(realFeat);
      if (featInd != null)
      {
        float summand = sepInd > 0
            ? Float.parseFloat(new String(feat.substring(sepInd + 14)))
            : 1.0F;
        sum += summand;
        activeFeatInds.put(featInd, summand);
      }
    }
    // When the values sum to zero the division yields NaN or infinity. Replacing the values of
    // existing keys during the loop is not a structural change to the map.
    if (normalize)
    {
      for (Map.Entry<Integer,Float> e : activeFeatInds.entrySet())
      {
        Float v = e.getValue();
        activeFeatInds.put(e.getKey(), v / sum);
      }
    }
    inst.setData(activeFeatInds);
  }
  
  /**
   * Replaces a TokenSequence data field with the index map built from the token texts, so the
   * instance's data must be a TokenSequence.
   */
  public void tsDataFieldToMap(Instance inst, boolean normalize)
  {
    TokenSequence ts = (TokenSequence)inst.getData();
    String[] feats = new String[ts.size()];
    for (int i = 0; i < ts.size(); ++i)
    {
      Token t = ts.get(i);
      feats[i] = t.getText();
    }
    prepareInstance(feats, inst, normalize);
  }
  
  public Classification classify(Instance instance) {
    return classify(instance, params);
  }
  
  public Classification classify(Instance instance, boolean useDefaultFeat) {
    return classify(instance, params, useDefaultFeat);
  }
  
  public Classification classify(Instance instance, float[] theParams) {
    return classify(instance, theParams, true);
  }
  
  public abstract Classification classify(Instance instance, float[] theParams, boolean useDefaultFeat);
  
  /** The number of weights loadFromString reads: one per feature. */
  protected int numParams() {
    return numFeats;
  }
  
  public void loadFromString(String str) {
    loadFromString(str, null);
  }

  /**
   * The weights are the space-separated floats after the first tab. With no tab the whole string
   * is parsed. More values than numParams(), or a bad number, throws a RuntimeException.
   */
  public void loadFromString(String str, Pipe pipe)
  {
    params = new float[numParams()];
    try
    {
      int ind = 0;
      // indexOf returns -1 when there is no tab, so parsing starts at 0; fewer values than
      // numParams() leave the remaining weights at zero.
      String s = new String(str.substring(str.indexOf("\t") + 1));
      for (String part : s.split(" "))
        params[ind++] = Float.parseFloat(new String(part));
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }
}
