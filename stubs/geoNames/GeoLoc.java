// Stand-in for geoNames.GeoLoc (outside geocoding program no registry serves): one location of
// the comparison corpus.
package geoNames;

public class GeoLoc {
    private final String cleanName;
    private final double lat, lng;
    private final int pageLinks;

    public GeoLoc(String cleanName, double lat, double lng, int pageLinks) {
        this.cleanName = cleanName;
        this.lat = lat;
        this.lng = lng;
        this.pageLinks = pageLinks;
    }

    public String getCleanName() {
        return cleanName;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public int getPageLinks() {
        return pageLinks;
    }
}
