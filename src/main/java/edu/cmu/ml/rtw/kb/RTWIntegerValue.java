/*
 * Wraps one int as a KB value that also reads as a double and is written in decimal, equal to the
 * same number whether given as RTWIntegerValue or java Integer.
 */
package edu.cmu.ml.rtw.kb;

import java.io.Serializable;

/**
 * An integer value.  It equals another RTWIntegerValue or a java Integer of the same number.
 */
public class RTWIntegerValue implements RTWValue, Serializable {
    protected final int value;

    public RTWIntegerValue(int value) {
        this.value = value;
    }

    @Override public int asInteger() { return value; }
    @Override public double asDouble() { return value; }
    @Override public String asString() { return Integer.toString(value); }
    @Override public String toString() { return Integer.toString(value); }
    @Override public String toMachineString() { return Integer.toString(value); }

    @Override public boolean equals(Object o) {
        if (o instanceof Integer) return value == (Integer) o;
        return o instanceof RTWIntegerValue && value == ((RTWIntegerValue) o).value;
    }

    /**
     * Integer.hashCode is the value itself, so this matches the hash of an Integer it equals, e.g.
     * 7 hashes to 7.
     */
    @Override public int hashCode() { return value; }
}
