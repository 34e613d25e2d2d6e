/*
 * Keeps the nf largest Features by compareTo in a min-heap: a newcomer replaces the head, the
 * smallest one kept, only if it is strictly greater; getPq returns the live heap.
 */
package edu.cmu.ml.rtw.shell.classify;

import java.util.PriorityQueue;

class TFeatures {
    private PriorityQueue<Feature> pq;

    public TFeatures() {
        pq = new PriorityQueue<Feature>();
    }

    public void add(Feature f, int nf) {
        if(pq.size() < nf) {
            pq.add(f);
        }
        else {
            Feature smallest = pq.peek();
            if(f.compareTo(smallest) > 0) {
                pq.remove();
                pq.add(f);
            }
        }
    }

    public PriorityQueue<Feature> getPq() {
        return pq;
    }


}
