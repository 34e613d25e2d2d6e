// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.ccg;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.jayantkrish.jklol.ccg.lambda.Expression;
import com.jayantkrish.jklol.ccg.lambda.ExpressionParser;

/**
 * A lexicon category: headed syntax, a logical form, the semantic heads assigned to each head
 * variable, and the dependencies (subject, argument number, object variable) it projects.
 */
public class CcgCategory implements Serializable {
  private static final long serialVersionUID = 1L;
  private final HeadedSyntacticCategory syntax;
  private final Expression logicalForm;
  private final List<String> subjects;
  private final List<Integer> argumentNumbers;
  private final List<Integer> objects;
  private final List<Set<String>> assignment;

  public CcgCategory(HeadedSyntacticCategory syntax, Expression logicalForm, List<String> subjects,
      List<Integer> argumentNumbers, List<Integer> objects, List<Set<String>> assignment) {
    this.syntax = syntax;
    this.logicalForm = logicalForm;
    this.subjects = new ArrayList<String>(subjects);
    this.argumentNumbers = new ArrayList<Integer>(argumentNumbers);
    this.objects = new ArrayList<Integer>(objects);
    this.assignment = new ArrayList<Set<String>>(assignment);
  }

  /**
   * Parses "syntax,logical form,var head,...,subject argNum objectVar,..." (the logical form may
   * be empty); fields with two tokens assign heads, fields with three are dependencies.
   */
  public static CcgCategory parseFrom(String text) {
    return parseFrom(CsvParser.split(text));
  }

  static CcgCategory parseFrom(List<String> fields) {
    HeadedSyntacticCategory syntax = HeadedSyntacticCategory.parseFrom(fields.get(0));
    String lfText = fields.size() > 1 ? fields.get(1).trim() : "";
    // Lexicons without logical forms go straight from the syntax to the assignments ("0 pred").
    boolean hasLf = !lfText.matches("\\d+ \\S+");
    Expression lf = lfText.length() == 0 || !hasLf ? null : ExpressionParser.lambdaCalculus().parseSingleExpression(lfText);
    int numVars = 0;
    for (int v : syntax.getUniqueVariables()) { numVars = Math.max(numVars, v + 1); }
    List<Set<String>> assignment = new ArrayList<Set<String>>();
    List<String> subjects = new ArrayList<String>();
    List<Integer> argNums = new ArrayList<Integer>();
    List<Integer> objects = new ArrayList<Integer>();
    for (String field : fields.subList(Math.min(hasLf ? 2 : 1, fields.size()), fields.size())) {
      String[] parts = field.trim().split(" +");
      if (parts.length == 3) {
        subjects.add(parts[0]);
        argNums.add(Integer.parseInt(parts[1]));
        objects.add(Integer.parseInt(parts[2]));
      } else if (parts.length == 2) {
        int var = Integer.parseInt(parts[0]);
        numVars = Math.max(numVars, var + 1);
        while (assignment.size() < numVars) { assignment.add(new HashSet<String>()); }
        assignment.get(var).add(parts[1]);
      }
    }
    while (assignment.size() < numVars) { assignment.add(new HashSet<String>()); }
    return new CcgCategory(syntax, lf, subjects, argNums, objects, assignment);
  }

  public HeadedSyntacticCategory getSyntax() { return syntax; }

  public Expression getLogicalForm() { return logicalForm; }

  public List<String> getSubjects() { return subjects; }

  public List<Integer> getArgumentNumbers() { return argumentNumbers; }

  public List<Integer> getObjects() { return objects; }

  /** For each head variable, the semantic heads (predicates) assigned to it. */
  public List<Set<String>> getAssignment() { return assignment; }

  /** The semantic heads assigned to the category's head variable. */
  public Set<String> getSemanticHeads() {
    int head = syntax.getHeadVariable();
    return head < assignment.size() ? assignment.get(head) : Collections.<String>emptySet();
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof CcgCategory && toString().equals(o.toString());
  }

  @Override
  public int hashCode() { return toString().hashCode(); }

  @Override
  public String toString() {
    return syntax + "," + (logicalForm == null ? "" : logicalForm) + "," + assignment + ","
        + Arrays.asList(subjects, argumentNumbers, objects);
  }
}
