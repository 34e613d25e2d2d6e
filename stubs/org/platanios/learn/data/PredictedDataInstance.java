// Stand-in for org.platanios.learn.data.PredictedDataInstance (no registry serves the library):
// a named feature vector with a label and the probability given to that label.
package org.platanios.learn.data;

import java.io.Serializable;

public class PredictedDataInstance<D, L> implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;
    private final D features;
    private final L label;
    private final Object source;
    private final double probability;

    public PredictedDataInstance(String name, D features, L label, Object source, double probability) {
        this.name = name;
        this.features = features;
        this.label = label;
        this.source = source;
        this.probability = probability;
    }

    public String name() {
        return name;
    }

    public D features() {
        return features;
    }

    public L label() {
        return label;
    }

    public Object source() {
        return source;
    }

    public double probability() {
        return probability;
    }
}
