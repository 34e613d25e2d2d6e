/*
 * Runs as a TinkerToy on feedback iterations, reading the MBLExecutionManager properties with the
 * request's properties layered on top. If either spreadsheet path is set, OntologyModifierTT runs
 * first with both paths. getFeedback then runs the SQLFeedbackToSS script, which is given the
 * MySQL browser database details and a per-iteration CSV name. If a file name comes back,
 * SpreadsheetEdits runs with it as inputFile. The fields set at the start of tinkerToyRun are read
 * by getFeedback, so that setup must come first.
 */
package edu.cmu.ml.rtw.mbl;

import com.google.common.collect.Lists;

import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.tinkertoy.TinkerToy;
import edu.cmu.ml.rtw.tinkertoy.TinkerToyServices;
import edu.cmu.ml.rtw.tinkertoy.TinkerToysInvoker;
import edu.cmu.ml.rtw.util.Properties;
import edu.cmu.ml.rtw.util.processexec.QuickProcessExecutor;

import java.util.List;

import org.apache.log4j.Logger;

public class NELLFeedback implements TinkerToy
{
	private static final Logger log = Logger.getLogger(NELLFeedback.class);

	protected Properties properties;
	protected Integer iteration;
	protected String runID;
	protected String kbLocation;


	/**
	 * run blocks until the command finishes; the class log records the command, while the logger
	 * argument goes to the executor.
	 */
	protected void exec(List<String> command, Logger logger)
	{
		QuickProcessExecutor qpe = new QuickProcessExecutor(command, logger);
		log.info("Running " + qpe);
		qpe.run();
	}


	/**
	 * Returns null when host, user, password or database is empty; otherwise returns the file name
	 * the script was told to write, e.g. NELL.r1.006.SSFeedback.csv for runID r1 at iteration 6.
	 */
	protected String getFeedback(String mysqlHost, String mysqlUser, String mysqlPassword, String mysqlDB, String browserID)
	{
		if (mysqlHost.equals("") || mysqlUser.equals("") || mysqlPassword.equals("") || mysqlDB.equals(""))
		{
			log.error("Error: incomplete MySQL information.  Not downloading feedback from the KB browser.");
			return null;
		}

		String feedbackFile = String.format("NELL.%s.%03d.SSFeedback.csv", runID, iteration);
		// Heap for the script's JVM, 500M unless SQLFeedbackToSS.heap is set.
		String heapsize = properties.getProperty("SQLFeedbackToSS.heap", "500M");

		exec(Lists.newArrayList("src/scripts/invoke.pl", "-Xmx"+heapsize, "SQLFeedbackToSS", 
				"-h", mysqlHost, "-u", mysqlUser, "-p", mysqlPassword, "-d", mysqlDB, "-b", browserID, feedbackFile), null);

		return feedbackFile;
	}


	public void tinkerToyRun(TinkerToyServices tts) throws Exception
	{
		// TT setup
		properties = Properties.loadFromClassName("edu.cmu.ml.rtw.mbl.MBLExecutionManager");
		// Request properties are loaded over the base file, so they take precedence.
		properties.load(tts.getProperties());
		iteration = tts.getIteration();
		runID = tts.getRunID();
		kbLocation = tts.getKBLocation();			
		// Closes any KB handle in this process before the child TinkerToys run on the KB.
		KbManipulation.closeDBs();

		// Get the location of the spreadsheets to run at this iteration
		String categorySpreadsheet = properties.getProperty("categorySpreadsheet", null);
		String relationSpreadsheet = properties.getProperty("relationSpreadsheet", null);	

		String mysqlHost = properties.getProperty("mysqlHost", "");
		String mysqlUser = properties.getProperty("mysqlUser", "");
		String mysqlPassword = properties.getProperty("mysqlPassword", "");
		String mysqlDB = properties.getProperty("mysqlDB", "");
		String browserID = properties.getProperty("browserID", "");
		// browserID falls back to runID from the properties, and the run aborts if both are empty.
		if (browserID.equals("")) browserID = properties.getProperty("runID", "");
		if (browserID.equals("")) throw new RuntimeException("Unable to obtain browserID");

		// The last argument is the slot NELLLearn fills with maxConcurrentTinkerToys; here it is
		// 1.
		TinkerToysInvoker tti = new TinkerToysInvoker(kbLocation, iteration, runID, 1);
		Properties overrides = new Properties();

		if (categorySpreadsheet != null || relationSpreadsheet != null)
		{
			// Update the ontology from the spreadsheets and write it into the KB
			overrides.clear();
			overrides.setProperty("categorySpreadsheet", categorySpreadsheet);
			overrides.setProperty("relationSpreadsheet", relationSpreadsheet);
			tti.run("OntologyModifierTT", overrides);
		}

		String feedbackFile = getFeedback(mysqlHost, mysqlUser, mysqlPassword, mysqlDB, browserID);
		if (feedbackFile != null)
		{
			// Clearing drops the spreadsheet settings so they are not passed on to
			// SpreadsheetEdits.
			overrides.clear();
			overrides.setProperty("inputFile", feedbackFile);
			tti.run("SpreadsheetEdits", overrides);
		}
	}




	public static void main(String[] args) throws Exception
	{
		TinkerToyServices.runTinkerToy(new NELLFeedback(), args);
		System.exit(0);
	}
}
