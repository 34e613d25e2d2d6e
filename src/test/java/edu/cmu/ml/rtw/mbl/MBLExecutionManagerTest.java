package edu.cmu.ml.rtw.mbl;

import static org.junit.Assert.*;

import edu.cmu.ml.rtw.kb.AbstractSourceProb;
import edu.cmu.ml.rtw.kb.CategoryTrainingExample;
import edu.cmu.ml.rtw.kb.KBfromTextFile;
import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.KbUtility;
import edu.cmu.ml.rtw.kb.RTWStringValue;
import edu.cmu.ml.rtw.kb.RelationTrainingExample;
import edu.cmu.ml.rtw.kb.SourceProb;
import edu.cmu.ml.rtw.tinkertoy.TinkerToyServices;
import edu.cmu.ml.rtw.util.files.FileUtility;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MBLExecutionManagerTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void cleanUp()
    {
        KbManipulation.closeDBs();
    }

    static int run(File dir, String... command) throws Exception
    {
        return new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
            .redirectOutput(new File(dir, "out.txt")).start().waitFor();
    }

    /**
     * README's start: a fresh run folder (run resources, a link to src), the seed KB, three iterations
     * with two KB-using learners side by side; each writes its TCF, the logs rotate, and what CPL
     * proposes on the shipped allpairs/ gets a concept that MBL promotes.
     */
    @Test
    public void startFolderRunsLearnersSideBySideAndPromotesConceptsOfWhatCPLProposes() throws Exception
    {
        File dir = tmp.getRoot();
        File resources = new File(getClass().getClassLoader().getResource("run/seed_kb.tcf").toURI()).getParentFile();
        assertEquals(0, run(dir, "cp", "-r", resources + "/.", "."));
        Files.createSymbolicLink(new File(dir, "src").toPath(), new File("src").getAbsoluteFile().toPath());
        FileUtility.writeListToFile(Arrays.asList("CPL", "MakeMatlabMatrix"), new File(dir, "components.txt"));
        String settings = FileUtility.readFileIntoString(getClass().getClassLoader()
                .getResource("edu.cmu.ml.rtw.mbl.MBLExecutionManager.properties").getPath());
        FileUtility.writeStringToFile(settings + "\nrunID=mbltest\nendIteration=3\nrotateLogs=true\ncheckpointKBInterval=0\n"
                + "componentsFile=components.txt\nbrowserUpdate=\n", dir + "/edu.cmu.ml.rtw.mbl.MBLExecutionManager.properties");

        assertEquals(0, run(dir, "src/scripts/invoke.pl", "KBfromTextFile", "NELL.initial_kb.tch", "seed_kb.tcf"));
        assertEquals(0, run(dir, "src/scripts/invoke.pl", "MBLExecutionManager"));

        for (String name : Arrays.asList("CPL", "MakeMatlabMatrix"))
            assertTrue(name, new File(dir, "NELL.mbltest.002." + name + ".tcf").exists());
        for (String name : Arrays.asList("MBL", "CPL"))
            assertTrue(name, new File(dir, "NELL.mbltest.002." + name + ".log.gz").exists());
        assertTrue(FileUtility.readFileIntoString(dir + "/MBL.log").contains("Iteration 3 took"));
        KbManipulation.setDbFilePath(dir + "/NELL.working_kb.tch", true);
        assertEquals(Integer.valueOf(3), KbUtility.getGreatestIterationForAgent("CPL"));
        assertEquals(Integer.valueOf(3), KbUtility.getGreatestIterationForAgent("MakeMatlabMatrix"));
        RTWStringValue city = new RTWStringValue("concept:city");
        // Iteration 1: the seed concepts; 2: denver, which CPL proposed and EntityResolver gave a concept
        assertEquals("MBL", KbManipulation.getPromoterSourceProb(KbManipulation.getLoc("concept:city:boston", "generalizations"), city).getAgent());
        assertTrue(KbManipulation.getValue("generalizations", "concept:city:denver").contains(city));
        assertTrue(KbManipulation.getValue("referstoconcept", "denver").contains(new RTWStringValue("concept:city:denver")));
        assertTrue(KbManipulation.getValue("concept:cityincountry", "concept:city:paris").contains(new RTWStringValue("concept:country:france")));
        // Iteration 3 still proposes, from patterns learned on the concepts' tokens
        assertTrue(FileUtility.readFileIntoString(dir + "/NELL.mbltest.003.CPL.tcf").contains("<entity>Spain generalizations</entity><slot>candidateValues</slot><value>\"country\"</value>"));
        assertTrue(KbManipulation.getValue("generalizations", "concept:country:spain").contains(new RTWStringValue("concept:country")));
        // The token learners' training data come through the concepts
        StringBuilder examples = new StringBuilder();
        for (Iterator<CategoryTrainingExample> it = KbUtility.getCategoryTrainingDataIterator(null, true, null); it.hasNext();)
            examples.append(it.next()).append('\n');
        for (Iterator<RelationTrainingExample> it = KbUtility.getRelationTrainingDataIterator(null, true, null); it.hasNext();)
            examples.append(it.next()).append('\n');
        assertTrue(examples.toString(), examples.toString().matches("(?s).*\ndenver \\+\\[[^]]*\\bcity\\b.*"));
        assertTrue(examples.toString(), examples.toString().contains("(paris, france) +[cityincountry, relatedto]"));
    }

    /** For a relation of one value, a clearly better candidate displaces the promoted value, a weaker one does not. */
    @Test
    public void betterCandidateDisplacesPromotedValueOfSingleValuedRelation() throws Exception
    {
        String kb = tmp.getRoot() + "/kb.tch";
        String cand = tmp.getRoot() + "/cand.tcf";
        String tcf = tmp.getRoot() + "/mbl.tcf";
        String cmd = "<command><name>RTWPutValue</name><entity>%s</entity><slot>%s</slot><value>\"concept:country:%s\"</value>"
                + "<entityIsLiteral>false</entityIsLiteral><valueIsLiteral>false</valueIsLiteral><source>%s</source><agentType>%s</agentType>"
                + "<date>2026/01/01 00:00:00</date><iteration>2</iteration><probability>%s</probability><comment></comment></command>\n";
        StringBuilder commands = new StringBuilder("<commands>\n");
        for (String city : Arrays.asList("lyon", "paris")) {
            commands.append(String.format(cmd, "concept:city:" + city + " concept:cityincountry", "candidateValues", "france", "CPL", "LEARNER", "0.6"));
            commands.append(String.format(cmd, "concept:city:" + city, "concept:cityincountry", "france", "MBL", "PROMOTER", "0.6"));
        }
        commands.append(String.format(cmd, "concept:city:lyon concept:cityincountry", "candidateValues", "italy", "CPL", "LEARNER", "0.9"));
        commands.append(String.format(cmd, "concept:city:paris concept:cityincountry", "candidateValues", "italy", "CPL", "LEARNER", "0.5"));
        FileUtility.writeStringToFile(commands + "</commands>\n", cand);
        String cityincountry = "<entity>concept:cityincountry</entity><slot>nrOfValues</slot><value>\"";
        String seed = tmp.getRoot() + "/seed.tcf";
        FileUtility.writeStringToFile(FileUtility.readFileIntoString(getClass().getClassLoader().getResource("run/seed_kb.tcf").getPath())
                .replace(cityincountry + "any", cityincountry + "1"), seed);
        KbManipulation.setDbFilePath(kb, false);
        KBfromTextFile.kbFromRTWPutValueTheoCommands(seed);
        KBfromTextFile.kbFromRTWPutValueTheoCommands(cand);
        KbManipulation.closeDBs();

        TinkerToyServices.runTinkerToy(new MBLCore(), new String[]{"-DpromotionThreshold=0.2", "3", kb, "MBL", "t", tcf});
        String out = FileUtility.readFileIntoString(tcf);
        assertTrue(out, out.contains("<entity>concept:city:lyon</entity><slot>concept:cityincountry</slot><value>\"concept:country:italy\"</value>"));
        assertFalse(out, out.contains("<entity>concept:city:paris</entity><slot>concept:cityincountry</slot><value>\"concept:country:italy\"</value>"));
    }

    /** A -D setting reaches the scoring function, which reads its settings file itself. */
    @Test
    public void commandlineThresholdPromotesWeakCandidate() throws Exception
    {
        String kb = tmp.getRoot() + "/kb.tch";
        String cand = tmp.getRoot() + "/cand.tcf";
        String tcf = tmp.getRoot() + "/mbl.tcf";
        FileUtility.writeStringToFile("<commands>\n<command><name>RTWPutValue</name><entity>concept:city:lille generalizations</entity>"
                + "<slot>candidateValues</slot><value>\"concept:city\"</value><entityIsLiteral>false</entityIsLiteral>"
                + "<valueIsLiteral>false</valueIsLiteral><source>OE</source><agentType>EVIDENCE</agentType>"
                + "<date>2026/01/01 00:00:00</date><iteration>3</iteration><probability>0.3</probability><comment></comment>"
                + "</command>\n</commands>\n", cand);
        KbManipulation.setDbFilePath(kb, false);
        KBfromTextFile.kbFromRTWPutValueTheoCommands(getClass().getClassLoader().getResource("run/seed_kb.tcf").getPath());
        KBfromTextFile.kbFromRTWPutValueTheoCommands(cand);
        KbManipulation.closeDBs();

        TinkerToyServices.runTinkerToy(new MBLCore(), new String[]{"-DpromotionThreshold=0.2", "3", kb, "MBL", "t", tcf});
        assertTrue(FileUtility.readFileIntoString(tcf).contains("<entity>concept:city:lille</entity><slot>generalizations</slot><value>\"concept:city\"</value>"));
    }

    /** A ConceptRelationChooser rejection after gold evidence keeps the belief from promotion in each scoring function. */
    @Test
    public void rejectionOverridesEarlierGold() throws Exception
    {
        List<SourceProb> sps = Arrays.<SourceProb>asList(
                new AbstractSourceProb(1.0, 1, "", "Seed", SourceProb.AgentType.GOLD, "", 1),
                new AbstractSourceProb(0.0, 1, "", "ConceptRelationChooser", SourceProb.AgentType.TAG, "", 1));
        File tsv = tmp.newFile("scores.tsv");
        RTWStringValue arg1 = new RTWStringValue("concept:city:paris"), slot = new RTWStringValue("concept:cityincountry"),
                arg2 = new RTWStringValue("concept:country:spain");
        for (ScoringFunction f : Arrays.<ScoringFunction>asList(new IndependentErrorScoringFunction(true, false, false, 0.9),
                new OddsScoringFunction(true, false, 0.9), new TSVScoringFunction(true, false, false, 0.9, tsv.getPath()))) {
            ScoringFunction.Decision d = new ScoringFunction.Decision();
            f.getDecision(d, arg1, slot, arg2, sps);
            assertFalse(f.getClass().getSimpleName(), d.promoted);
            assertEquals(0.0, d.probability, 0.0);
        }
    }
}
