package edu.cmu.ml.rtw.users.jayantk.semparse;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

/**
 * A type of an object. A type is a label which can 
 * apply to a term. 
 * 
 */
public interface Type extends Serializable {

  /**
   * Returns true if {@code ancestor} is an ancestor of
   * this type.
   */
  public boolean hasAncestor(Type ancestor);

  /**
   * Gets all ancestors of this type. The returned 
   * ancestors include this type.
   */
  public Set<? extends Type> getAncestors();
  
  /**
   * Gets an iterator over all ancestors of the current type.
   */
  public Iterator<? extends Type> getAncestorIterator();

  /**
   * Gets all classes that can be generalized to this
   * one (i.e., any parents of this class, their parents,
   * etc.) including the current type.
   */
  public Collection<? extends Type> getGeneralizations();

  /**
   * Gets a human-readable string representing the type. 
   * The returned string must uniquely identify this type.
   */
  public String getName();

  // Standard Java methods.
  public int hashCode();
  /**
   * Equality must agree with getName, which uniquely identifies a type, and hashCode must stay
   * consistent with equals.
   */
  public boolean equals(Object other);
}
