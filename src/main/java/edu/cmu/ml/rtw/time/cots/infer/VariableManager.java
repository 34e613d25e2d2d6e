/*
 * Gives each variable name a dense index through an Alphabet and maps indices back to names. Names
 * can be added until StopVariableGrowth locks the alphabet. GetIdx only looks names up and never
 * adds them.
 */
package edu.cmu.ml.rtw.time.cots.infer;

/**
 * Maps variable names to unique indices and back
 *
 */
public class VariableManager {
	/**
	 * Separator between the parts of a variable name; Variable uses it both to build and to split
	 * names.
	 */
	public static final String _kVarSep = "-##-";
	private Alphabet variableAlpha = new Alphabet();
  	
	private int AddVariable(int year, String inst){
		assert(variableAlpha.IsLocked() == false);
		String var = year+_kVarSep+inst;
  		return variableAlpha.GetIndex(var,true);
	}
	
  	public int AddVariable(String canonicalName){
  		assert(variableAlpha.IsLocked() == false);
  		return variableAlpha.GetIndex(canonicalName,true);
  	}
  	
  	public int GetIdx(String canonicalName){
  		return variableAlpha.GetIndex(canonicalName,false);
  	}
  	
  	public boolean IsPresent(String canonicalName){
  		return variableAlpha.IsPresent(canonicalName);
  	}
  	
  	public String GetVariableString(int varNum){
  		assert(variableAlpha.IsPresent(varNum));
  		return variableAlpha.GetKey(varNum);
  	}
  	
  	public void StopVariableGrowth(){
  		variableAlpha.StopGrowth();
  	}
}
