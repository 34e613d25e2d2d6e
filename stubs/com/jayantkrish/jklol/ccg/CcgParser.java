// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.ccg;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.jayantkrish.jklol.ccg.chart.CcgChart;
import com.jayantkrish.jklol.ccg.chart.CcgExactHashTableChart;
import com.jayantkrish.jklol.ccg.chart.ChartCost;
import com.jayantkrish.jklol.ccg.chart.ChartEntry;
import com.jayantkrish.jklol.ccg.lexicon.TableLexicon;
import com.jayantkrish.jklol.ccg.supertag.SupertaggedSentence;
import com.jayantkrish.jklol.models.DiscreteFactor;
import com.jayantkrish.jklol.models.DiscreteVariable;
import com.jayantkrish.jklol.training.LogFunction;

/**
 * A CCG parser: a lexicon, the syntactic categories and predicates it knows, binary and unary
 * rules and their distributions. Stand-in: charts get lexicon (terminal) entries, but there is no
 * combination engine, so only sentences covered by a single lexicon entry get parses.
 * Dependencies and head assignments are packed into longs (see the static helpers).
 */
public class CcgParser implements Serializable {
  private static final long serialVersionUID = 1L;
  private static final int WORD_BITS = 12;
  private static final int PRED_BITS = 18;
  private static final int ARG_BITS = 4;

  private final TableLexicon lexicon;
  private final DiscreteVariable syntaxVarType;
  private final DiscreteVariable predicateVarType;
  private final List<CcgBinaryRule> binaryRules;
  private final List<CcgUnaryRule> unaryRules;
  private final DiscreteFactor syntaxDistribution;
  private final DiscreteFactor binaryRuleDistribution;
  private final boolean allowWordSkipping;

  public CcgParser(TableLexicon lexicon, DiscreteVariable syntaxVarType, DiscreteVariable predicateVarType,
      List<CcgBinaryRule> binaryRules, List<CcgUnaryRule> unaryRules, DiscreteFactor syntaxDistribution,
      DiscreteFactor binaryRuleDistribution, boolean allowWordSkipping) {
    this.lexicon = lexicon;
    this.syntaxVarType = syntaxVarType;
    this.predicateVarType = predicateVarType;
    this.binaryRules = binaryRules;
    this.unaryRules = unaryRules;
    this.syntaxDistribution = syntaxDistribution;
    this.binaryRuleDistribution = binaryRuleDistribution;
    this.allowWordSkipping = allowWordSkipping;
  }


  public static int getObjectWordIndexFromDep(long dep) { return (int) (dep & ((1L << WORD_BITS) - 1)); }

  public static int getSubjectWordIndexFromDep(long dep) { return (int) ((dep >>> WORD_BITS) & ((1L << WORD_BITS) - 1)); }



  public static int getSubjectPredicateFromDep(long dep) { return (int) (dep >>> (2 * WORD_BITS + PRED_BITS + ARG_BITS)); }

  /** A head assignment: head variable, predicate number and word index. */
  public static long assignmentToLong(int variable, int predicate, int wordIndex) {
    return (((long) variable << PRED_BITS | predicate) << WORD_BITS) | wordIndex;
  }

  public static int getAssignmentPredicateNum(long assignment) { return (int) ((assignment >>> WORD_BITS) & ((1L << PRED_BITS) - 1)); }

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

  public DiscreteFactor getBinaryRuleDistribution() { return binaryRuleDistribution; }

  public boolean allowsWordSkipping() { return allowWordSkipping; }

  public CcgParser replaceSyntaxDistribution(DiscreteFactor newSyntaxDistribution) {
    return new CcgParser(lexicon, syntaxVarType, predicateVarType, binaryRules, unaryRules, newSyntaxDistribution,
        binaryRuleDistribution, allowWordSkipping);
  }

  public CcgParser replaceLexicon(TableLexicon newLexicon) {
    return new CcgParser(newLexicon, syntaxVarType, predicateVarType, binaryRules, unaryRules, syntaxDistribution,
        binaryRuleDistribution, allowWordSkipping);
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
    long[] a = new long[assignments.size()];
    for (int i = 0; i < a.length; i++) { a[i] = assignments.get(i); }
    return new ChartEntry(category.getSyntax(), category, a, new long[0], -1, -1, -1, -1);
  }

  /** Prepares a chart for a sentence: the syntax distribution and the entry filter. */
  public void initializeChart(CcgChart chart, SupertaggedSentence sentence, ChartCost chartFilter) {
    chart.setSyntaxDistribution(syntaxDistribution);
    chart.setEntryFilter(chartFilter);
  }

  /** Stand-in: no combination engine; returns true (the search finished). */
  public boolean calculateInsideBeamSingleThreaded(CcgChart chart, LogFunction log, long maxParseTimeMillis) { return true; }

  /** Stand-in: no combination engine; returns true (the search finished). */
  public boolean calculateInsideBeamParallel(CcgChart chart, LogFunction log, long maxParseTimeMillis, int numThreads) {
    return true;
  }

  /** Stand-in: root entries keep their weights. */
  public void reweightRootEntries(CcgChart chart) {}

  /** The best parse of the sentence, or null if there is none. */
  public CcgParse parse(SupertaggedSentence sentence, ChartCost chartFilter, LogFunction log, long maxParseTimeMillis,
      int maxChartSize, int numThreads) {
    CcgChart chart = new CcgExactHashTableChart(sentence, maxChartSize);
    initializeChart(chart, sentence, chartFilter);
    lexicon.initializeChartTerminals(sentence, chart, this);
    boolean finished = numThreads <= 1 ? calculateInsideBeamSingleThreaded(chart, log, maxParseTimeMillis)
        : calculateInsideBeamParallel(chart, log, maxParseTimeMillis, numThreads);
    chart.setFinishedParsing(finished);
    return addSentenceToParse(allowWordSkipping ? chart.decodeBestParseForSubspan(0, chart.size() - 1, this)
        : chart.decodeBestParse(this), chart);
  }
}
