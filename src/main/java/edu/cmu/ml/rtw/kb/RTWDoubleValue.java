/*
 * Wraps one double as a KB value written by Double.toString, e.g. 2.5 as "2.5", equal to the same
 * number whether given as RTWDoubleValue or java Double.
 */
package edu.cmu.ml.rtw.kb;

import java.io.Serializable;

/**
 * A double value.  It equals another RTWDoubleValue or a java Double of the same number.
 */
public class RTWDoubleValue implements RTWValue, Serializable {
    protected final double value;

    public RTWDoubleValue(double value) {
        this.value = value;
    }

    @Override public double asDouble() { return value; }
    @Override public String asString() { return Double.toString(value); }
    @Override public String toString() { return Double.toString(value); }
    @Override public String toMachineString() { return Double.toString(value); }

    @Override public boolean equals(Object o) {
        if (o instanceof Double) return Double.valueOf(value).equals(o);
        // Double.compare, like Double.equals above, counts NaN equal to NaN and 0.0 unequal to
        // -0.0, and hashCode below follows the same rule.
        return o instanceof RTWDoubleValue && Double.compare(value, ((RTWDoubleValue) o).value) == 0;
    }

    @Override public int hashCode() { return Double.valueOf(value).hashCode(); }
}
