/*
 * Runs the feature-screening job on fixture files and compares its output with
 * prefix-screened-feats.txt, once for cat and once for rel. run() works in a fixed order. It loads
 * the prefix properties and forces one setting. It rebuilds the temporary NELL directory, which
 * saves the properties file the job reads. It then copies labeled examples, example counts and
 * contexts into the HDFS-side tree, under directories named by phase descriptions. Finally it
 * launches the job locally.
 */
package edu.cmu.ml.rtw.micro.train;

import edu.cmu.ml.rtw.micro.patternbased.train.FeatureScreener;
import edu.cmu.ml.rtw.micro.util.ExperimentDescriptions;
import edu.cmu.ml.rtw.micro.util.Experiments;
import edu.cmu.ml.rtw.util.files.FileUtility;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

@RunWith(Parameterized.class)
public class FeatureScreenerTest extends MicroNellTestBase {
  public FeatureScreenerTest(String prefix) {
    super();
    this.prefix = prefix;
  }
  
  @Parameterized.Parameters
  public static Collection data() {
    // Two rows make each test method run twice, once per prefix, and each prefix needs its own
    // .conf.properties and fixtures as class resources.
    Object[][] data = new Object[][] { { "cat" }, { "rel" } };
    return Arrays.asList(data);
  }
  
  @Test
  public void testFeatureScreener() throws Exception {
    checkTestOutput(run());
  }
  
  public int run() throws Exception {
    initProps(prefix);
    // This must be set before setUpNellDir, which writes p to conf.properties; a later change
    // would not reach the job.
    p.setProperty("training.models.filterWithContexts", "true");
    // setUpNellDir deletes and recreates the working directory, so every fixture must be copied
    // after this call; null copies no required files.
    setUpNellDir(null);
    expectedFile = getFilePath(prefix + "-screened-feats.txt");
    // Set up the inputs
    String labeled = p.get("training.example-labeler.tasks").equals("NONE") ? "" : ".labeled";
    String exDesc = ExperimentDescriptions.getDesc(Experiments.Phase.LABEL, p);
    String testInput = prefix + "-examples" + labeled + ".txt";
    String hdfsInputLoc = prefix + "-examples/" + exDesc;
    new File(hdfsNellDir + "/" + hdfsInputLoc).mkdirs();
    FileUtility.copyFile(getFilePath(testInput), hdfsNellDir + "/" + hdfsInputLoc + "/" + testInput);
    
    // The counts share the LABEL-phase description with the examples, the same location
    // LabelCounterTest writes to.
    testInput = prefix + "-examples.cnts.txt";
    hdfsInputLoc = prefix + "-examples.cnts/" + exDesc;
    new File(hdfsNellDir + "/" + hdfsInputLoc).mkdirs();
    FileUtility.copyFile(getFilePath(testInput), hdfsNellDir + "/" + hdfsInputLoc + "/" + testInput);
    
    String ctxDesc = ExperimentDescriptions.getDesc(Experiments.Phase.FACTZOR_FIL, p);
    testInput = prefix + "-contexts.txt";
    hdfsInputLoc = prefix + "-contexts/" + ctxDesc;
    new File(hdfsNellDir + "/" + hdfsInputLoc).mkdirs();
    FileUtility.copyFile(getFilePath(testInput), hdfsNellDir + "/" + hdfsInputLoc + "/" + testInput);
    
    // Set up the output
    Experiments.Phase phase = Experiments.Phase.SCREEN;
    String desc = ExperimentDescriptions.getDesc(phase, p);
    // Only the first reducer's part file is compared; on success launchLocalJob also copies it to
    // the expected file plus .new.
    output = hdfsNellDir + "/" + prefix + "-screened-feats/" + desc + "/part-r-00000";
    
    
    FeatureScreener t = new FeatureScreener();
    return launchLocalJob(t, new String[] { workingDir+"/conf.properties" });
  }
}
