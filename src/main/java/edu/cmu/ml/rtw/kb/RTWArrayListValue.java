package edu.cmu.ml.rtw.kb;

import java.util.ArrayList;
import java.util.List;

/**
 * A modifiable list value.
 */
public class RTWArrayListValue extends ArrayList<RTWValue> implements RTWListValue {

    public RTWArrayListValue() {
        super();
    }

    /** A list of the values in bag (one element for a single value, the elements of a list). */
    public RTWArrayListValue(RTWBag bag) {
        super();
        for (RTWValue v : bag.iter()) add(v);
    }

    public RTWArrayListValue(RTWValue... values) {
        super(values.length);
        for (RTWValue v : values) add(v);
    }

    public static RTWArrayListValue copy(List<RTWValue> l) {
        RTWArrayListValue c = new RTWArrayListValue();
        c.addAll(l);
        return c;
    }

    /** A new list of the elements of l followed by v; l is left as it was. */
    public static RTWListValue append(List<RTWValue> l, RTWValue v) {
        RTWArrayListValue c = copy(l);
        c.add(v);
        return c;
    }

    /** A new list of the elements of l followed by those of more; l is left as it was. */
    public static RTWListValue appendAll(List<RTWValue> l, List<RTWValue> more) {
        RTWArrayListValue c = copy(l);
        c.addAll(more);
        return c;
    }

    @Override public boolean isEmpty() { return super.isEmpty(); }
}
