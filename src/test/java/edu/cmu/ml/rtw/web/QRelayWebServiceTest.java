/*
 * Runs the search path end to end against an in-process QRelayStandIn that serves three pages.
 * start() puts the relay on a port, points the QRelayWebService settings at it and the WebUtility
 * cache at a temporary folder through per-file Properties overrides, and creates an RMI registry.
 * stop() undoes each of these. The tests start the server through main, query it through the
 * engine that WebSearchEngineFactory gives, fetch and cache the pages it finds, and capture what
 * main prints. The relay, the registry and the overrides are static and shared by every test in
 * the class.
 */
package edu.cmu.ml.rtw.web;

import static org.junit.Assert.*;

import edu.cmu.ml.rtw.util.Properties;
import edu.cmu.ml.rtw.util.files.FileUtility;

import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The search engine served over RMI by "QRelayWebService server" (relaying to a search relay on
 * localhost), looked up by WebSearchEngineFactory, and the pages it finds fetched by WebUtility.
 */
public class QRelayWebServiceTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    static QRelayStandIn relay;
    static Registry registry;

    @BeforeClass
    public static void start() throws Exception {
        Map<String, String> pages = new TreeMap<String, String>();
        pages.put("a.html", "Pittsburgh is a city in Pennsylvania.");
        pages.put("b.html", "Steel was made in Pittsburgh.");
        pages.put("c.html", "Boston is a city.");
        // The base URL is built from getPort(), not from the 0 passed in, so the URL follows
        // whatever port the relay reports.
        relay = new QRelayStandIn(0, pages);
        Properties relaySettings = new Properties();
        relaySettings.setProperty("baseURL", "http://localhost:" + relay.getPort() + "/api/qrelay");
        relaySettings.setProperty("rmiHostname", "localhost");
        // The overrides are set once here, before any test calls the code that reads these
        // property files, so that code sees the relay URL and the temporary cache directory.
        Properties.setPerFileOverride("edu.cmu.ml.rtw.web.QRelayWebService.properties", relaySettings);
        Properties cache = new Properties();
        cache.setProperty("cacheDir", tmp.getRoot().getPath());
        Properties.setPerFileOverride("edu.cmu.ml.rtw.web.WebUtility.properties", cache);
        // This uses the default RMI port 1099; createRegistry throws if another registry already
        // holds that port in this JVM or elsewhere.
        registry = LocateRegistry.createRegistry(Registry.REGISTRY_PORT);
    }

    @AfterClass
    public static void stop() throws Exception {
        // Passing true as force unexports the registry even if calls are still pending.
        UnicastRemoteObject.unexportObject(registry, true);
        relay.stop();
        Properties.setPerFileOverride("edu.cmu.ml.rtw.web.QRelayWebService.properties", null);
        Properties.setPerFileOverride("edu.cmu.ml.rtw.web.WebUtility.properties", null);
    }

    @Test
    public void relayedSearchOverRmiAndFetchedPages() throws Exception {
        QRelayWebService.main(new String[] {"server"});
        WebSearchEngine engine = WebSearchEngineFactory.getGoogleSearchEngine();
        // The quoted "Pittsburgh" appears in a.html and b.html, so the count is 2.
        assertEquals(2, engine.getHitCount("\"Pittsburgh\""));
        // No page holds both Pittsburgh and Boston, so the count is 0.
        assertEquals(0, engine.getHitCount("Pittsburgh Boston", false));
        // "city" appears in a.html and c.html; the limit of 5 leaves both.
        List<String> urls = engine.getUrls("city", 5);
        assertEquals(2, urls.size());
        // Two pages match pittsburgh, and the limit of 1 keeps only one URL.
        assertEquals(1, engine.getUrls("pittsburgh", 1).size());

        List<WebDocument> docs = WebUtility.cacheParsedTextFromURLs(urls);
        assertEquals(2, docs.size());
        for (WebDocument doc : docs) {
            String text = FileUtility.readFileIntoString(doc.getFilename());
            // The two city pages are a.html and c.html, so any document whose URL does not end in
            // a.html must hold "Boston is a city".
            assertTrue(text, text.contains(doc.getUrl().endsWith("a.html") ? "Pittsburgh is a city" : "Boston is a city"));
        }
        assertTrue(urls.containsAll(Arrays.asList(docs.get(0).getUrl(), docs.get(1).getUrl())));

        // a.html, found for both queries, is filed under both
        Map<String, List<WebDocument>> byQuery = new SentenceFetcher().getWebDocumentsForMultipleQueries(Arrays.asList("city", "pittsburgh"), 5);
        // "city" finds a.html and c.html, and "pittsburgh" finds a.html and b.html, so each query
        // gets 2.
        assertEquals(2, byQuery.get("city").size());
        assertEquals(2, byQuery.get("pittsburgh").size());
    }

    @Test
    public void aFailedDownloadIsNotCached() throws Exception {
        // Binding port 0 and then closing the socket leaves a port nobody listens on, so the
        // download is refused and nothing is cached.
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        closed.close();
        assertNull(WebUtility.cacheParsedTextFromURL("http://localhost:" + closed.getLocalPort() + "/a.html"));
    }

    String query(String... args) throws Exception {
        // Swaps System.out for a UTF-8 buffer and restores it in finally, even if main throws,
        // then returns what main printed.
        java.io.PrintStream old = System.out;
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        System.setOut(new java.io.PrintStream(b, true, "UTF-8"));
        try { QRelayWebService.main(args); } finally { System.setOut(old); }
        return b.toString("UTF-8");
    }

    @Test
    public void queryPrintsTheUrlsOfThePagesWithAllTheWords() throws Exception {
        String page = "http://localhost:" + relay.getPort() + "/page/";
        // Only a.html holds both Pittsburgh and city, so exactly its /page/ URL on the relay is
        // printed, followed by a newline.
        assertEquals(page + "a.html\n", query("query", "Pittsburgh city"));
        // Two pages match city, but the third argument of 1 leaves one printed line.
        assertEquals(1, query("query", "city", "1").split("\n").length);
    }
}
