// Stand-in for the PRA library's containers (edu.cmu.lti, not served by any registry).
package edu.cmu.lti.algorithm.container;

import java.util.HashMap;

/** Sparse matrix by rows. */
public class MapIMapID extends HashMap<Integer, MapID> {
    /** A copy of the row (empty if none). */
    public MapID getRowMap(int row) {
        MapID m = new MapID();
        if (containsKey(row)) m.putAll(get(row));
        return m;
    }

    public MapID getRow(int row) {
        if (!containsKey(row)) put(row, new MapID());
        return get(row);
    }
}
