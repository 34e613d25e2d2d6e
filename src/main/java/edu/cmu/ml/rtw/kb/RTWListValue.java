/*
 * Builds the bag and text behaviour shared by list values from the List methods alone, so an
 * implementing class needs only its list storage.
 */
package edu.cmu.ml.rtw.kb;

import java.util.List;

/**
 * A list of values.  As a bag it holds its elements.
 */
public interface RTWListValue extends RTWValue, List<RTWValue> {

    boolean isEmpty();

    @Override default int getNumValues() { return size(); }
    @Override default boolean isScalar() { return size() == 1; }
    @Override default boolean isString() { return false; }
    @Override default boolean isInt() { return false; }
    @Override default boolean isDouble() { return false; }
    @Override default boolean isBool() { return false; }
    @Override default Iterable<RTWValue> iter() { return this; }

    /**
     * Elements go in their own machine forms, comma-space separated in brackets: ints 1 and 2 give
     * "[1, 2]", an empty list "[]".
     */
    @Override default String toMachineString() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < size(); i++) {
            if (i > 0) sb.append(", ");
            sb.append(get(i).toMachineString());
        }
        return sb.append("]").toString();
    }
}
