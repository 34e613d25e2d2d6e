/*
 * Runs as a TinkerToy that launches the components listed in the components file as one batch
 * named NELLLearn, up to maxConcurrentTinkerToys at once. Properties come from the
 * MBLExecutionManager file with the request's properties on top. When dumpLearnerTCFs is true,
 * DumpTCF then runs on each component's Theo commands output one after another, writing CSV files
 * into a directory per run and per iteration.
 */
package edu.cmu.ml.rtw.mbl;

import com.google.common.collect.Lists;

import edu.cmu.ml.rtw.tinkertoy.TinkerToy;
import edu.cmu.ml.rtw.tinkertoy.TinkerToyInvoker;
import edu.cmu.ml.rtw.tinkertoy.TinkerToyServices;
import edu.cmu.ml.rtw.tinkertoy.TinkerToysInvoker;
import edu.cmu.ml.rtw.util.Properties;
import edu.cmu.ml.rtw.util.files.FileUtility;
import edu.cmu.ml.rtw.util.processexec.QuickProcessExecutor;

import java.io.File;
import java.util.List;

import org.apache.log4j.Logger;

public class NELLLearn implements TinkerToy
{
	private static Logger log = Logger.getLogger(NELLLearn.class);

	public void tinkerToyRun(TinkerToyServices tts) throws Exception
	{
		// The base properties file for several other TinkerToys is from MBLExecutionManager,
		// so load it and the ones specified in our service request on top
		Properties properties = Properties.loadFromClassName("edu.cmu.ml.rtw.mbl.MBLExecutionManager");
		properties.load(tts.getProperties());

		int iteration = tts.getIteration();
		String runID = tts.getRunID();
		String workingKbFilePath = tts.getKBLocation();

		List<String> components = Lists.newArrayList();
		// Lines starting with // are skipped; any other line adds the text before its first ###,
		// so "CPL###x" adds CPL, a line without ### adds the whole line, and a blank line adds an
		// empty name.
		for (String line : FileUtility.readFileIntoList(properties.getProperty("componentsFile")))
		{
			if (line.startsWith("//"))
				continue;
			String[] parts = line.split("###", -1);
			components.add(parts[0]);
		}

		// -1 when unset; passed to the invoker as its concurrency limit.
		int maxConcurrentTinkerToys = properties.getPropertyIntegerValue("maxConcurrentTinkerToys", -1);
		TinkerToysInvoker tti = new TinkerToysInvoker(workingKbFilePath, iteration, runID, maxConcurrentTinkerToys);
		// The returned invokers provide each component's name and commands output file for the
		// dumps below.
		List<TinkerToyInvoker> toys = tti.run(components, "NELLLearn", null);
		if (properties.getPropertyBooleanValue("dumpLearnerTCFs", false)) {
			// Check whether the directory we're writing results to exists, and
			// if not, create it.
			String dstDir = "/nell/results/forbrowser/" + tts.getRunID() + "/tcfs/"
					+ String.format("%03d", tts.getIteration());
			if (dstDir != null) {
				File f = new File(dstDir);
				if (!f.exists()) {
					log.info("Creating results directory \"" + dstDir + "\"");
					f.mkdirs();
				}
			}

			for (TinkerToyInvoker toy : toys) {
				String inFile = toy.getTheoCommandsOutputFile();
				// Example: runID r1, iteration 4 and a component named CPL give prefix
				// <dstDir>/NELL.r1.004 and output <dstDir>/NELL.r1.004.CPL.tcf.csv; the prefix
				// also goes to DumpTCF as --per-pred-prefix.
				String outPrefix = String.format("%s/NELL.%s.%03d",
						dstDir, tts.getRunID(), tts.getIteration());
				String outFile = String.format("%s.%s.tcf.csv",
						outPrefix, toy.getName());
				QuickProcessExecutor qpe = new QuickProcessExecutor(
						Lists.newArrayList(
							"src/scripts/invoke.pl",
							"-Xmx5G",
							"DumpTCF",
							"--per-pred-prefix=" + outPrefix,
							inFile,
							outFile),
						null);
				log.info("Running " + qpe);
				// run blocks, so the dumps run one at a time.
				qpe.run();
			}
		}
	}




	public static void main(String[] args) throws Exception
	{
		// Hands the arguments to the TinkerToy framework and exits 0 once it returns.
		TinkerToyServices.runTinkerToy(new NELLLearn(), args);
		System.exit(0);
	}
}
