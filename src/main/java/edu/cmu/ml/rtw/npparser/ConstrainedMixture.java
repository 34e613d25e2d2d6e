package edu.cmu.ml.rtw.npparser;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A mixture in which each class C generates objects O, constrained to a set of possible
 * (class, object) pairs. Each possible pair has a log weight (0 when added), so its unnormalized
 * probability P(o | c) is exp(weight); impossible pairs have probability 0.
 */
public class ConstrainedMixture<C, O> {
    private Map<C, Map<O, Double>> weights = new HashMap<C, Map<O, Double>>();
    private Map<O, Map<C, Double>> objectClasses = new HashMap<O, Map<C, Double>>();

    public void addPossiblePair(C c, O o) {
        if (!isPossiblePair(c, o)) {
            setWeight(c, o, 0.0);
        }
    }

    public boolean isPossiblePair(C c, O o) {
        return weights.containsKey(c) && weights.get(c).containsKey(o);
    }

    /** Sets the log weight of the pair, making it possible. */
    public void setWeight(C c, O o, double logWeight) {
        if (!weights.containsKey(c)) {
            weights.put(c, new HashMap<O, Double>());
        }
        if (!objectClasses.containsKey(o)) {
            objectClasses.put(o, new HashMap<C, Double>());
        }
        weights.get(c).put(o, logWeight);
        objectClasses.get(o).put(c, logWeight);
    }

    /** The log weight of the pair; negative infinity for an impossible pair. */
    public double getWeight(C c, O o) {
        return isPossiblePair(c, o) ? weights.get(c).get(o) : Double.NEGATIVE_INFINITY;
    }

    public double getUnnormalizedProbability(C c, O o) {
        return Math.exp(getWeight(c, o));
    }

    public Set<C> getClasses() {
        return weights.keySet();
    }

    public Set<O> getPossibleObjects(C c) {
        return weights.containsKey(c) ? weights.get(c).keySet() : Collections.<O>emptySet();
    }

    /** The unnormalized probabilities P(o | c) of the objects the class may generate. */
    public Map<O, Double> objectConditional(C c) {
        Map<O, Double> m = new HashMap<O, Double>();
        for (O o : getPossibleObjects(c)) {
            m.put(o, getUnnormalizedProbability(c, o));
        }
        return m;
    }

    /**
     * The distribution over classes given weights over objects: each object's weight is shared
     * among its possible classes in proportion to P(o | c). Objects with no possible class add
     * nothing.
     */
    public Map<C, Double> classMarginal(Map<O, Double> objectWeights) {
        Map<C, Double> marginal = new HashMap<C, Double>();
        for (Map.Entry<O, Double> e : objectWeights.entrySet()) {
            Map<C, Double> classes = objectClasses.get(e.getKey());
            if (classes == null) {
                continue;
            }
            double total = 0;
            for (double w : classes.values()) {
                total += Math.exp(w);
            }
            if (total == 0) {
                continue;
            }
            for (Map.Entry<C, Double> ce : classes.entrySet()) {
                double share = e.getValue() * Math.exp(ce.getValue()) / total;
                Double old = marginal.get(ce.getKey());
                marginal.put(ce.getKey(), old == null ? share : old + share);
            }
        }
        return marginal;
    }
}
