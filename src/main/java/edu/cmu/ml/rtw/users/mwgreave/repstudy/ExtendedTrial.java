/*
 * Extends MALLET's Trial with public accuracy, F1, precision and recall fields that start at zero;
 * nothing here computes them.
 */
package edu.cmu.ml.rtw.users.mwgreave.repstudy;

import cc.mallet.classify.Classifier;
import cc.mallet.classify.Trial;
import cc.mallet.types.InstanceList;

public class ExtendedTrial extends Trial {
  public double accuracy, F1, precision, recall;

  public ExtendedTrial(Classifier c, InstanceList ilist) {
    super(c, ilist);
    accuracy  = 0.0;
    F1        = 0.0;
    precision = 0.0;
    recall    = 0.0;
  }
}
