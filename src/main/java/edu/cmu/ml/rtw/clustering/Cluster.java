package edu.cmu.ml.rtw.clustering;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * A set of items (noun phrases) that are taken to name the same thing. Two clusters are equal only
 * if they are the same object, since clusters change as items are added.
 */
public class Cluster {
    private Set<String> items;

    public Cluster(Collection<String> items) {
        this.items = new HashSet<String>(items);
    }

    public Set<String> getItems() {
        return items;
    }

    public int getSize() {
        return items.size();
    }

    public void addItem(String item) {
        items.add(item);
    }

    /** The items this cluster shares with the other one. */
    public Set<String> commonElts(Cluster other) {
        Set<String> common = new HashSet<String>(items);
        common.retainAll(other.items);
        return common;
    }

    /** A new cluster holding the items of both. */
    public Cluster merge(Cluster other) {
        Cluster merged = new Cluster(items);
        merged.items.addAll(other.items);
        return merged;
    }

    public String toString() {
        return items.toString();
    }
}
