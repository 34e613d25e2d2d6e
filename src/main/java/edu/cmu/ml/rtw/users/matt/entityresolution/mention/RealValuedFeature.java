/*
 * A feature pairing an int type with a float value.
 */
package edu.cmu.ml.rtw.users.matt.entityresolution.mention;

public class RealValuedFeature extends Feature {
  public RealValuedFeature(int t, float v) {
    super(t, v);
  }
}
