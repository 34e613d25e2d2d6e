package edu.cmu.ml.rtw.shell.classify;

import edu.cmu.ml.rtw.kb.RTWValue;

/**
 * Holds one SelectCallable result: a category and its coefficient, which may be NaN.
 */
class RT {
	double ccorrv;  // correlation coefficient value for a particular feature for a particular category;
	RTWValue category;
	
	public RT() {
		ccorrv = 0.0;
		category = null;
	}
	public RT(RTWValue c) {
		ccorrv = 0.0;
		category = c;		
	}
	public RT(RTWValue c, double ccv) {
		ccorrv = ccv;
		category = c;
	}
}
