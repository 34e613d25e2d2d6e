package edu.cmu.ml.rtw.mbl;

import static org.junit.Assert.*;

import edu.cmu.ml.rtw.kb.KBfromTextFile;
import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.KbUtility;
import edu.cmu.ml.rtw.kb.RTWPutValueCommand;
import edu.cmu.ml.rtw.kb.RTWStringValue;
import edu.cmu.ml.rtw.kb.SourceProb;
import edu.cmu.ml.rtw.tinkertoy.TinkerToy;
import edu.cmu.ml.rtw.tinkertoy.TinkerToyServices;
import edu.cmu.ml.rtw.util.Properties;
import edu.cmu.ml.rtw.util.files.FileUtility;

import java.io.File;
import java.util.Arrays;

import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MBLExecutionManagerTest
{
    static final String SETTINGS = "edu.cmu.ml.rtw.mbl.MBLExecutionManager.properties";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A learner that proposes Marseille as a city, if the KB knows cities. */
    public static class CityLearner implements TinkerToy
    {
        public void tinkerToyRun(TinkerToyServices tts)
        {
            if (!KbManipulation.getCandidateValues("paris", "generalizations").contains(new RTWStringValue("city")))
                return;
            RTWPutValueCommand cmd = new RTWPutValueCommand("candidateValues",
                    KbManipulation.getLoc("Marseille", "generalizations"), new RTWStringValue("city"), 0.95,
                    tts.getTTName(), SourceProb.AgentType.LEARNER, tts.getDateString(), tts.getIteration(), "");
            cmd.setValueIsLiteral(false);
            tts.getTheoCommandOutputStream().write(cmd);
        }
    }

    @After
    public void cleanUp()
    {
        KbManipulation.closeDBs();
        Properties.setPerFileOverride(SETTINGS, null);
        for (File f : new File(".").listFiles())
            if (f.getName().startsWith("NELL.mbltest."))
                f.delete();
    }

    @Test
    public void oneIterationPromotesSeedsAndLearnerCandidates() throws Exception
    {
        String initialKb = new File(tmp.getRoot(), "initial.tch").getPath();
        String workingKb = new File(tmp.getRoot(), "working.tch").getPath();
        String components = new File(tmp.getRoot(), "components.txt").getPath();
        KbManipulation.setDbFilePath(initialKb, false);
        KBfromTextFile.kbFromRTWPutValueTheoCommands(getClass().getClassLoader().getResource("run/seed_kb.tcf").getPath());
        KbManipulation.closeDBs();
        FileUtility.writeListToFile(Arrays.asList("// learners", CityLearner.class.getName() + "###test learner"), components);

        Properties settings = new Properties();
        settings.setProperty("initialKbFilePath", initialKb);
        settings.setProperty("workingKbFilePath", workingKb);
        settings.setProperty("componentsFile", components);
        settings.setProperty("runID", "mbltest");
        settings.setProperty("endIteration", "1");
        settings.setProperty("conceptifyInitialKB", "false");
        settings.setProperty("checkpointKBInterval", "0");
        settings.setProperty("rotateLogs", "false");
        Properties.setPerFileOverride(SETTINGS, settings);
        MBLExecutionManager.properties = Properties.loadFromClassName(MBLExecutionManager.class.getName());
        MBLExecutionManager.log = Logger.getLogger(MBLExecutionManager.class);

        new MBLExecutionManager().run();

        KbManipulation.setDbFilePath(workingKb, true);
        RTWStringValue city = new RTWStringValue("city");
        assertTrue(KbManipulation.getValue("generalizations", "boston").contains(city));
        assertEquals("MBL", KbManipulation.getPromoterSourceProb(KbManipulation.getLoc("boston", "generalizations"), city).getAgent());
        assertTrue(KbManipulation.getValue("generalizations", "marseille").contains(city));
        assertTrue(KbManipulation.getValue("cityincountry", "paris").contains(new RTWStringValue("france")));
        assertEquals(Integer.valueOf(1), KbUtility.getGreatestIterationForAgent("NELLLearn"));
        assertEquals(Integer.valueOf(1), KbUtility.getGreatestIterationForAgent("NELLUpdate"));
    }
}
