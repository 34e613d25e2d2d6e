// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.ccg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.jayantkrish.jklol.ccg.lexicon.ParametricTableLexicon;
import com.jayantkrish.jklol.models.DiscreteVariable;
import com.jayantkrish.jklol.models.TableFactor;
import com.jayantkrish.jklol.models.TableFactorBuilder;
import com.jayantkrish.jklol.models.VariableNumMap;
import com.jayantkrish.jklol.models.parametric.ListSufficientStatistics;
import com.jayantkrish.jklol.models.parametric.ParametricFamily;
import com.jayantkrish.jklol.models.parametric.SufficientStatistics;

/**
 * A family of CCG parsers built from a lexicon and rules. Stand-in: its only parameters are the
 * lexicon's (from the feature factory's lexicon features); dependency and syntax features are not
 * modelled, so their statistics are not collected.
 */
public class ParametricCcgParser implements ParametricFamily<CcgParser> {
  private static final long serialVersionUID = 1L;
  private final ParametricTableLexicon lexiconFamily;
  private final DiscreteVariable syntaxVarType;
  private final DiscreteVariable predicateVar;
  private final List<CcgBinaryRule> binaryRules;
  private final List<CcgUnaryRule> unaryRules;
  private final TableFactor syntaxDistribution;
  private final TableFactor binaryRuleDistribution;
  private final boolean allowWordSkipping;

  public ParametricCcgParser(ParametricTableLexicon lexiconFamily, DiscreteVariable syntaxVarType,
      DiscreteVariable predicateVar, List<CcgBinaryRule> binaryRules, List<CcgUnaryRule> unaryRules,
      TableFactor syntaxDistribution, TableFactor binaryRuleDistribution, boolean allowWordSkipping) {
    this.lexiconFamily = lexiconFamily;
    this.syntaxVarType = syntaxVarType;
    this.predicateVar = predicateVar;
    this.binaryRules = binaryRules;
    this.unaryRules = unaryRules;
    this.syntaxDistribution = syntaxDistribution;
    this.binaryRuleDistribution = binaryRuleDistribution;
    this.allowWordSkipping = allowWordSkipping;
  }

  public static ParametricCcgParser parseFromLexicon(List<LexiconEntry> lexicon, List<CcgBinaryRule> binaryRules,
      List<CcgUnaryRule> unaryRules, CcgFeatureFactory featureFactory, Set<String> posTagSet, boolean allowComposition,
      Iterable<CcgRuleSchema> allowedCombinationRules, boolean allowWordSkipping, boolean normalFormOnly) {
    Set<Object> words = new LinkedHashSet<Object>();
    Set<Object> categories = new LinkedHashSet<Object>();
    Set<Object> syntax = new LinkedHashSet<Object>();
    Set<Object> predicates = new LinkedHashSet<Object>();
    for (LexiconEntry entry : lexicon) {
      words.add(entry.getWords());
      categories.add(entry.getCategory());
      syntax.add(entry.getCategory().getSyntax());
      for (Set<String> heads : entry.getCategory().getAssignment()) { predicates.addAll(heads); }
      predicates.addAll(entry.getCategory().getSubjects());
    }
    for (CcgBinaryRule rule : binaryRules) {
      syntax.addAll(Arrays.asList(rule.getLeftSyntacticType(), rule.getRightSyntacticType(), rule.getParentSyntacticType()));
      predicates.addAll(Arrays.asList(rule.getSubjects()));
    }
    for (CcgUnaryRule rule : unaryRules) {
      syntax.addAll(Arrays.asList(rule.getInputSyntacticCategory(), rule.getResultSyntacticCategory()));
    }
    DiscreteVariable syntaxType = new DiscreteVariable("syntax", syntax);
    VariableNumMap terminalVar = VariableNumMap.singleton(0, "terminal", new DiscreteVariable("terminals", words));
    VariableNumMap ccgCategoryVar = VariableNumMap.singleton(1, "ccgCategory", new DiscreteVariable("categories", categories));
    VariableNumMap terminalPosVar = VariableNumMap.singleton(2, "terminalPos", new DiscreteVariable("pos", posTagSet));
    VariableNumMap terminalSyntaxVar = VariableNumMap.singleton(3, "terminalSyntax", syntaxType);

    TableFactorBuilder lexiconBuilder = new TableFactorBuilder(terminalVar.union(ccgCategoryVar));
    for (LexiconEntry entry : lexicon) { lexiconBuilder.setWeight(1.0, entry.getWords(), entry.getCategory()); }
    ParametricTableLexicon lexiconFamily = featureFactory.getLexiconFeatures(terminalVar, ccgCategoryVar, terminalPosVar,
        terminalSyntaxVar, lexiconBuilder.build());

    VariableNumMap left = VariableNumMap.singleton(4, "leftSyntax", syntaxType);
    VariableNumMap right = VariableNumMap.singleton(5, "rightSyntax", syntaxType);
    VariableNumMap parent = VariableNumMap.singleton(7, "parentSyntax", syntaxType);
    TableFactorBuilder ruleBuilder = new TableFactorBuilder(VariableNumMap.unionAll(left, right, parent));
    List<CcgSearchMove> moves = new ArrayList<CcgSearchMove>();
    VariableNumMap ruleVars = VariableNumMap.unionAll(left, right, parent);
    for (CcgBinaryRule rule : binaryRules) {
      Object[] key = {rule.getLeftSyntacticType(), rule.getRightSyntacticType(), rule.getParentSyntacticType()};
      ruleBuilder.setWeight(1.0, key);
      int[] dims = ruleVars.assignmentToIntArray(ruleVars.outcomeArrayToAssignment(key));
      long keyNum = ((long) dims[0] * syntax.size() + dims[1]) * syntax.size() + dims[2];
      moves.add(new CcgSearchMove(new Combinator(rule.getCombinatorType(), rule, rule.getSubjects()), keyNum));
    }
    VariableNumMap combinator = VariableNumMap.singleton(6, "combinator", new DiscreteVariable("moves", moves));
    TableFactorBuilder syntaxBuilder = new TableFactorBuilder(VariableNumMap.unionAll(left, right, combinator));
    for (int i = 0; i < binaryRules.size(); i++) {
      syntaxBuilder.setWeight(1.0, binaryRules.get(i).getLeftSyntacticType(), binaryRules.get(i).getRightSyntacticType(), moves.get(i));
    }
    return new ParametricCcgParser(lexiconFamily, syntaxType, new DiscreteVariable("predicates", predicates), binaryRules,
        unaryRules, syntaxBuilder.build(), ruleBuilder.build(), allowWordSkipping);
  }

  public ParametricTableLexicon getLexicon() { return lexiconFamily; }

  public DiscreteVariable getPredicateVar() { return predicateVar; }

  public DiscreteVariable getSyntaxVarType() { return syntaxVarType; }

  public ParametricCcgParser replaceLexicon(ParametricTableLexicon newLexicon) {
    return new ParametricCcgParser(newLexicon, syntaxVarType, predicateVar, binaryRules, unaryRules, syntaxDistribution,
        binaryRuleDistribution, allowWordSkipping);
  }

  public SufficientStatistics getNewSufficientStatistics() {
    return new ListSufficientStatistics(Arrays.asList("lexicon"),
        Arrays.asList(lexiconFamily.getNewSufficientStatistics()));
  }

  public CcgParser getModelFromParameters(SufficientStatistics parameters) {
    return new CcgParser(lexiconFamily.getModelFromParameters(parameters.coerceToList().getStatisticByName("lexicon")),
        syntaxVarType, predicateVar, binaryRules, unaryRules, syntaxDistribution, binaryRuleDistribution, allowWordSkipping);
  }

  public String getParameterDescription(SufficientStatistics parameters) { return getParameterDescription(parameters, -1); }

  public String getParameterDescription(SufficientStatistics parameters, int numFeatures) {
    return lexiconFamily.getParameterDescription(parameters.coerceToList().getStatisticByName("lexicon"), numFeatures);
  }

  /** Stand-in: dependency features are not modelled. */
  public void incrementDependencySufficientStatistics(SufficientStatistics gradient, SufficientStatistics parameters,
      List<String> posTags, Collection<DependencyStructure> dependencies, double count) {}

  /** Stand-in: syntax features are not modelled. */
  public void incrementSyntaxSufficientStatistics(SufficientStatistics gradient, SufficientStatistics parameters,
      CcgParse parse, List<String> posTags, double count) {}

  /** Stand-in: root features are not modelled. */
  public void incrementRootSyntaxSufficientStatistics(SufficientStatistics gradient, SufficientStatistics parameters,
      HeadedSyntacticCategory rootSyntax, Set<IndexedPredicate> rootHeads, List<String> posTags, double count) {}
}
