/*
 * A parse-tree leaf tied to one Token. It carries the dependency relations in which it is governor
 * or dependent, plus an optional coreference link. Tree.addDependencyRelation fills both sides of
 * each arc, and Sentence climbs governors one at a time through getGovernorIndex.
 */
package edu.cmu.ml.rtw.users.matt.document;

import java.util.Collection;
import java.util.HashSet;

public class TerminalNode extends Node {
  private final Token token;
  private TerminalNode coref_parent;
  private Collection<DependencyRelation> dependents;
  private Collection<DependencyRelation> governors;

  public TerminalNode(Token token, Node parent, Tree tree) {
    super(token.getType(), parent, false, tree);
    this.token = token;
    dependents = new HashSet<DependencyRelation>();
    governors = new HashSet<DependencyRelation>();
  }

  public Token getToken() {
    return token;
  }

  public String getPos() {
    // The parent is the preterminal node, so its symbol is the part-of-speech tag from the parse.
    return getParent().getSymbol();
  }

  public Collection<DependencyRelation> getGovernors() {
    return governors;
  }

  public Collection<DependencyRelation> getDependents() {
    return dependents;
  }

  public boolean hasCorefParent() {
    return coref_parent != null;
  }

  public void setCorefParent(TerminalNode parent) {
    coref_parent = parent;
  }

  public TerminalNode getCorefParent() {
    return coref_parent;
  }

  public int getGovernorIndex() {
    // With several governors, only the first one the HashSet iterator yields is used, so which one
    // is chosen is unordered. -1 means the leaf has no governor.
    if (governors.size() == 0) {
      return -1;
    }
    TerminalNode gov = governors.iterator().next().getGovernor();
    Token tok = gov.getToken();
    return tok.getNum();
  }

  public String getGovernorLabel() {
    if (governors.size() == 0)  {
      return null;
    }
    DependencyRelation dep = governors.iterator().next();
    return dep.getLabel();
  }

  public void addDependent(DependencyRelation dep) {
    dependents.add(dep);
  }

  public void addGovernor(DependencyRelation governor) {
    governors.add(governor);
  }

  @Override
  public String toString() {
    return getToken().getType();
  }

  /**
   * Equality and hashing depend only on the token, so two leaves wrapping equal tokens match as
   * set members and map keys regardless of where they sit in a tree.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((token == null) ? 0 : token.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null) return false;
    if (getClass() != obj.getClass()) return false;
    TerminalNode other = (TerminalNode) obj;
    if (token == null) {
      if (other.token != null) return false;
    } else if (!token.equals(other.token)) return false;
    return true;
  }
}
