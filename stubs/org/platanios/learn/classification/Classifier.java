// Stand-in for org.platanios.learn.classification.Classifier (no registry serves the library).
package org.platanios.learn.classification;

import org.platanios.learn.data.PredictedDataInstance;
import org.platanios.learn.math.matrix.Vector;

public interface Classifier {
    /** The instance with label 1.0 and the probability of that label. */
    PredictedDataInstance<Vector, Double> predict(PredictedDataInstance<Vector, Double> instance);
}
