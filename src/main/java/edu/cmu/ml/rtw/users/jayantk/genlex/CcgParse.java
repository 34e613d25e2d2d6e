/*
 * Represents a CCG derivation as a tree of CcgNode values, where each internal node also stores
 * the variable unifications made by the rule that built it. apply, typeChange and
 * absorbPunctuation each build a new parent over existing parses, and CcgParseReader calls them
 * bottom-up while reading derivation text. Once the tree is finished, getUnifiedVariables and
 * getVariableNodeGraph walk it recursively, and getVariables passes the two maps they return to
 * CcgVariableSet.
 */
package edu.cmu.ml.rtw.users.jayantk.genlex;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.jayantkrish.jklol.util.MapUtils;

import edu.cmu.ml.rtw.users.jayantk.grounding.MultiTree;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A CCG derivation tree. Supports apply(other, isForward), typeChange(newType),
 * absorbPunctuation(punctuation, puncOnRight), and the recursive getParseForSpan.
 */
public class CcgParse extends MultiTree<CcgNode> {

  /**
   * Kept beside the superclass's children so that subtrees keep their CcgParse type; each
   * constructor stores the same list it passes to super.
   */
  private final ImmutableList<CcgParse> children;
  
  // Variables unified by the rule that produced this node.
  private final Map<LexicalVariable, LexicalVariable> unifiedVariables;
  
  public CcgParse(CcgNode value, List<CcgParse> children, 
      Map<LexicalVariable, LexicalVariable> unifiedVariables) {
    super(value, children);
    this.children = ImmutableList.copyOf(children);
    this.unifiedVariables = unifiedVariables;
  }

  /**
   * Leaf constructor. A leaf records no unifications, and getVariableNodeGraph requires a leaf to
   * be a lexical entry.
   */
  public CcgParse(CcgNode value) {
    super(value, Collections.emptyList());
    this.children = ImmutableList.of();
    this.unifiedVariables = Collections.emptyMap();
  }

  public List<CcgParse> getChildParses() {
    return children;
  }

  // Descends into the first child whose span contains the given span,
  // returning the lowest such subtree.
  public CcgParse getParseForSpan(int spanStart, int spanEnd) {
    // Spans are inclusive word positions. In the test, the root covers 1 to 6, so asking for 2,2
    // goes down through the ba and fa nodes to the lf for word 2. A span that crosses two
    // children, such as 2,3, returns the root.
    int mySpanStart = getValue().getSpanStart();
    int mySpanEnd = getValue().getSpanEnd();
    Preconditions.checkArgument(spanStart >= mySpanStart && spanEnd <= mySpanEnd);
    
    for (CcgParse child : children) {
      if (spanStart >= child.getValue().getSpanStart() && spanEnd <= child.getValue().getSpanEnd()) {
        return child.getParseForSpan(spanStart, spanEnd);
      }
    }
    return this;
  }
  
  /**
   * Get a map from each variable in the parse to the lowest node whose
   * category contains it. Leaf nodes must be lexical entries.
   */
  public Map<LexicalVariable, CcgNode> getVariableNodeGraph() {
    if (isLeaf()) {
      // Child (terminal) nodes should be lexical entries.
      CcgNode value = getValue();
      Preconditions.checkState(value.isLexicalEntry());
      
      Map<LexicalVariable, CcgNode> map = Maps.newHashMap();
      
      // Get all the terminals left to right in the categories
      List<LexicalVariable> args = value.getSyntacticCategory().getTerminalsLeftToRight();
      for (LexicalVariable arg: args) {
        map.put(arg, getValue());
      }
      return map;
    }

    // Children are merged before this node's own variables, so a node's variable maps to that node
    // only when no descendant already holds it; this is what keeps the lowest node. If two
    // siblings share a key, the later child's entry wins.
    Map<LexicalVariable, CcgNode> map = Maps.newHashMap();
    for (CcgParse child : getChildParses()) {
      map.putAll(child.getVariableNodeGraph());
    }

    List<LexicalVariable> args = getValue().getSyntacticCategory().getTerminalsLeftToRight();
    for (LexicalVariable arg: args) {
      if (!map.containsKey(arg)) {
        map.put(arg, getValue());
      }
    }
    return map;
  }
  
  // Collects the unified variables of this node and all its descendants.
  public Map<LexicalVariable, LexicalVariable> getUnifiedVariables() {
    // This node's map is copied first and the children's maps are merged after it, so on a
    // duplicate key a descendant's entry replaces this node's entry.
    Map<LexicalVariable, LexicalVariable> map = Maps.newHashMap(unifiedVariables);
    for (CcgParse child : children) {
      Map<LexicalVariable, LexicalVariable> childMap = child.getUnifiedVariables();
      map.putAll(childMap);
    }
    return map;
  }
  
  public CcgVariableSet getVariables() {
    return new CcgVariableSet(getUnifiedVariables(), getVariableNodeGraph());
  }
  
  /**
   * Called on the functor. The right part of its category must match the argument's type.
   * MapUtils.fromLists builds this node's unifications from the two left-to-right variable lists,
   * with the functor's list first. The result takes the functor's left part and covers the union
   * of both spans.
   */
  public CcgParse apply(CcgParse other, boolean isForward) {
    SyntacticCategory valueTree = getValue().getSyntacticCategory().getRight();
    Preconditions.checkArgument(valueTree.hasSameSyntacticType(
        other.getValue().getSyntacticCategory()));
    
    List<LexicalVariable> myVars = valueTree.getTerminalsLeftToRight();
    List<LexicalVariable> otherVars = other.getValue().getSyntacticCategory().getTerminalsLeftToRight();
    Map<LexicalVariable, LexicalVariable> unifiedVariables = MapUtils.fromLists(myVars, otherVars);
    int spanStartIndex = Math.min(getValue().getSpanStart(), other.getValue().getSpanStart());
    int spanEndIndex = Math.max(getValue().getSpanEnd(), other.getValue().getSpanEnd());
    String ruleName = isForward ? "fa" : "ba";
    
    CcgNode newRoot = new CcgNode("", ruleName, getValue().getSyntacticCategory().getLeft(), 
        spanStartIndex, spanEndIndex);
    // Children are stored in sentence order: for forward application the functor comes first, and
    // for backward application it comes after the argument.
    List<CcgParse> children = isForward
        ? Arrays.asList(this, other) : Arrays.asList(other, this);
    return new CcgParse(newRoot, children, unifiedVariables);
  }
  
  public CcgParse typeChange(SyntacticCategory newType) {
    List<LexicalVariable> myVars = getValue().getSyntacticCategory().getTerminalsLeftToRight();
    List<LexicalVariable> newVars = newType.getTerminalsLeftToRight();
    
    // Variables are paired only when both categories have the same number of them; otherwise the
    // type change records no unifications.
    Map<LexicalVariable, LexicalVariable> unifiedVariables = Maps.newHashMap();
    if (myVars.size() == newVars.size()) {
      unifiedVariables = MapUtils.fromLists(newVars, myVars);
    }
    
    CcgNode myNode = getValue();
    CcgNode newRoot = new CcgNode("", "lex", newType, myNode.getSpanStart(), myNode.getSpanEnd());
    return new CcgParse(newRoot, Arrays.asList(this), unifiedVariables);
  }
  
  public CcgParse absorbPunctuation(CcgParse punctuation, boolean puncOnRight) {
    int spanStart = Math.min(getValue().getSpanStart(), punctuation.getValue().getSpanStart());
    int spanEnd = Math.max(getValue().getSpanEnd(), punctuation.getValue().getSpanEnd());
    String ruleName = null;
    List<CcgParse> parseOrder = null;
    if (puncOnRight) {
      ruleName = "rp";
      parseOrder = Arrays.asList(this, punctuation);
    } else {
      ruleName = "lp";
      parseOrder = Arrays.asList(punctuation, this);
    }
    
    CcgNode myValue = new CcgNode("", ruleName, getValue().getSyntacticCategory(), spanStart, 
        spanEnd);
    
    // The node keeps this parse's category and records no unifications, so punctuation adds no
    // edges to the variable graph.
    return new CcgParse(myValue, parseOrder, Maps.<LexicalVariable, LexicalVariable>newHashMap());
  }
}
