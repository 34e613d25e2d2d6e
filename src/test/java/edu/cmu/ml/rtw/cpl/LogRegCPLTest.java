/*
 * Runs the logistic-regression category and relation learners once each over gzipped all-pairs
 * data from AllPairsFiles, then reads the Theo commands they write. The candidate helper cuts one
 * command out of that text, so a test can assert on that command's source or on its absence. A
 * third test corrupts the context protobuf file after it is written and expects the relation
 * learner to fail with an error naming that file. The shared working directory is deleted
 * afterwards only when the run created it.
 */
package edu.cmu.ml.rtw.cpl;

import static org.junit.Assert.*;

import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.tinkertoy.TinkerToyServices;
import edu.cmu.ml.rtw.util.files.FileUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LogRegCPLTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    boolean hadWorkingDir = new File(LogRegCategoryCPL.workingDir).exists();

    @After
    public void cleanUp()
    {
        KbManipulation.closeDBs();
        if (!hadWorkingDir)
            FileUtility.deleteDirectory(LogRegCategoryCPL.workingDir);
    }

    /**
     * Finds the first candidateValues command for this entity and value and returns its text up to
     * the next </command>, or null when no such command was written. The quotes and closing tag
     * are part of the match, so the value must match exactly, and "city" cannot match a longer
     * value.
     */
    static String candidate(String entity, String value, String out)
    {
        String start = "<entity>" + entity + "</entity><slot>candidateValues</slot><value>\"" + value + "\"</value>";
        int i = out.indexOf(start);
        return i < 0 ? null : out.substring(i, out.indexOf("</command>", i));
    }

    @Test
    public void categoryClassifierLearnsFromTheSeedPatterns() throws Exception
    {
        String kb = AllPairsFiles.kb(new File(tmp.getRoot(), "kb.tch").getPath(), "cpl/kb.tcf");
        File allPairs = tmp.newFolder("allpairs");
        AllPairsFiles.write(allPairs, "cat", AllPairsFiles.CAT_NPS, AllPairsFiles.CAT_CONTEXTS);
        String tcf = new File(tmp.getRoot(), "catcpl.tcf").getPath();

        TinkerToyServices.runTinkerToy(new LogRegCategoryCPL(), new String[]{
            "-DpathToAllPairsData=" + allPairs.getPath(), "1", kb, "CatCPL", "lrtest", tcf});

        String out = FileUtility.readFileIntoString(tcf);
        // Denver is the new city and Spain the new country in CAT_NPS; each must be proposed for
        // its own category, and the null checks make sure neither is proposed for the other.
        assertTrue(candidate("Denver generalizations", "city", out).contains("<source>CatCPL</source>"));
        assertNotNull(candidate("Spain generalizations", "country", out));
        assertNull(candidate("Denver generalizations", "country", out));
        assertNull(candidate("Spain generalizations", "city", out));
    }

    @Test
    public void relationClassifierLearnsFromTheSeedPatterns() throws Exception
    {
        String kb = AllPairsFiles.kb(new File(tmp.getRoot(), "kb.tch").getPath(), "cpl/relkb.tcf");
        File allPairs = tmp.newFolder("allpairs");
        // Pairs are written as "arg1 || arg2" in both files; Paris || France has both contexts,
        // while Boston || Italy has only "arg1 , arg2", with count 1.
        AllPairsFiles.write(allPairs, "rel",
                "Paris || France\targ1 is a city in arg2 -#- 4\targ1 , arg2 -#- 2\n"
                + "Boston || Italy\targ1 , arg2 -#- 1\n",
                "arg1 is a city in arg2\tParis || France -#- 4\n"
                + "arg1 , arg2\tParis || France -#- 2\tBoston || Italy -#- 1\n");
        String tcf = new File(tmp.getRoot(), "relcpl.tcf").getPath();

        TinkerToyServices.runTinkerToy(new LogRegRelationCPL(), new String[]{
            "-DpathToAllPairsData=" + allPairs.getPath(), "1", kb, "RelCPL", "lrtest", tcf});

        String out = FileUtility.readFileIntoString(tcf);
        // Only Paris || France must come out as a cityincountry candidate; Boston || Italy, seen
        // only with the shared "arg1 , arg2" context, must not.
        assertTrue(candidate("Paris cityincountry", "France", out).contains("<source>RelCPL</source>"));
        assertNull(candidate("Boston cityincountry", "Italy", out));
    }

    @Test
    public void relationClassifierFailsOnACorruptContextFile() throws Exception
    {
        String kb = AllPairsFiles.kb(new File(tmp.getRoot(), "kb.tch").getPath(), "cpl/relkb.tcf");
        File allPairs = tmp.newFolder("allpairs");
        AllPairsFiles.write(allPairs, "rel",
                "Paris || France\targ1 is a city in arg2 -#- 4\n",
                "arg1 is a city in arg2\tParis || France -#- 4\n");
        // a record cut short after the good ones: the file fails mid-read
        File cont = new File(allPairs, "rel_cont.pb.gz");
        // The file is decompressed and recompressed instead of appended to, so the gzip framing
        // stays valid and the failure can only come from the record content.
        byte[] good;
        try (InputStream in = new GZIPInputStream(new FileInputStream(cont))) { good = in.readAllBytes(); }
        try (OutputStream out = new GZIPOutputStream(new FileOutputStream(cont))) {
            out.write(good);
            out.write(new byte[] {100, 10, 1});
        }
        String tcf = new File(tmp.getRoot(), "relcpl.tcf").getPath();

        try {
            TinkerToyServices.runTinkerToy(new LogRegRelationCPL(), new String[]{
                "-DpathToAllPairsData=" + allPairs.getPath(), "1", kb, "RelCPL", "lrtest", tcf});
            // fail throws AssertionError, which is an Error and not a RuntimeException, so it
            // escapes the catch below and fails the test.
            fail("ran on a corrupt rel_cont.pb.gz");
        } catch (RuntimeException e) {
            // The error message must name the corrupt file; e.toString() becomes the assertion
            // message if it does not.
            assertTrue(e.toString(), e.getMessage().contains("rel_cont.pb.gz"));
        }
    }
}
