/*
 * Runs a toy whose generator scores five literals for the predicate "city" through
 * TinkerToyServices and checks which of them reach the output tcf as candidates. No consumer is
 * set here, so ShantyToy's own consumer writes the candidates. The test builds a KB file in a
 * temporary folder and seeds Lyon as an existing candidate city from the source "Toy". It then
 * closes the databases so the run can open that file, runs with topK, minScore and
 * revisedScoresFree options, and reads the output back. cleanUp closes the KB databases after each
 * test.
 */
package edu.cmu.ml.rtw.shantytoy;

import static org.junit.Assert.*;

import edu.cmu.ml.rtw.kb.KBfromTextFile;
import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.RTWPutValueCommand;
import edu.cmu.ml.rtw.kb.RTWStringValue;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.kb.SourceProb;
import edu.cmu.ml.rtw.tinkertoy.TinkerToyServices;
import edu.cmu.ml.rtw.util.Properties;
import edu.cmu.ml.rtw.util.files.FileUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TraditionalPredicateConsumerTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A ShantyToy whose generator scores some city literals; it leaves the consumer to ShantyToy. */
    public static class CityToy extends ShantyToy
    {
        /**
         * With -DtopK=1 and -DminScore=0.56, Denver at 0.9 is the single top score and the only
         * new candidate the test expects. Lyon's 0.55 is under minScore and is expected only
         * because the KB already holds Lyon as a candidate city of source Toy.
         */
        static final Object[][] SCORES = { {"Denver", 0.9}, {"Chicago", 0.8}, {"Lyon", 0.55}, {"Miami", 0.58}, {"Austin", 0.5} };

        protected Iterable<RTWValue> getPredicates()
        {
            return getPredicates(false, true, false);
        }

        protected Properties setGeneratorScorerConsumer(TinkerToyServices tts)
        {
            // Emits instances only for the predicate "city" and an empty list for any other. Each
            // instance carries the literal as arg1, its score, and a provenance "seen with
            // <literal>", which the assertion on the output expects as the candidate's comment.
            setGenerator(new PredicateGenerator() {
                public void initializeGenerator() { }
                public Iterable<Instance> generateInstances(RTWValue predicate)
                {
                    List<Instance> l = new ArrayList<Instance>();
                    if (predicate.asString().equals("city"))
                        for (Object[] s : SCORES) {
                            SimpleInstance i = new SimpleInstance();
                            i.setPredicate(predicate);
                            i.setArg1((String) s[0]);
                            i.setScore((Double) s[1]);
                            i.setCompoundProvenance("seen with " + s[0]);
                            l.add(i);
                        }
                    return l;
                }
            });
            // Returns the services' properties unchanged, since this toy adds no settings of its
            // own.
            return tts.getProperties();
        }
    }

    @After
    public void cleanUp()
    {
        KbManipulation.closeDBs();
    }

    @Test
    public void writesTheBestScoresOfEachPredicateAsCandidates() throws Exception
    {
        String kb = new File(tmp.getRoot(), "kb.tch").getPath();
        KbManipulation.setDbFilePath(kb, false);
        // Fills the fresh KB from the test resource cpl/kb.tcf before the one extra candidate is
        // put in.
        KBfromTextFile.kbFromRTWPutValueTheoCommands(getClass().getClassLoader().getResource("cpl/kb.tcf").getPath());
        // Lyon is already a candidate city of this toy's
        KBfromTextFile.kbFromRTWPutValueTheoCommand(new RTWPutValueCommand("candidateValues",
                KbManipulation.getLoc("Lyon", "generalizations"), new RTWStringValue("city"), 0.9, "Toy",
                SourceProb.AgentType.LEARNER, "", 0, ""));
        // The KB is closed before the run, which opens it again from the path given in its
        // arguments.
        KbManipulation.closeDBs();
        String tcf = new File(tmp.getRoot(), "toy.tcf").getPath();

        // The source name "Toy" matches the source of the seeded Lyon candidate, which is what
        // makes Lyon's low score count as a revision of this toy's own candidate.
        TinkerToyServices.runTinkerToy(new CityToy(), new String[]{
            "-DtopK=1", "-DminScore=0.56", "-DrevisedScoresFree=true", "1", kb, "Toy", "toytest", tcf});

        String out = FileUtility.readFileIntoString(tcf);
        assertTrue(out.contains("<entity>Denver generalizations</entity><slot>candidateValues</slot><value>\"city\"</value>"
                + "<entityIsLiteral>true</entityIsLiteral><valueIsLiteral>false</valueIsLiteral><source>Toy</source>"
                + "<agentType>LEARNER</agentType>"));
        assertTrue(out.contains("<probability>0.9</probability><comment>seen with Denver</comment>"));
        // Below minScore, but revising Toy's own candidate, and outside topK
        assertTrue(out.contains("<entity>Lyon generalizations</entity>"));
        // Beyond topK; below minScore; derogatory
        assertFalse(out.contains("Chicago"));
        assertFalse(out.contains("Miami"));
        assertFalse(out.contains("Austin"));
    }
}
