/*
 * Pairs a referring node with its antecedent node, stored exactly as given without checks.
 */
package edu.cmu.ml.rtw.users.matt.document;

public class CorefRelation {
  private final Node referring, antecedent;
  public CorefRelation(Node referring, Node antecedent) {
    this.referring = referring;
    this.antecedent = antecedent;
  }
  public Node getReferring() {
    return referring;
  }
  public Node getAntecedent() {
    return antecedent;
  }
}
