/*
 * Keeps the five greatest ValueWeightPairs by compareTo in a min-heap, evicting the current
 * smallest only when a strictly greater pair arrives, and prints them comma-separated.
 */
package edu.cmu.ml.rtw.shell.classify;

import java.util.PriorityQueue;

class TopValueWeightPairs {

    PriorityQueue<ValueWeightPair> queue;
    int maxLen = 5;

    public TopValueWeightPairs() {
        queue = new PriorityQueue<ValueWeightPair>(maxLen);
    }

    public void addValueWeightPair(ValueWeightPair pair) {
        if (queue.size() < maxLen) {
            queue.add(pair);
        }
        else {

            ValueWeightPair temp = queue.peek();
            if(pair.compareTo(temp) > 0) {
                queue.remove();
                queue.add(pair);
            }
        }
        
    }

    /**
     * Pairs come out in PriorityQueue iteration order, which is heap order rather than sorted
     * order.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();

        for (ValueWeightPair pair : queue) {
            sb.append(pair.toString());
            sb.append(",");
        }

        // drop the trailing comma, if any
        if (sb.length() > 0)
            sb.deleteCharAt(sb.length() - 1);

        return sb.toString();
    }
}
