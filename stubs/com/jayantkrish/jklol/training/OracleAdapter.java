// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.training;

import com.jayantkrish.jklol.evaluation.Example;
import com.jayantkrish.jklol.models.dynamic.DynamicAssignment;
import com.jayantkrish.jklol.models.parametric.SufficientStatistics;
import com.jayantkrish.jklol.util.Assignment;

/** Lets an oracle over dynamic-assignment examples train on plain-assignment examples. */
public class OracleAdapter<M> implements GradientOracle<M, Example<Assignment, Assignment>> {
  private final GradientOracle<M, Example<DynamicAssignment, DynamicAssignment>> oracle;

  public OracleAdapter(GradientOracle<M, Example<DynamicAssignment, DynamicAssignment>> oracle) { this.oracle = oracle; }

  public static <M> OracleAdapter<M> createAssignmentAdapter(GradientOracle<M, Example<DynamicAssignment, DynamicAssignment>> oracle) {
    return new OracleAdapter<M>(oracle);
  }

  public M instantiateModel(SufficientStatistics parameters) { return oracle.instantiateModel(parameters); }

  public SufficientStatistics initializeGradient() { return oracle.initializeGradient(); }

  public double accumulateGradient(SufficientStatistics gradient, SufficientStatistics currentParameters, M model,
      Example<Assignment, Assignment> example, LogFunction log) {
    return oracle.accumulateGradient(gradient, currentParameters, model, Example.create(
        DynamicAssignment.fromAssignment(example.getInput()), DynamicAssignment.fromAssignment(example.getOutput())), log);
  }
}
