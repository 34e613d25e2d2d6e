/*
 * Holds one relation name plus its ordered argument list, and converts between that and a
 * comma-separated text line. parseFromString splits a line such as
 * "concept:bookwriter,/en/blankets,/en/craig_thompson" into name "concept:bookwriter" and
 * arguments ["/en/blankets", "/en/craig_thompson"]. toParseableString rebuilds the same line.
 * Equality and hashing both depend on the name and the full argument list, in order.
 */
package edu.cmu.ml.rtw.users.jayantk.extract;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Instance of a single weak supervision example for a relation.  Stores
 * the corresponding relation name, plus all of the arguments to the
 * relation, ordered correctly. 
 *
 */
public class RelationInstance {
  private final String relationName;
  private final List<String> arguments;
  
  public RelationInstance(String relationName, List<String> arguments) {
    // Null name or arguments fail here with a NullPointerException; the list is kept as passed and
    // handed back as is by getArguments.
    this.relationName = Preconditions.checkNotNull(relationName);
    this.arguments = Preconditions.checkNotNull(arguments);
  }
  
  public static RelationInstance parseFromString(String line) {
    // Splitting on commas means a name or argument containing a comma would come back as extra
    // arguments. String.split also drops trailing empty pieces, so "rel," yields only one part.
    String[] parts = line.split(",");
    
    // Requires a name plus at least one argument; a line without any comma throws
    // IllegalStateException.
    Preconditions.checkState(parts.length >= 2);
    // Interning lets the many instances read from a data file share one copy of each repeated name
    // and argument string.
    String relationName = parts[0].intern();
    List<String> arguments = Lists.newArrayList();
    for (int i = 1; i < parts.length; i++) {
      arguments.add(parts[i].intern());
    }
    return new RelationInstance(relationName, arguments);
  }

  /**
   * Gets a parseable string containing each of the given relation
   * instances, separated by {@code delimiter}.
   * 
   * @param instances a list of {@link RelationInstance}s
   * @param delimiter separator placed between instances
   */
  public static String getParseableString(List<RelationInstance> instances, String delimiter) {
    List<String> relationInstanceStrings = Lists.newArrayList();
    for (RelationInstance relationInstance : instances) {
      relationInstanceStrings.add(relationInstance.toParseableString());
    }
    // The delimiter should not be a comma, or the joined instances cannot be told apart from
    // arguments when split again; WeakSupExample splits such groups on "###".
    return Joiner.on(delimiter).join(relationInstanceStrings);
  }
  
  public String toParseableString() {
    List<String> values = Lists.newArrayList();
    values.add(relationName);
    values.addAll(arguments);
    return Joiner.on(",").join(values);
  }
  
  public List<String> getArguments() {
    return arguments;
  }
  
  public String getRelationName() {
    return relationName;
  }
  
  /**
   * Produces e.g. "rel([a, b])" from the list's own formatting, which parseFromString cannot read
   * back; use toParseableString for round trips.
   */
  public String toString() {
    return relationName + "(" + arguments + ")";
  }

  /**
   * Combines the arguments' hash and then the name's hash with multiplier 31, matching the two
   * fields that equals compares.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((arguments == null) ? 0 : arguments.hashCode());
    result = prime * result + ((relationName == null) ? 0 : relationName.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    RelationInstance other = (RelationInstance) obj;
    if (arguments == null) {
      if (other.arguments != null)
        return false;
    } else if (!arguments.equals(other.arguments))
      return false;
    if (relationName == null) {
      if (other.relationName != null)
        return false;
    } else if (!relationName.equals(other.relationName))
      return false;
    return true;
  }  
}
