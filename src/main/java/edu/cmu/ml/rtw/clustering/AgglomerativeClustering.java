package edu.cmu.ml.rtw.clustering;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.PriorityQueue;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Greedy bottom-up clustering: the most similar pair of adjacent clusters is merged as long as its
 * similarity is at least the threshold. Clusters are adjacent when one of their items shares a
 * canopy with an item of the other; without canopies every pair of clusters is adjacent.
 */
public class AgglomerativeClustering {
    private static Logger log = Logger.getLogger(AgglomerativeClustering.class);

    private ClusteringSimilarityFunction sim;
    private CanopySet canopies;
    private double threshold;

    private Set<Cluster> clusters = new LinkedHashSet<Cluster>();
    private HashMap<String, Cluster> itemClusters = new HashMap<String, Cluster>();

    /** Starts from one cluster per item. */
    public AgglomerativeClustering(Collection<String> items, ClusteringSimilarityFunction sim, CanopySet canopies,
            double threshold) {
        this.sim = sim;
        this.canopies = canopies;
        this.threshold = threshold;
        for (String item : items) {
            addItem(item);
        }
    }

    /** Starts from the given clusters. */
    public AgglomerativeClustering(Set<Cluster> initialClusters, ClusteringSimilarityFunction sim,
            CanopySet canopies, double threshold) {
        this.sim = sim;
        this.canopies = canopies;
        this.threshold = threshold;
        for (Cluster c : initialClusters) {
            addCluster(new Cluster(c.getItems()));
        }
    }

    /** Adds the item as a cluster of its own, unless it is already clustered. */
    public void addItem(String item) {
        if (!itemClusters.containsKey(item)) {
            Set<String> s = new HashSet<String>();
            s.add(item);
            addCluster(new Cluster(s));
        }
    }

    private void addCluster(Cluster c) {
        clusters.add(c);
        for (String item : c.getItems()) {
            itemClusters.put(item, c);
        }
    }

    public Set<Cluster> getClusters() {
        return new HashSet<Cluster>(clusters);
    }

    /** The other current clusters that the cluster may be merged with. */
    public Set<Cluster> getAdjacentClusters(Cluster c) {
        Set<Cluster> adjacent = new HashSet<Cluster>();
        if (canopies == null) {
            adjacent.addAll(clusters);
        } else {
            for (String item : c.getItems()) {
                for (String other : canopies.getAdjacentItems(item)) {
                    Cluster oc = itemClusters.get(other);
                    if (oc != null) {
                        adjacent.add(oc);
                    }
                }
            }
        }
        adjacent.remove(c);
        return adjacent;
    }

    public void doAgglomerativeClustering() {
        // Scores are negated so the queue polls the most similar pair first. Pairs holding a cluster
        // that has since been merged away are skipped when polled.
        PriorityQueue<PQWrapper<Cluster[]>> pq = new PriorityQueue<PQWrapper<Cluster[]>>();
        Set<Cluster> seen = new HashSet<Cluster>();
        for (Cluster c : clusters) {
            seen.add(c);
            for (Cluster other : getAdjacentClusters(c)) {
                if (!seen.contains(other)) {
                    offer(pq, c, other);
                }
            }
        }
        int merges = 0;
        while (!pq.isEmpty()) {
            PQWrapper<Cluster[]> best = pq.poll();
            Cluster c1 = best.getItem()[0];
            Cluster c2 = best.getItem()[1];
            if (!clusters.contains(c1) || !clusters.contains(c2)) {
                continue;
            }
            if (-best.getScore() < threshold) {
                break;
            }
            Cluster merged = c1.merge(c2);
            clusters.remove(c1);
            clusters.remove(c2);
            addCluster(merged);
            merges++;
            log.debug("Merged " + c1 + " and " + c2 + " (" + (-best.getScore()) + ")");
            for (Cluster other : getAdjacentClusters(merged)) {
                offer(pq, merged, other);
            }
        }
        log.info("Agglomerative clustering made " + merges + " merges, leaving " + clusters.size() + " clusters");
    }

    private void offer(PriorityQueue<PQWrapper<Cluster[]>> pq, Cluster c1, Cluster c2) {
        pq.offer(PQWrapper.create(new Cluster[] {c1, c2}, -sim.getSimilarity(c1, c2)));
    }
}
