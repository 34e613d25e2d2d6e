package edu.cmu.ml.rtw.clustering;

import cc.mallet.types.FeatureVector;

public class CosineDistanceMetric implements DistanceMetric {

  public double getDistance(FeatureVector v1, FeatureVector v2) {
    double dotProd = v1.dotProduct(v2);
    // Divides by the product of the two-norms, so (1,1) against (1,0) gives 1 - 1/sqrt(2).
    return 1.0 - dotProd / (v1.twoNorm() * v2.twoNorm());
  }

}
