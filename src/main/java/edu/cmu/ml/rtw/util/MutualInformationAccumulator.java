package edu.cmu.ml.rtw.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Mutual information between "the row has context c" and "the row's key is a positive (not a
 * negative) of label l", over the rows whose key is labeled for l.  The labels of a key come
 * from a KeyTransform.
 */
public class MutualInformationAccumulator {
    protected final KeyTransform transform;
    /** label -> number of positive / negative rows */
    protected final Map<String, int[]> labelTotals = new HashMap<String, int[]>();
    /** label -> context -> {positive rows, negative rows} with the context */
    protected final Map<String, Map<String, int[]>> contextCounts = new HashMap<String, Map<String, int[]>>();

    public MutualInformationAccumulator(KeyTransform transform) {
        this.transform = transform;
    }

    public static MutualInformationAccumulator createFromLabelMaps(Map<String, Set<String>> positives,
            Map<String, Set<String>> negatives) {
        return new MutualInformationAccumulator(new MapKeyTransform(positives, negatives));
    }

    public void processRow(AllPairsReader.Row row) {
        count(row, transform.getPositiveLabels(row.getKey()), 0);
        count(row, transform.getNegativeLabels(row.getKey()), 1);
    }

    protected void count(AllPairsReader.Row row, Set<String> labels, int side) {
        if (labels == null) return;
        for (String label : labels) {
            int[] t = labelTotals.get(label);
            if (t == null) labelTotals.put(label, t = new int[2]);
            t[side]++;
            Map<String, int[]> cc = contextCounts.get(label);
            if (cc == null) contextCounts.put(label, cc = new HashMap<String, int[]>());
            Set<String> seen = new HashSet<String>();
            for (AllPairsReader.Value v : row) {
                if (!seen.add(v.getString())) continue;
                int[] c = cc.get(v.getString());
                if (c == null) cc.put(v.getString(), c = new int[2]);
                c[side]++;
            }
        }
    }

    /** Mutual information (nats) of context and label; 0 if either never varies. */
    public double getMutualInformation(String context, String label) {
        int[] t = labelTotals.get(label);
        if (t == null) return 0;
        int[] c = contextCounts.get(label).get(context);
        if (c == null) c = new int[2];
        double n = t[0] + t[1];
        // joint counts: [has context][positive]
        double[][] joint = { { t[1] - c[1], t[0] - c[0] }, { c[1], c[0] } };
        double mi = 0;
        for (int x = 0; x < 2; x++) {
            for (int y = 0; y < 2; y++) {
                double pxy = joint[x][y] / n;
                if (pxy <= 0) continue;
                double px = (joint[x][0] + joint[x][1]) / n, py = (joint[0][y] + joint[1][y]) / n;
                mi += pxy * Math.log(pxy / (px * py));
            }
        }
        return mi;
    }

    /** The n contexts with the highest mutual information with label (fewer if fewer were seen). */
    public Set<String> getMostInformativeContexts(int n, String label) {
        KeyValueRanking<Double, String> best =
                new KeyValueRanking<Double, String>(n, KeyValueRanking.Ordering.DESCENDING);
        Map<String, int[]> cc = contextCounts.get(label);
        if (cc != null) for (String context : cc.keySet()) best.insertItem(getMutualInformation(context, label), context);
        return new HashSet<String>(best.getValues());
    }
}
