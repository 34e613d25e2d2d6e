package edu.cmu.ml.rtw.kb;

/**
 * The pair (entity slot), itself an entity, whose values are the beliefs held about it.  As a
 * bag it holds those values.
 */
public interface Query extends Entity {
    Entity getQueryEntity();
    Slot getQuerySlot();

    Iterable<Belief> getBeliefs();
    Belief getBelief(RTWValue value);
    Belief getBelief(Object value);
    boolean addValue(RTWValue value);
    boolean addValue(Object value);
    Belief addValueAndGetBelief(RTWValue value);
    Belief addValueAndGetBelief(Object value);
    boolean deleteValue(RTWValue value);
    boolean deleteValue(Object value);
    boolean deleteAllBeliefs();
}
