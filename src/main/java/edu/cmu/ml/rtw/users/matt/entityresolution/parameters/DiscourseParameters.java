/*
 * Log-linear weights over dictionary features, used for discourse scoring.
 */
package edu.cmu.ml.rtw.users.matt.entityresolution.parameters;

import edu.cmu.ml.rtw.users.matt.entityresolution.mention.Dictionary;

public class DiscourseParameters extends LogLinearParameters {
  public DiscourseParameters(Dictionary dict) {
    super(dict);
  }
}
