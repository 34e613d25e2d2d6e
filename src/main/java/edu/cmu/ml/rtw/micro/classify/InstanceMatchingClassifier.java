/*
 * Scores an instance by finding an "INST_<label>" token in its token data and reporting that
 * token's conf value as the score, with no weights involved. The label comes from the model file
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

public class InstanceMatchingClassifier extends Classifier
{
  String label;
  
  public InstanceMatchingClassifier() {
    labelDict = new LabelAlphabet();
    labelDict.lookupIndex("yes");
  }
  
  @Override
  public Classification classify(Instance inst, float[] params, boolean useDefaultFeat) {
    double[] arr = new double[2];
    for (Token t : (TokenSequence)inst.getData()) {
      // The text must equal INST_ plus the label, so the suffix checks reject every token when the
      // label itself ends in ARG1 or ARG2.
      if (t.getText().equals("INST_" + label) && !t.getText().endsWith("ARG1") && !t.getText().endsWith("ARG2")) {
        arr[1] = t.getFeatureValue("conf");
        return new Classification(inst, null, new LabelVector(labelDict, arr));
      }
    }
    // Returns null, not a zero score, when no token matches.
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
    String ret = "";
    for (Token t : (TokenSequence)inst.getData()) {
      if (t.getText().equals("INST_" + label)) {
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
    // With no tab, indexOf gives -1 and substring throws StringIndexOutOfBoundsException.
    label = str.substring(0, str.indexOf("\t"));
  }
}
