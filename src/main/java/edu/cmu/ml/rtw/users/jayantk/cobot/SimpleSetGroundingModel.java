/*
 * Learns whether a named grounding fits a word, through a category variable that is never
 * observed. constructGraphicalModel takes the value sets of words, grounding names and their
 * features from two comma-separated files. It builds a parametric factor graph with one factor
 * from word features to category and one from grounding features to category and the true/false
 * grounding. dataTableToAssignments turns word, name, T/F rows into examples that also carry each
 * side's feature weights, train fits parameters by stochastic gradient on the log-likelihood, and
 * getGroundingPredictor predicts the true/false variable. Every method relies on the variables and
 * graph the constructor sets.
 */
package edu.cmu.ml.rtw.users.jayantk.cobot;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.jayantkrish.jklol.evaluation.Example;
import com.jayantkrish.jklol.evaluation.FactorGraphPredictor;
import com.jayantkrish.jklol.evaluation.LossFunctions;
import com.jayantkrish.jklol.evaluation.Predictor;
import com.jayantkrish.jklol.evaluation.TestSetEvaluation;
import com.jayantkrish.jklol.inference.JunctionTree;
import com.jayantkrish.jklol.models.DiscreteFactor;
import com.jayantkrish.jklol.models.DiscreteVariable;
import com.jayantkrish.jklol.models.FactorGraph;
import com.jayantkrish.jklol.models.ObjectVariable;
import com.jayantkrish.jklol.models.TableFactor;
import com.jayantkrish.jklol.models.VariableNumMap;
import com.jayantkrish.jklol.models.dynamic.DynamicAssignment;
import com.jayantkrish.jklol.models.loglinear.ConditionalLogLinearFactor;
import com.jayantkrish.jklol.models.parametric.ParametricFactor;
import com.jayantkrish.jklol.models.parametric.ParametricFactorGraph;
import com.jayantkrish.jklol.models.parametric.ParametricFactorGraphBuilder;
import com.jayantkrish.jklol.models.parametric.SufficientStatistics;
import com.jayantkrish.jklol.tensor.Tensor;
import com.jayantkrish.jklol.training.DefaultLogFunction;
import com.jayantkrish.jklol.training.GradientOracle;
import com.jayantkrish.jklol.training.LoglikelihoodOracle;
import com.jayantkrish.jklol.training.OracleAdapter;
import com.jayantkrish.jklol.training.StochasticGradientTrainer;
import com.jayantkrish.jklol.util.Assignment;

import edu.cmu.ml.rtw.time.utils.IoUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import joptsimple.OptionParser;
import joptsimple.OptionSet;
import joptsimple.OptionSpec;

public class SimpleSetGroundingModel {
	// Free variables in the intermediate graphical model.
	private DiscreteVariable categoryVariableType;
    private DiscreteVariable wordVariableType;

    /**
     * Two-valued type with outcomes "F" and "T"; the third column of every data row must be one of
     * these two strings.
     */
    private DiscreteVariable groundingVariableType;
    private DiscreteVariable groundingNameType;
    
    /**
     * Discrete types over the feature names in column 1 of each feature file; they index the
     * weight tensors stored in the feature variables and the parameters of the two factors.
     */
    private DiscreteVariable groundingFeatureList;
    private DiscreteVariable wordFeatureList;

    /**
     * Object types whose values are Tensor instances, so a whole feature vector is one observed
     * value rather than one variable per feature.
     */
    private ObjectVariable wordFeatureType;
    private ObjectVariable groundingFeatureType;

    /**
     * Handles to the model's variables, set by constructGraphicalModel (which the constructor
     * calls) and used to build and read assignments.
     */
    public VariableNumMap categoryVar;
    public VariableNumMap wordVar;
    public VariableNumMap groundingVar;
    public VariableNumMap groundingNameVar;
    public VariableNumMap groundingFeatureVar;
    public VariableNumMap wordFeatureVar;

    /**
     * Parametric graph built once by constructGraphicalModel; train, getFactorGraph and the
     * predictor all instantiate or score it.
     */
    private ParametricFactorGraph pfg;

    /**
     * The same name registers the true/false variable and later finds it again in an instantiated
     * graph, so both uses must agree.
     */
    private final String GROUNDING_VAR_NAME = "grounding";
    private final String GROUNDING_NAME_VAR_NAME = "groundingName";
    
	/**
	 * Reads both feature files at once to size the variable types; numCategories sets how many
	 * hidden category values exist and locallyNormalize picks the factors' conditional variables.
	 */
	public SimpleSetGroundingModel(String groundingFeatureFilename, String wordFeatureFilename,
    		int numCategories, boolean locallyNormalize) {
    	constructGraphicalModel(groundingFeatureFilename, wordFeatureFilename, numCategories,
    			locallyNormalize);
	}
	
	/**
	 * Estimate the model parameters from the provided data.
	 * @param data
	 * @return
	 */
	public SufficientStatistics train(List<Example<Assignment, Assignment>> data,
	        int iterations) {
	  // Pairs an L2-regularized stochastic gradient trainer with a log-likelihood oracle that runs
	  // junction tree inference; the category appears in neither input nor output of an example,
	  // so it is left to that inference.
	  StochasticGradientTrainer trainer = StochasticGradientTrainer.createWithL2Regularization(
          iterations, 1, 2.0, true, false, 0.0, new DefaultLogFunction());
    LoglikelihoodOracle oracle = new LoglikelihoodOracle(pfg, new JunctionTree());

    SufficientStatistics initialParameters = pfg.getNewSufficientStatistics();
    // Category values c0, c1, ... are interchangeable, so all-equal starting parameters would give
    // them identical gradients; the small perturbation breaks that tie.
    initialParameters.perturb(0.01);
    SufficientStatistics finalParameters = trainer.train(
        OracleAdapter.createAssignmentAdapter((GradientOracle) oracle), initialParameters, data);
    System.out.println(pfg.getParameterDescription(finalParameters));
    
    return finalParameters;
	}

	/**
	 * Convert a table (String[][]) of training data into a list of training
	 * examples. The table should have three columns: input word,
	 * grounding name, and true/false. Each row is a training example.
	 * 
	 * @param data
	 * @return
	 */
	public List<Example<Assignment, Assignment>> dataTableToAssignments(String[][] data,
	    String groundingFeatureFilename, String wordFeatureFilename) {
    // Discrete views of the two feature variables: they reuse the object variable's number but
    // take the feature-name type, so each feature file can be read as a table over (name,
    // feature).
    VariableNumMap groundingDiscrete = VariableNumMap.singleton(groundingFeatureVar.getOnlyVariableNum(),
        "foo", groundingFeatureList);
    VariableNumMap wordDiscrete = VariableNumMap.singleton(wordFeatureVar.getOnlyVariableNum(),
        "foo", wordFeatureList);

    // Both files are read again on each call from the paths passed here; they should be the files
    // given to the constructor so names and features match the variable types.
    DiscreteFactor groundingFeatures = TableFactor.fromDelimitedFile(Arrays.asList(groundingNameVar, groundingDiscrete),
        IoUtil.LoadFile(groundingFeatureFilename), ",", false);
    DiscreteFactor wordFeatures = TableFactor.fromDelimitedFile(Arrays.asList(wordVar, wordDiscrete),
        IoUtil.LoadFile(wordFeatureFilename), ",", false);

	  List<Example<Assignment, Assignment>> examples = Lists.newArrayList();
	  for (int i = 0; i < data.length; i++) {
	    // Column 0 is the word, column 1 the grounding name and column 2 "T" or "F"; each must be
	    // a value of its variable's type.
	    Assignment wordAssignment = wordVar.outcomeArrayToAssignment(data[i][0]);
	    Assignment groundingNameAssignment = groundingNameVar.outcomeArrayToAssignment(data[i][1]);
	    Assignment trueFalse = groundingVar.outcomeArrayToAssignment(data[i][2]);

      // Conditioning the feature table on this word leaves a factor over feature names, and its
      // weight tensor becomes the single object value of wordFeatureVar; a word listed with two
      // features gives a tensor holding those two features' weights.
      Assignment wordFeatureVector = wordFeatureVar.outcomeArrayToAssignment(wordFeatures.conditional(wordAssignment)
          .getWeights());
      Assignment groundingFeatureVector = groundingFeatureVar.outcomeArrayToAssignment(groundingFeatures.conditional(groundingNameAssignment)
          .getWeights());
      
      // The input holds the word, the name and both feature tensors, while the output is only the
      // true/false grounding; category stays unobserved.
      Assignment input = Assignment.unionAll(wordAssignment, groundingNameAssignment,
          wordFeatureVector, groundingFeatureVector);
      Assignment output = trueFalse;
      
      System.out.println("input: " + input + " output: " + output);
      
      examples.add(Example.create(input, output));
	  }
	  
    return examples;
	}
	
	public FactorGraph getFactorGraph(SufficientStatistics parameters) {
	  // Conditioning on an empty dynamic assignment turns the instantiated model into a plain
	  // FactorGraph with nothing observed.
	  return pfg.getModelFromParameters(parameters).conditional(DynamicAssignment.EMPTY);
	}
	
	public Predictor<Assignment, Assignment> getGroundingPredictor(SufficientStatistics parameters) {
	  // The grounding variable is found by name in the instantiated graph, and the predictor picks
	  // its best true/false value for an input using junction tree inference.
	  FactorGraph fg = getFactorGraph(parameters);
	  return new FactorGraphPredictor.SimpleFactorGraphPredictor(fg,
	      fg.getVariables().getVariablesByName(GROUNDING_VAR_NAME), new JunctionTree());
	}

	public void constructGraphicalModel(String groundingFeatureFilename, String wordFeatureFilename,
	    int numCategories, boolean locallyNormalize) {
	  groundingVariableType = new DiscreteVariable("boolean", Arrays.asList("F", "T"));
	  // Column 0 of each feature file supplies the value set of grounding names or words, column 1
	  // the feature names.
	  groundingNameType = new DiscreteVariable("groundingNames", IoUtil.LoadFieldFromFile(
        groundingFeatureFilename, ",", 0));
    wordVariableType = new DiscreteVariable("words", IoUtil.LoadFieldFromFile(
        wordFeatureFilename, ",", 0));
    
    groundingFeatureList = new DiscreteVariable("groundingFeatureList", IoUtil.LoadFieldFromFile(
        groundingFeatureFilename, ",", 1));
    // Tensor-valued feature variables match what dataTableToAssignments stores in them.
    groundingFeatureType = new ObjectVariable(Tensor.class);

    wordFeatureList = new DiscreteVariable("wordFeatures", IoUtil.LoadFieldFromFile(
        wordFeatureFilename, ",", 1));
    wordFeatureType = new ObjectVariable(Tensor.class);
        
    // Category values are named c0 through c(n-1); numCategories = 3 gives c0, c1 and c2.
    List<String> categories = Lists.newArrayList();
    for (int i = 0; i < numCategories; i++) {
      categories.add("c" + i);
    }
    categoryVariableType = new DiscreteVariable("category", categories);
    
    ParametricFactorGraphBuilder builder = new ParametricFactorGraphBuilder();

    // Each map is read back from the builder right after registration because the builder assigns
    // the variable numbers that the factors refer to.
    builder.addVariable("wordFeatures", wordFeatureType);
    builder.addVariable("groundingFeatures", groundingFeatureType);
    wordFeatureVar = builder.getVariables().getVariablesByName("wordFeatures");
    groundingFeatureVar = builder.getVariables().getVariablesByName("groundingFeatures");

    builder.addVariable("word", wordVariableType);
    builder.addVariable("groundingName", groundingNameType);
    wordVar = builder.getVariables().getVariablesByName("word");
    groundingNameVar = builder.getVariables().getVariablesByName(GROUNDING_NAME_VAR_NAME);
    
    builder.addVariable("category", categoryVariableType);
    builder.addVariable(GROUNDING_VAR_NAME, groundingVariableType);
    categoryVar = builder.getVariables().getVariablesByName("category");
    groundingVar = builder.getVariables().getVariablesByName(GROUNDING_VAR_NAME);

    ParametricFactor f;

    // Factor for word -> category.
    VariableNumMap conditionalVars = VariableNumMap.EMPTY;
    if (locallyNormalize) {
      conditionalVars = categoryVar;
    }
   // Scores each category from the word's feature tensor, with weights indexed through
   // wordFeatureList; locallyNormalize only swaps the empty conditional set for the category
   // itself.
   f = new ConditionalLogLinearFactor(wordFeatureVar, categoryVar, conditionalVars, wordFeatureList);
   builder.addUnreplicatedFactor("wordCategoryFactor", f);
    
    // Factor for category -> grounding.
    conditionalVars = VariableNumMap.EMPTY;
    if (locallyNormalize) {
      conditionalVars = groundingVar;
    }
   // Scores each joint value of grounding and category from the grounding's feature tensor; this
   // factor and the word factor share only categoryVar, so the word affects the prediction solely
   // through the category.
   f = new ConditionalLogLinearFactor(groundingFeatureVar, groundingVar.union(categoryVar), conditionalVars, groundingFeatureList);
   builder.addUnreplicatedFactor("categoryGroundingFactor", f);

	  // Built last, since the graph holds only variables and factors added before this call.
	  pfg = builder.build();
	}
	
  /**
   * Splits each line with String.split, which treats the delimiter as a regular expression, and
   * throws IllegalStateException quoting the line when its column count differs; trailing empty
   * fields are dropped, so a line ending in a delimiter fails, and an empty file gives a zero-row
   * table.
   */
  private static String[][] readDelimitedFile(String filename, String delimiter, int expectedNumColumns) {
    List<String> lines = IoUtil.LoadFile(filename);
    String[][] dataTable = new String[lines.size()][];
    for (int i = 0; i < lines.size(); i++) {
      String[] chunks = lines.get(i).split(delimiter);
      Preconditions.checkState(chunks.length == expectedNumColumns, lines.get(i));
      dataTable[i] = chunks;
    }
    return dataTable;
  }
	
  public static void main(String args[]) {
    // register commandline options
    OptionParser parser = new OptionParser();
    // Every option except locallyNormalize is required and parsing fails without it;
    // locallyNormalize is a flag with no argument.
    OptionSpec<String> groundingFeatureFilename = parser.accepts("groundingFeatures").withRequiredArg().ofType(String.class).required();
    OptionSpec<String> wordFeatureFilename = parser.accepts("wordFeatures").withRequiredArg().ofType(String.class).required();
    OptionSpec<String> trainingDataFile = parser.accepts("trainingData").withRequiredArg().ofType(String.class).required();
    OptionSpec<String> testDataFile = parser.accepts("testData").withRequiredArg().ofType(String.class).required();
    OptionSpec<Integer> numCategoryClusters = parser.accepts("categoryClusters").withRequiredArg().ofType(Integer.class).required();
    OptionSpec<Integer> trainingIterations = parser.accepts("trainingIterations").withRequiredArg().ofType(Integer.class).required();
    OptionSpec<Void> locallyNormalize = parser.accepts("locallyNormalize");
    OptionSet options = parser.parse( args );

    // Load training and test data as tables.
    String[][] trainingData = readDelimitedFile(options.valueOf(trainingDataFile), ",", 3);
    // Both data files must have exactly three comma-separated columns per row.
    String[][] testData = readDelimitedFile(options.valueOf(testDataFile), ",", 3);

    SimpleSetGroundingModel simpleGroundingModel = new SimpleSetGroundingModel(
        options.valueOf(groundingFeatureFilename), options.valueOf(wordFeatureFilename),
        options.valueOf(numCategoryClusters), options.has(locallyNormalize));

    // The feature file paths are passed again because dataTableToAssignments reads those files
    // itself.
    List<Example<Assignment, Assignment>> trainingDataExamples = simpleGroundingModel
        .dataTableToAssignments(trainingData, options.valueOf(groundingFeatureFilename),
            options.valueOf(wordFeatureFilename));
    List<Example<Assignment, Assignment>> testDataExamples = simpleGroundingModel
        .dataTableToAssignments(testData, options.valueOf(groundingFeatureFilename),
            options.valueOf(wordFeatureFilename));

    SufficientStatistics parameters = simpleGroundingModel.train(trainingDataExamples, options.valueOf(trainingIterations));
    System.out.println(simpleGroundingModel.getFactorGraph(parameters).getParameterDescription());
    
    Predictor<Assignment, Assignment> fgp = simpleGroundingModel.getGroundingPredictor(parameters);

    // Prints input, true output and predicted grounding for each test example.
    for (Example<Assignment, Assignment> ex : testDataExamples) {
      System.out.println(ex.getInput());
      Assignment predicted = 
          fgp.getBestPrediction(ex.getInput()).getBestPrediction();
      Assignment testOutput = ex.getOutput();

      System.out.println(ex.getInput() + " " + testOutput + " " + predicted);
    }
    
    // The same predictor is scored again; evaluateLoss accumulates into the accuracy object, which
    // is printed afterwards.
    LossFunctions.Accuracy<Assignment, Assignment> accuracy = LossFunctions.newAccuracy();
    TestSetEvaluation<Assignment, Assignment> evaluation = new TestSetEvaluation<Assignment, Assignment>(
        trainingDataExamples, Collections.<Example<Assignment, Assignment>>emptyList(), testDataExamples);
    evaluation.evaluateLoss(fgp, accuracy);
    System.out.println("accuracy: " + accuracy.getAccuracy());
    
    System.exit(0);
  }	
	
}
