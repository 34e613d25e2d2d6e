// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.ccg;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.common.primitives.Longs;

import com.jayantkrish.jklol.ccg.chart.CcgChart;
import com.jayantkrish.jklol.ccg.chart.CcgExactHashTableChart;
import com.jayantkrish.jklol.ccg.chart.ChartCost;
import com.jayantkrish.jklol.ccg.chart.ChartEntry;
import com.jayantkrish.jklol.ccg.chart.ChartEntry.UnfilledDependency;
import com.jayantkrish.jklol.ccg.lexicon.TableLexicon;
import com.jayantkrish.jklol.ccg.supertag.SupertaggedSentence;
import com.jayantkrish.jklol.models.DiscreteFactor;
import com.jayantkrish.jklol.models.DiscreteVariable;
import com.jayantkrish.jklol.models.Factor;
import com.jayantkrish.jklol.models.VariableNumMap;
import com.jayantkrish.jklol.training.LogFunction;
import com.jayantkrish.jklol.util.Assignment;

/**
 * A CCG parser: a lexicon, the syntactic categories and predicates it knows, binary and unary
 * rules, and the weights of its features (binary rules, unary rules, filled dependencies with
 * their word, punctuation and verb distances, and root heads). Parsing is beam CKY: each span's
 * entries come from adjacent spans by forward/backward application, forward/backward composition
 * (if allowed) and the binary rules of the syntax distribution, then from the unary rules.
 * Dependencies are filled when the variable they point to gets a head. Dependencies and head
 * assignments are packed into longs (see the static helpers).
 */
public class CcgParser implements Serializable {
  private static final long serialVersionUID = 2L;
  private static final int WORD_BITS = 12;
  private static final int PRED_BITS = 18;
  private static final int ARG_BITS = 4;
  // Variable numbers of the right child (and of a rule) during unification.
  private static final int OFFSET = 1000;

  // Variable numbers of the feature variables.
  static final int LEFT = 4, RIGHT = 5, PARENT = 7, HEAD = 10, ARG = 13, HEAD_POS = 14, ARG_POS = 15,
      VERB_DISTANCE = 18, UNARY_SYNTAX = 19, UNARY_RULE = 20, ROOT_SYNTAX = 21, ROOT_POS = 23;
  // Positions of the feature factors.
  static final int DEPENDENCY = 0, WORD_DISTANCE = 1, PUNC_DISTANCE = 2, VERB_DIST = 3, BINARY = 4, UNARY = 5, ROOT = 6;
  static final List<String> FEATURE_NAMES = Arrays.asList("dependency", "wordDistance", "puncDistance", "verbDistance",
      "binaryRule", "unaryRule", "root");

  private static final Combinator FA = new Combinator(Combinator.Type.FORWARD_APPLICATION, null, new String[0]);
  private static final Combinator BA = new Combinator(Combinator.Type.BACKWARD_APPLICATION, null, new String[0]);
  private static final Combinator FC = new Combinator(Combinator.Type.FORWARD_COMPOSITION, null, new String[0]);
  private static final Combinator BC = new Combinator(Combinator.Type.BACKWARD_COMPOSITION, null, new String[0]);

  private final TableLexicon lexicon;
  private final DiscreteVariable syntaxVarType;
  private final DiscreteVariable predicateVarType;
  private final List<CcgBinaryRule> binaryRules;
  private final List<CcgUnaryRule> unaryRules;
  private final DiscreteFactor syntaxDistribution;
  private final VariableNumMap featureVars;
  private final List<Factor> features;
  private final boolean allowComposition;
  private final boolean normalFormOnly;
  private final Set<CcgRuleSchema> allowedCombinationRules;
  private final boolean allowWordSkipping;

  public CcgParser(TableLexicon lexicon, DiscreteVariable syntaxVarType, DiscreteVariable predicateVarType,
      List<CcgBinaryRule> binaryRules, List<CcgUnaryRule> unaryRules, DiscreteFactor syntaxDistribution,
      VariableNumMap featureVars, List<Factor> features, boolean allowComposition, boolean normalFormOnly,
      Set<CcgRuleSchema> allowedCombinationRules, boolean allowWordSkipping) {
    this.lexicon = lexicon;
    this.syntaxVarType = syntaxVarType;
    this.predicateVarType = predicateVarType;
    this.binaryRules = binaryRules;
    this.unaryRules = unaryRules;
    this.syntaxDistribution = syntaxDistribution;
    this.featureVars = featureVars;
    this.features = features;
    this.allowComposition = allowComposition;
    this.normalFormOnly = normalFormOnly;
    this.allowedCombinationRules = allowedCombinationRules;
    this.allowWordSkipping = allowWordSkipping;
  }

  public static int getObjectWordIndexFromDep(long dep) { return (int) (dep & ((1L << WORD_BITS) - 1)); }

  public static int getSubjectWordIndexFromDep(long dep) { return (int) ((dep >>> WORD_BITS) & ((1L << WORD_BITS) - 1)); }

  public static int getSubjectPredicateFromDep(long dep) { return (int) (dep >>> (2 * WORD_BITS + PRED_BITS + ARG_BITS)); }

  private static long dependencyToLong(long subject, int argNum, long object, int subjectWord, int objectWord) {
    long mask = (1L << PRED_BITS) - 1;
    return (((((subject & mask) << ARG_BITS | argNum) << PRED_BITS | (object & mask)) << WORD_BITS | subjectWord) << WORD_BITS)
        | objectWord;
  }

  /** A head assignment: head variable, predicate number and word index. */
  public static long assignmentToLong(int variable, int predicate, int wordIndex) {
    return (((long) variable << PRED_BITS | predicate) << WORD_BITS) | wordIndex;
  }

  public static int getAssignmentPredicateNum(long assignment) { return (int) ((assignment >>> WORD_BITS) & ((1L << PRED_BITS) - 1)); }

  public static int getAssignmentVariableNum(long assignment) { return (int) (assignment >>> (WORD_BITS + PRED_BITS)); }

  public static int getAssignmentWordIndex(long assignment) { return (int) (assignment & ((1L << WORD_BITS) - 1)); }

  /** Records the sentence's words and tags on the parse (null-safe). */
  public static CcgParse addSentenceToParse(CcgParse parse, CcgChart chart) {
    if (parse != null) { parse.setSentence(chart.getWords(), chart.getPosTags()); }
    return parse;
  }

  public static List<CcgParse> addSentenceToParses(List<CcgParse> parses, CcgChart chart) {
    List<CcgParse> result = new ArrayList<CcgParse>();
    for (CcgParse parse : parses) { result.add(addSentenceToParse(parse, chart)); }
    return result;
  }

  public TableLexicon getLexicon() { return lexicon; }

  public DiscreteVariable getSyntaxVarType() { return syntaxVarType; }

  public DiscreteVariable getPredicateVarType() { return predicateVarType; }

  public List<CcgBinaryRule> getBinaryRules() { return binaryRules; }

  public DiscreteFactor getSyntaxDistribution() { return syntaxDistribution; }

  /** Weights of (left, right, parent) syntactic categories. */
  public DiscreteFactor getBinaryRuleDistribution() { return features.get(BINARY).coerceToDiscrete(); }

  public boolean allowsWordSkipping() { return allowWordSkipping; }

  public CcgParser replaceSyntaxDistribution(DiscreteFactor newSyntaxDistribution) {
    return new CcgParser(lexicon, syntaxVarType, predicateVarType, binaryRules, unaryRules, newSyntaxDistribution,
        featureVars, features, allowComposition, normalFormOnly, allowedCombinationRules, allowWordSkipping);
  }

  public CcgParser replaceLexicon(TableLexicon newLexicon) {
    return new CcgParser(newLexicon, syntaxVarType, predicateVarType, binaryRules, unaryRules, syntaxDistribution,
        featureVars, features, allowComposition, normalFormOnly, allowedCombinationRules, allowWordSkipping);
  }

  /** The number of the predicate, or -1 if the parser does not know it. */
  public long predicateToLong(String predicate) {
    return predicateVarType.canTakeValue(predicate) ? predicateVarType.getValueIndex(predicate) : -1;
  }

  public ChartEntry ccgCategoryToChartEntry(List<String> words, CcgCategory category, int spanStart, int spanEnd) {
    List<Long> assignments = new ArrayList<Long>();
    for (int var = 0; var < category.getAssignment().size(); var++) {
      for (String head : category.getAssignment().get(var)) {
        long pred = predicateToLong(head);
        if (pred >= 0) { assignments.add(assignmentToLong(var, (int) pred, spanEnd)); }
      }
    }
    List<UnfilledDependency> deps = new ArrayList<UnfilledDependency>();
    HeadedSyntacticCategory subjectSyntax = category.getSyntax().getCanonicalForm();
    for (int i = 0; i < category.getSubjects().size(); i++) {
      deps.add(new UnfilledDependency(category.getSubjects().get(i), spanEnd, subjectSyntax,
          category.getArgumentNumbers().get(i), category.getObjects().get(i)));
    }
    return new ChartEntry(category.getSyntax(), category, words, Longs.toArray(assignments), deps,
        new ArrayList<DependencyStructure>(), new long[0], spanStart, spanEnd, null, null, null, null, 1.0);
  }

  /** Prepares a chart for a sentence: the syntax distribution and the entry filter. */
  public void initializeChart(CcgChart chart, SupertaggedSentence sentence, ChartCost chartFilter) {
    chart.setSyntaxDistribution(syntaxDistribution);
    chart.setEntryFilter(chartFilter);
  }

  /**
   * Fills the chart bottom-up (the terminals must be in it); returns false if the time limit (if
   * not negative) ran out first.
   */
  public boolean calculateInsideBeamSingleThreaded(CcgChart chart, LogFunction log, long maxParseTimeMillis) {
    long start = System.currentTimeMillis();
    Map<String, List<Object[]>> ruleCache = new HashMap<String, List<Object[]>>();
    int n = chart.size();
    for (int length = 0; length < n; length++) {
      for (int i = 0; i + length < n; i++) {
        int j = i + length;
        for (int k = i; k < j; k++) {
          List<ChartEntry> rights = chart.getChartEntriesForSpan(k + 1, j);
          for (ChartEntry left : chart.getChartEntriesForSpan(i, k)) {
            for (ChartEntry right : rights) { combine(chart, left, right, ruleCache); }
          }
        }
        for (ChartEntry entry : chart.getChartEntriesForSpan(i, j)) {
          if (entry.getUnaryRule() == null) { applyUnaryRules(chart, entry); }
        }
        chart.doneAddingChartEntriesForSpan(i, j);
        if (maxParseTimeMillis >= 0 && System.currentTimeMillis() - start > maxParseTimeMillis) { return false; }
      }
    }
    return true;
  }

  /** Same as the single-threaded search (the stand-in parses in one thread). */
  public boolean calculateInsideBeamParallel(CcgChart chart, LogFunction log, long maxParseTimeMillis, int numThreads) {
    return calculateInsideBeamSingleThreaded(chart, log, maxParseTimeMillis);
  }

  /** Multiplies each entry over the whole sentence by the root weights of its heads. */
  public void reweightRootEntries(CcgChart chart) {
    int last = chart.size() - 1;
    for (ChartEntry entry : chart.getChartEntriesForSpan(0, last)) {
      HeadedSyntacticCategory syntax = entry.getHeadedSyntax().getCanonicalForm();
      for (long a : entry.getAssignments()) {
        if (getAssignmentVariableNum(a) == entry.getHeadedSyntax().getHeadVariable()) {
          entry.reweight(weight(ROOT, featureVars.intersection(ROOT_SYNTAX, ROOT_SYNTAX + 1, ROOT_POS).outcomeArrayToAssignment(
              syntax, predicateVarType.getValue(getAssignmentPredicateNum(a)), chart.getPosTags().get(getAssignmentWordIndex(a)))));
        }
      }
    }
    chart.doneAddingChartEntriesForSpan(0, last);
  }

  private void combine(CcgChart chart, ChartEntry left, ChartEntry right, Map<String, List<Object[]>> ruleCache) {
    HeadedSyntacticCategory l = left.getHeadedSyntax();
    HeadedSyntacticCategory r = offset(right.getHeadedSyntax(), OFFSET);
    String ld = l.isAtomic() ? "" : l.getSyntax().getDirection();
    String rd = r.isAtomic() ? "" : r.getSyntax().getDirection();
    boolean leftComposed = normalFormOnly && left.getCombinator() != null && left.getCombinator().getType() == FC.getType();
    boolean rightComposed = normalFormOnly && right.getCombinator() != null && right.getCombinator().getType() == BC.getType();
    Unifier u = new Unifier();
    if (ld.equals("/") && !leftComposed && u.unify(l.getArgumentType(), r)) {
      add(chart, left, right, u, l.getReturnType(), FA, Collections.<UnfilledDependency>emptyList(), 1.0);
    }
    u = new Unifier();
    if (rd.equals("\\") && !rightComposed && u.unify(r.getArgumentType(), l)) {
      add(chart, left, right, u, r.getReturnType(), BA, Collections.<UnfilledDependency>emptyList(), 1.0);
    }
    if (allowComposition) {
      u = new Unifier();
      if (ld.equals("/") && rd.equals("/") && !leftComposed && u.unify(l.getArgumentType(), r.getReturnType())) {
        add(chart, left, right, u, HeadedSyntacticCategory.functional(l.getReturnType(), "/", r.getArgumentType(),
            l.getReturnType().getHeadVariable()), FC, Collections.<UnfilledDependency>emptyList(), 1.0);
      }
      u = new Unifier();
      if (ld.equals("\\") && rd.equals("\\") && !rightComposed && u.unify(r.getArgumentType(), l.getReturnType())) {
        add(chart, left, right, u, HeadedSyntacticCategory.functional(r.getReturnType(), "\\", l.getArgumentType(),
            r.getReturnType().getHeadVariable()), BC, Collections.<UnfilledDependency>emptyList(), 1.0);
      }
    }
    for (Object[] move : getRuleMoves(chart, left.getHeadedSyntax(), right.getHeadedSyntax(), ruleCache)) {
      Combinator combinator = ((CcgSearchMove) move[0]).getBinaryCombinator();
      CcgBinaryRule rule = combinator.getBinaryRule();
      u = new Unifier();
      if (u.unify(offset(rule.getLeftSyntacticType(), 2 * OFFSET), l) && u.unify(offset(rule.getRightSyntacticType(), 2 * OFFSET), r)) {
        // A rule's dependencies have the rule's right category and the last word of the right child as subject.
        List<UnfilledDependency> deps = new ArrayList<UnfilledDependency>();
        HeadedSyntacticCategory subjectSyntax = rule.getRightSyntacticType().getCanonicalForm();
        for (int i = 0; i < rule.getSubjects().length; i++) {
          deps.add(new UnfilledDependency(rule.getSubjects()[i], right.getSpanEnd(), subjectSyntax,
              rule.getArgumentNumbers()[i], rule.getObjects()[i] + 2 * OFFSET));
        }
        add(chart, left, right, u, offset(rule.getParentSyntacticType(), 2 * OFFSET), combinator, deps, (Double) move[1]);
      }
    }
  }

  /** The moves (and weights) of the chart's syntax distribution for the two categories. */
  private List<Object[]> getRuleMoves(CcgChart chart, HeadedSyntacticCategory left, HeadedSyntacticCategory right,
      Map<String, List<Object[]>> cache) {
    String key = left + " " + right;
    if (!cache.containsKey(key)) {
      List<Object[]> moves = new ArrayList<Object[]>();
      DiscreteFactor distribution = chart.getSyntaxDistribution();
      HeadedSyntacticCategory l = left.getCanonicalForm();
      HeadedSyntacticCategory r = right.getCanonicalForm();
      if (distribution != null && syntaxVarType.canTakeValue(l) && syntaxVarType.canTakeValue(r)) {
        VariableNumMap vars = distribution.getVars().getFirstVariables(2);
        for (Iterator<DiscreteFactor.Outcome> iter = distribution.conditional(vars.outcomeArrayToAssignment(l, r))
            .outcomeIterator(); iter.hasNext();) {
          DiscreteFactor.Outcome outcome = iter.next();
          if (outcome.getProbability() > 0.0) { moves.add(new Object[] {outcome.getAssignment().getOnlyValue(), outcome.getProbability()}); }
        }
      }
      cache.put(key, moves);
    }
    return cache.get(key);
  }

  private void add(CcgChart chart, ChartEntry left, ChartEntry right, Unifier u, HeadedSyntacticCategory result,
      Combinator combinator, List<UnfilledDependency> ruleDeps, double weight) {
    Object[] built = build(chart, new ChartEntry[] {left, right}, u, result, ruleDeps, new ArrayList<DependencyStructure>());
    HeadedSyntacticCategory syntax = (HeadedSyntacticCategory) built[0];
    HeadedSyntacticCategory l = left.getHeadedSyntax().getCanonicalForm();
    HeadedSyntacticCategory r = right.getHeadedSyntax().getCanonicalForm();
    if (allowedCombinationRules != null && combinator.getBinaryRule() == null
        && !allowedCombinationRules.contains(new CcgRuleSchema(l.getSyntax(), r.getSyntax(), syntax.getSyntax()))) {
      return;
    }
    weight *= (Double) built[4] * weight(BINARY, featureVars.intersection(LEFT, RIGHT, PARENT).outcomeArrayToAssignment(l, r, syntax));
    if (weight <= 0.0) { return; }
    @SuppressWarnings("unchecked")
    List<DependencyStructure> filled = (List<DependencyStructure>) built[3];
    ChartEntry entry = new ChartEntry(syntax, null, null, (long[]) built[1], castDeps(built[2]), filled, encode(filled),
        left.getSpanStart(), right.getSpanEnd(), left, right, combinator, null, weight);
    chart.addChartEntryForSpan(entry, left.getInsideProbability() * right.getInsideProbability() * weight,
        left.getSpanStart(), right.getSpanEnd(), syntaxVarType);
  }

  private void applyUnaryRules(CcgChart chart, ChartEntry entry) {
    for (CcgUnaryRule rule : unaryRules) {
      Unifier u = new Unifier();
      if (!u.unify(offset(rule.getInputSyntacticCategory(), OFFSET), entry.getHeadedSyntax())) { continue; }
      List<DependencyStructure> filled = new ArrayList<DependencyStructure>(entry.getFilledDependencies());
      Object[] built = build(chart, new ChartEntry[] {entry}, u, offset(rule.getResultSyntacticCategory(), OFFSET),
          Collections.<UnfilledDependency>emptyList(), filled);
      double weight = (Double) built[4] * weight(UNARY, featureVars.intersection(UNARY_SYNTAX, UNARY_RULE)
          .outcomeArrayToAssignment(rule.getInputSyntacticCategory().getCanonicalForm(), rule));
      if (weight <= 0.0) { continue; }
      ChartEntry result = new ChartEntry((HeadedSyntacticCategory) built[0], entry.getLexiconEntry(), entry.getTerminalWords(),
          (long[]) built[1], castDeps(built[2]), filled, encode(filled), entry.getSpanStart(), entry.getSpanEnd(),
          entry.getLeft(), entry.getRight(), entry.getCombinator(), new UnaryCombinator(rule), entry.getLocalProbability() * weight);
      chart.addChartEntryForSpan(result, entry.getInsideProbability() * weight, entry.getSpanStart(), entry.getSpanEnd(),
          syntaxVarType);
    }
  }

  @SuppressWarnings("unchecked")
  private static List<UnfilledDependency> castDeps(Object deps) { return (List<UnfilledDependency>) deps; }

  /**
   * Joins the parts (the i-th numbered with offset i * OFFSET) under the unification: the result
   * category (canonical), its head assignments, its unfilled dependencies, the dependencies filled
   * here (added to filled) and their weight.
   */
  private Object[] build(CcgChart chart, ChartEntry[] parts, Unifier u, HeadedSyntacticCategory result,
      List<UnfilledDependency> ruleDeps, List<DependencyStructure> filled) {
    Map<Integer, List<Long>> heads = new HashMap<Integer, List<Long>>();
    List<UnfilledDependency> pending = new ArrayList<UnfilledDependency>(ruleDeps);
    for (int i = 0; i < parts.length; i++) {
      for (long a : parts[i].getAssignments()) {
        int var = u.find(getAssignmentVariableNum(a) + i * OFFSET);
        if (!heads.containsKey(var)) { heads.put(var, new ArrayList<Long>()); }
        heads.get(var).add(a);
      }
      for (UnfilledDependency dep : parts[i].getUnfilledDependencies()) {
        pending.add(dep.withObjectVariable(dep.getObjectVariable() + i * OFFSET));
      }
    }
    Map<Integer, Integer> representative = new HashMap<Integer, Integer>();
    for (int var : result.getUniqueVariables()) { representative.put(var, u.find(var)); }
    HeadedSyntacticCategory unified = result.relabel(representative);
    Map<Integer, Integer> canonical = new HashMap<Integer, Integer>();
    for (int var : unified.getVariablesInOrder()) { canonical.put(var, canonical.size()); }

    double weight = 1.0;
    List<UnfilledDependency> unfilled = new ArrayList<UnfilledDependency>();
    for (UnfilledDependency dep : pending) {
      int var = u.find(dep.getObjectVariable());
      if (heads.containsKey(var)) {
        for (long a : heads.get(var)) {
          DependencyStructure d = new DependencyStructure(dep.getSubject(), dep.getSubjectWordIndex(), dep.getSubjectSyntax(),
              (String) predicateVarType.getValue(getAssignmentPredicateNum(a)), getAssignmentWordIndex(a), dep.getArgumentNumber());
          filled.add(d);
          weight *= getDependencyWeight(d, chart.getPosTags());
        }
      } else if (canonical.containsKey(var)) {
        unfilled.add(dep.withObjectVariable(canonical.get(var)));
      }
    }
    List<Long> assignments = new ArrayList<Long>();
    for (Map.Entry<Integer, List<Long>> e : heads.entrySet()) {
      if (canonical.containsKey(e.getKey())) {
        for (long a : e.getValue()) {
          assignments.add(assignmentToLong(canonical.get(e.getKey()), getAssignmentPredicateNum(a), getAssignmentWordIndex(a)));
        }
      }
    }
    return new Object[] {unified.relabel(canonical), Longs.toArray(assignments), unfilled, filled, weight};
  }

  private long[] encode(List<DependencyStructure> deps) {
    long[] encoded = new long[deps.size()];
    for (int i = 0; i < encoded.length; i++) {
      DependencyStructure d = deps.get(i);
      encoded[i] = dependencyToLong(predicateToLong(d.getHead()), d.getArgIndex(), predicateToLong(d.getObject()),
          d.getHeadWordIndex(), d.getObjectWordIndex());
    }
    return encoded;
  }

  /** The weight of a filled dependency: its dependency features and its three distances. */
  public double getDependencyWeight(DependencyStructure dependency, List<String> posTags) {
    Assignment a = dependencyToAssignment(featureVars, dependency, posTags);
    return weight(DEPENDENCY, a) * weight(WORD_DISTANCE, a) * weight(PUNC_DISTANCE, a) * weight(VERB_DIST, a);
  }

  /**
   * The feature values of a dependency: head, head syntax, argument number, argument, their POS
   * tags, and the words, punctuation marks and verbs between the two words (capped at 3, 2, 2).
   */
  static Assignment dependencyToAssignment(VariableNumMap featureVars, DependencyStructure d, List<String> posTags) {
    int from = Math.min(d.getHeadWordIndex(), d.getObjectWordIndex());
    int to = Math.max(d.getHeadWordIndex(), d.getObjectWordIndex());
    int punctuation = 0;
    int verbs = 0;
    for (int i = from + 1; i < to; i++) {
      punctuation += posTags.get(i).matches(".*[A-Za-z].*") ? 0 : 1;
      verbs += posTags.get(i).startsWith("V") ? 1 : 0;
    }
    VariableNumMap vars = featureVars.intersection(HEAD, HEAD + 1, HEAD + 2, ARG, HEAD_POS, ARG_POS, ARG_POS + 1, ARG_POS + 2,
        VERB_DISTANCE);
    return vars.outcomeArrayToAssignment(d.getHead(), d.getHeadSyntacticCategory(), d.getArgIndex(), d.getObject(),
        posTags.get(d.getHeadWordIndex()), posTags.get(d.getObjectWordIndex()), Math.min(to - from, 3),
        Math.min(punctuation, 2), Math.min(verbs, 2));
  }

  /** The factor's weight for the assignment, or 1 if the assignment is outside its variables. */
  private double weight(int feature, Assignment a) {
    Factor factor = features.get(feature);
    return factor.getVars().isValidAssignment(a) ? factor.getUnnormalizedProbability(a) : 1.0;
  }

  private static HeadedSyntacticCategory offset(HeadedSyntacticCategory category, int offset) {
    Map<Integer, Integer> map = new HashMap<Integer, Integer>();
    for (int var : category.getUniqueVariables()) { map.put(var, var + offset); }
    return category.relabel(map);
  }

  /** Union-find over variable numbers, joining the variables at the same place of two categories. */
  private static class Unifier {
    private final Map<Integer, Integer> parent = new HashMap<Integer, Integer>();

    int find(int var) {
      Integer p = parent.get(var);
      if (p == null) { return var; }
      int root = find(p);
      parent.put(var, root);
      return root;
    }

    boolean unify(HeadedSyntacticCategory a, HeadedSyntacticCategory b) {
      if (!a.isUnifiableWith(b)) { return false; }
      link(a, b);
      return true;
    }

    private void link(HeadedSyntacticCategory a, HeadedSyntacticCategory b) {
      int x = find(a.getHeadVariable());
      int y = find(b.getHeadVariable());
      if (x != y) { parent.put(x, y); }
      if (!a.isAtomic()) {
        link(a.getReturnType(), b.getReturnType());
        link(a.getArgumentType(), b.getArgumentType());
      }
    }
  }

  /** The best parse of the sentence, or null if there is none. */
  public CcgParse parse(SupertaggedSentence sentence, ChartCost chartFilter, LogFunction log, long maxParseTimeMillis,
      int maxChartSize, int numThreads) {
    CcgChart chart = new CcgExactHashTableChart(sentence, maxChartSize);
    initializeChart(chart, sentence, chartFilter);
    lexicon.initializeChartTerminals(sentence, chart, this);
    boolean finished = numThreads <= 1 ? calculateInsideBeamSingleThreaded(chart, log, maxParseTimeMillis)
        : calculateInsideBeamParallel(chart, log, maxParseTimeMillis, numThreads);
    if (finished) { reweightRootEntries(chart); }
    chart.setFinishedParsing(finished);
    return addSentenceToParse(allowWordSkipping ? chart.decodeBestParseForSubspan(0, chart.size() - 1, this)
        : chart.decodeBestParse(this), chart);
  }
}
