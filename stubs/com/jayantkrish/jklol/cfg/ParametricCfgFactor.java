// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.cfg;

import java.util.Arrays;
import java.util.List;

import com.google.common.base.Predicate;
import com.jayantkrish.jklol.models.DiscreteFactor;
import com.jayantkrish.jklol.models.Factor;
import com.jayantkrish.jklol.models.VariableNumMap;
import com.jayantkrish.jklol.models.parametric.AbstractParametricFactor;
import com.jayantkrish.jklol.models.parametric.ListSufficientStatistics;
import com.jayantkrish.jklol.models.parametric.ParametricFactor;
import com.jayantkrish.jklol.models.parametric.SufficientStatistics;
import com.jayantkrish.jklol.util.Assignment;

/**
 * A family of CFG parsing factors: parameters for the binary-rule and terminal distributions.
 * The models it builds parse with a CfgParser; a tree's statistics are the features of its rules.
 */
public class ParametricCfgFactor extends AbstractParametricFactor {
  private static final long serialVersionUID = 1L;
  private final VariableNumMap inputVar;
  private final VariableNumMap treeVar;
  private final ParametricFactor binaryRuleFamily;
  private final ParametricFactor terminalFamily;
  private final int beamSize;
  private final Predicate<? super ParseTree> validTreeFilter;

  public ParametricCfgFactor(VariableNumMap inputVar, VariableNumMap treeVar, ParametricFactor binaryRuleFamily,
      ParametricFactor terminalFamily, int beamSize, Predicate<? super ParseTree> validTreeFilter) {
    super(inputVar.union(treeVar));
    this.inputVar = inputVar;
    this.treeVar = treeVar;
    this.binaryRuleFamily = binaryRuleFamily;
    this.terminalFamily = terminalFamily;
    this.beamSize = beamSize;
    this.validTreeFilter = validTreeFilter;
  }

  public SufficientStatistics getNewSufficientStatistics() {
    return new ListSufficientStatistics(Arrays.asList("binary", "terminal"), Arrays.asList(
        binaryRuleFamily.getNewSufficientStatistics(), terminalFamily.getNewSufficientStatistics()));
  }

  public Factor getModelFromParameters(SufficientStatistics parameters) {
    ListSufficientStatistics list = parameters.coerceToList();
    DiscreteFactor binary = binaryRuleFamily.getModelFromParameters(list.getStatistics().get(0)).coerceToDiscrete();
    DiscreteFactor terminal = terminalFamily.getModelFromParameters(list.getStatistics().get(1)).coerceToDiscrete();
    return new BeamSearchCfgFactor(new CfgParser(binary, terminal, beamSize, true), inputVar, treeVar, validTreeFilter);
  }

  public String getParameterDescription(SufficientStatistics parameters, int numFeatures) {
    ListSufficientStatistics list = parameters.coerceToList();
    return binaryRuleFamily.getParameterDescription(list.getStatistics().get(0), numFeatures)
        + terminalFamily.getParameterDescription(list.getStatistics().get(1), numFeatures);
  }

  /** Adds count to the features of every terminal entry and binary rule the tree uses. */
  public void incrementSufficientStatisticsFromAssignment(SufficientStatistics statistics,
      SufficientStatistics currentParameters, Assignment assignment, double count) {
    Object tree = assignment.getValue(treeVar.getOnlyVariableNum());
    if (tree instanceof ParseTree) {
      increment(statistics.coerceToList().getStatistics(), currentParameters.coerceToList().getStatistics(),
          (ParseTree) tree, count);
    }
  }

  private void increment(List<SufficientStatistics> statistics, List<SufficientStatistics> parameters,
      ParseTree tree, double count) {
    if (tree.isTerminal()) {
      terminalFamily.incrementSufficientStatisticsFromAssignment(statistics.get(1), parameters.get(1),
          terminalFamily.getVars().outcomeArrayToAssignment(tree.getTerminalProductions(), tree.getRoot()), count);
      return;
    }
    binaryRuleFamily.incrementSufficientStatisticsFromAssignment(statistics.get(0), parameters.get(0),
        binaryRuleFamily.getVars().outcomeArrayToAssignment(tree.getLeft().getRoot(), tree.getRight().getRoot(),
            tree.getRoot(), tree.getRuleType()), count);
    increment(statistics, parameters, tree.getLeft(), count);
    increment(statistics, parameters, tree.getRight(), count);
  }

  /** Each tree of the marginal adds its weight times count / partitionFunction. */
  public void incrementSufficientStatisticsFromMarginal(SufficientStatistics statistics,
      SufficientStatistics currentParameters, Factor marginal, Assignment conditionalAssignment,
      double count, double partitionFunction) {
    if (marginal.getVars().size() == 0) {
      incrementSufficientStatisticsFromAssignment(statistics, currentParameters, conditionalAssignment, count / partitionFunction);
      return;
    }
    for (Assignment a : marginal.coerceToDiscreteObject().assignments()) {
      incrementSufficientStatisticsFromAssignment(statistics, currentParameters, a.union(conditionalAssignment),
          marginal.getUnnormalizedProbability(a) * count / partitionFunction);
    }
  }
}
