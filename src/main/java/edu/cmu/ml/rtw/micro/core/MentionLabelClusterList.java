/*
 * Flattens labelled mention clusters into a MicroReaderResult. Each mention whose predicted value
 * is not a NONE label becomes a Belief, filed under its argument list for relations or under its
 * first argument for categories. A fresh Document is rebuilt from the mentions' sentences and the
 * first doc id seen.
 */
package edu.cmu.ml.rtw.micro.core;

import edu.cmu.ml.rtw.micro.main.MicroReaderResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The result of labelling one list of mentions. */
public class MentionLabelClusterList extends ArrayList<MentionLabelCluster> {
    private static final long serialVersionUID = 1L;

    public MentionLabelCluster apply(int i) { return get(i); }

    /**
     * Beliefs for every mention whose predicted label is not a NONE label; doc holds the mentions'
     * sentences in order of first appearance.
     */
    @SuppressWarnings("unchecked")
    public MicroReaderResult toMRR() {
        MicroReaderResult mrr = new MicroReaderResult();
        // Used as an ordered set: a sentence shared by several mentions is kept once, at the
        // position where it first appears.
        Map<Sentence, Boolean> sents = new LinkedHashMap<Sentence, Boolean>();
        String docID = null;
        for (MentionLabelCluster c : this) {
            for (MentionLabel ml : c) {
                List<Span> args = ml.mention().args();
                Sentence sent = ml.mention().sent();
                if (sent != null) sents.put(sent, true);
                if (docID == null && args.size() > 0) docID = args.get(0).docID;
                // Checked only after the sentence and doc id are recorded, so NONE-labelled
                // mentions still contribute their sentences and doc id to doc.
                if (ml.value().toString().endsWith("NONE")) continue;
                Belief b = new Belief(ml.value().toString(), args, ml.score(), sent, "");
                if (ml.mention().isRel()) {
                    add(mrr.relationBeliefs, args, b);
                } else {
                    add(mrr.categoryBeliefs, args.get(0), b);
                }
            }
        }
        mrr.doc = new Document();
        mrr.doc.setID(docID);
        mrr.doc.setSentences(new ArrayList<Sentence>(sents.keySet()));
        return mrr;
    }

    /**
     * Appends b to k's list, creating the list on first use.
     */
    static <K> void add(Map<K, List<Belief>> m, K k, Belief b) {
        List<Belief> l = m.get(k);
        if (l == null) m.put(k, l = new ArrayList<Belief>());
        l.add(b);
    }
}
