/*
 * Tests KeyValueRanking, a bounded ranking of key-value pairs in ascending or descending key
 * order. It also tests ChildForgettingDGraphIterator walking a small graph with a shared child,
 * through a functor that supplies parents and children.
 */
package edu.cmu.ml.rtw.util;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class KeyValueRankingTest {
    @Test
    public void keepsTheBestWithinTheLimitInOrder() {
        KeyValueRanking<Double, String> r =
                new KeyValueRanking<Double, String>(3, KeyValueRanking.Ordering.DESCENDING);
        for (String s : new String[] { "0.5:a", "0.9:b", "0.1:c", "0.9:d", "0.7:e" }) {
            String[] kv = s.split(":");
            r.insertItem(Double.valueOf(kv[0]), kv[1]);
        }
        // Worked: with room for 3 in descending order, the tied 0.9 keys keep insertion order, b
        // before d, then e at 0.7. a and c fall off.
        assertEquals(Arrays.asList("b", "d", "e"), r.getValues());
        KeyValueRanking<Double, String> asc =
                new KeyValueRanking<Double, String>(1, KeyValueRanking.Ordering.ASCENDING);
        asc.insertItem(-1.0, "x");
        // Ascending order with room for one keeps the smallest key, -3.0.
        asc.insertItem(-3.0, "y");
        assertEquals("y", asc.getValue(0));
        KeyValueRanking<Double, String> none =
                new KeyValueRanking<Double, String>(0, KeyValueRanking.Ordering.DESCENDING);
        // A limit of 0 keeps nothing at all.
        none.insertItem(1.0, "z");
        assertEquals(0, none.size());
    }

    @Test
    public void graphIteratorReturnsEachNodeOnceRootFirst() {
        // root -> {a, b}; a -> {x, y}; b -> {y, z}; y has two parents
        final Map<String, List<String>> children = new HashMap<String, List<String>>();
        children.put("root", Arrays.asList("a", "b"));
        children.put("a", Arrays.asList("x", "y"));
        children.put("b", Arrays.asList("y", "z"));
        ChildForgettingDGraphIterator.ParentsChildrenFunctor<String> f =
                new ChildForgettingDGraphIterator.ParentsChildrenFunctor<String>() {
                    // getParents scans every child list for the node. getChildren returns null,
                    // not an empty iterator, for a node without children, and getNumChildren
                    // returns -1.
                    public boolean isParentsKnown() { return true; }
                    public Iterator<String> getParents(String n) {
                        List<String> ps = new ArrayList<String>();
                        for (Map.Entry<String, List<String>> e : children.entrySet())
                            if (e.getValue().contains(n)) ps.add(e.getKey());
                        return ps.iterator();
                    }
                    public Iterator<String> getChildren(String n) {
                        return children.containsKey(n) ? children.get(n).iterator() : null;
                    }
                    public int getNumChildren(String n) { return -1; }
                };
        List<String> seen = new ArrayList<String>();
        for (Iterator<String> it = new ChildForgettingDGraphIterator<String>("root", f); it.hasNext(); )
            seen.add(it.next());
        // y is returned once although both a and b list it, and the nodes come out level by level.
        assertEquals(Arrays.asList("root", "a", "b", "x", "y", "z"), seen);
    }
}
