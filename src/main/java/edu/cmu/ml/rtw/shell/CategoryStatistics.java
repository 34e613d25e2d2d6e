/*
 * Holds per-category counters and precision/recall figures with a list of Prediction objects.
 * Everything starts at zero or empty, and the class has no methods.
 */
package edu.cmu.ml.rtw.shell;

import java.util.ArrayList;
import java.util.List;

class CategoryStatistics {
	List<Prediction>tpreds;
	int cpos;
	int cneg;
	int cgpos;
	int cgneg;
	float precision;
	float recall;
	float grecall;
	
	public CategoryStatistics(){
		this.tpreds = new ArrayList<Prediction>();
		this.cpos = 0;
		this.cneg = 0;
		this.cgpos = 0;
		this.cgneg = 0;
		this.precision = (float) 0;
		this.recall = (float) 0;
		this.grecall = (float) 0;
	}

}
