/*
 * Wraps one boolean as a KB value whose string forms are all "true" or "false", equal both to its
 * own kind and to a java Boolean of the same truth.
 */
package edu.cmu.ml.rtw.kb;

import java.io.Serializable;

/**
 * A boolean value.  It equals another RTWBooleanValue or a java Boolean of the same truth.
 */
public class RTWBooleanValue implements RTWValue, Serializable {
    protected final boolean value;

    public RTWBooleanValue(boolean value) {
        this.value = value;
    }

    @Override public boolean asBoolean() { return value; }
    @Override public String asString() { return Boolean.toString(value); }
    @Override public String toString() { return Boolean.toString(value); }
    @Override public String toMachineString() { return Boolean.toString(value); }

    @Override public boolean equals(Object o) {
        if (o instanceof Boolean) return value == (Boolean) o;
        return o instanceof RTWBooleanValue && value == ((RTWBooleanValue) o).value;
    }

    /**
     * These are the codes Boolean.hashCode gives, so this value hashes like a Boolean it equals.
     */
    @Override public int hashCode() { return value ? 1231 : 1237; }
}
