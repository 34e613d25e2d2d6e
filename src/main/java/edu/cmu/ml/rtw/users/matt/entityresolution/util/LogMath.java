/*
 * Converts a list of log-probabilities in place into probabilities that sum to one, totalling them
 * pairwise with logSum, which factors out the larger term to avoid overflow.
 */
package edu.cmu.ml.rtw.users.matt.entityresolution.util;

import java.util.List;

public class LogMath {

  public static void normalizeLogProbs(List<Double> log_probs) {
    double log_sum = log_probs.get(0);
    for (int i=1; i<log_probs.size(); ++i) {
      log_sum = logSum(log_sum, log_probs.get(i));
    }
    for (int i=0; i<log_probs.size(); ++i) {
      log_probs.set(i, Math.exp(log_probs.get(i) - log_sum));
    }
  }
  
  public static double logSum(double logx, double logy) {
    if (logy > logx) {
      double temp = logy;
      logy = logx;
      logx = temp;
    }    
    if (Double.isInfinite(logx)) {
      return logx;
    }
    double neg_diff = logy - logx;
    // exp(-50) is about 2e-22, too small to change 1.0 in the sum.
    if (neg_diff < -50) {
      return logx;
    }
    return logx + Math.log(1.0 + Math.exp(neg_diff));
  }
}
