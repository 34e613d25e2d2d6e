/*
 * Trains a two-class log-linear classifier with the jklol library and stores its weights in a
 * LogLinearParameters. estimate builds a factor graph in which x is a sparse feature tensor and y
 * is T or F, with one feature name for each dictionary index from 1 upward. It converts the
 * positive and negative examples through convertExample, runs mini-batch stochastic gradient
 * descent with L2 regularization, and writes the T-minus-F weight difference back by dictionary
 * index. names, x and y are static and set by estimate, so convertExample only works after
 * estimate has set them, and concurrent estimate calls share them.
 */
package edu.cmu.ml.rtw.users.matt.entityresolution.parameters;

import com.jayantkrish.jklol.evaluation.Example;
import com.jayantkrish.jklol.inference.JunctionTree;
import com.jayantkrish.jklol.models.DiscreteVariable;
import com.jayantkrish.jklol.models.FactorGraph;
import com.jayantkrish.jklol.models.LinearClassifierFactor;
import com.jayantkrish.jklol.models.ObjectVariable;
import com.jayantkrish.jklol.models.VariableNumMap;
import com.jayantkrish.jklol.models.dynamic.DynamicAssignment;
import com.jayantkrish.jklol.models.dynamic.DynamicFactorGraph;
import com.jayantkrish.jklol.models.loglinear.ConditionalLogLinearFactor;
import com.jayantkrish.jklol.models.parametric.ParametricFactorGraph;
import com.jayantkrish.jklol.models.parametric.ParametricFactorGraphBuilder;
import com.jayantkrish.jklol.models.parametric.SufficientStatistics;
import com.jayantkrish.jklol.tensor.SparseTensorBuilder;
import com.jayantkrish.jklol.tensor.Tensor;
import com.jayantkrish.jklol.training.DefaultLogFunction;
import com.jayantkrish.jklol.training.GradientOracle;
import com.jayantkrish.jklol.training.LogFunction;
import com.jayantkrish.jklol.training.LoglikelihoodOracle;
import com.jayantkrish.jklol.training.OracleAdapter;
import com.jayantkrish.jklol.training.StochasticGradientTrainer;
import com.jayantkrish.jklol.util.Assignment;

import edu.cmu.ml.rtw.users.matt.entityresolution.mention.BinaryFeature;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.Dictionary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class LogLinearParameterEstimator {
  private static List<String> names;
  private static VariableNumMap x;
  private static VariableNumMap y;
  private static Dictionary dict;
  
  /**
   * The map must hold lists under both true and false, because both keys are looked up.
   */
  public static void estimate(LogLinearParameters params, 
      Map<Boolean,Collection<Collection<BinaryFeature>>> examples, double step_size) {

    ParametricFactorGraphBuilder builder = new ParametricFactorGraphBuilder();
  
    DiscreteVariable output_var = new DiscreteVariable("tf", Arrays.asList("T","F"));
    ObjectVariable tensor_var = new ObjectVariable(Tensor.class);
  
    builder.addVariable("x", tensor_var);
    builder.addVariable("y", output_var);
  
    x = builder.getVariables().getVariablesByName("x");
    y = builder.getVariables().getVariablesByName("y");
  
    names = new ArrayList<String>();
    dict = params.getDictionary();
    // Dictionary indices begin at 1!
    for (int i=1; i < dict.getNextIndex(); i++) {
      String feature = dict.getString(i);
      if (feature == null) {
        // A null dictionary string still gets a name unique to its index, so the feature variable
        // has one distinct outcome per index.
        names.add("new-dummy-feature-"+i);
      } else {
        names.add(feature);
      }
    }
    
    // Position i-1 in names stands for dictionary index i. convertExample and the copy-back loop
    // both rely on that shift.
    DiscreteVariable feature_var = new DiscreteVariable("features", names);
  
    builder.addUnreplicatedFactor("classifier", new ConditionalLogLinearFactor(x, y, y, feature_var));
    ParametricFactorGraph linear_classifier = builder.build();
    
    List<Example<Assignment, Assignment> > training_data = new ArrayList<Example<Assignment,Assignment> >();
    for (boolean is_positive : Arrays.asList(true, false)) {
      for (Collection<BinaryFeature> ex : examples.get(is_positive)) {
        training_data.add(convertExample(ex, is_positive));
      }
    }
    
    GradientOracle<DynamicFactorGraph, Example<Assignment, Assignment>> adapted_oracle = OracleAdapter.createAssignmentAdapter(
        new LoglikelihoodOracle(linear_classifier, new JunctionTree()));
  
    // Train the classifier.
    Collections.shuffle(training_data);
    // iters counts batches for one pass, rounded up. Example: 1000 examples / 20 = 50 iterations;
    // 1 to 20 examples gives 1.
    int batch_size = 20;
    // Default num epochs = 1.
    int iters = 1 * (training_data.size() + batch_size - 1) / batch_size;
    boolean decay_step_size = true;
    boolean average_parameters = false;
    double l2_penalty = 1.0;
    LogFunction log = new DefaultLogFunction(50000, false);
    StochasticGradientTrainer trainer = StochasticGradientTrainer.createWithL2Regularization(
        iters, batch_size, step_size, decay_step_size, average_parameters, l2_penalty, log);
  
    SufficientStatistics parameters = trainer.train(adapted_oracle, 
        linear_classifier.getNewSufficientStatistics(), training_data);
  
    FactorGraph trained_model = linear_classifier.getModelFromParameters(parameters).getFactorGraph(
        DynamicAssignment.EMPTY);
    LinearClassifierFactor classifier_factor = (LinearClassifierFactor) trained_model.getFactors().get(0);
    Tensor false_weights = classifier_factor.getFeatureWeightsForClass(
        y.outcomeArrayToAssignment("F"));
    Tensor true_weights = classifier_factor.getFeatureWeightsForClass(
        y.outcomeArrayToAssignment("T"));
  
    // A feature's delta is how much it raises the T score over the F score. Only this difference
    // is kept.
    Tensor deltas = true_weights.elementwiseAddition(false_weights.elementwiseProduct(-1));

    double[] new_params = new double[dict.getNextIndex()];
    
    // Tensor position i holds dictionary index i+1. For example, position 0 goes to new_params[1],
    // and new_params[0] stays 0.
    for (int i=0; i <  dict.getNextIndex()-1; i++) {
      // Avoid dict indexing at 0.
      new_params[i+1] = deltas.getByDimKey(i);
    }
    
    // Replaces the whole weight array, sized to the dictionary's next index.
    params.setWeights(new_params);
  }

  private static Example<Assignment, Assignment> convertExample(Collection<BinaryFeature> example,
      boolean is_positive_example) {
    String y_value = is_positive_example ? "T" : "F";
    Assignment output_value = y.outcomeArrayToAssignment(y_value);
    // The one-dimensional tensor has one slot per name. A feature that appears twice in an example
    // gets the value 2.0, since each occurrence adds 1.0.
    SparseTensorBuilder builder = new SparseTensorBuilder(new int[] {0}, new int[] {names.size()});
    for (BinaryFeature f : example) {
      builder.incrementEntry(1.0, f.getType()-1);
    }
    Assignment input_value = x.outcomeArrayToAssignment(builder.build());
    return Example.create(input_value, output_value);
  }
}
