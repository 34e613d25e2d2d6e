package edu.cmu.ml.rtw.util;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Visits every node of a directed acyclic graph reachable from a root once, the root first,
 * without remembering the leaves it has returned: only nodes that have children are kept.
 * A leaf reached from parent p is returned only if none of its other parents was expanded
 * before p (it was returned from that parent then).  If the functor cannot give parents, all
 * returned nodes are remembered instead.
 */
public class ChildForgettingDGraphIterator<T> implements Iterator<T> {

    /** The graph, seen through its nodes' edges. */
    public interface ParentsChildrenFunctor<T> {
        /** Whether getParents gives all parents of a node. */
        public boolean isParentsKnown();
        public Iterator<T> getParents(T node);
        /** The children of node, or null if it has none. */
        public Iterator<T> getChildren(T node);
        /** Number of children, -1 if not known. */
        public int getNumChildren(T node);
    }

    protected final ParentsChildrenFunctor<T> functor;
    /** Nodes with children, once found: the only nodes remembered. */
    protected final Set<T> internal = new HashSet<T>();
    protected final Set<T> expanded = new HashSet<T>();
    protected final Set<T> returned = new HashSet<T>();
    protected final ArrayDeque<T> toExpand = new ArrayDeque<T>();
    protected T parent = null;
    protected List<T> children = new ArrayList<T>();
    protected int childIdx = 0;
    protected T next;

    public ChildForgettingDGraphIterator(T root, ParentsChildrenFunctor<T> functor) {
        this.functor = functor;
        next = root;
        internal.add(root);
        toExpand.add(root);
        if (!functor.isParentsKnown()) returned.add(root);
    }

    protected T computeNext() {
        while (true) {
            while (childIdx < children.size()) {
                T c = children.get(childIdx++);
                if (c == null || internal.contains(c)) continue;
                if (functor.isParentsKnown()) {
                    if (returnedBefore(c)) continue;
                } else if (!returned.add(c)) {
                    continue;
                }
                if (functor.getChildren(c) != null) {
                    internal.add(c);
                    toExpand.add(c);
                }
                return c;
            }
            if (toExpand.isEmpty()) return null;
            parent = toExpand.poll();
            expanded.add(parent);
            children = new ArrayList<T>();
            Iterator<T> it = functor.getChildren(parent);
            if (it != null) while (it.hasNext()) children.add(it.next());
            childIdx = 0;
        }
    }

    /** True if c has a parent other than the current one that was expanded already. */
    protected boolean returnedBefore(T c) {
        Iterator<T> ps = functor.getParents(c);
        if (ps == null) return false;
        while (ps.hasNext()) {
            T p = ps.next();
            if (!p.equals(parent) && expanded.contains(p)) return true;
        }
        return false;
    }

    public boolean hasNext() {
        return next != null;
    }

    public T next() {
        if (next == null) throw new java.util.NoSuchElementException();
        T n = next;
        next = computeNext();
        return n;
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }
}
