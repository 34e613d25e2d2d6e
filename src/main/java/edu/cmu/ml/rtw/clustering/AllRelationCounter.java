package edu.cmu.ml.rtw.clustering;

import edu.cmu.ml.rtw.kb.KbUtility;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.util.Pair;

import java.util.HashMap;

/**
 * Counts, for every concept relation, how often its instances join concepts of each pair of
 * categories (the categories named in the concept names). A possible relation instance scores by
 * how typical its pair of argument categories is: (count + smoothing) / (relation total +
 * smoothing).
 */
public class AllRelationCounter {
    private double smoothing;
    private HashMap<RTWValue, RelationCounter> counters = new HashMap<RTWValue, RelationCounter>();
    private HashMap<RTWValue, Double> totals = new HashMap<RTWValue, Double>();

    public AllRelationCounter(double smoothing) {
        this.smoothing = smoothing;
    }

    public void incrementCountFromConcepts(RTWValue relation, RTWValue arg1, RTWValue arg2) {
        RTWValue domain = KbUtility.getCategoryFromConceptName(arg1);
        RTWValue range = KbUtility.getCategoryFromConceptName(arg2);
        if (domain == null || range == null) {
            return;
        }
        if (!counters.containsKey(relation)) {
            counters.put(relation, new RelationCounter(relation));
            totals.put(relation, 0.0);
        }
        counters.get(relation).incrementDomainRangeCount(domain, range, 1);
        totals.put(relation, totals.get(relation) + 1);
    }

    /** The score of relation(arg1, arg2) with the provenance explaining it. */
    public Pair<Double, String> getRelationInstanceScore(RTWValue relation, RTWValue arg1, RTWValue arg2) {
        RTWValue domain = KbUtility.getCategoryFromConceptName(arg1);
        RTWValue range = KbUtility.getCategoryFromConceptName(arg2);
        double count = 0;
        if (domain != null && range != null && counters.containsKey(relation)) {
            count = counters.get(relation).getDomainRangeCount(domain, range);
        }
        double total = totals.containsKey(relation) ? totals.get(relation) : 0;
        double score = (count + smoothing) / (total + smoothing);
        return new Pair<Double, String>(score, relation + "(" + domain + ", " + range + ") seen " + (int) count
                + " of " + (int) total + " times");
    }
}
