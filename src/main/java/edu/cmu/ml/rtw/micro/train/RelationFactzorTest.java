/*
 * Runs the relation fact-extraction job locally in its "contexts" and "mentions" modes against a
 * small test corpus. Each run method sets the base class's expectedFile and output before
 * launching, and returns the job's exit code for checkTestOutput. runContexts also records where
 * the instance-count file is written and where its gold copy lives, and copies the new file next
 * to the gold file with a ".new" suffix. runMentions first places a prepared contexts file where
 * the mentions mode looks for its input, so it does not depend on runContexts.
 */
package edu.cmu.ml.rtw.micro.train;

import edu.cmu.ml.rtw.micro.patternbased.train.RelationFactzor;
import edu.cmu.ml.rtw.micro.util.ExperimentDescriptions;
import edu.cmu.ml.rtw.micro.util.Experiments;
import edu.cmu.ml.rtw.util.files.FileUtility;

import java.io.File;

import org.junit.Test;

public class RelationFactzorTest extends MicroNellTestBase {

	/**
	 * Set only by runContexts and null until then; UpdateTestData reads instsExpFile to find the
	 * instance-count gold file.
	 */
	String instsOutputFile;
	String instsExpFile;

	@Test
	public void testFindContexts() throws Exception {
		// runContexts is evaluated first as the argument, which fills both paths before
		// checkOutput reads them.
		checkTestOutput(runContexts());
		checkOutput(instsOutputFile, instsExpFile);
	}

	public int runContexts() throws Exception {
		initProps("rel");
		p.setProperty("training.hdfsCorpusDir", getFilePath("corpus.test.txt"));

		setUpNellDir("training.factzor.contexts.requiredFiles");

		expectedFile = getFilePath("rel-contexts.raw.txt");
		Experiments.Phase phase = Experiments.Phase.FACTZOR_CTX;
		String desc = ExperimentDescriptions.getDesc(phase, p);
		// Hadoop names reducer output part-r-00000; the description string makes the directory
		// match the current properties.
		output = hdfsNellDir + "/rel-contexts/" + desc + "/part-r-00000";
		int res = launchLocalJob(
			new RelationFactzor(),
			new String[]{ workingDir + "/conf.properties", "contexts" });

		instsOutputFile = localNellDir + "/rel-instances.occ.cnts.txt";
		instsExpFile = getFilePath("rel-instances.occ.cnts.txt");
		// The ".new" copy sits beside the gold file, so UpdateTestData can show it and offer to
		// promote it.
		FileUtility.copyFile(instsOutputFile, instsExpFile + ".new");

		return res;
	}

	@Test
	public void testFindMentions() throws Exception {
		checkTestOutput(runMentions());
	}

	public int runMentions() throws Exception {
		initProps("rel");
		p.setProperty("training.hdfsCorpusDir", getFilePath("corpus.test.txt"));
		// "preprocess" the context pairs by assigning them to a single bin
		p.setProperty("training.factzor.mentions.numOutputBins", "1");
		setUpNellDir("training.factzor.mentions.requiredFiles");

		expectedFile = getFilePath("rel-mentions.txt");

		// The directory is named after the FACTZOR_FIL description, which is where the mentions
		// mode expects its filtered contexts.
		String ctxDesc = ExperimentDescriptions.getDesc(Experiments.Phase.FACTZOR_FIL, p);
		String testInput = "rel-contexts.txt";
		String hdfsInputLoc = "rel-contexts/" + ctxDesc;
		// mkdirs must run before the copy, because the copy target directory may not exist.
		new File(hdfsNellDir + "/" + hdfsInputLoc).mkdirs();
		FileUtility.copyFile(getFilePath(testInput), hdfsNellDir + "/" + hdfsInputLoc + "/" + testInput);

		Experiments.Phase phase = Experiments.Phase.FACTZOR_MEN;
		String desc = ExperimentDescriptions.getDesc(phase, p);
		// part-m-00000 is a map-only output file, unlike the reducer file in runContexts.
		output = hdfsNellDir + "/rel-mentions/" + desc + "/part-m-00000";
		return launchLocalJob(
			new RelationFactzor(),
			new String[]{ workingDir + "/conf.properties", "mentions" });
	}

}
