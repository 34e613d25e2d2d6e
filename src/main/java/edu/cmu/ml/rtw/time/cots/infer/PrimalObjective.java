package edu.cmu.ml.rtw.time.cots.infer;

import gnu.trove.TDoubleArrayList;
import gnu.trove.TIntArrayList;

/**
 * Objective of the primal problem as parallel lists of variable indices and coefficients
 */
public class PrimalObjective {
	public TIntArrayList _varIndices=null;
	public TDoubleArrayList _varCoeffs=null;
	
	/**
	 * Copies the given indices and coefficients; a null coefficient list
	 * gives every variable a coefficient of 0
	 */
	public PrimalObjective(TIntArrayList varIndices, TDoubleArrayList varCoeffs){
		// varIndices must be non-null. Lengths are checked only when coefficients are given.
		assert ((varCoeffs==null) || (varIndices.size()==varCoeffs.size()));
		_varIndices = new TIntArrayList();
		_varCoeffs = new TDoubleArrayList();
		for(int i=0;i<varIndices.size();i++){
			_varIndices.add(varIndices.get(i));
			_varCoeffs.add(varCoeffs==null?0.0:varCoeffs.get(i));
		}
	}
	
	/**
	 * Returns the internal lists, so changes to them alter this objective.
	 */
	public TIntArrayList GetPrimalObjectiveVariableIndices(){
		return _varIndices;
	}
	
	public TDoubleArrayList GetPrimalObjectiveVariableCoefficients(){
		return _varCoeffs;
	}
	
	/**
	 * Linear search. Unknown indices give 0.0. If Add repeated an index, the first coefficient
	 * wins.
	 */
	public double GetCoefficient(int idx){
		double retVal = 0.0;
		if(_varIndices.contains(idx))
			return _varCoeffs.get(_varIndices.indexOf(idx));
		
		return retVal;
	}
	
	public void Add(int varIndex, double varCoeff){
		assert ((_varIndices!=null) && (_varCoeffs!=null));
		assert (_varIndices.size()==_varCoeffs.size());
		_varIndices.add(varIndex);
		_varCoeffs.add(varCoeff);
	}
}
