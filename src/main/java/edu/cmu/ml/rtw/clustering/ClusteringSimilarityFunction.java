/*
 * Contract for scoring a pair of clusters or a single cluster.
 */
package edu.cmu.ml.rtw.clustering;

public interface ClusteringSimilarityFunction {
    public abstract double getSimilarity(Cluster c1, Cluster c2);
    
    public abstract double getScore(Cluster c1);
}
