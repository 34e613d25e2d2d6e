/*
 * Builds DPEntityParams that tie a concept's counts to a category prior, applying an optional
 * value alpha; -1 means unset, which keeps DPEntityParams' own default.
 */
package edu.cmu.ml.rtw.users.matt.entityresolution.parameters;

import edu.cmu.ml.rtw.users.matt.entityresolution.mention.Dictionary;

public class DPEntityParamFactory extends EntityParamFactory {
  private double value_alpha ;

  public DPEntityParamFactory() {
    this.value_alpha = -1;
  }

  public void setValueAlpha(double alpha) {
    this.value_alpha = alpha;
  }

  public EntityParams combineParams(Dictionary dict, EntityParams concept_params, EntityParams category_params) {
    DPEntityParams p = new DPEntityParams(dict, concept_params, category_params);
    if (value_alpha != -1)
      p.setValueAlpha(value_alpha);
    return p;
  }
}
