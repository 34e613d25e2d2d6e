/*
 * MALLET pipe that raises every stored value of the instance's FeatureVector by the absolute value
 * of minimumCount. For example, with -3 a value of -3 becomes 0 and 2 becomes 5. The vector is
 * changed in place and the same instance is returned.
 */
package edu.cmu.ml.rtw.users.mwgreave.repstudy;

import cc.mallet.pipe.Pipe;
import cc.mallet.types.Alphabet;
import cc.mallet.types.FeatureVector;
import cc.mallet.types.Instance;
import cc.mallet.types.LabelAlphabet;

import org.apache.log4j.Logger;

public class FixNegativeCounts extends Pipe {
  public double addToEachCount;
  protected Logger log = Logger.getLogger(FixNegativeCounts.class);

  public FixNegativeCounts(int minimumCount) {
    super(new Alphabet(), new LabelAlphabet());
    addToEachCount = Math.abs(minimumCount);
  }

  @Override
  public Instance pipe(Instance carrier) {
    FeatureVector fv    = (FeatureVector) carrier.getData();
    int numLocs         = fv.numLocations();
    double[] values     = fv.getValues();

    // Only stored locations are shifted, so features absent from a sparse vector stay zero.
    for (int i = 0; i < numLocs; i++) {
      fv.setValueAtLocation(i, values[i] + addToEachCount);
    }
    return carrier;
  }

}
