package edu.cmu.ml.rtw.users.jayantk.genlex;

import com.google.common.base.Preconditions;

/**
 * A node of a CCG derivation: the rule that built it, its category, and the inclusive word span it
 * covers.
 */
public class CcgNode {
  // Word contains a word only for terminal nodes.
  // If this is an internal node, assign "".
  private final String word;
  
  // CCG rule which produces this category from its children. 
  private final String ccgRule;
  
  // Category for this node.
  private final SyntacticCategory syntacticCategory;
    
  // Bounds of text span covered by this node, inclusive.
  private final int spanStart;
  private final int spanEnd;
  
  public CcgNode(String word, String ccgRule, SyntacticCategory syntacticCategory, int spanStart,
      int spanEnd) {
    this.word = word;
    this.ccgRule = ccgRule;
    this.syntacticCategory = syntacticCategory;
    this.spanStart = spanStart;
    this.spanEnd = spanEnd;
  }
  
  // Creates a terminal (lexical entry) node for a single word.
  public static CcgNode createTerminal(String word, int wordIndex, String syntacticString) {
    SyntacticCategory syntacticType = SyntacticCategory.parseSyntacticTypeString(syntacticString, 
    		wordIndex, wordIndex);
    // "lf" marks a lexical entry (isLexicalEntry tests for it). A terminal covers one word, so the
    // span start and end are both wordIndex.
    return new CcgNode(word, "lf", syntacticType, wordIndex, wordIndex);
  }
  
  /**
   * Splits on "(" and requires exactly two parts: the rule name, then the category with quotes
   * removed. For example, "fa('NP'" gives rule "fa" and category "NP". A category containing "("
   * gives more parts and fails the check.
   */
  public static CcgNode parseFromRuleString(String nodeString, int spanStart, int spanEnd) {
    String trimmed = nodeString.trim();
    String[] parts = trimmed.split("\\(");
    Preconditions.checkState(parts.length == 2);
    return new CcgNode("", parts[0].intern(), SyntacticCategory.parseSyntacticTypeString(
        parts[1].replaceAll("'", ""), spanStart, spanEnd), spanStart, spanEnd);
  }
  
  public boolean isLexicalEntry() {
    return ccgRule.equals("lf");
  }
  
  public String getWord() {
    return word;
  }

  public int getSpanStart() {
    return spanStart;
  }
  
  public int getSpanEnd() {
    return spanEnd;
  }

  public SyntacticCategory getSyntacticCategory() {
    return syntacticCategory;
  }
  
  @Override
  public String toString() {
    // Only terminals carry a word. Internal nodes are built with "" and print without one.
    if (word != "") {
      return ccgRule + "(" + word + ", " + spanStart + ", " + spanEnd + ", '" + syntacticCategory + "')";
    } else {
      return ccgRule + "(" + spanStart + ", " + spanEnd + ", '" + syntacticCategory + "')";
    }
  }
}
