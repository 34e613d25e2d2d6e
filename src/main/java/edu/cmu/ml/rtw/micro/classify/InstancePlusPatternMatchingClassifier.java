/*
 * Scores an instance from its token data using the conf value of an "INST_<label>" token, falling
 * back to a "PATT_<label>" token, with no learned weights. The label comes from the model file
 * name, or from the text before the first tab of a model string.
 */
package edu.cmu.ml.rtw.micro.classify;

import cc.mallet.classify.Classification;
import cc.mallet.pipe.Pipe;
import cc.mallet.types.Instance;
import cc.mallet.types.LabelAlphabet;
import cc.mallet.types.LabelVector;
import cc.mallet.types.Token;
import cc.mallet.types.TokenSequence;

public class InstancePlusPatternMatchingClassifier extends Classifier
{
  String label;
  
  public InstancePlusPatternMatchingClassifier() {
    labelDict = new LabelAlphabet();
    labelDict.lookupIndex("yes");
  }
  
  @Override
  public Classification classify(Instance inst, float[] params, boolean useDefaultFeat) {
    double[] arr = new double[2];
    Double instConf = null;
    Double pattConf = null;
    // The loop keeps the last matching token of each kind, so a duplicate token resolves to the
    // later conf value.
    for (Token t : (TokenSequence)inst.getData()) {
      if (t.getText().equals("INST_" + label))
        instConf = t.getFeatureValue("conf");
      if (t.getText().equals("PATT_" + label))
        pattConf = t.getFeatureValue("conf");
    }
    // The instance token wins whenever it is present: INST conf 0.4 with PATT conf 0.9 scores 0.4.
    // The result is null when neither token appears.
    if (instConf != null) {
      arr[1] = instConf;
      return new Classification(inst, null, new LabelVector(labelDict, arr));
    } else if (pattConf != null) {
      arr[1] = pattConf;
      return new Classification(inst, null, new LabelVector(labelDict, arr));
    }
    return null;
  }
  
  @Override
  public Classification classify(Instance inst, boolean useDefaultFeature) {
    return classify(inst);
  }

  @Override
  public float getDefaultFeatureWeight() {
    return 0.0F;
  }
 
  @Override
  public String getFeatureWeightsForInst(Instance inst) {
    // Lists the matched token names in token order, each followed by a space.
    String ret = "";
    for (Token t : (TokenSequence)inst.getData()) {
      if (t.getText().equals("INST_" + label))
        ret = ret + t.getText() + " ";
      if (t.getText().equals("PATT_" + label))
        ret = ret + t.getText() + " ";
    }
    return ret;
  }

  public void loadFromFile(String fileName, Pipe pipe)
  {
    label = fileName.substring(fileName.lastIndexOf("/") + 1);
  }
  
  @Override
  public void loadFromString(String str, Pipe pipe)
  {
    label = str.substring(0, str.indexOf("\t"));
  }
}
