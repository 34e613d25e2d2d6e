// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.ccg;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** A syntactic CCG derivation (such as a CCGbank tree): categories over word spans. */
public class CcgSyntaxTree implements Serializable {
  private static final long serialVersionUID = 1L;
  private final SyntacticCategory syntax;
  private final HeadedSyntacticCategory headedSyntax;
  private final int spanStart;
  private final int spanEnd;
  private final CcgSyntaxTree left;
  private final CcgSyntaxTree right;
  private final List<String> words;
  private final List<String> posTags;

  public CcgSyntaxTree(SyntacticCategory syntax, HeadedSyntacticCategory headedSyntax, int spanStart, int spanEnd,
      CcgSyntaxTree left, CcgSyntaxTree right, List<String> words, List<String> posTags) {
    this.syntax = syntax;
    this.headedSyntax = headedSyntax;
    this.spanStart = spanStart;
    this.spanEnd = spanEnd;
    this.left = left;
    this.right = right;
    this.words = words;
    this.posTags = posTags;
  }

  public SyntacticCategory getRootSyntax() { return syntax; }

  /** The headed category of the root, or null if the syntax map had none. */
  public HeadedSyntacticCategory getHeadedSyntax() { return headedSyntax; }

  public int getSpanStart() { return spanStart; }

  public int getSpanEnd() { return spanEnd; }

  public boolean isTerminal() { return left == null; }

  public CcgSyntaxTree getLeft() { return left; }

  public CcgSyntaxTree getRight() { return right; }

  public List<String> getAllSpannedWords() {
    if (isTerminal()) { return words; }
    List<String> all = new ArrayList<String>(left.getAllSpannedWords());
    if (right != null) { all.addAll(right.getAllSpannedWords()); }
    return all;
  }

  public List<String> getAllSpannedPosTags() {
    if (isTerminal()) { return posTags; }
    List<String> all = new ArrayList<String>(left.getAllSpannedPosTags());
    if (right != null) { all.addAll(right.getAllSpannedPosTags()); }
    return all;
  }

  /** For each word, the headed category of the terminal covering it (null where unknown). */
  public List<HeadedSyntacticCategory> getAllSpannedHeadedSyntacticCategories() {
    List<HeadedSyntacticCategory> all = new ArrayList<HeadedSyntacticCategory>();
    if (isTerminal()) {
      for (int i = spanStart; i <= spanEnd; i++) { all.add(headedSyntax); }
    } else {
      all.addAll(left.getAllSpannedHeadedSyntacticCategories());
      if (right != null) { all.addAll(right.getAllSpannedHeadedSyntacticCategories()); }
    }
    return all;
  }

  public Set<CcgRuleSchema> getObservedBinaryRules() {
    Set<CcgRuleSchema> rules = new HashSet<CcgRuleSchema>();
    if (!isTerminal()) {
      rules.addAll(left.getObservedBinaryRules());
      if (right != null) {
        rules.add(new CcgRuleSchema(left.getRootSyntax(), right.getRootSyntax(), syntax));
        rules.addAll(right.getObservedBinaryRules());
      }
    }
    return rules;
  }

  @Override
  public String toString() {
    return isTerminal() ? "(" + syntax + " " + words + ")" : "(" + syntax + " " + left + (right == null ? "" : " " + right) + ")";
  }
}
