/*
 * Trains a location grounding model on a small labeled text file and checks the learned
 * word-to-grounding probabilities. A shared helper builds a trainer, turns the data into a
 * parametric factor graph, trains its parameters, fixes them into a plain factor graph and reads
 * back one outcome per word and grounding. Each test loads the same file and inspects those
 * outcomes, once with per-word categories and twice with two shared category clusters.
 */
package edu.cmu.ml.rtw.users.jayantk.cobot;

import com.jayantkrish.jklol.models.FactorGraph;
import com.jayantkrish.jklol.models.dynamic.DynamicAssignment;
import com.jayantkrish.jklol.models.parametric.ParametricFactorGraph;
import com.jayantkrish.jklol.models.parametric.SufficientStatistics;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;

/**
 *  Testing the parameters learned by LocationParserTrainer.
 */
public class LocationParserParameterTest {

  /**
   * Runs the training pipeline in order: getTrainer configures training, toParametricFactorGraph
   * builds the model structure from the data, train fits the parameters over ten iterations, and
   * the trained graph is conditioned on an empty assignment so getAllCategoryOutcomes reads
   * probabilities with nothing observed.
   */
  private List<CategoryOutcome> getOutcomes(GroundingData trainingData, boolean enablePerWordCategories) {
    int trainingIterations = 10;
    int numCategoryClusters = 0;
    // With per-word categories on, the cluster count stays at zero; turning them off makes words
    // share two category clusters.
    if (!enablePerWordCategories) {
      numCategoryClusters = 2;
    }
    int numRelationClusters = 1;
    double stepSize = 1.0;
    double regularization = 0.01;

    System.out.println("getting trainer");
    LocationParserTrainer predictorTrainer = LocationParserTrainer.getTrainer(trainingData, trainingIterations, numCategoryClusters,
        numRelationClusters, enablePerWordCategories, false, stepSize, regularization);
    ParametricFactorGraph groundingModel = predictorTrainer.toParametricFactorGraph(trainingData);

    SufficientStatistics finalParameters = predictorTrainer.train(groundingModel, trainingData);
    groundingModel.getVariables().getFixedVariables().getVariablesByName("groundedParseTree");
    FactorGraph groundingFactorGraph = groundingModel.getModelFromParameters(finalParameters).conditional(DynamicAssignment.EMPTY);
    return predictorTrainer.getAllCategoryOutcomes(groundingFactorGraph);
  }

  @Test
  public void testTwoCatTwoTwoGndTwoFeat() {
    String trainingDataFile = "data/cobot/test/test_cat2_gnd2_feat2.txt";
    GroundingData trainingData = GroundingData.fromTextFileSLU(trainingDataFile);
    List<CategoryOutcome> outcomes = getOutcomes(trainingData, true);
    for (CategoryOutcome o : outcomes) {
      // Assertions run only on outcomes matching the named word and grounding, so a list lacking
      // those pairs passes; fromTextFileSLU lowercases tokens, so words are compared in lowercase.
      if (o.word.equals("word_1") && o.grounding.equals("0")) {
        System.out.println(o);
        Assert.assertTrue(o.categoryGroundingProbability > 0.75);
      }
      if (o.word.equals("word_2") && o.grounding.equals("1")) {
        System.out.println(o);
        Assert.assertTrue(o.categoryGroundingProbability > 0.75);
      }
    }
  }

  /*
   * Turn off per word categories and print the resulting outcomes.
   */
  @Test
  public void testTwoCatTwoTwoGndTwoFeatNoPerWord() {
    String trainingDataFile = "data/cobot/test/test_cat2_gnd2_feat2.txt";
    GroundingData trainingData = GroundingData.fromTextFileSLU(trainingDataFile);
    List<CategoryOutcome> outcomes = getOutcomes(trainingData, false);
    for (CategoryOutcome o : outcomes) {
      System.out.println(o);
    }
  }

  /*
   * Two categories. Two groundings. Two features per grounding.
   * Force one category per grounding.
   */
  @Test
  public void testTwoCatTwoGndTwoFeatOneCatPerGnd() {
    String trainingDataFile = "data/cobot/test/test_cat2_gnd2_feat2.txt";
    GroundingData trainingData = GroundingData.fromTextFileSLU(trainingDataFile);
    List<CategoryOutcome> outcomes = getOutcomes(trainingData, false);
    for (CategoryOutcome o : outcomes) {
      System.out.println(o);
      // Same thresholds as the per-word test, now applied to the model trained with two shared
      // clusters instead of per-word categories.
      if (o.word.equals("word_1") && o.grounding.equals("0")) {
        System.out.println(o);
        Assert.assertTrue(o.categoryGroundingProbability > 0.75);
      }
      if (o.word.equals("word_2") && o.grounding.equals("1")) {
        System.out.println(o);
        Assert.assertTrue(o.categoryGroundingProbability > 0.75);
      }
    }

  }

}
