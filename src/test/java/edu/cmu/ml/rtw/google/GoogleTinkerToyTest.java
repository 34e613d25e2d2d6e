/*
 * Sets up a local search service and runs GoogleTinkerToy end to end in a child JVM, then checks
 * the candidate it writes for pittsburgh and that candidate's probability. QRelayStandIn serves
 * three small pages over HTTP. QRelayWebService is pointed at it through a per-file properties
 * override and started in server mode against an RMI registry in this JVM. The KB and the data/
 * files go into a temporary folder that becomes the child's working directory. stop takes down the
 * registry and the relay, drops the override and closes the KB.
 */
package edu.cmu.ml.rtw.google;

import static org.junit.Assert.*;

import edu.cmu.ml.rtw.kb.KBfromTextFile;
import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.util.Properties;
import edu.cmu.ml.rtw.util.files.FileUtility;
import edu.cmu.ml.rtw.web.QRelayStandIn;
import edu.cmu.ml.rtw.web.QRelayWebService;

import java.io.File;
import java.io.PrintWriter;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * GoogleTinkerToy run by its main in a working directory holding its data/ files, asking the web
 * search service ("GoogleWebService" over RMI on localhost: QRelayWebService, relaying to a
 * stand-in search relay over a few pages).
 */
public class GoogleTinkerToyTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    QRelayStandIn relay;
    Registry registry;

    @After
    public void stop() throws Exception
    {
        // A field stays null if the test failed before creating it, so each teardown step checks
        // first; unexporting with force set to true removes the registry even if calls are in
        // progress.
        if (registry != null)
            UnicastRemoteObject.unexportObject(registry, true);
        if (relay != null)
            relay.stop();
        Properties.setPerFileOverride("edu.cmu.ml.rtw.web.QRelayWebService.properties", null);
        KbManipulation.closeDBs();
    }

    /**
     * Parent folders are created first, because data/ does not yet exist in a fresh temporary
     * folder.
     */
    void write(File f, String text) throws Exception
    {
        f.getParentFile().mkdirs();
        PrintWriter w = new PrintWriter(f);
        w.print(text);
        w.close();
    }

    @Test
    public void scoresCategoryCandidatesByHitCounts() throws Exception
    {
        Map<String, String> pages = new TreeMap<String, String>();
        pages.put("1.html", "Cities such as Pittsburgh and Boston.");
        pages.put("2.html", "Pittsburgh is a city.");
        pages.put("3.html", "Chicago, a city by the lake.");
        // The relay is created with port 0, and its actual port is read back through getPort to
        // build baseURL.
        relay = new QRelayStandIn(0, pages);
        Properties relaySettings = new Properties();
        relaySettings.setProperty("baseURL", "http://localhost:" + relay.getPort() + "/api/qrelay");
        relaySettings.setProperty("rmiHostname", "localhost");
        Properties.setPerFileOverride("edu.cmu.ml.rtw.web.QRelayWebService.properties", relaySettings);
        // The registry is created in this JVM on the standard port 1099 before main starts the
        // service in server mode, so the service can be found there by the child JVM.
        registry = LocateRegistry.createRegistry(Registry.REGISTRY_PORT);
        QRelayWebService.main(new String[] {"server"});

        File dir = tmp.getRoot();
        String kb = new File(dir, "kb.tch").getPath();
        KbManipulation.setDbFilePath(kb, false);
        KBfromTextFile.kbFromRTWPutValueTheoCommands(
            new File(getClass().getResource("/edu/cmu/ml/rtw/clustering/city_kb.tcf").toURI()).getPath());
        KbManipulation.closeDBs();
        // The data files give one category line for city and an empty relation list; the single
        // query pattern "arg2 arg1" puts the category word first, which gives queries such as
        // "city pittsburgh".
        write(new File(dir, "data/categoryLiterals.txt"), "city|city\n");
        write(new File(dir, "data/relationLiterals.txt"), "");
        write(new File(dir, "data/categoryQueryPatterns.txt"), "\"arg2 arg1\"\n");

        String tcf = new File(dir, "google.tcf").getPath();
        // The child uses this JVM's java binary and class path, so it sees the same classes;
        // directory(dir) makes the relative data/ paths resolve inside the temporary folder, and
        // all of its output goes to google.log.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), GoogleTinkerToy.class.getName(),
                "1", kb, "GoogleTinkerToy", "t", tcf)
            .directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "google.log")).start();
        // waitFor returns false if the child is still running after 120 seconds; on a nonzero
        // exit, the log text becomes the assertion message.
        assertTrue(p.waitFor(120, TimeUnit.SECONDS));
        assertEquals(FileUtility.readFileIntoString(new File(dir, "google.log").getPath()), 0, p.exitValue());

        // pittsburgh: 1 page with "city pittsburgh" of 2 with "pittsburgh"; "city" is on 2 pages:
        // (1 + 10000 * (2 / 5e10) * 0.05) / (2 + 10000)
        String out = FileUtility.readFileIntoString(tcf);
        // The slice runs from pittsburgh's generalizations command to the first </command> after
        // it, so the next checks see only that command.
        String pittsburgh = out.substring(out.indexOf("<entity>pittsburgh generalizations</entity>"));
        pittsburgh = pittsburgh.substring(0, pittsburgh.indexOf("</command>"));
        assertTrue(pittsburgh, pittsburgh.contains("<value>\"city\"</value>"));
        // 10000 * (2 / 5e10) * 0.05 = 2e-8, so the expected value is (1 + 2e-8) / 10002, about
        // 9.998e-5; the 1e-12 tolerance leaves room only for how the double was printed.
        double expected = (1 + 10000 * (2 / 5e10) * 0.05) / (2 + 10000);
        // The pattern has no DOTALL flag, so it depends on the sliced command being a single line
        // containing one probability.
        String prob = pittsburgh.replaceAll(".*<probability>([^<]*)</probability>.*", "$1");
        assertEquals(expected, Double.parseDouble(prob), 1e-12);
        assertTrue(out, out.contains("<entity>boston generalizations</entity><slot>candidateValues</slot><value>\"city\"</value>"));
    }
}
