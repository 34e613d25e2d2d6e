package edu.cmu.ml.rtw.clustering;

/**
 * Confidence in a cluster from the certainty of the pairwise decisions it rests on: the pairs of
 * its items (same thing, probability p) and the pairs of an item with an adjacent item left out
 * (different things, 1 - p). It is 1 minus the mean binary entropy of these decisions, in bits: 1
 * when every decision is certain, 0 when every one is a coin flip. A cluster resting on no decision
 * gets 1 - 1/numInstances.
 */
public class ClusteringEntropyConfidence implements ConfidenceMeasure {
    private PairwiseStringSimilarity stringSim;
    private CanopySet canopies;
    private int numInstances;

    public ClusteringEntropyConfidence(PairwiseStringSimilarity stringSim, CanopySet canopies, int numInstances) {
        this.stringSim = stringSim;
        this.canopies = canopies;
        this.numInstances = numInstances;
    }

    public double getConfidence(Cluster cluster) {
        double entropy = 0;
        int decisions = 0;
        for (String item : cluster.getItems()) {
            for (String other : cluster.getItems()) {
                if (item.compareTo(other) < 0) {
                    entropy += binaryEntropy(stringSim.getSimilarity(item, other));
                    decisions++;
                }
            }
            for (String other : canopies.getAdjacentItems(item)) {
                if (!cluster.getItems().contains(other)) {
                    entropy += binaryEntropy(stringSim.getSimilarity(item, other));
                    decisions++;
                }
            }
        }
        if (decisions == 0) {
            return 1 - 1.0 / Math.max(numInstances, 1);
        }
        return 1 - entropy / decisions;
    }

    static double binaryEntropy(double p) {
        p = Math.min(Math.max(p, 0), 1);
        if (p == 0 || p == 1) {
            return 0;
        }
        return -(p * Math.log(p) + (1 - p) * Math.log(1 - p)) / Math.log(2);
    }
}
