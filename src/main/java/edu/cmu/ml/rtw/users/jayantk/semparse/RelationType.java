/*
 * A named predicate with an ordered, immutable list of argument types. Its place in the type
 * hierarchy is delegated to an atomic type, which may be null. Equality and hashing use only the
 * name and the argument types, so relations that differ only in their atomic type are equal.
 * Ancestor queries go to the atomic type when it is set; otherwise the relation is its own only
 * ancestor.
 */
package edu.cmu.ml.rtw.users.jayantk.semparse;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A KB predicate: a name, the atomic type that places it in the type hierarchy, and the types of
 * its arguments (none or one for a category, two for a relation). Its ancestors are those of its
 * atomic type.
 */
public class RelationType implements Type {
  private static final long serialVersionUID = 1L;

  private final String name;
  private final AtomicType type;
  private final List<Type> argumentTypes;

  public RelationType(String name, AtomicType type, List<? extends Type> argumentTypes) {
    this.name = name;
    this.type = type;
    this.argumentTypes = ImmutableList.copyOf(argumentTypes);
  }

  public static RelationType createWithNewAtomicType(String name, List<? extends Type> argumentTypes) {
    // The new atomic type shares the relation's name and has no parents, so the relation's
    // ancestors are just that one atomic type.
    return new RelationType(name, new AtomicType(name, Collections.emptyList()), argumentTypes);
  }

  public AtomicType getType() {
    return type;
  }

  public List<Type> getArgumentTypes() {
    return argumentTypes;
  }

  public int getNumArguments() {
    return argumentTypes.size();
  }

  @Override
  public boolean hasAncestor(Type ancestor) {
    // Checking equals first makes the relation its own ancestor. getAncestors() with a non-null
    // type returns the atomic type's set instead, which need not contain this relation.
    return equals(ancestor) || (type != null && type.hasAncestor(ancestor));
  }

  @Override
  public Set<? extends Type> getAncestors() {
    return type == null ? ImmutableSet.of(this) : type.getAncestors();
  }

  @Override
  public Iterator<? extends Type> getAncestorIterator() {
    return getAncestors().iterator();
  }

  @Override
  public Collection<? extends Type> getGeneralizations() {
    // These are the atomic type's direct parents; there are none when the type is null.
    return type == null ? ImmutableSet.<Type>of() : type.getGeneralizations();
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public int hashCode() {
    // The hash matches equals and leaves out the atomic type.
    return name.hashCode() * 31 + argumentTypes.hashCode();
  }

  @Override
  public boolean equals(Object other) {
    if (!(other instanceof RelationType)) {
      return false;
    }
    RelationType o = (RelationType) other;
    return name.equals(o.name) && argumentTypes.equals(o.argumentTypes);
  }

  @Override
  public String toString() {
    return name;
  }
}
