/*
 * Turns the locations from RelationPairIterator into (arg1, relation, arg2) triples. For each
 * location, it gathers the promoted and/or candidate values into an insertion-ordered set, so a
 * value that is both promoted and candidate yields one triple. It then hands those values out one
 * per getNext call and moves on to the next location when they run out. getNext returns null once
 * the pairs are used up.
 */
package edu.cmu.ml.rtw.kb;

import edu.cmu.ml.rtw.util.SimpleIterator;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Enumerates the relation instances (arg1, relation, arg2) of a relation, optionally of its
 * descendant relations too, promoted and/or candidate ones, each once.
 */
public class RelationThreesomeIterator extends SimpleIterator<RelationThreesomeIterator.Threesome>
                                       implements Iterator<RelationThreesomeIterator.Threesome> {

    public static class Threesome {
        public final RTWValue arg1;
        public final RTWValue relation;
        public final RTWValue arg2;

        public Threesome(RTWValue arg1, RTWValue relation, RTWValue arg2) {
            this.arg1 = arg1;
            this.relation = relation;
            this.arg2 = arg2;
        }

        public String toString() {
            return "(" + arg1 + " " + relation + " " + arg2 + ")";
        }
    }

    protected final RelationPairIterator pairs;
    protected final boolean doPromoteds;
    protected final boolean doCandidates;
    protected RTWValue arg1;
    protected RTWValue relation;
    protected Iterator<RTWValue> arg2s;

    public RelationThreesomeIterator(RTWValue relation, boolean doPromoteds, boolean doCandidates,
            boolean doDescendents) {
        this.doPromoteds = doPromoteds;
        this.doCandidates = doCandidates;
        // The same flags go to the pair iterator, so it yields only locations holding values of
        // the requested kinds.
        pairs = new RelationPairIterator(relation, doPromoteds, doCandidates, doDescendents);
        primeSimpleIterator();
    }

    protected Threesome getNext() {
        // The loop keeps taking locations until one gives a non-empty value set, so an exhausted
        // or empty set never reaches the return below.
        while (arg2s == null || !arg2s.hasNext()) {
            if (!pairs.hasNext()) return null;
            RTWLocation loc = pairs.next();
            // arg1 and the relation are read from the location itself, so with descendants
            // included, each triple reports its own descendant relation rather than the one passed
            // in.
            arg1 = KbManipulation.gpe(loc.getPrimitiveEntity());
            relation = KbManipulation.gpe(loc.lastAsSlot());
            // Duplicates are removed only within one location; the same arg2 under another arg1 or
            // relation yields a separate triple.
            Set<RTWValue> values = new LinkedHashSet<RTWValue>();
            if (doPromoteds)
                for (RTWValue v : loc.iter()) values.add(v);
            if (doCandidates)
                for (RTWValue v : KbManipulation.getCandidateValues(loc).iter()) values.add(v);
            arg2s = values.iterator();
        }
        return new Threesome(arg1, relation, arg2s.next());
    }
}
