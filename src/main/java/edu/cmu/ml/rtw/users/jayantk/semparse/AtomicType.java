package edu.cmu.ml.rtw.users.jayantk.semparse;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

/**
 * A named type with zero or more parent types (its generalizations). Its ancestors are itself, its
 * parents, their parents, and so on. Two atomic types are equal when their names are equal.
 */
public class AtomicType implements Type {
  private static final long serialVersionUID = 1L;

  private final String name;
  private final Set<Type> parents;

  /**
   * {@code parents} may hold types or, as callers sometimes pass, an empty list of names; only
   * the elements that are types become parents.
   */
  public AtomicType(String name, Collection<?> parents) {
    this.name = name;
    Set<Type> parentTypes = Sets.newLinkedHashSet();
    for (Object parent : parents) {
      if (parent instanceof Type) {
        parentTypes.add((Type) parent);
      }
    }
    this.parents = ImmutableSet.copyOf(parentTypes);
  }

  public AtomicType(String name) {
    this(name, ImmutableSet.of());
  }

  public Set<Type> getParents() {
    return parents;
  }

  @Override
  public boolean hasAncestor(Type ancestor) {
    return getAncestors().contains(ancestor);
  }

  @Override
  public Set<Type> getAncestors() {
    Set<Type> ancestors = Sets.newLinkedHashSet();
    ancestors.add(this);
    for (Type parent : parents) {
      ancestors.addAll(parent.getAncestors());
    }
    return ancestors;
  }

  @Override
  public Iterator<Type> getAncestorIterator() {
    return getAncestors().iterator();
  }

  /** The direct parents of this type (KbSchema reads them as its child-parent pairs). */
  @Override
  public Collection<Type> getGeneralizations() {
    return parents;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public int hashCode() {
    return name.hashCode();
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof AtomicType && ((AtomicType) other).name.equals(name);
  }

  @Override
  public String toString() {
    return name;
  }
}
