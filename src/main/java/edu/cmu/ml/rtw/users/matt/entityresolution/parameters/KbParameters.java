/*
 * Log-linear weights over dictionary features, used for knowledge-base scoring.
 */
package edu.cmu.ml.rtw.users.matt.entityresolution.parameters;

import edu.cmu.ml.rtw.users.matt.entityresolution.mention.Dictionary;

public class KbParameters extends LogLinearParameters {
  public KbParameters(Dictionary dict) {
    super(dict);
  }
}
