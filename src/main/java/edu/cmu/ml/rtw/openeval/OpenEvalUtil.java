/*
 * Sends instance-scoring requests to OpenEval, either through an in-process OpenEvalLocalConnector
 * or over HTTP, chosen once in the constructor by whether a URL is given. scoreInstance dispatches
 * to one of the two paths. The remote path builds a GET query, fetches it with retries through
 * getGET, and parses a probability and a tab-separated reason/link provenance string out of the
 * response text. Retraining is only possible on the local path. Each thread gets its own
 * HttpClient, so scorers on several threads can share one OpenEvalUtil.
 */
package edu.cmu.ml.rtw.openeval;

import edu.cmu.ml.rtw.shantytoy.Instance;
import edu.cmu.ml.rtw.util.Pair;
import edu.cmu.ml.rtw.util.Properties;

import org.apache.commons.codec.net.URLCodec;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * Utility class to facilitate calls to OpenEval.
 */
public class OpenEvalUtil {
    private static final Logger log = Logger.getLogger(OpenEvalUtil.class);

    protected String openEvalURL = null;
    protected URLCodec urlCodec = null;
    protected OpenEvalLocalConnector localConnector = null;
    /**
     * When true, a failed remote fetch propagates; when false, scoreInstanceRemote logs it and
     * returns null for that instance.
     */
    protected boolean exceptionOnRemoteProblem = true;
    /**
     * ThreadLocal gives each calling thread its own DefaultHttpClient, created the first time that
     * thread uses it.
     */
    protected ThreadLocal<HttpClient> httpClient = new ThreadLocal<HttpClient>() {
        protected synchronized HttpClient initialValue() {
            return new DefaultHttpClient();
        }
    };
    
    /**
     * If openEvalURL is null then create a local connector, otherwise
     * use the remote URL.
     */
    public OpenEvalUtil(String url, Properties properties) {
        try {
            if (url == null) {
                // Local service
                localConnector = new OpenEvalLocalConnector(properties);
            } else {
                // Remote service
                openEvalURL = url;
                urlCodec = new URLCodec();
            }
        } catch (Exception e) {
            // Any failure while building the local connector is rethrown unchecked, so
            // construction either yields a usable object or throws.
            throw new RuntimeException("OpenEvalUtil()", e);
        }
    }

    public void setExceptionOnRemoteProblem(boolean newValue) {
        exceptionOnRemoteProblem = newValue;
    }

    public Pair<Double,String> scoreInstance(Instance instance) {
        try {
            // localConnector is non-null exactly when no URL was given, so it alone selects the
            // path.
            if (localConnector != null) {
                return localConnector.scoreInstance(instance);
            } else {
                return scoreInstanceRemote(instance);
            }
        } catch (Exception e) {
            throw new RuntimeException("scoreInstance(" + instance + ")", e);
        }
    }

    /**
     * synchronized so two callers cannot retrain through this object at the same time.
     */
    public synchronized void retrain() {
        if (localConnector != null) {
            localConnector.retrain();
        } else {
            throw new RuntimeException("Can't retrain a remote OpenEval instance");
        }
    }
    
    /**
     * Retrieves the given URL with GET, retrying with growing delays upon failure.
     */
    protected String getGET(String url) {
        try {
            // 4 retries allow at most 5 attempts, with sleeps of 5, 10, 20 and 40 seconds, 75
            // seconds of waiting in all.
            int retries = 4;
            int retry = 0;
            int nextDelayMS = 5000;

            while (true) {
                HttpGet method = new HttpGet(url);
                HttpResponse resp = null;
                try {
                    resp = httpClient.get().execute(method);
                    int statusCode = resp.getStatusLine().getStatusCode();
                    // A non-200 status is thrown inside the try, so it is retried like a network
                    // error.
                    if (statusCode != HttpStatus.SC_OK) {
                        // Abort with a failure
                        method.abort();
                        throw new RuntimeException("Got bad HTTP status code " + statusCode);
                    }

                    return EntityUtils.toString(resp.getEntity(), "UTF-8");
                } catch (Exception e) {
                    if (++retry <= retries) {
                        if (resp != null) {
                            log.warn("Retrieving " + url + " failed: \"" + resp.getStatusLine() + "\".  Sleeping for " + nextDelayMS + "ms and retrying...");
                        } else {
                            log.warn("Retrieving " + url + " failed with null response.  Sleeping for " + nextDelayMS + "ms and retrying...");
                        }

                        Thread.sleep(nextDelayMS);
                        nextDelayMS *= 2;
                    } else {
                        // Abort with a failure
                        throw e;
                    }
                }
            }
        } catch (Exception e) {
            // The last failure, or an interrupted sleep, is rethrown unchecked with the URL in the
            // message.
            throw new RuntimeException("getGET(\"" + url + "\")", e);
        }
    }

    protected Pair<Double,String> scoreInstanceRemote(Instance instance) {
        try {
            // openEvalURL is appended to directly, so it must already end where a query parameter
            // can start, such as after '?'. For relations, the second argument follows the first
            // after a comma, each URL-encoded.
            String url = openEvalURL + "predName=" + instance.getPredicate().asString() + "&instName=" + urlCodec.encode(instance.getArg1());
            String arg2 = instance.getArg2();
            if (arg2 != null) {
                url += "," + urlCodec.encode(arg2);
            }

            String response;
            try {
                response = getGET(url);
            } catch (Exception e) {
                if (!exceptionOnRemoteProblem) {
                    // Skip this instance
                    log.warn("Aborting OpenEval query for " + instance, e);
                    return null;
                }

                throw e;
            }

            // The score follows "prob: " and runs up to the next '<'
            int pos = response.indexOf("prob: ");
            if (pos < 0) {
                // A response without the marker yields NaN and empty provenance rather than an
                // error.
                return new Pair<Double,String>(Double.NaN, "");
            }
            int pos2;
            pos += 6;
            // If no '<' follows, pos2 is -1 and substring throws, which surfaces as the wrapped
            // RuntimeException.
            pos2 = response.indexOf("<", pos);
            String scoreStr = response.substring(pos, pos2);
            Double score = Double.parseDouble(scoreStr);

            String prov = "";

            // Parse for provenance: each ")Reason:" text is followed by a link
            // of the form <a href="...">, which are appended tab-separated
            while (true) {
                // The search resumes after the previous link, so each reason is taken once, in
                // order.
                pos = response.indexOf(")Reason:", pos);
                if (pos < 0) {
                    break;
                }
                // Search for the "Link" URL
                pos = pos + 8;
                int urlPos = pos;
                while (true) {
                    // Skips any anchor whose tag is not immediately followed by '> Link </a>'; the
                    // first matching anchor marks the end of the reason text.
                    urlPos = response.indexOf("<a href=\"", urlPos);
                    if (urlPos < 0) {
                        // Something weird has happened
                        log.warn("Missing URL after Reason in OpenEval response: " + response.substring(pos));
                        // Setting urlPos near the end makes the reason run to the end of the text,
                        // and the closing-quote search that follows finds nothing, which ends the
                        // outer loop.
                        urlPos = response.length() - 1;
                        break;
                    }
                    int pos3 = response.indexOf(">", urlPos);
                    if (pos3 < 0) {
                        // Something weird happened
                        log.warn("Missing '>' after URL in OpenEvalu response: " + response.substring(urlPos));
                        break;
                    }
                    if (response.substring(pos3, pos3+11).equals("> Link </a>")) {
                        // Found it
                        break;
                    }
                    urlPos = pos3;
                }
				
                // Append the reason string to prov
                if (prov.length() > 0) {
                    prov += "\t";
                }
                // Tabs and line breaks become spaces, so the tab separator between fields stays
                // unambiguous.
                prov += response.substring(pos, urlPos).replace("\t", " ").replace("\n", " ").replace("\r", " ");;

                // Append the URL to prov
                pos = urlPos + 9;
                // Nine is the length of '<a href="', so the URL runs from there to the next double
                // quote.
                pos2 = response.indexOf("\"", pos);
                if (pos2 < 0) {
                    // Something weird happened
                    log.warn("Missing closing quote in OpenEval response: " + response);
                    break;
                }
                if (prov.length() > 0) {
                    prov += "\t";
                }
                prov += response.substring(pos, pos2).replace("\t", " ").replace("\n", " ").replace("\r", " ");
                if (prov.length() > 4000) {
                    // Truncate to at most 4000 characters
                    prov = prov.substring(0, 4000);
                }
                if (prov.length() > 4100) {
                    break;
                }
            }

            // The score is paired with provenance that may be empty when the response holds no
            // reasons.
            return new Pair<Double,String>(score, prov);
        } catch (Exception e) {
            throw new RuntimeException("scoreInstanceRemote(" + instance + ")", e);
        }
    }
}
