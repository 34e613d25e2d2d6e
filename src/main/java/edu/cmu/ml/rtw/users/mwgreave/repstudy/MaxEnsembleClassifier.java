package edu.cmu.ml.rtw.users.mwgreave.repstudy;

import cc.mallet.classify.Classification;
import cc.mallet.classify.Classifier;
import cc.mallet.types.Instance;
import cc.mallet.types.LabelAlphabet;
import cc.mallet.types.LabelVector;

import java.util.TreeMap;

/**
 * Takes a set of probabilistic, multi-class classifiers, and
 * for each instance, runs all of them, creating a mapping of labels to their individual max confidence across models.
 *
 */
public class MaxEnsembleClassifier extends Classifier {

  private static final long serialVersionUID = 1L;

  public Classifier[] ensemble;
  public LabelAlphabet targets;
  public int numLbls;
  
  public MaxEnsembleClassifier(Classifier[] classifiers, LabelAlphabet targetAlphabet) {
    ensemble = new Classifier[classifiers.length];
    // The array is copied, so later changes to the caller's array do not alter the ensemble. The
    // classifiers themselves are shared.
    System.arraycopy(classifiers, 0, ensemble, 0, classifiers.length);
    
    this.targets = targetAlphabet;
    this.numLbls = this.targets.size();
  }
  
  /**
   * Used to run a model on a single instance.
   * For this, we instead take the max of each models value for the labels it returns.
   */
  @Override
  public Classification classify(Instance instance) {
    // The TreeMap keeps label indices sorted, so the output arrays come out in ascending index
    // order.
    TreeMap<Integer, Double> predictions = new TreeMap<Integer, Double>();
    int classifierID = 0;
    for (Classifier cfier : this.ensemble) {
      // get the best label & confidence pair for this classifier on that instance
      Classification c = cfier.classify(instance);
      LabelVector l = c.getLabelVector();
      // Only each classifier's top label counts. For example, A picks 3 at 0.6, B picks 3 at 0.8
      // and C picks 1 at 0.9, which gives {1:0.9, 3:0.8}. Labels that no classifier picks are
      // absent from the result.
      int lblIdx = l.getBestIndex();
      double lblVal = l.getBestValue();
      
      // store it's max confidence across classifiers
      if (predictions.containsKey(lblIdx))
        predictions.put(lblIdx, Math.max(predictions.get(lblIdx),lblVal));
      else
        predictions.put(lblIdx, lblVal);
      
      // The ID is incremented before printing, so printed IDs start at 1.
      ++classifierID;
      System.out.println(
        "\nCLASSIFIER ID:   " + classifierID + "\n" +
        "INSTANCE: " + instance.getName() + "\n" +
        "MAXENSEMBLE:\t\t\t" + l + ": " + l.getBestValue() + "\n");
    }
    
    // populate the label & score arrays
    int[] labelIndices = new int[predictions.keySet().size()];
    double[] labelValues = new double[labelIndices.length];
    int i=0;
    for (Integer classIndex : predictions.keySet()) {
      labelIndices[i] = classIndex;
      labelValues[i] = predictions.get(classIndex);
      System.out.println("Max'd:\t" + labelIndices[i] + "  :  " + labelValues[i]);
      i++;
    }
    
    // return new Classifications that uses the arrays, post max'ing
    return new Classification(instance, this, new LabelVector(targets, labelIndices, labelValues));
  }

}
