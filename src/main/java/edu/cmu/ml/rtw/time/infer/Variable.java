/*
 * Names a variable by prefix, date and instance, and converts it to and from a string joined by
 * "-##-". GetVarName writes the date with Date.toString, so parsing back needs a SimpleDateFormat
 * that matches that form. A parse failure prints the stack trace and exits the JVM.
 */
package edu.cmu.ml.rtw.time.infer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Variable {
	public String prefix;
	public Date date;
	public String instance;
	
	public Variable(SimpleDateFormat df, String varString) {
		ParseFromString(df, varString);
	}
	
	public Variable(String prfx, Date d, String inst) {
		prefix = prfx;
		date = d;
		instance = inst;
	}
	
	public static String GetVarName(String prefix, Date d, String inst) {
		return prefix + "-##-" + d.toString() + "-##-" + inst;
	}
	
	public String GetVarName() {
		return GetVarName(prefix, date, instance);
	}
	
	private void ParseFromString(SimpleDateFormat df, String varString) {
		String[] fields = varString.split("-##-");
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
