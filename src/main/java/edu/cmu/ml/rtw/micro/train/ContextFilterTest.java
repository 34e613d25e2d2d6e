/*
 * Parameterized JUnit test that runs the ContextFilter job locally, once with the cat prefix and
 * once with rel. It places a raw contexts file where the context-finding phase would write it,
 * runs the filter with the working configuration and checks the output part file against an
 * expected file.
 */
package edu.cmu.ml.rtw.micro.train;

import edu.cmu.ml.rtw.micro.patternbased.train.ContextFilter;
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
 * Tests the edu.cmu.ml.rtw.micro.patternbased.train.ContextFilter class.
 */
@RunWith(value = Parameterized.class)
public class ContextFilterTest extends MicroNellTestBase {
    public ContextFilterTest(String prefix) {
        this.prefix = prefix;
    }
        
    @Parameterized.Parameters
    public static Collection data() {
        // Each row is one constructor argument, so JUnit creates an instance per prefix and runs
        // every test for both.
        Object[][] data = new Object[][] { { "cat" }, { "rel" } };
        return Arrays.asList(data);
    }
    
    @Test
    public void testFilterContexts() throws Exception {
        checkTestOutput(run());
    }
    
    public int run() throws Exception {
        initProps(prefix);
        setUpNellDir("training.factzor.context-filter.requiredFiles");
        
        // The local filesystem is also used as the distributed to speed up tests/development,
        // so here we do the preprocessor's job: copying the experiment output to the next
        // experiment.
        expectedFile = getFilePath(prefix+"-contexts.txt");
        // The input folder is named after the FACTZOR_CTX description. For prefix rel the file
        // lands at hdfsNellDir/rel-contexts/<that description>/rel-contexts.raw.txt.
        String ctxDesc = ExperimentDescriptions.getDesc(Experiments.Phase.FACTZOR_CTX,
                p);
        String testInput = prefix+"-contexts.raw.txt";
        String hdfsInputLoc = prefix+"-contexts/"+ctxDesc;
        new File(hdfsNellDir + "/" + hdfsInputLoc).mkdirs();
        FileUtility.copyFile(getFilePath(testInput), hdfsNellDir + "/" + hdfsInputLoc + "/" + testInput);
        
        // Run the test.
        Experiments.Phase phase = Experiments.Phase.FACTZOR_FIL;
        String desc = ExperimentDescriptions.getDesc(phase, p);
        // The filter writes into the same prefix-contexts folder under its own FACTZOR_FIL
        // description. Output and expectedFile are set here because checkTestOutput receives only
        // the job's return value.
        output = hdfsNellDir + "/" + prefix + "-contexts/" +desc + "/part-r-00000";
        return launchLocalJob(new ContextFilter(), new String[] { workingDir + "/conf.properties" });
    }
}
