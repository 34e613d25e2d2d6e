// Stand-in for geoNames.RegressionModel (outside geocoding program no registry serves; its
// trained weights are not available). Plain stand-in: the predicted distance is the alignment's
// cost, minus its log probability.
package geoNames;

import Structures.wordAlignmentHMM.HmmAlignment;
import Structures.wordAlignmentHMM.LocationPair;

public class RegressionModel {
    public Double predict(LocationPair pair, HmmAlignment alignment) {
        return -alignment.getLogProbability();
    }
}
