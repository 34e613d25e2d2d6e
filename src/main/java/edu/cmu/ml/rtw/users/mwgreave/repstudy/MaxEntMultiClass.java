/*
 * Subclasses MALLET's Classifier and overrides only classify, which yields no Classification
 * object for any instance it is given.
 */
package edu.cmu.ml.rtw.users.mwgreave.repstudy;

import cc.mallet.classify.Classification;
import cc.mallet.classify.Classifier;
import cc.mallet.types.Instance;

/**
 * Placeholder classifier; classify always returns null.
 */
public class MaxEntMultiClass extends Classifier {

  @Override
  public Classification classify(Instance instance) {
    return null;
  }

}
