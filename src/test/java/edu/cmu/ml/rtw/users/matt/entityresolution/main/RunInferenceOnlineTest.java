/*
 * Drives RunInferenceOnline through setupConfig and runInference, using FixedPaths to place the
 * Wikipedia inputs and a one-document benchmark corpus at fixed home paths, which tearDown
 * removes. The first test checks that mention files are written next to both corpora and that the
 * final pass labels the benchmark document and logs its accuracy. The second test checks only
 * argument parsing. The third builds a CrfModel by hand and checks a single updateParams step
 * against a worked probability.
 */
package edu.cmu.ml.rtw.users.matt.entityresolution.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.cmu.ml.rtw.users.matt.FixedPaths;
import edu.cmu.ml.rtw.users.matt.entityresolution.config.Configuration;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.BinaryFeature;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.Dictionary;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.RealValuedFeature;
import edu.cmu.ml.rtw.users.matt.entityresolution.model.CrfModel;
import edu.cmu.ml.rtw.users.matt.entityresolution.parameters.DiscourseParameters;
import edu.cmu.ml.rtw.users.matt.entityresolution.parameters.KbParameters;
import edu.cmu.ml.rtw.users.matt.entityresolution.training.CombinedFeatureVector;
import edu.cmu.ml.rtw.users.matt.entityresolution.training.TrainingExample;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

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
    // The benchmark corpus reuses the same parsed article and takes its annotated list from the
    // hand-annotated list.
    paths.put("Wes_Gardner.stanford", bench + "merged_stanford/Wes_Gardner.stanford");
    paths.put("hand_annotated_list.txt", bench + "annotated_list.txt");
    paths.dir(bench + "mention");
    String out = new File(tmp.getRoot(), "run").getPath();
    // The body of main, which ends with System.exit.
    Configuration config = RunInferenceOnline.setupConfig(
        new String[] {"-c", "wikipedia", "-d", out, "-u", "0.1", "-v", "0.01", "-z"});
    RunInferenceOnline.runInference(config);

    // Mention files are written beside each corpus, one per parsed document.
    assertTrue(new File("/home/user/data/wikipedia/baseball/mentions/Boston_Red_Sox.mention").exists());
    assertTrue(new File(bench + "mention/Wes_Gardner.mention").exists());
    // The final test pass is the one numbered -1, and it writes one label file per document.
    String labels = FixedPaths.read(new File(out, "simple_output_-1/Wes_Gardner.stanford"));
    // The label file starts with a header row, followed by one row per mention holding its index,
    // head word and chosen entity.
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
    // The L2 weight is not given and keeps its default of 0.0.
    assertEquals(0.0, config.l2_weight, 0.0);
  }

  /**
   * A candidate's probability is the product of its kb and discourse joint probabilities: the gold
   * candidate A has kb probability 3, B has discourse probability 1, so A's marginal is 0.75 and
   * its kb weight moves by 1 - 0.75.
   */
  @Test
  public void gradientUsesTheProductOfKbAndDiscourseProbabilities() {
    KbParameters kb = new KbParameters(new Dictionary());
    DiscourseParameters disc = new DiscourseParameters(new Dictionary());
    // Only the discourse parameters, the Dictionary and the KB parameters are given; this test
    // uses nothing else.
    CrfModel model = new CrfModel(null, disc, new Dictionary(), kb, null, null, null);
    int kbFeature = kb.getDictionary().getIndex("kb");
    double[] weights = new double[kb.getNumFeatures()];
    // A KB weight of log 3 with feature value 1 gives candidate A a KB probability of exp(log 3) =
    // 3.
    weights[kbFeature] = Math.log(3);
    kb.setWeights(weights);
    CombinedFeatureVector a = new CombinedFeatureVector();
    a.addKbFeatures(Collections.singletonList(new RealValuedFeature(kbFeature, 1)));
    CombinedFeatureVector b = new CombinedFeatureVector();
    // Candidate B has only a discourse feature, whose weight is still 0, so its probability is
    // exp(0) = 1.
    b.addDiscourseFeatures(Collections.singletonList(
        new BinaryFeature(disc.getDictionary().getIndex("disc"))));
    // One example, with A as gold among A and B, a step size of 1.0 and no L2 penalty.
    RunInferenceOnline.updateParams(model,
        Collections.singletonList(new TrainingExample(a, Arrays.asList(a, b))), 1.0, 0.0);
    // P(A) = 3 / (3 + 1) = 0.75, so the KB feature's gradient is observed 1 minus expected 0.75,
    // and the weight moves from log 3 by 0.25.
    assertEquals(Math.log(3) + 0.25, kb.getLogProb(kbFeature), 1e-9);
  }
}
