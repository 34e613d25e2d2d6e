// Stand-in for the OpenEval web service (not to be had): answers GET ?predName=p&instName=a[,b] on
// localhost with the stand-in evaluator's result as an HTML page, in the form OpenEval_2 and OpenEvalUtil read.
package OpenEval.server;

import OpenEval.factEvaluator.parseAndExtract.retTestResult;
import OpenEval.factEvaluator.test.bernoulli.testBernoulliStatic;
import OpenEval.user.userInfo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;

public class OpenEvalServer {
    /** Usage: OpenEvalServer port */
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/", (HttpExchange ex) -> {
            String pred = null, inst = null;
            String q = ex.getRequestURI().getRawQuery();
            for (String kv : q == null ? new String[0] : q.split("&")) {
                int i = kv.indexOf('=');
                if (i < 0) continue;
                String v = URLDecoder.decode(kv.substring(i + 1), "UTF-8");
                if (kv.startsWith("predName")) pred = v; else if (kv.startsWith("instName")) inst = v;
            }
            String page;
            try {
                retTestResult r = new testBernoulliStatic(new userInfo(pred, "test"), null).evaluateSingleInstanceTime(inst, pred, 20, 1L);
                // "</br>"-separated lines: a title, the instance, "prob: p", "Evidence: n", then one line a reason
                page = "<html><body>OpenEval</br>\n" + pred + " " + inst + "</br>\n" + r.toString("Reasons").replace(">\n", "></br>\n")
                    .replaceFirst("\n", "</br>\nEvidence: " + r.reasons.size() + "</br>\n") + "</body></html>";
            } catch (Exception e) {
                page = "<html><body>no model for " + pred + "</body></html>";
            }
            byte[] b = page.getBytes("UTF-8");
            ex.sendResponseHeaders(200, b.length);
            OutputStream os = ex.getResponseBody();
            os.write(b);
            os.close();
        });
        server.start();
    }
}
