/*
 * Runs the threshold-tuning job for cat and rel. testPerceptronThresholdTuner compares its output
 * with prefix-thresholds.txt. testUnmetCriteria raises the minimum recall and expects a successful
 * but empty result. run() copies four fixtures into the HDFS-side tree under their phase
 * descriptions: examples, contexts, screened features and models. The models file is the expected
 * output of PerceptronTrainerTest. run() also copies the required local files named by the tuner's
 * property.
 */
package edu.cmu.ml.rtw.micro.train;

import edu.cmu.ml.rtw.micro.patternbased.train.PerceptronThresholdTuner;
import edu.cmu.ml.rtw.micro.util.ExperimentDescriptions;
import edu.cmu.ml.rtw.micro.util.Experiments;
import edu.cmu.ml.rtw.util.files.FileUtility;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

/** Tests {@link PerceptronThresholdTuner}.
 */
@RunWith(Parameterized.class)
public class PerceptronThresholdTunerTest extends MicroNellTestBase {
  public PerceptronThresholdTunerTest(String prefix) {
    super();
    this.prefix = prefix;
  }
  
  @Parameterized.Parameters
  public static Collection data() {
    Object[][] data = new Object[][] { { "cat" }, { "rel" } };
    return Arrays.asList(data);
  }
  
  @Test
  public void testPerceptronThresholdTuner() throws Exception {
    checkTestOutput(run());
  }
  
  /** No threshold meets a recall floor of 1.0, so no predicate gets one. */
  @Test
  public void testUnmetCriteria() throws Exception {
    // minRec is read in run(), so it must be set before calling it.
    minRec = "1.0";
    Assert.assertEquals(0, run());
    // Success with empty output is what this test treats as no thresholds chosen.
    Assert.assertEquals(0, new File(output).length());
  }
  
  /**
   * Stays null unless a test sets it, and JUnit makes a new instance per test method, so only
   * testUnmetCriteria overrides the loaded minRec.
   */
  String minRec;
  
  public int run() throws Exception {
    initProps(prefix);
    // Applied after initProps, because initProps replaces p, and before setUpNellDir saves it.
    if (minRec != null) p.setProperty("training.threshold-tuner.minRec", minRec);
    p.setProperty("training.models.filterWithContexts", "true");
    // Each comma-separated file named by this property is copied from resources into the local
    // NELL dir; names not found as resources are printed and skipped.
    setUpNellDir("training.threshold-tuner.requiredFiles");
    expectedFile = getFilePath(prefix + "-thresholds.txt");
    
    // Set up the inputs
    String labeled = p.get("training.example-labeler.tasks").equals("NONE") ? "" : ".labeled";
    String exDesc = ExperimentDescriptions.getDesc(Experiments.Phase.LABEL, p);
    String testInput = prefix + "-examples" + labeled + ".txt";
    String hdfsInputLoc = prefix + "-examples/" + exDesc;
    new File(hdfsNellDir + "/" + hdfsInputLoc).mkdirs();
    FileUtility.copyFile(getFilePath(testInput), hdfsNellDir + "/" + hdfsInputLoc + "/" + testInput);
    
    String ctxDesc = ExperimentDescriptions.getDesc(Experiments.Phase.FACTZOR_FIL, p);
    testInput = prefix + "-contexts.txt";
    hdfsInputLoc = prefix + "-contexts/" + ctxDesc;
    new File(hdfsNellDir + "/" + hdfsInputLoc).mkdirs();
    FileUtility.copyFile(getFilePath(testInput), hdfsNellDir + "/" + hdfsInputLoc + "/" + testInput);
    
    // Screened features go under the SCREEN description, the same location FeatureScreenerTest
    // writes its output to.
    String screenDesc = ExperimentDescriptions.getDesc(Experiments.Phase.SCREEN, p);
    testInput = prefix + "-screened-feats.txt";
    hdfsInputLoc = prefix + "-screened-feats/" + screenDesc;
    new File(hdfsNellDir + "/" + hdfsInputLoc).mkdirs();
    FileUtility.copyFile(getFilePath(testInput), hdfsNellDir + "/" + hdfsInputLoc + "/" + testInput);
    
    String modelDesc = ExperimentDescriptions.getDesc(Experiments.Phase.MODELS, p);
    testInput = prefix + "-models.txt";
    // Models get an extra /1 level under the MODELS description, matching the output path
    // PerceptronTrainerTest checks.
    hdfsInputLoc = prefix + "-models/" + modelDesc + "/1";
    new File(hdfsNellDir + "/" + hdfsInputLoc).mkdirs();
    FileUtility.copyFile(getFilePath(testInput), hdfsNellDir + "/" + hdfsInputLoc + "/" + testInput);
        
    // Set up the output
    Experiments.Phase phase = Experiments.Phase.TUNE;
    String desc = ExperimentDescriptions.getDesc(phase, p);
    // The TUNE description itself ends in /1, so this path has that level before part-r-00000.
    output = hdfsNellDir + "/" + prefix + "-thresholds/" + desc + "/part-r-00000";
    
    
    PerceptronThresholdTuner t = new PerceptronThresholdTuner();
    // A successful run also copies this output to prefix-thresholds.txt.new, including the empty
    // output of testUnmetCriteria.
    return launchLocalJob(t, new String[] { workingDir+"/conf.properties" });
  }
}
