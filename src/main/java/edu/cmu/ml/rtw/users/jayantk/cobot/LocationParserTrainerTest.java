/*
 * Trains a parser on a small data file and checks that, for every example in it, the predicted
 * grounded parse exists and its single most likely grounding matches the example's grounding name.
 * setUp uses 100 passes, step size 1.0, no L2 penalty, beam width 100, ten category clusters, one
 * relation cluster and no per-word clusters.
 */
package edu.cmu.ml.rtw.users.jayantk.cobot;

import com.jayantkrish.jklol.training.DefaultLogFunction;
import com.jayantkrish.jklol.training.StochasticGradientTrainer;
import com.jayantkrish.jklol.util.Assignment;

import java.util.List;

import junit.framework.TestCase;

public class LocationParserTrainerTest extends TestCase {
  LocationParserTrainer parserTrainer;

  @Override
  public void setUp() {
    StochasticGradientTrainer trainer = StochasticGradientTrainer.createWithL2Regularization(
        100L, 1, 1.0, true, false, 0.0, new DefaultLogFunction());
    this.parserTrainer = new LocationParserTrainer(trainer, 100, 10, 1, false);
  }

  public void testSimpleData() {
    GroundingData data = GroundingData.fromTextFileSLU("data/cobot/test/test_cat2_gnd2_feat2.txt");

    LocationParserTrainer.LocationParser parser = parserTrainer.train(data);
    for (GroundingExample example : data) {
      GroundedSemanticParse parse = parser.getBestPrediction(example.getInput()).getBestPrediction();
      assertTrue(parse != null);
      List<Assignment> bestGroundings = parse.getGroundingDistribution().getMostLikelyAssignments(1);
      assertEquals(1, bestGroundings.size());
      String predictedGroundingName = bestGroundings.get(0).<String>getOnlyValue();
      assertEquals(example.getOutput().name(), predictedGroundingName);
    }
  }
}
