package edu.cmu.ml.rtw.micro.core;

import edu.cmu.ml.rtw.micro.features.FeaturizedMention;

/** The predicted label (value) of a mention, beside its gold label and the prediction's score. */
public class MentionLabel {
    final FeaturizedMention mention;
    final String label;
    final String value;
    final double score;

    public MentionLabel(FeaturizedMention mention, String label, String value, double score) {
        this.mention = mention;
        this.label = label;
        this.value = value;
        this.score = score;
    }

    public Object value() { return value; }
    public String label() { return label; }
    public double score() { return score; }
    public FeaturizedMention mention() { return mention; }
}
