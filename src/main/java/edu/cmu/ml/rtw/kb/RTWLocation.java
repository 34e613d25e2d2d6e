package edu.cmu.ml.rtw.kb;

/**
 * A place in the KB: an entity followed by slots, and possibly elements (particular values of the
 * slot before them, whose own subslots hold e.g. their sources or candidate values).  As a value
 * it stands for the values stored there.
 *
 * Text form (toString): the entity and slot names separated by spaces, each element written as '='
 * followed by the element's machine form, e.g. pittsburgh generalizations ="city".
 */
public interface RTWLocation extends RTWValue {
    RTWLocation subslot(String slot);
    RTWLocation element(RTWValue value);
    RTWLocation parent();
    String lastAsSlot();
    String getPrimitiveEntity();
    int size();
}
