/*
 * Serializes a mention list as its size followed by each mention's own encoding, and reads it back
 * in the same order.
 */
package edu.cmu.ml.rtw.micro.features;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.hadoop.io.Writable;

/** The featurized mentions of one instance (or one document), as one Hadoop value. */
public class FeaturizedMentionList extends ArrayList<FeaturizedMention> implements Writable {
    private static final long serialVersionUID = 1L;

    public void write(DataOutput out) throws IOException {
        out.writeInt(size());
        for (FeaturizedMention fm : this) {
            fm.write(out);
        }
    }

    public void readFields(DataInput in) throws IOException {
        // Hadoop reuses value objects between records, so old mentions must go before the
        // count-driven reads append new ones.
        clear();
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            FeaturizedMention fm = new FeaturizedMention();
            fm.readFields(in);
            add(fm);
        }
    }
}
