package edu.cmu.ml.rtw.users.matt.entityresolution.parameters;

import edu.cmu.ml.rtw.users.matt.entityresolution.mention.Dictionary;

// Class which represents a valid entity parameters object, but never stores any 
// feature counts. Used to represent a 0-count concept without requiring allocation of
// a whole map.
public class BackgroundEntityParams extends EntityParams {
  public BackgroundEntityParams(Dictionary dict) {
    super(dict);
  }

  public BackgroundEntityParams(EntityParams params, Dictionary dict) {
    super(dict);
    this.incrementFromParams(params);
  }
    
  /**
   * Overrides the counting path, so incrementFromParams in the second constructor stores nothing
   * either; every count stays zero.
   */
  public void increment(int feature, int value, int count) {
    // Do nothing.
  }
}
