/*
 * Starts a local OpenEval server over a temporary home folder that holds one concept vector for
 * "city" and a two-line corpus, points OpenEval_2's static search URL at that server, and feeds
 * OpenEval_2.main three category-tab-instance lines through a replaced System.in, checking each
 * printed answer. The before method must run first because it sets both the OpenEvalHome property
 * and the URL that main reads. The after method puts both back, so later tests see the saved
 * values.
 */
package edu.cmu.ml.rtw.micro.openeval;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import OpenEval.server.OpenEvalServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Queries the OpenEval stand-in on localhost, scoring "city" from a two-sentence corpus. */
public class OpenEval_2Test {
    /**
     * Captured when the test instance is built, before startService overwrites the static URL, so
     * that stopService can restore it.
     */
    String savedUrl = OpenEval_2.searchUrl;

    @Before
    public void startService() throws Exception {
        File home = Files.createTempDirectory("openeval").toFile();
        File cv = new File(home, "workspaceJAVA/FactEvaluator/DATA/city/conceptVectors/CV-city");
        cv.getParentFile().mkdirs();
        Files.write(cv.toPath(), "rivers\t1.0\nmayor\t1.0\n".getBytes());
        new File(home, "corpus").mkdirs();
        Files.write(new File(home, "corpus/a.txt").toPath(), "Pittsburgh has rivers.\nBob likes cheese.\n".getBytes());
        System.setProperty("OpenEvalHome", home.getPath());
        // Binding port 0 lets the system choose a free port; the socket is closed again so the
        // server can bind that port.
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        OpenEvalServer.main(new String[] { String.valueOf(port) });
        OpenEval_2.searchUrl = "http://localhost:" + port + "/how-to-engine/search";
    }

    @After
    public void stopService() {
        OpenEval_2.searchUrl = savedUrl;
        System.clearProperty("OpenEvalHome");
    }

    @Test
    public void settingsPointAtThisMachine() {
        assertTrue(savedUrl.startsWith("http://localhost:"));
    }

    @Test
    public void everyInputLineGetsItsAnswer() throws Throwable {
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream res = new ByteArrayOutputStream();
        // City gets a scored pair, while person gives (null, null) because the home folder has a
        // concept vector only for city.
        System.setIn(new ByteArrayInputStream("city\tpittsburgh\ncity\tbob\nperson\tbob\n".getBytes()));
        System.setOut(new PrintStream(res));
        try {
            OpenEval_2.main(new String[0]);
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        assertEquals("(city, pittsburgh)\t(0.5, 1)\n(city, bob)\t(0.0, 1)\n(person, bob)\t(null, null)\n", res.toString());
    }
}
