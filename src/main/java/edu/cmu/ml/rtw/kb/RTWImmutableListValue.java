package edu.cmu.ml.rtw.kb;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * A list value that cannot be changed after it is made.
 */
public class RTWImmutableListValue extends AbstractList<RTWValue> implements RTWListValue {
    protected final RTWValue[] values;

    public RTWImmutableListValue(RTWValue... values) {
        this.values = values.clone();
    }

    /** A list of the values in bag (one element for a single value, the elements of a list). */
    public RTWImmutableListValue(RTWBag bag) {
        List<RTWValue> l = new ArrayList<RTWValue>();
        for (RTWValue v : bag.iter()) l.add(v);
        this.values = l.toArray(new RTWValue[l.size()]);
    }

    @Override public RTWValue get(int i) { return values[i]; }
    @Override public int size() { return values.length; }
    @Override public boolean isEmpty() { return values.length == 0; }
}
