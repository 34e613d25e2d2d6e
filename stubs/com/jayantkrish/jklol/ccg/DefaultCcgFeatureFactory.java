// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.ccg;

import java.util.List;

import com.jayantkrish.jklol.ccg.lexicon.ParametricTableLexicon;
import com.jayantkrish.jklol.models.DiscreteFactor;
import com.jayantkrish.jklol.models.DiscreteVariable;
import com.jayantkrish.jklol.models.VariableNumMap;
import com.jayantkrish.jklol.models.loglinear.DenseIndicatorLogLinearFactor;
import com.jayantkrish.jklol.models.loglinear.IndicatorLogLinearFactor;
import com.jayantkrish.jklol.models.parametric.ConstantParametricFactor;
import com.jayantkrish.jklol.models.parametric.ParametricFactor;

/**
 * Indicator features on every assignment of each feature's variables: no restriction on which
 * predicates a dependency may join. The lexicon keeps the given entries.
 */
public class DefaultCcgFeatureFactory implements CcgFeatureFactory {
  public DiscreteVariable getSemanticPredicateVar(List<String> predicates) {
    return new DiscreteVariable("predicates", predicates);
  }

  private static ParametricFactor indicators(VariableNumMap... vars) {
    return new DenseIndicatorLogLinearFactor(VariableNumMap.unionAll(vars), true);
  }

  public ParametricFactor getDependencyFeatures(VariableNumMap dependencyHeadVar, VariableNumMap headSyntaxVar,
      VariableNumMap dependencyArgNumVar, VariableNumMap dependencyArgVar, VariableNumMap dependencyHeadPosVar,
      VariableNumMap dependencyArgPosVar) {
    return indicators(dependencyHeadVar, headSyntaxVar, dependencyArgNumVar, dependencyArgVar);
  }

  public ParametricFactor getDependencyWordDistanceFeatures(VariableNumMap dependencyHeadVar, VariableNumMap headSyntaxVar,
      VariableNumMap dependencyArgNumVar, VariableNumMap dependencyHeadPosVar, VariableNumMap wordDistanceVar) {
    return indicators(dependencyHeadVar, headSyntaxVar, dependencyArgNumVar, wordDistanceVar);
  }

  public ParametricFactor getDependencyPuncDistanceFeatures(VariableNumMap dependencyHeadVar, VariableNumMap headSyntaxVar,
      VariableNumMap dependencyArgNumVar, VariableNumMap dependencyHeadPosVar, VariableNumMap puncDistanceVar) {
    return indicators(dependencyHeadVar, headSyntaxVar, dependencyArgNumVar, puncDistanceVar);
  }

  public ParametricFactor getDependencyVerbDistanceFeatures(VariableNumMap dependencyHeadVar, VariableNumMap headSyntaxVar,
      VariableNumMap dependencyArgNumVar, VariableNumMap dependencyHeadPosVar, VariableNumMap verbDistanceVar) {
    return indicators(dependencyHeadVar, headSyntaxVar, dependencyArgNumVar, verbDistanceVar);
  }

  public ParametricTableLexicon getLexiconFeatures(VariableNumMap terminalWordVar, VariableNumMap ccgCategoryVar,
      VariableNumMap terminalPosVar, VariableNumMap terminalSyntaxVar, DiscreteFactor lexiconIndicatorFactor) {
    return new ParametricTableLexicon(terminalWordVar, ccgCategoryVar,
        new IndicatorLogLinearFactor(terminalWordVar.union(ccgCategoryVar), lexiconIndicatorFactor), terminalPosVar,
        terminalSyntaxVar, indicators(terminalPosVar, terminalSyntaxVar), indicators(terminalWordVar, terminalSyntaxVar));
  }

  public ParametricFactor getBinaryRuleFeatures(VariableNumMap leftSyntaxVar, VariableNumMap rightSyntaxVar,
      VariableNumMap parentSyntaxVar, DiscreteFactor binaryRuleDistribution) {
    return indicators(leftSyntaxVar, rightSyntaxVar, parentSyntaxVar);
  }

  public ParametricFactor getUnaryRuleFeatures(VariableNumMap unaryRuleSyntaxVar, VariableNumMap unaryRuleVar,
      DiscreteFactor unaryRuleDistribution) {
    return new IndicatorLogLinearFactor(unaryRuleSyntaxVar.union(unaryRuleVar), unaryRuleDistribution);
  }

  public ParametricFactor getHeadedBinaryRuleFeatures(VariableNumMap leftSyntaxVar, VariableNumMap rightSyntaxVar,
      VariableNumMap parentSyntaxVar, VariableNumMap headedBinaryRulePredicateVar, VariableNumMap headedBinaryRulePosVar) {
    VariableNumMap vars = VariableNumMap.unionAll(leftSyntaxVar, rightSyntaxVar, parentSyntaxVar,
        headedBinaryRulePredicateVar, headedBinaryRulePosVar);
    return new ConstantParametricFactor(vars, com.jayantkrish.jklol.models.TableFactor.logUnity(vars));
  }

  public ParametricFactor getHeadedRootFeatures(VariableNumMap rootSyntaxVar, VariableNumMap rootPredicateVar,
      VariableNumMap rootPosVar) {
    return indicators(rootSyntaxVar, rootPredicateVar, rootPosVar);
  }
}
