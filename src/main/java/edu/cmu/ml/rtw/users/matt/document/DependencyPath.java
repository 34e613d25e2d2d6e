/*
 * Holds an ordered list of dependency relations linking two tokens and builds new paths by
 * copying, concatenating or reversing that list. Each of these returns a path with its own new
 * list, though the relation objects inside are shared. addDependency and getDependencies act on
 * the live list.
 */
package edu.cmu.ml.rtw.users.matt.document;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

/**
 * Represents a series of dependency relations that occur between some 
 * (left)-hand side element and some right-hand side element. Not yet
 * supporting direction.
 */
public class DependencyPath {
  private final List<DependencyRelation> dependencies;
  
  public DependencyPath() {
    dependencies = Lists.newArrayList();
  }

  /**
   * A new list of the same relations, so adding to the copy leaves this path unchanged.
   */
  public DependencyPath copy() {
    DependencyPath newPath = new DependencyPath();
    newPath.dependencies.addAll(dependencies);
    return newPath;
  }

  public void addDependency(DependencyRelation dependency) {
    dependencies.add(dependency);
  }

  public int length() {
    return dependencies.size();
  }

  /**
   * Merge the two paths together into one path, with the current 
   * path first.
   */
  public DependencyPath merge(DependencyPath other) {
    // The result is this path's relations followed by the other's, e.g. lengths 2 and 3 give
    // length 5.
    DependencyPath newPath = new DependencyPath();
    newPath.dependencies.addAll(dependencies);
    newPath.dependencies.addAll(other.dependencies);
    return newPath;
  }

  /**
   * Reverses only the order of relations; each relation keeps its own governor and dependent.
   */
  public DependencyPath flip() {
    DependencyPath newPath = new DependencyPath();
    newPath.dependencies.addAll(dependencies);
    Collections.reverse(newPath.dependencies);
    return newPath;
  }

  public List<DependencyRelation> getDependencies() {
    return dependencies;
  }

  public DependencyRelation getDependency(int i) {
    return dependencies.get(i);
  }

  /**
   * Writes each relation as dependent word, arrow, governor word and label, one indented line per
   * relation.
   */
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("DEPENDENCY PATH\n");
    for (DependencyRelation dependency : dependencies) {
      builder.append("  ");
      builder.append(dependency.getDependent().getToken().getType());
      builder.append(" -> ");
      builder.append(dependency.getGovernor().getToken().getType());
      builder.append(" (");
      builder.append(dependency.getLabel());
      builder.append(")");
      builder.append("\n");
    }
    return builder.toString();
  }
}
