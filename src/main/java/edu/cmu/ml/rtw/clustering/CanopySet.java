package edu.cmu.ml.rtw.clustering;

import cc.mallet.pipe.FeatureSequence2FeatureVector;
import cc.mallet.pipe.Pipe;
import cc.mallet.pipe.SerialPipes;
import cc.mallet.pipe.TokenSequence2FeatureSequence;
import cc.mallet.types.Alphabet;
import cc.mallet.types.FeatureVector;
import cc.mallet.types.Instance;
import cc.mallet.types.TokenSequence;

import edu.cmu.ml.rtw.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Canopies (overlapping groups of cheaply-found near neighbours) over the noun phrases of a
 * category. Each np is a vector of its words and, optionally, its slot values. A canopy is grown
 * around a center from the nps sharing a feature with it whose distance to it is below t1; nps
 * closer than t2 can no longer become centers. Features held by more than maxFeatureCount nps are
 * too common to make nps neighbours.
 */
public class CanopySet {
    private static Logger log = Logger.getLogger(CanopySet.class);

    private DistanceMetric metric;
    private Map<String, FeatureVector> vectors = new LinkedHashMap<String, FeatureVector>();
    private List<Set<String>> canopies = new ArrayList<Set<String>>();
    private Map<String, Set<String>> adjacentItems = new HashMap<String, Set<String>>();

    public static CanopySet createFromCategoryIterator(CategoryInstanceWrapper instances, boolean useRelations,
            int maxFeatureCount, DistanceMetric metric, double t1, double t2) {
        Alphabet alphabet = new Alphabet();
        List<Pipe> pipes = new ArrayList<Pipe>();
        pipes.add(new TokenFeaturePipe());
        pipes.add(new TokenSequence2FeatureSequence(alphabet));
        pipes.add(new FeatureSequence2FeatureVector());
        if (useRelations) {
            pipes.add(new PropertyPipe(instances.getCategory(), instances.getRelationCache()));
        }
        SerialPipes pipe = new SerialPipes(pipes);

        List<String> nps = new ArrayList<String>(instances.getCategoryInstances());
        Collections.sort(nps);
        List<Instance> list = new ArrayList<Instance>();
        for (String np : nps) {
            list.add(pipe.instanceFrom(new Instance(new TokenSequence(), null, np, null)));
        }
        return new CanopySet(list, maxFeatureCount, metric, t1, t2);
    }

    /** Instances are named by their np and hold its FeatureVector. */
    public CanopySet(List<Instance> instances, int maxFeatureCount, DistanceMetric metric, double t1, double t2) {
        this.metric = metric;
        HashMap<Integer, Integer> featureCounts = new HashMap<Integer, Integer>();
        for (Instance inst : instances) {
            FeatureVector v = (FeatureVector) inst.getData();
            vectors.put((String) inst.getName(), v);
            adjacentItems.put((String) inst.getName(), new HashSet<String>());
            for (int i : v.getIndices()) {
                featureCounts.put(i, featureCounts.containsKey(i) ? featureCounts.get(i) + 1 : 1);
            }
        }
        List<Integer> ignore = new ArrayList<Integer>();
        for (Map.Entry<Integer, Integer> e : featureCounts.entrySet()) {
            if (e.getValue() > maxFeatureCount) {
                ignore.add(e.getKey());
            }
        }
        InvertedIndex index = new InvertedIndex(ignore);
        for (Instance inst : instances) {
            index.addInstance(inst);
        }

        Set<Instance> centerCandidates = new LinkedHashSet<Instance>(instances);
        while (!centerCandidates.isEmpty()) {
            Instance center = centerCandidates.iterator().next();
            centerCandidates.remove(center);
            FeatureVector cv = (FeatureVector) center.getData();
            Set<String> canopy = new HashSet<String>();
            canopy.add((String) center.getName());
            for (Instance other : index.getNearbyInstances(center)) {
                if (other == center) {
                    continue;
                }
                double d = metric.getDistance(cv, (FeatureVector) other.getData());
                if (d < t1) {
                    canopy.add((String) other.getName());
                }
                if (d < t2) {
                    centerCandidates.remove(other);
                }
            }
            canopies.add(canopy);
            for (String item : canopy) {
                adjacentItems.get(item).addAll(canopy);
                adjacentItems.get(item).remove(item);
            }
        }
        log.info(canopies.size() + " canopies over " + vectors.size() + " items, ignoring " + ignore.size()
                + " common features");
    }

    public Set<String> getItems() {
        return vectors.keySet();
    }


    /** The items sharing a canopy with the item (empty for an unknown item). */
    public Set<String> getAdjacentItems(String item) {
        Set<String> adjacent = adjacentItems.get(item);
        return adjacent == null ? Collections.<String>emptySet() : adjacent;
    }

    /**
     * The pairs of items that share a canopy, each pair once (the smaller string first), taking
     * for each item only its maxNeighbors nearest adjacent items.
     */
    public List<Pair<String, String>> getClusteringInstancesString(int maxNeighbors) {
        Set<Pair<String, String>> pairs = new LinkedHashSet<Pair<String, String>>();
        for (String item : vectors.keySet()) {
            List<PQWrapper<String>> neighbors = new ArrayList<PQWrapper<String>>();
            for (String other : adjacentItems.get(item)) {
                neighbors.add(PQWrapper.create(other, metric.getDistance(vectors.get(item), vectors.get(other))));
            }
            Collections.sort(neighbors);
            for (int i = 0; i < neighbors.size() && i < maxNeighbors; i++) {
                String other = neighbors.get(i).getItem();
                pairs.add(item.compareTo(other) < 0 ? new Pair<String, String>(item, other)
                        : new Pair<String, String>(other, item));
            }
        }
        return new ArrayList<Pair<String, String>>(pairs);
    }
}
