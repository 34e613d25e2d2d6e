// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.ccg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.google.common.collect.Sets;

import com.jayantkrish.jklol.ccg.lexicon.ParametricTableLexicon;
import com.jayantkrish.jklol.models.DiscreteVariable;
import com.jayantkrish.jklol.models.Factor;
import com.jayantkrish.jklol.models.TableFactor;
import com.jayantkrish.jklol.models.TableFactorBuilder;
import com.jayantkrish.jklol.models.VariableNumMap;
import com.jayantkrish.jklol.models.parametric.ListSufficientStatistics;
import com.jayantkrish.jklol.models.parametric.ParametricFactor;
import com.jayantkrish.jklol.models.parametric.ParametricFamily;
import com.jayantkrish.jklol.models.parametric.SufficientStatistics;
import com.jayantkrish.jklol.util.Assignment;

/**
 * A family of CCG parsers built from a lexicon and rules. Its parameters are the lexicon's and
 * those of the feature factory's dependency, distance, binary rule, unary rule and root features.
 */
public class ParametricCcgParser implements ParametricFamily<CcgParser> {
  private static final long serialVersionUID = 2L;
  private final ParametricTableLexicon lexiconFamily;
  private final DiscreteVariable syntaxVarType;
  private final DiscreteVariable predicateVar;
  private final List<CcgBinaryRule> binaryRules;
  private final List<CcgUnaryRule> unaryRules;
  private final TableFactor syntaxDistribution;
  private final VariableNumMap featureVars;
  private final List<ParametricFactor> featureFamilies;
  private final boolean allowComposition;
  private final boolean normalFormOnly;
  private final Set<CcgRuleSchema> allowedCombinationRules;
  private final boolean allowWordSkipping;

  private ParametricCcgParser(ParametricTableLexicon lexiconFamily, DiscreteVariable syntaxVarType,
      DiscreteVariable predicateVar, List<CcgBinaryRule> binaryRules, List<CcgUnaryRule> unaryRules,
      TableFactor syntaxDistribution, VariableNumMap featureVars, List<ParametricFactor> featureFamilies,
      boolean allowComposition, boolean normalFormOnly, Set<CcgRuleSchema> allowedCombinationRules,
      boolean allowWordSkipping) {
    this.lexiconFamily = lexiconFamily;
    this.syntaxVarType = syntaxVarType;
    this.predicateVar = predicateVar;
    this.binaryRules = binaryRules;
    this.unaryRules = unaryRules;
    this.syntaxDistribution = syntaxDistribution;
    this.featureVars = featureVars;
    this.featureFamilies = featureFamilies;
    this.allowComposition = allowComposition;
    this.normalFormOnly = normalFormOnly;
    this.allowedCombinationRules = allowedCombinationRules;
    this.allowWordSkipping = allowWordSkipping;
  }

  public static ParametricCcgParser parseFromLexicon(List<LexiconEntry> lexicon, List<CcgBinaryRule> binaryRules,
      List<CcgUnaryRule> unaryRules, CcgFeatureFactory featureFactory, Set<String> posTagSet, boolean allowComposition,
      Iterable<CcgRuleSchema> allowedCombinationRules, boolean allowWordSkipping, boolean normalFormOnly) {
    Set<Object> words = new LinkedHashSet<Object>();
    Set<Object> categories = new LinkedHashSet<Object>();
    Set<Object> syntax = new LinkedHashSet<Object>();
    Set<String> predicates = new LinkedHashSet<String>();
    int maxArgNum = 0;
    for (LexiconEntry entry : lexicon) {
      words.add(entry.getWords());
      categories.add(entry.getCategory());
      syntax.add(entry.getCategory().getSyntax());
      addSubcategories(entry.getCategory().getSyntax(), syntax);
      for (Set<String> heads : entry.getCategory().getAssignment()) { predicates.addAll(heads); }
      predicates.addAll(entry.getCategory().getSubjects());
      for (int argNum : entry.getCategory().getArgumentNumbers()) { maxArgNum = Math.max(maxArgNum, argNum); }
    }
    for (CcgBinaryRule rule : binaryRules) {
      for (HeadedSyntacticCategory c : Arrays.asList(rule.getLeftSyntacticType(), rule.getRightSyntacticType(),
          rule.getParentSyntacticType())) {
        addSubcategories(c, syntax);
      }
      predicates.addAll(Arrays.asList(rule.getSubjects()));
      for (int argNum : rule.getArgumentNumbers()) { maxArgNum = Math.max(maxArgNum, argNum); }
    }
    for (CcgUnaryRule rule : unaryRules) {
      addSubcategories(rule.getInputSyntacticCategory(), syntax);
      addSubcategories(rule.getResultSyntacticCategory(), syntax);
    }
    DiscreteVariable syntaxType = new DiscreteVariable("syntax", syntax);
    DiscreteVariable posType = new DiscreteVariable("pos", posTagSet);
    DiscreteVariable predicateType = featureFactory.getSemanticPredicateVar(new ArrayList<String>(predicates));
    VariableNumMap terminalVar = VariableNumMap.singleton(0, "terminal", new DiscreteVariable("terminals", words));
    VariableNumMap ccgCategoryVar = VariableNumMap.singleton(1, "ccgCategory", new DiscreteVariable("categories", categories));
    VariableNumMap terminalPosVar = VariableNumMap.singleton(2, "terminalPos", posType);
    VariableNumMap terminalSyntaxVar = VariableNumMap.singleton(3, "terminalSyntax", syntaxType);

    TableFactorBuilder lexiconBuilder = new TableFactorBuilder(terminalVar.union(ccgCategoryVar));
    for (LexiconEntry entry : lexicon) { lexiconBuilder.setWeight(1.0, entry.getWords(), entry.getCategory()); }
    ParametricTableLexicon lexiconFamily = featureFactory.getLexiconFeatures(terminalVar, ccgCategoryVar, terminalPosVar,
        terminalSyntaxVar, lexiconBuilder.build());

    VariableNumMap left = VariableNumMap.singleton(CcgParser.LEFT, "leftSyntax", syntaxType);
    VariableNumMap right = VariableNumMap.singleton(CcgParser.RIGHT, "rightSyntax", syntaxType);
    VariableNumMap parent = VariableNumMap.singleton(CcgParser.PARENT, "parentSyntax", syntaxType);
    VariableNumMap ruleVars = VariableNumMap.unionAll(left, right, parent);
    TableFactorBuilder ruleBuilder = new TableFactorBuilder(ruleVars);
    List<CcgSearchMove> moves = new ArrayList<CcgSearchMove>();
    for (CcgBinaryRule rule : binaryRules) {
      Object[] key = {rule.getLeftSyntacticType().getCanonicalForm(), rule.getRightSyntacticType().getCanonicalForm(),
          rule.getParentSyntacticType().getCanonicalForm()};
      ruleBuilder.setWeight(1.0, key);
      int[] dims = ruleVars.assignmentToIntArray(ruleVars.outcomeArrayToAssignment(key));
      long keyNum = ((long) dims[0] * syntax.size() + dims[1]) * syntax.size() + dims[2];
      moves.add(new CcgSearchMove(new Combinator(rule.getCombinatorType(), rule, rule.getSubjects()), keyNum));
    }
    VariableNumMap combinator = VariableNumMap.singleton(6, "combinator", new DiscreteVariable("moves", moves));
    TableFactorBuilder syntaxBuilder = new TableFactorBuilder(VariableNumMap.unionAll(left, right, combinator));
    for (int i = 0; i < binaryRules.size(); i++) {
      syntaxBuilder.setWeight(1.0, binaryRules.get(i).getLeftSyntacticType().getCanonicalForm(),
          binaryRules.get(i).getRightSyntacticType().getCanonicalForm(), moves.get(i));
    }

    VariableNumMap head = VariableNumMap.singleton(CcgParser.HEAD, "dependencyHead", predicateType);
    VariableNumMap headSyntax = VariableNumMap.singleton(CcgParser.HEAD + 1, "dependencySyntax", syntaxType);
    VariableNumMap argNum = VariableNumMap.singleton(CcgParser.HEAD + 2, "dependencyArgNum",
        DiscreteVariable.sequence("argNums", maxArgNum + 1));
    VariableNumMap arg = VariableNumMap.singleton(CcgParser.ARG, "dependencyArg", predicateType);
    VariableNumMap headPos = VariableNumMap.singleton(CcgParser.HEAD_POS, "dependencyHeadPos", posType);
    VariableNumMap argPos = VariableNumMap.singleton(CcgParser.ARG_POS, "dependencyArgPos", posType);
    DiscreteVariable distanceType = DiscreteVariable.sequence("distances", 4);
    VariableNumMap wordDistance = VariableNumMap.singleton(CcgParser.ARG_POS + 1, "wordDistance", distanceType);
    VariableNumMap puncDistance = VariableNumMap.singleton(CcgParser.ARG_POS + 2, "puncDistance", distanceType);
    VariableNumMap verbDistance = VariableNumMap.singleton(CcgParser.VERB_DISTANCE, "verbDistance", distanceType);
    VariableNumMap unarySyntax = VariableNumMap.singleton(CcgParser.UNARY_SYNTAX, "unaryRuleInputSyntax", syntaxType);
    VariableNumMap unaryRule = VariableNumMap.singleton(CcgParser.UNARY_RULE, "unaryRule",
        new DiscreteVariable("unaryRules", unaryRules));
    TableFactorBuilder unaryBuilder = new TableFactorBuilder(unarySyntax.union(unaryRule));
    for (CcgUnaryRule rule : unaryRules) {
      unaryBuilder.setWeight(1.0, rule.getInputSyntacticCategory().getCanonicalForm(), rule);
    }
    VariableNumMap rootSyntax = VariableNumMap.singleton(CcgParser.ROOT_SYNTAX, "rootSyntax", syntaxType);
    VariableNumMap rootPredicate = VariableNumMap.singleton(CcgParser.ROOT_SYNTAX + 1, "rootPredicate", predicateType);
    VariableNumMap rootPos = VariableNumMap.singleton(CcgParser.ROOT_POS, "rootPos", posType);

    List<ParametricFactor> families = Arrays.asList(
        featureFactory.getDependencyFeatures(head, headSyntax, argNum, arg, headPos, argPos),
        featureFactory.getDependencyWordDistanceFeatures(head, headSyntax, argNum, headPos, wordDistance),
        featureFactory.getDependencyPuncDistanceFeatures(head, headSyntax, argNum, headPos, puncDistance),
        featureFactory.getDependencyVerbDistanceFeatures(head, headSyntax, argNum, headPos, verbDistance),
        featureFactory.getBinaryRuleFeatures(left, right, parent, ruleBuilder.build()),
        featureFactory.getUnaryRuleFeatures(unarySyntax, unaryRule, unaryBuilder.build()),
        featureFactory.getHeadedRootFeatures(rootSyntax, rootPredicate, rootPos));
    VariableNumMap featureVars = VariableNumMap.unionAll(ruleVars, head, headSyntax, argNum, arg, headPos, argPos,
        wordDistance, puncDistance, verbDistance, unarySyntax, unaryRule, rootSyntax, rootPredicate, rootPos);
    return new ParametricCcgParser(lexiconFamily, syntaxType, predicateType, binaryRules, unaryRules,
        syntaxBuilder.build(), featureVars, families, allowComposition, normalFormOnly,
        allowedCombinationRules == null ? null : Sets.newHashSet(allowedCombinationRules), allowWordSkipping);
  }

  /** Adds the canonical form of the category and of each of its return types (what application yields). */
  private static void addSubcategories(HeadedSyntacticCategory category, Set<Object> syntax) {
    syntax.add(category.getCanonicalForm());
    if (!category.isAtomic()) { addSubcategories(category.getReturnType(), syntax); }
  }

  public ParametricTableLexicon getLexicon() { return lexiconFamily; }

  public DiscreteVariable getPredicateVar() { return predicateVar; }

  public DiscreteVariable getSyntaxVarType() { return syntaxVarType; }

  public ParametricCcgParser replaceLexicon(ParametricTableLexicon newLexicon) {
    return new ParametricCcgParser(newLexicon, syntaxVarType, predicateVar, binaryRules, unaryRules, syntaxDistribution,
        featureVars, featureFamilies, allowComposition, normalFormOnly, allowedCombinationRules, allowWordSkipping);
  }

  public SufficientStatistics getNewSufficientStatistics() {
    List<String> names = new ArrayList<String>(Arrays.asList("lexicon"));
    List<SufficientStatistics> stats = new ArrayList<SufficientStatistics>(Arrays.asList(lexiconFamily.getNewSufficientStatistics()));
    names.addAll(CcgParser.FEATURE_NAMES);
    for (ParametricFactor family : featureFamilies) { stats.add(family.getNewSufficientStatistics()); }
    return new ListSufficientStatistics(names, stats);
  }

  public CcgParser getModelFromParameters(SufficientStatistics parameters) {
    ListSufficientStatistics list = parameters.coerceToList();
    List<Factor> features = new ArrayList<Factor>();
    for (int i = 0; i < featureFamilies.size(); i++) {
      features.add(featureFamilies.get(i).getModelFromParameters(list.getStatisticByName(CcgParser.FEATURE_NAMES.get(i))));
    }
    return new CcgParser(lexiconFamily.getModelFromParameters(list.getStatisticByName("lexicon")), syntaxVarType,
        predicateVar, binaryRules, unaryRules, syntaxDistribution, featureVars, features, allowComposition, normalFormOnly,
        allowedCombinationRules, allowWordSkipping);
  }

  public String getParameterDescription(SufficientStatistics parameters) { return getParameterDescription(parameters, -1); }

  public String getParameterDescription(SufficientStatistics parameters, int numFeatures) {
    ListSufficientStatistics list = parameters.coerceToList();
    StringBuilder sb = new StringBuilder(lexiconFamily.getParameterDescription(list.getStatisticByName("lexicon"), numFeatures));
    for (int i = 0; i < featureFamilies.size(); i++) {
      sb.append(featureFamilies.get(i).getParameterDescription(list.getStatisticByName(CcgParser.FEATURE_NAMES.get(i)), numFeatures));
    }
    return sb.toString();
  }

  /** Adds count to the features of the assignment, for the feature at position feature (if valid for its variables). */
  private void increment(SufficientStatistics gradient, SufficientStatistics parameters, int feature, Assignment a, double count) {
    ParametricFactor family = featureFamilies.get(feature);
    if (family.getVars().isValidAssignment(a)) {
      String name = CcgParser.FEATURE_NAMES.get(feature);
      family.incrementSufficientStatisticsFromAssignment(gradient.coerceToList().getStatisticByName(name),
          parameters.coerceToList().getStatisticByName(name), a, count);
    }
  }

  public void incrementDependencySufficientStatistics(SufficientStatistics gradient, SufficientStatistics parameters,
      List<String> posTags, Collection<DependencyStructure> dependencies, double count) {
    for (DependencyStructure dependency : dependencies) {
      Assignment a = CcgParser.dependencyToAssignment(featureVars, dependency, posTags);
      for (int feature = CcgParser.DEPENDENCY; feature <= CcgParser.VERB_DIST; feature++) {
        increment(gradient, parameters, feature, a, count);
      }
    }
  }

  /** The binary rule features of each nonterminal of the parse and the unary rule features of each unary rule. */
  public void incrementSyntaxSufficientStatistics(SufficientStatistics gradient, SufficientStatistics parameters,
      CcgParse parse, List<String> posTags, double count) {
    HeadedSyntacticCategory syntax = parse.getHeadedSyntacticCategory().getCanonicalForm();
    if (parse.getUnaryRule() != null) {
      CcgUnaryRule rule = parse.getUnaryRule().getUnaryRule();
      syntax = rule.getInputSyntacticCategory().getCanonicalForm();
      increment(gradient, parameters, CcgParser.UNARY, featureVars.intersection(CcgParser.UNARY_SYNTAX, CcgParser.UNARY_RULE)
          .outcomeArrayToAssignment(syntax, rule), count);
    }
    if (!parse.isTerminal()) {
      increment(gradient, parameters, CcgParser.BINARY, featureVars.intersection(CcgParser.LEFT, CcgParser.RIGHT, CcgParser.PARENT)
          .outcomeArrayToAssignment(parse.getLeft().getHeadedSyntacticCategory().getCanonicalForm(),
              parse.getRight().getHeadedSyntacticCategory().getCanonicalForm(), syntax), count);
      incrementSyntaxSufficientStatistics(gradient, parameters, parse.getLeft(), posTags, count);
      incrementSyntaxSufficientStatistics(gradient, parameters, parse.getRight(), posTags, count);
    }
  }

  public void incrementRootSyntaxSufficientStatistics(SufficientStatistics gradient, SufficientStatistics parameters,
      HeadedSyntacticCategory rootSyntax, Set<IndexedPredicate> rootHeads, List<String> posTags, double count) {
    for (IndexedPredicate head : rootHeads) {
      increment(gradient, parameters, CcgParser.ROOT, featureVars.intersection(CcgParser.ROOT_SYNTAX,
          CcgParser.ROOT_SYNTAX + 1, CcgParser.ROOT_POS).outcomeArrayToAssignment(rootSyntax.getCanonicalForm(),
              head.getHead(), posTags.get(head.getHeadIndex())), count);
    }
  }
}
