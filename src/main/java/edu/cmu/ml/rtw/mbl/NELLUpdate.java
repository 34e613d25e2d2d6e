package edu.cmu.ml.rtw.mbl;

import com.google.common.collect.Lists;

import edu.cmu.ml.rtw.tinkertoy.TinkerToy;
import edu.cmu.ml.rtw.tinkertoy.TinkerToyInvoker;
import edu.cmu.ml.rtw.tinkertoy.TinkerToyServices;
import edu.cmu.ml.rtw.tinkertoy.TinkerToysInvoker;
import edu.cmu.ml.rtw.util.Pair;
import edu.cmu.ml.rtw.util.Properties;
import edu.cmu.ml.rtw.util.processexec.QuickProcessExecutor;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Runs the update TinkerToys in batches defined by the components.* properties, in key order.
 */
public class NELLUpdate implements TinkerToy
{
	private static final Logger log = Logger.getLogger(NELLUpdate.class);

	protected String workingKbFilePath;
	protected List<Pair<String,List<String>>> ttOrder;

	/**
	 * Each components.<key> becomes a batch named "NELLUpdate"+key. Keys sort as strings, so "10"
	 * runs before "2". A key holding a dot is rejected, and the method returns false when none
	 * exist.
	 */
	protected boolean setTinkerToyOrder(Properties properties)
	{
		ttOrder = null;
		Properties components = properties.filterProperties("components.", true);
		List<String> keys = Lists.newArrayList(components.keySet());
		if (keys.size() == 0)
			return false;

		Collections.sort(keys);
		ttOrder = new ArrayList<Pair<String,List<String>>>(keys.size());
		for (String key : keys)
		{
			if (key.contains("."))
				throw new RuntimeException("Third-level subparameter components." + key + " from the properties is illegal");

			ttOrder.add(new Pair<String,List<String>>("NELLUpdate" + key, Lists.newArrayList(components.getPropertyValueArray(key))));
		}
		return true;
	}


	/**
	 * Runs one batch. The digest overrides apply only when the batch names exactly "MBL" and
	 * digestIteration is zero or more, and they then apply to every toy in that batch.
	 */
	protected void runTinkerToys(List<String> names, String batchName, int iteration, String runID, Properties properties)
	{
		int maxConcurrentTinkerToys = properties.getPropertyIntegerValue("maxConcurrentTinkerToys", -1);

		// When running MBL, we may want to run it in "digestion" mode, with promotion limits
		// raised above those specified in the properties
		Properties overrides = null;
		if (names.contains("MBL"))
		{
			Integer digestIteration = properties.getPropertyIntegerValue("digestIteration", -1);
			if (digestIteration >= 0)
			{
				overrides = new Properties();
				// Use the digestIteration as the minimum candidate iteration
				overrides.setProperty("minimumCandidateIteration", digestIteration.toString());
				// 100000 lifts the promotion limits far above normal so the iteration's candidates
				// can all be promoted.
				overrides.setProperty("categoryInstancePromotionLimit", "100000");
				overrides.setProperty("relationInstancePromotionLimit", "100000");
			}
		}

		TinkerToysInvoker tti = new TinkerToysInvoker(workingKbFilePath, iteration, runID, maxConcurrentTinkerToys);
		List<TinkerToyInvoker> toys = tti.run(names, batchName, overrides);

		// For those TinkerToys that we want to generate TCFs for (currently just MBL),
		// do so and place the associated files in TCF directory.
		if (properties.getPropertyBooleanValue("dumpLearnerTCFs", false)) {
			// Check whether the directory we're writing TCF results to exists, and
			// if not, create it.
			String dstDir = "/nell/results/forbrowser/" + runID + "/tcfs/"
					+ String.format("%03d", iteration);
			if (dstDir != null) {
				File f = new File(dstDir);
				if (!f.exists()) {
					log.info("Creating results directory \"" + dstDir + "\"");
					f.mkdirs();
				}
			}

			for (TinkerToyInvoker toy : toys) {
				// This is a substring match, so any toy whose name contains "MBL" is dumped.
				if (!toy.getName().contains("MBL"))
					continue;

				String inFile = toy.getTheoCommandsOutputFile();
				String outFile = String.format("%s/NELL.%s.%03d.%s.tcf.csv",
						dstDir, runID, iteration, toy.getName());
				QuickProcessExecutor qpe = new QuickProcessExecutor(
						Lists.newArrayList(
							"src/scripts/invoke.pl",
							"-Xmx5G",
							"DumpTCF",
							inFile,
							outFile),
						null);

				log.info("Running " + qpe);
				qpe.run();
			}
		}
	}


	public void tinkerToyRun(TinkerToyServices tts) throws Exception
	{
		// The base properties file for several other TinkerToys is from MBLExecutionManager,
		// so load it and the ones specified in our service request on top
		Properties properties = Properties.loadFromClassName("edu.cmu.ml.rtw.mbl.MBLExecutionManager");
		properties.load(tts.getProperties());
		if (!setTinkerToyOrder(properties))
			throw new RuntimeException("No tinker toy order set in properties file.");

		int iteration = tts.getIteration();
		String runID = tts.getRunID();
		workingKbFilePath = tts.getKBLocation();

		// Batches run one after another in sorted key order. Each batch finishes before the next
		// starts.
		for (Pair<String,List<String>> toys : ttOrder)
			runTinkerToys(toys.getRight(), toys.getLeft(), iteration, runID, properties);
	}




	public static void main(String[] args) throws Exception
	{
		TinkerToyServices.runTinkerToy(new NELLUpdate(), args);
		System.exit(0);
	}
}
