// Stand-in for the PRA library's containers (edu.cmu.lti, not served by any registry).
package edu.cmu.lti.algorithm.container;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/** Sparse vector from ids to values. */
public class MapID extends HashMap<Integer, Double> {
    /** The keys ordered by value (descending when desc). */
    public VectorI KeyToVecSortByValue(final boolean desc) {
        List<Integer> keys = new ArrayList<Integer>(keySet());
        Collections.sort(keys, (a, b) -> desc ? Double.compare(get(b), get(a)) : Double.compare(get(a), get(b)));
        VectorI v = new VectorI();
        v.addAll(keys);
        return v;
    }

    /** Each entry times the weight at its id (ids outside the weights are dropped). */
    public MapID multiply(VectorD w) {
        MapID m = new MapID();
        for (Entry<Integer, Double> e : entrySet())
            if (e.getKey() >= 0 && e.getKey() < w.size()) m.put(e.getKey(), e.getValue() * w.get(e.getKey()));
        return m;
    }

    /** Adds m into this one and returns this one. */
    public MapID plusOn(MapID m) {
        for (Entry<Integer, Double> e : m.entrySet()) put(e.getKey(), getOrDefault(e.getKey(), 0.0) + e.getValue());
        return this;
    }
}
