// Stand-in on localhost for the REST search relay that QRelayWebService asks: it searches a few
// pages of its own and serves them too.  /api/qrelay?action=hitcount&q=.. counts the pages that
// contain every word of q (quotes dropped, case ignored); action=search&q=..&num=n lists up to n
// of their URLs, /page/<name>.  Run: QRelayStandIn <port> <dir of page files>.
package edu.cmu.ml.rtw.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class QRelayStandIn {
    final HttpServer server;
    final Map<String, String> pages;

    public QRelayStandIn(int port, Map<String, String> pages) throws IOException {
        this.pages = new TreeMap<String, String>(pages);
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/api/qrelay", this::api);
        server.createContext("/page/", ex -> {
            String text = this.pages.get(ex.getRequestURI().getPath().substring("/page/".length()));
            reply(ex, text == null ? 404 : 200, "<html><body><p>" + text + "</p></body></html>");
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    void api(HttpExchange ex) throws IOException {
        Map<String, String> params = new TreeMap<String, String>();
        for (String kv : ex.getRequestURI().getRawQuery().split("&")) {
            int i = kv.indexOf('=');
            params.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
        JSONArray hits = new JSONArray();
        for (Map.Entry<String, String> page : pages.entrySet()) {
            boolean all = true;
            for (String w : params.get("q").replace("\"", "").toLowerCase().split("\\s+"))
                all &= page.getValue().toLowerCase().contains(w);
            if (all)
                hits.put(new JSONObject().put("url", "http://localhost:" + getPort() + "/page/" + page.getKey()));
        }
        JSONObject json = new JSONObject().put("kind", params.get("action"));
        if ("hitcount".equals(params.get("action"))) {
            json.put("hitcount", hits.length());
        } else if ("search".equals(params.get("action"))) {
            JSONArray results = new JSONArray();
            for (int i = 0; i < Math.min(hits.length(), Integer.parseInt(params.get("num"))); i++)
                results.put(hits.get(i));
            json.put("results", results);
        } else {
            json = new JSONObject().put("kind", "error").put("message", "unknown action " + params.get("action"));
        }
        reply(ex, 200, json.toString());
    }

    static void reply(HttpExchange ex, int status, String body) throws IOException {
        byte[] b = body.getBytes("UTF-8");
        ex.sendResponseHeaders(status, b.length);
        OutputStream os = ex.getResponseBody();
        os.write(b);
        os.close();
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> pages = new TreeMap<String, String>();
        for (File f : new File(args[1]).listFiles())
            pages.put(f.getName(), new String(Files.readAllBytes(f.toPath()), "UTF-8"));
        new QRelayStandIn(Integer.parseInt(args[0]), pages);
    }
}
