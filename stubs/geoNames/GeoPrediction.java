// Stand-in for geoNames.GeoPrediction (outside geocoding program no registry serves): the score
// of one candidate location for a query. The relative score is set by the Tester.
package geoNames;

import Structures.wordAlignmentHMM.HmmAlignment;

public class GeoPrediction {
    private final HmmAlignment alignment;
    private final Double distance;
    private Double relativeScore = 0.0;

    public GeoPrediction(HmmAlignment alignment, Double distance) {
        this.alignment = alignment;
        this.distance = distance;
    }

    public Double getCombinedScore() {
        return -distance;
    }

    public Double getDistance() {
        return distance;
    }

    public Double getRelativeScore() {
        return relativeScore;
    }

    public void setRelativeScore(Double relativeScore) {
        this.relativeScore = relativeScore;
    }
}
