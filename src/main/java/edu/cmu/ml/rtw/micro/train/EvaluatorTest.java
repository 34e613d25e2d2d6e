/*
 * Parameterized JUnit test that runs the Evaluator job locally for the cat and rel prefixes. It
 * points the test-mentions setting at a local fixture. It then stages four earlier outputs
 * (thresholds, filtered contexts, screened features and models), each under a folder named by the
 * description of the phase that produces it. Finally it compares the evaluation part file with an
 * expected one.
 */
package edu.cmu.ml.rtw.micro.train;

import edu.cmu.ml.rtw.micro.patternbased.train.Evaluator;
import edu.cmu.ml.rtw.micro.util.ExperimentDescriptions;
import edu.cmu.ml.rtw.micro.util.Experiments;
import edu.cmu.ml.rtw.util.files.FileUtility;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

/**
 * Tests the edu.cmu.ml.rtw.micro.patternbased.train.Evaluator class.
 */
@RunWith(value = Parameterized.class)
public class EvaluatorTest extends MicroNellTestBase {
    public EvaluatorTest(String prefix) {
        this.prefix = prefix;
    }
        
    @Parameterized.Parameters
    public static Collection data() {
        Object[][] data = new Object[][] { { "cat" }, { "rel" } };
        return Arrays.asList(data);
    }
    
    @Test
    public void testEvaluator() throws Exception {
        checkTestOutput(run());
    }
    
    public int run() throws Exception {
        initProps(prefix);
        // Replaces the configured test-mentions location with a local fixture file for this
        // prefix.
        p.setProperty("evaluator.hdfsTestMentionsDir", getFilePath(prefix+"-eval-mentions.txt"));
        setUpNellDir("evaluator.requiredFiles");
        
        // The local filesystem is also used as the distributed to speed up tests/development,
        // so here we do the preprocessor's job: copying the experiment output to the next
        // experiment.
        expectedFile = getFilePath(prefix+"-evaluation.txt");
        // Each staged input follows one pattern, prefix-kind/description-of-producing-phase.
        // Thresholds therefore go under the TUNE description, contexts under FACTZOR_FIL and
        // screened features under SCREEN.
        String threshDesc = ExperimentDescriptions.getDesc(Experiments.Phase.TUNE,
                p);
        String testInput = prefix+"-thresholds.txt";
        String hdfsInputLoc = prefix+"-thresholds/"+threshDesc;
        new File(hdfsNellDir + "/" + hdfsInputLoc).mkdirs();
        FileUtility.copyFile(getFilePath(testInput), hdfsNellDir + "/" + hdfsInputLoc + "/" + testInput);
        
        String ctxDesc = ExperimentDescriptions.getDesc(Experiments.Phase.FACTZOR_FIL,
                p);
        testInput = prefix+"-contexts.txt";
        hdfsInputLoc = prefix+"-contexts/"+ctxDesc;
        new File(hdfsNellDir + "/" + hdfsInputLoc).mkdirs();
        FileUtility.copyFile(getFilePath(testInput), hdfsNellDir + "/" + hdfsInputLoc + "/" + testInput);
        
        String screenDesc = ExperimentDescriptions.getDesc(Experiments.Phase.SCREEN,
                p);
        testInput = prefix+"-screened-feats.txt";
        hdfsInputLoc = prefix+"-screened-feats/"+screenDesc;
        new File(hdfsNellDir + "/" + hdfsInputLoc).mkdirs();
        FileUtility.copyFile(getFilePath(testInput), hdfsNellDir + "/" + hdfsInputLoc + "/" + testInput);
                
        String modelDesc = ExperimentDescriptions.getDesc(Experiments.Phase.MODELS,
                p);
        testInput = prefix+"-models.txt";
        // Models sit one level deeper, in a subfolder named 1 under the MODELS description.
        hdfsInputLoc = prefix+"-models/"+modelDesc+"/1";
        new File(hdfsNellDir + "/" + hdfsInputLoc).mkdirs();
        FileUtility.copyFile(getFilePath(testInput), hdfsNellDir + "/" + hdfsInputLoc + "/" + testInput);
        
        // Run the test.
        Experiments.Phase phase = Experiments.Phase.EVAL;
        String desc = ExperimentDescriptions.getDesc(phase, p);
        // part-r-00000 is the first reducer output file in Hadoop's naming.
        output = hdfsNellDir + "/" + prefix + "-evaluation/" +desc + "/part-r-00000";
        return launchLocalJob(new Evaluator(), new String[] { workingDir + "/conf.properties" });
    }
}
