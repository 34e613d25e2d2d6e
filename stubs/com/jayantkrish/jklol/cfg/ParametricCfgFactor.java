// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.cfg;

import java.util.Arrays;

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
 * Stand-in: the models it builds use the stand-in CfgParser; parse statistics are not collected.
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
    return new BeamSearchCfgFactor(new CfgParser(binary, terminal, beamSize, false), inputVar, treeVar, validTreeFilter);
  }

  public String getParameterDescription(SufficientStatistics parameters, int numFeatures) {
    ListSufficientStatistics list = parameters.coerceToList();
    return binaryRuleFamily.getParameterDescription(list.getStatistics().get(0), numFeatures)
        + terminalFamily.getParameterDescription(list.getStatistics().get(1), numFeatures);
  }

  /** Stand-in: parse-tree statistics are not collected. */
  public void incrementSufficientStatisticsFromAssignment(SufficientStatistics statistics,
      SufficientStatistics currentParameters, Assignment assignment, double count) {}

  /** Stand-in: parse-tree statistics are not collected. */
  public void incrementSufficientStatisticsFromMarginal(SufficientStatistics statistics,
      SufficientStatistics currentParameters, Factor marginal, Assignment conditionalAssignment,
      double count, double partitionFunction) {}
}
