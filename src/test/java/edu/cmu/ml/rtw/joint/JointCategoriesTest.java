/*
 * Runs JointCategories once as a TinkerToy over the shared category all-pairs data from
 * AllPairsFiles and checks which candidate generalizations it writes. One run uses the default
 * settings and expects Denver as a city and Spain as a country, but not Spain as a city. A second
 * run raises uniquenessCutoff to 3 and still expects Denver as a city. The shared working
 * directory is deleted afterwards only when the run created it.
 */
package edu.cmu.ml.rtw.joint;

import static org.junit.Assert.*;

import edu.cmu.ml.rtw.cpl.AllPairsFiles;
import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.tinkertoy.TinkerToyServices;
import edu.cmu.ml.rtw.util.files.FileUtility;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JointCategoriesTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * This is evaluated as each test instance is built, before any run, so a directory that
     * already existed is kept.
     */
    boolean hadWorkingDir = new File(JointCategories.workingDir).exists();

    @After
    public void cleanUp()
    {
        KbManipulation.closeDBs();
        if (!hadWorkingDir)
            FileUtility.deleteDirectory(JointCategories.workingDir);
    }

    @Test
    public void contextAndOrthographyModelsProposeCategoryInstances() throws Exception
    {
        String kb = AllPairsFiles.kb(new File(tmp.getRoot(), "kb.tch").getPath(), "cpl/kb.tcf");
        File allPairs = tmp.newFolder("allpairs");
        // These are the same rows the LogRegCPL category test uses: Pittsburgh, Boston, France and
        // Italy are the seeds from cpl/kb.tcf, and Denver and Spain are the new phrases.
        AllPairsFiles.write(allPairs, "cat", AllPairsFiles.CAT_NPS, AllPairsFiles.CAT_CONTEXTS);
        String tcf = new File(tmp.getRoot(), "joint.tcf").getPath();

        TinkerToyServices.runTinkerToy(new JointCategories(), new String[]{
            "-DpathToAllPairsData=" + allPairs.getPath(), "1", kb, "JointCategories", "jointtest", tcf});

        String out = FileUtility.readFileIntoString(tcf);
        assertTrue(out.contains("<entity>Denver generalizations</entity><slot>candidateValues</slot><value>\"city\"</value>"));
        assertTrue(out.contains("<entity>Spain generalizations</entity><slot>candidateValues</slot><value>\"country\"</value>"));
        // This checks that Spain is not also proposed as a city, which a context model that
        // ignored the category split would allow.
        assertFalse(out.contains("<entity>Spain generalizations</entity><slot>candidateValues</slot><value>\"city\"</value>"));
    }

    /** "_ is a city" (2 NPs) falls below the uniqueness cutoff; the NPs having it are still read. */
    @Test
    public void contextsBelowTheCutoffsAreSkipped() throws Exception
    {
        String kb = AllPairsFiles.kb(new File(tmp.getRoot(), "kb.tch").getPath(), "cpl/kb.tcf");
        File allPairs = tmp.newFolder("allpairs");
        AllPairsFiles.write(allPairs, "cat", AllPairsFiles.CAT_NPS, AllPairsFiles.CAT_CONTEXTS);
        String tcf = new File(tmp.getRoot(), "joint.tcf").getPath();

        TinkerToyServices.runTinkerToy(new JointCategories(), new String[]{
            "-DpathToAllPairsData=" + allPairs.getPath(), "-DuniquenessCutoff=3", "1", kb, "JointCategories", "jointtest", tcf});

        String out = FileUtility.readFileIntoString(tcf);
        assertTrue(out.contains("<entity>Denver generalizations</entity><slot>candidateValues</slot><value>\"city\"</value>"));
    }
}
