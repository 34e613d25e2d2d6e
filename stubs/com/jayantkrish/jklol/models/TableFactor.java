// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.models;

import java.util.Arrays;
import java.util.List;

import com.google.common.base.Preconditions;
import com.jayantkrish.jklol.tensor.SparseTensorBuilder;
import com.jayantkrish.jklol.tensor.Tensor;
import com.jayantkrish.jklol.tensor.TensorBuilder;
import com.jayantkrish.jklol.util.AllAssignmentIterator;
import com.jayantkrish.jklol.util.Assignment;

/** A discrete factor stored as an explicit table of weights. */
public class TableFactor extends DiscreteFactor {
  private static final long serialVersionUID = 1L;
  private final Tensor weights;

  public TableFactor(VariableNumMap vars, Tensor weights) {
    super(vars);
    this.weights = weights;
  }

  private static TensorBuilder builder(VariableNumMap vars) {
    return new SparseTensorBuilder(vars.getVariableNumsArray(), vars.getVariableSizes());
  }

  /** Weight 1 for every assignment (log-space unity). */
  public static TableFactor logUnity(VariableNumMap vars) {
    TensorBuilder b = builder(vars);
    for (AllAssignmentIterator iter = new AllAssignmentIterator(vars); iter.hasNext();) {
      b.put(vars.assignmentToIntArray(iter.next()), 1.0);
    }
    return new TableFactor(vars, b.build());
  }

  public static TableFactor zero(VariableNumMap vars) { return new TableFactor(vars, builder(vars).build()); }

  public static TableFactor pointDistribution(VariableNumMap vars, Assignment... assignments) {
    TensorBuilder b = builder(vars);
    for (Assignment a : assignments) { b.put(vars.assignmentToIntArray(a), 1.0); }
    return new TableFactor(vars, b.build());
  }

  /**
   * Each line holds one value per variable map (in order) and optionally a weight as the last
   * column (default 1.0).
   */
  public static TableFactor fromDelimitedFile(List<VariableNumMap> varOrder, Iterable<String> lines,
      String delimiter, boolean ignoreInvalidAssignments) {
    VariableNumMap all = VariableNumMap.unionAll(varOrder);
    TensorBuilder b = builder(all);
    for (String line : lines) {
      if (line.trim().length() == 0) { continue; }
      String[] parts = line.split(delimiter);
      Preconditions.checkArgument(parts.length >= varOrder.size(), "Too few columns: %s", line);
      Assignment a = Assignment.EMPTY;
      for (int i = 0; i < varOrder.size(); i++) { a = a.union(varOrder.get(i).outcomeArrayToAssignment(parts[i].trim())); }
      if (!all.isValidAssignment(a)) {
        Preconditions.checkArgument(ignoreInvalidAssignments, "Invalid assignment: %s", line);
        continue;
      }
      double weight = parts.length > varOrder.size() ? Double.parseDouble(parts[varOrder.size()].trim()) : 1.0;
      b.put(all.assignmentToIntArray(a), weight);
    }
    return new TableFactor(all, b.build());
  }

  @Override
  public Tensor getWeights() { return weights; }

  public TableFactor product(TableFactor other) {
    Preconditions.checkArgument(Arrays.equals(getVars().getVariableNumsArray(), other.getVars().getVariableNumsArray()));
    return new TableFactor(getVars(), weights.elementwiseProduct(other.getWeights()));
  }

  @Override
  public Factor relabelVariables(VariableNumMap.VariableRelabeling relabeling) {
    VariableNumMap relabeled = relabeling.apply(getVars());
    return new TableFactor(relabeled, weights.relabelDimensions(relabeled.getVariableNumsArray()));
  }
}
