// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.models;

import com.jayantkrish.jklol.util.Assignment;

/**
 * A factor relating a domain variable, a range variable and an auxiliary variable, weighted by a
 * relation probability that subclasses define.
 */
public abstract class WeightedRelationFactor extends AbstractFactor {
  private static final long serialVersionUID = 1L;
  private final Factor domainFactor;
  private final Factor rangeFactor;

  public WeightedRelationFactor(VariableNumMap domainVar, VariableNumMap rangeVar, VariableNumMap auxiliaryVar,
      Factor domainFactor, Factor rangeFactor) {
    super(VariableNumMap.unionAll(domainVar, rangeVar, auxiliaryVar));
    this.domainFactor = domainFactor;
    this.rangeFactor = rangeFactor;
  }

  protected abstract double getAssignmentRelationProbability(Assignment assignment);

  protected abstract Factor replaceFactors(VariableNumMap.VariableRelabeling relabeling, Factor newDomainFactor,
      Factor newRangeFactor);

  protected abstract DiscreteObjectFactor constructJointDistribution(Factor domainFactor, Factor rangeFactor);



  public double getUnnormalizedProbability(Assignment assignment) { return getAssignmentRelationProbability(assignment); }

  public Factor conditional(Assignment assignment) { return constructJointDistribution(domainFactor, rangeFactor).conditional(assignment); }

  @Override
  public Factor relabelVariables(VariableNumMap.VariableRelabeling relabeling) { return replaceFactors(relabeling, domainFactor, rangeFactor); }
}
