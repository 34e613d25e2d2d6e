/*
 * Defines a single KB value. Its default methods make each value also act as a bag holding just
 * itself, and the typed as* accessors throw unless a concrete class overrides them. NO_THEO_VALUE
 * overrides the bag methods to act as the empty bag. compareTo orders values of mixed kinds
 * through kind(). parse reads the machine text form back, passing a one-element int array as a
 * shared cursor through its recursive calls.
 */
package edu.cmu.ml.rtw.kb;

import java.util.Collections;

/**
 * A value in the KB.  A single value is also a bag holding just itself, so slot contents and
 * single values answer the same accessors; the list values are bags of their elements.
 *
 * Text forms: toString() is the plain form ("city", 3, 0.5, true, [a, b]); toMachineString() is
 * the form parse() reads back (strings quoted and escaped, lists bracketed).
 */
public interface RTWValue extends RTWBag, Comparable<RTWValue> {

    /** What an empty slot gives as its scalar. */
    RTWValue NO_THEO_VALUE = new RTWStringValue("NO_THEO_VALUE") {
        // Every bag accessor is overridden so that this value reads as an empty bag rather than as
        // the string it extends; the into* methods test isNull to turn it into a Java null.
        @Override public boolean isNull() { return true; }
        @Override public int getNumValues() { return 0; }
        @Override public boolean isEmpty() { return true; }
        @Override public boolean isScalar() { return false; }
        @Override public boolean isString() { return false; }
        @Override public Iterable<RTWValue> iter() { return Collections.<RTWValue>emptyList(); }
        @Override public String intoString() { return null; }
        @Override public RTWValue needScalar() { throw new RuntimeException("Need a value, but have none"); }
        @Override public boolean contains(RTWValue v) { return false; }
        // Equality is identity, so no string value equals this one, not even one with the same
        // text.
        @Override public boolean equals(Object o) { return o == this; }
        @Override public int hashCode() { return 0; }
        // The bare word written here is the one parse maps back to this same instance.
        @Override public String toMachineString() { return "NO_THEO_VALUE"; }
    };

    /**
     * Each as* method throws by default, so a value answers only the accessors its own class
     * overrides; RTWStringValue, for one, overrides only asString.
     */
    default String asString() {
        throw new RuntimeException(this + " is not a string");
    }

    default int asInteger() {
        throw new RuntimeException(this + " is not an integer");
    }

    default double asDouble() {
        throw new RuntimeException(this + " is not a number");
    }

    default boolean asBoolean() {
        throw new RuntimeException(this + " is not a boolean");
    }

    default boolean isNull() {
        return false;
    }

    default boolean isEntity() {
        return isScalar() && intoScalar() instanceof Entity;
    }

    default Iterable<Entity> entityIter() {
        return SimpleBag.typed(iter(), Entity.class);
    }

    default Entity intoEntity() {
        RTWValue v = intoScalar();
        if (v.isNull()) return null;
        if (!(v instanceof Entity)) throw new RuntimeException(v + " is not an entity");
        return (Entity) v;
    }

    default Entity needEntity() {
        RTWValue v = needScalar();
        if (!(v instanceof Entity)) throw new RuntimeException("Need an entity, but have " + v);
        return (Entity) v;
    }

    String toMachineString();

    /**
     * Numbers by size, booleans false first, strings alphabetically; between kinds, booleans, then
     * numbers, then strings, then lists and anything else by their text.
     */
    default int compareTo(RTWValue o) {
        // kind() gives booleans 0, numbers 1, strings 2 and everything else 3. For example, true
        // against 5 gives 0 < 1, so the result is -1. Integers and doubles share kind 1 and are
        // compared as doubles: 3 against 2.5 gives 1.
        int ka = kind(this), kb = kind(o);
        if (ka != kb) return ka < kb ? -1 : 1;
        if (ka == 0) return Boolean.compare(asBoolean(), o.asBoolean());
        if (ka == 1) return Double.compare(asDouble(), o.asDouble());
        if (ka == 2) return asString().compareTo(o.asString());
        // Lists, NO_THEO_VALUE and any other values of kind 3 are ordered by their machine text.
        return toMachineString().compareTo(o.toMachineString());
    }

    static int kind(RTWValue v) {
        if (v instanceof RTWBooleanValue) return 0;
        if (v instanceof RTWIntegerValue || v instanceof RTWDoubleValue) return 1;
        // NO_THEO_VALUE is an RTWStringValue, but it is sent to kind 3 so it stays out of the
        // alphabetical string ordering.
        if (v instanceof RTWStringValue && !v.isNull()) return 2;
        return 3;
    }

    // The value as a bag of one -------------------------------------------------------------

    default int getNumValues() { return 1; }
    default String dump() { return toString(); }
    default boolean isEmpty() { return false; }
    default boolean isScalar() { return true; }
    default boolean isString() { return this instanceof RTWStringValue; }
    default boolean isInt() { return this instanceof RTWIntegerValue; }
    default boolean isDouble() { return this instanceof RTWDoubleValue; }
    default boolean isBool() { return this instanceof RTWBooleanValue; }
    default Iterable<RTWValue> iter() { return Collections.<RTWValue>singletonList(this); }
    default Iterable<RTWBooleanValue> boolIter() { return SimpleBag.typed(iter(), RTWBooleanValue.class); }
    default Iterable<RTWDoubleValue> doubleIter() { return SimpleBag.typed(iter(), RTWDoubleValue.class); }
    default Iterable<RTWIntegerValue> intIter() { return SimpleBag.typed(iter(), RTWIntegerValue.class); }
    default Iterable<RTWStringValue> stringIter() { return SimpleBag.typed(iter(), RTWStringValue.class); }
    /**
     * For a single value, iter() yields only this value, so intoScalar returns the value itself.
     */
    default RTWValue intoScalar() { return SimpleBag.intoScalar(iter(), this); }
    default String intoString() { RTWValue v = intoScalar(); return v.isNull() ? null : v.asString(); }
    default Integer intoInt() { RTWValue v = intoScalar(); return v.isNull() ? null : v.asInteger(); }
    default Double intoDouble() { RTWValue v = intoScalar(); return v.isNull() ? null : v.asDouble(); }
    default Boolean intoBool() { RTWValue v = intoScalar(); return v.isNull() ? null : v.asBoolean(); }
    default RTWValue needScalar() {
        // The default count is 1, so a plain value always passes this check; NO_THEO_VALUE
        // overrides needScalar to throw instead.
        if (getNumValues() != 1) throw new RuntimeException("Need exactly one value, but have " + dump());
        return iter().iterator().next();
    }
    default boolean needBool() { return needScalar().asBoolean(); }
    default double needDouble() { return needScalar().asDouble(); }
    default int needInt() { return needScalar().asInteger(); }
    default String needString() {
        RTWValue v = needScalar();
        if (!(v instanceof RTWStringValue)) throw new RuntimeException("Need a string, but have " + v);
        return v.asString();
    }
    default boolean contains(RTWValue v) {
        for (RTWValue x : iter()) if (x.equals(v)) return true;
        return false;
    }

    // Machine text form ----------------------------------------------------------------------

    /**
     * Reads the form toMachineString() writes: "quoted \"string\"", 12, 1.5, true, [v, v, ...]
     * and NO_THEO_VALUE.  A bare word that is none of these is taken as a string.
     */
    static RTWValue parse(String s) {
        // pos is a one-element array, so the recursive parse calls can advance one shared cursor.
        int[] pos = new int[] {0};
        RTWValue v = parse(s, pos);
        skipSpace(s, pos);
        // Leftover text is an error: for "12 13", parsing stops after 12 with the cursor at 2,
        // which is short of the length 5.
        if (pos[0] != s.length())
            throw new RuntimeException("Trailing text after value in \"" + s + "\"");
        return v;
    }

    static RTWValue parse(String s, int[] pos) {
        skipSpace(s, pos);
        if (pos[0] >= s.length()) throw new RuntimeException("Missing value in \"" + s + "\"");
        char c = s.charAt(pos[0]);
        if (c == '"') {
            StringBuilder sb = new StringBuilder();
            int i = pos[0] + 1;
            while (true) {
                if (i >= s.length()) throw new RuntimeException("Unterminated string in \"" + s + "\"");
                char d = s.charAt(i++);
                if (d == '"') break;
                if (d == '\\') {
                    // After a backslash, n, t and r become control characters, and any other
                    // character is kept as it is, so \" gives " and \\ gives \.
                    char e = s.charAt(i++);
                    sb.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e);
                } else sb.append(d);
            }
            pos[0] = i;
            return new RTWStringValue(sb.toString());
        }
        if (c == '[') {
            RTWArrayListValue l = new RTWArrayListValue();
            pos[0]++;
            skipSpace(s, pos);
            // Accepts "[]" and "[ ]" as the empty list.
            if (pos[0] < s.length() && s.charAt(pos[0]) == ']') {
                pos[0]++;
                return l;
            }
            while (true) {
                l.add(parse(s, pos));
                skipSpace(s, pos);
                if (pos[0] >= s.length()) throw new RuntimeException("Unterminated list in \"" + s + "\"");
                // After each element, the next non-space character must be a comma or a closing
                // bracket; "[1, 2]" reads 1, then a comma, then 2, then the bracket.
                char d = s.charAt(pos[0]++);
                if (d == ']') return l;
                if (d != ',') throw new RuntimeException("Expected ',' or ']' at " + (pos[0] - 1) + " in \"" + s + "\"");
            }
        }
        int start = pos[0];
        while (pos[0] < s.length() && " \t\n\r,]".indexOf(s.charAt(pos[0])) < 0) pos[0]++;
        String w = s.substring(start, pos[0]);
        if (w.isEmpty()) throw new RuntimeException("Missing value in \"" + s + "\"");
        if (w.equals("true") || w.equals("false")) return new RTWBooleanValue(w.equals("true"));
        if (w.equals("NO_THEO_VALUE")) return NO_THEO_VALUE;
        // Digits that overflow an int become a double: "3000000000" fails Integer.parseInt and
        // becomes 3.0E9.
        if (w.matches("-?\\d+")) {
            try {
                return new RTWIntegerValue(Integer.parseInt(w));
            } catch (NumberFormatException e) {
                return new RTWDoubleValue(Double.parseDouble(w));
            }
        }
        // Accepts forms such as 1.5, 2., .5, 1e3, NaN and Infinity, each with an optional leading
        // minus sign.
        if (w.matches("-?(\\d+\\.?\\d*([eE][-+]?\\d+)?|\\.\\d+([eE][-+]?\\d+)?|NaN|Infinity)"))
            return new RTWDoubleValue(Double.parseDouble(w));
        // Any other bare word becomes a string, so city reads as "city", while a bare true becomes
        // a boolean and a quoted "true" stays a string.
        return new RTWStringValue(w);
    }

    /**
     * Character.isWhitespace covers more characters than the four whitespace characters that end a
     * bare word.
     */
    static void skipSpace(String s, int[] pos) {
        while (pos[0] < s.length() && Character.isWhitespace(s.charAt(pos[0]))) pos[0]++;
    }
}
