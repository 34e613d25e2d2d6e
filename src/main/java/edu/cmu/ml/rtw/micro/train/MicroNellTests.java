/*
 * Groups the nine microNELL test classes into one JUnit suite, which runs them in the listed
 * order.
 */
package edu.cmu.ml.rtw.micro.train;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/** Runs all unit tests for microNELL.
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({
  MicroNellTrainerTest.class,
  FactzorTest.class,
  ContextFilterTest.class,
  FeatureExtractorTest.class,
  LabelCounterTest.class,
  FeatureScreenerTest.class,
  PerceptronTrainerTest.class,
  PerceptronThresholdTunerTest.class,
  EvaluatorTest.class
  })
public class MicroNellTests {   
}
