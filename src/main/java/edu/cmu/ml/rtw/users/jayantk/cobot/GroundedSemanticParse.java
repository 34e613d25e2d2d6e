/*
 * Pairs a relation type with a factor over its possible groundings. conditional keeps the type but
 * swaps in a new factor, and getPartitionFunction sums the factor over all its variables and reads
 * the remaining scalar.
 */
package edu.cmu.ml.rtw.users.jayantk.cobot;

import com.google.common.base.Preconditions;
import com.jayantkrish.jklol.models.DiscreteFactor;
import com.jayantkrish.jklol.models.Factor;
import com.jayantkrish.jklol.models.VariableNumMap;
import com.jayantkrish.jklol.util.Assignment;

import edu.cmu.ml.rtw.users.jayantk.semparse.RelationType;

public class GroundedSemanticParse {
  private final RelationType semanticType;
  private final Factor groundingDistribution;

  public GroundedSemanticParse(RelationType semanticType, Factor groundingDistribution) {
    this.semanticType = Preconditions.checkNotNull(semanticType);
    this.groundingDistribution = Preconditions.checkNotNull(groundingDistribution);
  }

  public RelationType getSemanticType() {
    return semanticType;
  }

  public Factor getGroundingDistribution() {
    return groundingDistribution;
  }

  public VariableNumMap getVars() {
    return groundingDistribution.getVars();
  }

  public GroundedSemanticParse conditional(DiscreteFactor factorAssignment) {
    return new GroundedSemanticParse(semanticType, factorAssignment);
  }

  /**
   * Passes rootAssignment itself as the single value of a one-element outcome array.
   */
  public double getUnnormalizedProbability(DiscreteFactor rootAssignment) {
    return groundingDistribution.getUnnormalizedProbability(new Object[] {rootAssignment});
  }

  /**
   * Marginalizing out every variable leaves a factor over no variables, whose value at the empty
   * assignment is the total unnormalized weight.
   */
  public double getPartitionFunction() {
    return groundingDistribution
        .marginalize(groundingDistribution.getVars())
        .getUnnormalizedProbability(Assignment.EMPTY);
  }
}
