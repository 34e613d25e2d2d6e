package edu.cmu.ml.rtw.users.jayantk.semparse;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * A semantic predicate tree annotated with data computed by a {@link SemanticParseNodeCombinator}:
 * first bottom-up from the leaves, then top-down, each child constrained by its parent.
 */
public class EvaluatedSemanticParse<T> {
  private final SemanticPredicate semanticType;
  private final T data;
  private final Map<Integer, EvaluatedSemanticParse<T>> arguments;

  private EvaluatedSemanticParse(SemanticPredicate semanticType, T data,
      Map<Integer, EvaluatedSemanticParse<T>> arguments) {
    this.semanticType = semanticType;
    this.data = data;
    this.arguments = arguments;
  }

  public static <T> EvaluatedSemanticParse<T> fromSemanticType(SemanticPredicate semanticType,
      SemanticParseNodeCombinator<T> combinator) {
    return constrain(initialize(semanticType, combinator), combinator);
  }

  private static <T> EvaluatedSemanticParse<T> initialize(SemanticPredicate semanticType,
      SemanticParseNodeCombinator<T> combinator) {
    Map<Integer, EvaluatedSemanticParse<T>> arguments = Maps.newHashMap();
    Map<Integer, T> childData = Maps.newHashMap();
    for (Map.Entry<Integer, SemanticPredicate> argument : semanticType.getArguments().entrySet()) {
      EvaluatedSemanticParse<T> child = initialize(argument.getValue(), combinator);
      arguments.put(argument.getKey(), child);
      childData.put(argument.getKey(), child.data);
    }
    return new EvaluatedSemanticParse<T>(semanticType,
        combinator.initializeNodeData(semanticType, childData), arguments);
  }

  private static <T> EvaluatedSemanticParse<T> constrain(EvaluatedSemanticParse<T> parse,
      SemanticParseNodeCombinator<T> combinator) {
    Map<Integer, EvaluatedSemanticParse<T>> arguments = Maps.newHashMap();
    for (Map.Entry<Integer, EvaluatedSemanticParse<T>> argument : parse.arguments.entrySet()) {
      EvaluatedSemanticParse<T> child = argument.getValue();
      T constrained = combinator.constrainNodeData(child.semanticType, child.data, parse.data, argument.getKey());
      arguments.put(argument.getKey(), constrain(
          new EvaluatedSemanticParse<T>(child.semanticType, constrained, child.arguments), combinator));
    }
    return new EvaluatedSemanticParse<T>(parse.semanticType, parse.data, arguments);
  }

  public SemanticPredicate getSemanticType() {
    return semanticType;
  }

  public T getData() {
    return data;
  }

  public Map<Integer, EvaluatedSemanticParse<T>> getArguments() {
    return arguments;
  }

  @Override
  public String toString() {
    return semanticType.getRelation().getName() + ":" + data + (arguments.isEmpty() ? "" : arguments.toString());
  }

  /** Computes the data of each node of a semantic parse. */
  public static interface SemanticParseNodeCombinator<T> {
    /** The data of a node, given the data of its filled arguments. */
    public T initializeNodeData(SemanticPredicate semanticType, Map<Integer, T> childData);

    /** The data of a node, narrowed by its parent's data for the argument the node fills. */
    public T constrainNodeData(SemanticPredicate semanticType, T nodeToConstrain, T parentData,
        int parentArgumentValue);
  }
}
