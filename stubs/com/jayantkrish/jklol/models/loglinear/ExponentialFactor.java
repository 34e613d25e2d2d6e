// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.models.loglinear;

import com.jayantkrish.jklol.models.AbstractFactor;
import com.jayantkrish.jklol.models.DiscreteFactor;
import com.jayantkrish.jklol.models.Factor;
import com.jayantkrish.jklol.models.TableFactor;
import com.jayantkrish.jklol.models.TableFactorBuilder;
import com.jayantkrish.jklol.models.VariableNumMap;
import com.jayantkrish.jklol.tensor.Tensor;
import com.jayantkrish.jklol.util.Assignment;

import java.util.Iterator;

/** Weight exp(theta(assignment)), optionally only where an allowed-entries factor is nonzero. */
class ExponentialFactor extends AbstractFactor {
  private static final long serialVersionUID = 1L;
  private final Tensor logWeights;
  private final DiscreteFactor allowed;

  ExponentialFactor(VariableNumMap vars, Tensor logWeights, DiscreteFactor allowed) {
    super(vars);
    this.logWeights = logWeights;
    this.allowed = allowed;
  }

  public double getUnnormalizedProbability(Assignment assignment) {
    if (allowed != null && allowed.getUnnormalizedProbability(assignment) == 0.0) { return 0.0; }
    Assignment a = assignment.intersection(getVars());
    return getVars().isValidAssignment(a) ? Math.exp(logWeights.getByDimKey(getVars().assignmentToIntArray(a))) : 0.0;
  }

  /** The table holds the allowed entries or, with no allowed-entries factor, every assignment. */
  @Override
  public DiscreteFactor coerceToDiscrete() {
    DiscreteFactor allowed = this.allowed == null ? TableFactor.logUnity(getVars()) : this.allowed;
    TableFactorBuilder builder = new TableFactorBuilder(getVars());
    for (Iterator<DiscreteFactor.Outcome> iter = allowed.outcomeIterator(); iter.hasNext();) {
      Assignment a = iter.next().getAssignment();
      double weight = getUnnormalizedProbability(a);
      if (weight != 0.0) { builder.setWeight(a, weight); }
    }
    return builder.build();
  }

  public Factor conditional(Assignment assignment) { return coerceToDiscrete().conditional(assignment); }

  @Override
  public String getParameterDescription() { return logWeights.toString(); }
}
