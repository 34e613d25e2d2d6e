/*
 * Builds, trains and applies a log-linear factor graph that predicts a landmark from a phrase of
 * words. Each word in the 'words' plate gets a hidden category with values c0 to cN-1. One factor
 * per word links that category to the word through features from the word file, and another links
 * it to the single landmark through features from the landmark file. constructGraphicalModel must
 * run first, as the constructor ensures, because it sets the variables that conversion and
 * prediction use. Training fits parameters by stochastic gradient on the log-likelihood with
 * junction-tree inference.
 */
package edu.cmu.ml.rtw.users.jayantk.cobot;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.primitives.Ints;
import com.jayantkrish.jklol.evaluation.Example;
import com.jayantkrish.jklol.evaluation.FactorGraphPredictor;
import com.jayantkrish.jklol.evaluation.Predictor;
import com.jayantkrish.jklol.inference.JunctionTree;
import com.jayantkrish.jklol.models.DiscreteFactor;
import com.jayantkrish.jklol.models.DiscreteVariable;
import com.jayantkrish.jklol.models.TableFactor;
import com.jayantkrish.jklol.models.Variable;
import com.jayantkrish.jklol.models.VariableNumMap;
import com.jayantkrish.jklol.models.dynamic.DynamicAssignment;
import com.jayantkrish.jklol.models.dynamic.DynamicFactorGraph;
import com.jayantkrish.jklol.models.dynamic.VariableNamePattern;
import com.jayantkrish.jklol.models.dynamic.WrapperVariablePattern;
import com.jayantkrish.jklol.models.loglinear.DiscreteLogLinearFactor;
import com.jayantkrish.jklol.models.parametric.ParametricFactorGraph;
import com.jayantkrish.jklol.models.parametric.ParametricFactorGraphBuilder;
import com.jayantkrish.jklol.models.parametric.SufficientStatistics;
import com.jayantkrish.jklol.training.DefaultLogFunction;
import com.jayantkrish.jklol.training.LoglikelihoodOracle;
import com.jayantkrish.jklol.training.StochasticGradientTrainer;
import com.jayantkrish.jklol.util.Assignment;

import edu.cmu.ml.rtw.time.utils.IoUtil;

import java.util.Arrays;
import java.util.List;

import joptsimple.OptionParser;
import joptsimple.OptionSet;
import joptsimple.OptionSpec;

public class AdjNounGroundingModel {

  /**
   * Value domains read from the two feature files, plus the generated category names; all are
   * filled in by constructGraphicalModel.
   */
  private Variable landmarkVariableType;
  private Variable categoryVariableType;
  private Variable wordVariableType;
  private Variable wordFeatureType;
  private Variable landmarkFeatureType;

  /**
   * Set by constructGraphicalModel; categoryVar and categoryWordVar are plate-pattern views named
   * with the 'words/?(0)/' prefix, not fixed variables.
   */
  public VariableNumMap landmarkVar;
  public VariableNumMap categoryVar;
  public VariableNumMap categoryWordVar;

  
  private ParametricFactorGraph pfg;

  /**
   * Variable numbers for the feature variables, kept apart from the plate variables 1 and 2 and
   * from each other, because feature tensors are joined by outerProduct and split again with
   * removeAll. CATEGORY_FEATURE_VAR_NUM is also passed to addPlate.
   */
  private final int CATEGORY_FEATURE_VAR_NUM = 10000;
  private final int LANDMARK_FEATURE_VAR_NUM = 10001;
  
  private final int WORD_FEATURE_VAR_NUM = 10004;
  
  public AdjNounGroundingModel (String landmarkFeatureFilename,
                                String wordFeatureFilename,
                                int numCategories) {
    constructGraphicalModel(landmarkFeatureFilename, wordFeatureFilename, numCategories);
  }

  public SufficientStatistics train(List<Example<DynamicAssignment, DynamicAssignment>> data, int iterations) {
    // Gradient trainer with L2 regularization and default logging; the oracle computes
    // log-likelihood gradients using junction-tree inference over each example's graph.
    StochasticGradientTrainer trainer = StochasticGradientTrainer.createWithL2Regularization(iterations, data.size(), 1.0, true, false, 1e-2, new DefaultLogFunction());
    LoglikelihoodOracle oracle = new LoglikelihoodOracle (
        pfg,
        new JunctionTree() 
      );
    SufficientStatistics initialParameters = pfg.getNewSufficientStatistics();
    // Every category value has the same feature structure, so unperturbed starting weights would
    // give each category the same gradient; the small perturbation lets them diverge.
    initialParameters.perturb(1e-2);
    SufficientStatistics finalParameters = trainer.train(oracle, initialParameters, data);

    // Prints each parameter block and then a readable description before returning.
    for (SufficientStatistics parameter : finalParameters.coerceToList().getStatistics()) {
      System.out.println("Parameters:" + parameter);
    }
    System.out.println(pfg.getParameterDescription(finalParameters));      

    return finalParameters;
  }

  public SufficientStatistics train(String[][] data, int iterations) {
    return train (
        dataTableToAssignments (data), 
        iterations
      );
  }

  /**
   * Column 0 holds the space-separated words and column 1 the landmark name. Example: the row
   * {'red box', 'l3'} yields a two-entry plate with category_word red and box as input, and
   * landmark l3 as output. Categories stay unobserved in both.
   */
  public List<Example<DynamicAssignment, DynamicAssignment>> dataTableToAssignments(String[][] data) {
    List<Example<DynamicAssignment, DynamicAssignment>> dynamicAssignments = Lists.newArrayList();
    for(int i = 0; i < data.length; i++) {
      String[] words = data[i][0].split(" ");
      List<Assignment> wordAssignments = Lists.newArrayList();
      for(int j = 0; j < words.length; j++) {
        // Each word must be a value from column 0 of the word feature file, since categoryWordVar
        // uses that domain.
        wordAssignments.add(categoryWordVar.outcomeArrayToAssignment(words[j]));
      }
      DynamicAssignment input = DynamicAssignment.createPlateAssignment("words", wordAssignments);
      DynamicAssignment output = DynamicAssignment.fromAssignment(landmarkVar.outcomeArrayToAssignment(data[i][1]));

      dynamicAssignments.add(Example.create(input, output));
    }

    return dynamicAssignments;
  }

  public DynamicFactorGraph getFactorGraph(SufficientStatistics parameters) {
    return pfg.getModelFromParameters(parameters);
  }

  /**
   * Predicts only the landmark variable; the words come from the example input.
   */
  public Predictor<DynamicAssignment, DynamicAssignment> getLandmarkPredictor(SufficientStatistics parameters) {
    return new FactorGraphPredictor (
      getFactorGraph(parameters),
      new WrapperVariablePattern(this.landmarkVar),
      new JunctionTree()
    );
  }
  
  public void constructGraphicalModel(String landmarkFeatureFilename,
                                      String wordFeatureFilename,
                                      int numCategories) {
    // Each domain comes from a comma-separated column: column 0 gives the values and column 1 the
    // feature names, for both files.
    landmarkVariableType = new DiscreteVariable("landmarks", IoUtil.LoadFieldFromFile(landmarkFeatureFilename, ",", 0));
    landmarkFeatureType = new DiscreteVariable("landmarkFeatures", IoUtil.LoadFieldFromFile(landmarkFeatureFilename, ",", 1));
    wordVariableType = new DiscreteVariable("words", IoUtil.LoadFieldFromFile(wordFeatureFilename, ",", 0));
    wordFeatureType = new DiscreteVariable("pathFeatures", IoUtil.LoadFieldFromFile(wordFeatureFilename, ",", 1));
    List<String> categories = Lists.newArrayList();
    for (int i = 0; i < numCategories; i++) {
      // For numCategories 3 the category values are c0, c1 and c2.
      categories.add("c" + i);
    }
    categoryVariableType = new DiscreteVariable("category", categories);

    ParametricFactorGraphBuilder builder = new ParametricFactorGraphBuilder();
    builder.addVariable("landmark", landmarkVariableType);
    landmarkVar = builder.getVariables().getVariablesByName("landmark");

    //-------------- Create word plate variables: <category_word, category>
    VariableNumMap wordPlateVars = new VariableNumMap(
        Ints.asList(
            1,2
        ),
        Arrays.asList(
            "category_word",
            "category"
        ),
        Arrays.asList(
          wordVariableType,
          categoryVariableType
        ));

    // Registers the plate of (category_word, category) pairs under the name 'words', the same name
    // the input plate assignments use.
    builder.addPlate("words", wordPlateVars, CATEGORY_FEATURE_VAR_NUM);
    // The default plate pattern view of the plate variables.
    VariableNumMap wordPlatePattern = new VariableNumMap(
                                                         Ints.asList(1,2),
                                                         Arrays.asList("words/?(0)/category_word",
                                                                       "words/?(0)/category"),
                                                         Arrays.asList(wordVariableType, categoryVariableType));
    categoryVar = wordPlatePattern.getVariablesByName("words/?(0)/category");
    categoryWordVar = wordPlatePattern.getVariablesByName(("words/?(0)/category_word"));

    // -------------- Create variables for landmark and word features
    VariableNumMap landmarkFeatureVar = VariableNumMap.singleton(
                                                                 LANDMARK_FEATURE_VAR_NUM,
                                                                 "landmarkFeatures", landmarkFeatureType);

    VariableNumMap wordFeatureVar = VariableNumMap.singleton(
                                                             WORD_FEATURE_VAR_NUM,
                                                             "wordFeatures", wordFeatureType);

    //---------------  Features for category->word
    DiscreteFactor categoryIndicatorFeatures = DiscreteLogLinearFactor.createIndicatorFeatureTensor(categoryVar,
                                                                                                    CATEGORY_FEATURE_VAR_NUM, null);
    System.out.println("loading word->category features");
    // Rows of the word file become (word, feature) entries of a table over categoryWordVar and
    // wordFeatureVar.
    DiscreteFactor wordFeatures = TableFactor.fromDelimitedFile(Arrays.asList(
                                                                              categoryWordVar,
                                                                              wordFeatureVar)
                                                                ,
                                                                IoUtil.LoadFile(wordFeatureFilename), ",", false);

    // The indicator tensor has one feature per category value; crossing it with the word table
    // gives a word feature f a separate weight for each of c0, c1 and so on.
    DiscreteFactor categoryWordFeatures = categoryIndicatorFeatures.outerProduct(wordFeatures);

    VariableNumMap categoryAndWord = categoryVar.union(categoryWordVar);
    // Removing the category and word variables leaves the two feature variables that index the
    // weights.
    VariableNumMap featureVariables = categoryWordFeatures.getVars().removeAll(categoryAndWord);
    // The template uses plate variables only, so the factor is copied once per word.
    builder.addFactor("categoryWordFactor",
                      new DiscreteLogLinearFactor(categoryAndWord,
                                                  featureVariables,
                                                  categoryWordFeatures),
                      VariableNamePattern.fromTemplateVariables(wordPlatePattern,
                                                                VariableNumMap.EMPTY));

    //---------------  Features for landmark->category
    System.out.println("loading landmark features");
    DiscreteFactor landmarkFeatures = TableFactor.fromDelimitedFile(Arrays.asList(
                                                                                  landmarkVar,
                                                                                  landmarkFeatureVar)
                                                                    ,
                                                                    IoUtil.LoadFile(landmarkFeatureFilename), ",", false);

    // Same crossing for landmark features, giving one weight per (category, landmark feature)
    // pair.
    DiscreteFactor categoryLandmarkFeatures = categoryIndicatorFeatures.outerProduct(landmarkFeatures);
    VariableNumMap categoryAndLandmark = landmarkVar.union(categoryVar);
    featureVariables = categoryLandmarkFeatures.getVars().removeAll(categoryAndLandmark);

    // categoryVar is the plate template and landmarkVar stays fixed, so each word's category is
    // tied to the one landmark.
    builder.addFactor("categoryLandmarkFactor",
                      new DiscreteLogLinearFactor(categoryAndLandmark,
                                                  featureVariables,
                                                  categoryLandmarkFeatures),
                      VariableNamePattern.fromTemplateVariables(categoryVar, landmarkVar));
    
    // The built graph holds no weights; they come from train and are applied in getFactorGraph.
    pfg = builder.build();
  }

  private static String [][] readDelimitedFile(String filename, String delimiter, int expectedNumColumns) {
    List<String> lines = IoUtil.LoadFile(filename);
    String[][] dataTable = new String[lines.size()][];
    for(int i = 0; i < lines.size(); i++) {
      String[] chunks = lines.get(i).split(delimiter);
      // Every line must split into exactly expectedNumColumns pieces, with the line itself as the
      // error message. Since split drops trailing empty strings, 'red box;' gives one piece and
      // fails for two columns.
      Preconditions.checkState(chunks.length == expectedNumColumns, lines.get(i));
      dataTable[i] = chunks;
    }
    return dataTable;    
  }
  
  public static void main(String[] args) {
    OptionParser parser = new OptionParser();
    // All six options are required.
    OptionSpec<String> landmarkFeatureFilename     = parser.accepts("landmarkFeatures").withRequiredArg().ofType(String.class).required();
    OptionSpec<String> wordFeatureFilename     = parser.accepts("wordFeatures").withRequiredArg().ofType(String.class).required();

    OptionSpec<String> trainingDataFile   = parser.accepts("trainingData").withRequiredArg().ofType(String.class).required();
    OptionSpec<String> testDataFile   = parser.accepts("testData").withRequiredArg().ofType(String.class).required();

    OptionSpec<Integer> numCategoryClusters   = parser.accepts("categoryClusters").withRequiredArg().ofType(Integer.class).required();
    OptionSpec<Integer> trainingIterations   = parser.accepts("trainingIterations").withRequiredArg().ofType(Integer.class).required();

    OptionSet options = parser.parse(args);
    String[][] trainingData = readDelimitedFile(options.valueOf(trainingDataFile), ";", 2);
    AdjNounGroundingModel simpleGroundingModel = new AdjNounGroundingModel(options.valueOf(landmarkFeatureFilename),
                                                                           options.valueOf(wordFeatureFilename),
                                                                           options.valueOf(numCategoryClusters));
    // Tables are converted only after the model exists, because conversion uses its variables.
    List<Example<DynamicAssignment, DynamicAssignment>> trainingDataExamples = simpleGroundingModel.dataTableToAssignments(trainingData);
    String[][] testData = readDelimitedFile(options.valueOf(testDataFile), ";", 2);
    List<Example<DynamicAssignment, DynamicAssignment>> testDataExamples = simpleGroundingModel.dataTableToAssignments(testData);

    SufficientStatistics parameters = simpleGroundingModel.train(trainingDataExamples, options.valueOf(trainingIterations));
    Predictor<DynamicAssignment, DynamicAssignment> fgp = simpleGroundingModel.getLandmarkPredictor(parameters);

    // For each test example, prints the input, the gold landmark assignment and the predicted one.
    for (Example<DynamicAssignment, DynamicAssignment> ex : testDataExamples) {
      DynamicAssignment predicted = fgp.getBestPrediction(ex.getInput()).getBestPrediction();
      DynamicAssignment testOutput = ex.getOutput();
      System.out.println(ex.getInput() + " " + testOutput + " " + predicted);
    }

    System.exit(0);
  }
}
