// Stand-in for org.platanios.learn.classification.TrainableClassifier (no registry serves the
// library).
package org.platanios.learn.classification;

import org.platanios.learn.data.DataSet;
import org.platanios.learn.data.PredictedDataInstance;
import org.platanios.learn.math.matrix.Vector;

public interface TrainableClassifier extends Classifier {
    void train(DataSet<PredictedDataInstance<Vector, Double>> data);
}
