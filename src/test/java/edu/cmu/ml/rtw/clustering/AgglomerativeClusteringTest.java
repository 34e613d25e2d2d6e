/*
 * Checks AgglomerativeClustering over averaged pairwise string similarities, first with no
 * canopies and then with a CanopySet built from MALLET feature vectors under cosine distance.
 * items() reduces the resulting clusters to their item sets, so the assertions ignore cluster
 * identity and order. set() builds the expected sets.
 */
package edu.cmu.ml.rtw.clustering;

import static org.junit.Assert.*;

import cc.mallet.types.Alphabet;
import cc.mallet.types.FeatureVector;
import cc.mallet.types.Instance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class AgglomerativeClusteringTest
{
    /**
     * Relies on Set equality, so two clusters with the same items would collapse into one entry.
     */
    static Set<Set<String>> items(Set<Cluster> clusters)
    {
        Set<Set<String>> s = new HashSet<Set<String>>();
        for (Cluster c : clusters)
            s.add(c.getItems());
        return s;
    }

    @SafeVarargs
    static <T> Set<T> set(T... items)
    {
        return new HashSet<T>(Arrays.asList(items));
    }

    /** The most similar pairs merge first, and merging stops below the threshold. */
    @Test
    public void mergesWhileTheBestPairReachesTheThreshold()
    {
        // Pairs never set, such as a-c, count as 0, which gives the 0.46 below.
        PairwiseStringSimilarity sim = new PairwiseStringSimilarity();
        sim.setSimilarity("a", "b", 0.95);
        sim.setSimilarity("c", "d", 0.9);
        sim.setSimilarity("b", "c", 0.92);
        // With threshold 0.9, a-b merges at 0.95 first. {a,b}-c then averages (0 + 0.92) / 2 =
        // 0.46, so c-d merges at exactly 0.9, which shows the threshold is inclusive. Finally
        // {a,b}-{c,d} averages 0.92 / 4 = 0.23 and merging stops.
        AgglomerativeClustering clustering = new AgglomerativeClustering(set("a", "b", "c", "d"),
                new AveragingClusteringSimilarity(sim), (CanopySet) null, 0.9);
        clustering.doAgglomerativeClustering();
        // b-c (0.92) is taken after a-b, but then {a,b} and c average only 0.46
        assertEquals(set(set("a", "b"), set("c", "d")), items(clustering.getClusters()));
    }

    /** With canopies, only clusters whose items share a canopy are compared. */
    @Test
    public void mergesOnlyWithinCanopies()
    {
        // Feature indices 0, 1, 2 map to new, york, boston. new_york carries 0 and 1, york carries
        // 1, and boston carries 2.
        Alphabet alphabet = new Alphabet(new Object[] {"CONTAINS=new", "CONTAINS=york", "CONTAINS=boston"});
        List<Instance> instances = new ArrayList<Instance>();
        instances.add(new Instance(new FeatureVector(alphabet, new int[] {0, 1}, new double[] {1, 1}), null, "new_york", null));
        instances.add(new Instance(new FeatureVector(alphabet, new int[] {1}, new double[] {1}), null, "york", null));
        instances.add(new Instance(new FeatureVector(alphabet, new int[] {2}, new double[] {1}), null, "boston", null));
        // cosine distance: (1,1,0) and (0,1,0) are 1 - 1/sqrt(2) apart
        assertEquals(1 - 1 / Math.sqrt(2), new CosineDistanceMetric().getDistance(
                (FeatureVector) instances.get(0).getData(), (FeatureVector) instances.get(1).getData()), 1e-9);
        // new_york and york are about 0.29 apart, while boston shares no feature with either
        // (distance 1). That is why boston ends up with no adjacent items.
        CanopySet canopies = new CanopySet(instances, 10, new CosineDistanceMetric(), 0.5, 0.2);
        assertEquals(set("york"), canopies.getAdjacentItems("new_york"));
        assertTrue(canopies.getAdjacentItems("boston").isEmpty());

        PairwiseStringSimilarity sim = new PairwiseStringSimilarity();
        // This 1.0 is above the threshold, yet new_york and boston stay apart because they share
        // no canopy.
        sim.setSimilarity("new_york", "boston", 1.0);
        sim.setSimilarity("new_york", "york", 0.95);
        AgglomerativeClustering clustering = new AgglomerativeClustering(canopies.getItems(),
                new AveragingClusteringSimilarity(sim), canopies, 0.9);
        clustering.doAgglomerativeClustering();
        assertEquals(set(set("new_york", "york"), set("boston")), items(clustering.getClusters()));
        assertEquals(1, canopies.getClusteringInstancesString(100).size());
    }
}
