/*
 * Learns to pick a landmark for a category word through a category variable that is never
 * observed. constructGraphicalModel reads word and landmark value sets and their feature tables
 * from two comma-separated files. It builds a discrete log-linear graph with one factor over
 * category and word and one over category and landmark, each crossing per-category indicators with
 * the loaded features. dataTableToAssignments turns word/landmark rows into examples, train fits
 * parameters by stochastic gradient on the log-likelihood, and getLandmarkPredictor predicts a
 * landmark for a word. The constructor sets the variables and graph every other method uses.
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

public class SimplerGroundingModel {
	// Free variables in the intermediate graphical model.
	private Variable landmarkVariableType;
	private Variable categoryVariableType;
    private Variable wordVariableType;
    /**
     * Discrete types over feature names, taken from column 1 of the word and landmark feature
     * files; they are never registered with the builder.
     */
    private Variable wordFeatureType;
    private Variable landmarkFeatureType;


    /**
     * Handles to the three model variables, set by constructGraphicalModel; examples fill
     * category_word and landmark but never category.
     */
    public VariableNumMap landmarkVar;
    public VariableNumMap categoryVar;
    public VariableNumMap categoryWordVar;

    private ParametricFactorGraph pfg;
    /**
     * Variable numbers for the feature dimensions, which exist only inside the factors and are not
     * assigned by the builder.
     */
    private final int CATEGORY_FEATURE_VAR_NUM = 10000;
    private final int LANDMARK_FEATURE_VAR_NUM = 10001;
    private final int WORD_FEATURE_VAR_NUM = 10004;
    
	/**
	 * Reads both feature files at once to size the variable types; numCategories sets how many
	 * hidden category values exist.
	 */
	public SimplerGroundingModel(String landmarkFeatureFilename, String wordFeatureFilename,
    		int numCategories) {
    	constructGraphicalModel(landmarkFeatureFilename, wordFeatureFilename, numCategories);
	}
	
	/**
	 * Estimate the model parameters from the provided data.
	 * @param data
	 * @return
	 */
	public SufficientStatistics train(List<Example<Assignment, Assignment>> data,
	        int iterations) {
	  // Pairs an L2-regularized stochastic gradient trainer with a log-likelihood oracle that runs
	  // junction tree inference, which has to account for the unobserved category in every
	  // example.
	  StochasticGradientTrainer trainer = StochasticGradientTrainer.createWithL2Regularization(
        iterations, 1, 1.0, true, false, 0.01, new DefaultLogFunction());
   
    LoglikelihoodOracle oracle = new LoglikelihoodOracle(pfg, new JunctionTree());

    SufficientStatistics initialParameters = pfg.getNewSufficientStatistics();
    // Category values c0, c1, ... are interchangeable, so all-equal starting parameters would give
    // them identical gradients; the small perturbation breaks that tie.
    initialParameters.perturb(0.01);
    SufficientStatistics finalParameters = trainer.train(
        OracleAdapter.createAssignmentAdapter((GradientOracle) oracle), initialParameters, data);
    // Prints each block of the final parameters from their list form, then the labelled
    // description.
    for (SufficientStatistics parameter : finalParameters.coerceToList().getStatistics()) {
      System.out.println("Parameters:" + parameter);
    }
    System.out.println(pfg.getParameterDescription(finalParameters));
    
    return finalParameters;
	}
	
	/**
	 * Train directly on a table; see dataTableToAssignments for
	 * details of the table format.
	 */
	public SufficientStatistics train(String[][] data, int iterations) {
    return train(dataTableToAssignments(data), iterations);
  }

	/**
	 * Convert a table (String[][]) of training data into a list of training
	 * examples. The table should have two columns: category word and
	 * landmark. Each row is a training or test example.
	 * 
	 * @param data
	 * @return
	 */
	public List<Example<Assignment, Assignment>> dataTableToAssignments(String[][] data) {
	  // For a row {w, l} the assignment sets category_word = w and landmark = l, following this
	  // order; each value must belong to its variable's type.
	  List<VariableNumMap> varOrder = Arrays.asList(categoryWordVar, landmarkVar);
	  List<Assignment> assignments = VariableNumMap.outcomeTableToAssignment(data, varOrder);
	  System.out.println(assignments);
	  
    // The word is the input and the landmark the output; category is in neither, so training has
    // to infer it.
    VariableNumMap inputVars = categoryWordVar;
    VariableNumMap outputVars = landmarkVar;
    return Example.fromAssignments(assignments, inputVars, outputVars);
	}
	
	public FactorGraph getFactorGraph(SufficientStatistics parameters) {
	  // Conditioning on an empty dynamic assignment turns the instantiated model into a plain
	  // FactorGraph with nothing observed.
	  return pfg.getModelFromParameters(parameters).conditional(DynamicAssignment.EMPTY);
	}
	
	public Predictor<Assignment, Assignment> getLandmarkPredictor(SufficientStatistics parameters) {
	  // The predictor picks the best landmark for an input holding the category word, using
	  // junction tree inference.
	  FactorGraph fg = getFactorGraph(parameters);
	  return new FactorGraphPredictor.SimpleFactorGraphPredictor(fg,
	      landmarkVar, new JunctionTree());
	}

	public void constructGraphicalModel(String landmarkFeatureFilename, String wordFeatureFilename,
	    int numCategories) {
	  // Column 0 of each feature file gives the value set (landmarks or words) and column 1 the
	  // feature names.
	  landmarkVariableType = new DiscreteVariable("landmarks", IoUtil.LoadFieldFromFile(landmarkFeatureFilename, ",", 0));
	  landmarkFeatureType = new DiscreteVariable("landmarkFeatures", IoUtil.LoadFieldFromFile(landmarkFeatureFilename, ",", 1));

	  wordVariableType = new DiscreteVariable("words", IoUtil.LoadFieldFromFile(wordFeatureFilename, ",", 0));
	  wordFeatureType = new DiscreteVariable("pathFeatures", IoUtil.LoadFieldFromFile(wordFeatureFilename, ",", 1));

	  // Category values are named c0 through c(n-1); numCategories = 4 gives c0 to c3.
	  List<String> categories = Lists.newArrayList();
	  for (int i = 0; i < numCategories; i++) {
	    categories.add("c" + i);
	  }
	  categoryVariableType = new DiscreteVariable("category", categories);
	  
	  ParametricFactorGraphBuilder builder = new ParametricFactorGraphBuilder();

    // Each map is read back from the builder after registration because the builder assigns the
    // variable numbers.
    builder.addVariable("landmark", landmarkVariableType);
    builder.addVariable("category", categoryVariableType);
    builder.addVariable("category_word", wordVariableType);
    landmarkVar = builder.getVariables().getVariablesByName("landmark");
    categoryVar = builder.getVariables().getVariablesByName("category");
    categoryWordVar = builder.getVariables().getVariablesByName("category_word");
        
    // Feature variables for landmarks and words.
    VariableNumMap landmarkFeatureVar = VariableNumMap.singleton(LANDMARK_FEATURE_VAR_NUM, "landmarkFeatures", landmarkFeatureType);
    // Feature variables are singletons with the fixed numbers above, used only to index features
    // inside the two factors.
    VariableNumMap wordFeatureVar = VariableNumMap.singleton(WORD_FEATURE_VAR_NUM, "wordFeatures", wordFeatureType);

    // Construct a factor between the category and category_word vars.
    DiscreteFactor categoryIndicatorFeatures = DiscreteLogLinearFactor.createIndicatorFeatureTensor(categoryVar, CATEGORY_FEATURE_VAR_NUM, null);

    System.out.println("loading word->category features");
    // Reads the word feature file as a table over (word, word feature); its entries supply the
    // feature values.
    DiscreteFactor wordFeatures = TableFactor.fromDelimitedFile(Arrays.asList(categoryWordVar, wordFeatureVar),
        IoUtil.LoadFile(wordFeatureFilename), ",", false);
    // The outer product with the category indicators gives one feature per pair of category value
    // and word feature; 3 categories and 4 word features give 12 combinations, each with its own
    // parameter.
    DiscreteFactor categoryWordFeatures = categoryIndicatorFeatures.outerProduct(wordFeatures);

    VariableNumMap categoryAndWord = categoryVar.union(categoryWordVar);
    // Removing category and word leaves only the feature dimensions, namely the category-indicator
    // and word-feature variables.
    VariableNumMap featureVariables = categoryWordFeatures.getVars().removeAll(categoryAndWord);
    builder.addUnreplicatedFactor("word->category",
        new DiscreteLogLinearFactor(categoryAndWord, featureVariables, categoryWordFeatures));
    
    // construct a factor between the category and landmark vars.
    System.out.println("loading landmark features");
    // The landmark features are built the same way, over (landmark, landmark feature), and crossed
    // with the same category indicators.
    DiscreteFactor landmarkFeatures = TableFactor.fromDelimitedFile(Arrays.asList(landmarkVar, landmarkFeatureVar),
        IoUtil.LoadFile(landmarkFeatureFilename), ",", false);
    DiscreteFactor categoryLandmarkFeatures = categoryIndicatorFeatures.outerProduct(landmarkFeatures);

    // The category appears in both factors, so it is the only path by which the word affects the
    // predicted landmark.
    VariableNumMap categoryAndLandmark = landmarkVar.union(categoryVar);
    featureVariables = categoryLandmarkFeatures.getVars().removeAll(categoryAndLandmark);
    builder.addUnreplicatedFactor("category->landmark",
        new DiscreteLogLinearFactor(categoryAndLandmark, featureVariables, categoryLandmarkFeatures));
	  
	  // Built last, since the graph holds only variables and factors added before this call.
	  pfg = builder.build();
	}
	
  /**
   * Splits each line with String.split, which treats the delimiter as a regular expression, and
   * throws IllegalStateException quoting the line when its column count differs; an empty file
   * gives a zero-row table.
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
    // Every option is required, and parsing fails when one is missing.
    OptionSpec<String> landmarkFeatureFilename = parser.accepts("landmarkFeatures").withRequiredArg().ofType(String.class).required();
    OptionSpec<String> wordFeatureFilename = parser.accepts("wordFeatures").withRequiredArg().ofType(String.class).required();
    OptionSpec<String> trainingDataFile = parser.accepts("trainingData").withRequiredArg().ofType(String.class).required();
    OptionSpec<String> testDataFile = parser.accepts("testData").withRequiredArg().ofType(String.class).required();
    OptionSpec<Integer> numCategoryClusters = parser.accepts("categoryClusters").withRequiredArg().ofType(Integer.class).required();
    OptionSpec<Integer> trainingIterations = parser.accepts("trainingIterations").withRequiredArg().ofType(Integer.class).required();
    OptionSet options = parser.parse( args );

    // Load training and test data as tables.
    String[][] trainingData = readDelimitedFile(options.valueOf(trainingDataFile), ";", 2);

    // The model has to exist before the tables are converted, since the conversion uses its
    // variables.
    SimplerGroundingModel simpleGroundingModel = new SimplerGroundingModel(
        options.valueOf(landmarkFeatureFilename), options.valueOf(wordFeatureFilename),
        options.valueOf(numCategoryClusters));

    List<Example<Assignment, Assignment>> trainingDataExamples = simpleGroundingModel
        .dataTableToAssignments(trainingData);
    
    // Test data uses the same semicolon-delimited two-column layout as training data.
    String[][] testData = readDelimitedFile(options.valueOf(testDataFile), ";", 2);
    List<Example<Assignment, Assignment>> testDataExamples = simpleGroundingModel
        .dataTableToAssignments(testData);

    SufficientStatistics parameters = simpleGroundingModel.train(trainingDataExamples, options.valueOf(trainingIterations));
    Predictor<Assignment, Assignment> fgp = simpleGroundingModel.getLandmarkPredictor(parameters);

    for (Example<Assignment, Assignment> ex : testDataExamples) {
      Assignment predicted = 
          fgp.getBestPrediction(ex.getInput()).getBestPrediction();
      // Keeps only the landmark value so the printed truth lines up with the predicted landmark.
      Assignment testOutput = ex.getOutput().intersection(simpleGroundingModel.landmarkVar);

      System.out.println(ex.getInput() + " " + testOutput + " " + predicted);
    }
    
    System.exit(0);
  }
}
