/*
 * JUnit test of the Factzor job for the category prefix only. It runs once in contexts mode and
 * once in mentions mode, selected by the second launch argument. Both runs read a local test
 * corpus. The contexts run also produces an instance count file that is checked separately. The
 * mentions run starts from a staged filtered contexts file, not from the contexts run's output.
 */
package edu.cmu.ml.rtw.micro.train;

import edu.cmu.ml.rtw.micro.patternbased.train.Factzor;
import edu.cmu.ml.rtw.micro.util.ExperimentDescriptions;
import edu.cmu.ml.rtw.micro.util.Experiments;
import edu.cmu.ml.rtw.util.files.FileUtility;

import java.io.File;

import org.junit.Test;

/**
 * Tests the edu.cmu.ml.rtw.micro.patternbased.train.Factzor class.
 */
public class FactzorTest extends MicroNellTestBase {
    /**
     * Set by runContexts and read by testFindContexts after that call returns.
     */
    String instsOutputFile;
    String instsExpFile;
    
    @Test
    public void testFindContexts() throws Exception {
        checkTestOutput(runContexts());
        checkOutput(instsOutputFile, instsExpFile);
    }
    
    public int runContexts() throws Exception {
        initProps("cat");
        // Points the corpus directory at a single local test file.
        p.setProperty("training.hdfsCorpusDir", getFilePath("corpus.test.txt"));
        setUpNellDir("training.factzor.contexts.requiredFiles");
        
        expectedFile = getFilePath("cat-contexts.raw.txt");
        Experiments.Phase phase = Experiments.Phase.FACTZOR_CTX;
        String desc = ExperimentDescriptions.getDesc(phase, p);
        output = hdfsNellDir + "/cat-contexts/" +desc + "/part-r-00000";
        int res = launchLocalJob(new Factzor(), new String[] { workingDir + "/conf.properties", "contexts" });
        
        instsOutputFile = localNellDir + "/cat-instances.occ.cnts.txt";
        instsExpFile = getFilePath("cat-instances.occ.cnts.txt");
        // Leaves a copy of the produced counts next to the expected file with a .new suffix.
        FileUtility.copyFile(instsOutputFile, instsExpFile + ".new");
        return res;
    }

    @Test
    public void testFindMentions() throws Exception {
        checkTestOutput(runMentions());
    }
    
    public int runMentions() throws Exception {
        initProps("cat");
        p.setProperty("training.hdfsCorpusDir", getFilePath("corpus.test.txt"));
        // A single output bin, matching the one part-m-00000 file checked below.
        p.setProperty("training.factzor.mentions.numOutputBins", "1");
        setUpNellDir("training.factzor.mentions.requiredFiles");
        
        expectedFile = getFilePath("cat-mentions.txt");
        String ctxDesc = ExperimentDescriptions.getDesc(Experiments.Phase.FACTZOR_FIL,
                p);
        String testInput = "cat-contexts.txt";
        // Staged under the FACTZOR_FIL description: these are the filtered contexts, not the raw
        // ones runContexts produces.
        String hdfsInputLoc = "cat-contexts/"+ctxDesc;
        
        new File(hdfsNellDir + "/" + hdfsInputLoc).mkdirs();
        FileUtility.copyFile(getFilePath(testInput), hdfsNellDir + "/" + hdfsInputLoc + "/" + testInput);
        
        Experiments.Phase phase = Experiments.Phase.FACTZOR_MEN;
        String desc = ExperimentDescriptions.getDesc(phase, p);
        output = hdfsNellDir + "/cat-mentions/" +desc + "/part-m-00000";
        return launchLocalJob(new Factzor(), new String[] { workingDir + "/conf.properties", "mentions" });
    }
        
}
