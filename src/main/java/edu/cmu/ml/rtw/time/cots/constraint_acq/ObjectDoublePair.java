/*
 * Holds a label object and a double score, set once in the constructor and read through two
 * getters.
 */
package edu.cmu.ml.rtw.time.cots.constraint_acq;

public class ObjectDoublePair {
    private Object label_;
    private double score_;
    
    public ObjectDoublePair(Object l, double s) {
        label_ = l;
        score_ = s;
    }

    public Object GetLabel() {
        return label_;
    }

    public double GetScore() {
        return score_;
    }
    
}
