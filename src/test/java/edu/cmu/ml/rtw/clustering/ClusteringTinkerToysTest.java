/*
 * Each test first loads city_kb.tcf into a new KB file in a temporary folder. It then runs one
 * clustering TinkerToy through TinkerToyServices with -D overrides and reads the Theo command file
 * it writes. Usually it also applies those commands back to the KB to check the concepts, tokens
 * and generalizations that result. KbManipulation keeps the open KB as static state, so the KB is
 * closed after each load, before a TinkerToy must open it again, and after every test.
 */
package edu.cmu.ml.rtw.clustering;

import static org.junit.Assert.*;

import edu.cmu.ml.rtw.kb.KBfromTextFile;
import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.tinkertoy.TinkerToy;
import edu.cmu.ml.rtw.tinkertoy.TinkerToyServices;
import edu.cmu.ml.rtw.util.Properties;
import edu.cmu.ml.rtw.util.files.FileUtility;

import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The clustering TinkerToys, run as the launcher runs them on a small KB of cities (city_kb.tcf):
 * the tokens new_york, new_york_city, pittsburgh, pittsburgh_pa, boston, boston_ma, ... with
 * their states; the concept concept:city:boston wrongly holds both boston and new_york.
 */
public class ClusteringTinkerToysTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Path of the KB that run and apply work on. One test points it at a seed KB instead.
     */
    String kb;
    File dir;

    @Before
    public void buildKb() throws Exception
    {
        // All KB, command and working files live under this temporary root, which the rule deletes
        // after the test.
        dir = tmp.getRoot();
        kb = new File(dir, "kb.tch").getPath();
        KbManipulation.setDbFilePath(kb, false);
        KBfromTextFile.kbFromRTWPutValueTheoCommands(resource("city_kb.tcf"));
        // Closed so that the TinkerToy run by the test opens the KB file itself.
        KbManipulation.closeDBs();
    }

    @After
    public void closeKb()
    {
        // Also closes a KB that apply left open, including when an assertion failed.
        KbManipulation.closeDBs();
    }

    String resource(String name) throws Exception
    {
        // Names without a leading slash resolve in this class's package and "/run/..." from the
        // classpath root. Going through toURI decodes escaped characters in the path.
        return new File(getClass().getResource(name).toURI()).getPath();
    }

    /** Runs the TinkerToy on the KB at iteration 2 and returns its Theo commands. */
    String run(TinkerToy tt, String name, String... overrides) throws Exception
    {
        String tcf = new File(dir, name + ".tcf").getPath();
        List<String> args = new ArrayList<String>();
        // Property overrides come before the positional arguments, each as -Dkey=value.
        for (String o : overrides)
            args.add("-D" + o);
        // Positional arguments: iteration 2, the KB path, the TinkerToy name, "test", and the
        // command file to write.
        args.add("2");
        args.add(kb);
        args.add(name);
        args.add("test");
        args.add(tcf);
        TinkerToyServices.runTinkerToy(tt, args.toArray(new String[0]));
        return FileUtility.readFileIntoString(tcf);
    }

    /** Applies the commands to the KB and leaves it open. */
    void apply(String name)
    {
        // Reopens the KB and applies the named command file. The KB stays open for the
        // KbManipulation lookups that follow.
        KbManipulation.setDbFilePath(kb, false);
        KBfromTextFile.kbFromRTWPutValueTheoCommands(new File(dir, name + ".tcf").getPath());
    }

    String concepts(String token)
    {
        // Gives the token's refersToConcept values as a list string, for example
        // "[concept:city:new_york]".
        return KbManipulation.getValue(KbManipulation.getLoc(token, "refersToConcept")).toString();
    }

    String runEntityResolver(String name) throws Exception
    {
        // Training data and gold clusterings share the directory holding city_training.txt, given
        // with a trailing slash.
        String trainingDir = new File(resource("city_training.txt")).getParent() + "/";
        return run(new EntityResolver(), name, "pathToTrainingData=" + trainingDir,
                "goldClusteringDirectory=" + trainingDir, "minPosTrainingExamples=2", "cotrainingNegRatio=1", "cotrainingNumIterations=2", "canopyUseRelations=false",
                "cotrainingPosPromotionsPerIteration=1", "cotrainingNegPromotionsPerIteration=1", "conceptifyCategoriesWithNoTrainingData=false");
    }

    @Test
    public void entityResolverMergesSynonymsAndBreaksUpAWrongConcept() throws Exception
    {
        String out = runEntityResolver("EntityResolver");
        // Deletes come first, as one batch
        assertTrue(out, out.indexOf("<type>entity</type><value>\"concept:city:boston\"</value>") < out.indexOf("RTWPutValue</name><entity>concept:city"));
        apply("EntityResolver");
        assertFalse(KbManipulation.isEntity("concept:city:boston"));
        assertEquals("[concept:city:new_york]", concepts("new_york"));
        assertEquals("[concept:city:new_york]", concepts("new_york_city"));
        assertEquals("[concept:city:pittsburgh]", concepts("pittsburgh_pa"));
        // Only the sharing of one concept is checked, not its name.
        assertEquals(concepts("boston"), concepts("boston_ma"));
        assertEquals("[concept:city:chicago]", concepts("chicago"));
        // The new_york concept must list exactly two referring tokens.
        assertEquals(2, KbManipulation.getValue(KbManipulation.getLoc("concept:city:new_york", "referredToByToken")).getNumValues());
        // New concepts are candidates of the concept category
        assertTrue(KbManipulation.getCandidateValues("concept:city:chicago", "generalizations").contains(KbManipulation.gpe("concept:city")));
    }

    @Test
    public void entityResolverWithoutTrainingDataKeepsTheConceptTokensShare() throws Exception
    {
        // the run's seed, with a second token pittsburg of concept:city:pittsburgh and a new token denver
        String extra = new File(dir, "extra.tcf").getPath(), cmd = "<command><name>RTWPutValue</name><entity>%s</entity><slot>%s</slot>"
                + "<value>\"%s\"</value><entityIsLiteral>true</entityIsLiteral><valueIsLiteral>false</valueIsLiteral></command>\n";
        // The three RTWPutValue commands use literal entity names like "Pittsburg generalizations"
        // and are added on top of the seed.
        FileUtility.writeStringToFile("<commands>\n" + String.format(cmd, "Pittsburg generalizations", "candidateValues", "city")
                + String.format(cmd, "Pittsburg", "referstoconcept", "concept:city:pittsburgh")
                + String.format(cmd, "Denver generalizations", "candidateValues", "city") + "</commands>\n", extra);
        // Switches kb so that run and apply use the seed KB. The city KB built before the test
        // stays untouched.
        kb = new File(dir, "seed.tch").getPath();
        KbManipulation.setDbFilePath(kb, false);
        KBfromTextFile.kbFromRTWPutValueTheoCommands(resource("/run/seed_kb.tcf"));
        KBfromTextFile.kbFromRTWPutValueTheoCommands(extra);
        KbManipulation.closeDBs();
        // the shipped settings: no training data, so only a token without a concept gets a new one
        run(new EntityResolver(), "EntityResolver");
        apply("EntityResolver");
        assertEquals("[concept:city:pittsburgh]", concepts("pittsburgh"));
        assertEquals("[concept:city:pittsburgh]", concepts("pittsburg"));
        assertEquals("[concept:city:denver]", concepts("denver"));
    }

    @Test
    public void conceptRelationChooserGivesTheFirstBestConceptPairOne() throws Exception
    {
        // pittsburgh citylocatedinstate pennsylvania, and the token pennsylvania refers to two concepts
        String out = run(new ConceptRelationChooser(), "ConceptRelationChooser");
        assertTrue(out, out.contains("<entity>concept:city:pittsburgh concept:citylocatedinstate</entity><slot>candidateValues</slot><value>\"concept:stateorprovince:pennsylvania\"</value>"));
        // [^\n]* keeps the match within one line, so the probability must sit on the same command
        // line as its value. pennsylvania gets 1.0 and pennsylvania_2 gets 0.0.
        assertTrue(out, out.matches("(?s).*\"concept:stateorprovince:pennsylvania\"</value>[^\n]*<probability>1.0</probability>.*"));
        assertTrue(out, out.matches("(?s).*\"concept:stateorprovince:pennsylvania_2\"</value>[^\n]*<probability>0.0</probability>.*"));
    }

    @Test
    public void conceptRenamerRenamesToTheBestGeneralization() throws Exception
    {
        run(new ConceptRenamer(), "ConceptRenamer");
        apply("ConceptRenamer");
        // After applying, concept:city:ohio is gone and concept:stateorprovince:ohio holds the
        // stateorprovince generalization, while concept:city:pittsburgh remains.
        assertFalse(KbManipulation.isEntity("concept:city:ohio"));
        assertTrue(KbManipulation.getValue("generalizations", "concept:stateorprovince:ohio").contains(KbManipulation.gpe("concept:stateorprovince")));
        assertTrue(KbManipulation.isEntity("concept:city:pittsburgh"));
    }

    @Test
    public void conceptsDeletedAndRebuiltKeepTheirCandidateValues() throws Exception
    {
        String ccm = new File(dir, "ccm").getPath();
        // Phase 1 saves the KB state under workingDir. kbStateFile.csv holds tab-separated concept
        // and token lines.
        run(new ConceptContinuityMaintainer(), "CCM1", "phase=1", "workingDir=" + ccm);
        assertTrue(FileUtility.readFileIntoString(ccm + "/kbStateFile.csv").contains("concept:city:pittsburgh\tpittsburgh\n"));
        run(new ConceptDeleter(), "ConceptDeleter");
        apply("ConceptDeleter");
        assertFalse(KbManipulation.isEntity("concept:city:pittsburgh"));
        // apply left the KB open, and it must be closed before the EntityResolver opens it.
        KbManipulation.closeDBs();
        runEntityResolver("EntityResolver");
        apply("EntityResolver");
        KbManipulation.closeDBs();
        // Phase 2 reads the state saved in the same workingDir by phase 1 and writes commands for
        // the rebuilt concepts.
        String out = run(new ConceptContinuityMaintainer(), "CCM2", "phase=2", "workingDir=" + ccm);
        // The old concept's saved candidate generalization, with its source, goes to the new one
        assertTrue(out, out.contains("<entity>concept:city:pittsburgh generalizations</entity><slot>candidateValues</slot><value>\"concept:city\"</value>"));
        assertTrue(out, out.contains("<source>CPL</source>"));
    }

    @Test
    public void manualClusteringHelperLogsNearestNeighbours() throws Exception
    {
        Properties settings = new Properties();
        settings.setProperty("numSamples", "10");
        settings.setProperty("numCandidatesPerToken", "2");
        // A per-file override for ManualClusteringHelper's settings. It is cleared with null in
        // finally so it does not carry into other tests.
        Properties.setPerFileOverride("edu.cmu.ml.rtw.clustering.ManualClusteringHelper.properties", settings);
        StringWriter log = new StringWriter();
        WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
        // The helper's lines are read from EntityResolver's logger. Turning additivity off keeps
        // them to this appender. The saved level, the appender and additivity are all restored in
        // finally.
        Logger logger = Logger.getLogger(EntityResolver.class);
        Level level = logger.getLevel();
        logger.setLevel(Level.INFO);
        logger.addAppender(appender);
        logger.setAdditivity(false);
        try {
            run(new ManualClusteringHelper(), "ManualClusteringHelper");
        } finally {
            logger.removeAppender(appender);
            logger.setLevel(level);
            logger.setAdditivity(true);
            Properties.setPerFileOverride("edu.cmu.ml.rtw.clustering.ManualClusteringHelper.properties", null);
        }
        // Each sampled np is listed with itself, then its nearest other np (10 of the 11 are sampled)
        assertTrue(log.toString(), log.toString().matches("(?s).*INFO - (pittsburgh|pittsburgh_pa): \nINFO -    \\1\t-1.0\nINFO -    pittsburgh.*"));
        assertTrue(log.toString(), log.toString().contains("INFO - *** all tokens ***\nINFO - boston\nINFO - boston_ma\n"));
    }
}
