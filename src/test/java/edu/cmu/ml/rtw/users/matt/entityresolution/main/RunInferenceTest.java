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

/** RunInference with the Wikipedia configuration on three parsed baseball articles. */
public class RunInferenceTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();
  private final FixedPaths paths = new FixedPaths();

  @After
  public void tearDown() {
    paths.cleanUp();
  }

  @Test
  public void labelsMentionsAndEstimatesParameters() throws Exception {
    paths.wikipediaBaseball();
    String out = new File(tmp.getRoot(), "run").getPath();
    // The body of main, which ends with System.exit.
    Configuration config = RunInference.setupConfig(new String[] {"-w", "-i", "2", "-t", "2", "-d", out});
    RunInference.runInference(config);

    String mentions = FixedPaths.read(new File("/home/user/data/wikipedia/baseball/mentions/Wes_Gardner.mention"));
    assertTrue(mentions, mentions.contains("Lookup String: expanded proper head: wes gardner"));
    assertTrue(mentions, mentions.contains("Known referent: san_diego_padres"));
    String log = FixedPaths.read(new File(out, "main.log"));
    // 17 mentions with known referents and 8 coreference pairs; the labels themselves vary, as
    // the baseline and heuristic models pick at random.
    assertTrue(log, log.contains("Evaluating Known Referent Accuracy at iteration 2"));
    assertTrue(log, log.contains("(out of 17)"));
    assertTrue(log, log.matches("(?s).*Current coref accuracy: [0-9.]+ \\(\\d/8\\).*"));
    assertTrue(new File(out, "detailed_output_2/discourse_weights.tsv").length() > 0);
    // The document to write out in detail is picked at random.
    File[] detailed = new File(out, "detailed_output_1").listFiles((d, name) -> name.endsWith(".mention"));
    assertEquals(1, detailed.length);
    assertTrue(FixedPaths.read(detailed[0]).contains(": baseball_team  <-- actual"));
  }
}
