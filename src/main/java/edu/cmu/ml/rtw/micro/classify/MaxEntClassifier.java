/*
 * Wraps a MALLET MaxEnt model read from a file by Java deserialization; classify ignores the
 * shared params array and the useDefaultFeat flag, and loading from a string is not supported. The
 * weight report reads the MaxEnt parameter array as one row per label, each row holding the
 * feature weights followed by the default-feature weight.
 */
package edu.cmu.ml.rtw.micro.classify;

import cc.mallet.classify.Classification;
import cc.mallet.classify.MaxEnt;
import cc.mallet.pipe.Pipe;
import cc.mallet.types.Alphabet;
import cc.mallet.types.FeatureVector;
import cc.mallet.types.Instance;

import edu.cmu.ml.rtw.util.MapUtility;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MaxEntClassifier extends Classifier
{
  public MaxEnt classifier;
  
  @Override
  public Classification classify(Instance inst, float[] params, boolean useDefaultFeat)
  {
    return classifier.classify(inst);
  }
  
  @Override
  public float getDefaultFeatureWeight()
  {
    // Reads row 0, so the result is the default weight of the label at index 0.
    return (float)classifier.getParameters()[classifier.getDefaultFeatureIndex()];
  }
  
  public void loadFromFile(String fileName, Pipe pipe)
  {
    try
    {
      ObjectInputStream s =
        new ObjectInputStream(new FileInputStream(fileName));
      classifier = (MaxEnt)s.readObject();
      s.close();
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }
  
  public void loadFromString(String str, Pipe pipe)
  {
    throw new RuntimeException("not yet implemented!");
  }
  
  /**
   * Takes one argument, so it overloads rather than overrides the base method; a call with two
   * arguments still runs the base code.
   */
  public void setFeatureIndices(Map<String,Integer> featureIndices)
  {
    // no-op
  }
  
  @Override
  public String getFeatureWeightsForInst(Instance inst) {
    return getFeatureWeightsForInst(inst, "1");
  }
  
  public String getFeatureWeightsForInst(Instance inst, String label)
  {
    int labelInd = classifier.getLabelAlphabet().lookupIndex(label);
    double[] params = classifier.getParameters();
    int maxFeatsIndex = classifier.getDefaultFeatureIndex();
    FeatureVector fv = (FeatureVector)inst.getData();
    StringBuilder sb = new StringBuilder();
    int numLoc = fv.numLocations();
    Alphabet dict = fv.getAlphabet();
    sb.append("<default>:");
    // Each row is maxFeatsIndex + 1 long with the default weight last: with a default index of 4,
    // label 1's row starts at 5 and its default weight is at 9.
    sb.append(String.format("%.6f", params[labelInd * (maxFeatsIndex + 1) + maxFeatsIndex]));
    sb.append("   ");
    Map<String,Double> map = new HashMap<String,Double>();
    List<String> nas = new ArrayList<String>();
    for (int i = 0; i < numLoc; ++i)
    {
      int fi = fv.indexAtLocation(i);
      String name = (String)dict.lookupObject(fi);
      // Indices at or beyond the default index have no weight in the row, so they are listed as
      // N/A after the sorted weights.
      if (fi < maxFeatsIndex) {
        double wght = params[labelInd * (maxFeatsIndex + 1) + fi];
        map.put(name, wght);
      } else {
        nas.add(name);
      }
    }
    for (Map.Entry<String,Double> e : MapUtility.sortMapByValue(map, true)) {
      sb.append(e.getKey() + ":");
      sb.append(String.format("%.6f", e.getValue()));
      sb.append("   ");
    }
    for (String na : nas) {
      sb.append(na + ":");
      sb.append("N/A");
      sb.append("   ");
    }
    return sb.toString();
  }
}
