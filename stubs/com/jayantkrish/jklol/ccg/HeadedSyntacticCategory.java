// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.ccg;

import java.io.Serializable;
import java.util.TreeSet;

import com.google.common.base.Preconditions;
import com.google.common.primitives.Ints;

/**
 * A syntactic category whose parts carry head variables, written like "((S[dcl]{0}\NP{1}){0}/NP{2}){0}".
 */
public class HeadedSyntacticCategory implements Serializable {
  private static final long serialVersionUID = 1L;
  private final SyntacticCategory syntax;
  private final int headVariable;
  private final HeadedSyntacticCategory returnType;
  private final HeadedSyntacticCategory argumentType;

  private HeadedSyntacticCategory(SyntacticCategory syntax, int headVariable, HeadedSyntacticCategory returnType,
      HeadedSyntacticCategory argumentType) {
    this.syntax = syntax;
    this.headVariable = headVariable;
    this.returnType = returnType;
    this.argumentType = argumentType;
  }

  public static HeadedSyntacticCategory parseFrom(String text) {
    String s = text.trim();
    int headVariable = -1;
    if (s.endsWith("}")) {
      int open = s.lastIndexOf('{');
      headVariable = Integer.parseInt(s.substring(open + 1, s.length() - 1));
      s = s.substring(0, open);
    }
    if (s.startsWith("(") && matchingParen(s, 0) == s.length() - 1) {
      s = s.substring(1, s.length() - 1);
    }
    int slash = -1;
    int depth = 0;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '(' || c == '[' || c == '{') { depth++; }
      if (c == ')' || c == ']' || c == '}') { depth--; }
      if (depth == 0 && (c == '/' || c == '\\') && i > 0) { slash = i; }
    }
    if (slash < 0) {
      Preconditions.checkArgument(headVariable >= 0, "No head variable in category: %s", text);
      String value = s;
      String feature = null;
      int bracket = s.indexOf('[');
      if (bracket > 0 && s.endsWith("]")) {
        value = s.substring(0, bracket);
        feature = s.substring(bracket + 1, s.length() - 1);
      }
      return new HeadedSyntacticCategory(new SyntacticCategory(value, feature), headVariable, null, null);
    }
    HeadedSyntacticCategory ret = parseFrom(s.substring(0, slash));
    HeadedSyntacticCategory arg = parseFrom(s.substring(slash + 1));
    int head = headVariable >= 0 ? headVariable : ret.getHeadVariable();
    return new HeadedSyntacticCategory(new SyntacticCategory(ret.getSyntax(), s.substring(slash, slash + 1), arg.getSyntax()),
        head, ret, arg);
  }

  private static int matchingParen(String s, int open) {
    int depth = 0;
    for (int i = open; i < s.length(); i++) {
      if (s.charAt(i) == '(') { depth++; }
      if (s.charAt(i) == ')' && --depth == 0) { return i; }
    }
    return -1;
  }

  /** The same category with variables renumbered 0, 1, ... in order of appearance, starting from the root's head. */
  public HeadedSyntacticCategory getCanonicalForm() {
    java.util.Map<Integer, Integer> map = new java.util.HashMap<Integer, Integer>();
    map.put(headVariable, 0);
    number(map);
    return relabel(map);
  }

  private void number(java.util.Map<Integer, Integer> map) {
    if (!map.containsKey(headVariable)) { map.put(headVariable, map.size()); }
    if (!isAtomic()) { returnType.number(map); argumentType.number(map); }
  }

  /** The same category with each variable v renumbered to map.get(v). */
  HeadedSyntacticCategory relabel(java.util.Map<Integer, Integer> map) {
    return isAtomic() ? new HeadedSyntacticCategory(syntax, map.get(headVariable), null, null)
        : new HeadedSyntacticCategory(syntax, map.get(headVariable), returnType.relabel(map), argumentType.relabel(map));
  }

  /** The functional category (returnType direction argumentType){headVariable}. */
  static HeadedSyntacticCategory functional(HeadedSyntacticCategory returnType, String direction,
      HeadedSyntacticCategory argumentType, int headVariable) {
    return new HeadedSyntacticCategory(new SyntacticCategory(returnType.getSyntax(), direction, argumentType.getSyntax()),
        headVariable, returnType, argumentType);
  }

  /** The variables in order of appearance (root head first). */
  java.util.List<Integer> getVariablesInOrder() {
    java.util.Map<Integer, Integer> map = new java.util.LinkedHashMap<Integer, Integer>();
    map.put(headVariable, 0);
    number(map);
    return new java.util.ArrayList<Integer>(map.keySet());
  }

  public SyntacticCategory getSyntax() { return syntax; }

  public int getHeadVariable() { return headVariable; }

  public boolean isAtomic() { return returnType == null; }

  public HeadedSyntacticCategory getReturnType() { return returnType; }

  public HeadedSyntacticCategory getArgumentType() { return argumentType; }

  public String getRootFeature() { return syntax.getRootFeature(); }

  /** The distinct head variables, in increasing order. */
  public int[] getUniqueVariables() {
    TreeSet<Integer> vars = new TreeSet<Integer>();
    collectVariables(vars);
    return Ints.toArray(vars);
  }

  private void collectVariables(TreeSet<Integer> vars) {
    vars.add(headVariable);
    if (!isAtomic()) { returnType.collectVariables(vars); argumentType.collectVariables(vars); }
  }

  /** Same shape and atoms as other, ignoring head variables; a missing feature matches any feature. */
  public boolean isUnifiableWith(HeadedSyntacticCategory other) { return unifiable(syntax, other.syntax); }

  private static boolean unifiable(SyntacticCategory a, SyntacticCategory b) {
    if (a.isAtomic() != b.isAtomic()) { return false; }
    if (a.isAtomic()) {
      String fa = a.getRootFeature();
      String fb = b.getRootFeature();
      return a.getValue().equals(b.getValue()) && (fa == null || fb == null || fa.equals(fb));
    }
    return a.getDirection().equals(b.getDirection()) && unifiable(a.getReturn(), b.getReturn())
        && unifiable(a.getArgument(), b.getArgument());
  }

  @Override
  public boolean equals(Object o) { return o instanceof HeadedSyntacticCategory && toString().equals(o.toString()); }

  @Override
  public int hashCode() { return toString().hashCode(); }

  @Override
  public String toString() {
    if (isAtomic()) { return syntax + "{" + headVariable + "}"; }
    return "(" + returnType + syntax.getDirection() + argumentType + "){" + headVariable + "}";
  }
}
