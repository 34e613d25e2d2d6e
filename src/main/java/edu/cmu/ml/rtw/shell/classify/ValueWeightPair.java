package edu.cmu.ml.rtw.shell.classify;

/**
 * A feature value (its name) with its weight; pairs order by weight, so the heap in
 * TopValueWeightPairs keeps the largest weights.
 */
class ValueWeightPair implements Comparable<ValueWeightPair> {

    Object value;
    double weight;

    public ValueWeightPair(Object value, double weight) {
        this.value = value;
        this.weight = weight;
    }

    public int compareTo(ValueWeightPair other) {
        return Double.compare(weight, other.weight);
    }

    public String toString() {
        return value + ":" + String.format("%.5f", weight);
    }
}
