/*
 * Tests JSON0Servlet in two ways. The first test fills a KB file from a tcf resource and serves
 * the servlet from an embedded Jetty server on a free local port. It then checks ontology, query
 * and error responses over HTTP. The second test calls log rotation directly on a temporary log
 * file. The @After method stops the server and closes the KB databases, so the tests share no open
 * state.
 */
package edu.cmu.ml.rtw.kod;

import static org.junit.Assert.*;

import edu.cmu.ml.rtw.kb.KBfromTextFile;
import edu.cmu.ml.rtw.kb.KbManipulation;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Scanner;
import java.util.zip.GZIPInputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.nio.SelectChannelConnector;
import org.mortbay.jetty.servlet.Context;
import org.mortbay.jetty.servlet.ServletHolder;

public class JSON0ServletTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The server stays null in the rotation test, and stop() checks for that.
     */
    Server server;

    @After
    public void stop() throws Exception
    {
        if (server != null)
            server.stop();
        KbManipulation.closeDBs();
    }

    /**
     * Sends a GET to /json0 with the query string as given, so the caller must already have
     * URL-encoded it.
     */
    String get(int port, String query) throws Exception
    {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/json0?" + query).openConnection();
        InputStream in = c.getInputStream();
        // The "\A" delimiter matches only at the start of input, so next() returns the whole
        // response body.
        String s = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        return s;
    }

    /** The servlet in a Jetty container answers from the KB its context's DEFTKB directory holds. */
    @Test
    public void servletAnswersQueriesFromTheKb() throws Exception
    {
        File deft = tmp.newFolder("deft");
        String kb = new File(deft, "working_kb.tch").getPath();
        // The KB file is created in the folder that DEFTKB will name, and it is filled from
        // city_kb.tcf.
        KbManipulation.setDbFilePath(kb, false);
        KBfromTextFile.kbFromRTWPutValueTheoCommands(
            new File(getClass().getResource("/edu/cmu/ml/rtw/clustering/city_kb.tcf").toURI()).getPath());
        // The databases are closed before the server starts, so the servlet opens the KB itself.
        KbManipulation.closeDBs();

        server = new Server();
        SelectChannelConnector connector = new SelectChannelConnector();
        connector.setHost("127.0.0.1");
        // Port 0 lets the system pick a free port. It is read back after start at 327.
        connector.setPort(0);
        server.addConnector(connector);
        Context context = new Context(server, "/");
        // DEFTKB is an init parameter of the context, not of the servlet holder.
        context.getInitParams().put("DEFTKB", deft.getPath());
        context.addServlet(new ServletHolder(new JSON0Servlet()), "/json0");
        server.start();
        // The KB may already be open from an earlier user of the PRA service in this JVM
        KbManipulation.setDbFilePath(kb, true);
        int port = connector.getLocalPort();

        // The ontology of the KB, as JSON
        String categories = get(port, "action=categories");
        assertTrue(categories, categories.contains("\"city\":{"));
        assertTrue(categories, categories.contains("\"everypromotedthing\""));
        String relations = get(port, "action=relations");
        assertTrue(relations, relations.contains("\"citylocatedinstate\":{"));
        // A query is answered as a JSON0 result; a relation query without arg2 as an error kind
        assertTrue(get(port, "ent1=pittsburgh&predicate=city&fromip=127.0.0.1").startsWith("{\"kind\":\"NELLQueryDemoJSON0\",\"items\":["));
        assertTrue(get(port, "ent1=pittsburgh&predicate=citylocatedinstate").contains("Arg2 is missing"));
        String error = get(port, "action=nonsense");
        // The error is a fixed string with spaces around the colons, and it echoes the action with
        // escaped quotes.
        assertTrue(error, error.startsWith("{ \"kind\" : \"error\", \"message\" : \"Unrecognized action \\\"nonsense\\\"\" }"));
    }

    /** Rotation leaves the response log gzipped under its dated name. */
    @Test
    public void rotationGzipsTheResponseLog() throws Exception
    {
        JSON0Servlet servlet = new JSON0Servlet();
        // The log path is set directly on the field, without any servlet init.
        servlet.responseLog = new File(tmp.getRoot(), "json0.log").getPath();
        Files.write(new File(servlet.responseLog).toPath(), "a response\n".getBytes("UTF-8"));
        servlet.rotateJSON0Log();
        // The date is appended with no separator. For example, "json0.log" becomes "json0.log"
        // followed by today's yyyy-MM-dd.
        String rotated = servlet.responseLog + new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // Waits up to 100 × 100 ms, about 10 seconds, while the dated uncompressed file still
        // exists, and only then opens the gzipped copy.
        for (int i = 0; i < 100 && new File(rotated).exists(); i++)
            Thread.sleep(100);
        InputStream in = new GZIPInputStream(new FileInputStream(rotated + ".gz"));
        assertEquals("a response\n", new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        in.close();
        // After rotation, the original log file no longer exists.
        assertFalse(new File(servlet.responseLog).exists());
    }
}
