package edu.cmu.ml.rtw.shell;

/**
 * This class holds the individual classifier accuracy estimates obtained by
 * evaluating the classifier over the training data.
 */
class TrainingAccuracyStats {
  /**
   * All four counters start at zero in every new instance.
   */
  int posCorr = 0;
  int negCorr = 0;
  int posTotal = 0;
  int negTotal = 0;
  public TrainingAccuracyStats() {
  }
}
