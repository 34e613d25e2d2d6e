// Stand-in for org.platanios.learn.classification.LogisticRegressionAdaGrad (no registry serves
// the library): binary logistic regression (labels 0/1, with an intercept) trained by mini-batch
// AdaGrad on the log-loss summed over the data, plus optional L2 (weight/2 * |w|^2) and L1
// (weight * |w|_1, applied as a proximal step). With sparse, regularization only touches the
// coordinates seen in the batch. Training continues from the current weights.
package org.platanios.learn.classification;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.platanios.learn.data.DataSet;
import org.platanios.learn.data.PredictedDataInstance;
import org.platanios.learn.math.matrix.Vector;

public class LogisticRegressionAdaGrad implements TrainableClassifier, Serializable {
    private static final long serialVersionUID = 1L;
    private static final double LEARNING_RATE = 0.1, POINT_CHANGE_TOLERANCE = 1e-6;
    private final Builder settings;
    private final double[] weights, squaredGradients;

    private LogisticRegressionAdaGrad(Builder settings) {
        this.settings = settings;
        weights = new double[settings.numberOfFeatures + 1];
        squaredGradients = new double[settings.numberOfFeatures + 1];
    }

    public static class Builder implements Serializable {
        private static final long serialVersionUID = 1L;
        private final int numberOfFeatures;
        private int batchSize = 100, maximumNumberOfIterations = 10000, maximumNumberOfIterationsWithNoPointChange = 5;
        private boolean sparse = false, checkForPointConvergence = true, useL1Regularization = false, useL2Regularization = false;
        private double l1RegularizationWeight = 0, l2RegularizationWeight = 0;
        /**
         * The level is stored but nothing in this stub reads it, so training never logs progress,
         * unlike the library, where a higher level makes training report its progress.
         */
        private int loggingLevel = 0;

        public Builder(int numberOfFeatures) {
            this.numberOfFeatures = numberOfFeatures;
        }

        public Builder batchSize(int v) { batchSize = v; return this; }
        public Builder sparse(boolean v) { sparse = v; return this; }
        public Builder maximumNumberOfIterations(int v) { maximumNumberOfIterations = v; return this; }
        public Builder maximumNumberOfIterationsWithNoPointChange(int v) { maximumNumberOfIterationsWithNoPointChange = v; return this; }
        public Builder checkForPointConvergence(boolean v) { checkForPointConvergence = v; return this; }
        public Builder useL1Regularization(boolean v) { useL1Regularization = v; return this; }
        public Builder l1RegularizationWeight(double v) { l1RegularizationWeight = v; return this; }
        public Builder useL2Regularization(boolean v) { useL2Regularization = v; return this; }
        public Builder l2RegularizationWeight(double v) { l2RegularizationWeight = v; return this; }
        public Builder loggingLevel(int v) { loggingLevel = v; return this; }

        public LogisticRegressionAdaGrad build() {
            return new LogisticRegressionAdaGrad(this);
        }
    }

    private double probability(Vector x) {
        int[] idx = x.indices();
        double[] val = x.values();
        double z = weights[settings.numberOfFeatures];
        for (int i = 0; i < idx.length; i++) z += weights[idx[i]] * val[i];
        return 1 / (1 + Math.exp(-z));
    }

    public PredictedDataInstance<Vector, Double> predict(PredictedDataInstance<Vector, Double> instance) {
        return new PredictedDataInstance<Vector, Double>(instance.name(), instance.features(), 1.0,
                instance.source(), probability(instance.features()));
    }

    public void train(DataSet<PredictedDataInstance<Vector, Double>> data) {
        List<PredictedDataInstance<Vector, Double>> all = new ArrayList<PredictedDataInstance<Vector, Double>>();
        for (PredictedDataInstance<Vector, Double> instance : data) all.add(instance);
        if (all.isEmpty()) return;
        Collections.shuffle(all, new Random(0));
        int n = all.size(), d = settings.numberOfFeatures, batch = Math.min(settings.batchSize, n), next = 0, unchanged = 0;
        double scale = n / (double) batch;
        for (int iteration = 0; iteration < settings.maximumNumberOfIterations; iteration++) {
            double[] gradient = new double[d + 1];
            boolean[] touched = settings.sparse ? new boolean[d + 1] : null;
            for (int b = 0; b < batch; b++, next = (next + 1) % n) {
                PredictedDataInstance<Vector, Double> instance = all.get(next);
                double error = (probability(instance.features()) - instance.label()) * scale;
                int[] idx = instance.features().indices();
                double[] val = instance.features().values();
                for (int i = 0; i < idx.length; i++) {
                    gradient[idx[i]] += error * val[i];
                    if (touched != null) touched[idx[i]] = true;
                }
                gradient[d] += error;
            }
            double change = 0;
            for (int j = 0; j <= d; j++) {
                if (touched != null && j < d && !touched[j]) continue;
                boolean regularized = j < d;
                double g = gradient[j] + (regularized && settings.useL2Regularization ? settings.l2RegularizationWeight * weights[j] : 0);
                if (g == 0) continue;
                squaredGradients[j] += g * g;
                double rate = LEARNING_RATE / Math.sqrt(squaredGradients[j]), w = weights[j] - rate * g;
                if (regularized && settings.useL1Regularization)
                    w = Math.signum(w) * Math.max(0, Math.abs(w) - rate * settings.l1RegularizationWeight);
                change = Math.max(change, Math.abs(w - weights[j]));
                weights[j] = w;
            }
            if (settings.checkForPointConvergence && (unchanged = change < POINT_CHANGE_TOLERANCE ? unchanged + 1 : 0)
                    >= settings.maximumNumberOfIterationsWithNoPointChange) break;
        }
    }
}
