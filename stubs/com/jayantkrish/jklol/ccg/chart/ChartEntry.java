// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.ccg.chart;

import java.io.Serializable;
import java.util.List;

import com.jayantkrish.jklol.ccg.CcgCategory;
import com.jayantkrish.jklol.ccg.Combinator;
import com.jayantkrish.jklol.ccg.DependencyStructure;
import com.jayantkrish.jklol.ccg.HeadedSyntacticCategory;
import com.jayantkrish.jklol.ccg.UnaryCombinator;

/**
 * An entry of a chart: a category over a span, its head assignments (encoded as longs by
 * CcgParser: variable, predicate, word), the dependencies still waiting for an argument, the
 * dependencies filled at this entry, and for nonterminals the child entries (back-pointers) and
 * the combinator that joined them. A terminal carries its lexicon category and words.
 */
public class ChartEntry implements Serializable {
  private static final long serialVersionUID = 2L;
  private final HeadedSyntacticCategory syntax;
  private final CcgCategory lexiconEntry;
  private final List<String> terminalWords;
  private final long[] assignments;
  private final List<UnfilledDependency> unfilledDependencies;
  private final List<DependencyStructure> filledDependencies;
  private final long[] dependencies;
  private final int spanStart;
  private final int spanEnd;
  private final ChartEntry left;
  private final ChartEntry right;
  private final Combinator combinator;
  private final UnaryCombinator unaryRule;
  // Weight of this node alone, and of its whole subtree; set when the chart takes the entry.
  double localProb;
  double insideProb;

  public ChartEntry(HeadedSyntacticCategory syntax, CcgCategory lexiconEntry, List<String> terminalWords,
      long[] assignments, List<UnfilledDependency> unfilledDependencies, List<DependencyStructure> filledDependencies,
      long[] dependencies, int spanStart, int spanEnd, ChartEntry left, ChartEntry right, Combinator combinator,
      UnaryCombinator unaryRule, double localProb) {
    this.syntax = syntax;
    this.lexiconEntry = lexiconEntry;
    this.terminalWords = terminalWords;
    this.assignments = assignments;
    this.unfilledDependencies = unfilledDependencies;
    this.filledDependencies = filledDependencies;
    this.dependencies = dependencies;
    this.spanStart = spanStart;
    this.spanEnd = spanEnd;
    this.left = left;
    this.right = right;
    this.combinator = combinator;
    this.unaryRule = unaryRule;
    this.localProb = localProb;
  }

  public HeadedSyntacticCategory getHeadedSyntax() { return syntax; }

  /** The lexicon category of a terminal entry, or null. */
  public CcgCategory getLexiconEntry() { return lexiconEntry; }

  public List<String> getTerminalWords() { return terminalWords; }

  public boolean isTerminal() { return lexiconEntry != null; }

  public long[] getAssignments() { return assignments; }

  public List<UnfilledDependency> getUnfilledDependencies() { return unfilledDependencies; }

  public List<DependencyStructure> getFilledDependencies() { return filledDependencies; }

  /** The dependencies filled at this entry, encoded as longs by CcgParser. */
  public long[] getDependencies() { return dependencies; }

  public int getSpanStart() { return spanStart; }

  public int getSpanEnd() { return spanEnd; }

  public int getLeftSpanStart() { return left == null ? -1 : left.spanStart; }

  public int getLeftSpanEnd() { return left == null ? -1 : left.spanEnd; }

  public int getRightSpanStart() { return right == null ? -1 : right.spanStart; }

  public int getRightSpanEnd() { return right == null ? -1 : right.spanEnd; }

  public ChartEntry getLeft() { return left; }

  public ChartEntry getRight() { return right; }

  public Combinator getCombinator() { return combinator; }

  public UnaryCombinator getUnaryRule() { return unaryRule; }

  public double getLocalProbability() { return localProb; }

  public double getInsideProbability() { return insideProb; }

  /** Multiplies the weight of this entry (and so of its subtree) by factor. */
  public void reweight(double factor) {
    localProb *= factor;
    insideProb *= factor;
  }

  /** A dependency of a subject word (or rule) whose argument is the head of a variable not yet filled. */
  public static class UnfilledDependency implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String subject;
    private final int subjectWordIndex;
    private final HeadedSyntacticCategory subjectSyntax;
    private final int argumentNumber;
    private final int objectVariable;

    public UnfilledDependency(String subject, int subjectWordIndex, HeadedSyntacticCategory subjectSyntax,
        int argumentNumber, int objectVariable) {
      this.subject = subject;
      this.subjectWordIndex = subjectWordIndex;
      this.subjectSyntax = subjectSyntax;
      this.argumentNumber = argumentNumber;
      this.objectVariable = objectVariable;
    }

    public String getSubject() { return subject; }

    public int getSubjectWordIndex() { return subjectWordIndex; }

    public HeadedSyntacticCategory getSubjectSyntax() { return subjectSyntax; }

    public int getArgumentNumber() { return argumentNumber; }

    public int getObjectVariable() { return objectVariable; }

    public UnfilledDependency withObjectVariable(int var) {
      return new UnfilledDependency(subject, subjectWordIndex, subjectSyntax, argumentNumber, var);
    }
  }
}
