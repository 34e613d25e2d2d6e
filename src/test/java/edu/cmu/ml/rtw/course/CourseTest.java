/*
 * Loads the clustering package's city_kb.tcf into a new KB file per test. It then runs
 * TinkerToyStub and TinkerToyStub2 at iteration 1 through TinkerToyServices, and RTWJavaDemoDev
 * through its main. Results are checked in the command file, the log, or the captured standard
 * output. Two tests build their own empty or seed KB instead. KbManipulation's KB is static state,
 * so it is closed after every load and after each test.
 */
package edu.cmu.ml.rtw.course;

import static org.junit.Assert.*;

import edu.cmu.ml.rtw.kb.KBfromTextFile;
import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.tinkertoy.TinkerToyServices;
import edu.cmu.ml.rtw.util.files.FileUtility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringWriter;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The TheoKB demo and the two template TinkerToys, on the city KB. */
public class CourseTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    String kb;

    @Before
    public void buildKb() throws Exception
    {
        kb = new File(tmp.getRoot(), "kb.tch").getPath();
        KbManipulation.setDbFilePath(kb, false);
        // An absolute resource path, so this uses the same city KB file that the clustering tests
        // load.
        KBfromTextFile.kbFromRTWPutValueTheoCommands(
            new File(getClass().getResource("/edu/cmu/ml/rtw/clustering/city_kb.tcf").toURI()).getPath());
        KbManipulation.closeDBs();
    }

    @After
    public void closeKb()
    {
        KbManipulation.closeDBs();
    }

    String tcf(String name)
    {
        // Command file of the named TinkerToy, inside the temporary folder.
        return new File(tmp.getRoot(), name + ".tcf").getPath();
    }

    @Test
    public void tinkerToyStubWritesItsSampleCandidates() throws Exception
    {
        // Positional arguments: iteration 1, the KB path, the TinkerToy name, "t", and the output
        // file, with no overrides.
        TinkerToyServices.runTinkerToy(new TinkerToyStub(), new String[]{"1", kb, "TinkerToyStub", "t", tcf("stub")});
        String out = FileUtility.readFileIntoString(tcf("stub"));
        assertTrue(out, out.contains("<entity>\"New Candidate\" generalizations</entity><slot>candidateValues</slot><value>\"categoryName\"</value>"));
        assertTrue(out, out.contains("<entity>poppa_smurf hasSkinColor</entity><slot>candidateValues</slot><value>\"blue\"</value>"));
    }

    @Test
    public void tinkerToyStubFailsWhenItsCandidatesCannotBeWritten() throws Exception
    {
        // An empty KB has neither categoryName nor hasSkinColor, so the consumer thread fails
        String empty = new File(tmp.getRoot(), "empty.tch").getPath();
        // Opening and closing a fresh path leaves a KB with no slots or entities.
        KbManipulation.setDbFilePath(empty, false);
        KbManipulation.closeDBs();
        try {
            TinkerToyServices.runTinkerToy(new TinkerToyStub(), new String[]{"1", empty, "TinkerToyStub", "t", tcf("empty")});
            fail();
        } catch (RuntimeException e) {
            // The consumer thread's failure reaches the caller as a RuntimeException whose message
            // names categoryName.
            assertTrue(e.getMessage(), e.getMessage().contains("categoryName"));
        }
    }

    @Test
    public void tinkerToyStub2LogsTheKbSamples() throws Exception
    {
        StringWriter log = new StringWriter();
        WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
        // Captures TinkerToyStub2's log at INFO without passing it to parent appenders.
        Logger logger = Logger.getLogger(TinkerToyStub2.class);
        logger.setLevel(Level.INFO);
        logger.setAdditivity(false);
        logger.addAppender(appender);
        try {
            TinkerToyServices.runTinkerToy(new TinkerToyStub2(), new String[]{"1", kb, "TinkerToyStub2", "t", tcf("stub2")});
        } finally {
            logger.removeAppender(appender);
            // A null level makes the logger inherit its parent's level again.
            logger.setLevel(null);
            logger.setAdditivity(true);
        }
        assertTrue(log.toString(), log.toString().contains(
            "concept:city:pittsburgh concept:citylocatedinstate concept:stateorprovince:pennsylvania: promoted=false, arg1 literals=[pittsburgh]"));
    }

    @Test
    public void demoLooksUpTheConceptsOfALiteral() throws Exception
    {
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Captures what main prints, and restores System.out in finally even if main throws.
        System.setOut(new PrintStream(out, true));
        try {
            RTWJavaDemoDev.main(new String[]{kb, "-lookup", "Illinois"});
        } finally {
            System.setOut(stdout);
        }
        // Looking up "Illinois" reaches concept:stateorprovince:illinois. Its generalization and
        // candidate value are printed with probability 0.9, followed by its tokens.
        assertEquals("concept:stateorprovince:illinois:\n"
                + "\tgeneralizations: concept:stateorprovince (0.9)  \n"
                + "\t\tcandidateValues: concept:stateorprovince (0.9)\n\n"
                + "\tconcept:stateorprovince:illinois is known by the NPs [illinois]\n\n", out.toString());
    }

    @Test
    public void demoPrintsAnEntityOfTheSeed() throws Exception
    {
        // the seed's categories have a list humanformat, its tokens only candidate generalizations
        String seed = new File(tmp.getRoot(), "seed.tch").getPath();
        // The seed KB is built in the temporary folder, and the city KB from buildKb is not used
        // here.
        KbManipulation.setDbFilePath(seed, false);
        KBfromTextFile.kbFromRTWPutValueTheoCommands(new File(getClass().getResource("/run/seed_kb.tcf").toURI()).getPath());
        KbManipulation.closeDBs();
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            // Both -print runs write to the same captured output, so the checks test containment
            // rather than the whole text.
            RTWJavaDemoDev.main(new String[]{seed, "-print", "city"});
            RTWJavaDemoDev.main(new String[]{seed, "-print", "pittsburgh"});
        } finally {
            System.setOut(stdout);
        }
        assertTrue(out.toString(), out.toString().contains("\thumanformat: [arg1 is a city, city] (null)  \n"));
        assertTrue(out.toString(), out.toString().contains("pittsburgh:\n\tcityincountry: \n\t\tcandidateValues: united_states (1.0)\n"));
    }
}
