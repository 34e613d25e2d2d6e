package edu.cmu.ml.rtw.users.mwgreave.cpl;

import edu.stanford.nlp.util.Scored;

/**
 * Represents a "prediction" of a {@link Eval.EvalTact thing} given the input data (not provided
 * in this code). Consists of a predicted label and the posterior probability of the label being
 * correct given the data.
 * @param <N> the type of label
 */
public class Prediction <N> implements Comparable<Prediction<N>>, Scored{

	public N predLbl;
	public double posterior;

	public Prediction(N predictedLabel, double posteriorProbability) {
		this.predLbl = predictedLabel;
		this.posterior = posteriorProbability;
	}

	/**
	 * Negated so that sorting puts the highest posterior first.
	 */
	public int compareTo(Prediction<N> p) {
		return -Double.compare(this.posterior, p.posterior);
	}

	@SuppressWarnings("unchecked")
	public boolean equals(Object o) { //WARNING UNSAFE CAST
		return this.predLbl.equals(((Prediction<N>)o).predLbl);
	}

	public String toString() {
		return "(" + predLbl.toString() + "=" + posterior + ")";
	}

	public int hashCode() {
		return predLbl.hashCode();
	}

	public double score() {
		return posterior;
	}

}
