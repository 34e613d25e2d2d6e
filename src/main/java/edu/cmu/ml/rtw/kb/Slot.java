package edu.cmu.ml.rtw.kb;

/**
 * A primitive entity that serves as a slot.
 */
public interface Slot extends PrimitiveEntity {
}
