package edu.cmu.ml.rtw.users.jayantk.semparse;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * A semantic parse tree. A leaf holds the words (trigger) of one lexical entry; an inner node
 * holds the function (head) and the argument (child) it was applied to, and its trigger is the
 * head's lexical trigger.
 */
public class SemanticParse {

  /** The parse of a tree with no logical form. */
  public static final SemanticParse EMPTY = new SemanticParse(null, null, ImmutableList.of(), null, null);

  private final Type syntacticType;
  private final SemanticPredicate semanticPredicate;
  private final List<Object> trigger;
  private final SemanticParse head;
  private final SemanticParse child;

  public SemanticParse(Type syntacticType, SemanticPredicate semanticPredicate, List<?> trigger,
      SemanticParse head, SemanticParse child) {
    this.syntacticType = syntacticType;
    this.semanticPredicate = semanticPredicate;
    this.trigger = ImmutableList.copyOf(trigger);
    this.head = head;
    this.child = child;
  }

  public Type getSyntacticType() {
    return syntacticType;
  }

  public SemanticPredicate getSemanticPredicate() {
    return semanticPredicate;
  }

  public List<Object> getTrigger() {
    return trigger;
  }

  /** The words of the lexical entry this parse is headed by. */
  public List<Object> getHeadTrigger() {
    return head == null ? trigger : head.getHeadTrigger();
  }

  public SemanticParse getHead() {
    return head;
  }

  public SemanticParse getChild() {
    return child;
  }

  @Override
  public int hashCode() {
    return toString().hashCode();
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof SemanticParse && other.toString().equals(toString());
  }

  @Override
  public String toString() {
    if (this == EMPTY) {
      return "EMPTY";
    }
    if (head == null) {
      return "(" + syntacticType.getName() + " " + semanticPredicate + " " + trigger + ")";
    }
    return "(" + syntacticType.getName() + " " + semanticPredicate + " " + head + " " + child + ")";
  }
}
