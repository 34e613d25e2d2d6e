// Stand-in for Structures.wordAlignmentHMM.LocationPair (part of an outside geocoding program no
// registry serves): a query and a location name to align.
package Structures.wordAlignmentHMM;

public class LocationPair {
    private final String query, name;

    public LocationPair(String query, String name) {
        this.query = query;
        this.name = name;
    }

    public String getQuery() {
        return query;
    }

    public String getName() {
        return name;
    }
}
