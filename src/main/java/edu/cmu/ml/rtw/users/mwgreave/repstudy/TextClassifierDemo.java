package edu.cmu.ml.rtw.users.mwgreave.repstudy;

import cc.mallet.types.Alphabet;

import com.aliasi.corpus.ObjectHandler;
import com.aliasi.io.LogLevel;
import com.aliasi.io.Reporter;
import com.aliasi.io.Reporters;
import com.aliasi.matrix.SparseDoubleVector;
import com.aliasi.matrix.Vector;
import com.aliasi.stats.AnnealingSchedule;
import com.aliasi.stats.LogisticRegression;
import com.aliasi.stats.RegressionPrior;
import com.aliasi.util.FeatureExtractor;

import edu.cmu.ml.rtw.users.mwgreave.util.WSpace;

import java.io.File;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

/**
 * Small demo that fits a logistic regression on two hand-built sparse vectors and prints the class
 * scores for each.
 */
public class TextClassifierDemo {

	static final File TRAINING_DIR = new File("/Users/researcher/research/rtw/libraries/lingpipe-4.1.0/demos/data/testFourNewsGroups/4news-train");
	static final File TESTING_DIR = new File("/Users/researcher/research/rtw/libraries/lingpipe-4.1.0/demos/data/testFourNewsGroups/4news-test");
	static final String[] CATEGORIES = { "men", "women" };

	@SuppressWarnings("deprecation")
	public static void main(String[] args) throws Exception {
		// When the directory is missing, the demo prints a hint and returns without throwing.
		if (!TRAINING_DIR.isDirectory()) {
			System.out.println("Could not find data directory=" + TRAINING_DIR);
			System.out.println("Have you unpacked 4 newsgroups from $LINGPIPE/demos/data?");
			return;
		}

		// Alphabet indices follow insertion order, so "men" is 0 and "women" is 1.
		final Alphabet labels = new Alphabet(); // labels
		labels.lookupIndex("men");
		labels.lookupIndex("women");
		
		String smithstr = "smith\t_ likes movies -#- 5" + "\t" + "Stuff white people, such as _, like. -#- 1";
		String joycestr = "joyce\t_ loves the BBC -#- 2" + "\t" + "_ can't wait to go home -#- 3" + "\t" + 
			"Stuff white people, such as _, like. -#- 1";

		// The same rule holds for features: indices run from 0 to 3 in the order added, so
		// numFeatures is 4 and the later lookups find existing entries.
		final Alphabet features = new Alphabet();	//features
		features.lookupIndex("_ likes movies");
		features.lookupIndex("Stuff white people, such as _, like.");
		features.lookupIndex("_ loves the BBC");
		features.lookupIndex("_ can't wait to go home");
		
		int[] smithF = { features.lookupIndex("_ likes movies"),
				features.lookupIndex("Stuff white people, such as _, like.") };
		double[] smithD = { 5, 1 };
		int[] joyceF = { features.lookupIndex("_ loves the BBC"), features.lookupIndex("_ can't wait to go home"),
				features.lookupIndex("Stuff white people, such as _, like.") };
		double[] joyceD = { 2, 3, 1 };
		int numFeatures = features.size();
		// SparseDoubleVector is given its keys in ascending order, with the values kept aligned;
		// joyce's keys start as {2, 3, 1}.
		WSpace.sortKeysInAscendingOrder(smithF, smithD);
		WSpace.sortKeysInAscendingOrder(joyceF, joyceD);
		Vector[] training = {
				new SparseDoubleVector(smithF, smithD, numFeatures),
				new SparseDoubleVector(joyceF, joyceD, numFeatures)
		};
		int[] trainingLabels = {
				labels.lookupIndex("men"),
				labels.lookupIndex("women")
		};

		PrintWriter logWriter = new PrintWriter(System.out, true);

		int minFeatureCount = 0;
		boolean addInterceptFeature = true;
		// the vectors carry no intercept feature, so no dimension is exempt from the prior
		boolean noninformativeIntercept = false;
		double priorVariance = 10.0;
		// Variance 1, applied to every dimension, as there is no intercept dimension.
		RegressionPrior prior = RegressionPrior.gaussian(1, noninformativeIntercept);
		// The learning rate starts at 0.00025 and is multiplied by 0.999 each epoch, so it is
		// about 0.000226 after 100 epochs.
		AnnealingSchedule annealingSchedule = AnnealingSchedule.exponential(0.00025, 0.999);
		// Training stops once an epoch improves by less than this amount, and runs no fewer than
		// minEpochs and no more than maxEpochs epochs.
		double minImprovement = 0.000000001; // 1 X 10^(-9)
		int minEpochs = 1;
		int maxEpochs = 100;
		int blockSize = 1;
		LogisticRegression hotStart = null;
		// "rolling average size used to smooth rate estimation"
		int rollingAverageSize = 10;
		ObjectHandler<LogisticRegression> handler = null;
		Reporter reporter = Reporters.writer(new PrintWriter(System.out, true));
		reporter.setLevel(LogLevel.ALL);
		Vector[] xs = training;
		int[] cs = trainingLabels;
		LogisticRegression lr = LogisticRegression.estimate(xs, cs,
			prior, // regression prior (e.g., Laplace): goal is to make the model simpler/smaller
			blockSize, // block size
			hotStart, // previously fit model for restart
			annealingSchedule, // annealing schedule controlling stochastic gradient descent
			minImprovement, // minimum improvement required for each epochs is 0.000000001
			rollingAverageSize, // rolling average size used to smooth rate estimation
			minEpochs, // mininum number of epochs to run
			maxEpochs, // maximum number of epochs to run
			handler, // handler to collect epoch data
			reporter); // reporter for progress output

		// classify training data
		double[] clazz = lr.classify(xs[0]);
		System.out.println("\n\n\nHELLO WORLD!\n\n\n");
		System.out.println("\n\n\n\n\n\n\n");
		System.out.println("classifying: smith" + WSpace.arrayToString(clazz));
		clazz = lr.classify(xs[1]);
		System.out.println("classifying: joyce" + WSpace.arrayToString(clazz));
	}

	@SuppressWarnings("unused")
	public static class AllPairsExtractor
		implements FeatureExtractor<String> {

		public Map<String,Double> features(String input) {
			Map<String, Double> featureVector = new HashMap<String, Double>();
			// The input is tab-separated. The first field, the name, is skipped, and each later
			// field has the form "feature -#- value". For smithstr this gives "_ likes movies" = 5
			// and the "Stuff white people" phrase = 1.
			String[] bits = input.split("\\t");
			for (int i = 1; i < bits.length; i++) {
				// A field without " -#- " throws ArrayIndexOutOfBoundsException and a non-numeric
				// value throws NumberFormatException. A repeated feature keeps its last value.
				String[] fbit = bits[i].split(" -#- ");		// divide the feature into the string and its constant value
				String feature = fbit[0];
				double value = Double.parseDouble(fbit[1]);
				featureVector.put(feature, value);
			}
	    	return featureVector;
		}
	}
}
