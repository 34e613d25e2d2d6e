/*
 * Runs PrereqClassifierBaselines.main on the shared PrereqData feature file and checks the printed
 * first-section-link and random baseline lines.
 */
package edu.cmu.ml.rtw.users.ppt.highbrow.prereq_classify;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PrereqClassifierBaselinesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The first-section link baseline is exact on these pairs; the random one reports its epochs. */
    @Test
    public void firstSectionLinkAndRandomBaselines() throws Exception {
        File feats = PrereqData.features(tmp.getRoot());
        String out = PrereqData.printout(() -> PrereqClassifierBaselines.main(new String[] {"feature_file=" + feats,
                "binary_labels=true"}));
        // Worked: 12 labelled rows remain once the 0 and DoNotKnow rows are set aside. All 6
        // Source2Target rows carry the first-section link feature, so 6 of 6 predictions are
        // right.
        assertTrue(out, out.contains("FIRST_PARA_LINK_BASELINE: POSITIVE_CORRECT: 6 POSITIVE_PRED: 6 TOTAL: 12 PRECISION: 1.0 ACCURACY: 1.0"));
        assertTrue(out, out.contains("EPOCH 5 RANDOM_ACCURACY: "));
        assertTrue(out, out.contains("AVG_RANDOM_ACCURACY: "));
    }
}
