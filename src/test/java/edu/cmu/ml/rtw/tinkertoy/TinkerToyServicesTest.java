/*
 * Runs a recording TinkerToy through TinkerToyServices.runTinkerToy to check how the arguments are
 * parsed. Leading -Dname=value overrides come first, then the iteration, KB path, name, run id and
 * output command file. The recorded settings show that overrides beat the toy's own settings file.
 * The finished command file shows the run's history event.
 */
package edu.cmu.ml.rtw.tinkertoy;

import static org.junit.Assert.*;

import edu.cmu.ml.rtw.util.Properties;
import edu.cmu.ml.rtw.util.files.FileUtility;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TinkerToyServicesTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Keeps what it was handed; its settings file sets fromFile=file and overridden=file. */
    public static class Recorder implements TinkerToy
    {
        /**
         * These fields are static, so the test can read what the run received after runTinkerToy
         * has returned.
         */
        static TinkerToyServices seen;
        static Properties properties;

        public void tinkerToyRun(TinkerToyServices tts)
        {
            seen = tts;
            properties = tts.getProperties();
        }
    }

    @Test
    public void commandlineGivesRunAndOverridesOwnSettings() throws Exception
    {
        String tcf = new File(tmp.getRoot(), "out.tcf").getPath();
        // -Dexpr is split at its first '=' only, so "a=b" stays whole; the empty string is passed
        // as the KB path.
        TinkerToyServices.runTinkerToy(new Recorder(), new String[]{
            "-Doverridden=cmdline", "-Dexpr=a=b", "7", "", "Rec", "r9", tcf});
        assertEquals(7, Recorder.seen.getIteration());
        assertEquals("Rec", Recorder.seen.getTTName());
        assertEquals("r9", Recorder.seen.getRunID());
        assertEquals("file", Recorder.properties.getProperty("fromFile"));
        assertEquals("cmdline", Recorder.properties.getProperty("overridden"));
        assertEquals("a=b", Recorder.properties.getProperty("expr"));
        // A finished run leaves its history event, ending with the iteration, in its commands
        String out = FileUtility.readFileIntoString(tcf);
        // The event entity joins the run id, the iteration padded to three digits (007) and the
        // lowercased toy name.
        assertTrue(out.contains("<entity>nellhistoryevent_r9_007_rec</entity><slot>eventAgent</slot><value>\"Rec\"</value>"));
        String[] lines = out.trim().split("\n");
        assertTrue(lines[lines.length - 2].contains("<entity>nellhistoryevent_r9_007_rec</entity><slot>iteration</slot><value>7</value>"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void overrideWithoutValueIsRefused() throws Exception
    {
        // "-Dnovalue" has no '=' and therefore no value.
        TinkerToyServices.runTinkerToy(new Recorder(), new String[]{"-Dnovalue", "1", "", "Rec", "r", "x.tcf"});
    }

    @Test(expected = IllegalArgumentException.class)
    public void missingArgumentIsRefused() throws Exception
    {
        // Only four positional arguments follow the override, so the output file argument is
        // absent.
        TinkerToyServices.runTinkerToy(new Recorder(), new String[]{"-Da=b", "1", "", "Rec", "r"});
    }
}
