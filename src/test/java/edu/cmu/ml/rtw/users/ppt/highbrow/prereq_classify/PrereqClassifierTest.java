/*
 * Runs PrereqClassifier.main in cross-validation mode and in train-test mode on the shared
 * PrereqData features, reading the results from captured standard output.
 */
package edu.cmu.ml.rtw.users.ppt.highbrow.prereq_classify;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PrereqClassifierTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Five-fold cross-validation of the MaxEnt classifier learns the first-section link. */
    @Test
    public void crossValidatesOnBinaryLabels() throws Exception {
        File feats = PrereqData.features(tmp.getRoot());
        String out = PrereqData.printout(() -> PrereqClassifier.main(new String[] {"feature_file=" + feats,
                "binary_labels=true", "gaussian_prior_variance=1.0"}));
        assertTrue(out, out.contains("AVG_TRAIN_ACCURACY: 1.0 STD_DEV 0.0"));
        assertTrue(out, out.contains("AVG_TEST_ACCURACY: 1.0 STD_DEV 0.0"));
        // The printout pairs the Source2Target label with TRG_LINK_IN_SRC_SECTION_NUM=1, which
        // among the labelled rows appears only on those rows.
        assertTrue(out, out.contains("Source2Target\tTRG_LINK_IN_SRC_SECTION_NUM=1"));
    }

    /** Train and test files: rows labelled 0 or DoNotKnow are left out of both. */
    @Test
    public void trainTestSplitSkipsUnlabelledRows() throws Exception {
        File feats = PrereqData.features(tmp.getRoot());
        String out = PrereqData.printout(() -> PrereqClassifier.main(new String[] {"mode=train_test_split",
                "train_feature_file=" + feats, "test_feature_file=" + feats, "binary_labels=true",
                "gaussian_prior_variance=1.0"}));
        // Worked: the file has 14 rows, and dropping the 0 row and the DoNotKnow row leaves 12.
        assertTrue(out, out.contains("NEW 12 INSTANCES ADDEDFROM FILE: " + feats));
        // The same file serves for both training and testing, so a 1.0 test accuracy over 12
        // instances is the expected result.
        assertTrue(out, out.contains("AVG_TEST_ACCURACY: 1.0 STD_DEV 0.0 AVG_NUM_INST: 12.0"));
    }
}
