/*
 * Runs the knowledge-base browser update script as a TinkerToy step. It reads the execution
 * manager's properties and builds a bash command line from the KB location, run ID and iteration.
 * It then executes the command and fails the run on a nonzero exit. Optional flags are added only
 * on iterations that are multiples of their configured intervals.
 */
package edu.cmu.ml.rtw.mbl;

import edu.cmu.ml.rtw.tinkertoy.TinkerToy;
import edu.cmu.ml.rtw.tinkertoy.TinkerToyServices;
import edu.cmu.ml.rtw.util.Properties;
import edu.cmu.ml.rtw.util.files.FileUtility;
import edu.cmu.ml.rtw.util.processexec.QuickProcessExecutor;

import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

public class UpdateKBBrowserTT implements TinkerToy {
	
	private static final Logger log = Logger.getLogger(UpdateKBBrowserTT.class);
	
	public UpdateKBBrowserTT() {
	}

	public void tinkerToyRun(TinkerToyServices tts) throws Exception {
		Properties properties = Properties.loadFromClassName(MBLExecutionManager.class.getName());
		int optimizeKBInterval = properties.getPropertyIntegerValue("optimizeKBInterval", 0);
		int checkpointKBInterval = properties.getPropertyIntegerValue("checkpointKBInterval", 0);
		int feedbackInterval = properties.getPropertyIntegerValue("feedbackInterval", 0);
		int csvInterval = properties.getPropertyIntegerValue("csvInterval", 0);
		int cesvInterval = properties.getPropertyIntegerValue("cesvInterval", 0);
		boolean rotateLogs = properties.getPropertyBooleanValue("rotateLogs", false);
		String browserUpdate = properties.getProperty("browserUpdate", "");
		String targetEmailAddress = properties.getProperty("targetEmailAddress");
		String ukkb = "src/scripts/invoke.pl UpdateKBBrowser -a "+tts.getKBLocation()+" --resultsdir /nell/results/forbrowser/"+tts.getRunID()+" --heatmaps --feedbacks --noupload";
		// An interval of 0, the default, turns the flag off. For example, csvInterval 5 adds
		// --csvs at iterations 0, 5 and 10.
		if(csvInterval>0 && tts.getIteration()%csvInterval==0)
			ukkb += " --csvs";
		if(cesvInterval>0 && tts.getIteration()%cesvInterval==0)
			ukkb += " --cesvs";
		if(targetEmailAddress!=null && targetEmailAddress.trim().length()>0)
			ukkb += " --email "+targetEmailAddress;
		// The whole string goes to bash -c, so the shell parses it, including any spaces inside
		// property values.
		List<String> command = Arrays.asList(
				FileUtility.findBinary("bash"), "-c",
				ukkb);
		int status = QuickProcessExecutor.exec(command, log);
		if (status != 0) throw new RuntimeException("Halting because '"+command
				+" exited abnormally with a return value of "+status);
	}
	
	/**
	 * Runs the step through TinkerToyServices with the command-line arguments, then exits with
	 * status 0 once it returns normally.
	 */
	public static void main(String[] args) throws Exception {
		TinkerToyServices.runTinkerToy(new UpdateKBBrowserTT(), args);
		System.exit(0);
	}
}
