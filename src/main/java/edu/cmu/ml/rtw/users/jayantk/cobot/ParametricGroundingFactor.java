/*
 * Builds a GroundingFactor from one parameter vector per relation type and accumulates gradients
 * for those vectors from grounded parses. Parameters are held as a ListSufficientStatistics whose
 * entries line up by position with relationParameters and with the items of
 * relationParameterIndex. getModelFromParameters maps each entry through its relation's parametric
 * factor. The gradient methods send the root grounding distribution of a parse to the factor of
 * that parse's root relation type. Marginal updates are expanded into weighted single assignments.
 */
package edu.cmu.ml.rtw.users.jayantk.cobot;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.jayantkrish.jklol.models.DiscreteObjectFactor;
import com.jayantkrish.jklol.models.Factor;
import com.jayantkrish.jklol.models.VariableNumMap;
import com.jayantkrish.jklol.models.parametric.AbstractParametricFactor;
import com.jayantkrish.jklol.models.parametric.ListSufficientStatistics;
import com.jayantkrish.jklol.models.parametric.ParametricFactor;
import com.jayantkrish.jklol.models.parametric.SufficientStatistics;
import com.jayantkrish.jklol.util.Assignment;
import com.jayantkrish.jklol.util.IndexedList;

import edu.cmu.ml.rtw.users.jayantk.semparse.RelationType;

import java.util.List;

/**
 * {@code ParametricGroundingFactor} generate (instances of) 
 * {@code GroundingFactor} from a vector of sufficient statistics.
 */
public class ParametricGroundingFactor extends AbstractParametricFactor {

  private final VariableNumMap parseTreeVariable;
  private final VariableNumMap groundedTreeVariable;
  private final VariableNumMap groundingVariable;
  /**
   * Entry i of this index names the relation whose parametric factor is at position i of
   * relationParameters; the constructor does not check that the two have equal size.
   */
  private final IndexedList<RelationType> relationParameterIndex;
  private final List<ParametricFactor> relationParameters;
  
  public ParametricGroundingFactor(VariableNumMap parseTreeVariable,
      VariableNumMap groundedTreeVariable, VariableNumMap groundingVariable,
      IndexedList<RelationType> relationParameterIndex, List<ParametricFactor> relationParameters) {
    // Each of the three maps must hold exactly one variable, which is checked after the union is
    // passed to the superclass.
    super(VariableNumMap.unionAll(parseTreeVariable, groundedTreeVariable, groundingVariable));
    this.parseTreeVariable = Preconditions.checkNotNull(parseTreeVariable);
    this.groundedTreeVariable = Preconditions.checkNotNull(groundedTreeVariable);
    this.groundingVariable = Preconditions.checkNotNull(groundingVariable);
    Preconditions.checkArgument(parseTreeVariable.size() == 1);
    Preconditions.checkArgument(groundedTreeVariable.size() == 1);
    Preconditions.checkArgument(groundingVariable.size() == 1);
    
    this.relationParameterIndex = Preconditions.checkNotNull(relationParameterIndex);
    this.relationParameters = Preconditions.checkNotNull(relationParameters);
  }
  
  /**
   * Rejects statistics whose list length differs from the number of relation factors, with an
   * IllegalArgumentException from the precondition.
   */
  private List<SufficientStatistics> getRelationParameters(SufficientStatistics statistics) {
    ListSufficientStatistics listStatistics = statistics.coerceToList();
    Preconditions.checkArgument(listStatistics.getStatistics().size() == relationParameters.size());
    return listStatistics.getStatistics();   
  }

  @Override
  public GroundingFactor getModelFromParameters(SufficientStatistics statistics) {
    List<Factor> relationFactors = Lists.newArrayListWithCapacity(relationParameters.size());
    List<SufficientStatistics> currentParameters = getRelationParameters(statistics);
    int numParameters = relationParameters.size();
    for (int i = 0; i < numParameters; i++) {
      System.out.println("Getting factor from: " + currentParameters.get(i));
      relationFactors.add(relationParameters.get(i).getModelFromParameters(currentParameters.get(i)));
    }
    // Passes the parse tree, grounding and grounded-tree variables in that order, null for two
    // further arguments, and the built relation factors in index order.
    return new GroundingFactor(parseTreeVariable, groundingVariable, groundedTreeVariable, null, null, relationParameterIndex, relationFactors);
  }

  /**
   * Throws on every call.
   */
  public String getParameterDescription(SufficientStatistics statistics,
      int numFeatures) {
    throw new UnsupportedOperationException();
  }

  /**
   * Creates one fresh statistics object per relation factor, named by the relation names in index
   * order. The name list and the statistics list line up only if the index and the factor list
   * share order and size.
   */
  public SufficientStatistics getNewSufficientStatistics() {
    List<SufficientStatistics> statistics = Lists.newArrayList();
    for (ParametricFactor relationFactor : relationParameters) {
      statistics.add(relationFactor.getNewSufficientStatistics());
    }
    List<String> names = Lists.newArrayList();
    for (RelationType type : relationParameterIndex.items()) {
      names.add(type.getName());
    }
    return new ListSufficientStatistics(names, statistics);
  }

  public void incrementSufficientStatisticsFromAssignment(SufficientStatistics gradient,
      SufficientStatistics parameters, Assignment assignment, double count) {
    
    // Only the grounded parse is read from the assignment; its parse tree and grounding values are
    // not used. The cast fails if the value is not a GroundedSemanticParse.
    GroundedSemanticParse groundedParse = (GroundedSemanticParse) assignment
        .getValue(groundedTreeVariable.getOnlyVariableNum());
    System.out.println(assignment);
    
    List<SufficientStatistics> relationGradient = getRelationParameters(gradient);
    List<SufficientStatistics> relationParameterList = getRelationParameters(parameters);
    RelationType rootType = groundedParse.getSemanticType();
    int rootIndex = relationParameterIndex.getIndex(rootType);
    // Scaling by count puts the example weight into the factor itself; for example, weights 0.2
    // and 0.8 with count 0.5 become 0.1 and 0.4.
    Factor rootFactor = groundedParse.getGroundingDistribution().product(count); 
    System.out.println(rootType + " " + rootFactor.coerceToDiscrete().getWeights());
    
    rootFactor.marginalize(rootFactor.getVars()).getUnnormalizedProbability(Assignment.EMPTY);
    
    // Only the root relation's gradient entry changes. Count and partition function are passed as
    // 1.0 because the weighting is already in rootFactor.
    relationParameters.get(rootIndex).incrementSufficientStatisticsFromMarginal(relationGradient.get(rootIndex),
        relationParameterList.get(rootIndex), rootFactor, Assignment.EMPTY, 1.0, 1.0);
  }

  public void incrementSufficientStatisticsFromMarginal(SufficientStatistics gradient,
      SufficientStatistics parameters, Factor marginal, Assignment conditionalAssignment,
      double count, double partitionFunction) {
    // A marginal with no variables is a constant, so the conditional assignment is used as the
    // full assignment, weighted by count over the partition function.
    if (marginal.getVars().size() == 0) {
      incrementSufficientStatisticsFromAssignment(gradient, parameters, conditionalAssignment, count / partitionFunction);
      return;
    }
    
    // Each assignment's weight is its unnormalized probability times count over the partition
    // function; for example, weight 2, count 1 and partition 4 give 0.5. A marginal that is not a
    // DiscreteObjectFactor causes a ClassCastException.
    DiscreteObjectFactor marginalAsDiscrete = (DiscreteObjectFactor) marginal;
    for (Assignment assignment : marginalAsDiscrete.assignments()) {
      // The union must contain the grounded-tree variable, because the assignment method reads it.
      incrementSufficientStatisticsFromAssignment(gradient, parameters, assignment.union(conditionalAssignment), 
          marginalAsDiscrete.getUnnormalizedProbability(assignment) * count / partitionFunction);
    }
  }
}
