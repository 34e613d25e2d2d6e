// Stand-in for geoNames.Tester (outside geocoding program no registry serves): predicts each
// candidate location of a query with the model; the relative score of a candidate is its
// combined score minus the log of the summed exp(combined score) of all the query's candidates.
package geoNames;

import java.util.ArrayList;
import java.util.List;

public class Tester {
    protected String _modelDir;
    protected GeoModel _model;
    protected Corpus _comparisonCorpus;

    protected void init(String comparisonCorpus) {
        _comparisonCorpus._filename = comparisonCorpus;
    }

    protected List<GeoPrediction> predict(String query, String type, List<GeoLoc> matches) {
        List<GeoPrediction> out = new ArrayList<GeoPrediction>();
        double max = Double.NEGATIVE_INFINITY, sum = 0;
        for (GeoLoc loc : matches) {
            GeoPrediction p = _model.predict(type, loc, query);
            out.add(p);
            max = Math.max(max, p.getCombinedScore());
        }
        for (GeoPrediction p : out) sum += Math.exp(p.getCombinedScore() - max);
        for (GeoPrediction p : out) p.setRelativeScore(p.getCombinedScore() - max - Math.log(sum));
        return out;
    }
}
