/*
 * Maps variable name strings to integer indices through an Alphabet and reads names back by index.
 * Keys are either a caller-given canonical name or a year and instance joined by "-##-". Both add
 * methods assert that the alphabet is not locked, so adding must come before StopVariableGrowth.
 */
package edu.cmu.ml.rtw.time.infer;

import edu.cmu.ml.rtw.time.cots.infer.Alphabet;

public class VariableManager {
	public static final String _kVarSep = "-##-";
	private Alphabet variableAlpha = new Alphabet();
	
	private int AddVariable(int year, String inst) {
		assert(!variableAlpha.IsLocked());
		return variableAlpha.GetIndex(year + _kVarSep + inst, true);
	}
	
	public int AddVariable(String canonicalName) {
		assert(!variableAlpha.IsLocked());
		return variableAlpha.GetIndex(canonicalName, true);
	}
	
	public int GetIdx(String canonicalName) {
		return variableAlpha.GetIndex(canonicalName, false);
	}
	
	public boolean IsPresent(String canonicalName) {
		return variableAlpha.IsPresent(canonicalName);
	}
	
	public String GetVariableString(int varNum) {
		assert(variableAlpha.IsPresent(varNum));
		return variableAlpha.GetKey(varNum);
	}
	
	public void StopVariableGrowth() {
		variableAlpha.StopGrowth();
	}
}
