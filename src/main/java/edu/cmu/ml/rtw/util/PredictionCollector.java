package edu.cmu.ml.rtw.util;

import java.util.Set;

/**
 * Receives the scores a classifier gives to the rows (NPs) it predicts for.
 */
public interface PredictionCollector {
    /** Records that classifierName gave rowKey the given score. */
    public void storePrediction(String classifierName, String rowKey, double score);

    /** The row keys predictions were stored for. */
    public Set<String> getAccumulatedNps();
}
