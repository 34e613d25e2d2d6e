// Stand-in for geoNames.GeoModel (outside geocoding program no registry serves; its trained
// per-type models are not available): scores a candidate location for a query with the HMM and
// regression model of the query's type, the plain stand-in ones when none is set.
package geoNames;

import java.util.HashMap;
import java.util.Map;

import Structures.wordAlignmentHMM.AbbvGapsHMM;
import Structures.wordAlignmentHMM.HmmAlignment;
import Structures.wordAlignmentHMM.LocationPair;

public class GeoModel {
    protected Map<String, AbbvGapsHMM> _typeHMM = new HashMap<String, AbbvGapsHMM>();
    protected Map<String, RegressionModel> _typeReg = new HashMap<String, RegressionModel>();

    public GeoPrediction predict(String type, GeoLoc matchLocation, String query) {
        AbbvGapsHMM hmm = _typeHMM.get(type);
        RegressionModel reg = _typeReg.get(type);
        return predict(hmm == null ? new AbbvGapsHMM() : hmm, reg == null ? new RegressionModel() : reg, matchLocation, query);
    }

    public GeoPrediction predict(AbbvGapsHMM hmm, RegressionModel reg, GeoLoc matchLocation, String query) {
        LocationPair pair = new LocationPair(query, matchLocation.getCleanName());
        HmmAlignment alignment = hmm.viterbi(pair);
        return new GeoPrediction(alignment, reg.predict(pair, alignment));
    }
}
