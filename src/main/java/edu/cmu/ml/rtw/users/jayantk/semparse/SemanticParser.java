package edu.cmu.ml.rtw.users.jayantk.semparse;

import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.jayantkrish.jklol.cfg.ParametricCfgFactor;
import com.jayantkrish.jklol.cfg.ParseTree;
import com.jayantkrish.jklol.models.DiscreteVariable;
import com.jayantkrish.jklol.models.TableFactorBuilder;
import com.jayantkrish.jklol.models.VariableNumMap;
import com.jayantkrish.jklol.models.loglinear.DiscreteLogLinearFactor;
import com.jayantkrish.jklol.util.Assignment;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A semantic parser over a {@link Lexicon}: a context-free grammar whose nonterminals pair a
 * syntactic type with a semantic predicate. A function type takes its argument from the side it
 * names; a type-raising rule lets a phrase act as a function. The grammar becomes a jklol
 * {@code ParametricCfgFactor} with one indicator feature per terminal entry and binary rule.
 */
public class SemanticParser implements Serializable {
  private static final long serialVersionUID = 1L;

  // Variable numbers of the binary-rule and terminal distributions.
  private static final int LEFT_VAR = 0, RIGHT_VAR = 1, TERMINAL_VAR = 2, PARENT_VAR = 3, RULE_VAR = 4,
      FEATURE_VAR = 5;
  // Stops growing the grammar after this many nonterminals.
  private static final int MAX_NONTERMINALS = 2000;

  private final Lexicon<String> lexicon;
  private final Set<Nonterminal> nonterminals;
  // Binary rules: {left, right, parent, combination}.
  private final List<Object[]> binaryRules;

  public SemanticParser(Lexicon<String> lexicon) {
    this.lexicon = lexicon;
    this.nonterminals = Sets.newLinkedHashSet();
    for (Lexicon.LexicalCategory category : lexicon.getLexicalCategories()) {
      nonterminals.add(new Nonterminal(category.getType(), category.getSemanticType()));
    }
    Set<List<Object>> rules = Sets.newLinkedHashSet();
    boolean changed = true;
    while (changed && nonterminals.size() < MAX_NONTERMINALS) {
      changed = false;
      for (Nonterminal left : Lists.newArrayList(nonterminals)) {
        for (Nonterminal right : Lists.newArrayList(nonterminals)) {
          for (Object[] rule : combine(left, right)) {
            rules.add(Arrays.asList(rule));
            changed |= nonterminals.add((Nonterminal) rule[2]);
          }
        }
      }
    }
    this.binaryRules = Lists.newArrayList();
    for (List<Object> rule : rules) {
      binaryRules.add(rule.toArray());
    }
  }

  /** All ways {@code left} and {@code right} combine, as {left, right, parent, combination}. */
  private List<Object[]> combine(Nonterminal left, Nonterminal right) {
    List<Object[]> results = Lists.newArrayList();
    addApplication(results, left, right, left.getSyntacticType(), left.getSemanticType(), true, null);
    addApplication(results, left, right, right.getSyntacticType(), right.getSemanticType(), false, null);
    for (Lexicon.TypeRaisingRule rule : lexicon.getTypeRaisingRules()) {
      if (left.getSyntacticType().hasAncestor(rule.getInputType())) {
        addApplication(results, left, right, rule.getOutputType(), rule.getSemanticType().apply(left.getSemanticType()), true, rule);
      }
      if (right.getSyntacticType().hasAncestor(rule.getInputType())) {
        addApplication(results, left, right, rule.getOutputType(), rule.getSemanticType().apply(right.getSemanticType()), false, rule);
      }
    }
    return results;
  }

  private void addApplication(List<Object[]> results, Nonterminal left, Nonterminal right, Type function,
      SemanticPredicate functionSemantics, boolean headIsLeft, Lexicon.TypeRaisingRule raising) {
    if (!(function instanceof DirectedFunctionType)) {
      return;
    }
    DirectedFunctionType f = (DirectedFunctionType) function;
    Nonterminal argument = headIsLeft ? right : left;
    if (f.acceptsArgument(argument.getSyntacticType(), headIsLeft ? DirectedFunctionType.RIGHT : DirectedFunctionType.LEFT)) {
      Nonterminal parent = new Nonterminal(f.getReturnType(), functionSemantics.apply(null).getHeadPredicate());
      results.add(new Object[] {left, right, parent, new Combination(headIsLeft, raising)});
    }
  }

  public Lexicon<String> getLexicon() {
    return lexicon;
  }


  /** The binary rules of the grammar, each {left, right, parent, combination}. */
  public List<Object[]> getBinaryRules() {
    return binaryRules;
  }

  /**
   * The parametric CFG factor between {@code sentenceVar} (a word list) and {@code parseTreeVar}.
   * Trees are kept only if {@code validTreeFilter} accepts them.
   */
  @SuppressWarnings("unchecked")
  public ParametricCfgFactor toCfgFactor(VariableNumMap sentenceVar, VariableNumMap parseTreeVar,
      int beamSize, Predicate<?> validTreeFilter) {
    DiscreteVariable nonterminalVar = new DiscreteVariable("nonterminals", nonterminals);
    Set<Combination> combinations = Sets.newLinkedHashSet();
    for (Object[] rule : binaryRules) {
      combinations.add((Combination) rule[3]);
    }
    VariableNumMap binaryVars = new VariableNumMap(Arrays.asList(LEFT_VAR, RIGHT_VAR, PARENT_VAR, RULE_VAR),
        Arrays.asList("left", "right", "parent", "rule"), Arrays.asList(nonterminalVar, nonterminalVar,
            nonterminalVar, new DiscreteVariable("rules", combinations)));
    List<Object[]> terminalEntries = Lists.newArrayList();
    Set<List<String>> words = Sets.newLinkedHashSet();
    for (Map.Entry<List<String>, Lexicon.LexicalCategory> entry : lexicon.getEntries()) {
      Lexicon.LexicalCategory category = entry.getValue();
      terminalEntries.add(new Object[] {entry.getKey(), new Nonterminal(category.getType(), category.getSemanticType())});
      words.add(entry.getKey());
    }
    VariableNumMap terminalVars = new VariableNumMap(Arrays.asList(TERMINAL_VAR, PARENT_VAR),
        Arrays.asList("terminal", "parent"), Arrays.asList(new DiscreteVariable("terminals", words), nonterminalVar));
    return new ParametricCfgFactor(sentenceVar, parseTreeVar, indicatorFamily(binaryVars, binaryRules),
        indicatorFamily(terminalVars, terminalEntries), beamSize, (Predicate<? super ParseTree>) validTreeFilter);
  }

  /** A log-linear family with one indicator feature per allowed assignment of {@code vars}. */
  private static DiscreteLogLinearFactor indicatorFamily(VariableNumMap vars, List<Object[]> allowed) {
    List<Integer> featureNames = Lists.newArrayList();
    for (int i = 0; i < allowed.size(); i++) {
      featureNames.add(i);
    }
    VariableNumMap featureVar = VariableNumMap.singleton(FEATURE_VAR, "features",
        new DiscreteVariable("features", featureNames));
    TableFactorBuilder builder = new TableFactorBuilder(vars.union(featureVar));
    for (int i = 0; i < allowed.size(); i++) {
      Assignment assignment = vars.outcomeArrayToAssignment(allowed.get(i));
      builder.setWeight(assignment.union(featureVar.outcomeArrayToAssignment(i)), 1.0);
    }
    return new DiscreteLogLinearFactor(vars, featureVar, builder.build());
  }

  /**
   * Builds the semantic parse of a tree whose nonterminals come from a SemanticParser. A tree
   * with any other root gives {@code SemanticParse.EMPTY}.
   */
  public static SemanticParse convertParseTreeToSemanticParse(ParseTree tree) {
    if (tree == null || !(tree.getRoot() instanceof Nonterminal)) {
      return SemanticParse.EMPTY;
    }
    Nonterminal root = (Nonterminal) tree.getRoot();
    if (tree.isTerminal()) {
      return new SemanticParse(root.getSyntacticType(), root.getSemanticType(), tree.getTerminalProductions(), null, null);
    }
    SemanticParse left = convertParseTreeToSemanticParse(tree.getLeft());
    SemanticParse right = convertParseTreeToSemanticParse(tree.getRight());
    if (left == SemanticParse.EMPTY || right == SemanticParse.EMPTY || !(tree.getRuleType() instanceof Combination)) {
      return SemanticParse.EMPTY;
    }
    Combination combination = (Combination) tree.getRuleType();
    SemanticParse head = combination.headIsLeft ? left : right;
    SemanticParse argument = combination.headIsLeft ? right : left;
    SemanticPredicate function = head.getSemanticPredicate();
    if (combination.raising != null) {
      function = combination.raising.getSemanticType().apply(function);
    }
    return new SemanticParse(root.getSyntacticType(), function.apply(argument.getSemanticPredicate()),
        head.getHeadTrigger(), head, argument);
  }

  /** A nonterminal of the grammar: a syntactic type and the head semantic predicate. */
  public static class Nonterminal implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Type syntacticType;
    private final SemanticPredicate semanticType;

    public Nonterminal(Type syntacticType, SemanticPredicate semanticType) {
      this.syntacticType = syntacticType;
      this.semanticType = semanticType;
    }

    public Type getSyntacticType() {
      return syntacticType;
    }

    public SemanticPredicate getSemanticType() {
      return semanticType;
    }

    @Override
    public int hashCode() {
      return syntacticType.hashCode() * 31 + semanticType.hashCode();
    }

    @Override
    public boolean equals(Object other) {
      return other instanceof Nonterminal && ((Nonterminal) other).syntacticType.equals(syntacticType)
          && ((Nonterminal) other).semanticType.equals(semanticType);
    }

    @Override
    public String toString() {
      return syntacticType.getName() + ":" + semanticType;
    }
  }

  /**
   * How the two children of a binary node combine: which child is the function, and the
   * type-raising rule (or null) that made it one.
   */
  public static class Combination implements Serializable {
    private static final long serialVersionUID = 1L;
    private final boolean headIsLeft;
    private final Lexicon.TypeRaisingRule raising;

    public Combination(boolean headIsLeft, Lexicon.TypeRaisingRule raising) {
      this.headIsLeft = headIsLeft;
      this.raising = raising;
    }

    @Override
    public int hashCode() {
      return (headIsLeft ? 1 : 0) + (raising == null ? 0 : raising.hashCode() * 2);
    }

    @Override
    public boolean equals(Object other) {
      return other instanceof Combination && ((Combination) other).headIsLeft == headIsLeft
          && (raising == null ? ((Combination) other).raising == null : raising.equals(((Combination) other).raising));
    }

    @Override
    public String toString() {
      return (headIsLeft ? "head-left" : "head-right") + (raising == null ? "" : " raised " + raising);
    }
  }
}
