// Stand-in for edu.cmu.lemurproject.WritableWarcRecord (no registry serves it): a Hadoop
// Writable holding one WarcRecord.
package edu.cmu.lemurproject;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Writable;

public class WritableWarcRecord implements Writable {
    private WarcRecord record = new WarcRecord();

    public WarcRecord getRecord() {
        return record;
    }

    public void setRecord(WarcRecord record) {
        this.record = record;
    }

    public void write(DataOutput out) throws IOException {
        record.write(out);
    }

    public void readFields(DataInput in) throws IOException {
        record = WarcRecord.readNextWarcRecord(in);
    }

    public String toString() {
        return String.valueOf(record);
    }
}
