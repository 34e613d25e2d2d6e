// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.models.loglinear;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.jayantkrish.jklol.models.DiscreteFactor;
import com.jayantkrish.jklol.models.DiscreteVariable;
import com.jayantkrish.jklol.models.Factor;
import com.jayantkrish.jklol.models.TableFactor;
import com.jayantkrish.jklol.models.TableFactorBuilder;
import com.jayantkrish.jklol.models.VariableNumMap;
import com.jayantkrish.jklol.models.parametric.AbstractParametricFactor;
import com.jayantkrish.jklol.models.parametric.SufficientStatistics;
import com.jayantkrish.jklol.models.parametric.TensorSufficientStatistics;
import com.jayantkrish.jklol.tensor.SparseTensor;
import com.jayantkrish.jklol.tensor.Tensor;
import com.jayantkrish.jklol.util.AllAssignmentIterator;
import com.jayantkrish.jklol.util.Assignment;

/**
 * A log-linear factor over discrete variables: featureValues (over vars and the feature variable)
 * gives each assignment's feature vector; the weight is exp(theta . features), and zero for an
 * assignment with no features.
 */
public class DiscreteLogLinearFactor extends AbstractParametricFactor {
  private static final long serialVersionUID = 1L;
  private final VariableNumMap featureVars;
  private final DiscreteFactor featureValues;

  public DiscreteLogLinearFactor(VariableNumMap vars, VariableNumMap featureVars, DiscreteFactor featureValues) {
    super(vars);
    this.featureVars = featureVars;
    this.featureValues = featureValues;
  }

  /** One indicator feature for each assignment to vars; the feature variable gets number featureVarNum. */
  public static DiscreteFactor createIndicatorFeatureTensor(VariableNumMap vars, int featureVarNum, Iterable<Assignment> unused) {
    // The third argument is ignored, and every assignment of vars gets its own indicator feature,
    // unlike jklol, which builds features only for the assignments it is given.
    List<Assignment> assignments = new ArrayList<Assignment>();
    for (AllAssignmentIterator iter = new AllAssignmentIterator(vars); iter.hasNext();) { assignments.add(iter.next()); }
    List<Object> names = new ArrayList<Object>();
    for (Assignment a : assignments) { names.add(a.getValues()); }
    VariableNumMap featureVar = VariableNumMap.singleton(featureVarNum, "indicatorFeatures",
        new DiscreteVariable("indicatorFeatures", names));
    TableFactorBuilder builder = new TableFactorBuilder(vars.union(featureVar));
    for (int i = 0; i < assignments.size(); i++) {
      builder.setWeight(assignments.get(i).union(featureVar.outcomeArrayToAssignment(names.get(i))), 1.0);
    }
    return builder.build();
  }

  public static DiscreteLogLinearFactor createIndicatorFactor(VariableNumMap vars) {
    int featureVarNum = 0;
    for (int num : vars.getVariableNums()) { featureVarNum = Math.max(featureVarNum, num + 1); }
    DiscreteFactor features = createIndicatorFeatureTensor(vars, featureVarNum, null);
    return new DiscreteLogLinearFactor(vars, features.getVars().removeAll(vars), features);
  }

  public SufficientStatistics getNewSufficientStatistics() {
    return TensorSufficientStatistics.createSparse(featureVars,
        SparseTensor.empty(featureVars.getVariableNumsArray(), featureVars.getVariableSizes()));
  }

  public Factor getModelFromParameters(SufficientStatistics parameters) {
    Tensor theta = ((TensorSufficientStatistics) parameters).get();
    TableFactorBuilder builder = new TableFactorBuilder(getVars());
    Set<Assignment> supported = new LinkedHashSet<Assignment>();
    for (Iterator<DiscreteFactor.Outcome> iter = featureValues.outcomeIterator(); iter.hasNext();) {
      supported.add(iter.next().getAssignment().intersection(getVars()));
    }
    for (Assignment a : supported) {
      Tensor features = featureValues.conditional(a).getWeights();
      builder.setWeight(a, Math.exp(SparseTensor.copyOf(features).innerProduct(theta)));
    }
    return builder.build();
  }

  public String getParameterDescription(SufficientStatistics parameters, int numFeatures) {
    return new TableFactor(featureVars, ((TensorSufficientStatistics) parameters).get()).getParameterDescription();
  }

  public void incrementSufficientStatisticsFromAssignment(SufficientStatistics statistics,
      SufficientStatistics currentParameters, Assignment assignment, double count) {
    Tensor features = featureValues.conditional(assignment.intersection(getVars())).getWeights();
    ((TensorSufficientStatistics) statistics).increment(features, count);
  }

  public void incrementSufficientStatisticsFromMarginal(SufficientStatistics statistics,
      SufficientStatistics currentParameters, Factor marginal, Assignment conditionalAssignment,
      double count, double partitionFunction) {
    LogLinearUtils.incrementFromMarginal(this, statistics, currentParameters, marginal, conditionalAssignment, count, partitionFunction);
  }
}
