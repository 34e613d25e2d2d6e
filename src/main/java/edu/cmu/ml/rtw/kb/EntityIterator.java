package edu.cmu.ml.rtw.kb;

import edu.cmu.ml.rtw.util.SimpleIterator;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Walks from an entity through one slot (generalizations or specializations) transitively,
 * breadth first, each entity once, yielding those of the requested kind.  The walk goes on
 * through entities of other kinds.
 */
public class EntityIterator extends SimpleIterator<RTWValue> implements Iterator<RTWValue> {
    public static final int ALL = 0;
    public static final int CATEGORIES = 1;
    public static final int RELATIONS = 2;

    protected final String slot;
    protected final int kind;
    protected final Deque<RTWValue> todo = new ArrayDeque<RTWValue>();
    protected final Set<RTWValue> seen = new HashSet<RTWValue>();
    protected final RTWValue start;
    protected final boolean includeStart;

    /**
     * @param start where the walk starts
     * @param slot the slot followed
     * @param includeStart if true, start itself is yielded first (if of the requested kind)
     * @param kind ALL, CATEGORIES or RELATIONS
     */
    public EntityIterator(RTWValue start, String slot, boolean includeStart, int kind) {
        this.slot = slot;
        this.kind = kind;
        this.start = start;
        this.includeStart = includeStart;
        todo.add(start);
        seen.add(start);
        primeSimpleIterator();
    }

    protected boolean accept(RTWValue e) {
        if (kind == CATEGORIES) return KbUtility.isCategory(e);
        if (kind == RELATIONS) return KbUtility.isRelation(e);
        return true;
    }

    protected RTWValue getNext() {
        while (!todo.isEmpty()) {
            RTWValue e = todo.poll();
            if (KbManipulation.isEntity(e.asString()))
                for (RTWValue x : KbManipulation.getValue(slot, e).iter())
                    if (seen.add(x)) todo.add(x);
            if ((includeStart || !e.equals(start)) && accept(e)) return e;
        }
        return null;
    }
}
