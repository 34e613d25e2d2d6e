// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.models.parametric;

import java.util.Map;
import java.util.Random;

import com.jayantkrish.jklol.models.VariableNumMap;
import com.jayantkrish.jklol.tensor.SparseTensor;
import com.jayantkrish.jklol.tensor.Tensor;
import com.jayantkrish.jklol.util.Assignment;

/** Parameters held in one tensor over the (discrete) variables of a factor. */
public class TensorSufficientStatistics implements SufficientStatistics {
  private static final long serialVersionUID = 1L;
  private static final Random RANDOM = new Random();
  private final VariableNumMap vars;
  private Tensor tensor;

  public TensorSufficientStatistics(VariableNumMap vars, Tensor tensor) {
    this.vars = vars;
    this.tensor = tensor;
  }

  public static TensorSufficientStatistics createSparse(VariableNumMap vars, Tensor tensor) {
    return new TensorSufficientStatistics(vars, tensor);
  }

  public Tensor get() { return tensor; }

  public VariableNumMap getVars() { return vars; }

  public void increment(Tensor other, double multiplier) { tensor = tensor.elementwiseAddition(other.elementwiseProduct(multiplier)); }

  public void increment(SufficientStatistics other, double multiplier) { increment(((TensorSufficientStatistics) other).get(), multiplier); }

  public void incrementFeature(Assignment assignment, double amount) {
    incrementFeatureByIndex(amount, vars.assignmentToIntArray(assignment.intersection(vars)));
  }

  public void incrementFeatureByIndex(double amount, int... key) {
    increment(SparseTensor.singleElement(tensor.getDimensionNumbers(), tensor.getDimensionSizes(), key, 1.0), amount);
  }

  public void increment(double amount) {
    Map<Long, Double> m = SparseTensor.copyOf(tensor).asMap();
    for (Map.Entry<Long, Double> e : m.entrySet()) { e.setValue(e.getValue() + amount); }
    tensor = new SparseTensor(tensor.getDimensionNumbers(), tensor.getDimensionSizes(), m);
  }

  public void multiply(double amount) { tensor = tensor.elementwiseProduct(amount); }

  /** Adds noise to the stored entries. */
  public void perturb(double stddev) {
    Map<Long, Double> m = SparseTensor.copyOf(tensor).asMap();
    for (Map.Entry<Long, Double> e : m.entrySet()) { e.setValue(e.getValue() + RANDOM.nextGaussian() * stddev); }
    tensor = new SparseTensor(tensor.getDimensionNumbers(), tensor.getDimensionSizes(), m);
  }

  public SufficientStatistics duplicate() { return new TensorSufficientStatistics(vars, tensor); }

  public ListSufficientStatistics coerceToList() { throw new UnsupportedOperationException("Not a list of statistics"); }

  @Override
  public String toString() { return tensor.toString(); }
}
