package edu.cmu.ml.rtw.users.jayantk.genlex;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import edu.cmu.ml.rtw.users.jayantk.grounding.MultiTree;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * A CCG syntactic category over a token span. An atomic category (e.g. NP) is a leaf holding a
 * variable numbered by its position among the category's atoms, left to right; a function X/Y or
 * X\Y has the result X on the left and the argument Y on the right, and its value is the slash.
 */
public class SyntacticCategory extends MultiTree<LexicalVariable> {

  private SyntacticCategory(LexicalVariable value, List<SyntacticCategory> children) {
    super(value, children);
  }

  /**
   * Parses a category such as {@code (S[dcl]\NP)/NP}; slashes associate to the left.
   */
  public static SyntacticCategory parseSyntacticTypeString(String typeString, int spanStart, int spanEnd) {
    return parse(typeString.trim(), spanStart, spanEnd, new int[] {0});
  }

  private static SyntacticCategory parse(String s, int spanStart, int spanEnd, int[] nextVar) {
    int depth = 0;
    int split = -1;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '(') {
        depth++;
      } else if (c == ')') {
        depth--;
      } else if (depth == 0 && (c == '/' || c == '\\') && i > 0) {
        split = i;
      }
    }
    if (split >= 0) {
      SyntacticCategory left = parse(s.substring(0, split), spanStart, spanEnd, nextVar);
      SyntacticCategory right = parse(s.substring(split + 1), spanStart, spanEnd, nextVar);
      return new SyntacticCategory(new LexicalVariable(s.substring(split, split + 1), spanStart, spanEnd, -1),
          Arrays.asList(left, right));
    }
    if (s.startsWith("(") && s.endsWith(")")) {
      return parse(s.substring(1, s.length() - 1), spanStart, spanEnd, nextVar);
    }
    Preconditions.checkArgument(s.length() > 0, "Empty syntactic category");
    return new SyntacticCategory(new LexicalVariable(s, spanStart, spanEnd, nextVar[0]++),
        Collections.<SyntacticCategory>emptyList());
  }

  public boolean isAtomic() {
    return isLeaf();
  }

  /** The result of a function category. */
  public SyntacticCategory getLeft() {
    return (SyntacticCategory) getChildren().get(0);
  }

  /** The argument of a function category. */
  public SyntacticCategory getRight() {
    return (SyntacticCategory) getChildren().get(1);
  }

  /** The variable of an atomic category. */
  public LexicalVariable getVariable() {
    return getValue();
  }

  /** The arguments of this category, the first one taken first: X/Y/Z gives [Z, Y]. */
  public List<SyntacticCategory> getAllArguments() {
    List<SyntacticCategory> arguments = Lists.newArrayList();
    for (SyntacticCategory c = this; !c.isAtomic(); c = c.getLeft()) {
      arguments.add(c.getRight());
    }
    return arguments;
  }

  /** The variables of the atomic categories, left to right. */
  public List<LexicalVariable> getTerminalsLeftToRight() {
    List<LexicalVariable> terminals = Lists.newArrayList();
    if (isAtomic()) {
      terminals.add(getValue());
    } else {
      terminals.addAll(getLeft().getTerminalsLeftToRight());
      terminals.addAll(getRight().getTerminalsLeftToRight());
    }
    return terminals;
  }

  public Set<String> getAllAtomicSyntacticTypes() {
    Set<String> types = Sets.newLinkedHashSet();
    for (LexicalVariable var : getTerminalsLeftToRight()) {
      types.add(var.getType());
    }
    return types;
  }

  public Set<LexicalVariable> getAllNounLikeVariables() {
    Set<LexicalVariable> vars = Sets.newLinkedHashSet();
    for (LexicalVariable var : getTerminalsLeftToRight()) {
      if (var.isNounLike()) {
        vars.add(var);
      }
    }
    return vars;
  }

  public Set<LexicalVariable> getAllVariablesWithSyntacticType(String type) {
    Set<LexicalVariable> vars = Sets.newLinkedHashSet();
    for (LexicalVariable var : getTerminalsLeftToRight()) {
      if (var.getType().equals(type)) {
        vars.add(var);
      }
    }
    return vars;
  }

  /**
   * Whether both categories have the same shape, slashes and atomic types, ignoring spans. An
   * atomic type without a feature, or with the variable feature [X], matches the same type with any
   * feature, e.g. NP and NP[nb], or S[X] and S[dcl].
   */
  public boolean hasSameSyntacticType(SyntacticCategory other) {
    if (isAtomic() || other.isAtomic()) {
      if (!isAtomic() || !other.isAtomic()) {
        return false;
      }
      String[] mine = getValue().getType().split("(?=\\[)"), theirs = other.getValue().getType().split("(?=\\[)");
      return mine[0].equals(theirs[0]) && (mine.length == 1 || theirs.length == 1
          || mine[1].equals(theirs[1]) || mine[1].equals("[X]") || theirs[1].equals("[X]"));
    }
    return getValue().getType().equals(other.getValue().getType())
        && getLeft().hasSameSyntacticType(other.getLeft()) && getRight().hasSameSyntacticType(other.getRight());
  }

  public String toStringNoSpan() {
    if (isAtomic()) {
      return getValue().getType();
    }
    return "(" + getLeft().toStringNoSpan() + getValue().getType() + getRight().toStringNoSpan() + ")";
  }

  @Override
  public String toString() {
    if (isAtomic()) {
      return getValue().toString();
    }
    return "(" + getLeft() + getValue().getType() + getRight() + ")";
  }
}
