/*
 * Runs OpenEvalTT through TinkerToyServices on a small KB and corpus and checks the scores it
 * writes for candidate category instances. buildKb, public and also used by other tests, sets up
 * two mutually exclusive categories with gold instances and one candidate, boston. runOnKb writes
 * the corpus into a template working folder and points OpenEvalHome at the temporary folder. It
 * sets both a per-file properties override and a system property, and noOverride clears both after
 * each test.
 */
package edu.cmu.ml.rtw.openeval;

import static org.junit.Assert.*;

import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.RTWArrayListValue;
import edu.cmu.ml.rtw.kb.RTWDoubleValue;
import edu.cmu.ml.rtw.kb.RTWIntegerValue;
import edu.cmu.ml.rtw.kb.RTWStringValue;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.kb.SourceProb;
import edu.cmu.ml.rtw.tinkertoy.TinkerToyServices;
import edu.cmu.ml.rtw.util.Properties;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OpenEvalTTTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Values that are already RTWValues are stored as given; anything else is stored as a string
     * of its toString.
     */
    static void put(String entity, String slot, Object value) {
        RTWValue v = value instanceof RTWValue ? (RTWValue) value : new RTWStringValue(value.toString());
        KbManipulation.addValue(KbManipulation.getLoc(entity, slot), v, true, true);
    }

    /**
     * Categories city and sport (mutually exclusive) with gold concept instances (the training
     * data), and a token that is only a candidate (the instance to score).
     */
    public static void buildKb(String path) {
        KbManipulation.setDbFilePath(path, false);
        put("everycandidatething", "generalizations", "everything");
        put("everypromotedthing", "generalizations", "everycandidatething");
        put("relatedto", "generalizations", "slot");
        for (String c : new String[] {"city", "sport"}) {
            put(c, "generalizations", "everypromotedthing");
            put(c, "populate", "true");
            put(c, "conceptcategory", "concept:" + c);
            // Each category's human format holds its singular and plural, e.g. city and cities.
            put(c, "humanformat", new RTWArrayListValue(new RTWStringValue(c), new RTWStringValue(c + "s")));
        }
        // Exclusion is declared in both directions.
        put("city", "mutexpredicates", "sport");
        put("sport", "mutexpredicates", "city");
        String[][] gold = {{"pittsburgh", "city"}, {"paris", "city"}, {"hockey", "sport"}, {"tennis", "sport"}};
        for (String[] g : gold) {
            String c = "concept:" + g[1] + ":" + g[0];
            put(c, "generalizations", g[1]);
            put(c, "referredtobytoken", g[0]);
            put(g[0], "literalstring", g[0]);
            // Marks each gold generalization as GOLD with probability 1.0, so the instance counts
            // as training data.
            KbManipulation.addSP(KbManipulation.getLoc(c, "generalizations").element(new RTWStringValue(g[1])),
                    new RTWStringValue("Seed"), SourceProb.AgentType.GOLD, "2026-01-01", new RTWIntegerValue(0),
                    new RTWStringValue(""), new RTWDoubleValue(1.0), new RTWIntegerValue(0));
        }
        put("boston", "generalizations", "everycandidatething");
        // Boston's city value goes only into candidate values, making it the one instance to
        // score.
        KbManipulation.addValue(KbManipulation.getCandidateValues("boston", "generalizations"), new RTWStringValue("city"), false, true);
    }

    /**
     * The override and the system property are global, so leaving them set would leak into later
     * tests.
     */
    @After
    public void noOverride() {
        Properties.setPerFileOverride("OpenEval.properties", null);
        System.clearProperty("OpenEvalHome");
    }

    /** Runs OpenEvalTT on the KB of buildKb and the corpus given; returns its TCF. */
    String run(String corpus) throws Exception {
        buildKb(new File(tmp.getRoot(), "kb.tch").getPath());
        return runOnKb(corpus);
    }

    /** Runs OpenEvalTT on the KB built in kb.tch and the corpus given; returns its TCF. */
    String runOnKb(String corpus) throws Exception {
        String kb = new File(tmp.getRoot(), "kb.tch").getPath();
        // runOnKb may follow a buildKb that left the database open; closing lets OpenEvalTT open
        // the file.
        KbManipulation.closeDBs();
        // newFolder fails if the folder already exists, so runOnKb can run only once per test.
        File template = tmp.newFolder("template");
        new File(template, "corpus").mkdir();
        Files.write(new File(template, "corpus/web.txt").toPath(), corpus.getBytes("UTF-8"));
        Properties home = new Properties();
        home.put("OpenEvalHome", new File(tmp.getRoot(), "home").getPath());
        Properties.setPerFileOverride("OpenEval.properties", home);
        // OpenEvalHome is given both through OpenEval.properties and as a system property,
        // pointing at the same folder.
        System.setProperty("OpenEvalHome", home.get("OpenEvalHome"));
        File tcf = new File(tmp.getRoot(), "oe.tcf");
        TinkerToyServices.runTinkerToy(new OpenEvalTT(), new String[] {
            "-DoeWorkingDirTemplate=" + template.getPath(), "1", kb, "OE", "oetest", tcf.getPath()});
        return new String(Files.readAllBytes(tcf.toPath()), "UTF-8");
    }

    @Test
    public void trainsOnTheGoldInstancesAndScoresTheCandidates() throws Exception {
        // Worked number: the 8/12 cosine is about 0.667, which the "0\.6" probability prefix below
        // matches.
        String out = run("Pittsburgh is a large city with a mayor. "
                + "Paris is a large city with a mayor. Boston is a large city with a mayor. "
                + "Hockey is a sport played on ice. Tennis is a sport played on grass.");
        // boston is scored a city by the words around it in the corpus, which are those of the gold
        // cities and not those of the sports: cosine 8/12 with the city's concept vector
        assertTrue(out, out.matches("(?s).*<entity>boston generalizations</entity><slot>candidateValues</slot><value>\"city\"</value>.*<probability>0\\.6.*"));
        assertTrue(new File(tmp.getRoot(), "home/workspaceJAVA/FactEvaluator/DATA/city/conceptVectors/CV-city").isFile());
    }

    @Test
    public void aCandidateOfLowerQualityIsScoredWhileTheRankingHasRoom() throws Exception {
        // boston has another component's evidence, so it ranks above denver, far below the cap of 1000
        buildKb(new File(tmp.getRoot(), "kb.tch").getPath());
        // Denver is a second candidate city with corpus evidence only.
        put("denver", "generalizations", "everycandidatething");
        KbManipulation.addValue(KbManipulation.getCandidateValues("denver", "generalizations"), new RTWStringValue("city"), false, true);
        // Boston gets another component's evidence at 0.9, on top of its candidate value.
        KbManipulation.addSP(KbManipulation.getCandidateValues("boston", "generalizations").element(new RTWStringValue("city")),
                new RTWStringValue("CPL"), SourceProb.AgentType.EVIDENCE, "2026-01-01", new RTWIntegerValue(1),
                new RTWStringValue(""), new RTWDoubleValue(0.9), new RTWIntegerValue(1));
        String out = runOnKb("Pittsburgh is a large city with a mayor. Paris is a large city with a mayor. "
                + "Boston is a large city with a mayor. Denver is a large city with a mayor. "
                + "Hockey is a sport played on ice. Tennis is a sport played on grass.");
        assertTrue(out, out.contains("<entity>boston generalizations</entity>"));
        assertTrue(out, out.contains("<entity>denver generalizations</entity>"));
    }

    @Test
    public void aVocabularyLargerThanTheModelKeepsItsStrongestWords() throws Exception {
        // around each gold city (the one trained on) the six words of a city and 15001 more
        StringBuilder words = new StringBuilder(" is a large city with a mayor");
        // i runs from 0 to 15000 inclusive, giving 15001 filler words. With the six distinct city
        // words that makes 15007 distinct words, more than the 15000 the concept vector keeps.
        for (int i = 0; i <= 15000; i++)
            words.append(" w").append(i);
        run("Paris" + words + ". Pittsburgh" + words + ".");
        List<String> cv = Files.readAllLines(new File(tmp.getRoot(), "home/workspaceJAVA/FactEvaluator/DATA/city/conceptVectors/CV-city").toPath());
        assertEquals(15000, cv.size());
        // "a" occurs twice in every city context, so it heads the vector with weight 2.0.
        assertEquals("a\t2.0", cv.get(0));
        // A word seen once per context must survive the cut to 15000.
        assertTrue(cv.contains("mayor\t1.0"));
    }
}
