/*
 * Combines several types into one type whose ancestor relation is worked out one component at a
 * time. hasAncestor compares the two tuples position by position, getAncestors builds every
 * combination of the components' own ancestors, and getGeneralizations removes this tuple from a
 * fresh ancestor set. Equality, hashing and the name all follow the component list in its order.
 */
package edu.cmu.ml.rtw.users.jayantk.semparse;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A tuple of types, such as a syntactic type paired with a semantic type (N, city). One tuple is
 * an ancestor of another when each component is an ancestor of the corresponding component.
 */
public class TupleType implements Type {
  private static final long serialVersionUID = 1L;

  private final List<Type> types;

  private TupleType(List<Type> types) {
    this.types = ImmutableList.copyOf(types);
  }

  public static TupleType create(Type... types) {
    return new TupleType(Arrays.asList(types));
  }

  public List<Type> getTypes() {
    return types;
  }

  @Override
  public boolean hasAncestor(Type ancestor) {
    // Anything other than a tuple with the same number of components is never an ancestor, so the
    // loop below can index both lists safely.
    if (!(ancestor instanceof TupleType) || ((TupleType) ancestor).types.size() != types.size()) {
      return false;
    }
    for (int i = 0; i < types.size(); i++) {
      if (!types.get(i).hasAncestor(((TupleType) ancestor).types.get(i))) {
        return false;
      }
    }
    return true;
  }

  @Override
  public Set<TupleType> getAncestors() {
    List<Set<Type>> componentAncestors = Lists.newArrayList();
    for (Type type : types) {
      // Each component's ancestors are copied into an ordered set, because Sets.cartesianProduct
      // takes a list of sets.
      componentAncestors.add(Sets.<Type>newLinkedHashSet(type.getAncestors()));
    }
    Set<TupleType> ancestors = Sets.newLinkedHashSet();
    // Each choice of one ancestor per component becomes a tuple. For example, components with 2
    // and 3 ancestors give 2 × 3 = 6 tuples, and a component with no ancestors gives none.
    for (List<Type> combination : Sets.cartesianProduct(componentAncestors)) {
      ancestors.add(new TupleType(combination));
    }
    return ancestors;
  }

  @Override
  public Iterator<TupleType> getAncestorIterator() {
    return getAncestors().iterator();
  }

  /** Every ancestor but this tuple itself. */
  @Override
  public Collection<TupleType> getGeneralizations() {
    Set<TupleType> generalizations = getAncestors();
    // getAncestors builds a new set on every call, so this removal changes no shared state.
    generalizations.remove(this);
    return generalizations;
  }

  @Override
  public String getName() {
    return "<" + Joiner.on(",").join(Lists.transform(types, t -> t.getName())) + ">";
  }

  @Override
  public int hashCode() {
    // Hashing and equality rest only on the component list, so equal tuples hash alike inside the
    // ancestor sets.
    return types.hashCode();
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof TupleType && ((TupleType) other).types.equals(types);
  }

  @Override
  public String toString() {
    return getName();
  }
}
