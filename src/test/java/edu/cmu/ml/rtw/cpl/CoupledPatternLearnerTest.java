/*
 * Runs CoupledPatternLearner once as a TinkerToy over a KB built from cpl/kb.tcf and a small
 * uncompressed all-pairs directory, then searches the Theo commands file it writes. The test
 * checks which candidate and extraction-pattern commands appear in that output text. The learner's
 * working directory is shared across runs, so the test records whether it existed beforehand and
 * deletes it afterwards only if the run created it.
 */
package edu.cmu.ml.rtw.cpl;

import static org.junit.Assert.*;

import edu.cmu.ml.rtw.kb.KBfromTextFile;
import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.tinkertoy.TinkerToyServices;
import edu.cmu.ml.rtw.util.files.FileUtility;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CoupledPatternLearnerTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * This is read when JUnit builds the test instance, before the learner runs, so it reflects
     * the directory as it was beforehand.
     */
    boolean hadWorkingDir = new File(CoupledPatternLearner.workingDir).exists();

    @After
    public void cleanUp()
    {
        // The KB is closed first so its database files are released before the working directory
        // is deleted, even after a failed run.
        KbManipulation.closeDBs();
        if (!hadWorkingDir)
            FileUtility.deleteDirectory(CoupledPatternLearner.workingDir);
    }

    @Test
    public void firstIterationProposesInstancesOfTheSeedPatterns() throws Exception
    {
        String kb = new File(tmp.getRoot(), "kb.tch").getPath();
        KbManipulation.setDbFilePath(kb, false);
        KBfromTextFile.kbFromRTWPutValueTheoCommands(getClass().getClassLoader().getResource("cpl/kb.tcf").getPath());
        KbManipulation.closeDBs();
        File allPairs = tmp.newFolder("allpairs");
        // Denver carries two city seed patterns, so it scores 1 - 0.5^2 = 0.75; Chicago and Spain
        // each carry one, so each scores 0.5.
        FileUtility.writeListToFile(Arrays.asList(
                "Denver\tcities such as _ -#- 4\t_ is a city -#- 1",
                "Chicago\tcities such as _ -#- 3\tmayor of _ -#- 2",
                "Spain\tcountries such as _ -#- 2"), new File(allPairs, "cat_pairs_np-idx.txt"));
        FileUtility.writeListToFile(Arrays.asList(
                "mayor of _\tPittsburgh -#- 2\tBoston -#- 2\tChicago -#- 2"), new File(allPairs, "cat_pairs_cont-idx.txt"));
        String tcf = new File(tmp.getRoot(), "cpl.tcf").getPath();

        // -DdoRelations=false lets the run go ahead with no relation files in the directory; the
        // positional arguments are 1, the KB path, the agent name written as source, a run label
        // and the output commands file.
        TinkerToyServices.runTinkerToy(new CoupledPatternLearner(), new String[]{
            "-DpathToAllPairsData=" + allPairs.getPath(), "-DdoRelations=false", "-DsaveWorkingDir=false",
            "1", kb, "CPL", "cpltest", tcf});

        String out = FileUtility.readFileIntoString(tcf);
        // Two seed patterns give 1 - 0.5^2; one pattern gives 0.5, which the consumer filters out
        assertTrue(out.contains("<entity>Denver generalizations</entity><slot>candidateValues</slot><value>\"city\"</value>"));
        // A candidate's comment lists each matched pattern with its count, tab-separated, so this
        // one string pins both the 0.75 score and Denver's counts 4 and 1.
        assertTrue(out.contains("<probability>0.75</probability><comment>cities such as _\t4\t_ is a city\t1</comment>"));
        assertFalse(out.contains("Chicago"));
        assertFalse(out.contains("Spain"));
        // On its first run a predicate's seed patterns become its extraction patterns
        assertTrue(out.contains("<entity>city</entity><slot>extractionPatterns</slot><value>\"cities such as _\"</value>"));
    }
}
