/*
 * Runs the MLN rule tools end to end on a KB rebuilt from a Theo command file for each test: rule
 * extraction, pattern finding, cardinality learning, inference, likelihood and belief scoring,
 * Prolog MLN generation, and MLN file round trips. Each tool gets its paths inside the temporary
 * folder and is checked by its output files or by captured standard output. The KB is closed after
 * building so each tool can open it. Tests that open it themselves close it again, in a finally
 * block where a failure is expected.
 */
package edu.cmu.ml.rtw.ontext.ml;

import static org.junit.Assert.*;

import edu.cmu.ml.rtw.kb.KBfromTextFile;
import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.RTWStringValue;
import edu.cmu.ml.rtw.tinkertoy.TinkerToyServices;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * On the KB of src/test/resources/pra/kb.tcf (athletes play for teams, teams play sports, four
 * athletes known to play their team's sport), with the Alchemy stand-in of stubs/alchemy.
 */
public class MLNRuleExtractorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The chain rule in the bracketed form: head first, then the two body atoms, which share ?y
     * (the team) and ?x, ?z with the head.
     */
    static final String CHAIN =
        "{{athleteplayssport, ?x, ?z}, {athleteplaysforteam, ?x, ?y}, {teamplayssport, ?y, ?z}}";

    /**
     * Builds a fresh KB file on every call and closes it, so a test that calls this twice gets a
     * new database each time.
     */
    String kb() throws Exception {
        String kb = new File(tmp.getRoot(), "kb.tch").getPath();
        KbManipulation.setDbFilePath(kb, false);
        KBfromTextFile.kbFromRTWPutValueTheoCommands("src/test/resources/pra/kb.tcf");
        KbManipulation.closeDBs();
        return kb;
    }

    /**
     * buildFromString takes a leading weight, as in "1.5 ..." below, so a weight of 0 is
     * prepended.
     */
    static Clause clause(String s) throws Exception {
        Clause c = new Clause();
        c.buildFromString("0 " + s);
        return c;
    }

    String path(String name) {
        return new File(tmp.getRoot(), name).getPath();
    }

    String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(path(name)).toPath()), "UTF-8");
    }

    @Test
    public void ruleExtractorAcceptsTheChainThroughTheTeam() throws Exception {
        // The -D settings come before the positional TinkerToy arguments. ResultsFilePath and
        // RelationsFilePath name the same file, so the accepted rules are read back from
        // "relations".
        TinkerToyServices.runTinkerToy(new MLNRuleExtractor(), new String[] {
            "-DMinNrOfGroundings=2", "-DDbFolder=" + path("db"), "-DRelationsFilePath=" + path("relations"),
            "-DFalseRelationsFilePath=" + path("relations-false"), "-DCandidateRelationsFilePath=" + path("relations-candidate"),
            "-DResultsFilePath=" + path("relations"), "1", kb(), "MLNRuleExtractor", "mln", path("mln.tcf")});
        // The trailing newline requires the chain to be a whole line of its own.
        assertTrue(read("relations").contains(CHAIN + "\n"));
        // An accepted chain must not also be left among the candidates.
        assertFalse(read("relations-candidate").contains("athleteplayssport, ?x, ?z}, {athleteplaysforteam"));
    }

    @Test
    public void patternFinderAcceptsTheChainThroughTheTeam() throws Exception {
        MainPatternFinder.main(new String[] {"-kbPath", kb(), "-MLNOutputFolder", path("mln"), "-alchemyOutputFolder",
            path("alc"), "-alchemyBinFolder", "stubs/alchemy", "-minNumberOfGroundings", "2", "-finalOutputFilePath", path("rules")});
        // Written with a trailing newline, so the rule must stand as a full line of the final
        // output.
        assertTrue(read("rules").contains(CHAIN + "\n"));
    }

    @Test
    public void cardinalityLearnerFindsOneTeamPerAthleteButManyAthletesPerTeam() throws Exception {
        TinkerToyServices.runTinkerToy(new MLNCardinalityLearner(), new String[] {
            "-DMinNrOfGroundings=2", "-DDbFolder=" + path("db"), "-DOutputFilePath=" + path("card"),
            "1", kb(), "MLNCardinalityLearner", "mln", path("card.tcf")});
        // Each regex needs the relation at the start of a line, its fields tab-separated, and "A"
        // or "B" in the last field.
        String card = read("card");
        // relation, expected cardinality, weight of "one y per x", of "one x per y", ratio, larger
        assertTrue(card, card.matches("(?s).*\nathleteplaysforteam\t[^\t]*\t1\\.9\\d*\t-0\\.5\\d*\t[^\t]*\tA\n.*"));
        assertTrue(card, card.matches("(?s).*\nteamplaysathlete\t[^\t]*\t-0\\.5\\d*\t1\\.9\\d*\t[^\t]*\tB\n.*"));
    }

    @Test
    public void cardinalityLearnerWritesEachRelationOnceOverSeveralMLNs() throws Exception {
        TinkerToyServices.runTinkerToy(new MLNCardinalityLearner(), new String[] {
            "-DMinNrOfGroundings=2", "-DMaxRelationsPerThread=1", "-DDbFolder=" + path("db"), "-DOutputFilePath=" + path("card"),
            "1", kb(), "MLNCardinalityLearner", "mln", path("card.tcf")});
        String card = read("card");
        // Splitting on the line prefix gives exactly 2 pieces only if athleteplaysforteam's line
        // occurs once. MaxRelationsPerThread=1 spreads the relations over several MLNs, and this
        // checks their results are not written twice.
        assertEquals(card, 2, card.split("\nathleteplaysforteam\t").length);
        assertTrue(card, card.matches("(?s).*\nathleteplaysforteam\t[^\t]*\t1\\.9\\d*\t-0\\.5\\d*\t[^\t]*\tA\n.*"));
    }

    @Test
    public void inferenceToolScoresTheAthletesOfTheChain() throws Exception {
        Files.write(new File(path("rules")).toPath(), (CHAIN + "\n").getBytes("UTF-8"));
        // The output folder is created before the run; both MLN and Alchemy outputs go into it.
        new File(path("out")).mkdir();
        MainInferenceTool.main(new String[] {"-kbPath", kb(), "-MLNOutputFolder", path("out"),
            "-alchemyOutputFolder", path("out"), "-alchemyBinFolder", "stubs/alchemy", "-relationsFilePath", path("rules"),
            "-specificRelations", "athleteplayssport,athleteplaysforteam,teamplayssport", "-finalOutputFilePath", path("inf")});
        // pippen's sport is inferred through his team, below the athletes whose sport is known
        String results = read("inf-results");
        // The results are read from the final output path with "-results" appended.
        assertTrue(results, results.matches("(?s).*athleteplayssport\\(\"jordan\", \"basketball\"\\) 0\\.8.*"));
        assertTrue(results, results.matches("(?s).*athleteplayssport\\(\"pippen\", \"basketball\"\\) 0\\.3.*"));
    }

    /**
     * Captures everything r prints. The original System.out is restored in finally even if r
     * throws, and the autoflushing UTF-8 stream keeps the bytes complete for decoding.
     */
    String stdout(Runnable r) throws Exception {
        java.io.PrintStream old = System.out;
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        System.setOut(new java.io.PrintStream(b, true, "UTF-8"));
        try { r.run(); } finally { System.setOut(old); }
        return b.toString("UTF-8");
    }

    @Test
    public void likelihoodCalculatorScoresEachRuleOnTheKb() throws Exception {
        Files.write(new File(path("rules")).toPath(), (CHAIN + "\n").getBytes("UTF-8"));
        String kb = kb();
        // Worked number: 6·4·2 = 48 groundings, of which 46 satisfy the rule, and 46/48 = 0.9583.
        String out = stdout(() -> MainLikelihoodCalculator.main(new String[] {"-kbPath", kb, "-rulesFilePath", path("rules"),
            "-outputFile", path("lik")}));
        // rated over every athlete, team and sport of the KB (6 x 4 x 2 groundings); only the 2
        // chains whose sport is not known break it
        assertTrue(out, out.contains("athleteplayssport(x, z) v !athleteplaysforteam(x, y) v !teamplayssport(y, z): 0.9583"));
    }

    @Test
    public void relationsOutsideTheSpecificCategoriesGoToTheAuxRelations() throws Exception {
        // readRelations needs the KB opened through DataExtractor itself; it is closed in the
        // finally below.
        DataExtractor.setDbFilePath(kb(), true);
        ArrayList<Relation> aux = new ArrayList<Relation>();
        ArrayList<Relation> relations;
        try {
            // "athlete" is the only specific category and ".*" matches every relation. Relations
            // touching athlete are returned, and the rest are added to aux.
            relations = DataExtractor.readRelations(false, new String[0], new String[0], new String[] {"athlete"},
                new String[] {".*"}, 0, path("db"), false, true, aux);
        } finally {
            DataExtractor.closeDBs();
        }
        // neither team-sport relation has an athlete for its domain or range
        assertEquals(4, relations.size());
        for (Relation r : relations)
            assertTrue(r.toString(), r.domain().equals("athlete") || r.range().equals("athlete"));
        assertEquals(2, aux.size());
        for (Relation r : aux)
            assertTrue(r.toString(), r.name().equals("teamplayssport") || r.name().equals("sportplayedbyteam"));
    }

    @Test
    public void likelihoodCalculatorStopsOnARuleRelationItCannotRead() throws Exception {
        Files.write(new File(path("rules")).toPath(), (CHAIN + "\n").getBytes("UTF-8"));
        String kb = kb();
        // a second domain: teamplayssport's domain is no longer one value
        KbManipulation.setDbFilePath(kb, false);
        // With a second value in teamplayssport's domain slot, the relation can no longer be read
        // as one domain.
        KbManipulation.addValue(KbManipulation.getLoc("concept:teamplayssport", "domain"), new RTWStringValue("concept:athlete"), true, true);
        KbManipulation.closeDBs();
        try {
            // Called through getInstance().run; a RuntimeException whose message names
            // teamplayssport is expected.
            MainLikelihoodCalculator.getInstance().run(new String[] {"-kbPath", kb, "-rulesFilePath", path("rules"), "-outputFile", path("lik")});
            fail();
        } catch (RuntimeException e) {
            // String.valueOf keeps a null message from throwing here and shows it in the failure
            // text.
            assertTrue(String.valueOf(e.getMessage()), String.valueOf(e.getMessage()).contains("teamplayssport"));
        } finally {
            // Closes the KB even when the expected exception never comes.
            KbManipulation.closeDBs();
        }
    }

    @Test
    public void cardinalityMainGivesTheBeliefOfEachCardinalityRule() throws Exception {
        String kb = kb();
        String out = stdout(() -> MainCardinalityLearner.main(new String[] {"-kbPath", kb, "-MLNOutputFolder", path("mln"),
            "-alchemyOutputFolder", path("alc"), "-alchemyBinFolder", "stubs/alchemy", "-minNumberOfGroundings", "2",
            "-finalOutputFile", path("card")}));
        // An athlete never has two teams, so the "one team per athlete" rule is fully believed.
        assertTrue(out, out.contains("!athleteplaysforteam(x, y) v !athleteplaysforteam(x, z) has belief: 1.0\n"));
        // Matches 1 − 4/6 ≈ 0.333 from the direct belief computation below: most teams have
        // several athletes.
        assertTrue(out, out.contains("!teamplaysathlete(x, y) v !teamplaysathlete(x, z) has belief: 0.333"));
    }

    @Test
    public void cardinalityMainWritesTheBeliefsToTheFinalOutputFile() throws Exception {
        String kb = kb();
        stdout(() -> MainCardinalityLearner.main(new String[] {"-kbPath", kb, "-MLNOutputFolder", path("mln"),
            "-alchemyOutputFolder", path("alc"), "-alchemyBinFolder", "stubs/alchemy", "-minNumberOfGroundings", "2",
            "-finalOutputFile", path("card")}));
        // The belief file is written under a name starting with "card-" instead of the exact path
        // given, and exactly one must appear.
        File[] card = tmp.getRoot().listFiles((dir, name) -> name.startsWith("card-"));
        assertEquals(1, card.length);
        assertTrue(new String(Files.readAllBytes(card[0].toPath()), "UTF-8")
            .contains("!athleteplaysforteam(x, y) v !athleteplaysforteam(x, z) has belief: 1.0\n"));
    }

    @Test
    public void prologFileGeneratorAddsTheRulesOfTheDeclaredPredicates() throws Exception {
        // The second rule uses predicates not declared in in.mln, so only the chain should be
        // added.
        Files.write(new File(path("rules")).toPath(), (CHAIN + "\n{{citylocatedin, ?x, ?y}, {cityin, ?x, ?y}}\n").getBytes("UTF-8"));
        Files.write(new File(path("in.mln")).toPath(), ("athleteplayssport(athlete, sport)\nathleteplaysforteam(athlete, team)\n"
            + "teamplayssport(team, sport)\n").getBytes("UTF-8"));
        PrologFileGenerator.main(new String[] {path("rules"), path("in.mln"), path("out.mln")});
        MLN m = new MLN();
        m.readMLN(path("out.mln"));
        assertEquals(3, m.predicatesDefinitions().size());
        assertEquals(1, m.clauses().size());
        // Added rules carry weight 0, printed with six decimals.
        assertEquals("0.000000 athleteplayssport(x, z) v !athleteplaysforteam(x, y) v !teamplayssport(y, z)", m.clauses().get(0).toString());
    }

    @Test
    public void beliefIsTheShareOfBodyGroundingsWhoseHeadHolds() throws Exception {
        String kb = kb();
        KbManipulation.setDbFilePath(kb, true);
        Clause chain = new Clause();
        // The chain is parsed from the bracketed form, while the two cardinality rules use the
        // clause form with variables x, y, z.
        chain.buildFromPrologString(CHAIN);
        Clause oneTeam = clause("!athleteplaysforteam(x, y) v !athleteplaysforteam(x, z)");
        Clause oneAthlete = clause("!teamplaysathlete(x, y) v !teamplaysathlete(x, z)");
        // All three clauses get their belief computed in one call while the KB is open.
        KbRulesManager.calculateBeliefBasedOnLikelihood(new ArrayList<Clause>(Arrays.asList(chain, oneTeam, oneAthlete)), false, true);
        KbManipulation.closeDBs();
        // 4 of the 6 athlete-team-sport chains end at a known sport
        assertEquals(4f / 6, chain.belief(), 1e-6);
        // every athlete has one team; 4 of the 6 team-athlete pairs share their team with another
        assertEquals(1f, oneTeam.belief(), 1e-6);
        // Worked number: 1 − 4/6 = 1/3.
        assertEquals(1f - 4f / 6, oneAthlete.belief(), 1e-6);
    }

    @Test
    public void mlnFilesReadBackAsWrittenAndEquivalentClausesAreNotRepeated() throws Exception {
        MLN m = new MLN();
        m.predicatesDefinitions().add(new Relation("athleteplaysforteam", "athlete", "team"));
        m.predicatesDefinitions().add(new Relation("teamplaysathlete", "team", "athlete"));
        // Two relations yield two generated clauses.
        m.autoGenerateRules();
        assertEquals(2, m.clauses().size());
        Clause renamed = new Clause();
        renamed.buildFromString("1.5 !athleteplaysforteam(a, b) v teamplaysathlete(b, a)");
        // Same atoms with renamed variables and another weight count as an existing clause, so
        // nothing is added.
        assertFalse(m.addClauseIfNew(renamed));
        // A non-default weight makes the write/read round trip check that weights survive.
        m.clauses().get(0).setWeight(-2.5f);
        m.writeMLN(path("m.mln"));
        MLN back = new MLN();
        back.readMLN(path("m.mln"));
        assertEquals(m.predicatesDefinitions(), back.predicatesDefinitions());
        // Clauses are compared by their printed form, which includes weight and variables.
        assertEquals(m.clauses().toString(), back.clauses().toString());
    }
}
