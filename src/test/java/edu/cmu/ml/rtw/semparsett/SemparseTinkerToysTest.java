/*
 * Runs the semparse pipeline in a copy of the run folder. The test first builds the initial KB and
 * runs one MBLExecutionManager iteration through src/scripts/invoke.pl. It then trains a syntactic
 * CCG parser and a supertagger on the CCGbank data, and runs SemparseTrainerTinkerToy and then
 * SemparseTinkerToy, each in its own JVM. The pass condition is that the final tcf proposes the
 * team of a sentence's athlete.
 */
package edu.cmu.ml.rtw.semparsett;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jayantkrish.jklol.ccg.cli.TrainCcg;
import com.jayantkrish.jklol.ccg.supertag.FrequencySupertagger;

import edu.cmu.ml.rtw.users.UsersJobs;
import edu.cmu.ml.rtw.util.files.FileUtility;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SemparseTinkerToysTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Runs an external command in dir, sends its combined output to out.txt, and returns its exit
   * code.
   */
  private static int run(File dir, String... command) throws Exception {
    return new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
        .redirectOutput(new File(dir, "out.txt")).start().waitFor();
  }

  /**
   * Runs the main class in a separate JVM with dir as its working directory and returns its
   * output.
   */
  private static String runMain(File dir, Class<?> main, String... args) throws Exception {
    return UsersJobs.runInJvm(dir, 0, Collections.<String>emptyList(), main, args);
  }

  /**
   * README's semparse route in a run folder after the start (its first iteration promotes the seed):
   * a syntactic parser and supertagger from data/semparse's CCGbank trees, SemparseTrainerTinkerToy
   * on the parsed sentences naming seed pairs, then SemparseTinkerToy on a sentence naming another.
   */
  @Test
  public void trainedParserProposesTheRelationOfASentenceNamingTwoSeedInstances() throws Exception {
    File dir = tmp.getRoot();
    // The run resources folder is located through the classpath position of run/seed_kb.tcf.
    File resources = new File(getClass().getClassLoader().getResource("run/seed_kb.tcf").toURI()).getParentFile();
    // Copying resources/. brings the folder's contents, hidden files included, into dir itself and
    // not into a subfolder.
    assertEquals(0, run(dir, "cp", "-r", resources + "/.", "."));
    // The link makes the relative path src/scripts/invoke.pl resolve from the run folder.
    Files.createSymbolicLink(new File(dir, "src").toPath(), new File("src").getAbsoluteFile().toPath());
    String settings = FileUtility.readFileIntoString(getClass().getClassLoader()
        .getResource("edu.cmu.ml.rtw.mbl.MBLExecutionManager.properties").getPath());
    // The shipped manager settings are written with endIteration=1 appended, so the manager stops
    // after its first iteration.
    FileUtility.writeStringToFile(settings + "\nendIteration=1\n", dir + "/edu.cmu.ml.rtw.mbl.MBLExecutionManager.properties");
    // Builds the initial KB file from seed_kb.tcf before the manager runs.
    assertEquals(0, run(dir, "src/scripts/invoke.pl", "KBfromTextFile", "NELL.initial_kb.tch", "seed_kb.tcf"));
    assertEquals(0, run(dir, "src/scripts/invoke.pl", "MBLExecutionManager"));

    assertTrue(new File(dir, "data").mkdir());
    // The semparse data is copied into the run folder, so the models trained below are written
    // there and not into the source tree.
    assertEquals(0, run(dir, "cp", "-r", new File("data/semparse").getAbsolutePath(), "data/"));
    String s = "data/semparse/";
    runMain(dir, TrainCcg.class, "--lexicon", s + "ccgbank/lexicon.txt", "--rules", s + "ccgbank/rules.txt",
        "--trainingData", s + "ccgbank/trees.txt", "--syntaxMap", s + "ccgbank/markup.txt", "--output", s + "syntactic-parser.ser");
    runMain(dir, FrequencySupertagger.class, "--trainingData", s + "ccgbank/trees.txt",
        "--syntaxMap", s + "ccgbank/markup.txt", "--output", s + "supertagger.ser");
    // The trainer must run first, because SemparseTinkerToy runs afterwards on the same working
    // KB.
    runMain(dir, SemparseTrainerTinkerToy.class, "2", "NELL.working_kb.tch", "SemparseTrainer", "r1", "trainer.tcf");
    String out = runMain(dir, SemparseTinkerToy.class, "2", "NELL.working_kb.tch", "Semparse", "r1", "semparse.tcf");

    String tcf = FileUtility.readFileIntoString(dir + "/semparse.tcf");
    // The process output and the tcf together serve as the failure message.
    assertTrue(out + tcf, tcf.contains("<entity>\"wayne gretzky\" athleteplaysforteam</entity><slot>candidateValues</slot><value>\"oilers\""));
  }
}
