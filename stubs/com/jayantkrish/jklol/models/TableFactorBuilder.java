// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.models;

import com.jayantkrish.jklol.tensor.SparseTensorBuilder;
import com.jayantkrish.jklol.tensor.TensorBuilder;
import com.jayantkrish.jklol.tensor.TensorFactory;
import com.jayantkrish.jklol.util.Assignment;

public class TableFactorBuilder {
  private final VariableNumMap vars;
  private final TensorBuilder builder;

  public TableFactorBuilder(VariableNumMap vars) { this(vars, SparseTensorBuilder.getFactory()); }

  public TableFactorBuilder(VariableNumMap vars, TensorFactory factory) {
    this.vars = vars;
    this.builder = factory.getBuilder(vars.getVariableNumsArray(), vars.getVariableSizes());
  }

  public void setWeight(Assignment assignment, double weight) { builder.put(vars.assignmentToIntArray(assignment), weight); }

  public void setWeight(double weight, Object... outcome) { setWeight(vars.outcomeArrayToAssignment(outcome), weight); }


  public TableFactor build() { return new TableFactor(vars, builder.build()); }
}
