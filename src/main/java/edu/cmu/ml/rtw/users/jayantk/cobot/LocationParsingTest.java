/*
 * JUnit tests that train the location parser on a small dataset and require perfect accuracy on
 * that same data. One run uses per-word categories and the other uses two category clusters.
 * trainParser fixes every other hyperparameter. getTestAccuracy repeats the experiment's scoring
 * loop but returns the fraction correct instead of exiting.
 */
package edu.cmu.ml.rtw.users.jayantk.cobot;

import com.jayantkrish.jklol.util.Assignment;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class LocationParsingTest {

  /**
   * Trains with 1000 iterations, one relation cluster, step size 0.1 and regularization 0.1. The
   * flag both selects the category cluster count and is passed through as the per-word setting.
   */
  private LocationParserTrainer.LocationParser trainParser(GroundingData trainingData, boolean enablePerWordCategories) {
    int trainingIterations = 1000;
    // If per-word categories are enabled, we shouldn't use any category clusters.
    // If not, two category clusters are used.
    int numCategoryClusters = 0;
    if (!enablePerWordCategories) {
      numCategoryClusters = 2;
    }

    int numRelationClusters = 1;
    double stepSize = .1;
    double regularization = .1;

    System.out.println("getting trainer");
    LocationParserTrainer predictorTrainer = LocationParserTrainer.getTrainer(trainingData, trainingIterations, 
        numCategoryClusters, numRelationClusters, enablePerWordCategories, false, stepSize, regularization);
    return predictorTrainer.train(trainingData);
  }

  /**
   * Counts a prediction as correct only when there is a parse, it has exactly one most likely
   * grounding, and that grounding's name equals the gold name. An empty dataset yields NaN.
   */
  private double getTestAccuracy(GroundingData testData, LocationParserTrainer.LocationParser parser) {
    int numCorrect = 0;
    int total = testData.size();
    for (GroundingExample example : testData) {
      GroundedSemanticParse parse = parser.getBestPrediction(example.getInput()).getBestPrediction();
      if (parse != null) {
        List<Assignment> bestGroundings = parse.getGroundingDistribution().getMostLikelyAssignments(1);
        if (bestGroundings.size() == 1) {

          int correct = 0;
          String predictedGroundingName = (String) bestGroundings.get(0).getOnlyValue();
          if (predictedGroundingName.equals(example.getOutput().name())) { 
            numCorrect += 1;
            correct = 1;
          }
          System.out.println(correct + " predicted: " + predictedGroundingName + " actual: " + example.getOutput().name() + " input: " + example.getInput());
        } else {
          System.out.println("0 NO_PREDICTION actual: " + example.getOutput().name() + " input: " + example.getInput());
        }
      } else {
        System.out.println("0 NO_PREDICTION actual: " + example.getOutput().name() + " input: " + example.getInput());
      }
    }
    double accuracy = (double) numCorrect / total;

    System.out.println("Test accuracy: " + accuracy + "(" + numCorrect + " / " + total + ")");
    return accuracy;
  }

  @Test
  public void testTwoCatTwoTwoGndTwoFeat() {
    String trainingDataFile = "data/cobot/test/test_cat2_gnd2_feat2.txt";

    GroundingData trainingData  = GroundingData.fromTextFileSLU(trainingDataFile);
    LocationParserTrainer.LocationParser predictorTrainer = trainParser(trainingData, true);
    // Accuracy is measured on the training data itself, so these tests check that the model can
    // fit the examples, not that it generalizes.
    double accuracy = getTestAccuracy(trainingData, predictorTrainer);
   
    System.out.println("Test accuracy: " + accuracy);
    // With a tolerance of .001, the test effectively requires every example to be predicted
    // correctly unless the file has over a thousand examples.
    Assert.assertEquals(accuracy, 1.0, .001);
  }
  
  @Test
  public void testTwoCatTwoTwoGndTwoFeatNoPerWord() {
    String trainingDataFile = "data/cobot/test/test_cat2_gnd2_feat2.txt";

    GroundingData trainingData  = GroundingData.fromTextFileSLU(trainingDataFile);
    // Same data with per-word categories off, so trainParser uses two category clusters.
    LocationParserTrainer.LocationParser predictorTrainer = trainParser(trainingData, false);
    double accuracy = getTestAccuracy(trainingData, predictorTrainer);
   
    System.out.println("Test accuracy: " + accuracy);
    Assert.assertEquals(accuracy, 1.0, .001);
  }
}
