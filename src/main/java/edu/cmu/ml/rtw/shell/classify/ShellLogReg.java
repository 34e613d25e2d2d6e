package edu.cmu.ml.rtw.shell.classify;

import cc.mallet.types.Alphabet;
import cc.mallet.types.FeatureVector;
import cc.mallet.types.Instance;
import cc.mallet.types.InstanceList;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Logistic regression with L1 and L2 penalties, trained by stochastic gradient descent.  Scoring,
 * summaries and the model file format are those of {@link ShellLogRegADAGRAD}; only the training
 * rule differs.
 */
public class ShellLogReg extends ShellLogRegADAGRAD {

	protected double l1wt = 0.0;
	protected double l2wt = 0.0;
	protected double rate = 0.1;
	protected int numIters = 50;

	/** Dense weights. */
	public ShellLogReg(Alphabet alphabet) {
		this(alphabet, false);
	}

	public ShellLogReg(Alphabet alphabet, boolean isSparse) {
		super(alphabet, isSparse);
		// CMC3 keeps, summarizes and scores an untrained model (too few positives): all-zero weights
		if (isSparse) setsTheta(new HashMap<Integer, Double>()); else setdTheta(new double[alphabet.size()]);
	}

	public void setL1wt(double l1wt) {
		this.l1wt = l1wt;
	}

	public void setL2wt(double l2wt) {
		this.l2wt = l2wt;
	}

	public void train(InstanceList ilist) {
		log.info(predicate + " : (iters:" + numIters + ",l1wt:" + l1wt + ",l2wt:" + l2wt + ",rate:" + rate + ")");
		if (!isSparse() && getdTheta().length < alphabet.size()) setdTheta(Arrays.copyOf(getdTheta(), alphabet.size()));
		double[] d = getdTheta();
		Map<Integer, Double> s = getsTheta();
		int n = Math.max(1, ilist.size());
		for (int itr = 1; itr <= numIters; itr++) {
			double step = rate / Math.sqrt(itr);
			for (Instance instance : ilist) {
				double w = ilist.getInstanceWeight(instance);
				double g = w * ((Double) instance.getTarget() - classify(instance));
				setBias(getBias() + step * g);
				FeatureVector fv = (FeatureVector) instance.getData();
				for (int i = 0; i < fv.numLocations(); i++) {
					int j = fv.indexAtLocation(i);
					double old = isSparse() ? (s.containsKey(j) ? s.get(j) : 0.0) : d[j];
					double upd = old + step * (g * fv.valueAtLocation(i) - (l2wt * old + l1wt * Math.signum(old)) / n);
					if (isSparse()) s.put(j, upd); else d[j] = upd;
				}
			}
		}
	}
}
