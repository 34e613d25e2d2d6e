/*
 * Wraps a non-null Java String as a KB value. It also serves as a CharSequence by delegating to
 * that text. Its machine form is quoted and escaped so that RTWValue.parse can read it back. It
 * equals a String or another RTWStringValue with the same text, and its hash is the text's hash,
 * so both cases agree with String.hashCode.
 */
package edu.cmu.ml.rtw.kb;

import java.io.Serializable;

/**
 * A string value.  It equals another RTWStringValue or a java String with the same text.
 */
public class RTWStringValue implements RTWValue, CharSequence, Serializable {
    protected final String value;

    public RTWStringValue(String value) {
        // Rejecting null here lets every other method use value without a check.
        if (value == null) throw new NullPointerException("RTWStringValue of null");
        this.value = value;
    }

    @Override public String asString() { return value; }

    /**
     * This is bag emptiness, not text length: a zero-length string still counts as one value.
     */
    @Override public boolean isEmpty() { return false; }
    @Override public int length() { return value.length(); }
    @Override public char charAt(int i) { return value.charAt(i); }
    @Override public CharSequence subSequence(int start, int end) { return value.subSequence(start, end); }

    @Override public String toString() { return value; }

    @Override public String toMachineString() {
        StringBuilder sb = new StringBuilder("\"");
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Only quote, backslash, newline, tab and carriage return are escaped; for example,
            // the text a"b becomes "a\"b" with the surrounding quotes.
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c == '\n') sb.append("\\n");
            else if (c == '\t') sb.append("\\t");
            else if (c == '\r') sb.append("\\r");
            else sb.append(c);
        }
        return sb.append('"').toString();
    }

    @Override public boolean equals(Object o) {
        if (o instanceof String) return value.equals(o);
        // The isNull test keeps NO_THEO_VALUE, itself an RTWStringValue, from equaling a string
        // value whose text is "NO_THEO_VALUE".
        return o instanceof RTWStringValue && !((RTWValue) o).isNull() && value.equals(((RTWStringValue) o).value);
    }

    @Override public int hashCode() { return value.hashCode(); }
}
