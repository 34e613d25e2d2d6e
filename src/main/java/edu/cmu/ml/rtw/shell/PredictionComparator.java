package edu.cmu.ml.rtw.shell;

import java.util.Comparator;

/*
* A specialized comparator for sorting Predictions by their probabilities, highest first.
*/
class PredictionComparator implements Comparator<Prediction>{
	/**
	 * Equal probabilities return 0, so a stable sort such as Collections.sort keeps tied
	 * predictions in their incoming order.
	 */
	public int compare(Prediction p1, Prediction p2){
		if(p1.getProbability()==p2.getProbability())
			return 0;
		if(p1.getProbability()>p2.getProbability())
			return -1;
		else
			return 1;		
	}
}
