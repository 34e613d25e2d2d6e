/*
 * Builds a working folder holding a model, screened features and a thresholds file for the single
 * label "city", then configures a CategoryInstanceRecognizer from the shipped cat.conf properties
 * with the MBW classifier. It checks that a malformed thresholds line makes loadModels throw
 * rather than return. The fields workingDir, prefix and labels are set directly before loadModels
 * is called, because the files it reads are named from the prefix inside that folder.
 */
package edu.cmu.ml.rtw.micro.patternbased.predict;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import edu.cmu.ml.rtw.micro.util.PropertiesLoader;
import edu.cmu.ml.rtw.util.Properties;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Loading the category models, screened features and thresholds of a working folder. */
public class InstanceRecognizerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** a thresholds line without a tab fails the loading instead of leaving the classifiers out */
    @Test
    public void aBadThresholdsLineFailsTheLoading() throws Exception {
        File d = tmp.getRoot();
        // The thresholds line separates the label and the value with a space instead of a tab, so
        // the line has no second tab field. The test expects an ArrayIndexOutOfBoundsException,
        // wrapped as the cause of a RuntimeException.
        String[][] files = { { "cat-models.txt", "city\t0.5 1 0.25 0.5\n" }, { "cat-screened-feats.txt", "a\t1\n" },
            { "cat-thresholds.txt", "city 0.25\n" } };
        for (String[] f : files) {
            FileWriter w = new FileWriter(new File(d, f[0]));
            w.write(f[1]);
            w.close();
        }
        Properties p = PropertiesLoader.loadProps(getClass().getResource("/edu/cmu/ml/rtw/micro/train/cat.conf.properties").getPath());
        p.setProperty("inference.cat.classifierClassName", "edu.cmu.ml.rtw.micro.classify.MBWClassifier");
        CategoryInstanceRecognizer r = new CategoryInstanceRecognizer(p);
        r.workingDir = d.getPath();
        r.prefix = "cat";
        r.labels = Arrays.asList("city");
        try {
            r.loadModels(p);
            // Reached only when loading succeeds; the message shows which classifiers and
            // thresholds were loaded anyway.
            fail("loaded " + r.getClassifiers().keySet() + " " + r.predThresholds);
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getCause() instanceof ArrayIndexOutOfBoundsException);
        }
    }
}
