/*
 * Single-method contract giving the distance between two MALLET feature vectors.
 */
package edu.cmu.ml.rtw.clustering;

import cc.mallet.types.FeatureVector;

public interface DistanceMetric {
  public double getDistance(FeatureVector v1, FeatureVector v2);
}
