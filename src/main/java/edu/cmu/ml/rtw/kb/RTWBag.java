package edu.cmu.ml.rtw.kb;

/**
 * A collection of values as the KB hands it out: the contents of a slot, a list value, or a single
 * value (a bag of one).  The "into" accessors convert when there is at most one value (null or
 * NO_THEO_VALUE for none); the "need" accessors throw unless there is exactly one value of the
 * wanted type.
 */
public interface RTWBag {
    int getNumValues();
    String dump();
    boolean isEmpty();
    boolean isScalar();
    boolean isString();
    boolean isInt();
    boolean isDouble();
    boolean isBool();

    Iterable<RTWValue> iter();
    Iterable<RTWBooleanValue> boolIter();
    Iterable<RTWDoubleValue> doubleIter();
    Iterable<RTWIntegerValue> intIter();
    Iterable<RTWStringValue> stringIter();

    RTWValue intoScalar();
    String intoString();
    Integer intoInt();
    Double intoDouble();
    Boolean intoBool();

    RTWValue needScalar();
    boolean needBool();
    double needDouble();
    int needInt();
    String needString();

    boolean contains(RTWValue v);
}
