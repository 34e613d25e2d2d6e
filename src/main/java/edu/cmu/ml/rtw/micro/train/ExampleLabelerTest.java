/*
 * Parameterized JUnit test that runs ExampleLabeler locally for the cat and rel prefixes with
 * context filtering forced on. It stages the extracted examples and the filtered contexts under
 * their phase folders and checks the labeled map output against an expected file.
 */
package edu.cmu.ml.rtw.micro.train;

import edu.cmu.ml.rtw.micro.patternbased.train.ExampleLabeler;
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
 * Tests the edu.cmu.ml.rtw.micro.patternbased.train.ExampleLabeler class.
 */
@RunWith(value = Parameterized.class)
public class ExampleLabelerTest extends MicroNellTestBase {

    public ExampleLabelerTest(String prefix) {
        this.prefix = prefix;
        // Properties are initialized in the constructor, so p is ready before run adds its
        // override. JUnit builds a new instance for each test, so the override never carries over
        // between tests.
        initProps(prefix);
    }

    @Parameterized.Parameters
    public static Collection data() {
        Object[][] data = new Object[][] { { "cat" }, { "rel" } };
        return Arrays.asList(data);
    }

    @Test
    public void testExampleLabeler() throws Exception {
        checkTestOutput(run());
    }

    public int run() throws Exception {
        // Forces context filtering on for both prefixes, whatever the loaded properties say.
        p.setProperty("training.models.filterWithContexts", "true");
        setUpNellDir("training.example-labeler.requiredFiles");
        
        // The local filesystem is also used as the distributed to speed up tests/development,
        // so here we do the preprocessor's job: copying the experiment output to the next
        // experiment.
        expectedFile = getFilePath(prefix+"-examples.labeled.txt");
        // Examples come from the FEATS phase folder. The labeled output goes to the same
        // prefix-examples folder, but under the LABEL description.
        String exDesc = ExperimentDescriptions.getDesc(Experiments.Phase.FEATS,
                p);
        String testInput = prefix+"-examples.txt";
        String hdfsInputLoc = prefix+"-examples/"+exDesc;
        new File(hdfsNellDir + "/" + hdfsInputLoc).mkdirs();
        FileUtility.copyFile(getFilePath(testInput), hdfsNellDir + "/" + hdfsInputLoc + "/" + testInput);
        
        String ctxDesc = ExperimentDescriptions.getDesc(Experiments.Phase.FACTZOR_FIL,
                p);
        testInput = prefix+"-contexts.txt";
        hdfsInputLoc = prefix+"-contexts/"+ctxDesc;
        new File(hdfsNellDir + "/" + hdfsInputLoc).mkdirs();
        FileUtility.copyFile(getFilePath(testInput), hdfsNellDir + "/" + hdfsInputLoc + "/" + testInput);
        
        // Run the test.
        Experiments.Phase phase = Experiments.Phase.LABEL;
        String desc = ExperimentDescriptions.getDesc(phase, p);
        // part-m-00000 is a map-side output name in Hadoop's convention.
        output = hdfsNellDir + "/" + prefix + "-examples/" + desc + "/part-m-00000";
        return launchLocalJob(new ExampleLabeler(), new String[] { workingDir + "/conf.properties" });
    }
}
