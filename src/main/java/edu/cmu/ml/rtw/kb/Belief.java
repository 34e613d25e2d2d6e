package edu.cmu.ml.rtw.kb;

/**
 * A reified KB entry. Beliefs are KB Entities that record a piece of evidence
 * or inference that supports a belief about a Query.
 */
public interface Belief extends Entity {
    /**
     * Get the Query to which this Belief subscribes.
     */
    Query getBeliefQuery ();

    /**
     * Get the value of this Belief.
     */
    RTWValue getBeliefValue();

    /**
     * Get the query entity that this belief supports. 
     * Same as getBeliefQuery().getQueryEntity().
     */
    Entity getQueryEntity();

    /**
     * Get the query slot that this belief supports. 
     * Same as getBeliefQuery().getQuerySlot().
     */
    Slot getQuerySlot();

    /**
     * Get the Belief that this is a mirror of, else null.
     */
    Belief getMirrorImage();

    /**
     * getMirrorImage() != null.
     * Convenience method.
     */
    boolean hasMirrorImage();
}
