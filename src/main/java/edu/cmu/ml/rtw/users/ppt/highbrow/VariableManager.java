package edu.cmu.ml.rtw.users.ppt.highbrow;

import edu.cmu.ml.rtw.time.cots.infer.Alphabet;

/** 
 * Maintains mapping between variables and their numeric indices 
 **/
public class VariableManager {

	/**
	 * Same separator that Variable uses to build and split names.
	 */
	public static final String _kVarSep = "-##-";

	private Alphabet variableAlpha = new Alphabet();
	
	/** 
	 * Add a new variable
	 * @return Integer describing the new variable..
	 */
	public int AddVariable(String canonicalName) {
		// New names belong before StopVariableGrowth. This check runs only when assertions are
		// enabled.
		assert !variableAlpha.IsLocked();
		return variableAlpha.GetIndex(canonicalName, true);
	}

	/**
	 * Get the number for the variable described by the given (canonical name) string ...
	 * @return Integer describing the variable
	 */
	public int GetIdx(String canonicalName) {
		// Same alphabet as AddVariable, but passes false instead of true.
		return variableAlpha.GetIndex(canonicalName, false);
	}
	
	/**
	 * Check if a variable is present in this manager ...
	 **/
	public boolean IsPresent(String canonicalName) {
		return variableAlpha.IsPresent(canonicalName);
	}
	
	/**
	 * Get back the variable's string for the numeric label 'varNum'
	 * @return String describing the varaible...
	 */
	public String GetVariableString(int varNum) {
		// The index check runs only when assertions are enabled.
		assert variableAlpha.IsPresent(varNum);
		return variableAlpha.GetKey(varNum);
	}
	
	/** Stop growth in the alphabet manager ...**/ 
	public void StopVariableGrowth() {
		variableAlpha.StopGrowth();
	}
	
	/** Not supported; always throws. **/
	public int GetVariableCount() {
		throw new RuntimeException("NEEDS FIX:  revision 4984");
	}

}
