/*
 * Turns two aligned time series, raw scores and their gradients, into text instances for a MALLET
 * classifier and hands them out one at a time through the Iterator interface. Each constructor
 * fills strInstances up front. For every time index and every measured name it builds a line
 * holding the date, a tab, the name, a tab, and then the label and feature pairs. The label is +1
 * or -1 from the given time spans, or -1 when no spans are given. The builders the constructors
 * call first find each name's peak index, so the distance to the peak is known for every line.
 * next() then splits a stored line on its tabs into an instance name (date and name) and instance
 * data (label and features).
 */
package edu.cmu.ml.rtw.time.infer.classify;

import cc.mallet.types.Instance;

import edu.cmu.ml.rtw.time.infer.TimeSeries;
import edu.cmu.ml.rtw.time.cots.infer.TimeSpan;
import edu.cmu.ml.rtw.time.utils.MessagePrinter;

import gnu.trove.TObjectDoubleHashMap;
import gnu.trove.TObjectDoubleIterator;

import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public class InstanceIterator implements Iterator<Instance> {
	/**
	 * Built in full by a constructor before any call to next(). Each entry holds exactly two tabs,
	 * one inside the date-plus-name id and one before the label, so names from the series must
	 * contain no tab.
	 */
	ArrayList<String> strInstances;
	/**
	 * Position of the next entry to return; it reads -1 only while a constructor is still running
	 * and is set to 0 once the list is built.
	 */
	int index = -1;
	boolean hasNextUsed = false;

	public InstanceIterator(HashMap<String, TimeSpan> timeSpans, TimeSeries raw, TimeSeries grad) {
		// Both series are walked by the same index ti, so they must have the same length; this
		// check runs only when Java assertions are enabled.
		assert (raw.GetLength() == grad.GetLength());
		PrepareLabeledInstances2(timeSpans, raw, grad);
		index = 0;
	}
	
	public InstanceIterator(TimeSeries raw, TimeSeries grad) {
		assert (raw.GetLength() == grad.GetLength());
		PrepareUnlabeledInstances2(raw, grad);
		index = 0;
	}

	//------------------------------ implementations
	
	/**
	 * Format: <date>\t<name>\t<label> fea1:val1 fea2:val2 ...
	 */
	private void PrepareLabeledInstances(HashMap<String, TimeSpan> timeSpans, 
			TimeSeries raw, TimeSeries grad) {
		
		strInstances = new ArrayList<String>();
		for (int ti = 0; ti < raw.GetLength(); ++ti) {
			Date d = raw.GetDateAtIndex(ti);
			for (TObjectDoubleIterator iter = 
				raw.GetMeasurementsAtIndex(ti).iterator(); iter.hasNext(); ) {
				iter.advance();
				if (timeSpans.containsKey(iter.key())) {
					// This is a labeled instance.
					TimeSpan trs = timeSpans.get(iter.key());
					// A date is positive when it equals either end of the span or lies strictly
					// between them, so the span is inclusive on both ends.
					String label = "-1";
					if ((trs.startDate.compareTo(d) == 0)
							|| (trs.endDate.compareTo(d) == 0) 
							|| ((trs.startDate.before(d)) && (trs.endDate.after(d)))) {
						label = "+1";
					}
					// Date.toString() yields the pattern EEE MMM dd HH:mm:ss zzz yyyy, which is
					// the pattern METrainer parses back out of the instance name.
					String id = d.toString() + "\t" + iter.key();
					String strInst = GetInstanceString(id, label, iter.value(), grad.GetMeasurementsAtIndex(ti).get(iter.key()));
					strInstances.add(strInst);
					// Positive lines are stored twice here, so each +1 instance appears two times
					// in the list.
					if (label.equals("+1")) {
						strInstances.add(strInst);
					}
					MessagePrinter.Print("LAB_INST " + strInst);
				}
			}
		}
		MessagePrinter.Print("Total labeled instances: " + strInstances.size());
	}

	/**
	 * Format: <date>\t<name>\t<label> fea1:val1 fea2:val2 ...
	 */
	private void PrepareLabeledInstances2(HashMap<String, TimeSpan> timeSpans, 
			TimeSeries raw, TimeSeries grad) {
		
		strInstances = new ArrayList<String>();

		// These maps record, per name, the index of its largest raw value and that value. Ties go
		// to the later index, so for raw values 3, 5, 5, 2 at indices 0 to 3 the peak index ends
		// at 2.
		TObjectDoubleHashMap inst2PeakIdx = new TObjectDoubleHashMap();
		TObjectDoubleHashMap inst2PeakVal = new TObjectDoubleHashMap();
		for (int ti = 0; ti < raw.GetLength(); ++ti) {
			Date d = raw.GetDateAtIndex(ti);
			for (TObjectDoubleIterator iter = 
				raw.GetMeasurementsAtIndex(ti).iterator(); iter.hasNext(); ) {
				iter.advance();
				if (!inst2PeakIdx.containsKey(iter.key())) {
					inst2PeakIdx.put(iter.key(), ti);
					inst2PeakVal.put(iter.key(), iter.value());
				} else {
					if (iter.value() > inst2PeakVal.get(iter.key())) {
						inst2PeakIdx.put(iter.key(), ti);
						inst2PeakVal.put(iter.key(), iter.value());
					} else if (iter.value() == inst2PeakVal.get(iter.key())) {
						// Since ti only grows, this holds for every repeat of the current maximum,
						// which moves the peak to the latest index that reaches it.
						if (inst2PeakIdx.get(iter.key()) < ti) {
							inst2PeakIdx.put(iter.key(), ti);
							inst2PeakVal.put(iter.key(), iter.value());
						}
					}
				}
			}
		} // for each date
		for (Object inst : inst2PeakIdx.keys()) {
			// Indices are stored as doubles in the Trove map, so they are cast back to int for the
			// date lookup.
			int idx = (int)(inst2PeakIdx.get(inst));
			MessagePrinter.Print("PEAK:\t" + inst + "\t" + raw.GetDateAtIndex(idx).toString() + 
					"\t" + inst2PeakVal.get(inst));
		}
		
		for (int ti = 0; ti < raw.GetLength(); ++ti) {
			Date d = raw.GetDateAtIndex(ti);
			for (TObjectDoubleIterator iter = 
				raw.GetMeasurementsAtIndex(ti).iterator(); iter.hasNext(); ) {
				iter.advance();
				if (timeSpans.containsKey(iter.key())) {
					// This is a labeled instance.
					TimeSpan trs = timeSpans.get(iter.key());
					// The span is inclusive on both ends. For example, a span from the 3rd to the
					// 5th marks the 3rd, 4th and 5th as +1 and every other date of that name as
					// -1.
					String label = "-1";
					if ((trs.startDate.compareTo(d) == 0)
							|| (trs.endDate.compareTo(d) == 0) 
							|| ((trs.startDate.before(d)) && (trs.endDate.after(d)))) {
						label = "+1";
					}
					String id = d.toString() + "\t" + iter.key();
					String strInst = GetInstanceString2(id, label, iter.value(), 
							grad.GetMeasurementsAtIndex(ti).get(iter.key()),
							inst2PeakIdx.get(iter.key()) - ti);
					strInstances.add(strInst);
					// Each +1 line ends up stored five times in all (the add above plus four
					// here), while each -1 line is stored once.
					if (label.equals("+1")) {
						strInstances.add(strInst);
						strInstances.add(strInst);
						strInstances.add(strInst);
						strInstances.add(strInst);
					}
					MessagePrinter.Print("LAB_INST " + strInst);
				}
			}
		}
		MessagePrinter.Print("Total labeled instances: " + strInstances.size());
	}
	
	/**
	 * Uses the same line layout as the labeled builder, but every name at every index gets a line
	 * labelled -1 and no peak search is done.
	 */
	private void PrepareUnlabeledInstances(TimeSeries raw, TimeSeries grad) {
		strInstances = new ArrayList<String>();
		for (int ti = 0; ti < raw.GetLength(); ++ti) {
			Date d = raw.GetDateAtIndex(ti);
			for (TObjectDoubleIterator iter = 
				raw.GetMeasurementsAtIndex(ti).iterator(); iter.hasNext(); ) {
				iter.advance();
				String id = d.toString() + "\t" + iter.key();
				// The gradient is looked up by the same name at the same index. A name absent from
				// the gradient map gives Trove's default of 0, which leaves out the grad_score
				// feature.
				double gradVal = grad.GetMeasurementsAtIndex(ti).get(iter.key());
				String strInst = GetInstanceString(id, "-1", iter.value(), gradVal);
				strInstances.add(strInst);
			}
		}
		MessagePrinter.Print("Total unlabeled instances: " + strInstances.size());
	}
	
	/**
	 * Unlabeled counterpart of the peak-aware builder. It repeats the same peak search, then emits
	 * one -1 line per name per index, so the lines have the same layout as in training.
	 */
	private void PrepareUnlabeledInstances2(TimeSeries raw, TimeSeries grad) {
		strInstances = new ArrayList<String>();

		TObjectDoubleHashMap inst2PeakIdx = new TObjectDoubleHashMap();
		TObjectDoubleHashMap inst2PeakVal = new TObjectDoubleHashMap();
		for (int ti = 0; ti < raw.GetLength(); ++ti) {
			Date d = raw.GetDateAtIndex(ti);
			for (TObjectDoubleIterator iter = 
				raw.GetMeasurementsAtIndex(ti).iterator(); iter.hasNext(); ) {
				iter.advance();
				if (!inst2PeakIdx.containsKey(iter.key())) {
					inst2PeakIdx.put(iter.key(), ti);
					inst2PeakVal.put(iter.key(), iter.value());
				} else {
					if (iter.value() > inst2PeakVal.get(iter.key())) {
						inst2PeakIdx.put(iter.key(), ti);
						inst2PeakVal.put(iter.key(), iter.value());
					} else if (iter.value() == inst2PeakVal.get(iter.key())) {
						if (inst2PeakIdx.get(iter.key()) < ti) {
							inst2PeakIdx.put(iter.key(), ti);
							inst2PeakVal.put(iter.key(), iter.value());
						}
					}
				}
			}
		} // for each date
		for (Object inst : inst2PeakIdx.keys()) {
			int idx = (int)(inst2PeakIdx.get(inst));
			MessagePrinter.Print("PEAK:\t" + inst + "\t" + raw.GetDateAtIndex(idx).toString() + 
					"\t" + inst2PeakVal.get(inst));
		}

		for (int ti = 0; ti < raw.GetLength(); ++ti) {
			Date d = raw.GetDateAtIndex(ti);
			for (TObjectDoubleIterator iter = 
				raw.GetMeasurementsAtIndex(ti).iterator(); iter.hasNext(); ) {
				iter.advance();
				String id = d.toString() + "\t" + iter.key();
				double gradVal = grad.GetMeasurementsAtIndex(ti).get(iter.key());
				String strInst = GetInstanceString2(id, "-1", iter.value(), gradVal, 
						inst2PeakIdx.get(iter.key()) - ti);
				strInstances.add(strInst);
			}
		}
		MessagePrinter.Print("Total unlabeled instances: " + strInstances.size());
	}


	/**
	 * The returned line holds the id, the label and the raw score, plus the gradient score only
	 * when the gradient is nonzero. For example, id "d\tx", label +1, raw 2.0 and gradient 0 give
	 * "d\tx\t+1 raw_score:2.0".
	 */
	private String GetInstanceString2(String id, String label, double rawScore, double gradVal, double distanceToPeak) {
		String gradType = "flat_grad";
		if (Math.abs(gradVal) > 0.01) {
			gradType = (gradVal > 0 ? "pos_slope" : "neg_slope");
		}
		boolean isPeakAhead = distanceToPeak > 0;		
		String peakAheadFeat = isPeakAhead ? "peak_ahead_true" : "peak_ahead_false";
		String distanceToPeakFeat = peakAheadFeat + "_" + 
				(Math.abs(distanceToPeak) < 10 ? "CLOSE" : "FAR");

		return id + "\t" + label 
				+ " raw_score:" + rawScore
				+ (gradVal != 0 ? (" grad_score:" + gradVal) : "");
	}
	
	/**
	 * Adds one of three indicator features, flat_grad:1, pos_slope:1 or neg_slope:1, chosen by the
	 * sign of the gradient. For example, a gradient of -0.3 gives "neg_slope:1 grad_score:-0.3".
	 */
	private String GetInstanceString(String id, String label, double rawScore, double gradVal) {
		String gradType = "flat_grad:1";
		if (gradVal != 0) {
			gradType = (gradVal > 0 ? "pos_slope:1" : "neg_slope:1");
		}
		return id + "\t" + label 
				+ " raw_score:" + rawScore 
				+ " " + gradType
				+ (gradVal != 0 ? (" grad_score:" + gradVal) : "");
	}


	//================= Iterator methods ==================
	public Instance next() {
		URI uri = null;
		// Splitting on tabs gives the date, the name, and the label with its features. Calling
		// past the end makes get throw IndexOutOfBoundsException, since no bounds check is made
		// here.
		String[] fields = strInstances.get(index++).split("\t");
		// The third field becomes the instance data for the pipe to parse. The name keeps the date
		// and name joined by a tab so callers can split them apart again.
		return new Instance(fields[2], null, fields[0] + "\t" + fields[1], null);
	}

	public boolean hasNext() {
		return index < strInstances.size();
	}
	

	public void remove() {
		// Entries cannot be removed; every call fails with IllegalStateException.
		throw new IllegalStateException("This Iterator<Instance> does not support remove().");
	}
}
