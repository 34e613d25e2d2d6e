// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.cfg;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A binary-branching parse tree whose leaves are terminal productions. */
public class ParseTree implements Serializable {
  private static final long serialVersionUID = 1L;
  private final Object root;
  private final Object ruleType;
  private final ParseTree left;
  private final ParseTree right;
  private final List<Object> terminals;
  private final double probability;

  public ParseTree(Object root, Object ruleType, ParseTree left, ParseTree right, double probability) {
    this.root = root;
    this.ruleType = ruleType;
    this.left = left;
    this.right = right;
    this.terminals = null;
    this.probability = probability;
  }

  public ParseTree(Object root, Object ruleType, List<?> terminals, double probability) {
    this.root = root;
    this.ruleType = ruleType;
    this.left = null;
    this.right = null;
    this.terminals = new ArrayList<Object>(terminals);
    this.probability = probability;
  }

  public Object getRoot() { return root; }

  public Object getRuleType() { return ruleType; }

  public ParseTree getLeft() { return left; }

  public ParseTree getRight() { return right; }

  public boolean isTerminal() { return terminals != null; }

  public List<Object> getTerminalProductions() { return terminals; }

  public double getProbability() { return probability; }

  /** The terminal productions at the leaves, left to right. */
  public List<LexiconEntry> getLexiconEntries() {
    List<LexiconEntry> entries = new ArrayList<LexiconEntry>();
    if (isTerminal()) {
      entries.add(new LexiconEntry(terminals, root));
    } else {
      entries.addAll(left.getLexiconEntries());
      entries.addAll(right.getLexiconEntries());
    }
    return entries;
  }

  @Override
  public String toString() {
    return isTerminal() ? "(" + root + " " + terminals + ")" : "(" + root + " " + left + " " + right + ")";
  }

  /** A terminal production: words and the nonterminal they produce. */
  public static class LexiconEntry implements Serializable {
    private static final long serialVersionUID = 1L;
    private final List<Object> words;
    private final Object root;

    public LexiconEntry(List<Object> words, Object root) {
      this.words = words;
      this.root = root;
    }

    public List<Object> getWords() { return words; }

    public Object getRoot() { return root; }
  }
}
