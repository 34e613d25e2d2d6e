package edu.cmu.ml.rtw.mbl;

import static org.junit.Assert.*;

import edu.cmu.ml.rtw.kb.CategoryTrainingExample;
import edu.cmu.ml.rtw.kb.KBfromTextFile;
import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.KbUtility;
import edu.cmu.ml.rtw.kb.RTWStringValue;
import edu.cmu.ml.rtw.kb.RelationTrainingExample;
import edu.cmu.ml.rtw.util.Properties;
import edu.cmu.ml.rtw.util.files.FileUtility;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MBLExecutionManagerTest
{
    static final String SETTINGS = "edu.cmu.ml.rtw.mbl.MBLExecutionManager.properties";
    static final String CPL_SETTINGS = "edu.cmu.ml.rtw.cpl.CoupledPatternLearner.properties";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void cleanUp()
    {
        KbManipulation.closeDBs();
        Properties.setPerFileOverride(SETTINGS, null);
        Properties.setPerFileOverride(CPL_SETTINGS, null);
        for (File f : new File(".").listFiles())
            if (f.getName().startsWith("NELL.mbltest."))
                f.delete();
        FileUtility.deleteDirectory(new File("cplWorkingDir"));
    }

    /** README's start, run to iteration 3: CPL on the shipped allpairs/, concepts made and promoted. */
    @Test
    public void threeIterationsFromTheSeedPromoteConceptsOfWhatCPLProposes() throws Exception
    {
        String initialKb = new File(tmp.getRoot(), "initial.tch").getPath();
        String workingKb = new File(tmp.getRoot(), "working.tch").getPath();
        String components = new File(tmp.getRoot(), "components.txt").getPath();
        KbManipulation.setDbFilePath(initialKb, false);
        KBfromTextFile.kbFromRTWPutValueTheoCommands(getClass().getClassLoader().getResource("run/seed_kb.tcf").getPath());
        KbManipulation.closeDBs();
        FileUtility.writeListToFile(Arrays.asList("CPL"), components);
        Properties cpl = new Properties();
        cpl.setProperty("pathToAllPairsData", new File(getClass().getClassLoader().getResource("run/allpairs").toURI()).getPath());
        Properties.setPerFileOverride(CPL_SETTINGS, cpl);

        Properties settings = new Properties();
        settings.setProperty("initialKbFilePath", initialKb);
        settings.setProperty("workingKbFilePath", workingKb);
        settings.setProperty("componentsFile", components);
        settings.setProperty("runID", "mbltest");
        settings.setProperty("endIteration", "3");
        settings.setProperty("checkpointKBInterval", "0");
        settings.setProperty("rotateLogs", "false");
        Properties.setPerFileOverride(SETTINGS, settings);
        MBLExecutionManager.properties = Properties.loadFromClassName(MBLExecutionManager.class.getName());
        MBLExecutionManager.log = Logger.getLogger(MBLExecutionManager.class);

        new MBLExecutionManager().run();

        KbManipulation.setDbFilePath(workingKb, true);
        RTWStringValue city = new RTWStringValue("concept:city");
        // Iteration 1: the seed concepts; 2: denver, which CPL proposed and EntityResolver gave a concept
        assertEquals("MBL", KbManipulation.getPromoterSourceProb(KbManipulation.getLoc("concept:city:boston", "generalizations"), city).getAgent());
        assertTrue(KbManipulation.getValue("generalizations", "concept:city:denver").contains(city));
        assertTrue(KbManipulation.getValue("referstoconcept", "denver").contains(new RTWStringValue("concept:city:denver")));
        assertTrue(KbManipulation.getValue("concept:cityincountry", "concept:city:paris").contains(new RTWStringValue("concept:country:france")));
        // Iteration 3 still proposes, from patterns learned on the concepts' tokens
        assertTrue(FileUtility.readFileIntoString("NELL.mbltest.003.CPL.tcf").contains("<entity>Spain generalizations</entity><slot>candidateValues</slot><value>\"country\"</value>"));
        assertTrue(KbManipulation.getValue("generalizations", "concept:country:spain").contains(new RTWStringValue("concept:country")));
        // The token learners' training data come through the concepts
        StringBuilder examples = new StringBuilder();
        for (Iterator<CategoryTrainingExample> it = KbUtility.getCategoryTrainingDataIterator(null, true, null); it.hasNext();)
            examples.append(it.next()).append('\n');
        for (Iterator<RelationTrainingExample> it = KbUtility.getRelationTrainingDataIterator(null, true, null); it.hasNext();)
            examples.append(it.next()).append('\n');
        assertTrue(examples.toString(), examples.toString().matches("(?s).*\ndenver \\+\\[[^]]*\\bcity\\b.*"));
        assertTrue(examples.toString(), examples.toString().contains("(paris, france) +[cityincountry, relatedto]"));
        assertEquals(Integer.valueOf(3), KbUtility.getGreatestIterationForAgent("NELLLearn"));
        assertEquals(Integer.valueOf(3), KbUtility.getGreatestIterationForAgent("NELLUpdate"));
    }
}
