package edu.cmu.ml.rtw.kb;

import java.util.Collection;

/**
 * Anything in a Theo KB that can have slots: a primitive entity (a named thing, a slot), a
 * query (entity slot), or a belief (a value of a query).  Slots may be given as Slot objects or
 * by name; values as RTWValues or as plain Java objects (String, Integer, Double, Boolean).
 */
public interface Entity extends RTWValue {
    long getId();

    boolean isPrimitiveEntity();
    PrimitiveEntity toPrimitiveEntity();
    boolean isSlot();
    Slot toSlot();
    boolean isQuery();
    Query toQuery();
    boolean isBelief();
    Belief toBelief();

    /** True if the entity has a value in the slot. */
    boolean isEntity(Slot slot);
    boolean isEntity(String slot);

    Query getQuery(String slot);
    Query getQuery(Slot slot);
    Query getQuery(Object slot);

    /** The slots in which this entity has values. */
    Collection<Slot> getSlots();
    int getNumValues(Slot slot);
    int getNumValues(String slot);
    Iterable<Belief> getBeliefs(Slot slot);
    Iterable<Belief> getBeliefs(String slot);

    /** The slots in which this entity is a value of some other entity. */
    Collection<Slot> getReferringSlots();
    int getNumReferringValues(Slot slot);
    int getNumReferringValues(String slot);
    RTWBag getReferringValues(Slot slot);
    RTWBag getReferringValues(String slot);
    Collection<Belief> getReferringBeliefs(Slot slot);
    Collection<Belief> getReferringBeliefs(String slot);

    String getTheoString();
    RTWLocation getRTWLocation();

    Belief getBelief(Slot slot, RTWValue value);
    Belief getBelief(Object slot, Object value);
    boolean addValue(Slot slot, RTWValue value);
    boolean addValue(Object slot, Object value);
    Belief addValueAndGetBelief(Slot slot, RTWValue value);
    Belief addValueAndGetBelief(Object slot, Object value);
    boolean deleteValue(Slot slot, RTWValue value);
    boolean deleteValue(Object slot, Object value);
    boolean deleteAllBeliefs(Slot slot);
    boolean deleteAllValues(Slot slot);
    boolean deleteAllValues(String slot);
}
