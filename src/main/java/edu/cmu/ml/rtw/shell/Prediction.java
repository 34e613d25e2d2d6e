/*
 * Holds one prediction: a category, an np string, a probability and the FoundIn list it came from.
 * The no-argument constructor sets null, null, 0 and FoundIn.NONE. Every field is read and written
 * only through its getter and setter.
 */
package edu.cmu.ml.rtw.shell;

import edu.cmu.ml.rtw.kb.RTWValue;

class Prediction {  // structure for storing individual predictions.
	private RTWValue category;
	private String np;
	private double probability;
	private FoundIn fin;	//Tracks which set of examples this came from (pos, neg, gpos, gneg)

	public Prediction() {
		setCategory(null);
		setNp(null);
		setProbability(0);
		setFin(FoundIn.NONE);
	}
	
	/**
	 * Stores the arguments as given, with no checks; cat and np may be null.
	 */
	public Prediction(RTWValue cat, String np, double prob, FoundIn fin) {
		setCategory(cat);
		setNp(np);
		setProbability(prob);
		setFin(fin);
	}

	public RTWValue getCategory() {
		return category;
	}

	public void setCategory(RTWValue category) {
		this.category = category;
	}

	public String getNp() {
		return np;
	}

	public void setNp(String np) {
		this.np = np;
	}

	public double getProbability() {
		return probability;
	}

	public void setProbability(double probability) {
		this.probability = probability;
	}

	public FoundIn getFin() {
		return fin;
	}

	public void setFin(FoundIn fin) {
		this.fin = fin;
	}
}
