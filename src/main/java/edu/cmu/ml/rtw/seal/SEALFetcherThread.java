/*
 * Worker thread that turns one queued predicate into a SEAL set-expansion request. It reads that
 * predicate's seed file from a working directory and saves the server's XML reply beside it.
 * process strips the "relation:" or other prefix, picks the result count and optionally translates
 * the seeds out of English. It then calls callSEAL, which builds the URL and retries the HTTP GET
 * until it succeeds. Each process call ends with one mr.receiveMessage call: "success-" plus the
 * predicate, or null after an exception. Server, language and URL code are read once in the
 * constructor from FetchSEAL properties.
 */
package edu.cmu.ml.rtw.seal;

import com.google.api.translate.Language;

import edu.cmu.ml.rtw.util.Properties;
import edu.cmu.ml.rtw.util.Timer;

import ie.moguntia.threads.ControllableThread;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Set;
import java.util.TreeSet;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

public class SEALFetcherThread extends ControllableThread {
	private String languageStr;
	private Language language;
	private String languageURLCode;
	private String sealWorkingDir;
	private String sealServer;

	private static Logger log = Logger.getLogger(SEALFetcherThread.class);
	/**
	 * Set by each process call and read by it; being a field, it keeps the last predicate's kind
	 * between calls.
	 */
	boolean isRelation = false;
	
	//constructor
	public SEALFetcherThread() {
		Properties properties = Properties.loadFromClassName("edu.cmu.ml.rtw.mbl.MBLExecutionManager");
	    
	    //load FetchSEAL properties
		properties = Properties.loadFromClassName("edu.cmu.ml.rtw.seal.FetchSEAL");
		// Used as the host in the request URL, always on port 8080.
		sealServer = properties.getProperty("sealServer");

		//Language
		languageStr = properties.getProperty("language", "english");
		// An unrecognized language name makes nameToLanguage throw, so the constructor fails.
		language = SEALUtility.nameToLanguage(languageStr);
		languageURLCode = SEALUtility.languageToURLCode(language);
		
		// Relative path, so it is resolved against the process's current directory.
		sealWorkingDir = "sealWorkingDir";
	}
	

	 @Override
	 public void process(Object o) {
		try {
			String predicate = (String)o;
			// Any string not starting with "relation:" is treated as a category;
			// "relation:teamPlaysSport" gives isRelation true and predicate "teamPlaysSport".
			isRelation = predicate.startsWith("relation:");
			// With no colon, indexOf returns -1 and the whole string is kept.
			predicate = predicate.substring(predicate.indexOf(":") + 1);
			// Relations ask the server for 10 results, categories for 5.
			int numSamples = (isRelation) ? 10 : 5;  //number of resulting samples (delta)
			//see if the seed input exists,
			if (new File(sealWorkingDir + "/" + predicate  + ".txt").exists() == false) {
					log.info("no file found for predicate, so skipping this predicate: " + predicate);
			} else {
				Set<String> seeds = SEALFetcherThread.readStringListFileIntoSet(sealWorkingDir + "/" + predicate  + ".txt");
				// Needs at least three distinct trimmed lines; a blank line counts as one entry,
				// the empty string.
				if (seeds.size() > 2) {
					Set<String> seedSet = SEALFetcherThread.readStringListFileIntoSet(sealWorkingDir + "/" + predicate  + ".txt");
					// seedsTranslation adds each translation to this same set, so the request
					// carries both English and translated seeds.
					if (language != Language.ENGLISH)
						seedSet = SEALUtility.seedsTranslation(seedSet, Language.ENGLISH, language, "category");
					//call SEAL to get the results
					callSEAL(seedSet, predicate, numSamples, sealWorkingDir + "/sealResults-" + predicate + ".xml");
				}
			}
			// Also reached when the seed file is missing or too small, so success here means only
			// that no exception occurred.
			mr.receiveMessage("success-" + predicate, id);
		} catch ( Exception e) {
			log.error("Caught exception in SEALFetcherThread", e);
			// Any failure, including translation errors, is reported as a null message rather than
			// rethrown.
			mr.receiveMessage(null, id);
		}
	}
	 
	private void callSEAL(Set<String> seeds, String predicate, int numSamples, String outputResultsFile) {
		StringBuilder url = new StringBuilder();
		// Seeds come from a sorted set, so seeds are appended in sorted order.
		if (seeds.size() >= 2) {
			url.append("http://" + sealServer + ":8080/SEAL/expand?l=" + languageURLCode + "&o=2&c=&e=" + numSamples);
			for (String s : seeds) {
				try {
					String seed = URLEncoder.encode(s, "UTF-8");
					// Each seed adds "&s=" (3 chars) plus its encoded text; the first seed that
					// would push the URL to 4096 chars or more stops the loop, dropping it and
					// every later seed.
					if (url.length() + seed.length() + 3 < 4096) {
						url.append("&s=");
						url.append(seed);
					} else {
						break;
					}
				} catch (UnsupportedEncodingException e) {
					log.debug("skipping seed due to encoding issues: " + s);
				}
			}
		} else {
			log.info("Seal needs at least 2 seeds");
		}
		String safeUrl = url.toString().replaceAll("[@\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd]", "");
		Timer t = new Timer();
		int retrySleepLength = 8;
		// The counter is decremented before the test, so there are 5399 sleeps of 8 s, about 12
		// hours, before the process exits.
		int retriesLeft = 5400;
		boolean success = false;
		while (!success) {
			// A fresh client per attempt, shut down in finally, so no connection is reused across
			// retries.
			HttpClient client = new DefaultHttpClient();
			try {
				log.info("fetching url for " + predicate + ": " + safeUrl);
				HttpGet method = new HttpGet(safeUrl);
				HttpResponse resp = client.execute(method);
				// A non-200 status is turned into an IOException so it takes the same
				// sleep-and-retry path as a network error.
				if (resp.getStatusLine().getStatusCode() != 200) {
					throw new IOException("SEAL server returned HTTP code "
							+ resp.getStatusLine().getStatusCode());
				}
				// Overwrites any earlier results file for this predicate.
				FileOutputStream out = new FileOutputStream(outputResultsFile);
				HttpEntity entity = resp.getEntity();
				try {
					entity.writeTo(out);
				} finally {
					out.close();
				}
				EntityUtils.consume(entity);
				success = true;
			} catch (IOException e) {
				if (--retriesLeft > 0) {
					log.info(e.toString() + ": Sleeping and retrying.");
					try {
						Thread.sleep(retrySleepLength * 1000);
					} catch (InterruptedException e2) {
						log.info("Sleep interrupted: " + e2.toString());
					}
				} else {
					log.error(e.toString()
							+ ": Out of retries trying to get a response from the SEAL server."
							+ "  Giving up and aborting!\n");
					// Terminates the whole JVM, not just this thread.
					System.exit(-1);
				}
			} finally {
				client.getConnectionManager().shutdown();
			}
		}
		t.stop();
	}

	/**
	 * Given a filename, reads that file and returns the set of lines in that file.  Silently trims
	 * leading and trailing whitespace from lines.
	 */
	private static Set<String> readStringListFileIntoSet(String filename) throws FileNotFoundException, IOException {
		BufferedReader br = new BufferedReader(new FileReader(filename));
		// A TreeSet sorts the lines and collapses lines that are equal after trimming.
		Set<String> result = new TreeSet<String>();
		
		String line = br.readLine();
		while(line != null) {
			result.add(line.trim());
			line = br.readLine();
		}
		br.close();
		return result;
	}
}
