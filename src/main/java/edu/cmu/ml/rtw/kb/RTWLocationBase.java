package edu.cmu.ml.rtw.kb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The path part of an RTWLocation.  Position 0 is the entity name; after it a String is a slot
 * name and an RTWValue is an element.  Subclasses say what the values at the location are, and
 * newRTWLocation() keeps derived locations of the subclass.
 */
public abstract class RTWLocationBase implements RTWLocation {
    protected final Object[] list;

    protected abstract RTWLocationBase newRTWLocation(Object[] list);

    public RTWLocationBase(Object... list) {
        if (list.length == 0) throw new RuntimeException("A location needs at least an entity");
        this.list = new Object[list.length];
        for (int i = 0; i < list.length; i++) {
            Object o = list[i];
            if (i == 0 && o instanceof RTWValue && !(o instanceof RTWLocation))
                o = ((RTWValue) o).asString();
            if (o == null || !(o instanceof String || o instanceof RTWValue) || o instanceof RTWLocation)
                throw new RuntimeException("Bad location element " + o + " in " + Arrays.toString(list));
            this.list[i] = o;
        }
    }

    public RTWLocationBase(List<String> list) {
        this(list.toArray(new Object[list.size()]));
    }

    public RTWLocationBase(String[] list) {
        this((Object[]) list);
    }

    public RTWLocation subslot(String slot) {
        return newRTWLocation(append(slot));
    }

    public RTWLocation element(RTWValue value) {
        return newRTWLocation(append(value));
    }

    public RTWLocation parent() {
        if (list.length < 2) throw new RuntimeException("Entity " + this + " has no parent location");
        return newRTWLocation(Arrays.copyOf(list, list.length - 1));
    }

    public String lastAsSlot() {
        Object o = list[list.length - 1];
        if (list.length < 2 || !(o instanceof String))
            throw new RuntimeException("Location " + this + " does not end in a slot");
        return (String) o;
    }

    public String getPrimitiveEntity() {
        return (String) list[0];
    }

    public int size() {
        return list.length;
    }

    protected Object[] append(Object o) {
        Object[] l = Arrays.copyOf(list, list.length + 1);
        l[list.length] = o;
        return l;
    }

    @Override public String toString() {
        return toString(false);
    }

    /**
     * The text form; with lowerNames, entity and slot names in lower case, which is how the KB
     * keys a location (names are not case-sensitive there, element values are).
     */
    public String toString(boolean lowerNames) {
        StringBuilder sb = new StringBuilder();
        for (Object o : list) {
            if (sb.length() > 0) sb.append(' ');
            if (o instanceof RTWValue) {
                sb.append('=').append(((RTWValue) o).toMachineString());
                continue;
            }
            String n = lowerNames ? ((String) o).toLowerCase() : (String) o;
            if (n.matches("[^\\s\"=\\[\\]]+")) sb.append(n);
            else sb.append(new RTWStringValue(n).toMachineString());
        }
        return sb.toString();
    }

    @Override public String toMachineString() {
        return toString();
    }

    /**
     * The path elements of a location text as written by toString().
     */
    public static Object[] parseLocation(String s) {
        List<Object> l = new ArrayList<Object>();
        int[] pos = new int[] {0};
        while (true) {
            RTWValue.skipSpace(s, pos);
            if (pos[0] >= s.length()) break;
            char c = s.charAt(pos[0]);
            if (c == '=') {
                pos[0]++;
                l.add(RTWValue.parse(s, pos));
            } else if (c == '"') {
                l.add(RTWValue.parse(s, pos).asString());
            } else {
                int start = pos[0];
                while (pos[0] < s.length() && !Character.isWhitespace(s.charAt(pos[0]))) pos[0]++;
                l.add(s.substring(start, pos[0]));
            }
        }
        return l.toArray();
    }

    @Override public boolean equals(Object o) {
        return o instanceof RTWLocationBase && Arrays.equals(list, ((RTWLocationBase) o).list);
    }

    @Override public int hashCode() {
        return Arrays.hashCode(list);
    }
}
