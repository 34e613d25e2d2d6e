package edu.cmu.ml.rtw.users.mwgreave.repstudy;

import cc.mallet.types.Alphabet;
import cc.mallet.types.Label;
import cc.mallet.types.LabelAlphabet;
import cc.mallet.types.LabelVector;
import cc.mallet.types.Labeling;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashSet;

/**
 * A labeling that marks a set of label indices as present with weight 1 and all others with 0.
 * Rank and best-label queries throw, because no label stands above another.
 */
public class MultiLabel implements Labeling {
	public static final double presentWeight = 1;
	public static final double notPresentWeight = 0;

	protected HashSet<Integer> presentLabels;
	protected int[] lblIndices;
	protected int numLbls;
	protected LabelAlphabet lblDict;

	private static final long serialVersionUID = 1L;

	// For serialization
	private static final int CURRENT_SERIAL_VERSION = 0;

	/**
	 * The no-argument constructor is not supported.
	 */
	protected MultiLabel() {
		throw new IllegalStateException("MultiLabel objects can only be created by " + "their Alphabet.");
	}

	/**
	 * Creates a MultiLabel for the given set of label indices.
	 * 
	 * @param labels
	 *          Collection of labels this instance of MultiLabel represents.
	 */
	@SuppressWarnings("unchecked")
	public MultiLabel(Object labels, LabelAlphabet dict, int index) {
		// labels must be a HashSet of Integer indices. The set is stored, not copied, so later
		// changes to it alter value() but not lblIndices or numLbls.
		presentLabels = (HashSet<Integer>) labels; // collection equivalent of Label.entry
		numLbls = presentLabels.size();
		lblDict = dict;
		lblIndices = new int[numLbls];

		// lblIndices follows the set's iteration order, so locations are in no fixed label order.
		int li = 0;
		for (Integer label : presentLabels) {
			lblIndices[li++] = label;
		}
	}

	/**
	 * Every location in range holds a present label and yields 1. A location at or past numLbls
	 * maps to -1 and yields 0, and a negative location throws.
	 */
	public double valueAtLocation(int loc) {
		return (presentLabels.contains(indexAtLocation(loc))) ? presentWeight : notPresentWeight;
	}

	public int indexAtLocation(int loc) {
		return (loc < numLbls) ? lblIndices[loc] : -1;
	}

	public int numLocations() {
		return numLbls;
	}

	public LabelAlphabet getLabelAlphabet() {
		return lblDict;
	}

	public Alphabet getAlphabet() {
		return lblDict;
	}

	public Alphabet[] getAlphabets() {
		return new Alphabet[] { lblDict };
	}

	public Label getBestLabel() {
		throw new IllegalStateException("MultiLabel does not implement getBestLabel().");
	}

	/**
	 * Illegal Operation: there is no best index for these dense labelings.
	 */
	public int getIndex() {
		throw new IllegalStateException("MultiLabel objects have multiple indices: " + "getIndex() not implemented.");
	}

	/**
	 * Illegal Operation: there is no best index for these dense labelings.
	 */
	public int getBestIndex() {
		throw new IllegalStateException("MultiLabel does not implement getBestIndex().");
	}

	public Object getEntry() {
		return presentLabels;
	}

	@Override
	public String toString() {
		return presentLabels.toString();
	}

	/**
	 * There is no "best" score that makes sense here: always returns 1.
	 */
	public double getBestValue() {
		return 1d;
	}

	/**
	 * Illegal Operation: there is no single rank to return for this dense (and arguably rankless
	 * Labeling).
	 */
	public int getRank(Label label) {
		throw new IllegalStateException("MultiLabel does not implement getRank(Label).");
	}

	/**
	 * Illegal Operation: there is no single rank to return for this dense (and arguably rankless
	 * Labeling).
	 */
	public int getRank(int labelIndex) {
		throw new IllegalStateException("MultiLabel does not implement getRank(int).");
	}

	/**
	 * Illegal Operation: these multi-label's have no rank.
	 */
	public Label getLabelAtRank(int rank) {
		throw new IllegalStateException("MultiLabel does not implement getLabelAtRank(int).");
	}

	/**
	 * Illegal Operation: these multi-label's have no rank.
	 */
	public double getValueAtRank(int rank) {
		throw new IllegalStateException("MultiLabel does not implement getValueAtRank(int).");
	}

	/**
	 * Every Label is equally weighted in this "Labeling": either it's present or not. We save the
	 * Label percentage as "presentWeight".
	 */
	public double value(Label label) {
		return value(label.getIndex());
	}

	public double value(int labelIndex) {
		return (presentLabels.contains(Integer.valueOf(labelIndex))) ? presentWeight : notPresentWeight;
	}

	/**
	 * Illegal Operation: these multi-label's have no Labels at any rank.
	 */
	public Label labelAtLocation(int loc) {
		throw new IllegalStateException("MultiLabel does not implement labelAtLocation(int).");
	}

	/**
	 * Illegal Operation: a complete LabelVector is not supported.
	 */
	public LabelVector toLabelVector() {
		throw new IllegalStateException("MultiLabel does not implement toLabelVector().");
	}

	/**
	 * Per {@link Labeling#addTo(double[])}: Adds in the weights of the labels contained in this object
	 */
	public void addTo(double[] weights) {
		// weights must be long enough to hold the largest present index. Example: present {0, 2}
		// adds 1 to weights[0] and 1 to weights[2].
		for (int i = 0; i < numLbls; i++)
			weights[lblIndices[i]] += presentWeight;
	}

	/**
	 * Per {@link Labeling#addTo(double[], double)}: Adds in the weights of the labels contained in
	 * this object times the given scale.
	 */
	public void addTo(double[] weights, double scale) {
		for (int i = 0; i < numLbls; i++)
			weights[lblIndices[i]] += presentWeight * scale;
	}

	/**
	 * This MultiLabel equals another only if it has the exact same HashSet<Integer> of labels that are
	 * present.
	 */
	@Override
	public boolean equals(Object l) {
		// Comparing with null or with any other type throws instead of returning false.
		if (l == null || !(l instanceof MultiLabel))
			throw new IllegalArgumentException("equals: Argument is not a MultiLabel.");
		return this.presentLabels.equals(((MultiLabel) l).presentLabels);
	}

	@Override
	public int hashCode() {
		return presentLabels.hashCode();
	}

	/**
	 * Java serialization of a MultiLabel always fails, even though the class declares a serial
	 * version.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		throw new IllegalStateException("MultiLabel does not implement " + "writeObject(ObjectOutputStream).");
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		throw new IllegalStateException("MultiLabel does not implement " + "readObject(ObjectInputStream).");
	}

	public int compareTo(Object o) {
		throw new IllegalStateException("MultiLabel objects cannot be compared.");
	}
}
