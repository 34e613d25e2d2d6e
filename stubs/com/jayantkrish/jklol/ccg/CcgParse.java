// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.ccg;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import com.jayantkrish.jklol.ccg.lambda.ApplicationExpression;
import com.jayantkrish.jklol.ccg.lambda.ConstantExpression;
import com.jayantkrish.jklol.ccg.lambda.LambdaExpression;
import com.jayantkrish.jklol.ccg.lambda.Expression;

/**
 * A CCG derivation: terminals carry a lexicon category over a word span, nonterminals combine two
 * children; each node has semantic heads, the dependencies it fills and a probability.
 * Nonterminal logical forms are the application of the function child to the argument child
 * (forward/backward application), their composition, or the binary rule's logical form applied to
 * both; where a child has none, the node has its head child's.
 */
public class CcgParse implements Serializable {
  private static final long serialVersionUID = 1L;
  private final HeadedSyntacticCategory syntax;
  private final CcgCategory lexiconEntry;
  private final List<String> lexiconTriggerWords;
  private final List<String> posTags;
  private final List<String> spannedWords;
  private final Set<IndexedPredicate> heads;
  private final List<DependencyStructure> dependencies;
  private final double probability;
  private final CcgParse left;
  private final CcgParse right;
  private final Combinator combinator;
  private final UnaryCombinator unaryRule;
  private final int spanStart;
  private final int spanEnd;
  private List<String> sentenceWords;
  private List<String> sentencePosTags;

  private CcgParse(HeadedSyntacticCategory syntax, CcgCategory lexiconEntry, List<String> lexiconTriggerWords,
      List<String> posTags, List<String> spannedWords, Set<IndexedPredicate> heads, List<DependencyStructure> dependencies,
      double probability, CcgParse left, CcgParse right, Combinator combinator, UnaryCombinator unaryRule,
      int spanStart, int spanEnd) {
    this.syntax = syntax;
    this.lexiconEntry = lexiconEntry;
    this.lexiconTriggerWords = lexiconTriggerWords;
    this.posTags = posTags;
    this.spannedWords = spannedWords;
    this.heads = heads;
    this.dependencies = dependencies;
    this.probability = probability;
    this.left = left;
    this.right = right;
    this.combinator = combinator;
    this.unaryRule = unaryRule;
    this.spanStart = spanStart;
    this.spanEnd = spanEnd;
  }

  public static CcgParse forTerminal(HeadedSyntacticCategory syntax, CcgCategory lexiconEntry,
      List<String> lexiconTriggerWords, List<String> posTags, Set<IndexedPredicate> heads,
      List<DependencyStructure> deps, List<String> spannedWords, double probability, UnaryCombinator unaryRule,
      int spanStart, int spanEnd) {
    return new CcgParse(syntax, lexiconEntry, lexiconTriggerWords, posTags, spannedWords, heads, deps, probability,
        null, null, null, unaryRule, spanStart, spanEnd);
  }

  public static CcgParse forNonterminal(HeadedSyntacticCategory syntax, Set<IndexedPredicate> heads,
      List<DependencyStructure> deps, double probability, CcgParse left, CcgParse right, Combinator combinator,
      UnaryCombinator unaryRule, int spanStart, int spanEnd) {
    return new CcgParse(syntax, null, null, null, null, heads, deps, probability, left, right, combinator, unaryRule,
        spanStart, spanEnd);
  }

  /** Records the words and tags of the whole sentence on every node. */
  void setSentence(List<String> words, List<String> posTags) {
    this.sentenceWords = words;
    this.sentencePosTags = posTags;
    if (!isTerminal()) { left.setSentence(words, posTags); right.setSentence(words, posTags); }
  }

  public boolean isTerminal() { return left == null; }

  public CcgParse getLeft() { return left; }

  public CcgParse getRight() { return right; }

  public Combinator getCombinator() { return combinator; }

  public UnaryCombinator getUnaryRule() { return unaryRule; }

  public HeadedSyntacticCategory getHeadedSyntacticCategory() { return syntax; }

  public SyntacticCategory getSyntacticCategory() { return syntax.getSyntax(); }

  public int getSpanStart() { return spanStart; }

  public int getSpanEnd() { return spanEnd; }

  public Set<IndexedPredicate> getSemanticHeads() { return heads; }

  public List<Integer> getHeadWordIndexes() {
    List<Integer> indexes = new ArrayList<Integer>();
    for (IndexedPredicate head : heads) { indexes.add(head.getHeadIndex()); }
    return indexes;
  }

  public List<DependencyStructure> getNodeDependencies() { return dependencies; }

  public double getNodeProbability() { return probability; }

  public double getSubtreeProbability() {
    return isTerminal() ? probability : probability * left.getSubtreeProbability() * right.getSubtreeProbability();
  }

  public List<DependencyStructure> getAllDependencies() {
    List<DependencyStructure> deps = new ArrayList<DependencyStructure>(dependencies);
    if (!isTerminal()) { deps.addAll(left.getAllDependencies()); deps.addAll(right.getAllDependencies()); }
    return deps;
  }

  public List<DependencyStructure> getDependenciesWithHeadWord(int wordIndex) {
    List<DependencyStructure> deps = new ArrayList<DependencyStructure>();
    for (DependencyStructure d : getAllDependencies()) { if (d.getHeadWordIndex() == wordIndex) { deps.add(d); } }
    return deps;
  }

  public List<DependencyStructure> getDependenciesWithObjectWord(int wordIndex) {
    List<DependencyStructure> deps = new ArrayList<DependencyStructure>();
    for (DependencyStructure d : getAllDependencies()) { if (d.getObjectWordIndex() == wordIndex) { deps.add(d); } }
    return deps;
  }

  public List<String> getSentenceWords() { return sentenceWords; }

  public List<String> getSentencePosTags() { return sentencePosTags; }

  public List<String> getSpannedWords() {
    if (isTerminal()) { return spannedWords; }
    List<String> words = new ArrayList<String>(left.getSpannedWords());
    words.addAll(right.getSpannedWords());
    return words;
  }

  public List<String> getSpannedPosTags() {
    if (isTerminal()) { return posTags; }
    List<String> tags = new ArrayList<String>(left.getSpannedPosTags());
    tags.addAll(right.getSpannedPosTags());
    return tags;
  }

  public List<String> getSpannedLexiconTriggerWords() { return lexiconTriggerWords; }

  /** The lexicon entries of the terminals, left to right. */
  public List<LexiconEntry> getSpannedLexiconEntries() {
    List<LexiconEntry> entries = new ArrayList<LexiconEntry>();
    if (isTerminal()) {
      entries.add(new LexiconEntry(lexiconTriggerWords != null ? lexiconTriggerWords : spannedWords, lexiconEntry));
    } else {
      entries.addAll(left.getSpannedLexiconEntries());
      entries.addAll(right.getSpannedLexiconEntries());
    }
    return entries;
  }

  /** For each terminal, left to right, the POS tag of its last word. */
  public List<String> getSpannedPosTagsByLexiconEntry() {
    List<String> tags = new ArrayList<String>();
    if (isTerminal()) {
      tags.add(posTags.get(posTags.size() - 1));
    } else {
      tags.addAll(left.getSpannedPosTagsByLexiconEntry());
      tags.addAll(right.getSpannedPosTagsByLexiconEntry());
    }
    return tags;
  }

  /** The start index of each terminal. */
  public List<Integer> getWordIndexesWithLexiconEntries() {
    List<Integer> indexes = new ArrayList<Integer>();
    if (isTerminal()) {
      indexes.add(spanStart);
    } else {
      indexes.addAll(left.getWordIndexesWithLexiconEntries());
      indexes.addAll(right.getWordIndexesWithLexiconEntries());
    }
    return indexes;
  }

  /** The lexicon category of the terminal covering the word, or null. */
  public CcgCategory getLexiconEntryForWordIndex(int wordIndex) {
    CcgParse node = getParseForSpan(wordIndex, wordIndex);
    while (node != null && !node.isTerminal()) {
      node = node.left.spanEnd >= wordIndex ? node.left : node.right;
    }
    return node == null ? null : node.lexiconEntry;
  }

  /** The smallest node whose span contains [start, end]. */
  public CcgParse getParseForSpan(int start, int end) {
    if (start < spanStart || end > spanEnd) { return null; }
    if (!isTerminal()) {
      CcgParse inLeft = left.getParseForSpan(start, end);
      if (inLeft != null) { return inLeft; }
      CcgParse inRight = right.getParseForSpan(start, end);
      if (inRight != null) { return inRight; }
    }
    return this;
  }

  public Expression getLogicalForm() { return getLogicalForm(true); }

  public Expression getLogicalForm(boolean applyUnaryRules) {
    Expression lf;
    if (isTerminal()) {
      lf = lexiconEntry == null ? null : lexiconEntry.getLogicalForm();
    } else {
      Expression l = left.getLogicalForm(applyUnaryRules);
      Expression r = right.getLogicalForm(applyUnaryRules);
      Combinator.Type type = combinator == null ? Combinator.Type.OTHER : combinator.getType();
      if (l == null || r == null) {
        // A child without a logical form: the node takes the logical form of its head child.
        lf = heads.equals(left.heads) ? l : r;
      } else if (type == Combinator.Type.FORWARD_COMPOSITION || type == Combinator.Type.BACKWARD_COMPOSITION) {
        ConstantExpression x = ConstantExpression.generateUniqueVariables(1).get(0);
        Expression inner = type == Combinator.Type.FORWARD_COMPOSITION ? r : l;
        Expression outer = type == Combinator.Type.FORWARD_COMPOSITION ? l : r;
        lf = new LambdaExpression(Arrays.asList(x), new ApplicationExpression(outer,
            Arrays.<Expression>asList(new ApplicationExpression(inner, Arrays.<Expression>asList(x))))).simplify();
      } else if (type == Combinator.Type.FORWARD_APPLICATION) {
        lf = new ApplicationExpression(l, Arrays.asList(r)).simplify();
      } else if (type == Combinator.Type.BACKWARD_APPLICATION) {
        lf = new ApplicationExpression(r, Arrays.asList(l)).simplify();
      } else if (combinator != null && combinator.getBinaryRule() != null && combinator.getBinaryRule().getLogicalForm() != null) {
        lf = new ApplicationExpression(combinator.getBinaryRule().getLogicalForm(), Arrays.asList(l, r)).simplify();
      } else {
        lf = null;
      }
    }
    if (applyUnaryRules && lf != null && unaryRule != null && unaryRule.getUnaryRule().getLogicalForm() != null) {
      lf = new ApplicationExpression(unaryRule.getUnaryRule().getLogicalForm(), Arrays.asList(lf)).simplify();
    }
    return lf;
  }

  /** The logical forms of all nodes that have one, outermost first. */
  public List<SpannedExpression> getSpannedLogicalForms(boolean applyUnaryRules) {
    List<SpannedExpression> expressions = new ArrayList<SpannedExpression>();
    Expression lf = getLogicalForm(applyUnaryRules);
    if (lf != null) { expressions.add(new SpannedExpression(syntax, lf, spanStart, spanEnd)); }
    if (!isTerminal()) {
      expressions.addAll(left.getSpannedLogicalForms(applyUnaryRules));
      expressions.addAll(right.getSpannedLogicalForms(applyUnaryRules));
    }
    return expressions;
  }

  /** The logical forms of the highest nodes that have one. */
  public List<SpannedExpression> getMaximalSpannedLogicalForms(boolean applyUnaryRules) {
    Expression lf = getLogicalForm(applyUnaryRules);
    List<SpannedExpression> expressions = new ArrayList<SpannedExpression>();
    if (lf != null) {
      expressions.add(new SpannedExpression(syntax, lf, spanStart, spanEnd));
    } else if (!isTerminal()) {
      expressions.addAll(left.getMaximalSpannedLogicalForms(applyUnaryRules));
      expressions.addAll(right.getMaximalSpannedLogicalForms(applyUnaryRules));
    }
    return expressions;
  }

  /** The logical form of the largest node within [start, end] that has one, or null. */
  public SpannedExpression getLogicalFormForSpan(int start, int end) {
    Expression lf = getLogicalForm();
    if (spanStart >= start && spanEnd <= end && lf != null) { return new SpannedExpression(syntax, lf, spanStart, spanEnd); }
    if (isTerminal()) { return null; }
    SpannedExpression l = left.getLogicalFormForSpan(start, end);
    SpannedExpression r = right.getLogicalFormForSpan(start, end);
    if (l == null || r == null) { return l == null ? r : l; }
    return (l.getSpanEnd() - l.getSpanStart()) >= (r.getSpanEnd() - r.getSpanStart()) ? l : r;
  }

  public CcgSyntaxTree getSyntacticParse() {
    if (isTerminal()) {
      return new CcgSyntaxTree(syntax.getSyntax(), syntax, spanStart, spanEnd, null, null, spannedWords, posTags);
    }
    return new CcgSyntaxTree(syntax.getSyntax(), syntax, spanStart, spanEnd, left.getSyntacticParse(),
        right.getSyntacticParse(), null, null);
  }

  public String toHtmlString() {
    StringBuilder sb = new StringBuilder("<ul><li>").append(syntax).append(" ").append(getSpannedWords());
    if (!isTerminal()) { sb.append(left.toHtmlString()).append(right.toHtmlString()); }
    return sb.append("</li></ul>").toString();
  }

  @Override
  public String toString() {
    return isTerminal() ? "<" + syntax + " " + spannedWords + ">" : "<" + syntax + " " + left + " " + right + ">";
  }

  /** A logical form with its category and word span. */
  public static class SpannedExpression implements Serializable {
    private static final long serialVersionUID = 1L;
    private final HeadedSyntacticCategory syntax;
    private final Expression expression;
    private final int spanStart;
    private final int spanEnd;

    public SpannedExpression(HeadedSyntacticCategory syntax, Expression expression, int spanStart, int spanEnd) {
      this.syntax = syntax;
      this.expression = expression;
      this.spanStart = spanStart;
      this.spanEnd = spanEnd;
    }

    public HeadedSyntacticCategory getSyntax() { return syntax; }

    public Expression getExpression() { return expression; }

    public int getSpanStart() { return spanStart; }

    public int getSpanEnd() { return spanEnd; }

    @Override
    public String toString() { return spanStart + "," + spanEnd + ":" + expression; }
  }
}
