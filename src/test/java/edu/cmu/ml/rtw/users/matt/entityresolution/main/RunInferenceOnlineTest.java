package edu.cmu.ml.rtw.users.matt.entityresolution.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.cmu.ml.rtw.users.matt.FixedPaths;
import edu.cmu.ml.rtw.users.matt.entityresolution.config.Configuration;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** RunInferenceOnline: online updates over the articles, then the final test corpus. */
public class RunInferenceOnlineTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();
  private final FixedPaths paths = new FixedPaths();

  @After
  public void tearDown() {
    paths.cleanUp();
  }

  @Test
  public void updatesOnlineAndLabelsTheFinalTestCorpus() throws Exception {
    paths.wikipediaBaseball();
    String bench = "/home/user/data/benchmark_corpus/";
    paths.put("Wes_Gardner.stanford", bench + "merged_stanford/Wes_Gardner.stanford");
    paths.put("hand_annotated_list.txt", bench + "annotated_list.txt");
    paths.dir(bench + "mention");
    String out = new File(tmp.getRoot(), "run").getPath();
    // The body of main, which ends with System.exit.
    Configuration config = RunInferenceOnline.setupConfig(
        new String[] {"-c", "wikipedia", "-d", out, "-u", "0.1", "-v", "0.01", "-z"});
    RunInferenceOnline.runInference(config);

    assertTrue(new File("/home/user/data/wikipedia/baseball/mentions/Boston_Red_Sox.mention").exists());
    assertTrue(new File(bench + "mention/Wes_Gardner.mention").exists());
    String labels = FixedPaths.read(new File(out, "simple_output_-1/Wes_Gardner.stanford"));
    assertTrue(labels, labels.startsWith("mention\thead\tentity\n0\tGardner\twes_gardner\n"));
    assertTrue(labels, labels.contains("\tPadres\tsan_diego_padres\n"));
    String log = FixedPaths.read(new File(out, "main.log"));
    assertTrue(log, log.contains("Evaluating Known Referent Accuracy at iteration -1"));
  }

  @Test
  public void longFlagsTakeNoValueAndUnsetStepOptionsKeepTheirDefaults() throws Exception {
    paths.wikipediaBaseball();
    String out = new File(tmp.getRoot(), "run").getPath();
    Configuration config = RunInferenceOnline.setupConfig(
        new String[] {"-c", "wikipedia", "-d", out, "--final-test", "-u", "0.1"});
    assertTrue(config.final_test);
    assertEquals(0.1, config.step_size, 0.0);
    assertEquals(0.0, config.l2_weight, 0.0);
  }
}
