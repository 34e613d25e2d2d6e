package edu.cmu.ml.rtw.kb;

/**
 * A named entity of a Theo KB ("everything", "concept:city", ...).
 */
public interface PrimitiveEntity extends Entity {
    String getName();
}
