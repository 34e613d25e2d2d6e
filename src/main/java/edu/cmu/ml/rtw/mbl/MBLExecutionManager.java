/*
 * Drives the iterative learning run. main loads this class's properties into the static properties
 * field, sets up logging and a default uncaught-exception handler, then builds a manager and calls
 * run. It exits 0 on success, or 2 after logging (and optionally emailing) an exception. run first
 * works out the starting iteration from whether the working KB file exists and from the greatest
 * iteration the KB records for the NELLUpdate or MBL agents, and copies in the initial KB when
 * starting afresh at iteration 1. Each loop pass launches NELLLearn or NELLFeedback through a
 * TinkerToyManager and waits, then launches NELLUpdate and waits, and may then optimize,
 * checkpoint, update the browser results and rotate logs.
 */
package edu.cmu.ml.rtw.mbl;

import com.google.common.collect.Lists;

import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.KbUtility;
import edu.cmu.ml.rtw.tinkertoy.TinkerToyManager;
import edu.cmu.ml.rtw.util.LogAndAbortOnUncaughtException;
import edu.cmu.ml.rtw.util.Pair;
import edu.cmu.ml.rtw.util.Properties;
import edu.cmu.ml.rtw.util.Timer;
import edu.cmu.ml.rtw.util.Utility;
import edu.cmu.ml.rtw.util.files.FileUtility;
import edu.cmu.ml.rtw.util.processexec.QuickProcessExecutor;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;

public class MBLExecutionManager 
{
	/**
	 * These initializers read the static properties field, so main must load properties before any
	 * instance is created; any of them may be null if the key is missing.
	 */
	final String initialKbFilePath = properties.getProperty("initialKbFilePath");
	final String workingKbFilePath = properties.getProperty("workingKbFilePath");
	final String runID = properties.getProperty("runID");


	public MBLExecutionManager() 
	{
		// Construction is refused when conceptifyBeforeRunning is true; with the default false it
		// proceeds.
		if (properties.getPropertyBooleanValue("conceptifyBeforeRunning", false))
				throw new RuntimeException("conceptifyBeforeRunning has been disabled until Cohen2.  You must conceptify by hand and be sure to set categoryInstancePromotionLimit high enough that it will not have any effect");
	}




	/**
	 * Runs from the resolved start through endIteration inclusive, or without end when
	 * endIteration is zero or negative; the do-while means at least one iteration always runs.
	 * Example: no startIteration, KB history 7, endIteration 10 gives passes 8, 9 and 10.
	 */
	public void run() throws Exception
	{               
		Timer t = new Timer();
		// -1 means not specified; it is resolved below from the KB's history or set to 1.
		int iteration = properties.getPropertyIntegerValue("startIteration", -1);
		int endIteration = properties.getPropertyIntegerValue("endIteration", -1);

		boolean startNewKB = false;

		File f = new File(workingKbFilePath);

		// With no working KB, an unspecified start becomes 1 and marks the KB for a fresh copy; an
		// explicit start other than 1 leaves startNewKB false.
		if (!f.exists())
		{
			if (iteration == -1)
			{
				log.info("KB does not exist and no startIteration specified.  Starting at iteration 1");
				iteration = 1;
			}

			if (iteration == 1)
			{
				log.info("KB "+workingKbFilePath+" does not exist");
				startNewKB = true;
			}	
		}

		else
		{
			log.info("Found KB at " + workingKbFilePath);
			// The KB is opened only to read its history and is closed again at the end of this
			// branch, before any component is launched.
			KbManipulation.setDbFilePath(workingKbFilePath,true);
			// A null or negative NELLUpdate record falls back to the MBL record.
			Integer mostRecentIter = KbUtility.getGreatestIterationForAgent("NELLUpdate");
			if (mostRecentIter == null || mostRecentIter < 0)
				// Fall back to MBL's history
				mostRecentIter = KbUtility.getGreatestIterationForAgent("MBL");

			// A null result even after the fallback aborts; -1 is handled below as never having
			// run.
			if (mostRecentIter == null)
				throw new RuntimeException("This KB has a partially-executed Theo commands file in it and I don't know the current iteration is.  Replace working KB with the most recent checkpoint and try again.");

			else if (mostRecentIter != -1)
			{            
				if (iteration == -1)
				{
					// We already have a KB. Automatically increment the previously
					//   executed iteration instead of overwriting the KB.
					iteration = mostRecentIter + 1;
					log.info("Setting starting iteration to " + iteration + " based on the KB's history");
				}
				else
				{
					// Example with history 7: startIteration 5 throws, startIteration 1 rebuilds
					// the KB, and 8 or any higher value continues on the existing KB.
					if (iteration < mostRecentIter + 1)
					{
						if (iteration == 1)
						{
							// Restarting at iteration 1 reinitializes the KB from the initial one.
							startNewKB = true;
						}
						else
						{
							throw new RuntimeException("NELLUpdate (or MBL) was most recently run on " + mostRecentIter +
									".  startIteration value of " + iteration + " is invalid.");
						}
					}
				}
			}
			else
			{
				if (iteration == -1)
				{
					log.info("KB does not indicate that NELLUpdate (or MBL) has ever been run and no startIteration specified. " +
							" Starting at iteration 1.");
					iteration = 1;
				}

				if (iteration == 1)
					startNewKB = true;
			}

			KbManipulation.closeDBs();
		}

		// Only a positive endIteration can be rejected here; zero or negative means no end.
		if (endIteration > 0 && endIteration < iteration)
			throw new RuntimeException("endIteration is less than the starting iteration");

		log.info("");
		log.info("---------------- ITERATION # " + iteration + " ----------------");
		log.info("");


		// The working KB is deleted before initialKbFilePath is checked, so a missing initial path
		// aborts after the delete.
		if (startNewKB)
		{
			t.start();
			log.info("Deleting old KB from: " + workingKbFilePath);
			f = new File(workingKbFilePath);
			if (f.exists())
				f.delete();
			if (initialKbFilePath == null)
				throw new RuntimeException("No initialKbFilePath defined in the MBLExecutionManager properties file");
			log.info("Copying initial KB to working file from: " + initialKbFilePath);
			FileUtility.copyFile(initialKbFilePath, workingKbFilePath);
			t.stop();
			log.info("Initializing the KB took: " + t.getElapsedTimeFracHr());
		}

		// At iteration 1 with conceptifyInitialKB (default true), the first pass skips learn or
		// feedback and runs only NELLUpdate; skipComponents is reset after that pass.
		boolean skipComponents = properties.getPropertyBooleanValue("conceptifyBeforeRunning", false) ||
				(iteration == 1 && properties.getPropertyBooleanValue("conceptifyInitialKB", true));

		// For each interval, 0 disables the action; otherwise it fires on iterations divisible by
		// the value, e.g. 5 fires on 5, 10, 15.
		int optimizeKBInterval = properties.getPropertyIntegerValue("optimizeKBInterval", 0);
		int checkpointKBInterval = properties.getPropertyIntegerValue("checkpointKBInterval", 0);
		int feedbackInterval = properties.getPropertyIntegerValue("feedbackInterval", 0);
		properties.getPropertyIntegerValue("csvInterval", 0);
		boolean rotateLogs = properties.getPropertyBooleanValue("rotateLogs", false);
		// Empty means no browser update; otherwise only "sync" and "async" are accepted, and any
		// other value throws inside the loop.
		String browserUpdate = properties.getProperty("browserUpdate", "");
		String targetEmailAddress = properties.getProperty("targetEmailAddress");

		do
		{
			Timer iterationTimer = new Timer();
			iterationTimer.start();

			// Collecting first makes the used-memory figure closer to live data; both figures are
			// whole MB truncated by integer division.
			System.gc();
			long totalMemory = Runtime.getRuntime().totalMemory() / (1024*1024);
			long usedMemory = totalMemory - (Runtime.getRuntime().freeMemory() / (1024*1024));
			log.info("Start of iteration " + iteration + " (JVM Total:" + totalMemory + "MB, Used:" + usedMemory + "MB)");

			// Example: feedbackInterval 3 makes iterations 3, 6, 9 run NELLFeedback instead of
			// NELLLearn and pass digestIteration to NELLUpdate.
			boolean doFeedback = feedbackInterval > 0 && iteration%feedbackInterval == 0;
			// A new manager per iteration; waiting after each invoke makes learning or feedback
			// finish before NELLUpdate starts, and NELLUpdate finish before the KB steps below.
			TinkerToyManager ttManager = new TinkerToyManager(runID);
			List<Pair<String,List<String>>> dispatchOrder = new ArrayList<Pair<String,List<String>>>();


			if (!skipComponents)
			{
				if (doFeedback)
					ttManager.invokeAsync("NELLFeedback", iteration);
				else
					ttManager.invokeAsync("NELLLearn", iteration);

				ttManager.waitForAll(false);

			}
			else
				log.info("Skipping NELLLearn on iteration " + iteration + " and going directly to " +
						"NELLUpdate in order to populate concepts.");

			skipComponents = false;

			Properties overrides = new Properties();

			if (doFeedback)
			{  
				// Have NELLUpdate digest the candidates from this iteration
				overrides.setProperty("digestIteration", Integer.toString(iteration));
			}

			ttManager.invokeAsync("NELLUpdate", iteration, overrides);
			ttManager.waitForAll(false);


			if (optimizeKBInterval > 0 && iteration%optimizeKBInterval == 0)
			{
				// Optimizing needs write access: an open KB is switched to read-write and back to
				// read-only, otherwise it is opened from the path and closed, leaving the open
				// state as it was.
				boolean wasOpen = KbManipulation.isDbOpen();
				if (wasOpen) KbUtility.setReadWrite();
				else KbManipulation.setDbFilePath(workingKbFilePath, false);
				KbManipulation.optimize();
				if (wasOpen) KbUtility.setReadOnly();
				else KbManipulation.closeDBs();
			}


			if (checkpointKBInterval > 0 && iteration%checkpointKBInterval == 0)
			{
				t.start();
				// Example: runID r1 at iteration 7 gives NELL.r1.007.checkpoint_kb.tch.gz in the
				// working directory, written by gzip through bash redirection.
				String checkpointKBFilename = String.format(
						"NELL.%s.%03d.checkpoint_kb.tch", runID, iteration);
				String dstCheckpointFilename = checkpointKBFilename + ".gz";

				// Checkpointing: gzip the working KB straight into the checkpoint file through the shell
				log.info(iteration + ": Checkpointing KB to " + dstCheckpointFilename);
				QuickProcessExecutor.exec(Lists.newArrayList(
						FileUtility.findBinary("bash"), "-c",
						FileUtility.findBinary("gzip") + " -c " + workingKbFilePath
						+ " > " + dstCheckpointFilename), log);
				log.info("Checkpointing took " + t.getElapsedTimeFracHr());
			}

			if (browserUpdate.equals("sync") || browserUpdate.equals("async"))
			{
				// Example: iteration 15 adds --delold 5; --delold is only added after iteration
				// 10, and output goes to NELL.<runID>.<iter>.UpdateKBBrowser.out.
				String ukkb = "src/scripts/invoke.pl UpdateKBBrowser --iter " + iteration +
						" --resultsdir /nell/results/forbrowser/" + runID;   
				if (iteration > 10) ukkb += " --delold " + (iteration - 10);
				if (targetEmailAddress != null && targetEmailAddress.trim().length() > 0)
					ukkb += " --email " + targetEmailAddress;
				ukkb += " > " + String.format("NELL.%s.%03d.UpdateKBBrowser.out", runID, iteration);
				List<String> command = Arrays.asList(FileUtility.findBinary("bash"), "-c", ukkb);

				// async starts the process without waiting for it; sync blocks and halts the run
				// on a nonzero exit status.
				if (browserUpdate.equals("async"))
				{
					log.info("Asynchronously invoking " + command);
					ProcessBuilder pb = new ProcessBuilder(command);
					pb.start();
				}
				else
				{
					int status = QuickProcessExecutor.exec(command, log);
					if (status != 0) throw new RuntimeException("Halting because '"
							+ command + " exited abnormally with a return value of " + status);
				}
			}
			else if (!browserUpdate.equals(""))
				throw new RuntimeException("Unrecognized value \"" + browserUpdate
						+ "\" for browserUpdate property");
			else
				log.info("Not uploading KB to the web browser because the \"browserUpdate\" setting is empty or unset");

			if (rotateLogs)
			{
				// Each listed log is renamed to NELL.<runID>.<iter>.<name>.log, file appenders are
				// reopened so writing resumes at the old name, and the renamed file is gzipped;
				// any failure is logged and the loop moves on to the next name.
				String[] LOGS = new String[]{"CPL","CMC","SEAL","LatLong","EntityResolver","MBL","PRA","OE"};
				for (String name : LOGS)
				{
					String oldName = name + ".log";
					String newName = String.format("NELL.%s.%03d.%s.log", runID, iteration, name);
					List<String> command = Arrays.asList(FileUtility.findBinary("mv"), oldName, newName);
					int status = QuickProcessExecutor.exec(command, log);
					if (status != 0)
						log.error("Log rotation failed: " + command.toString());
					else
					{
						reopenLogs();
						command = Arrays.asList(FileUtility.findBinary("gzip"), "-f", "--best", newName);
						status = QuickProcessExecutor.exec(command, log);
						if (status != 0)
							log.error("Log compression failed: " + command.toString());
					}
				}
			}

			log.info("Iteration " + iteration + " took " + iterationTimer.getElapsedTimeFracHr());

			// The loop test runs after this increment, so with endIteration 10 the pass for 10 is
			// the last.
			iteration++;
		}
		while (endIteration <= 0 || iteration <= endIteration);
	}





	/**
	 * Reopens this JVM's log files under their names, after one has been moved or deleted.
	 */
	static void reopenLogs()
	{
		// Only the root logger's appenders are visited; activateOptions makes a FileAppender
		// reopen its configured file name.
		for (Enumeration<?> e = Logger.getRootLogger().getAllAppenders(); e.hasMoreElements();)
		{
			Object a = e.nextElement();
			if (a instanceof FileAppender)
				((FileAppender)a).activateOptions();
		}
	}

	public static void main(String[] args) throws Exception
	{
		if (args.length != 0)
		{
			System.out.println("MBLExecutionManager takes no commandline parameters");
			System.exit(1);
		}

		String targetEmailAddress = null;
		try
		{
			// This must run before construction, since the instance field initializers and
			// constructor read the static properties.
			properties = Properties.loadFromClassName(MBLExecutionManager.class.getName());
			targetEmailAddress = properties.getProperty("targetEmailAddress");
			// A run starting at iteration 1 starts MBL.log afresh.
			if (properties.getPropertyIntegerValue("startIteration", -1) == 1)
			{
				File f = new File("MBL.log");
				if (f.exists()) f.delete();
				// Reopened so logging goes to a new MBL.log rather than the deleted file.
				reopenLogs();
			}
			log = Logger.getLogger(MBLExecutionManager.class);
			Thread.setDefaultUncaughtExceptionHandler(
					LogAndAbortOnUncaughtException.getInstance(targetEmailAddress ));
			MBLExecutionManager em = new MBLExecutionManager();
			em.run();
			System.exit(0);
		}
		catch (Exception e)
		{
			// log is still null if loading properties threw, since it is assigned after loading.
			if (log == null) log = Logger.getLogger(MBLExecutionManager.class);
			log.fatal("Uncaught exception", e);
			if (targetEmailAddress != null && targetEmailAddress.trim().length() > 0)
			{
				log.info("Sending email report to: " + targetEmailAddress);
				Utility.send(targetEmailAddress, targetEmailAddress, "Error report", e.getMessage());
			}
			System.exit(2);
		}
	}    





	/**
	 * Static fields set by main: properties before construction, log before run.
	 */
	static Logger log;
	static Properties properties;
}
