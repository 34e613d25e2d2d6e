/*
 * Checks that training can learn a word-to-grounding mapping that passes through a hidden cluster.
 * setUp builds a two-factor graph over word, cluster and grounding, two values each, plus two
 * training examples, and testTrain fits it by stochastic gradient and predicts each example's
 * grounding back. The other tests hand small string tables to SimpleGroundingModel, train it and
 * compare its predicted paths with the table.
 */
package edu.cmu.ml.rtw.users.jayantk.cobot;

import com.google.common.collect.Lists;
import com.jayantkrish.jklol.evaluation.Example;
import com.jayantkrish.jklol.evaluation.FactorGraphPredictor;
import com.jayantkrish.jklol.evaluation.Predictor;
import com.jayantkrish.jklol.inference.JunctionTree;
import com.jayantkrish.jklol.models.DiscreteVariable;
import com.jayantkrish.jklol.models.FactorGraph;
import com.jayantkrish.jklol.models.VariableNumMap;
import com.jayantkrish.jklol.models.dynamic.DynamicAssignment;
import com.jayantkrish.jklol.models.loglinear.DiscreteLogLinearFactor;
import com.jayantkrish.jklol.models.parametric.ParametricFactorGraph;
import com.jayantkrish.jklol.models.parametric.ParametricFactorGraphBuilder;
import com.jayantkrish.jklol.models.parametric.SufficientStatistics;
import com.jayantkrish.jklol.training.DefaultLogFunction;
import com.jayantkrish.jklol.training.GradientOracle;
import com.jayantkrish.jklol.training.LoglikelihoodOracle;
import com.jayantkrish.jklol.training.OracleAdapter;
import com.jayantkrish.jklol.training.StochasticGradientTrainer;
import com.jayantkrish.jklol.util.Assignment;

import java.util.Arrays;
import java.util.List;

import junit.framework.TestCase;

public class LocationParserSanityTest extends TestCase {
  DiscreteVariable groundingVariableType;
  DiscreteVariable clusterVariableType;
  DiscreteVariable wordVariableType;
  
  VariableNumMap groundingVar;
  VariableNumMap clusterVar;
  VariableNumMap wordVar;
  /**
   * Each example pairs an assignment to the word variable, used as input, with the expected
   * assignment to the grounding variable.
   */
  List<Example<Assignment, Assignment>> trainingData;
  ParametricFactorGraph pfg;

  
  public void setUp() {
    
    groundingVariableType = new DiscreteVariable("grounding", Arrays.asList("gnd1", "gnd2"));
    clusterVariableType = new DiscreteVariable("cluster", Arrays.asList("c1", "c2"));
    wordVariableType = new DiscreteVariable("word", Arrays.asList("word1","word2"));
    
    ParametricFactorGraphBuilder builder = new ParametricFactorGraphBuilder();
    builder.addVariable("grounding", groundingVariableType);
    builder.addVariable("cluster", clusterVariableType);
    builder.addVariable("word", wordVariableType);
    
    groundingVar = builder.getVariables().getVariablesByName("grounding");
    clusterVar = builder.getVariables().getVariablesByName("cluster");
    wordVar = builder.getVariables().getVariablesByName("word");

    // Words are connected to groundings only through the clusters.
    builder.addUnreplicatedFactor("wordClusterFactor", DiscreteLogLinearFactor.createIndicatorFactor(wordVar.union(clusterVar)));
    builder.addUnreplicatedFactor("clusterGroundingFactor", DiscreteLogLinearFactor.createIndicatorFactor(clusterVar.union(groundingVar)));
    
    // Word and grounding share no factor and the cluster is never observed in the training data,
    // so training must learn both indicator tables through the cluster.
    pfg = builder.build(); 
    
    // word1 -> gnd1
    // word2 -> gnd2
    
    trainingData = Lists.newArrayList();
    Assignment word1 = wordVar.outcomeArrayToAssignment("word1");
    Assignment word2 = wordVar.outcomeArrayToAssignment("word2");

    Assignment grounding1 = groundingVar.outcomeArrayToAssignment("gnd1");
    Assignment grounding2 = groundingVar.outcomeArrayToAssignment("gnd2");
    
    trainingData.add(Example.create(word1, grounding1));
    trainingData.add(Example.create(word2, grounding2));
  }
  
  public void testTrain() {
    StochasticGradientTrainer trainer = StochasticGradientTrainer.createWithL2Regularization(1000L, 1, 1.0, true, false, 0.001, new DefaultLogFunction());
    LoglikelihoodOracle oracle = new LoglikelihoodOracle(pfg, new JunctionTree());
    
    SufficientStatistics initialParameters = pfg.getNewSufficientStatistics();
    // With all-zero parameters the clusters c1 and c2 are interchangeable and receive identical
    // gradients, so a small random perturbation is needed for them to separate into one cluster
    // per word.
    initialParameters.perturb(.01);
    // The assignment adapter lets the log-likelihood oracle consume the Assignment-to-Assignment
    // examples directly; the result is the trained parameter vector.
    SufficientStatistics finalParameters = trainer.train((GradientOracle) OracleAdapter.createAssignmentAdapter((GradientOracle) oracle), initialParameters, trainingData);

    // Conditioning on an empty assignment turns the parametric model into a plain factor graph
    // with nothing observed, so the predictor supplies the word at query time.
    FactorGraph fg = pfg.getModelFromParameters(finalParameters).conditional(DynamicAssignment.EMPTY);
    Predictor<Assignment, Assignment> fgp = new FactorGraphPredictor.SimpleFactorGraphPredictor(fg, groundingVar, new JunctionTree());
    
    for (Example<Assignment, Assignment> ex : trainingData) {
      Assignment predicted = fgp.getBestPrediction(ex.getInput()).getBestPrediction();
      // Only fit on the training set is checked: word1 must predict gnd1 and word2 must predict
      // gnd2.
      assertEquals(ex.getOutput(), predicted);
    }
  }
  
  /**
   * Trains SimpleGroundingModel from the three CSV files on the given rows, passing 100 to train,
   * then predicts a path for each row and compares it with the row's expected path.
   */
  public void runSimpleGroundingTest(String[][] trainingDataArray) {
    SimpleGroundingModel simpleGroundingModel = new SimpleGroundingModel(
        "data/cobot/test/simple/model_test_prism.csv", "data/cobot/test/simple/model_test_path_prism.csv", "data/cobot/test/simple/word_test.csv", 2, 2);
    SufficientStatistics parameters = simpleGroundingModel.train(trainingDataArray, 100);
    Predictor<Assignment, Assignment> fgp = simpleGroundingModel.getPathPredictor(parameters);
    
    for (Example<Assignment, Assignment> ex : simpleGroundingModel.dataTableToAssignments(trainingDataArray)) {
      Assignment predicted = fgp.getBestPrediction(ex.getInput()).getBestPrediction();
      Assignment testOutput = ex.getOutput().intersection(simpleGroundingModel.pathVar);
      // Rows whose expected output holds no path value are still used in training but are not
      // checked.
      if (testOutput.size() > 0) {
        System.out.println(testOutput + " " + predicted);
        assertEquals(testOutput, predicted);
      }
    }
  }
  
  public void testSimpleGroundingModel() {
    // The expected path follows the first word alone: word1 gives path1 and word2 gives path2,
    // whatever the second word is.
    String[][] data = {
      {"word1", "word2", "path1", null},
      {"word1", "word1", "path1", null},
      {"word2", "word1", "path2", null},
      {"word2", "word2", "path2", null}};
    runSimpleGroundingTest(data);
  }
  
  public void testSimpleGroundingModel2() {
    // Here the path follows the second word instead (word2 gives path1, word1 gives path2), and
    // two extra rows with no path tie the second word to an lnd value in the fourth column.
    String[][] data = {
      {null, "word2", null, "lnd1"},
      {null, "word1", null, "lnd2"},
      {"word1", "word2", "path1", null},
      {"word2", "word2", "path1", null},
      {"word1", "word1", "path2", null}, 
      {"word2", "word1", "path2", null}
    };
    runSimpleGroundingTest(data);
  }

}
