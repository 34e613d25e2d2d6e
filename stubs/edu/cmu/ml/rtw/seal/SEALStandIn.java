// Stand-in on localhost for the SEAL set-expansion service (http://host:8080/SEAL/expand?s=..&s=..):
// it expands the seeds over a few list pages of its own.  Every item of a page holding at least
// two of the seeds (case ignored) that is not a seed itself is a candidate; the answer has one
// line "content:item[TAB]document:url..." per candidate, the best supported first.
// Run: SEALStandIn <port> <pages file: url TAB item TAB item ... per line>.
package edu.cmu.ml.rtw.seal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class SEALStandIn {
    final HttpServer server;
    final Map<String, List<String>> pages;

    public SEALStandIn(int port, Map<String, List<String>> pages) throws IOException {
        this.pages = pages;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/SEAL/expand", this::expand);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    void expand(HttpExchange ex) throws IOException {
        TreeSet<String> seeds = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        for (String kv : ex.getRequestURI().getRawQuery().split("&"))
            if (kv.startsWith("s="))
                seeds.add(URLDecoder.decode(kv.substring(2), "UTF-8"));
        Map<String, List<String>> support = new LinkedHashMap<String, List<String>>();
        for (Map.Entry<String, List<String>> page : pages.entrySet()) {
            int n = 0;
            for (String item : page.getValue())
                if (seeds.contains(item)) n++;
            if (n < 2) continue;
            for (String item : page.getValue()) {
                if (seeds.contains(item)) continue;
                if (!support.containsKey(item)) support.put(item, new ArrayList<String>());
                support.get(item).add(page.getKey());
            }
        }
        List<String> candidates = new ArrayList<String>(support.keySet());
        candidates.sort((a, b) -> support.get(b).size() - support.get(a).size());
        StringBuilder sb = new StringBuilder();
        for (String c : candidates) {
            sb.append("content:").append(c);
            for (String url : support.get(c)) sb.append("\tdocument:").append(url);
            sb.append('\n');
        }
        byte[] b = sb.toString().getBytes("UTF-8");
        ex.sendResponseHeaders(200, b.length);
        OutputStream os = ex.getResponseBody();
        os.write(b);
        os.close();
    }

    public static void main(String[] args) throws Exception {
        Map<String, List<String>> pages = new LinkedHashMap<String, List<String>>();
        for (String line : Files.readAllLines(Paths.get(args[1]))) {
            List<String> cols = Arrays.asList(line.split("\t"));
            if (cols.size() > 1) pages.put(cols.get(0), cols.subList(1, cols.size()));
        }
        new SEALStandIn(Integer.parseInt(args[0]), pages);
    }
}
