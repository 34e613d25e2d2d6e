/*
 * Single-method contract that maps a Cluster to a numeric confidence.
 */
package edu.cmu.ml.rtw.clustering;

public interface ConfidenceMeasure {
  public double getConfidence(Cluster cluster);
}
