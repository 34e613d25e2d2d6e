// Stand-in for the Freebase MQL read web service (googleapis.com/freebase/v1/mqlread, shut down):
// answers GET ?query=[{"id":null,"name":null,"type":"/a/b","limit":n}] on localhost with
// {"result":[{"id":..,"name":..,"type":..}, ...]}, the first n topics of that type in a local
// tab-separated file of "type<TAB>id<TAB>name" lines.
package freebase;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class MqlReadServer {
    /** Usage: MqlReadServer port topicsFile */
    public static void main(String[] args) throws Exception {
        serve(Integer.parseInt(args[0]), args[1]);
    }

    @SuppressWarnings("unchecked")
    public static HttpServer serve(int port, String topicsFile) throws Exception {
        final List<String> topics = Files.readAllLines(Paths.get(topicsFile));
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", (HttpExchange ex) -> {
            int code = 200;
            JSONObject response = new JSONObject();
            try {
                String query = null;
                String q = ex.getRequestURI().getRawQuery();
                for (String kv : q == null ? new String[0] : q.split("&"))
                    if (kv.startsWith("query=")) query = URLDecoder.decode(kv.substring(6), "UTF-8");
                // Only the first pattern's "type" and "limit" are read, and every other key of the
                // pattern is ignored, unlike MQL, which also matches topics on any non-null
                // property value given in the query.
                JSONObject pattern = (JSONObject) ((JSONArray) new JSONParser().parse(query)).get(0);
                String type = (String) pattern.get("type");
                long limit = pattern.get("limit") == null ? 100 : ((Number) pattern.get("limit")).longValue();
                JSONArray result = new JSONArray();
                for (String line : topics) {
                    String[] f = line.split("\t");
                    if (f.length < 3 || !f[0].equals(type) || result.size() >= limit) continue;
                    JSONObject topic = new JSONObject();
                    topic.put("id", f[1]);
                    topic.put("name", f[2]);
                    topic.put("type", f[0]);
                    result.add(topic);
                }
                response.put("result", result);
            } catch (Exception e) {
                code = 400;
                JSONObject error = new JSONObject();
                error.put("message", "Bad MQL query: " + e);
                response.put("error", error);
            }
            byte[] b = response.toJSONString().getBytes("UTF-8");
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            ex.sendResponseHeaders(code, b.length);
            OutputStream os = ex.getResponseBody();
            os.write(b);
            os.close();
        });
        server.start();
        return server;
    }
}
