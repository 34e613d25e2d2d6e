// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.ccg;

import java.io.Serializable;

/** A CCG syntactic category without head variables: an atom (with an optional feature) or return/argument with a slash. */
public class SyntacticCategory implements Serializable {
  private static final long serialVersionUID = 1L;
  private final String value;
  private final String feature;
  private final SyntacticCategory returnType;
  private final String direction;
  private final SyntacticCategory argumentType;

  public SyntacticCategory(String value, String feature) {
    this(value, feature, null, null, null);
  }

  public SyntacticCategory(SyntacticCategory returnType, String direction, SyntacticCategory argumentType) {
    this(null, null, returnType, direction, argumentType);
  }

  private SyntacticCategory(String value, String feature, SyntacticCategory returnType, String direction,
      SyntacticCategory argumentType) {
    this.value = value;
    this.feature = feature;
    this.returnType = returnType;
    this.direction = direction;
    this.argumentType = argumentType;
  }

  /** Parses a category without head variables, such as "(S[dcl]\\NP)/NP"; slashes associate to the left. */
  public static SyntacticCategory parseFrom(String text) {
    String s = text.trim();
    while (s.startsWith("(") && matchingParen(s) == s.length() - 1) { s = s.substring(1, s.length() - 1); }
    int slash = -1;
    int depth = 0;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '(' || c == '[') { depth++; }
      if (c == ')' || c == ']') { depth--; }
      if (depth == 0 && (c == '/' || c == '\\') && i > 0) { slash = i; }
    }
    if (slash < 0) {
      int bracket = s.indexOf('[');
      return bracket > 0 && s.endsWith("]") ? new SyntacticCategory(s.substring(0, bracket), s.substring(bracket + 1, s.length() - 1))
          : new SyntacticCategory(s, null);
    }
    return new SyntacticCategory(parseFrom(s.substring(0, slash)), s.substring(slash, slash + 1), parseFrom(s.substring(slash + 1)));
  }

  private static int matchingParen(String s) {
    int depth = 0;
    for (int i = 0; i < s.length(); i++) {
      if (s.charAt(i) == '(') { depth++; }
      if (s.charAt(i) == ')' && --depth == 0) { return i; }
    }
    return -1;
  }

  public boolean isAtomic() { return value != null; }

  /** The atom's name (such as "S" or "NP"), or null for a functional category. */
  public String getValue() { return value; }

  /** The atom's feature (such as "dcl"), or null. */
  public String getRootFeature() { return isAtomic() ? feature : returnType.getRootFeature(); }

  public SyntacticCategory getReturn() { return returnType; }

  public SyntacticCategory getArgument() { return argumentType; }

  public String getDirection() { return direction; }

  @Override
  public boolean equals(Object o) { return o instanceof SyntacticCategory && toString().equals(o.toString()); }

  @Override
  public int hashCode() { return toString().hashCode(); }

  @Override
  public String toString() {
    if (isAtomic()) { return value + (feature == null ? "" : "[" + feature + "]"); }
    return "(" + returnType + direction + argumentType + ")";
  }
}
