package edu.cmu.ml.rtw.users.jayantk.semparse;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.primitives.Ints;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The semantics of a parse node: a relation, the order in which its open arguments are filled
 * (the last entry is filled next), the argument whose value the node passes up (negative for
 * none), arguments fixed by the lexicon (hidden arguments) and the predicates of the arguments
 * filled so far.
 */
public class SemanticPredicate implements Serializable {
  private static final long serialVersionUID = 1L;

  private final RelationType relation;
  private final List<Integer> argumentOrder;
  private final int outputArgument;
  private final Map<Integer, Object> fixedArguments;
  private final Map<Integer, SemanticPredicate> arguments;

  public SemanticPredicate(RelationType relation, List<Integer> argumentOrder, int outputArgument,
      Map<Integer, ?> fixedArguments) {
    this(relation, argumentOrder, outputArgument, fixedArguments, ImmutableMap.<Integer, SemanticPredicate>of());
  }

  private SemanticPredicate(RelationType relation, List<Integer> argumentOrder, int outputArgument,
      Map<Integer, ?> fixedArguments, Map<Integer, SemanticPredicate> arguments) {
    this.relation = relation;
    this.argumentOrder = ImmutableList.copyOf(argumentOrder);
    this.outputArgument = outputArgument;
    this.fixedArguments = ImmutableMap.copyOf(fixedArguments);
    this.arguments = ImmutableMap.copyOf(arguments);
  }

  /** A category: one argument, which is also the output. */
  public static SemanticPredicate createFromCategory(RelationType category) {
    return new SemanticPredicate(category, Arrays.asList(0), 0, ImmutableMap.of());
  }

  public static SemanticPredicate createFromRelationWithArgOrder(RelationType relation, int[] argOrder,
      int outputArgument) {
    return new SemanticPredicate(relation, Ints.asList(argOrder), outputArgument, ImmutableMap.of());
  }

  public RelationType getRelation() {
    return relation;
  }

  public List<Integer> getArgumentOrder() {
    return argumentOrder;
  }

  public int getOutputArgument() {
    return outputArgument;
  }

  public Map<Integer, Object> getFixedArguments() {
    return fixedArguments;
  }

  /** The predicates of the filled arguments, by argument number. */
  public Map<Integer, SemanticPredicate> getArguments() {
    return arguments;
  }

  /** Adds {@code argumentIndex} as the argument to fill next. */
  public SemanticPredicate curryArgument(int argumentIndex) {
    List<Integer> newOrder = Lists.newArrayList(argumentOrder);
    newOrder.add(argumentIndex);
    return new SemanticPredicate(relation, newOrder, outputArgument, fixedArguments, arguments);
  }

  /** Returns a copy whose fixed arguments also hold {@code hiddenArguments}. */
  public SemanticPredicate withFixedArguments(Map<Integer, ?> hiddenArguments) {
    Map<Integer, Object> newFixed = Maps.newHashMap(fixedArguments);
    newFixed.putAll(hiddenArguments);
    return new SemanticPredicate(relation, argumentOrder, outputArgument, newFixed, arguments);
  }

  /**
   * Fills the next open argument with {@code argument}. A null argument only consumes the slot,
   * which gives the head predicate of the result. A predicate with no open argument is returned
   * unchanged.
   */
  public SemanticPredicate apply(SemanticPredicate argument) {
    if (argumentOrder.isEmpty()) {
      return this;
    }
    int next = argumentOrder.get(argumentOrder.size() - 1);
    Map<Integer, SemanticPredicate> newArguments = Maps.newHashMap(arguments);
    if (argument != null) {
      newArguments.put(next, argument);
    }
    return new SemanticPredicate(relation, argumentOrder.subList(0, argumentOrder.size() - 1),
        outputArgument, fixedArguments, newArguments);
  }

  /** This predicate without its filled arguments. */
  public SemanticPredicate getHeadPredicate() {
    return new SemanticPredicate(relation, argumentOrder, outputArgument, fixedArguments);
  }

  @Override
  public int hashCode() {
    return ((relation.hashCode() * 31 + argumentOrder.hashCode()) * 31 + outputArgument) * 31
        + fixedArguments.hashCode() * 17 + arguments.hashCode();
  }

  @Override
  public boolean equals(Object other) {
    if (!(other instanceof SemanticPredicate)) {
      return false;
    }
    SemanticPredicate o = (SemanticPredicate) other;
    return relation.equals(o.relation) && argumentOrder.equals(o.argumentOrder) && outputArgument == o.outputArgument
        && fixedArguments.equals(o.fixedArguments) && arguments.equals(o.arguments);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder(relation.getName());
    sb.append(argumentOrder).append(":").append(outputArgument);
    if (!fixedArguments.isEmpty()) {
      sb.append(fixedArguments);
    }
    if (!arguments.isEmpty()) {
      sb.append(arguments);
    }
    return sb.toString();
  }
}
