package edu.cmu.ml.rtw.micro.openeval;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import edu.cmu.ml.rtw.util.Pair;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Queries a service on localhost that answers like OpenEval: "NaN" for "bob", an error for "bad". */
public class OpenEval_2Test {
    HttpServer server;
    String savedUrl = OpenEval_2.searchUrl;

    @Before
    public void startService() throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/how-to-engine/search", ex -> {
            String q = ex.getRequestURI().getQuery();
            String inst = q.substring(q.indexOf("instName=") + 9);
            String prob = inst.equals("bob") ? "NaN" : "0.75";
            byte[] body = ("OpenEval</br>" + inst + "</br>Probability: " + prob + "</br>Evidence: 12").getBytes("UTF-8");
            ex.sendResponseHeaders(inst.equals("bad") ? 500 : 200, body.length);
            OutputStream os = ex.getResponseBody();
            os.write(body);
            os.close();
        });
        server.start();
        OpenEval_2.searchUrl = "http://localhost:" + server.getAddress().getPort() + "/how-to-engine/search";
    }

    @After
    public void stopService() {
        server.stop(0);
        OpenEval_2.searchUrl = savedUrl;
    }

    @Test
    public void settingsPointAtThisMachine() {
        assertTrue(savedUrl.startsWith("http://localhost:"));
    }

    @Test
    public void answersComeBackInInputOrder() throws Throwable {
        ArrayList<Pair<String, String>> insts = new ArrayList<Pair<String, String>>();
        insts.add(new Pair<String, String>("city", "new york"));
        insts.add(new Pair<String, String>("person", "bob"));
        insts.add(new Pair<String, String>("person", "bad"));
        ArrayList<Pair<Double, Integer>> res = OpenEval_2.queryOpenEvalInParallel(insts, "demo_user");
        assertEquals(0.75, res.get(0).getFirst(), 1e-9);
        assertEquals(Integer.valueOf(12), res.get(0).getSecond());
        assertEquals(0.0, res.get(1).getFirst(), 1e-9);
        assertNull(res.get(2).getFirst());
    }
}
