package edu.cmu.ml.rtw.users.ppt.highbrow;

/** Maintains information about the variables used in Mosek-based ILP **/
public class Variable {
	public String prefix; // prefix of this variable
	public String instance; // instance (identity) of this variable
						
	
	public Variable(String varString) {
		ParseFromString(varString);
	}
	
	public Variable(String prfx, String inst) {
		this.prefix = prfx;
		this.instance = inst;
	}
	
	/**
	 * Joins prefix and instance with "-##-", e.g. "A" and "calculus" give "A-##-calculus".
	 */
	public static String GetVarName(String prefix, String inst) {
		return prefix + "-##-" + inst;
	}
	
	public String GetVarName() {
		return GetVarName(this.prefix, this.instance);
	}
	
	private void ParseFromString(String varString) {
		// An instance that itself contains "-##-" splits into more than two fields. The assert
		// checks this only when assertions are enabled.
		String[] fields = varString.split("-##-");
		assert(fields.length == 2);
		
		prefix = fields[0];
		instance = fields[1];
	}

	
	/** Extract the instance string from the given variable string ... **/
	public static String InstanceFromString(String varString) {
		String[] fields = varString.split("-##-");
		assert(fields.length == 2);
		
		return fields[1];
	}
	
	
}
