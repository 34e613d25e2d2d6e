/*
 * Interactive console tool that reruns pipeline test stages and lets the user promote each stage's
 * output to the gold file. It reads from standard input a prefix ("cat" or "rel") and then a phase
 * number or range. It deletes old ".new" files in the working directory, then runs each selected
 * phase's test in order. A nonzero exit code ends the tool through Experiments.exitMsg. Otherwise
 * verifyOutput prints the result and asks whether to keep it. One shared reader serves every
 * prompt, so the answers must come in the order the prompts appear.
 */
package edu.cmu.ml.rtw.micro.train;

import edu.cmu.ml.rtw.micro.util.Experiments;
import edu.cmu.ml.rtw.util.files.FileUtility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.InputStreamReader;

public class UpdateTestData {
	
	/**
	 * Prints the file, then copies it over goldFile only when the answer is exactly "y",
	 * untrimmed, so " y" does not count. The second prompt ends the process with status 1 only on
	 * exactly "n"; any other answer continues to the next phase.
	 */
	static void verifyOutput(String outputFile, String goldFile, BufferedReader in) throws Exception {
		System.out.println("Here's the output: ");
		System.out.println("=============================================================");
		for (String line : FileUtility.readFileIntoList(outputFile))
			System.out.println(line);
		System.out.println("=============================================================");
		System.out.println("Make it the gold standard? (y | n) ");
		String ans = in.readLine();
		if (ans.equals("y"))
			FileUtility.copyFile(outputFile, goldFile);

		System.out.println("Wait for workspace to Refresh... continue? (y | n) ");
		ans = in.readLine();
		if (ans.equals("n"))
			System.exit(1);
	}

  public static void main(String[] args) throws Exception {
  	System.out.println("Which test data would you like to update? (cat | rel):");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		// Any prefix other than "cat" selects the relation test, so "Cat" or a typo quietly runs
		// the "rel" stages.
		String prefix = in.readLine().trim();
		FactzorTest ft = new FactzorTest();
		RelationFactzorTest rft = new RelationFactzorTest();
		MicroNellTestBase mntb = prefix.equals("cat") ? ft : rft;
		// The working directory is the parent of the prefix's configsToRun file as located by
		// getFilePath; the ".new" files are deleted from there.
		File workingDir = new File(new File(mntb.getFilePath(
			prefix + ".configsToRun")).getParent());

		FilenameFilter filter = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(".new");
			}
		};

		System.out.println("Which phase(s) would you like to update? (\"1\" or \"1-5\"):");
		System.out.println("1.  FACTZOR_CTX");
		System.out.println("2.  FILTER");
		System.out.println("3.  FACTZOR_MEN");
		System.out.println("4.  FEATS");
		System.out.println("5.  LABEL");
		System.out.println("6.  COUNT");
		System.out.println("7.  SCREEN");
		System.out.println("8.  MODELS");
		System.out.println("9.  TUNE");
		System.out.println("10. EVAL");
		String phases = in.readLine().trim();
		// For "3-5", indexOf gives 1, so beg=3 and end=5; for "4", the else branch sets beg=end=4.
		int beg = 1; int end = 1;
		int ind = phases.indexOf("-");
		if (ind > 0) {
			beg = Integer.parseInt(phases.substring(0, ind));
			end = Integer.parseInt(phases.substring(ind+1));
		} else {
			beg = Integer.parseInt(phases);
			end = beg;
		}

		// Clear previous test runs
		for (File f : workingDir.listFiles(filter))
			f.delete();
		// Stays -1 if no phase runs; each phase overwrites it with its own exit code before
		// checking it.
		int res = -1;

		// Contexts run only when the range starts at 1, as in "1" or "1-10"; a range such as "2-5"
		// skips it.
		if (beg == 1) {
			System.out.println("________________________________________________________________________");
			System.out.println();
			System.out.println("Learning Contexts");
			System.out.println("________________________________________________________________________");
			if (prefix.equals("cat")) {
				res = ft.runContexts();
				if (res != 0) Experiments.exitMsg("learning contexts");
				// The output path is the expected file plus ".new". The gold path swaps
				// build/classes for test/java, so the accepted result lands in the source tree
				// rather than the build copy.
				verifyOutput(ft.expectedFile + ".new", ft.expectedFile.replace(
					"build/classes", "test/java"), in);
				// Contexts produce a second file, the instance counts, which gets its own pair of
				// prompts.
				verifyOutput(ft.instsExpFile + ".new", ft.instsExpFile.replace(
					"build/classes", "test/java"), in);
			}
			else {
				res = rft.runContexts();
				if (res != 0) Experiments.exitMsg("learning contexts");
				verifyOutput(rft.expectedFile + ".new", rft.expectedFile.replace(
					"build/classes", "test/java"), in);
				verifyOutput(rft.instsExpFile + ".new", rft.instsExpFile.replace(
					"build/classes", "test/java"), in);
			}
		}

		// Middle phases run when the range covers their number; for "3-5" only phases 3, 4 and 5
		// pass these checks.
		if (beg <= 2 && end >= 2) {
			System.out.println("________________________________________________________________________");
			System.out.println();
			System.out.println("Filtering Contexts");
			System.out.println("________________________________________________________________________");
			ContextFilterTest cft = new ContextFilterTest(prefix);
			res = cft.run();
			if (res != 0) Experiments.exitMsg("filtering contexts");
			verifyOutput(cft.expectedFile + ".new", cft.expectedFile.replace(
				"build/classes", "test/java"), in);
		}

		if (beg <= 3 && end >= 3) {
			System.out.println("________________________________________________________________________");
			System.out.println();
			System.out.println("Gathering Mentions");
			System.out.println("________________________________________________________________________");
			if (prefix.equals("cat")) {
				res = ft.runMentions();
				if (res != 0) Experiments.exitMsg("gathering mentions");
				verifyOutput(ft.expectedFile + ".new", ft.expectedFile.replace(
					"build/classes", "test/java"), in);
			}
			else {
				res = rft.runMentions();
				if (res != 0) Experiments.exitMsg("gathering mentions");
				verifyOutput(rft.expectedFile + ".new", rft.expectedFile.replace(
					"build/classes", "test/java"), in);
			}
		}

		if (beg <= 4 && end >= 4) {
			System.out.println("________________________________________________________________________");
			System.out.println();
			System.out.println("Extracting Features");
			System.out.println("________________________________________________________________________");
			FeatureExtractorTest fet = new FeatureExtractorTest(prefix);
			res = fet.run();
			if (res != 0) Experiments.exitMsg("extracting features");
			verifyOutput(fet.expectedFile + ".new", fet.expectedFile.replace(
				"build/classes", "test/java"), in);
		}

		if (beg <= 5 && end >= 5) {
			System.out.println("________________________________________________________________________");
			System.out.println();
			System.out.println("Labeling Examples");
			System.out.println("________________________________________________________________________");
			ExampleLabelerTest elt = new ExampleLabelerTest(prefix);
			// Labeling is skipped entirely, with no prompts, when the test's properties set the
			// tasks to "NONE".
			if (!elt.p.get("training.example-labeler.tasks").equals("NONE")) {
				res = elt.run();
				if (res != 0) Experiments.exitMsg("labeling examples");
				verifyOutput(elt.expectedFile + ".new", elt.expectedFile.replace(
					"build/classes", "test/java"), in);
			}
		}

		if (beg <= 6 && end >= 6) {
			System.out.println("________________________________________________________________________");
			System.out.println();
			System.out.println("Counting Labels");
			System.out.println("________________________________________________________________________");
			LabelCounterTest lct = new LabelCounterTest(prefix);
			res = lct.run();
			if (res != 0) Experiments.exitMsg("counting labels");
			verifyOutput(lct.expectedFile + ".new", lct.expectedFile.replace(
				"build/classes", "test/java"), in);
		}

		if (beg <= 7 && end >= 7) {
			System.out.println("________________________________________________________________________");
			System.out.println();
			System.out.println("Screening Features");
			System.out.println("________________________________________________________________________");
			FeatureScreenerTest fst = new FeatureScreenerTest(prefix);
			res = fst.run();
			if (res != 0) Experiments.exitMsg("screening features");
			verifyOutput(fst.expectedFile + ".new", fst.expectedFile.replace(
				"build/classes", "test/java"), in);
		}

		if (beg <= 8 && end >= 8) {
			System.out.println("________________________________________________________________________");
			System.out.println();
			System.out.println("Training Models");
			System.out.println("________________________________________________________________________");
			PerceptronTrainerTest ptt = new PerceptronTrainerTest(prefix);
			res = ptt.run();
			if (res != 0) Experiments.exitMsg("training models");
			verifyOutput(ptt.expectedFile + ".new", ptt.expectedFile.replace(
				"build/classes", "test/java"), in);
		}

		if (beg <= 9 && end >= 9) {
			System.out.println("________________________________________________________________________");
			System.out.println();
			System.out.println("Tuning Thresholds");
			System.out.println("________________________________________________________________________");
			PerceptronThresholdTunerTest pttt = new PerceptronThresholdTunerTest(prefix);
			res = pttt.run();
			if (res != 0) Experiments.exitMsg("tuning thresholds");
			verifyOutput(pttt.expectedFile + ".new", pttt.expectedFile.replace(
				"build/classes", "test/java"), in);
		}

		// Evaluation is tested by end alone, so both "10" and "1-10" reach it.
		if (end == 10) {
			System.out.println("________________________________________________________________________");
			System.out.println();
			System.out.println("Evaluating Models");
			System.out.println("________________________________________________________________________");
			EvaluatorTest et = new EvaluatorTest(prefix);
			res = et.run();
			if (res != 0) Experiments.exitMsg("evaluating models");
			verifyOutput(et.expectedFile + ".new", et.expectedFile.replace(
				"build/classes", "test/java"), in);
		}

		System.out.println("Finished.");
  }

}
