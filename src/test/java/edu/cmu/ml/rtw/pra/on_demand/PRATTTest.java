/*
 * Runs PRA end to end on the small KB in kb.tcf. The first test runs PRATT through
 * TinkerToyServices and checks the learnt model and the candidate values it writes. It then
 * exports the graph with PRAUtil, starts PRARMIImpl in a daemon thread with properties injected
 * through Properties.setPerFileOverride, and queries it through RMI and then through
 * LocallyCachedPRARMI with the server unreachable. The second test runs PRAExperimentor and checks
 * its prediction file. The @After method clears both overrides, so later tests read the shipped
 * files again.
 */
package edu.cmu.ml.rtw.pra.on_demand;

import static org.junit.Assert.*;

import edu.cmu.ml.rtw.kb.KBfromTextFile;
import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.tinkertoy.TinkerToyServices;
import edu.cmu.ml.rtw.util.Properties;
import edu.cmu.ml.rtw.util.files.FileUtility;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The KB (src/test/resources/pra/kb.tcf): athletes play for teams, teams play sports; jordan,
 * kobe, crosby and gretzky are known to play their team's sport, pippen and lemieux are not.
 */
public class PRATTTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Loads kb.tcf into a new KB file and closes the database, so callers can reopen it from the
     * returned path.
     */
    String kb() throws Exception {
        String kb = new File(tmp.getRoot(), "kb.tch").getPath();
        KbManipulation.setDbFilePath(kb, false);
        KBfromTextFile.kbFromRTWPutValueTheoCommands(new File("src/test/resources/pra/kb.tcf").getPath());
        KbManipulation.closeDBs();
        return kb;
    }

    String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    @After
    public void noOverrides() {
        Properties.setPerFileOverride("edu.cmu.ml.rtw.pra.on_demand.PRARMIImpl.properties", null);
        Properties.setPerFileOverride("edu.cmu.ml.rtw.pra.on_demand.PRARMIFactory.properties", null);
    }

    @Test
    public void learnsThePathThroughTheTeamAndServesItsPredictions() throws Exception {
        String kb = kb();
        String work = new File(tmp.getRoot(), "pra").getPath();
        File tcf = new File(tmp.getRoot(), "pra.tcf");
        TinkerToyServices.runTinkerToy(new PRATT(), new String[] {
            "-DworkingDir=" + work, "-DsaveWorkingDir=false", "1", kb, "PRA", "pratest", tcf.getPath()});

        // The target relation and the relations implied by it (relatedto) are masked, so the one
        // path left is athlete -> team -> sport
        String model = read(new File(work, "output/train.models/concept:athleteplayssport"));
        // The model holds two lines, a bias and the single two-edge path, each after a weight that
        // \S+ accepts whatever its value.
        assertTrue(model, model.matches("(?s)\\S+\tbias\n\\S+\tconcept:athleteplaysforteam,concept:teamplayssport\n"));
        String out = read(tcf);
        assertTrue(out.matches("(?s).*<entity>concept:athlete:pippen concept:athleteplayssport</entity><slot>candidateValues</slot><value>\"concept:sport:basketball\"</value>.*"));
        assertTrue(out.matches("(?s).*<entity>concept:athlete:lemieux concept:athleteplayssport</entity><slot>candidateValues</slot><value>\"concept:sport:hockey\"</value>.*"));
        // pippen's prediction follows his own team's sport, not the other sport in the KB.
        assertFalse(out.contains("<entity>concept:athlete:pippen concept:athleteplayssport</entity><slot>candidateValues</slot><value>\"concept:sport:hockey\""));

        // The graph as an edge file
        PRAUtil.main(new String[] {new File(work, "training_graph").getPath()});
        // Each edge line holds the relation and then the c$-prefixed source and target nodes.
        assertTrue(read(new File(work, "training_graph/edgefile.txt")).contains(
            "concept:athleteplaysforteam\tc$concept:athlete:pippen\tc$concept:team:bulls\n"));

        // The query server, on the models just learnt, answered through RMI on this machine
        FileUtility.copyDirectory(new File(work, "training_graph"), new File(work, "test_graph"));
        int port;
        // Port 0 gives a free port, which is released when the socket closes so the server can
        // bind it.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        Properties server = new Properties();
        server.put("kb", kb);
        server.put("workingDir", work);
        server.put("modelSets", "default");
        server.put("modelSet.default.pra", work);
        server.put("rmiPort", "" + port);
        // From here on, loading PRARMIImpl's properties file returns this object instead of the
        // file's contents.
        Properties.setPerFileOverride("edu.cmu.ml.rtw.pra.on_demand.PRARMIImpl.properties", server);
        Properties client = new Properties();
        client.put("rmiPort", "" + port);
        Properties.setPerFileOverride("edu.cmu.ml.rtw.pra.on_demand.PRARMIFactory.properties", client);
        // The factory keeps its properties in a static field, so they are reloaded here to pick up
        // the client override.
        PRARMIFactory.properties = Properties.loadFromClassName(PRARMIFactory.class.getName());
        // PRARMIImpl.main runs on a daemon thread so that it does not keep the JVM alive after the
        // test.
        Thread t = new Thread(() -> PRARMIImpl.main(new String[] {"server"}));
        t.setDaemon(true);
        t.start();
        PRARMI pra = null;
        // Retries up to 100 times, 200 ms apart, while the server is still starting.
        for (int i = 0; i < 100 && pra == null; i++) {
            try { pra = PRARMIFactory.getPRARMI(); } catch (RuntimeException e) { Thread.sleep(200); }
        }
        Map<String, List<PRARMI.Result>> r = pra.predictArg2s("pippen", "concept:athleteplayssport", 5, "+PRA", null);
        assertEquals("concept:sport:basketball", r.get("concept:athlete:pippen").get(0).arg2);

        // A cached PRARMI answers again from its saved cache, without the server
        File cache = new File(tmp.getRoot(), "pra.cache");
        // This first call goes through to the live server and stores its answer in the cache.
        PRARMI cached = PRARMIFactory.getLocallyCachedPRARMI(cache.getPath());
        assertEquals(r.toString(), cached.predictArg2s("pippen", "concept:athleteplayssport", 5, "+PRA", null).toString());
        // After saving, the static cache is cleared and the client is pointed at port 1, where
        // nothing listens. The repeated answer can therefore only come from the file.
        LocallyCachedPRARMI.saveCache(cache.getPath());
        LocallyCachedPRARMI.cache = null;
        client.put("rmiPort", "1");
        PRARMIFactory.properties = client;
        assertEquals(r.toString(), PRARMIFactory.getLocallyCachedPRARMI(cache.getPath())
            .predictArg2s("pippen", "concept:athleteplayssport", 5, "+PRA", null).toString());
    }

    @Test
    public void experimentPredictsForTheAthletesWithoutAKnownSport() throws Exception {
        String kb = kb();
        String work = new File(tmp.getRoot(), "exp").getPath();
        // Runs with the default mode, unlike the FORI mode used by the server test.
        new PRAExperimentor().run(new String[] {"-Dkb=" + kb, "-DworkingDir=" + work});
        String p = read(new File(work, "predictions/concept:athleteplayssport"));
        // Predicted pairs are written with c$-prefixed nodes, separated by tabs.
        assertTrue(p, p.contains("c$concept:athlete:pippen\tc$concept:sport:basketball\t"));
        assertTrue(p, p.contains("c$concept:athlete:lemieux\tc$concept:sport:hockey\t"));
        assertTrue(new File(work, "eval.train/summary.txt").isFile());
    }
}
