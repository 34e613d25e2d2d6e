/*
 * Checks, for cat and rel, three things: that the prefix properties load as expected; that
 * ExperimentDescriptions builds each phase's description by appending segments to the previous
 * one; and that Experiments.run turns a configs-to-run file into nine runnables in pipeline order.
 * Each test calls initProps first, because p is only filled there.
 */
package edu.cmu.ml.rtw.micro.train;

import edu.cmu.ml.rtw.micro.patternbased.train.ContextFilter;
import edu.cmu.ml.rtw.micro.patternbased.train.Evaluator;
import edu.cmu.ml.rtw.micro.patternbased.train.Factzor;
import edu.cmu.ml.rtw.micro.patternbased.train.FeatureExtractor;
import edu.cmu.ml.rtw.micro.patternbased.train.FeatureScreener;
import edu.cmu.ml.rtw.micro.patternbased.train.LabelCounter;
import edu.cmu.ml.rtw.micro.patternbased.train.PerceptronThresholdTuner;
import edu.cmu.ml.rtw.micro.patternbased.train.PerceptronTrainer;
import edu.cmu.ml.rtw.micro.patternbased.train.RelationFactzor;
import edu.cmu.ml.rtw.micro.util.ExperimentDescriptions;
import edu.cmu.ml.rtw.micro.util.Experiments;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

@RunWith(Parameterized.class)
public class MicroNellTrainerTest extends MicroNellTestBase {
  public MicroNellTrainerTest(String prefix) {
    super();
    this.prefix = prefix;
  }
  
  @Parameterized.Parameters
  public static Collection data() {
    Object[][] data = new Object[][] { { "cat" }, { "rel" } };
    return Arrays.asList(data);
  }
  
  @Test
  public void testLoadProps() {
    initProps(prefix);
    
    // Check that the properties got set up correctly.
    Assert.assertEquals(prefix, p.get("training.prefix"));
    // Each test calls initProps itself because JUnit builds a fresh instance per test method, so p
    // starts unset.
    Assert.assertEquals("false", p.get("training.factzor.sampleMentions"));
    
    // Make sure that the config was properly loaded
    Assert.assertNull(p.get("training.basePropsFile"));
  }
  
  @Test
  public void testGetDesc() {
    initProps(prefix);
    
    Experiments.Phase ph = Experiments.Phase.FACTZOR_CTX;
    // Each later phase description is the previous one plus "--" and a new segment. For cat,
    // FACTZOR_FIL is "1.0_04044_0--2_0_0_0_0_PLOGFLOGD_TOPK_10000".
    String pref = prefix.equals("cat") ? "1.0_04044_0" : "1.0_04043_0";
    // Both prefixes give NONE here, so the LABEL description equals the FEATS one.
    String lbl = prefix.equals("cat") ? "NONE" : "NONE";
    String t = prefix.equals("cat") ? "0.05" : "0.014";
    String negCond = prefix.equals("cat") ? "MUTEX" : "SATM-SATCM";
    String type = prefix.equals("cat") ? "multi" : "indep";
    String metric = prefix.equals("cat") ? "F1" : "REC";
    String ut = prefix.equals("cat") ? "UT" : "NoUT";
    // Only rel adds this piece, right after 10_3 in the MODELS segment; for cat it is empty.
    String relPr = prefix.equals("cat") ? "" : "_0.01_0.01";
    // The first phase's description is just the prefix piece, with no separator.
    Assert.assertEquals(pref, ExperimentDescriptions.getDesc(ph, p));
    
   ph = Experiments.Phase.FACTZOR_FIL;
    Assert.assertEquals(pref + "--2_0_0_0_0_PLOGFLOGD_TOPK_10000", ExperimentDescriptions.getDesc(ph, p));
    
    ph = Experiments.Phase.FACTZOR_MEN;
    Assert.assertEquals(pref + "--2_0_0_0_0_PLOGFLOGD_TOPK_10000--NoSM", ExperimentDescriptions.getDesc(ph, p));
    
    ph = Experiments.Phase.FEATS;
    Assert.assertEquals(pref + "--2_0_0_0_0_PLOGFLOGD_TOPK_10000--NoSM--NONE", ExperimentDescriptions.getDesc(ph, p));
    
    ph = Experiments.Phase.LABEL;
    Assert.assertEquals(pref + "--2_0_0_0_0_PLOGFLOGD_TOPK_10000--NoSM--" + lbl, ExperimentDescriptions.getDesc(ph, p));
    
    ph = Experiments.Phase.SCREEN;
    // For rel this is 1.0_04043_0--2_0_0_0_0_PLOGFLOGD_TOPK_10000--NoSM--NONE--0.014.
    Assert.assertEquals(pref + "--2_0_0_0_0_PLOGFLOGD_TOPK_10000--NoSM--" + lbl + "--" + t, ExperimentDescriptions.getDesc(ph, p));
    
    ph = Experiments.Phase.MODELS;
    Assert.assertEquals(pref + "--2_0_0_0_0_PLOGFLOGD_TOPK_10000--NoSM--" + lbl + "--" + t + "--" + "10_3"+relPr+"_EQUAL-SUB_PRED_"+negCond+"_EW_1.0_Per_0.01_" + type + "_PA-I", ExperimentDescriptions.getDesc(ph, p));
    
    ph = Experiments.Phase.TUNE;
    // The TUNE description ends in /1, so any path built from it gains an extra directory level.
    Assert.assertEquals(pref + "--2_0_0_0_0_PLOGFLOGD_TOPK_10000--NoSM--" + lbl + "--" + t + "--" + "10_3"+relPr+"_EQUAL-SUB_PRED_"+negCond+"_EW_1.0_Per_0.01_" + type + "_PA-I--" + metric + "_1.0/1", ExperimentDescriptions.getDesc(ph, p));

    ph = Experiments.Phase.EVAL;
    // EVAL keeps the TUNE segment's "_1.0" but moves its "/1" to the end, after the evaluation
    // segment.
    Assert.assertEquals(pref + "--2_0_0_0_0_PLOGFLOGD_TOPK_10000--NoSM--" + lbl + "--" + t + "--" + "10_3"+relPr+"_EQUAL-SUB_PRED_"+negCond+"_EW_1.0_Per_0.01_" + type + "_PA-I--" + metric + "_1.0--FB-gw-filtered-gt95_" + ut + "_ASPL/1", ExperimentDescriptions.getDesc(ph, p));
  }
  
  @Test
  public void testMain() throws Exception {
    initProps(prefix);
        
    // getFilePath throws when prefix.configsToRun is not a class resource.
    String configsToRunFilePath = getFilePath(prefix + ".configsToRun");
    
    // The -D pairs come before the configs file path, matching the order Experiments.run is given
    // here.
    String[] args = new String[] { "-D", "mapred.job.map.memory.mb=4000", "-D", "mapred.job.reduce.memory.mb=4000", "-D", "mapred.child.java.opts=-Xmx1500M", "-D", "mapred.job.reuse.jvm.num.tasks=1", configsToRunFilePath };
    List<Experiments.Runnable> runnables = Experiments.run(args);
        
    if (prefix.equals("cat")) {
      // Both prefixes expect nine runnables; the branches differ in no value.
      Assert.assertEquals(9, runnables.size());
    } else {
      Assert.assertEquals(9, runnables.size());
    }
    if (prefix.equals("cat")) {
      Assert.assertTrue(runnables.get(0).tool instanceof Factzor);
    } else {
      Assert.assertTrue(runnables.get(0).tool instanceof RelationFactzor);
    }
    // The expected arg is config/tmp/ plus the EVAL description with each slash turned into ^ and
    // then _null_null appended. For example, a description ending ASPL/1 becomes ASPL^1_null_null.
    Assert.assertEquals("config/tmp/" + ExperimentDescriptions.getDesc(Experiments.Phase.EVAL, p).replace("/", "^") + "_null_null", runnables.get(0).args[8]);
    // The same factzor class appears at index 0 with contexts and at index 2 with mentions in
    // args[9].
    Assert.assertEquals("contexts", runnables.get(0).args[9]);
    Assert.assertTrue(runnables.get(1).tool instanceof ContextFilter);
    Assert.assertEquals("config/tmp/" + ExperimentDescriptions.getDesc(Experiments.Phase.EVAL, p).replace("/", "^") + "_null_null", runnables.get(1).args[8]);
    if (prefix.equals("cat")) {
      Assert.assertTrue(runnables.get(2).tool instanceof Factzor);
    } else {
      Assert.assertTrue(runnables.get(2).tool instanceof RelationFactzor);
    }
    Assert.assertEquals("mentions", runnables.get(2).args[9]);
    Assert.assertTrue(runnables.get(3).tool instanceof FeatureExtractor);

    // Offset for the last five stages; a nonzero value shifts all five expected indices together.
    int i = 0;
    Assert.assertTrue(runnables.get(4 + i).tool instanceof LabelCounter);
    Assert.assertTrue(runnables.get(5 + i).tool instanceof FeatureScreener);
    Assert.assertTrue(runnables.get(6 + i).tool instanceof PerceptronTrainer);
    Assert.assertTrue(runnables.get(7 + i).tool instanceof PerceptronThresholdTuner);
    Assert.assertTrue(runnables.get(8 + i).tool instanceof Evaluator);
  }
}
