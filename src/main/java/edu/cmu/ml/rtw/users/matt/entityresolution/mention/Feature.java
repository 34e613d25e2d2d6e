package edu.cmu.ml.rtw.users.matt.entityresolution.mention;

/**
 * A feature: its type (a dictionary index) and its value.
 */
public abstract class Feature {
  private final int type;
  private final float value;

  protected Feature(int type, float value) {
    this.type = type;
    this.value = value;
  }

  public int getType() {
    return type;
  }

  public float getValue() {
    return value;
  }
}
