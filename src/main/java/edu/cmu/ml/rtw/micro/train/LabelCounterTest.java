/*
 * Runs the label-counting job, once for cat and once for rel, and compares its output with
 * prefix-examples.cnts.txt. That file is also the counts fixture FeatureScreenerTest and
 * PerceptronTrainerTest copy in as input. The test loads the prefix properties and rebuilds the
 * working directory. It copies the examples and contexts into the HDFS-side tree, then runs the
 * job with the saved conf.properties as its only argument.
 */
package edu.cmu.ml.rtw.micro.train;

import edu.cmu.ml.rtw.micro.patternbased.train.LabelCounter;
import edu.cmu.ml.rtw.micro.util.ExperimentDescriptions;
import edu.cmu.ml.rtw.micro.util.Experiments;
import edu.cmu.ml.rtw.util.files.FileUtility;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

/**
 * Tests {@link LabelCounter}. 
 */
@RunWith(Parameterized.class)
public class LabelCounterTest extends MicroNellTestBase {
  public LabelCounterTest(String prefix) {
    super();
    this.prefix = prefix;
  }
  
  @Parameterized.Parameters
  public static Collection data() {
    Object[][] data = new Object[][] { { "cat" }, { "rel" } };
    return Arrays.asList(data);
  }
  
  @Test
  public void testLabelCounter() throws Exception {
    checkTestOutput(run());
  }
  
  public int run() throws Exception {
    initProps(prefix);
    // This must be set before setUpNellDir saves the properties, or the job reads the file without
    // it.
    p.setProperty("training.models.filterWithContexts", "true");
    setUpNellDir(null);
    // getFilePath throws a RuntimeException when this resource is missing, so the run fails before
    // the job starts.
    expectedFile = getFilePath(prefix + "-examples.cnts.txt");
    // Set up the inputs
    String labeled = p.get("training.example-labeler.tasks").equals("NONE") ? "" : ".labeled";
    // Examples are placed under the LABEL-phase description, and the output below uses that same
    // description.
    String exDesc = ExperimentDescriptions.getDesc(Experiments.Phase.LABEL, p);
    String testInput = prefix + "-examples" + labeled + ".txt";
    String hdfsInputLoc = prefix + "-examples/" + exDesc;
    new File(hdfsNellDir + "/" + hdfsInputLoc).mkdirs();
    FileUtility.copyFile(getFilePath(testInput), hdfsNellDir + "/" + hdfsInputLoc + "/" + testInput);
    
    // Contexts live under the FACTZOR_FIL description, which testGetDesc checks as the prefix
    // description plus one segment.
    String ctxDesc = ExperimentDescriptions.getDesc(Experiments.Phase.FACTZOR_FIL, p);
    testInput = prefix + "-contexts.txt";
    hdfsInputLoc = prefix + "-contexts/" + ctxDesc;
    new File(hdfsNellDir + "/" + hdfsInputLoc).mkdirs();
    FileUtility.copyFile(getFilePath(testInput), hdfsNellDir + "/" + hdfsInputLoc + "/" + testInput);
    
    // Set up the output
    Experiments.Phase phase = Experiments.Phase.LABEL;
    String desc = ExperimentDescriptions.getDesc(phase, p);
    // The output path differs from the examples input only in the .cnts directory suffix, so both
    // inputs and output share one description.
    output = hdfsNellDir + "/" + prefix + "-examples.cnts/" + desc + "/part-r-00000";
    
    
    LabelCounter t = new LabelCounter();
    return launchLocalJob(t, new String[] { workingDir+"/conf.properties" });
  }
}
