/*
 * Scores an instance by the conf value of the first "PATT_<label>" token in its token data, with
 * no learned weights, and returns null when there is no such token. The label comes from the model
 * file name, or from the text before the first tab of a model string.
 */
package edu.cmu.ml.rtw.micro.classify;

import cc.mallet.classify.Classification;
import cc.mallet.pipe.Pipe;
import cc.mallet.types.Instance;
import cc.mallet.types.LabelAlphabet;
import cc.mallet.types.LabelVector;
import cc.mallet.types.Token;
import cc.mallet.types.TokenSequence;

public class PatternMatchingClassifier extends Classifier
{
  String label;
  
  public PatternMatchingClassifier() {
    labelDict = new LabelAlphabet();
    labelDict.lookupIndex("yes");
  }
  
  @Override
  public Classification classify(Instance inst, float[] params, boolean useDefaultFeat) {
    double[] arr = new double[2];
    for (Token t : (TokenSequence)inst.getData()) {
      if (t.getText().equals("PATT_" + label)) {
        arr[1] = t.getFeatureValue("conf");
        return new Classification(inst, null, new LabelVector(labelDict, arr));
      }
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
    // Returns the matching token text, or an empty string when no token matches.
    String ret = "";
    for (Token t : (TokenSequence)inst.getData()) {
      if (t.getText().equals("PATT_" + label)) {
        ret = t.getText();
      }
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
