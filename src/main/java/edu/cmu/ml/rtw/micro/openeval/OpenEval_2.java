/*
 * Queries a remote OpenEval web service for a probability and an evidence count for each
 * predicate/instance pair, using one thread per pair. run() builds the query URL from the static
 * searchUrl loaded when the class initializes, fetches the reply through HTTPRequest and parses
 * two fields into prob and noEvi. queryOpenEvalInParallel starts every thread first, then joins
 * each one in input order before reading its fields. main reads tab-separated pairs from stdin,
 * sends them in batches of 16 and prints each pair with its result.
 */
package edu.cmu.ml.rtw.micro.openeval;

import edu.cmu.ml.rtw.util.Pair;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;

public class OpenEval_2 implements Runnable {
	String predName;
	String inst;
	String username;
	/**
	 * prob and noEvi stay null until run() parses them, and they are read only after the owning
	 * thread is joined.
	 */
	Double prob;
	Integer noEvi;

	/** The service's search URL, from the OpenEval_2.properties settings beside this class. */
	static String searchUrl;
	static {
		// If the resource is missing, load fails, and the wrapped RuntimeException aborts
		// initialization of the class.
		java.util.Properties settings = new java.util.Properties();
		try { settings.load(OpenEval_2.class.getResourceAsStream("OpenEval_2.properties")); }
		catch (Exception e) { throw new RuntimeException(e); }
		searchUrl = settings.getProperty("searchUrl");
	}
	
	public OpenEval_2(String username, String predName, String inst) {
		this.predName = predName;
		this.username=username;
		this.inst=inst;
	}

	public void run() {
		try {
			System.err.println("- Querying OpenEval for: <" + predName + " , " + inst + ">");
			// URLEncoder turns spaces into "+", which is rewritten to %20, so "New York" becomes
			// "New%20York"; predName and username go into the URL unencoded.
			inst = URLEncoder.encode(inst, "UTF-8").replaceAll("\\+", "%20");
			String queryUrl = searchUrl + "?noSearchPages=10&function=Test&pass=YOUR_PASSWORD&searchEngine=Google2&testingMethod=BernoulliStatic&app=OpenEval&username="
					+ username + "&predName=" + predName + "&instName=" + inst;
			String retStr = HTTPRequest.getUrl(queryUrl);
			// The reply is split on "</br>"; the text after the first colon of the third segment
			// is the probability and that of the fourth is the evidence count.
			Double prob = Double.parseDouble(retStr.split("</br>")[2].split(":")[1].trim());
			noEvi=Integer.parseInt(retStr.split("</br>")[3].split(":")[1].trim());
			if (Double.isNaN(prob))
				this.prob = 0.0;
			else
				this.prob = prob;
		} catch (Exception e) {
			// Failures are only printed, so any field not yet set stays null and that null ends up
			// in the result pair.
			e.printStackTrace();
		}
	}

	// Query OpenEval in parallel
	public static ArrayList<Pair<Double, Integer>> queryOpenEvalInParallel(ArrayList<Pair<String, String>> allInstances,
			String username) throws Throwable {
		ArrayList<Pair<Double, Integer>> res = new ArrayList<Pair<Double, Integer>>();

		ArrayList<OpenEval_2> allObjs = new ArrayList<OpenEval_2>();
		ArrayList<Thread> allThreads = new ArrayList<Thread>();

		for (Pair<String, String> p : allInstances) {
			OpenEval_2 OEObj = new OpenEval_2(username, p.getFirst(), p.getSecond());
			Thread OETr = new Thread(OEObj);

			allObjs.add(OEObj);
			allThreads.add(OETr);
			OETr.start();
		}

		// Joining before reading makes each thread's field writes visible here, and the results
		// keep the order of allInstances.
		for (int i = 0; i < allObjs.size(); i++) {

			allThreads.get(i).join();
			res.add(new Pair<Double, Integer>(allObjs.get(i).prob, allObjs.get(i).noEvi));
		}

		return res;
	}

	// Reads tab-separated predicate/instance pairs from stdin and queries them in batches of 16
	public static void main(String argv[]) throws Throwable {
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line = "";

		ArrayList<Pair<String, String>> allInstances = new ArrayList<Pair<String, String>>();

		// After end of input the loop runs once more while a partial batch remains; once it is
		// flushed, readLine returns null again on an empty list and the loop ends.
		while ((line = in.readLine()) != null || !allInstances.isEmpty()) {
			if (line != null) {
				String parts[] = line.split("\\t");
				// Each line needs a tab, or parts[1] throws and ends main; columns after the
				// second are ignored.
				allInstances.add(new Pair<String, String>(parts[0], parts[1]));
			}

			// At the end of input the last, smaller batch goes out too.
			if (allInstances.size() == 16 || line == null) {
				ArrayList<Pair<Double, Integer>> res = queryOpenEvalInParallel(allInstances, "demo_user");

				for (int i = 0; i < allInstances.size(); i++) {
					Pair<String, String> inst = allInstances.get(i);
					System.out.println(inst + "\t" + res.get(i));
				}

				// A fresh list starts the next batch, so an exact multiple of 16 leaves nothing to
				// flush at end of input.
				allInstances = new ArrayList<Pair<String, String>>();
			}
		}

	}

}
