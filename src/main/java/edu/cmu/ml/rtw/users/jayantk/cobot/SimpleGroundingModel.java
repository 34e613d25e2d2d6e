/*
 * Builds and trains a log-linear factor graph that links a relation word and a category word to
 * hidden relation and category clusters, which in turn score paths and landmarks through feature
 * tables read from comma-separated files. The constructor runs constructGraphicalModel, which sets
 * the variable maps and the parametric graph that train, dataTableToAssignments and
 * getPathPredictor all read, so it must come first. Four-field rows become examples with the two
 * words as input and path plus landmark as output. Stochastic gradient training fits the weights,
 * and the path predictor then picks a path from the words alone; main wires this up from
 * command-line options.
 */
package edu.cmu.ml.rtw.users.jayantk.cobot;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.jayantkrish.jklol.evaluation.Example;
import com.jayantkrish.jklol.evaluation.FactorGraphPredictor;
import com.jayantkrish.jklol.evaluation.Predictor;
import com.jayantkrish.jklol.inference.JunctionTree;
import com.jayantkrish.jklol.models.DiscreteFactor;
import com.jayantkrish.jklol.models.DiscreteVariable;
import com.jayantkrish.jklol.models.FactorGraph;
import com.jayantkrish.jklol.models.TableFactor;
import com.jayantkrish.jklol.models.Variable;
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

import edu.cmu.ml.rtw.time.utils.IoUtil;

import java.util.Arrays;
import java.util.List;

import joptsimple.OptionParser;
import joptsimple.OptionSet;
import joptsimple.OptionSpec;

public class SimpleGroundingModel {
  // Logical types
  private Variable landmarkVariableType; 
  private Variable pathVariableType; 
  private Variable categoryVariableType;
  private Variable relationVariableType;
  private Variable wordVariableType;
  private Variable wordFeatureType;
  private Variable landmarkFeatureType;
  private Variable pathFeatureType;
  
  // Variables of the factor graph
  public VariableNumMap landmarkVar;
  public VariableNumMap pathVar;
  public VariableNumMap categoryVar;
  public VariableNumMap relationVar;
  public VariableNumMap relationWordVar;
  public VariableNumMap categoryWordVar;
  
  private ParametricFactorGraph pfg;

  /**
   * Fixed numbers for variables made outside the builder; they are unioned with builder variables
   * when outer products form, so they must not equal the numbers the builder gives the six model
   * variables.
   */
  private final int LANDMARK_FEATURE_VAR_NUM = 10000;  
  private final int PATH_FEATURE_VAR_NUM = 10001;
  private final int CATEGORY_FEATURE_VAR_NUM = 10002;
  private final int RELATION_FEATURE_VAR_NUM = 10003;
  private final int WORD_FEATURE_VAR_NUM = 10004;

  public SimpleGroundingModel(String landmarkFeatureFilename, 
                              String pathFeatureFilename, 
                              String wordFeatureFilename,
                              int numCategories, int numRelations) {
    constructGraphicalModel(landmarkFeatureFilename, pathFeatureFilename, 
                            wordFeatureFilename, numCategories, numRelations);
  }

  public SufficientStatistics train(List<Example<Assignment, Assignment>> data, int iterations) {
    StochasticGradientTrainer trainer = StochasticGradientTrainer.createWithL2Regularization(iterations, 1, 1.0, true, false, 0.01, new DefaultLogFunction());
    LoglikelihoodOracle oracle = new LoglikelihoodOracle(pfg, new JunctionTree());
    SufficientStatistics initialParameters = pfg.getNewSufficientStatistics(); 
    // Category and relation values are anonymous clusters with identical indicator features, so
    // from an all-zero start every cluster would get the same gradient and stay interchangeable;
    // the small random perturbation breaks that symmetry.
    initialParameters.perturb(0.01);
    // The adapter lets the assignment-based log-likelihood oracle consume Example pairs,
    // conditioning on the input words and fitting the path and landmark outputs.
    return trainer.train(
    		(GradientOracle)OracleAdapter.createAssignmentAdapter((GradientOracle)oracle), 
        initialParameters, data);
  }
  
  public SufficientStatistics train(String[][] data, int iterations) {
    return train(dataTableToAssignments(data), iterations);
  }
  
  public List<Example<Assignment, Assignment>> dataTableToAssignments(String[][] data) {
    // This order must match the column order of each data row: a row {"go", "kitchen", "p1", "l2"}
    // assigns relation_word=go, category_word=kitchen, path=p1, landmark=l2, and each value must
    // be among the values loaded from the feature files.
    List<VariableNumMap> varOrder = Arrays.asList(relationWordVar, categoryWordVar,
        pathVar, landmarkVar);    
    List<Assignment> assignments = VariableNumMap.outcomeTableToAssignment(data, 
        varOrder);

    System.out.println(assignments);
    // Words are the observed input and path plus landmark the supervised output; category and
    // relation are never in either set, so training treats them as hidden.
    VariableNumMap inputVars = relationWordVar.union(categoryWordVar);
    VariableNumMap outputVars = pathVar.union(landmarkVar);
    return Example.fromAssignments(assignments, inputVars, outputVars);
  }
  
  public FactorGraph getFactorGraph(SufficientStatistics parameters) {
    // Conditioning on the empty dynamic assignment turns the parametric model into a plain factor
    // graph without fixing any variable's value.
    return pfg.getModelFromParameters(parameters).conditional(DynamicAssignment.EMPTY); 
  }
  
  public Predictor<Assignment, Assignment> getPathPredictor(SufficientStatistics parameters) {
    FactorGraph fg = getFactorGraph(parameters); 
    // Only pathVar is reported in predictions, and junction-tree inference is run over the graph
    // built from the given parameters.
    return new FactorGraphPredictor.SimpleFactorGraphPredictor(fg, pathVar, new JunctionTree());
  }
  
  public void constructGraphicalModel(String landmarkFeatureFilename, 
                                      String pathFeatureFilename, 
                                      String wordFeatureFilename,
                                      int numCategories, int numRelations) {
    // Column 0 of the landmark file names the landmark and column 1 a feature of it; the same file
    // is read again below as a table over these two variables.
    landmarkVariableType = new DiscreteVariable("landmarks", IoUtil.LoadFieldFromFile(landmarkFeatureFilename, ",", 0));
    landmarkFeatureType = new DiscreteVariable("landmarkFeatures", IoUtil.LoadFieldFromFile(landmarkFeatureFilename, ",", 1));
    pathVariableType = new DiscreteVariable("paths", IoUtil.LoadFieldFromFile(pathFeatureFilename, ",", 0));
    // Column 1 of the path file holds a landmark, matching the path, landmark, feature order used
    // when the path table is read below, so the path feature type comes from column 2.
    pathFeatureType = new DiscreteVariable("pathFeatures", IoUtil.LoadFieldFromFile(pathFeatureFilename, ",", 2));
    wordVariableType = new DiscreteVariable("words", IoUtil.LoadFieldFromFile(wordFeatureFilename, ",", 0));
    wordFeatureType = new DiscreteVariable("pathFeatures", IoUtil.LoadFieldFromFile(wordFeatureFilename, ",", 1));
    
    List<String> categories = Lists.newArrayList();
    // Cluster values are just generated labels: numCategories = 3 gives c0, c1, c2, and 0 gives a
    // variable with no values.
    for (int i = 0; i < numCategories; i++) {
      categories.add("c" + i);
    }
    
    List<String> relations = Lists.newArrayList();
    for (int i = 0; i < numRelations; i++) {
      relations.add("r" + i);
    }

    categoryVariableType = new DiscreteVariable("category", categories);
    relationVariableType = new DiscreteVariable("relation", relations);
    
    ParametricFactorGraphBuilder builder = new ParametricFactorGraphBuilder();
    builder.addVariable("landmark", landmarkVariableType);
    builder.addVariable("path", pathVariableType);
    builder.addVariable("category", categoryVariableType);
    builder.addVariable("relation", relationVariableType);
    // Both word slots share one word type, so any word from the word file can fill either slot and
    // both factors can reuse the same feature table.
    builder.addVariable("relation_word", wordVariableType);
    builder.addVariable("category_word", wordVariableType);
    
    landmarkVar = builder.getVariables().getVariablesByName("landmark");
    pathVar = builder.getVariables().getVariablesByName("path");
    categoryVar = builder.getVariables().getVariablesByName("category");
    relationVar = builder.getVariables().getVariablesByName("relation");
    relationWordVar = builder.getVariables().getVariablesByName("relation_word");    
    categoryWordVar = builder.getVariables().getVariablesByName("category_word");
    
    VariableNumMap landmarkFeatureVar = VariableNumMap.singleton(LANDMARK_FEATURE_VAR_NUM, "landmarkFeatures", landmarkFeatureType);
    VariableNumMap pathFeatureVar = VariableNumMap.singleton(PATH_FEATURE_VAR_NUM, "pathFeatures", pathFeatureType);
    VariableNumMap wordFeatureVar = VariableNumMap.singleton(WORD_FEATURE_VAR_NUM, "wordFeatures", wordFeatureType);

    // Creates one indicator per category value on the extra variable CATEGORY_FEATURE_VAR_NUM, so
    // the outer products below give each cluster a separate weight per feature.
    DiscreteFactor categoryIndicatorFeatures = DiscreteLogLinearFactor.createIndicatorFeatureTensor(categoryVar, CATEGORY_FEATURE_VAR_NUM, null);
    DiscreteFactor relationIndicatorFeatures = DiscreteLogLinearFactor.createIndicatorFeatureTensor(relationVar, RELATION_FEATURE_VAR_NUM, null);

    // word -> relation features.
    System.out.println("loading word->relation features");
    DiscreteFactor wordFeatures = TableFactor.fromDelimitedFile(Arrays.asList(relationWordVar, wordFeatureVar), IoUtil.LoadFile(wordFeatureFilename), ",", false);
    // The outer product pairs every relation indicator with every word feature: 2 relation
    // clusters and 5 word features yield 10 weights, letting each cluster learn which word
    // features point to it.
    DiscreteFactor relationWordFeatures = relationIndicatorFeatures.outerProduct(wordFeatures);
    VariableNumMap relationAndWord = relationVar.union(relationWordVar);

    // What remains after removing the factor's own variables is the relation indicator variable
    // plus the word feature variable, which together index the weights.
    VariableNumMap featureVariables = relationWordFeatures.getVars().removeAll(relationAndWord);
    builder.addUnreplicatedFactor("word->relation", new DiscreteLogLinearFactor(relationAndWord, featureVariables, relationWordFeatures));

    // word -> category features
    System.out.println("loading word->category features");
    // The same word file is read again, this time bound to the category-word slot, so
    // word-to-category weights are learned separately from word-to-relation ones.
    wordFeatures = TableFactor.fromDelimitedFile(Arrays.asList(categoryWordVar, wordFeatureVar), IoUtil.LoadFile(wordFeatureFilename), ",", false);
    DiscreteFactor categoryWordFeatures = categoryIndicatorFeatures.outerProduct(wordFeatures);
    VariableNumMap categoryAndWord = categoryVar.union(categoryWordVar);

    featureVariables = categoryWordFeatures.getVars().removeAll(categoryAndWord);
    builder.addUnreplicatedFactor("word->category", new DiscreteLogLinearFactor(categoryAndWord, featureVariables, categoryWordFeatures));

    // landmark features
    System.out.println("loading landmark features");
    DiscreteFactor landmarkFeatures = TableFactor.fromDelimitedFile(Arrays.asList(landmarkVar, landmarkFeatureVar), IoUtil.LoadFile(landmarkFeatureFilename), ",", false);
    DiscreteFactor categoryLandmarkFeatures = categoryIndicatorFeatures.outerProduct(landmarkFeatures);
    // This factor connects category clusters to landmarks, so a category word influences the
    // landmark only through the shared category variable.
    VariableNumMap categoryAndLandmark = landmarkVar.union(categoryVar);

    featureVariables = categoryLandmarkFeatures.getVars().removeAll(categoryAndLandmark);
    builder.addUnreplicatedFactor("landmark->category", new DiscreteLogLinearFactor(categoryAndLandmark, featureVariables, categoryLandmarkFeatures));

    // path features
    System.out.println("loading path features");
    // Path features depend jointly on path and landmark, so the relation factor scores
    // path-landmark pairs rather than paths alone.
    DiscreteFactor pathFeatures = TableFactor.fromDelimitedFile(Arrays.asList(pathVar, landmarkVar, pathFeatureVar), IoUtil.LoadFile(pathFeatureFilename), ",", false);
    DiscreteFactor relationPathFeatures = relationIndicatorFeatures.outerProduct(pathFeatures);
    // Relation is the only variable this factor shares with the word-to-relation factor, so the
    // relation word affects path choice only through the relation cluster.
    VariableNumMap relationAndPath = VariableNumMap.unionAll(relationVar, pathVar, landmarkVar);

    featureVariables = relationPathFeatures.getVars().removeAll(relationAndPath);
    builder.addUnreplicatedFactor("relation->path", new DiscreteLogLinearFactor(relationAndPath, featureVariables, relationPathFeatures));
    
    // The built parametric graph is what training, prediction and getFactorGraph all read; factors
    // added after this call would not be part of it.
    pfg = builder.build();
  }
  
  /**
   * The delimiter is treated as a regular expression by String.split, and trailing empty fields
   * are dropped, so a line like "a;b;c;" yields three chunks and fails the four-column check.
   */
  private static String[][] readDelimitedFile(String filename, String delimiter,
      int expectedNumColumns) {
    List<String> lines = IoUtil.LoadFile(filename);
    String[][] dataTable = new String[lines.size()][];
    for (int i = 0; i < lines.size(); i++) {
      String[] chunks = lines.get(i).split(delimiter);
      // A line with the wrong field count throws IllegalStateException with that line as the
      // message and stops loading.
      Preconditions.checkState(chunks.length == expectedNumColumns, lines.get(i));
      dataTable[i] = chunks;
    }
    return dataTable;
  }
  
  public static void main(String[] args) {
    OptionParser parser = new OptionParser();
    OptionSpec<String> landmarkFeatureFilename = 
        parser.accepts("landmarkFeatures").withRequiredArg().ofType(String.class).required();
    OptionSpec<String> pathFeatureFilename = 
        parser.accepts("pathFeatures").withRequiredArg().ofType(String.class).required();
    OptionSpec<String> wordFeatureFilename = 
        parser.accepts("wordFeatures").withRequiredArg().ofType(String.class).required();
    OptionSpec<String> trainingDataFile = 
        parser.accepts("trainingData").withRequiredArg().ofType(String.class).required();
    OptionSpec<String> testDataFile = 
        parser.accepts("testData").withRequiredArg().ofType(String.class).required();
    OptionSpec<Integer> numCategoryClusters = 
        parser.accepts("categoryClusters").withRequiredArg().ofType(Integer.class).required();
    OptionSpec<Integer> numRelationClusters = 
        parser.accepts("relationClusters").withRequiredArg().ofType(Integer.class).required();
    OptionSpec<Integer> trainingIterations = 
        parser.accepts("trainingIterations").withRequiredArg().ofType(Integer.class).required();
    
    OptionSet options = parser.parse(args);
    
    // Training and test files use semicolons, unlike the comma-separated feature files, with the
    // four columns in the order dataTableToAssignments expects.
    String[][] trainingData = readDelimitedFile(options.valueOf(trainingDataFile), ";", 4);
    SimpleGroundingModel simpleGroundingModel = new SimpleGroundingModel(
        options.valueOf(landmarkFeatureFilename), options.valueOf(pathFeatureFilename),
        options.valueOf(wordFeatureFilename), options.valueOf(numCategoryClusters),
        options.valueOf(numRelationClusters));
    List<Example<Assignment, Assignment>> trainingDataExamples = simpleGroundingModel.dataTableToAssignments(trainingData);
    
    String[][] testData = readDelimitedFile(options.valueOf(testDataFile), ";", 4);
    // Test rows are converted with the same variables, so their words, paths and landmarks must
    // also appear in the feature files.
    List<Example<Assignment, Assignment>> testDataExamples = simpleGroundingModel.dataTableToAssignments(testData);
    
    SufficientStatistics parameters = simpleGroundingModel.train(trainingDataExamples, 
        options.valueOf(trainingIterations));
    Predictor<Assignment, Assignment> fgp = simpleGroundingModel.getPathPredictor(parameters);

    for (Example<Assignment, Assignment> ex : testDataExamples) {
      Assignment predicted = fgp.getBestPrediction(ex.getInput()).getBestPrediction();
      // The true output is cut down to the path so it lines up with the prediction, which covers
      // only pathVar.
      Assignment testOutput = ex.getOutput().intersection(simpleGroundingModel.pathVar); 
      // Each test example prints its input words, the true path and the predicted path on one
      // line.
      System.out.println(ex.getInput() + " " + testOutput + " " + predicted);
    }
    
    System.exit(0);
  }
}
