/*
 * Runs SVORelationPredictor over a KB built by AllPairsFiles.kb from cpl/relkb.tcf and checks the
 * candidate relation values in the output tcf. The assertions cover both orders of one pair, one
 * probability and comment, and the total number of candidates. cleanUp closes the KB databases and
 * deletes the folder svoRelationPredictorWorkingDir from the current directory.
 */
package edu.cmu.ml.rtw.svo;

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

public class SVORelationPredictorTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void cleanUp()
    {
        KbManipulation.closeDBs();
        org.apache.commons.io.FileUtils.deleteQuietly(new File("svoRelationPredictorWorkingDir"));
    }

    @Test
    public void predictsRelationsBetweenPairsOfPromotedInstances() throws Exception
    {
        String kb = AllPairsFiles.kb(new File(tmp.getRoot(), "kb.tch").getPath(), "cpl/relkb.tcf");
        String tcf = new File(tmp.getRoot(), "svo.tcf").getPath();

        // The arguments "1", the KB path, the source "SVO", "svotest" and the output path follow
        // the same order the other toy tests pass to runTinkerToy.
        TinkerToyServices.runTinkerToy(new SVORelationPredictor(), new String[]{"1", kb, "SVO", "svotest", tcf});

        String out = FileUtility.readFileIntoString(tcf);
        // Every ordered pair of promoted instances whose categories lie at or below a relation's domain and range
        assertTrue(out.contains("<entity>Pittsburgh relatedto</entity><slot>candidateValues</slot><value>\"France\"</value>"));
        assertTrue(out.contains("<entity>France relatedto</entity><slot>candidateValues</slot><value>\"Pittsburgh\"</value>"));
        assertTrue(out.contains("<probability>0.12345</probability><comment>Top and bottom"));
        // Splitting on the tag gives one more piece than there are occurrences, because text
        // always follows each tag, so 31 candidates are expected.
        assertEquals(31, out.split("<slot>candidateValues</slot>").length - 1);
    }
}
