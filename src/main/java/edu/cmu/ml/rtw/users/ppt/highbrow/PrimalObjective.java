/*
 * Holds a linear objective as two parallel lists, where entry i of each gives one term's variable
 * index and coefficient. MosekILPTask keeps one so it can zero the old terms before setting a new
 * objective and can print a variable's cost.
 */
package edu.cmu.ml.rtw.users.ppt.highbrow;

import gnu.trove.TDoubleArrayList;
import gnu.trove.TIntArrayList;

public class PrimalObjective {

	public TIntArrayList _varIndices = null;
	public TDoubleArrayList _varCoeffs = null;
	
	/**
	 * Copies both lists element by element; a null coefficient list gives every index coefficient
	 * 0.0.
	 */
	public PrimalObjective(TIntArrayList varIndices, TDoubleArrayList varCoeffs) {
		assert varCoeffs == null || varIndices.size() == varCoeffs.size();
		
		// copy the content over
		_varIndices = new TIntArrayList();
		_varCoeffs = new TDoubleArrayList();
		
		for(int i=0; i < varIndices.size(); i++) {
			_varIndices.add(varIndices.get(i));
			_varCoeffs.add(varCoeffs == null ? 0.0 : varCoeffs.get(i));
		}
	}
	
	public TIntArrayList GetPrimalObjectiveVariableIndices() {
		return _varIndices;
	}
	
	public TDoubleArrayList GetPrimalObjectiveVariableCoefficients() {
		return _varCoeffs;
	}
	
	/**
	 * Returns the coefficient of the first entry with this index, or 0.0 when the index is not in
	 * the objective.
	 */
	public double GetCoefficient(int idx) {
		
		double retVal = 0.0;
		if(_varIndices.contains(idx))
			return _varCoeffs.get(_varIndices.indexOf(idx));
		
		return retVal;
	}
	public void Add(int varIndex, double varCoeff) {
		assert _varIndices != null && _varCoeffs != null;
		assert _varIndices.size() == _varCoeffs.size();
		
		_varIndices.add(varIndex);
		_varCoeffs.add(varCoeff);
	}
}
