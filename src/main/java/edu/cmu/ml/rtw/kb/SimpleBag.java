/*
 * Gives the full RTWBag behavior from two members a subclass supplies. Every accessor reads
 * getValues() again on each call, so results follow the current contents. The static helpers
 * intoScalar, typed and toString are also what RTWValue's defaults call, so a single value and a
 * bag holding one value answer the same way.
 */
package edu.cmu.ml.rtw.kb;

import java.util.Iterator;

/**
 * RTWBag built on two members a subclass supplies: getValues() and getNumValues().  Everything
 * else reads the values through getValues() each time it is called.
 */
public abstract class SimpleBag implements RTWBag {

    /**
     * The values may be iterated several times per call (isString counts them, then walks them in
     * intoScalar), so this must return an Iterable that can be iterated again.
     */
    protected abstract Iterable<RTWValue> getValues();

    /**
     * Must agree with getValues(): isScalar and needScalar trust this count before reading any
     * values.
     */
    public abstract int getNumValues();

    public String dump() {
        return toString(getValues());
    }

    public boolean isEmpty() {
        return getNumValues() == 0;
    }

    public boolean isScalar() {
        return getNumValues() == 1;
    }

    public boolean isString() {
        // Checking the count first means intoScalar cannot throw here; for a bag of two values,
        // each is* method simply returns false.
        return isScalar() && intoScalar() instanceof RTWStringValue;
    }

    public boolean isInt() {
        return isScalar() && intoScalar() instanceof RTWIntegerValue;
    }

    public boolean isDouble() {
        return isScalar() && intoScalar() instanceof RTWDoubleValue;
    }

    public boolean isBool() {
        return isScalar() && intoScalar() instanceof RTWBooleanValue;
    }

    public Iterable<RTWValue> iter() {
        return getValues();
    }

    public Iterable<RTWBooleanValue> boolIter() {
        return typed(getValues(), RTWBooleanValue.class);
    }

    public Iterable<RTWDoubleValue> doubleIter() {
        return typed(getValues(), RTWDoubleValue.class);
    }

    public Iterable<RTWIntegerValue> intIter() {
        return typed(getValues(), RTWIntegerValue.class);
    }

    public Iterable<RTWStringValue> stringIter() {
        return typed(getValues(), RTWStringValue.class);
    }

    public RTWValue intoScalar() {
        return intoScalar(getValues(), this);
    }

    public String intoString() {
        RTWValue v = intoScalar();
        // Returns null when the bag is empty, and throws when it holds several values or its one
        // value is not a string.
        return v.isNull() ? null : v.asString();
    }

    public Integer intoInt() {
        RTWValue v = intoScalar();
        return v.isNull() ? null : v.asInteger();
    }

    public Double intoDouble() {
        RTWValue v = intoScalar();
        return v.isNull() ? null : v.asDouble();
    }

    public Boolean intoBool() {
        RTWValue v = intoScalar();
        return v.isNull() ? null : v.asBoolean();
    }

    public RTWValue needScalar() {
        // Example: a bag holding a and b fails with "Need exactly one value, but have [a, b]".
        if (getNumValues() != 1)
            throw new RuntimeException("Need exactly one value, but have " + dump());
        return getValues().iterator().next();
    }

    public boolean needBool() {
        return needScalar().asBoolean();
    }

    public double needDouble() {
        return needScalar().asDouble();
    }

    public int needInt() {
        return needScalar().asInteger();
    }

    public String needString() {
        RTWValue v = needScalar();
        if (!(v instanceof RTWStringValue))
            throw new RuntimeException("Need a string, but have " + v);
        return v.asString();
    }

    public boolean isEntity() {
        return isScalar() && intoScalar() instanceof Entity;
    }

    public Iterable<Entity> entityIter() {
        return typed(getValues(), Entity.class);
    }

    public Entity intoEntity() {
        RTWValue v = intoScalar();
        if (v.isNull()) return null;
        if (!(v instanceof Entity)) throw new RuntimeException(v + " is not an entity");
        return (Entity) v;
    }

    public Entity needEntity() {
        RTWValue v = needScalar();
        if (!(v instanceof Entity)) throw new RuntimeException("Need an entity, but have " + v);
        return (Entity) v;
    }

    public boolean contains(RTWValue v) {
        for (RTWValue x : getValues())
            if (x.equals(v)) return true;
        return false;
    }

    /**
     * The one value of values; NO_THEO_VALUE when there is none, and an error when there are more.
     */
    static RTWValue intoScalar(Iterable<RTWValue> values, RTWBag bag) {
        // Reads at most two elements, so the cost does not grow with the size of the bag.
        Iterator<RTWValue> it = values.iterator();
        if (!it.hasNext()) return RTWValue.NO_THEO_VALUE;
        RTWValue v = it.next();
        if (it.hasNext())
            throw new RuntimeException("Not a scalar: " + bag.dump());
        return v;
    }

    /**
     * The values as instances of c; a value of another type is an error when it is reached.
     */
    static <T extends RTWValue> Iterable<T> typed(final Iterable<RTWValue> values, final Class<T> c) {
        // The type check is lazy: an intIter over [1, "a"] yields 1, then throws only when next()
        // reaches "a".
        return new Iterable<T>() {
            public Iterator<T> iterator() {
                final Iterator<RTWValue> it = values.iterator();
                return new Iterator<T>() {
                    public boolean hasNext() {
                        return it.hasNext();
                    }
                    public T next() {
                        RTWValue v = it.next();
                        if (!c.isInstance(v))
                            throw new RuntimeException("Expected a " + c.getSimpleName() + " but found " + v);
                        return c.cast(v);
                    }
                    public void remove() {
                        it.remove();
                    }
                };
            }
        };
    }

    /**
     * "[a, b, c]" with each value's own toString.
     */
    static String toString(Iterable<RTWValue> values) {
        // Uses each value's toString, not its machine form, so a bag of a and 1 prints as [a, 1]
        // with no quotes.
        StringBuilder sb = new StringBuilder("[");
        boolean first = true;
        for (RTWValue v : values) {
            if (!first) sb.append(", ");
            first = false;
            sb.append(v);
        }
        return sb.append("]").toString();
    }
}
