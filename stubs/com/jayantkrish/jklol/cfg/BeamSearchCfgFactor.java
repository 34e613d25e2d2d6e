// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.cfg;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.common.base.Predicate;
import com.jayantkrish.jklol.models.AbstractConditionalFactor;
import com.jayantkrish.jklol.models.DiscreteObjectFactor;
import com.jayantkrish.jklol.models.Factor;
import com.jayantkrish.jklol.models.VariableNumMap;
import com.jayantkrish.jklol.util.Assignment;

/** A factor between an input sequence variable and a parse tree variable, scored by a CfgParser. */
public class BeamSearchCfgFactor extends AbstractConditionalFactor {
  private static final long serialVersionUID = 1L;
  private final CfgParser parser;
  private final VariableNumMap inputVar;
  private final VariableNumMap treeVar;
  private final Predicate<? super ParseTree> validTreeFilter;

  public BeamSearchCfgFactor(CfgParser parser, VariableNumMap inputVar, VariableNumMap treeVar,
      Predicate<? super ParseTree> validTreeFilter) {
    super(inputVar.union(treeVar));
    this.parser = parser;
    this.inputVar = inputVar;
    this.treeVar = treeVar;
    this.validTreeFilter = validTreeFilter;
  }

  public CfgParser getParser() { return parser; }

  @Override
  public Factor relabelVariables(VariableNumMap.VariableRelabeling relabeling) {
    return new BeamSearchCfgFactor(parser, relabeling.apply(inputVar), relabeling.apply(treeVar), validTreeFilter);
  }

  public double getUnnormalizedProbability(Assignment assignment) {
    Object tree = assignment.getValue(treeVar.getOnlyVariableNum());
    return tree instanceof ParseTree && (validTreeFilter == null || validTreeFilter.apply((ParseTree) tree))
        ? parser.getProbability((ParseTree) tree) : 0.0;
  }

  /** Given the input, a distribution over the valid trees the parser finds. */
  public Factor conditional(Assignment assignment) {
    if (!assignment.contains(inputVar.getOnlyVariableNum())) { return this; }
    List<ParseTree> trees = parser.beamSearch((List<?>) assignment.getValue(inputVar.getOnlyVariableNum()));
    Map<Assignment, Double> weights = new LinkedHashMap<Assignment, Double>();
    for (ParseTree tree : trees) {
      if (validTreeFilter == null || validTreeFilter.apply(tree)) {
        weights.put(treeVar.outcomeArrayToAssignment(tree), tree.getProbability());
      }
    }
    return new DiscreteObjectFactor(treeVar, weights).conditional(assignment);
  }
}
