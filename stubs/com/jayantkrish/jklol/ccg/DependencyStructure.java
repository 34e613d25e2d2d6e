// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.ccg;

import java.io.Serializable;
import java.util.Objects;

/** A predicate-argument dependency between a head word and an object word. */
public class DependencyStructure implements Serializable {
  private static final long serialVersionUID = 1L;
  private final String head;
  private final int headWordIndex;
  private final HeadedSyntacticCategory headSyntacticCategory;
  private final String object;
  private final int objectWordIndex;
  private final int argIndex;

  public DependencyStructure(String head, int headWordIndex, HeadedSyntacticCategory headSyntacticCategory,
      String object, int objectWordIndex, int argIndex) {
    this.head = head;
    this.headWordIndex = headWordIndex;
    this.headSyntacticCategory = headSyntacticCategory;
    this.object = object;
    this.objectWordIndex = objectWordIndex;
    this.argIndex = argIndex;
  }

  public String getHead() { return head; }

  public int getHeadWordIndex() { return headWordIndex; }

  public HeadedSyntacticCategory getHeadSyntacticCategory() { return headSyntacticCategory; }

  public String getObject() { return object; }

  public int getObjectWordIndex() { return objectWordIndex; }

  public int getArgIndex() { return argIndex; }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof DependencyStructure)) { return false; }
    DependencyStructure d = (DependencyStructure) o;
    return head.equals(d.head) && headWordIndex == d.headWordIndex && Objects.equals(headSyntacticCategory, d.headSyntacticCategory)
        && object.equals(d.object) && objectWordIndex == d.objectWordIndex && argIndex == d.argIndex;
  }

  @Override
  public int hashCode() { return Objects.hash(head, headWordIndex, object, objectWordIndex, argIndex); }

  @Override
  public String toString() { return head + "@" + headWordIndex + " " + argIndex + " " + object + "@" + objectWordIndex; }
}
