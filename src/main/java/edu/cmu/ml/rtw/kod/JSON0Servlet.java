/*
 * Serves HTTP GET requests that query a knowledge base through a PRARMIImpl and answer with JSON.
 * init sets the response log path and, when a DEFTKB context parameter is present, overrides
 * PRARMIImpl settings before constructing it. doGet picks a handler from the action parameter. The
 * query handler builds an item from request parameters, asks PRARMIImpl for a result, rotates the
 * response log if it has grown too large, appends one tab-separated line for the request, and
 * writes the JSON. Any exception that reaches doGet is written back as a JSON object of kind
 * error.
 */
package edu.cmu.ml.rtw.kod;

import edu.cmu.ml.rtw.pra.on_demand.PRARMI;
import edu.cmu.ml.rtw.pra.on_demand.PRARMIFactory;
import edu.cmu.ml.rtw.pra.on_demand.PRARMIImpl;
import edu.cmu.ml.rtw.util.Properties;
import edu.cmu.ml.rtw.util.files.FileUtility;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class JSON0Servlet extends HttpServlet
{
    private static final Logger log = Logger.getLogger(HttpServlet.class);

    /**
     * Created once in init and shared by every request this servlet instance handles.
     */
    protected PRARMIImpl prarmi = null;
    /**
     * Path of the response log; null turns off both logging and rotation.
     */
    protected String responseLog = null;
    /**
     * Static, so appends from every instance of this servlet are serialized on one lock.
     */
    protected static Object responseLogMutex = new Object();

    public void init()
    {
        Properties properties = Properties.loadFromClassName("edu.cmu.ml.rtw.kod.JSON0Servlet");
        responseLog = properties.getProperty("responseLog", /*default=*/null);

        // Retrieve the DEFTKB directory
        String deftkb = getServletContext().getInitParameter("DEFTKB");
        // The context parameter is optional; when set, the PRARMIImpl properties file is
        // overridden with a KB under that directory, and the override is registered before
        // PRARMIImpl is constructed and its statics initialized below.
        if (deftkb != null) {
            // Hard-code the DEFT-specific parameters
            Properties prarmiimplProps = new Properties();
            prarmiimplProps.put("kb", deftkb + "/working_kb.tch");
            prarmiimplProps.put("json0Log", null);
            prarmiimplProps.put("modelSets", "DEFT");
            Properties.setPerFileOverride("edu.cmu.ml.rtw.pra.on_demand.PRARMIImpl.properties",
                    prarmiimplProps);
        }

        prarmi = new PRARMIImpl();
        // Initialize static state of the PRARMI implementation.
        PRARMIImpl.initStatics();
    }

    /**
     * Renames the current log to its own name followed by the day, adding one more dot per attempt
     * until neither that name nor its .gz form exists, then gzips it in another thread; for r.log
     * on day D it tries r.logD, then r.logD., then r.logD.. and so on. Exceptions are logged and
     * swallowed, so a failed rotation does not fail the request that triggered it.
     */
    protected synchronized void rotateJSON0Log()
    {
        try {
            File srcFile = new File(this.responseLog);
            if (!srcFile.exists())
                // Nothing to rotate
                return;
            log.info("Rotating " + this.responseLog + "...");
            String rotatedName = this.responseLog + new SimpleDateFormat("yyyy-MM-dd").format(new Date());
            String sequence = "";
            int cnt = 0;
            while (true) {
                String rotatedCompressedName = rotatedName + sequence + ".gz";
                File dstFile = new File(rotatedCompressedName);
                File rotatedFile = new File(rotatedName + sequence);
                if (!dstFile.exists() && !rotatedFile.exists()) {
                    // A failed rename throws into the catch below, leaving the source log in
                    // place.
                    if (!srcFile.renameTo(rotatedFile))
                        throw new RuntimeException("Failed to rename " + srcFile + " to " + rotatedFile);
                    // gzip
                    FileUtility.gzipInThread(rotatedFile.toString(), dstFile.toString(), true, 1);
                    break;
                }
                ++cnt;
                sequence = "." + sequence;
            }
        }
        catch (Exception e) {
            log.error("Uncaught exception during log rotation", e);
        }
    }

    protected synchronized void rotateJSON0LogIfNecessary()
    {
        // No response log configured, so nothing to rotate
        if (this.responseLog == null)
            return;
        File logFile = new File(this.responseLog);
        // The threshold is 500 MiB, 524,288,000 bytes, which fits in an int; a missing file
        // reports length 0 and is not rotated.
        if (logFile.length() > 500*1048576)
            rotateJSON0Log();
    }

    /**
     * The line holds timestamp, hostname immediately followed by the first argument, predicate,
     * second argument, agent and response, split by tabs; hostname h, ent1 x, predicate p, lit2 y
     * and agent a give the fields "h ex", "  p", " ly" and "a".
     */
    protected void logJSON0Response(PRARMI.ItemsItem query, String rawJSON, String hostname, String agent)
    {
        if (this.responseLog == null)
            return;
        StringBuilder sb = new StringBuilder();
        sb.append(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(new Date()));
        sb.append("\t"); // 1
        sb.append(hostname);
        String arg1 = "";
        String pred = "";
        String arg2 = "";
        // The entity checks run after the literal checks, so when both are set the entity is what
        // gets logged.
        if (query.lit1 != null) arg1 = " l" + query.lit1;
        if (query.ent1 != null) arg1  = " e" + query.ent1;
        if (query.predicate != null) pred = "  " + query.predicate;
        if (query.lit2 != null) arg2 = " l" + query.lit2;
        if (query.ent2 != null) arg2  = " e" + query.ent2;
        sb.append(arg1);
        sb.append("\t"); // 2
        sb.append(pred);
        sb.append("\t"); // 3
        sb.append(arg2);
        sb.append("\t"); // 4
        sb.append(agent);
        sb.append("\t"); // 5
        // Replace "\t" and "\n" characters in the response (there shouldn't be any, but you never know)
        // so the response doesn't break the TSV format of the log.
        sb.append(rawJSON.replace('\t', ' ').replace('\n', ' '));
        String line = sb.toString();
        synchronized(responseLogMutex) {
            FileUtility.appendLine(line, responseLog);
        }
    }

    /**
     * Empty parameters become null so they count as absent. Failures of the query itself become an
     * error JSON string here instead of being thrown, so the request is still logged and the error
     * still reaches the client.
     */
    protected void handleJSON0Query(PrintStream out, HttpServletRequest req) throws Exception
    {
        PRARMI.ItemsItem ii = new PRARMI.ItemsItem();
        ii.lit1 = req.getParameter("lit1");
        ii.ent1 = req.getParameter("ent1");
        ii.predicate = req.getParameter("predicate");
        ii.lit2 = req.getParameter("lit2");
        ii.ent2 = req.getParameter("ent2");
        if (ii.lit1 != null && ii.lit1.length() == 0)
            ii.lit1 = null;
        if (ii.ent1 != null && ii.ent1.length() == 0)
            ii.ent1 = null;
        if (ii.predicate != null && ii.predicate.length() == 0)
            ii.predicate = null;
        if (ii.lit2 != null && ii.lit2.length() == 0)
            ii.lit2 = null;
        if (ii.ent2 != null && ii.ent2.length() == 0)
            ii.ent2 = null;
        String agent = req.getParameter("agent");
        String kb = req.getParameter("kb");
        // An explicit fromip parameter takes precedence over the remote address, and the value
        // chosen is both passed to the query and logged as the hostname.
        String hostmask = req.getParameter("fromip");
        if (hostmask == null)
            hostmask = req.getRemoteAddr();
        String rawJSON;
        try {
            PRARMI.Result2 r = prarmi.getJSON0(ii, -1, -1, agent, kb, hostmask, -1);
            JSON0Result result = JSON0RMIQuerier.getJSON0Result(r);
            rawJSON = result.getJSONString();
        }
        catch (Exception e) {
            rawJSON = "{ \"kind\" : \"error\", \"message\" : \"" + JSON0Result.escapeJSON(e.getMessage()) + "\" }";
        }

        // Rotation is checked before the append, so after a rotation this request's line starts
        // the fresh log.
        rotateJSON0LogIfNecessary();
        logJSON0Response(ii, rawJSON, hostmask, agent);
        out.print(rawJSON);
    }

    /**
     * Unlike the query handler, this one lets exceptions propagate to doGet, which reports them as
     * JSON.
     */
    protected void handleJSON0Categories(PrintStream out, HttpServletRequest req) throws Exception
    {
        String kb = req.getParameter("kb");
        Map<String,Map<String,Object>> map = prarmi.getJSON0Categories(kb);
        out.print(PRARMIFactory.getPredicatesJSON(map));
    }

    protected void handleJSON0Relations(PrintStream out, HttpServletRequest req) throws Exception
    {
        String kb = req.getParameter("kb");
        Map<String,Map<String,Object>> map = prarmi.getJSON0Relations(kb);
        out.print(PRARMIFactory.getPredicatesJSON(map));
    }

    protected void handleJSON0Agents(PrintStream out, HttpServletRequest req) throws Exception
    {
        Map<String,String> map = prarmi.getJSON0Agents();
        out.print(PRARMIFactory.getAgentsJSON(map));
    }

    /**
     * A missing action defaults to query; an unrecognized one throws, and the catch below turns it
     * into an error object with a JSON-escaped message.
     */
    public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
    {
        PrintStream out = new PrintStream(res.getOutputStream());
        try {
            String action = req.getParameter("action");
            if (action == null)
                action = "query";
            if (action.equals("query"))
                handleJSON0Query(out, req);
            else if (action.equals("categories"))
                handleJSON0Categories(out, req);
            else if (action.equals("relations"))
                handleJSON0Relations(out, req);
            else if (action.equals("agents"))
                handleJSON0Agents(out, req);
            else
                throw new RuntimeException("Unrecognized action \"" + action + "\"");
        }
        catch (Exception e) {
            // Send the exception back as a JSON0Result
            log.error("Sending this exception back as JSON", e);
            out.print("{ \"kind\" : \"error\", \"message\" : \"");
            out.print(JSON0Result.escapeJSON(e.getMessage()));
            out.println("\" }");
        }
    }
}
