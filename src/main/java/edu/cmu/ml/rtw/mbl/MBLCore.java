/*
 * Runs one integration pass for the current iteration. It loads the MBLExecutionManager settings,
 * then loads the service properties into the same object. It builds the integrator named by the
 * "integrator" property and has it write Theo commands to the service's output stream. It logs JVM
 * memory and elapsed time before and after.
 */
package edu.cmu.ml.rtw.mbl;

import edu.cmu.ml.rtw.tinkertoy.TinkerToy;
import edu.cmu.ml.rtw.tinkertoy.TinkerToyServices;
import edu.cmu.ml.rtw.util.Properties;
import edu.cmu.ml.rtw.util.Timer;

import org.apache.log4j.Logger;

/**
 * This component integrates the outputs of the different components using the
 * configured integrator.
 */
public class MBLCore implements TinkerToy {

	/**
	 * The logger uses the MBLExecutionManager category, not this class's name.
	 */
	private static Logger log = Logger.getLogger("edu.cmu.ml.rtw.mbl.MBLExecutionManager");

	public void tinkerToyRun(TinkerToyServices tts) throws Exception {
		int iteration = tts.getIteration();
		Timer t = new Timer();

		System.gc();
		long totalMemory = Runtime.getRuntime().totalMemory() / 1048576;
		// Both figures are in MB; freeMemory is converted before it is subtracted from the total.
		long usedMemory = totalMemory - Runtime.getRuntime().freeMemory() / 1048576;
		log.info("Start of MBLCore for iteration " +iteration+  " (JVM Total:" 
			+totalMemory+ "MB, Used:" +usedMemory+ "MB)");

		t.start();

		Properties mblProp =
			Properties.loadFromClassName("edu.cmu.ml.rtw.mbl.MBLExecutionManager");
		mblProp.load(tts.getProperties());		

		String integratorName = mblProp.getProperty("integrator");
		Integrator integrator;
		// Only the full class name of ErrorBasedIntegrator is accepted; any other name stops the
		// run with a RuntimeException.
		if (integratorName.equals(
			"edu.cmu.ml.rtw.mbl.ErrorBasedIntegrator")) 
		{
			integrator = new ErrorBasedIntegrator(mblProp);
		} else {
			throw new RuntimeException(
				"Unrecognized integrator \"" + integratorName + "\"");
		}

		log.info(iteration+ ": Integrating component outputs...");
		integrator.integrate(tts.getTheoCommandOutputStream(), iteration, tts.getDateString());
		System.gc();
		totalMemory = Runtime.getRuntime().totalMemory() / 1048576;
		usedMemory = totalMemory - Runtime.getRuntime().freeMemory() / 1048576;
		log.info(iteration + ": Done integrating (" +t.getElapsedTimeFracHr()+ " total). (JVM Total:" 
			+totalMemory+ "MB, Used:" +usedMemory+ "MB)");
	}

	public String getName() {
		return "MBL";
	}

	public static void main(String[] args) throws Exception {
    TinkerToyServices.runTinkerToy(new MBLCore(), args);
    System.exit(0);
	}
}
