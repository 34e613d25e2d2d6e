package edu.cmu.ml.rtw.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

import edu.stanford.nlp.util.Scored;

/**
 * Keeps the k best-scoring items inserted; inserting into a full beam drops the worst.
 */
public class Beam<T extends Scored> {
    protected final int k;
    /** Worst item at the head. */
    protected final PriorityQueue<T> items;
    protected final Comparator<T> ascending = new Comparator<T>() {
        public int compare(T a, T b) {
            return Double.compare(a.score(), b.score());
        }
    };

    public Beam(int k) {
        this.k = k;
        this.items = new PriorityQueue<T>(Math.max(1, k + 1), ascending);
    }

    public void insert(T item) {
        if (k <= 0) return;
        items.add(item);
        if (items.size() > k) items.poll();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public int size() {
        return items.size();
    }

    /** Removes and returns the best item; an empty beam has none to remove. */
    public T removeBest() throws IllegalAccessException {
        if (items.isEmpty()) throw new IllegalAccessException("removeBest() on an empty beam");
        T best = null;
        for (T t : items) if (best == null || t.score() > best.score()) best = t;
        if (best != null) items.remove(best);
        return best;
    }

    /** The items, best first; the beam is left as it is. */
    public List<T> sortDescending() {
        List<T> list = new ArrayList<T>(items);
        Collections.sort(list, Collections.reverseOrder(ascending));
        return list;
    }
}
