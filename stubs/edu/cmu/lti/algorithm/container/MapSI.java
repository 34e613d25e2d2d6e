// Stand-in for the PRA library's containers (edu.cmu.lti, not served by any registry).
package edu.cmu.lti.algorithm.container;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** A name index: ids 0, 1, ... in the order names are added; tryGet gives a name's id, or -1. */
public class MapSI extends HashMap<String, Integer> {
    protected List<String> names = new ArrayList<String>();

    /** The id of the name, added if new. */
    public synchronized int add(String key) {
        Integer i = get(key);
        if (i != null) return i;
        put(key, names.size());
        names.add(key);
        return names.size() - 1;
    }

    public String name(int id) {
        return names.get(id);
    }

    public int tryGet(String key) {
        Integer i = get(key);
        return i == null ? -1 : i;
    }
}
