package edu.cmu.ml.rtw.clustering;

import java.util.Comparator;

/**
 * Orders clusters by their number of items, smallest first if ascending, else largest first.
 */
public class ClusterSizeComparator implements Comparator<Cluster> {
    private int orderingInt;

    public ClusterSizeComparator(boolean ascending) {
        orderingInt = ascending ? 1 : -1;
    }

    public int compare(Cluster c1, Cluster c2) {
        return orderingInt * (c1.getSize() - c2.getSize());
    }
}
