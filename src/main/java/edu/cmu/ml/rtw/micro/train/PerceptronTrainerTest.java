/*
 * Runs the perceptron training job for cat and rel, and compares its first part file with
 * prefix-models.txt. That file is then copied in as the models input of
 * PerceptronThresholdTunerTest. run() loads the prefix properties and forces one setting before
 * the working directory is rebuilt. It copies the local files the models property lists. It places
 * the examples, counts, contexts and screened features under the descriptions of the phases that
 * produce them.
 */
package edu.cmu.ml.rtw.micro.train;

import edu.cmu.ml.rtw.micro.patternbased.train.PerceptronTrainer;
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
public class PerceptronTrainerTest extends MicroNellTestBase {
  public PerceptronTrainerTest(String prefix) {
    super();
    this.prefix = prefix;
  }
  
  @Parameterized.Parameters
  public static Collection data() {
    Object[][] data = new Object[][] { { "cat" }, { "rel" } };
    return Arrays.asList(data);
  }
  
  @Test
  public void testPerceptronTrainer() throws Exception {
    checkTestOutput(run());
  }
  
  public int run() throws Exception {
    initProps(prefix);
    // This must be set before setUpNellDir writes conf.properties, the only file the job receives.
    p.setProperty("training.models.filterWithContexts", "true");
    // The comma-separated files named by this property are copied into the local NELL dir;
    // setUpNellDir prints and skips any that are not found as resources.
    setUpNellDir("training.models.requiredFiles");
    // Resolved before any fixture is copied, so a missing expected file fails the run early.
    expectedFile = getFilePath(prefix + "-models.txt");
    
    // Set up the inputs
    String labeled = p.get("training.example-labeler.tasks").equals("NONE") ? "" : ".labeled";
    String exDesc = ExperimentDescriptions.getDesc(Experiments.Phase.LABEL, p);
    String testInput = prefix + "-examples" + labeled + ".txt";
    String hdfsInputLoc = prefix + "-examples/" + exDesc;
    new File(hdfsNellDir + "/" + hdfsInputLoc).mkdirs();
    FileUtility.copyFile(getFilePath(testInput), hdfsNellDir + "/" + hdfsInputLoc + "/" + testInput);
    
    // The counts share the LABEL-phase description with the examples input above.
    testInput = prefix + "-examples.cnts.txt";
    hdfsInputLoc = prefix + "-examples.cnts/" + exDesc;
    new File(hdfsNellDir + "/" + hdfsInputLoc).mkdirs();
    FileUtility.copyFile(getFilePath(testInput), hdfsNellDir + "/" + hdfsInputLoc + "/" + testInput);
    
    String ctxDesc = ExperimentDescriptions.getDesc(Experiments.Phase.FACTZOR_FIL, p);
    testInput = prefix + "-contexts.txt";
    hdfsInputLoc = prefix + "-contexts/" + ctxDesc;
    new File(hdfsNellDir + "/" + hdfsInputLoc).mkdirs();
    FileUtility.copyFile(getFilePath(testInput), hdfsNellDir + "/" + hdfsInputLoc + "/" + testInput);
    
    // Screened features sit under the SCREEN description, one segment longer than the LABEL one.
    String screenDesc = ExperimentDescriptions.getDesc(Experiments.Phase.SCREEN, p);
    testInput = prefix + "-screened-feats.txt";
    hdfsInputLoc = prefix + "-screened-feats/" + screenDesc;
    new File(hdfsNellDir + "/" + hdfsInputLoc).mkdirs();
    FileUtility.copyFile(getFilePath(testInput), hdfsNellDir + "/" + hdfsInputLoc + "/" + testInput);
        
    // Set up the output
    Experiments.Phase phase = Experiments.Phase.MODELS;
    String desc = ExperimentDescriptions.getDesc(phase, p);
    // The /1 level between the description and part-r-00000 is also where
    // PerceptronThresholdTunerTest puts its models fixture.
    output = hdfsNellDir + "/" + prefix + "-models/" + desc + "/1/part-r-00000";
    
    
    PerceptronTrainer t = new PerceptronTrainer();
    return launchLocalJob(t, new String[] { workingDir+"/conf.properties" });
  }
}
