// Stand-in for geoNames.Corpus (outside geocoding program no registry serves): the comparison
// corpus file. Lines are read in the GeoNames tab format that Locator.scanLocations reads
// (column 2 name, 4 latitude, 5 longitude); that format has no page-link count, so it is 0.
package geoNames;

public class Corpus {
    protected String _filename;

    protected GeoLoc parseLocData(String line) {
        String[] parts = line.split("\t", -1);
        return new GeoLoc(parts[2].toLowerCase(), Double.parseDouble(parts[4]), Double.parseDouble(parts[5]), 0);
    }
}
