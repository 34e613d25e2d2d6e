/*
 * Holds a variable as a prefix, a date and an instance, and builds or parses names that join them
 * with VariableManager._kVarSep. Names are built with Date.toString but parsed with the given
 * SimpleDateFormat.
 */
package edu.cmu.ml.rtw.time.cots.infer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Variable {
	public String prefix;
	public Date date;
	public String instance;
	
	public Variable(SimpleDateFormat df, String varString){
		ParseFromString(df, varString);
	}
	
	public Variable(String prfx, Date d, String inst){
		prefix = prfx;
		date = d;
		instance = inst;
	}
	
	public static String GetVarName(String prefix, Date d, String inst){
		return prefix+VariableManager._kVarSep+d.toString()+VariableManager._kVarSep+inst;
	}
	
	public static String GetVarName(String prefix, String inst){
		return prefix+VariableManager._kVarSep+inst;
	}
	
	public String GetVarName(){
		return GetVarName(prefix, date, instance);
	}
	
	/**
	 * A name must have exactly three parts. The date part is parsed with df, and a parse error
	 * ends the process.
	 */
	private void ParseFromString(SimpleDateFormat df,String varString){
		String[] fields = varString.split(VariableManager._kVarSep);
		assert(fields.length == 3);
		prefix = fields[0];
		instance = fields[2];
		try {
			date = df.parse(fields[1]);
		} catch (ParseException e) {
			e.printStackTrace();
			System.exit(1);
		}	
	}
}
