/*
 * Holds one HazyParseRecord: the constructors and setRecord build a new record, while getRecord
 * returns the held instance itself.
 */
package edu.cmu.ml.rtw.mapred.preprocess;

/**
 * wrapper holding a copy of a HazyParseRecord
 */
public class WritableHazyParseRecord {
	HazyParseRecord record = null;
	
	public WritableHazyParseRecord() {
		record = new HazyParseRecord();
	}
	
	public WritableHazyParseRecord(HazyParseRecord o) {
		record = new HazyParseRecord(o);
	}
	
	
	public HazyParseRecord getRecord() {
		return record;
	}
	
	public void setRecord(HazyParseRecord rec) {
		record = new HazyParseRecord(rec);
	}

}
