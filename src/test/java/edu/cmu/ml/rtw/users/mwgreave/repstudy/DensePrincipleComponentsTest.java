/*
 * Checks DensePrincipleComponents.reduceDataDimensionality by rebuilding each reduced value by
 * hand. It uses the instances' dense counts and the transform matrix the reducer keeps after the
 * call.
 */
package edu.cmu.ml.rtw.users.mwgreave.repstudy;

import static org.junit.Assert.assertEquals;

import cc.mallet.types.Alphabet;

import edu.cmu.ml.rtw.users.UsersJobs;

import java.io.File;

import no.uib.cipr.matrix.sparse.FlexCompRowMatrix;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DensePrincipleComponentsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Reducing two instances to two dimensions: row i of the result is instance i times the transform's rows. */
    @Test public void reducedRowsAreTheInstancesTransformed() throws Exception {
        String ap = UsersJobs.gzip(new File(tmp.getRoot(), "ap.txt.gz"), "Denver\tcities such as _ -#- 1\tmayor of _ -#- 2",
                                   "Spain\tcountries such as _ -#- 3\tmayor of _ -#- 1");
        Alphabet contexts = new Alphabet();
        contexts.lookupIndex("cities such as _");
        contexts.lookupIndex("countries such as _");
        contexts.lookupIndex("mayor of _");
        // The alphabet gives the contexts columns 0, 1 and 2 in insertion order. So Denver's
        // counts 1 and 2 sit at columns 0 and 2, and Spain's 3 and 1 at columns 1 and 2.
        double[][] data = { {1, 0, 2}, {0, 3, 1} };
        DensePrincipleComponents pca = new DensePrincipleComponents();
        FlexCompRowMatrix reduced = pca.reduceDataDimensionality(2, ap, contexts, 2);
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 2; j++) {
                double expected = 0;
                // Entry (i, j) is the dot product of instance row i with transform row j. This
                // reads the transform as one row per reduced dimension and one column per context,
                // applied to the raw counts.
                for (int c = 0; c < 3; c++) expected += data[i][c] * pca.transform.get(j, c);
                assertEquals(expected, reduced.get(i, j), 1e-9);
            }
        }
    }
}
