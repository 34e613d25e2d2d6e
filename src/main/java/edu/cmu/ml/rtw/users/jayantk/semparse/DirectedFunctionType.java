package edu.cmu.ml.rtw.users.jayantk.semparse;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A CCG-style function type: it takes an argument of {@code argumentType} from the left, the
 * right or either side, and returns {@code returnType}. When {@code acceptsDescendantArgument} is
 * set, any type that has the argument type as an ancestor is accepted; otherwise only the
 * argument type itself. The hidden argument types are carried along for the semantics.
 */
public class DirectedFunctionType implements Type {
  private static final long serialVersionUID = 1L;

  public static final int LEFT = 0;
  public static final int RIGHT = 1;
  public static final int EITHER = 2;

  private final Type argumentType;
  private final Type returnType;
  private final boolean acceptsDescendantArgument;
  private final int argumentDirection;
  private final List<Type> hiddenArgumentTypes;

  public DirectedFunctionType(Type argumentType, Type returnType, boolean acceptsDescendantArgument,
      int argumentDirection, List<? extends Type> hiddenArgumentTypes) {
    this.argumentType = argumentType;
    this.returnType = returnType;
    this.acceptsDescendantArgument = acceptsDescendantArgument;
    this.argumentDirection = argumentDirection;
    this.hiddenArgumentTypes = ImmutableList.copyOf(hiddenArgumentTypes);
  }

  public Type getArgumentType() {
    return argumentType;
  }

  public Type getReturnType() {
    return returnType;
  }

  public int getArgumentDirection() {
    return argumentDirection;
  }


  /**
   * Gets whether this function can take {@code argument} found on {@code side} (LEFT or RIGHT).
   */
  public boolean acceptsArgument(Type argument, int side) {
    if (argumentDirection != EITHER && argumentDirection != side) {
      return false;
    }
    return acceptsDescendantArgument ? argument.hasAncestor(argumentType) : argument.equals(argumentType);
  }

  @Override
  public boolean hasAncestor(Type ancestor) {
    return equals(ancestor);
  }

  @Override
  public Set<DirectedFunctionType> getAncestors() {
    return ImmutableSet.of(this);
  }

  @Override
  public Iterator<DirectedFunctionType> getAncestorIterator() {
    return getAncestors().iterator();
  }

  @Override
  public Collection<DirectedFunctionType> getGeneralizations() {
    return ImmutableSet.of();
  }

  @Override
  public String getName() {
    String slash = argumentDirection == LEFT ? "\\" : (argumentDirection == RIGHT ? "/" : "|");
    return "(" + returnType.getName() + slash + argumentType.getName() + ")";
  }

  @Override
  public int hashCode() {
    return getName().hashCode() * 31 + (acceptsDescendantArgument ? 1 : 0);
  }

  @Override
  public boolean equals(Object other) {
    if (!(other instanceof DirectedFunctionType)) {
      return false;
    }
    DirectedFunctionType o = (DirectedFunctionType) other;
    return argumentDirection == o.argumentDirection && acceptsDescendantArgument == o.acceptsDescendantArgument
        && argumentType.equals(o.argumentType) && returnType.equals(o.returnType)
        && hiddenArgumentTypes.equals(o.hiddenArgumentTypes);
  }

  @Override
  public String toString() {
    return getName();
  }
}
