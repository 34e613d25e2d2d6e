/*
 * A feature whose type and value are both ints, such as dictionary indices.
 */
package edu.cmu.ml.rtw.users.matt.entityresolution.mention;

public class MultinomialFeature extends Feature {
  public MultinomialFeature(int t, int v) {
    super(t, v);
  }
}
