/*
 * Tests the PRA query service from end to end and also some PRARMIImpl internals. The first test
 * builds a KB in a temporary folder and trains a model set there with PRAExperimentor. It then
 * starts PRARMIImpl as a separate JVM, using the shipped settings with only rmiPort rewritten, and
 * queries it through PRARMIFactory and PRARMIBatch. The other tests call PRARMIImpl methods
 * directly, each on its own KB file, and swap static fields such as numThreads, modelSetMap and
 * pra2ForkBaseDir. Each of these tests opens the KB with KbManipulation.setDbFilePath and closes
 * it with closeDBs, because that connection is static state shared by the whole JVM.
 */
package edu.cmu.ml.rtw.pra.on_demand;

import static org.junit.Assert.*;

import edu.cmu.ml.rtw.kb.AbstractSourceProb;
import edu.cmu.ml.rtw.kb.KBfromTextFile;
import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.RTWStringValue;
import edu.cmu.ml.rtw.kb.SourceProb;
import edu.cmu.ml.rtw.util.Properties;

import java.io.File;
import java.lang.reflect.Constructor;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The PRA server as README starts it: a model set made by PRAExperimentor in the run folder, the
 * server on its shipped settings (but a free port) in its own process, queried through RMI. The KB
 * is the one of PRATTTest with a token layer (pra/tokens.tcf).
 */
public class PRARMIServerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Reloads PRARMIFactory.properties from its class-named properties file. The first test
     * replaces them with a client that holds only rmiPort, and that port belongs to a server the
     * test has already destroyed.
     */
    @After
    public void shippedClientSettings() {
        PRARMIFactory.properties = Properties.loadFromClassName(PRARMIFactory.class.getName());
    }

    @Test
    public void answersWithPRAAndOPRAAndTheCategoriesOfKnownNPs() throws Exception {
        File run = tmp.getRoot();
        String kb = new File(run, "working_kb.tch").getPath();
        // The KB file is written into the run folder, which later becomes the server process's
        // working directory.
        KbManipulation.setDbFilePath(kb, false);
        KBfromTextFile.kbFromRTWPutValueTheoCommands("src/test/resources/pra/kb.tcf");
        KBfromTextFile.kbFromRTWPutValueTheoCommands("src/test/resources/pra/tokens.tcf");
        // Closed here so that PRAExperimentor can open the same file through the path it is given
        // in -Dkb.
        KbManipulation.closeDBs();
        new PRAExperimentor().run(new String[] {"-Dkb=" + kb, "-DworkingDir=" + new File(run, "praExperiment"), "-Dmode=FORI"});
        // Closed again so that the server, running in a separate JVM, is the only one with the
        // file open.
        KbManipulation.closeDBs();

        int port;
        // Binding port 0 lets the system choose a free port. The try block closes the socket
        // again, so the server can bind that port.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        String settings = new String(Files.readAllBytes(new File("src/main/resources/edu.cmu.ml.rtw.pra.on_demand.PRARMIImpl.properties").toPath()), "UTF-8");
        // With (?m), ^ and $ match at every line, so only the rmiPort line changes and all other
        // shipped settings are kept. The copy is written under the same file name into the
        // server's working directory.
        Files.write(new File(run, "edu.cmu.ml.rtw.pra.on_demand.PRARMIImpl.properties").toPath(),
            settings.replaceAll("(?m)^rmiPort=.*$", "rmiPort=" + port).getBytes("UTF-8"));
        // Uses the same java binary and classpath as the test JVM. The server's output and errors
        // both go to server.log in the run folder.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
            System.getProperty("java.class.path"), PRARMIImpl.class.getName(), "server")
            .directory(run).redirectErrorStream(true).redirectOutput(new File(run, "server.log")).start();
        try {
            Properties client = new Properties();
            client.put("rmiPort", "" + port);
            PRARMIFactory.properties = client;
            PRARMI pra = null;
            // Retries up to 150 times, 200 ms apart, which is about 30 seconds, until getPRARMI
            // stops throwing RuntimeException. The loop stops early if the server process exits,
            // and in that case pra stays null and the assertion below fails.
            for (int i = 0; i < 150 && pra == null && server.isAlive(); i++) {
                try { pra = PRARMIFactory.getPRARMI(); } catch (RuntimeException e) { Thread.sleep(200); }
            }
            // The query gives the literal pippen, but the result map is keyed by its concept.
            // Basketball is the sport of pippen's team.
            assertEquals("concept:sport:basketball", pra.predictArg2s("pippen", "concept:athleteplayssport", 5, "+PRA", null)
                .get("concept:athlete:pippen").get(0).arg2);

            // The query names a literal instead of a concept, gives a predicate without the
            // concept: prefix, and uses * as a wildcard for ent2.
            PRARMI.ItemsItem query = new PRARMI.ItemsItem();
            query.lit1 = "lemieux";
            query.predicate = "athleteplayssport";
            query.ent2 = "*";
            // Asked only of the agent OPRA, so the first justification of the top item must come
            // from OPRA. r.kind serves as the failure message.
            PRARMI.Result2 r = pra.getJSON0(query, 5, -1, "OPRA", null, null, -1);
            assertEquals(r.kind, "concept:sport:hockey", r.items.get(0).ent2);
            assertEquals("OPRA", r.items.get(0).justifications.get(0).getAgent());

            // pippen is a candidate athlete (CPL, 0.9); nobody is not in the KB
            File nps = new File(run, "nps.txt"), out = new File(run, "out.txt");
            // One noun phrase per line, in the file that PRARMIBatch reads.
            Files.write(nps.toPath(), "Pippen\nnobody\n".getBytes("UTF-8"));
            // In simplecat mode, each input line is written out followed, after a tab, by a
            // category and its score. A phrase with no known category gets a line with nothing
            // after it.
            PRARMIBatch.main(new String[] {"simplecat", nps.getPath(), out.getPath()});
            assertEquals("Pippen\tathlete 0.9\nnobody\n", new String(Files.readAllBytes(out.toPath()), "UTF-8"));
        } finally {
            // Waits for the process to end so it releases the run folder before TemporaryFolder
            // deletes it.
            server.destroy();
            server.waitFor();
        }
    }

    /** An OE verifier whose score is 0.9 for every instance, without a scorer. */
    static class FixedOE extends PRARMIImpl {
        /**
         * Ignores the limits and flags, and files one 0.9 EVIDENCE justification under the first
         * literal and the predicate, tagged with the given agent.
         */
        protected void addJSON0CategoryPredictions(PRARMI.Result2 result, MappedInstance mi, int maxResults,
            boolean constraintFilter, boolean noThresh, int timeHint, String agent, String kb, int minIter) {
            result.getJustificationsByAssertion(null, mi.lit1.iterator().next(), mi.predicate.asString(), null, null, agent)
                .add(new AbstractSourceProb(0.9, -1, "", agent, SourceProb.AgentType.EVIDENCE, "", -1));
        }
        /**
         * Does the same for relations, but also keys the assertion by the first literal of arg2.
         */
        protected void addJSON0RelationPredictions(PRARMI.Result2 result, MappedInstance mi, int maxResults,
            boolean constraintFilter, boolean noThresh, int timeHint, String agent, String kb, int minIter) {
            result.getJustificationsByAssertion(null, mi.lit1.iterator().next(), mi.predicate.asString(), null, mi.lit2.iterator().next(), agent)
                .add(new AbstractSourceProb(0.9, -1, "", agent, SourceProb.AgentType.EVIDENCE, "", -1));
        }
    }

    /** Verifies 2000 items on 8 threads; returns how many of them got an OE justification. */
    private int verifiedOnThreads(boolean relation) throws Exception {
        // Uses a separate KB file so it does not share a database with the other tests in this
        // folder.
        KbManipulation.setDbFilePath(new File(tmp.getRoot(), "verify_kb.tch").getPath(), false);
        KBfromTextFile.kbFromRTWPutValueTheoCommands("src/test/resources/pra/kb.tcf");
        // numThreads is static, so the old value is saved here and restored in the finally block.
        int threads = PRARMIImpl.numThreads;
        PRARMIImpl.numThreads = 8;
        try {
            PRARMI.Result2 result = new PRARMI.Result2();
            for (int i = 0; i < 2000; i++) {
                PRARMI.ItemsItem item = new PRARMI.ItemsItem();
                item.lit1 = "np" + i;
                item.predicate = relation ? "athleteplayssport" : "athlete";
                if (relation) item.lit2 = "sport" + i;
                // Every item starts with an empty list. An item counts below only if it ends with
                // exactly one OE justification, so an item that is missed or filled twice is not
                // counted.
                item.justifications = new ArrayList<SourceProb>();
                result.items.add(item);
            }
            FixedOE impl = new FixedOE();
            // mi is null because the verify methods work from the items already present in result.
            if (relation) impl.verifyJSON0RelationPredictions(result, null, 5, false, true, -1, "OE", "kb", -1);
            else impl.verifyJSON0CategoryPredictions(result, null, 5, false, true, -1, "OE", "kb", -1);
            int verified = 0;
            for (PRARMI.ItemsItem item : result.items) {
                if (item.justifications.size() == 1 && item.justifications.get(0).getAgent().equals("OE")) verified++;
            }
            // Checks that verification neither added nor dropped items.
            assertEquals(2000, result.items.size());
            return verified;
        } finally {
            PRARMIImpl.numThreads = threads;
            KbManipulation.closeDBs();
        }
    }

    @Test
    public void categoryVerificationOnSeveralThreadsVerifiesEveryItem() throws Exception {
        assertEquals(2000, verifiedOnThreads(false));
    }

    @Test
    public void relationVerificationOnSeveralThreadsVerifiesEveryItem() throws Exception {
        assertEquals(2000, verifiedOnThreads(true));
    }

    /** The KB of PRATTTest with tokens, and the token relation athleteplayssport with its inverse. */
    private void openKbWithTokenInverse() throws Exception {
        KbManipulation.setDbFilePath(new File(tmp.getRoot(), "inverse_kb.tch").getPath(), false);
        KBfromTextFile.kbFromRTWPutValueTheoCommands("src/test/resources/pra/kb.tcf");
        KBfromTextFile.kbFromRTWPutValueTheoCommands("src/test/resources/pra/tokens.tcf");
        // Links athleteplayssport and sportplayedbyathlete as inverses in both directions. It also
        // gives sportplayedbyathlete the populate, generalizations and conceptrelation values that
        // a usable relation has in the KB.
        for (String[] v : new String[][] {{"athleteplayssport", "inverse", "sportplayedbyathlete"},
                {"sportplayedbyathlete", "inverse", "athleteplayssport"}, {"sportplayedbyathlete", "populate", "true"},
                {"sportplayedbyathlete", "generalizations", "relatedto"},
                {"sportplayedbyathlete", "conceptrelation", "concept:sportplayedbyathlete"}}) {
            // getLoc picks the slot v[1] of the entity v[0], and the string v[2] is added there as
            // a value.
            KbManipulation.addValue(KbManipulation.getLoc(v[0], v[1]), new RTWStringValue(v[2]), true, false);
        }
    }

    /** Who plays hockey, asked of the given agents in turn. */
    private String whoPlaysHockey(String... agents) throws Exception {
        openKbWithTokenInverse();
        try {
            PRARMIImpl impl = new PRARMIImpl();
            PRARMI.ItemsItem query = new PRARMI.ItemsItem();
            // A wildcard arg1 with a fixed arg2, the shape of query that the tests below expect to
            // be answered through the inverse relation.
            query.ent1 = "*";
            query.predicate = "athleteplayssport";
            query.ent2 = "concept:sport:hockey";
            PRARMIImpl.MappedInstance mi = impl.getMappedInstance(query);
            PRARMI.Result2 result = new PRARMI.Result2();
            // Every agent adds to the same result in the order given. This lets a test check what
            // a later agent does with items that are already there.
            for (String agent : agents) impl.addJSON0Predictions(result, mi, 5, false, true, -1, agent, "kb", -1);
            return result.getItemDump();
        } finally {
            KbManipulation.closeDBs();
        }
    }

    /**
     * crosby and gretzky are the only athletes the KB knows to play hockey. lemieux only shares a
     * team sport with them, so the KB agent does not list him.
     */
    static final String HOCKEY_PLAYERS = "[[ItemsItem(null / concept:athlete:crosby, athleteplayssport, null / concept:sport:hockey)]"
        + " [ItemsItem(null / concept:athlete:gretzky, athleteplayssport, null / concept:sport:hockey)]]";

    @Test
    public void wildcardArg1RelationQueryAsksTheInverseAboutTheGivenArg2() throws Exception {
        assertEquals(HOCKEY_PLAYERS, whoPlaysHockey("KB"));
    }

    @Test
    public void wildcardArg1RelationQueryWithTwoAgentsKeepsTheFirstAgentsItems() throws Exception {
        assertEquals(HOCKEY_PLAYERS, whoPlaysHockey("KB", "CKB"));
    }

    @Test
    public void cachedPredictionsAreKeptApartWithAndWithoutNOTHRESH() throws Exception {
        // An agent whose one prediction is below the threshold, so only NOTHRESH lets it through
        PRARMIImpl impl = new PRARMIImpl() {
            // Adds its single 0.001 prediction only when noThresh is set.
            protected void addJSON0CategoryPredictions(PRARMI.Result2 result, MappedInstance mi, int maxResults,
                boolean constraintFilter, boolean noThresh, int timeHint, String agent, String kb, int minIter) {
                if (noThresh) result.getJustificationsByAssertion(null, "pippen", "athlete", null, null, agent)
                    .add(new AbstractSourceProb(0.001, -1, "", agent, SourceProb.AgentType.EVIDENCE, "", -1));
            }
        };
        // Built by hand with empty con1 and tok1, so the query rests only on the literal pippen.
        PRARMIImpl.MappedInstance mi = new PRARMIImpl.MappedInstance();
        mi.con1 = Collections.emptyList();
        mi.tok1 = Collections.emptyList();
        mi.lit1 = Arrays.asList("pippen");
        mi.predicate = new RTWStringValue("athlete");
        PRARMI.Result2 thresholded = new PRARMI.Result2(), all = new PRARMI.Result2();
        // Run first without NOTHRESH, so it finds nothing. If the cache ignored noThresh, the
        // second call would reuse this empty answer and the count of 1 below would fail.
        impl.addCachedJSON0Predictions(thresholded, mi, 5, true, false, -1, "OE", "kb", -1);
        impl.addCachedJSON0Predictions(all, mi, 5, true, true, -1, "OE", "kb", -1);
        assertEquals(0, thresholded.items.size());
        assertEquals(1, all.items.size());
    }

    /**
     * Registers the model set "pra2" with online PRA for concept:athleteplayssport, no predictor
     * in its pool and one fork slot; a fork runs base/src/scripts/invoke.pl.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private Object pra2ModelSet(File base) throws Exception {
        // ModelSet is a nested class of PRARMIImpl reached through reflection. Its constructor is
        // made accessible, and its fields are set by name.
        Constructor<?> c = Class.forName(PRARMIImpl.class.getName() + "$ModelSet").getDeclaredConstructor();
        c.setAccessible(true);
        Object ms = c.newInstance();
        ms.getClass().getField("pra2").set(ms, new ArrayList<Object>());
        // One fork slot, which each OPRA2 fork takes while it runs.
        ms.getClass().getField("pra2Forks").set(ms, 1);
        ms.getClass().getField("pra2Relations").set(ms, new HashSet<String>(Arrays.asList("concept:athleteplayssport")));
        Map modelSets = new HashMap();
        modelSets.put("pra2", ms);
        // The static map is replaced, so only this model set is known to PRARMIImpl.
        PRARMIImpl.modelSetMap = modelSets;
        PRARMIImpl.pra2ForkBaseDir = base.getPath();
        return ms;
    }

    @Test
    public void aFailedOPRA2ForkGivesItsSlotBack() throws Exception {
        // The base folder has no src/scripts/invoke.pl, so the fork cannot start.
        Object ms = pra2ModelSet(tmp.newFolder("noScripts"));
        try {
            new PRARMIImpl().new OPRA2Callable("pra2", "concept:athlete:pippen", Arrays.asList("concept:athleteplayssport")).call();
            fail("the fork cannot start");
        } catch (RuntimeException e) {
            // The slot count must be back at 1 after the failure, so that a failed fork does not
            // use up the pool.
            assertEquals(1, ms.getClass().getField("pra2Forks").get(ms));
        }
    }

    @Test
    public void opra2WildcardPredicateQueryFilesEachPredictionUnderItsRelation() throws Exception {
        // A fork that predicts that pippen plays basketball
        File base = tmp.newFolder("pra2");
        File script = new File(base, "src/scripts/invoke.pl");
        script.getParentFile().mkdirs();
        // The loop leaves out set to the last argument. The script then writes one tab-separated
        // prediction there, made of arg1, relation, arg2, score 2.0 and path.
        Files.write(script.toPath(), ("#!/bin/sh\nfor a; do out=$a; done\n"
            + "printf 'concept:athlete:pippen\\tconcept:athleteplayssport\\tconcept:sport:basketball\\t2.0\\tpath\\n' > \"$out\"\n").getBytes("UTF-8"));
        script.setExecutable(true);
        pra2ModelSet(base);
        KbManipulation.setDbFilePath(new File(tmp.getRoot(), "pra2_kb.tch").getPath(), false);
        KBfromTextFile.kbFromRTWPutValueTheoCommands("src/test/resources/pra/kb.tcf");
        KBfromTextFile.kbFromRTWPutValueTheoCommands("src/test/resources/pra/tokens.tcf");
        try {
            PRARMIImpl impl = new PRARMIImpl();
            PRARMI.ItemsItem query = new PRARMI.ItemsItem();
            query.ent1 = "concept:athlete:pippen";
            query.predicate = "*";
            query.ent2 = "*";
            PRARMIImpl.MappedInstance mi = impl.getMappedInstance(query);
            // The same single item must come back with the constraint filter on and off.
            for (boolean constraintFilter : new boolean[] {true, false}) {
                PRARMI.Result2 result = new PRARMI.Result2();
                impl.addJSON0Predictions(result, mi, 5, constraintFilter, false, -1, "OPRA2", "pra2", -1);
                assertEquals("[[ItemsItem(null / concept:athlete:pippen, athleteplayssport, null / concept:sport:basketball)]]",
                    result.getItemDump());
            }
        } finally {
            KbManipulation.closeDBs();
        }
    }
}
