// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.ccg;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.google.common.primitives.Ints;
import com.jayantkrish.jklol.ccg.lambda.Expression;
import com.jayantkrish.jklol.ccg.lambda.ExpressionParser;

/**
 * A binary rule "left right parent" with a logical form and dependencies. Rule lines are
 * comma-separated: quoted categories ("left right parent", or "input result" for a unary rule),
 * the logical form, then dependencies "subject argNum objectVar".
 */
public class CcgBinaryRule implements Serializable {
  private static final long serialVersionUID = 1L;
  private final HeadedSyntacticCategory left;
  private final HeadedSyntacticCategory right;
  private final HeadedSyntacticCategory parent;
  private final Expression logicalForm;
  private final List<String> subjects;
  private final List<HeadedSyntacticCategory> subjectSyntacticCategories;
  private final List<Integer> argumentNumbers;
  private final List<Integer> objects;
  private final Combinator.Type type;

  public CcgBinaryRule(HeadedSyntacticCategory left, HeadedSyntacticCategory right, HeadedSyntacticCategory parent,
      Expression logicalForm, List<String> subjects, List<HeadedSyntacticCategory> subjectSyntacticCategories,
      List<Integer> argumentNumbers, List<Integer> objects, Combinator.Type type) {
    this.left = left;
    this.right = right;
    this.parent = parent;
    this.logicalForm = logicalForm;
    this.subjects = new ArrayList<String>(subjects);
    this.subjectSyntacticCategories = new ArrayList<HeadedSyntacticCategory>(subjectSyntacticCategories);
    this.argumentNumbers = new ArrayList<Integer>(argumentNumbers);
    this.objects = new ArrayList<Integer>(objects);
    this.type = type;
  }

  /** Parses each line into a binary rule (three categories) or a unary rule (two). */
  public static void parseBinaryAndUnaryRules(Iterable<String> lines, List<CcgBinaryRule> binaryRules,
      List<CcgUnaryRule> unaryRules) {
    for (String line : lines) {
      if (line.trim().length() == 0 || line.startsWith("#")) { continue; }
      List<String> fields = CsvParser.split(line);
      String[] cats = fields.get(0).trim().split(" +");
      Expression lf = fields.size() > 1 && fields.get(1).trim().length() > 0
          ? ExpressionParser.lambdaCalculus().parseSingleExpression(fields.get(1).trim()) : null;
      List<String> subjects = new ArrayList<String>();
      List<HeadedSyntacticCategory> subjectCats = new ArrayList<HeadedSyntacticCategory>();
      List<Integer> argNums = new ArrayList<Integer>();
      List<Integer> objects = new ArrayList<Integer>();
      for (String dep : fields.subList(Math.min(2, fields.size()), fields.size())) {
        String[] parts = dep.trim().split(" +");
        subjects.add(parts[0]);
        argNums.add(Integer.parseInt(parts[1]));
        objects.add(Integer.parseInt(parts[2]));
        subjectCats.add(null);
      }
      if (cats.length == 2) {
        unaryRules.add(new CcgUnaryRule(HeadedSyntacticCategory.parseFrom(cats[0]), HeadedSyntacticCategory.parseFrom(cats[1]), lf));
      } else {
        binaryRules.add(new CcgBinaryRule(HeadedSyntacticCategory.parseFrom(cats[0]), HeadedSyntacticCategory.parseFrom(cats[1]),
            HeadedSyntacticCategory.parseFrom(cats[2]), lf, subjects, subjectCats, argNums, objects, Combinator.Type.OTHER));
      }
    }
  }

  public HeadedSyntacticCategory getLeftSyntacticType() { return left; }

  public HeadedSyntacticCategory getRightSyntacticType() { return right; }

  public HeadedSyntacticCategory getParentSyntacticType() { return parent; }

  public Expression getLogicalForm() { return logicalForm; }

  public String[] getSubjects() { return subjects.toArray(new String[0]); }

  public HeadedSyntacticCategory[] getSubjectSyntacticCategories() {
    return subjectSyntacticCategories.toArray(new HeadedSyntacticCategory[0]);
  }

  public int[] getArgumentNumbers() { return Ints.toArray(argumentNumbers); }

  public int[] getObjects() { return Ints.toArray(objects); }

  public Combinator.Type getCombinatorType() { return type; }

  @Override
  public boolean equals(Object o) { return o instanceof CcgBinaryRule && toString().equals(o.toString()); }

  @Override
  public int hashCode() { return toString().hashCode(); }

  @Override
  public String toString() {
    return left + " " + right + " " + parent + "," + logicalForm + "," + subjects + argumentNumbers + objects + "," + type;
  }
}
