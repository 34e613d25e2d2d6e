/*
 * Holds a series of dates, each paired with a sparse map from instance string to score. The list
 * stays in date order because every new date goes through Lookup, which inserts before the first
 * later date. Gradient methods return a new series. Smoothing and NormByMax build a fresh list and
 * swap it into _ts, while NormalizeAcrossTime and Prune edit the maps in place. AddUniformPrior
 * and the vocabulary getters depend on CalculateInstanceVocabulary having run first.
 */
package edu.cmu.ml.rtw.time.infer;

import edu.cmu.ml.rtw.time.utils.MessagePrinter;

import gnu.trove.TDoubleArrayList;
import gnu.trove.TObjectDoubleHashMap;
import gnu.trove.TObjectDoubleIterator;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;

/** This object represents a time series: a date-ordered list of sparse
 * instance-to-score maps.
 */
public class TimeSeries {
	/**
	 * Added to each remembered previous score, so a previous score of exactly 0 still gives a
	 * nonzero denominator in the gradient ratio.
	 */
	private static double kEpsilon = 0.0001;
	// Values at or below this threshold are treated as noise.
	private static double scoreThresh = 0.01;
	// Entry in a map of date to count (sparse).
	private ArrayList<SimpleEntry<Date,TObjectDoubleHashMap>> _ts;
	/**
	 * Null until CalculateInstanceVocabulary runs; AddUniformPrior and the vocabulary getters read
	 * it.
	 */
	private HashSet<String> _instanceVocab = null;
	
	public TimeSeries() {
		_ts = new ArrayList<SimpleEntry<Date,TObjectDoubleHashMap>>();
	}
	
	public int GetLength() {
		return _ts.size();
	}
	
	/**
	 * The bounds check is an assert, so without -ea a bad index fails in ArrayList.get instead.
	 */
	public Date GetDateAtIndex(int idx) {
		assert(idx >= 0 && idx < GetLength());
		return _ts.get(idx).getKey();
	}
	
	public TObjectDoubleHashMap GetMeasurementsAtIndex(int idx) {
		assert(idx >= 0 && idx < GetLength());
		return _ts.get(idx).getValue();
	}
	
	/**
	 * Builds a new series where each score becomes wVal*score + wGrad*relative change from that
	 * instance's last seen score. Example: a last score of 0.5 is remembered as 0.5001; a current
	 * 0.6 gives (0.6001-0.5001)/0.5001 ≈ 0.19996, so with wVal 1 and wGrad 0.5 the new score is
	 * about 0.69998. The first occurrence of an instance gets gradient 0. Dates whose map is empty
	 * are not copied, since Lookup runs only per entry.
	 */
	public TimeSeries UpdateScoresWithGradient(double wVal, double wGrad) {
		TObjectDoubleHashMap prevVals = new TObjectDoubleHashMap();
		TimeSeries updatedScores = new TimeSeries();
		for(int di = 0; di < GetLength(); di++) {
			Date currDate = GetDateAtIndex(di);
			TObjectDoubleIterator iter = GetMeasurementsAtIndex(di).iterator();
			while(iter.hasNext()) {
				iter.advance();
				String inst = (String)iter.key();
				double currScore = iter.value();
				// With a single summand the local average is just the current score.
				double scoreSum = currScore;
				int sumCnt = 1;
				double localAvgScore = 1.0 * scoreSum / sumCnt;
				// Calculate gradient based on previous value.
				double prevVal = prevVals.containsKey(inst) ? prevVals.get(inst) : 0.0;
				double gradientVal = 0.0;
				// when ignoring, epsilon will be updated to the ignored value,
				// so that when it goes over the threshold, the gradient will be
				// calculated relative to the ignored values.
				// gradient stays 0 if previous val is not defined or current val is below threshold.
				if (prevVal != 0.0 && localAvgScore > scoreThresh)
					gradientVal = 1.0 * (localAvgScore + kEpsilon - prevVal) / prevVal;
				// Stored even when the score is at or below the threshold, and kept across dates
				// where the instance is absent, so the next gradient compares against the last
				// date the instance appeared.
				prevVals.put(inst, localAvgScore + kEpsilon);
				// Add the weighted gradient to the weighted existing score.
				double newScore = wVal*currScore + wGrad*gradientVal;
				TObjectDoubleHashMap m = updatedScores.Lookup(currDate, true);
				m.put(inst, newScore);
			}
		}
		return updatedScores;
	}
	
	/**
	 * Computes the same gradient as UpdateScoresWithGradient but stores it raw; here Lookup runs
	 * before the entry loop, so every date, even one with an empty map, appears in the result.
	 */
	public TimeSeries GetGradient() {
		TObjectDoubleHashMap prevVals = new TObjectDoubleHashMap();
		TimeSeries updatedScores = new TimeSeries();
		for(int di = 0; di < GetLength(); di++) {
			Date currDate = GetDateAtIndex(di);
			TObjectDoubleHashMap m = updatedScores.Lookup(currDate, true);
			TObjectDoubleIterator iter = GetMeasurementsAtIndex(di).iterator();
			while(iter.hasNext()) {
				iter.advance();
				String inst = (String)iter.key();
				double currScore = iter.value();
				double scoreSum = currScore;
				int sumCnt = 1;
				double localAvgScore = 1.0 * scoreSum / sumCnt;
				// Calculate gradient based on previous value.
				double prevVal = prevVals.containsKey(inst) ? prevVals.get(inst) : 0.0;
				double gradientVal = 0.0;
				// when ignoring, epsilon will be updated to the ignored value,
				// so that when it goes over the threshold, the gradient will be
				// calculated relative to the ignored values.
				// gradient stays 0 if previous val is not defined or current val is below threshold.
				if (prevVal != 0.0 && localAvgScore > scoreThresh)
					gradientVal = 1.0 * (localAvgScore + kEpsilon - prevVal) / prevVal;
				prevVals.put(inst, localAvgScore + kEpsilon);
				// Store the gradient.
				m.put(inst, gradientVal);
			}
		}
		return updatedScores;
	}
	
	/**
	 * Replaces each score with the mean of itself and its values at up to order-1 earlier dates,
	 * reading only the unsmoothed series. Dates where the instance is absent are skipped, not
	 * counted as zero: order 3 with 0.2, absent, 0.8 gives (0.8+0.2)/2 = 0.5 at the third date. An
	 * order of 1 or less keeps scores unchanged, and dates with empty maps are dropped.
	 */
	public void ApplySMASmoothing(int order) {
		ArrayList<SimpleEntry<Date,TObjectDoubleHashMap>> smoothTS = new ArrayList<SimpleEntry<Date,TObjectDoubleHashMap>>();
		for(int di = 0; di < GetLength(); di++) {
			Date currDate = GetDateAtIndex(di);
			TObjectDoubleIterator iter = GetMeasurementsAtIndex(di).iterator();
			while(iter.hasNext()) {
				iter.advance();
				String inst = (String)iter.key();
				double currScore = iter.value();
				// Average the score with the values of up to order-1 previous time steps.
				double scoreSum = currScore;
				int sumCnt = 1;
				for(int pi = di-1; (di - pi) < order && pi >= 0; pi--) {
					if (GetMeasurementsAtIndex(pi).containsKey(inst)) {
						scoreSum += GetMeasurementsAtIndex(pi).get(inst);
						sumCnt++;
					}
				}
				double smoothVal = 1.0*scoreSum / sumCnt;
				TObjectDoubleHashMap m = Lookup(smoothTS, currDate, true);
				m.put(inst, smoothVal);
			}
		}
		_ts.clear();
		_ts = smoothTS;
	}
	
	/**
	 * Divides every score by that instance's sum over all dates, so values 2 and 6 become 0.25 and
	 * 0.75; an instance whose sum is 0 is left unchanged.
	 */
	public void NormalizeAcrossTime() {
		// Calculate total score per inst across all time.
		TObjectDoubleHashMap totalScore = new TObjectDoubleHashMap();
		for(int di = 0; di < GetLength(); di++) {
			Date currDate = GetDateAtIndex(di);
			TObjectDoubleIterator iter = GetMeasurementsAtIndex(di).iterator();
			while(iter.hasNext()) {
				iter.advance();
				totalScore.adjustOrPutValue(iter.key(), iter.value(), iter.value());
			}
		}
		// Normalize by total score per inst.
		for(int di = 0; di < GetLength(); di++) {
			Date currDate = GetDateAtIndex(di);
			TObjectDoubleHashMap m = GetMeasurementsAtIndex(di);
			TObjectDoubleIterator iter = m.iterator();
			while(iter.hasNext()) {
				iter.advance();
				double currVal = iter.value();
				if (totalScore.get(iter.key()) != 0.0)
					m.put(iter.key(), currVal / totalScore.get(iter.key()));
			}
		}
	}
	
	/**
	 * Keys stay in the map with value 0.0 rather than being removed, so later containsKey checks
	 * still see them and AddUniformPrior will not fill them.
	 */
	public void Prune() {
		// Zero out values at or below the threshold.
		for(int di = 0; di < GetLength(); di++) {
			Date currDate = GetDateAtIndex(di);
			TObjectDoubleHashMap m = GetMeasurementsAtIndex(di);
			TObjectDoubleIterator iter = m.iterator();
			while(iter.hasNext()) {
				iter.advance();
				double currVal = iter.value();
				if (currVal <= scoreThresh)
					m.put(iter.key(), 0.0);
			}
		}
	}

	/**
	 * Computes a three-point moving mean over the previous, current and next date. At the first or
	 * last date the current score stands in for the missing neighbour, and an instance absent from
	 * a neighbour contributes 0. Example: absent, 0.6, 0.3 gives 0.9/3 = 0.3. A zero sum leaves
	 * the instance out of the new map, though every date is kept.
	 */
	public void ApplyMeanSmoothing(int order) {
		ArrayList<SimpleEntry<Date,TObjectDoubleHashMap>> smoothTS = new ArrayList<SimpleEntry<Date,TObjectDoubleHashMap>>();
		for(int di = 0; di < GetLength(); di++) {
			Date currDate = GetDateAtIndex(di);
			TObjectDoubleHashMap m = Lookup(smoothTS, currDate, true);
			TObjectDoubleIterator iter = GetMeasurementsAtIndex(di).iterator();
			while(iter.hasNext()) {
				iter.advance();
				String inst = (String)iter.key();
				double currScore = iter.value();
				// Get a list of 3 values.
				TDoubleArrayList winVals = new TDoubleArrayList();
				if (di == 0)
					winVals.add(currScore);
				else
					if (GetMeasurementsAtIndex(di-1).containsKey(inst))
						winVals.add(GetMeasurementsAtIndex(di-1).get(inst));
					else
						winVals.add(0.0);
				winVals.add(currScore);
				if (di == GetLength()-1)
					winVals.add(currScore);
				else
					if (GetMeasurementsAtIndex(di+1).containsKey(inst))
						winVals.add(GetMeasurementsAtIndex(di+1).get(inst));
					else
						winVals.add(0.0);
				// Add them and divide by 3.
				double sum = 0.0;
				// winVals always holds exactly three values, so dividing by its size divides by 3.
				for(int wvi = 0; wvi < winVals.size(); wvi++)
					sum += winVals.get(wvi);
				if(sum != 0.0)
					m.put(inst, 1.0*sum/winVals.size());
			}
		}
		_ts.clear();
		_ts = smoothTS;
	}

	/**
	 * Computes a three-point median over the same window as ApplyMeanSmoothing. A single spike is
	 * removed: 0.1, 0.9, 0.2 sorts to 0.1, 0.2, 0.9 and gives 0.2. An instance absent at both
	 * neighbours gets median 0 and is dropped from the new map, though every date is kept.
	 */
	public void ApplyMedianFilter() {
		ArrayList<SimpleEntry<Date,TObjectDoubleHashMap>> smoothTS = new ArrayList<SimpleEntry<Date,TObjectDoubleHashMap>>();
		for(int di = 0; di < GetLength(); di++) {
			Date currDate = GetDateAtIndex(di);
			TObjectDoubleHashMap m = Lookup(smoothTS, currDate, true);
			TObjectDoubleIterator iter = GetMeasurementsAtIndex(di).iterator();
			while(iter.hasNext()) {
				iter.advance();
				String inst = (String)iter.key();
				double currScore = iter.value();
				// Get a list of 3 values.
				TDoubleArrayList winVals = new TDoubleArrayList();
				if (di == 0)
					winVals.add(currScore);
				else
					if (GetMeasurementsAtIndex(di-1).containsKey(inst))
						winVals.add(GetMeasurementsAtIndex(di-1).get(inst));
					else
						winVals.add(0.0);
				winVals.add(currScore);
				if (di == GetLength()-1)
					winVals.add(currScore);
				else
					if (GetMeasurementsAtIndex(di+1).containsKey(inst))
						winVals.add(GetMeasurementsAtIndex(di+1).get(inst));
					else
						winVals.add(0.0);
				// Get median.
				winVals.sort();
				// For three values ceil(2/2.0) = 1, which picks the middle element.
				double medVal = winVals.get((int) Math.ceil((winVals.size()-1) / 2.0));
				if(medVal != 0.0)
					m.put(inst, medVal);
				MessagePrinter.Print("MEDIAN: " + m.get(inst) + " FROM: " + winVals.toString());
			}
		}
		MessagePrinter.Print("APPLY_MEAN_FILTER: " + _ts.size() + " " + smoothTS.size());
		_ts.clear();
		_ts = smoothTS;
	}

	/**
	 * Scales each date's scores by that date's largest score, so 0.2 and 0.5 become 0.4 and 1.0.
	 * maxVal starts at 0, so a date with no positive score is copied unchanged; dates with empty
	 * maps are dropped.
	 */
	public void NormByMax() {
		ArrayList<SimpleEntry<Date,TObjectDoubleHashMap>> smoothTS = new ArrayList<SimpleEntry<Date,TObjectDoubleHashMap>>();
		for(int di = 0; di < GetLength(); di++) {
			Date currDate = GetDateAtIndex(di);
			double maxVal = 0.0;
			TObjectDoubleIterator iter = GetMeasurementsAtIndex(di).iterator();
			while(iter.hasNext()) {
				iter.advance();
				maxVal = iter.value() > maxVal? iter.value() : maxVal;
			}
			iter = GetMeasurementsAtIndex(di).iterator();
			while(iter.hasNext()) {
				iter.advance();
				String inst = (String)iter.key();
				double currScore = iter.value();
				TObjectDoubleHashMap m = Lookup(smoothTS, currDate, true);
				m.put(inst, maxVal > 0.0 ? 1.0*currScore/maxVal : currScore);
			}
		}
		_ts.clear();
		_ts = smoothTS;
	}

	/**
	 * Returns the map for date d from the live series, or null when the date is absent and
	 * addIfNotPresent is false.
	 */
	public TObjectDoubleHashMap Lookup(Date d, boolean addIfNotPresent) {
		return Lookup(_ts, d, addIfNotPresent);
	}
	
	/**
	 * Scans linearly, assuming localTs is sorted by date. It stops at an equal date, or, when
	 * adding, at the first later date and inserts a new empty map there, appending when no later
	 * date exists, which keeps the list sorted as it grows.
	 */
	private TObjectDoubleHashMap Lookup(
			ArrayList<SimpleEntry<Date,TObjectDoubleHashMap>> localTs,
			Date d, boolean addIfNotPresent) {
		TObjectDoubleHashMap m = null;
		int addIdx = -1;
		boolean isFound = false;
		boolean foundInsertPoint = false;
		for(int i = 0; i < localTs.size(); i++) {
			// compareTo is used for equality, so dates match only when they are equal to the
			// millisecond.
			if(localTs.get(i).getKey().compareTo(d) == 0) {
				m = localTs.get(i).getValue();
				isFound = true;
				break;
			} else if (addIfNotPresent &&
				localTs.get(i).getKey().after(d)) {
				addIdx = i;
				MessagePrinter.Print("ADDING " + d.toLocaleString() + " after " + localTs.get(i).getKey().toLocaleString());
				foundInsertPoint = true;
				break;
			}
		}		
		if(addIfNotPresent && !isFound) {
			if (addIdx != -1)
				localTs.add(addIdx, new SimpleEntry<Date,TObjectDoubleHashMap>(d, new TObjectDoubleHashMap()));
			else {
				localTs.add(new SimpleEntry<Date,TObjectDoubleHashMap>(d, new TObjectDoubleHashMap()));
				addIdx = localTs.size()-1;
			}
			// In either branch addIdx now points at the newly inserted entry.
			m = localTs.get(addIdx).getValue();
		}
		return m;
	}
	
	/**
	 * Adds one Variable to activeVars for the date and instance of each strictly positive score;
	 * the set is changed in place and also returned. The log prints the year as getYear()+1900
	 * because Date counts years from 1900.
	 */
	public HashSet<Variable> GetPositiveCoefficientAsVariables(HashSet<Variable> activeVars, String id) {
		for(int di = 0; di < GetLength(); di++) {
			Date currDate = GetDateAtIndex(di);
			TObjectDoubleIterator iter = GetMeasurementsAtIndex(di).iterator();
			while(iter.hasNext()) {
				iter.advance();
				double currScore = iter.value();
				if(currScore > 0.0) {
					String inst = (String)iter.key();
					Variable var = new Variable(MosekILPTask._kxVarPrefix, currDate, inst);
					activeVars.add(var);
					MessagePrinter.Print("ACTIVE_VAR\t" + id + "\t" + "N/A" + "\t" +
							var.GetVarName() + "\t" + (1900+currDate.getYear()) + "\t" + currScore);
				}
			}
		}
		return activeVars;
	}

	/**
	 * Gives every vocabulary instance missing from a date the score 1.0. It throws
	 * NullPointerException if CalculateInstanceVocabulary has not run, and instances added to the
	 * series after that call are not covered.
	 */
	public void AddUniformPrior() {
		for(int di = 0; di < GetLength(); di++) {
			TObjectDoubleHashMap m = GetMeasurementsAtIndex(di);
			Iterator<String> iter = _instanceVocab.iterator();
			while(iter.hasNext()) {
				String inst = iter.next();
				if (!m.containsKey(inst))
					m.put(inst, 1.0);
			}
		}
	}

	/**
	 * Collects every key present at call time; later changes to the series do not update it.
	 */
	public void CalculateInstanceVocabulary() {
		_instanceVocab = new HashSet<String>();
		for(int ti = 0; ti < GetLength(); ti++) {
			Date currDate = GetDateAtIndex(ti);
			TObjectDoubleIterator iter = GetMeasurementsAtIndex(ti).iterator();
			while(iter.hasNext()) {
				iter.advance();
				_instanceVocab.add(((String)iter.key()));
			}
		}		
	}
	
	public int GetInstanceVocabularySize() {
		// This is checked only with assertions enabled; otherwise a null vocabulary throws
		// NullPointerException.
		assert(_instanceVocab != null);
		return _instanceVocab.size();
	}

	public Iterator<String> GetInstanceVocabularyIterator() {
		assert(_instanceVocab != null);
		return _instanceVocab.iterator();
	}

}
