package edu.cmu.ml.rtw.time.cots.constraint_acq;

import gnu.trove.TObjectDoubleHashMap;

/**
 * Named vertex of a RelVerbGraph. It keeps the weights of its out-neighbours by name, whether it
 * stands for a relation (otherwise a verb), and the label scores estimated for it.
 */
public class Vertex {
    private String name_;
    public boolean isRelation_ = false;
    private TObjectDoubleHashMap neighborWeights_ = new TObjectDoubleHashMap();
    private TObjectDoubleHashMap estimatedLabelScores_ = new TObjectDoubleHashMap();

    public Vertex(String name) {
        name_ = name;
    }

    public String GetName() {
        return name_;
    }

    public void AddNeighbor(String neighbor, double weight) {
        neighborWeights_.put(neighbor, weight);
    }

    public void SetNeighborWeight(String neighbor, double weight) {
        neighborWeights_.put(neighbor, weight);
    }

    public TObjectDoubleHashMap GetEstimatedLabelScores() {
        return estimatedLabelScores_;
    }

    @Override
    public String toString() {
        return name_;
    }
}
