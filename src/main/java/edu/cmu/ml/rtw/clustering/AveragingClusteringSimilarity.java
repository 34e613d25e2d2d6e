package edu.cmu.ml.rtw.clustering;

/**
 * The similarity of two clusters is the average pairwise similarity of their items; the score of a
 * cluster is the average similarity of its pairs of distinct items (0 for a singleton).
 */
public class AveragingClusteringSimilarity implements ClusteringSimilarityFunction {
    private PairwiseStringSimilarity stringSim;

    public AveragingClusteringSimilarity(PairwiseStringSimilarity stringSim) {
        this.stringSim = stringSim;
    }

    public double getSimilarity(Cluster c1, Cluster c2) {
        double total = 0;
        for (String item1 : c1.getItems()) {
            for (String item2 : c2.getItems()) {
                total += stringSim.getSimilarity(item1, item2);
            }
        }
        return total / (c1.getSize() * c2.getSize());
    }

    public double getScore(Cluster c) {
        double total = 0;
        int pairs = 0;
        for (String item1 : c.getItems()) {
            for (String item2 : c.getItems()) {
                if (!item1.equals(item2)) {
                    total += stringSim.getSimilarity(item1, item2);
                    pairs++;
                }
            }
        }
        return pairs == 0 ? 0 : total / pairs;
    }
}
