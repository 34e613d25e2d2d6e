/*
 * Parameterized JUnit test that runs FeatureExtractor locally for the cat and rel prefixes. It
 * stages mentions and filtered contexts under their phase folders and compares the extracted
 * examples with an expected file. The rel run also copies the category configuration into the
 * working directory and stages four category outputs under folder names derived from that
 * configuration.
 */
package edu.cmu.ml.rtw.micro.train;

import edu.cmu.ml.rtw.micro.patternbased.train.FeatureExtractor;
import edu.cmu.ml.rtw.micro.util.ExperimentDescriptions;
import edu.cmu.ml.rtw.micro.util.Experiments;
import edu.cmu.ml.rtw.micro.util.PropertiesLoader;
import edu.cmu.ml.rtw.util.Properties;
import edu.cmu.ml.rtw.util.files.FileUtility;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

/**
 * Tests the edu.cmu.ml.rtw.micro.patternbased.train.FeatureExtractor class.
 */
@RunWith(value = Parameterized.class)
public class FeatureExtractorTest extends MicroNellTestBase {    
    public FeatureExtractorTest(String prefix) {
        this.prefix = prefix;
    }
    
    @Parameterized.Parameters
    public static Collection data() {
        Object[][] data = new Object[][] { { "cat" }, { "rel" } };
        return Arrays.asList(data);
    }
    
    @Test
    public void testFeatureExtractor() throws Exception {
        checkTestOutput(run());
    }
    
    public int run() throws Exception {
        initProps(prefix);
        // Same bin count the FactzorTest mentions run uses. It is set before the FACTZOR_MEN
        // description below is computed.
        p.setProperty("training.factzor.mentions.numOutputBins", "1");
        setUpNellDir("training.feature-extractor.requiredFiles");
        
        // The local filesystem is also used as the distributed to speed up tests/development,
        // so here we do the preprocessor's job: copying the experiment output to the next
        // experiment.
        expectedFile = getFilePath(prefix+"-examples.txt");
        // Mentions come from the FACTZOR_MEN folder and contexts from the FACTZOR_FIL folder, each
        // named by its phase description.
        String menDesc = ExperimentDescriptions.getDesc(Experiments.Phase.FACTZOR_MEN,
                p);
        String testInput = prefix+"-mentions.txt";
        String hdfsInputLoc = prefix+"-mentions/"+menDesc;
        new File(hdfsNellDir + "/" + hdfsInputLoc).mkdirs();
        FileUtility.copyFile(getFilePath(testInput), hdfsNellDir + "/" + hdfsInputLoc + "/" + testInput);
        
        String ctxDesc = ExperimentDescriptions.getDesc(Experiments.Phase.FACTZOR_FIL,
                p);
        testInput = prefix+"-contexts.txt";
        hdfsInputLoc = prefix+"-contexts/"+ctxDesc;
        new File(hdfsNellDir + "/" + hdfsInputLoc).mkdirs();
        FileUtility.copyFile(getFilePath(testInput), hdfsNellDir + "/" + hdfsInputLoc + "/" + testInput);
                
        // Only the relation run needs the category outputs, staged where prepareLocalNellDirZip reads them.
        if (prefix.equals("rel")) {
            FileUtility.copyFile(getFilePath("cat.conf.properties"), workingDir + "/cat.conf.properties");
            // Descriptions here are computed from the category properties c, not p, so the folders
            // follow the category settings rather than the relation run's.
            Properties c = PropertiesLoader.loadProps(getFilePath("cat.conf.properties"));
            // Each pair is an output kind and the folder below cat-kind. The models entry adds a
            // /1 subfolder, as in EvaluatorTest.
            String[][] catOut = { { "contexts", ExperimentDescriptions.getDesc(Experiments.Phase.FACTZOR_FIL, c) },
                { "screened-feats", ExperimentDescriptions.getDesc(Experiments.Phase.SCREEN, c) },
                { "thresholds", ExperimentDescriptions.getDesc(Experiments.Phase.TUNE, c) },
                { "models", ExperimentDescriptions.getDesc(Experiments.Phase.MODELS, c) + "/1" } };
            for (String[] o : catOut) {
                new File(hdfsNellDir + "/cat-" + o[0] + "/" + o[1]).mkdirs();
                // The thresholds pair, for example, copies cat-thresholds.txt to
                // hdfsNellDir/cat-thresholds/<TUNE description>/cat-thresholds.txt.
                FileUtility.copyFile(getFilePath("cat-" + o[0] + ".txt"), hdfsNellDir + "/cat-" + o[0] + "/" + o[1] + "/cat-" + o[0] + ".txt");
            }
        }
        
        // Run the test.
        Experiments.Phase phase = Experiments.Phase.FEATS;
        String desc = ExperimentDescriptions.getDesc(phase, p);
        // Examples are written to prefix-examples under the FEATS description, the folder
        // ExampleLabelerTest stages as its input.
        output = hdfsNellDir + "/" + prefix + "-examples/" +desc + "/part-m-00000";
        return launchLocalJob(new FeatureExtractor(), new String[] { workingDir + "/conf.properties" });
    }
}
