/*
 * Two perceptron variants that can bypass the learned weights when an instance's token data holds
 * an "INST_<label>" token, where label is the last path segment of the model file. One variant
 * chooses once, at load time, from stored performance scores; the other chooses per instance, from
 * whether other INST_ tokens are present.
 */
package edu.cmu.ml.rtw.micro.classify;

import cc.mallet.classify.Classification;
import cc.mallet.pipe.Pipe;
import cc.mallet.types.Instance;
import cc.mallet.types.LabelVector;
import cc.mallet.types.Token;
import cc.mallet.types.TokenSequence;

import edu.cmu.ml.rtw.util.files.FileUtility;

public class CombinedClassifiers
{
  public static class PerformanceBasedSelection extends PerceptronClassifier {
    String label;
    boolean useNELL = false;
    
    /**
     * For fileName "dir/lab" it reads "dir-perf/lab" and "dir-base-perf/lab" and takes the second
     * tab-separated field of each file's first line; a tie also selects the token path.
     */
    public void loadFromFile(String fileName, Pipe pipe) {
      int sepInd = fileName.lastIndexOf("/");
      label = fileName.substring(sepInd + 1);
      double nellPerf = 0.0, microNellPerf = 0.0;
      
      String perfFile = fileName.substring(0, sepInd) + "-perf" + fileName.substring(sepInd);
      String[] parts = FileUtility.readFileIntoList(perfFile).get(0).split("\\t");
      microNellPerf = Double.parseDouble(parts[1]);
      
      perfFile = fileName.substring(0, sepInd) + "-base-perf" + fileName.substring(sepInd);
      parts = FileUtility.readFileIntoList(perfFile).get(0).split("\\t");
      nellPerf = Double.parseDouble(parts[1]);
      
      if (nellPerf >= microNellPerf)
        useNELL = true;
    }
    
    @Override
    public Classification classify(Instance inst, boolean useDefaultFeat) {
      // When the token path is on and the label's token is present, the score is that token's conf
      // value plus 100; otherwise the perceptron score is used.
      double[] arr = new double[2];
      for (Token t : (TokenSequence)inst.getData()) {
        if (t.getText().equals("INST_" + label) && useNELL) {
          arr[1] = t.getFeatureValue("conf") + 100.0;
          return new Classification(inst, null, new LabelVector(labelDict, arr));
        }
      }
      return super.classify(inst);
    }
  }
  
  public static class AmbiguityBasedSelection extends PerceptronClassifier {
    String label;
    
    public void loadFromFile(String fileName, Pipe pipe) {
      label = fileName.substring(fileName.lastIndexOf("/") + 1);
    }
    
    @Override
    public Classification classify(Instance inst, boolean useDefaultFeat) {
      // Returns the perceptron score as soon as both the label's INST_ token and some other INST_
      // token have been seen. It returns conf plus 100 when only the label's token appears, and
      // null when that token is absent.
      double[] arr = new double[2];
      boolean labelFound = false, otherFound = false;
      for (Token t : (TokenSequence)inst.getData()) {
        if (t.getText().equals("INST_" + label)) {
          labelFound = true;
          arr[1] = t.getFeatureValue("conf") + 100.0;
        } else if (t.getText().startsWith("INST_")) {
          otherFound = true;
        }
        if (labelFound && otherFound)
          return super.classify(inst);
      }
      if (labelFound)
        return new Classification(inst, null, new LabelVector(labelDict, arr));
      return null;
    }
  }
}
