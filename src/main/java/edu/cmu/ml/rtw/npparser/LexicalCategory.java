/*
 * Represents a node in a binary derivation tree: a leaf pairs a word with a template, and an inner
 * node joins a head child with one argument child. An inner node takes its word from the head and
 * counts one more populated argument than the head, and that count indexes into the template's
 * argument directions to decide where the next argument must come from. Traversals collect the
 * leaves in left-to-right order and the production rules seen at inner nodes.
 */
package edu.cmu.ml.rtw.npparser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A category in a derivation: either a lexical item at the leaf level of parsing or a head
 * combined with an argument.
 */
public class LexicalCategory implements Serializable {
  private String word;
  private LexicalCategoryTemplate template;
  
  /**
   * Index of the next expected argument in the template's syntactic type list; 0 for leaves.
   */
  private int numArgsPopulated;
  private LexicalCategory left;
  private LexicalCategory right;
  /**
   * Which child is the head; stays false for leaves, whose children are null.
   */
  private boolean headOnLeft;
  
  
  
  public LexicalCategory(LexicalCategoryTemplate template, String word) {
    this.template = template;
    this.word = word;
    this.numArgsPopulated = 0;
    this.left = null;
    this.right = null;
  }
  
  public LexicalCategory(LexicalCategoryTemplate newTemplate, LexicalCategory left, LexicalCategory right, boolean headOnLeft) {
    this.template = newTemplate;
    this.left = left;
    this.right = right;
    this.headOnLeft = headOnLeft;
    
    
    LexicalCategory head = right;
    if (headOnLeft) head = left;
    
    // Example: a leaf head with 0 arguments produces a node with 1, so the template's second
    // direction is checked next.
    this.numArgsPopulated = head.numArgsPopulated + 1;
    this.word = head.word;
  }
  
  public LexicalCategoryTemplate getTemplate() {
    return template;
  }
  
  public String getWord() {
    return word;
  }
  
  /**
   * Visits the left subtree before the right, so leaves land in toFill in surface order.
   */
  public void baseCategories(List<LexicalCategory> toFill) {
    if (left == null && right == null) {
      toFill.add(this);
      return;
    }
    if (left != null) left.baseCategories(toFill);
    if (right != null) right.baseCategories(toFill);
    return;
  }
  
  public void getProductions(Map<ProductionRule, Integer> toFill) {
    if (left != null && right != null) {
      ProductionRule p = new ProductionRule(getTemplate(), left.getTemplate(), right.getTemplate());
      // A rule used at several nodes gets one entry, and entries added here are set to 0.
      if (!toFill.containsKey(p)) {
        toFill.put(p, 0);
      }
    }
    if (left != null) left.getProductions(toFill);
    if (right != null) right.getProductions(toFill);
  }
  
  /**
   * Returns the arguments combined along the head chain of this category; empty for leaf
   * categories.
   */
  public List<LexicalCategory> getArguments() {
    // Recurses down the head chain, so the earliest-attached argument comes first: a head taking
    // A1, then A2, yields [A1, A2].
    if (left != null && right != null) {
      List<LexicalCategory> baseArgs;
      if (headOnLeft) {
        baseArgs = left.getArguments();
        baseArgs.add(right);
      } else {
        baseArgs = right.getArguments();
        baseArgs.add(left);
      }
      return baseArgs;
    } else return new ArrayList<LexicalCategory>();
  }
  
  /**
   * Returns true if the current category is expecting its next argument to be on the left.
   */
  public boolean nextArgumentOnLeft() {
    List<Boolean> argOnLeft = template.getSyntacticType();
    // Example: with directions [true, false] and 1 argument populated, the next argument goes on
    // the right; with 2 populated, neither method returns true.
    return argOnLeft.size() > numArgsPopulated && argOnLeft.get(numArgsPopulated);
  }
  
  /**
   * Returns true if the current category is expecting its next argument to be on the right.
   */
  public boolean nextArgumentOnRight() {
    List<Boolean> argOnLeft = template.getSyntacticType();
    return argOnLeft.size() > numArgsPopulated && !argOnLeft.get(numArgsPopulated);
  }
  
  public boolean expectingArguments() {
    return template.getSyntacticType().size() > numArgsPopulated;
  }
  
  public boolean hasChildren() {
    return left != null || right != null;
  }
  
  public LexicalCategory getHead() {
    // On a leaf, both children are null, so this returns null.
    if (headOnLeft) return left;
    else return right;
  }
  
  public LexicalCategory getArg() {
    if (headOnLeft) return right;
    else return left;
  }
  
  public String toString() {
    if (left == null && right == null) {
      return "[L:" + word + "/" + template + " " + numArgsPopulated+ "]";
    }
    String ret = "(";
    if (left != null) ret += left.toString();
    if (right != null) ret += right.toString();
    return ret + ")";
  }
  
  public int hashCode() {
    // Folds in both subtrees, so it follows the same structure that equals compares.
    int hash = template.hashCode() * 7356721 + word.hashCode() * 123 + 7 * numArgsPopulated;
    if (left != null) hash += left.hashCode() * 39841;
    if (right != null) hash += right.hashCode() * 459102;
    return hash;
  }
  
  public boolean equals(Object obj) {
    if (obj instanceof LexicalCategory) {
      LexicalCategory other = (LexicalCategory)obj;
      return this.template.equals(other.template) && this.word.equals(other.word)
          && this.numArgsPopulated == other.numArgsPopulated
          && (this.left==null && other.left == null || this.left.equals(other.left))
          && (this.right==null && other.right == null || this.right.equals(other.right));
    }
    return false;
  }
  
}
