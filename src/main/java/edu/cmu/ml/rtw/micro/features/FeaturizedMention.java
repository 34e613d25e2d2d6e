package edu.cmu.ml.rtw.micro.features;

import edu.cmu.ml.rtw.micro.core.Sentence;
import edu.cmu.ml.rtw.micro.core.Span;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;

/**
 * One category mention (one arg) or relation mention (two args) with its features. label holds
 * the comma-joined KB labels, ending in NONE for a negative. feats are the feature strings,
 * featInds their indices in the feature domain once indexed (either may be null), and sent may
 * be null once the features are indexed. Equality is identity, so a HashSet of mentions picks
 * out exact list entries.
 */
public class FeaturizedMention implements Writable {
    String inst;
    String[] feats;
    int[] featInds;
    String label;
    boolean isRel;
    List<Span> args = new ArrayList<Span>();
    Sentence sent;

    public FeaturizedMention() {
    }

    public FeaturizedMention(String inst, String label, boolean isRel, List<Span> args, Sentence sent, String[] feats) {
        this.inst = inst;
        this.label = label;
        this.isRel = isRel;
        this.args = args;
        this.sent = sent;
        this.feats = feats;
    }

    public String inst() { return inst; }
    public String[] feats() { return feats; }
    public void feats_$eq(String[] f) { feats = f; }
    public int[] featInds() { return featInds; }
    public void featInds_$eq(int[] f) { featInds = f; }
    public String label() { return label; }
    public void label_$eq(String l) { label = l; }
    public boolean isRel() { return isRel; }
    @SuppressWarnings("rawtypes")
    public List args() { return args; }
    public Sentence sent() { return sent; }
    public void sent_$eq(Sentence s) { sent = s; }

    public FeaturizedMention copy() {
        FeaturizedMention c = new FeaturizedMention(inst, label, isRel, new ArrayList<Span>(args), sent,
                feats == null ? null : feats.clone());
        c.featInds = featInds == null ? null : featInds.clone();
        return c;
    }

    /** "label TAB inst TAB sentence words" for listing beliefs. */
    public String debugString() {
        return label + "\t" + inst + "\t" + (sent == null ? "" : sent.toShortString());
    }

    @Override
    public String toString() {
        return inst + "\t" + label;
    }

    public void write(DataOutput out) throws IOException {
        Text.writeString(out, inst);
        Text.writeString(out, label);
        out.writeBoolean(isRel);
        out.writeInt(args.size());
        for (Span s : args) {
            Text.writeString(out, s.docID);
            out.writeInt(s.sentID);
            s.write(out);
        }
        out.writeBoolean(sent != null);
        if (sent != null) sent.write(out);
        out.writeInt(feats == null ? -1 : feats.length);
        if (feats != null) for (String f : feats) Text.writeString(out, f);
        out.writeInt(featInds == null ? -1 : featInds.length);
        if (featInds != null) for (int i : featInds) out.writeInt(i);
    }

    public void readFields(DataInput in) throws IOException {
        inst = Text.readString(in);
        label = Text.readString(in);
        isRel = in.readBoolean();
        int n = in.readInt();
        args = new ArrayList<Span>(n);
        for (int i = 0; i < n; i++) {
            Span s = new Span();
            s.docID = Text.readString(in);
            s.sentID = in.readInt();
            s.readFields(in);
            args.add(s);
        }
        sent = null;
        if (in.readBoolean()) {
            sent = new Sentence();
            sent.readFields(in);
        }
        n = in.readInt();
        feats = n < 0 ? null : new String[n];
        for (int i = 0; i < n; i++) feats[i] = Text.readString(in);
        n = in.readInt();
        featInds = n < 0 ? null : new int[n];
        for (int i = 0; i < n; i++) featInds[i] = in.readInt();
    }
}
