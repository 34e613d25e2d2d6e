/*
 * Holds one labeled dependency edge between two tokens as an immutable value. Equality and hashing
 * compare the governor, the dependent and the label, and any of them may be null.
 */
package edu.cmu.ml.rtw.users.matt.document;

/**
 * A typed dependency (such as nsubj or prep_of) from a governor token to a dependent token.
 */
public class DependencyRelation {
  private final TerminalNode governor;
  private final TerminalNode dependent;
  private final String label;

  public DependencyRelation(TerminalNode governor, TerminalNode dependent, String label) {
    this.governor = governor;
    this.dependent = dependent;
    this.label = label;
  }

  public TerminalNode getGovernor() {
    return governor;
  }

  public TerminalNode getDependent() {
    return dependent;
  }

  public String getLabel() {
    return label;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // A null field adds 0 to the hash, which matches equals, where two nulls count as equal.
    result = prime * result + ((dependent == null) ? 0 : dependent.hashCode());
    result = prime * result + ((governor == null) ? 0 : governor.hashCode());
    result = prime * result + ((label == null) ? 0 : label.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null) return false;
    // The getClass test, unlike instanceof, keeps a subclass instance from ever equaling a
    // DependencyRelation.
    if (getClass() != obj.getClass()) return false;
    DependencyRelation other = (DependencyRelation) obj;
    if (governor == null ? other.governor != null : !governor.equals(other.governor)) return false;
    if (dependent == null ? other.dependent != null : !dependent.equals(other.dependent)) return false;
    return label == null ? other.label == null : label.equals(other.label);
  }
}
