// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.ccg;

import java.util.List;

import com.jayantkrish.jklol.ccg.lexicon.ParametricTableLexicon;
import com.jayantkrish.jklol.models.DiscreteFactor;
import com.jayantkrish.jklol.models.DiscreteVariable;
import com.jayantkrish.jklol.models.VariableNumMap;
import com.jayantkrish.jklol.models.parametric.ParametricFactor;

/** Builds the parametric factors (features) of a parametric CCG parser. */
public interface CcgFeatureFactory {
  /** The variable of the dependency heads and arguments (and root heads), over the given predicates. */
  DiscreteVariable getSemanticPredicateVar(List<String> predicates);

  ParametricFactor getDependencyFeatures(VariableNumMap dependencyHeadVar, VariableNumMap headSyntaxVar,
      VariableNumMap dependencyArgNumVar, VariableNumMap dependencyArgVar, VariableNumMap dependencyHeadPosVar,
      VariableNumMap dependencyArgPosVar);

  ParametricFactor getDependencyWordDistanceFeatures(VariableNumMap dependencyHeadVar, VariableNumMap headSyntaxVar,
      VariableNumMap dependencyArgNumVar, VariableNumMap dependencyHeadPosVar, VariableNumMap wordDistanceVar);

  ParametricFactor getDependencyPuncDistanceFeatures(VariableNumMap dependencyHeadVar, VariableNumMap headSyntaxVar,
      VariableNumMap dependencyArgNumVar, VariableNumMap dependencyHeadPosVar, VariableNumMap puncDistanceVar);

  ParametricFactor getDependencyVerbDistanceFeatures(VariableNumMap dependencyHeadVar, VariableNumMap headSyntaxVar,
      VariableNumMap dependencyArgNumVar, VariableNumMap dependencyHeadPosVar, VariableNumMap verbDistanceVar);

  ParametricTableLexicon getLexiconFeatures(VariableNumMap terminalWordVar, VariableNumMap ccgCategoryVar,
      VariableNumMap terminalPosVar, VariableNumMap terminalSyntaxVar, DiscreteFactor lexiconIndicatorFactor);

  ParametricFactor getBinaryRuleFeatures(VariableNumMap leftSyntaxVar, VariableNumMap rightSyntaxVar,
      VariableNumMap parentSyntaxVar, DiscreteFactor binaryRuleDistribution);

  ParametricFactor getUnaryRuleFeatures(VariableNumMap unaryRuleSyntaxVar, VariableNumMap unaryRuleVar,
      DiscreteFactor unaryRuleDistribution);

  ParametricFactor getHeadedBinaryRuleFeatures(VariableNumMap leftSyntaxVar, VariableNumMap rightSyntaxVar,
      VariableNumMap parentSyntaxVar, VariableNumMap headedBinaryRulePredicateVar, VariableNumMap headedBinaryRulePosVar);

  ParametricFactor getHeadedRootFeatures(VariableNumMap rootSyntaxVar, VariableNumMap rootPredicateVar,
      VariableNumMap rootPosVar);
}
