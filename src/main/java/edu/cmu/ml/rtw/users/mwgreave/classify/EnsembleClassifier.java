package edu.cmu.ml.rtw.users.mwgreave.classify;

import cc.mallet.types.Alphabet;
import cc.mallet.types.FeatureVector;
import cc.mallet.types.Instance;
import cc.mallet.types.InstanceList;

import com.aliasi.corpus.ObjectHandler;
import com.aliasi.io.LogLevel;
import com.aliasi.io.Reporter;
import com.aliasi.io.Reporters;
import com.aliasi.matrix.SparseDoubleVector;
import com.aliasi.matrix.Vector;
import com.aliasi.stats.AnnealingSchedule;
import com.aliasi.stats.LogisticRegression;
import com.aliasi.stats.RegressionPrior;

import edu.cmu.ml.rtw.users.mwgreave.cpl.Evaluator;
import edu.cmu.ml.rtw.users.mwgreave.util.WSpace;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * One-vs-all classifier: one binary logistic regression per label index of labelA.
 */
public class EnsembleClassifier {
	static Logger log = Logger.getLogger(EnsembleClassifier.class);

	Alphabet labelA;
	LogisticRegression[] classifiers;

	/**
	 * Constructor. Does nothing but saves the label set, initializes model object.
	 * 
	 * @param labelA - the lables in the training set, as an Alphabet
	 */
	public EnsembleClassifier(Alphabet labelA) {
		log.setLevel(Level.INFO);
		this.labelA = labelA;
		// The array size is fixed here. Labels added to labelA later get no classifier.
		classifiers = new LogisticRegression[this.labelA.size()];
	}

	/**
	 * <code>
	 * public static EnsembleClassifier NewEnsembleClassifier(Alphabet labelA)
	 * </code>
	 * <p> Instantiates the owning class and calls the constructor.
	 *
	 * @param labelA - the labels in the training set, as an Alphabet
	 * @return - ref to new EnsembleClassifier instance
	 */
	public static EnsembleClassifier NewEnsembleClassifier(Alphabet labelA) {
		return new EnsembleClassifier(labelA);
	}

	/**
	 * <code>public void train(Vector[] xs, int[] cs)</code>
	 * <p>Trains classifier, a one vs all classifier using logistic regression as the binary classifer.
	 * On exit, the model associate with this instance will be trained.
	 *
	 * <p><strong>Preconditions:</strong>
	 * <ol><li> All outcomes in cs have an entry in this.labelA.</li>
	 * <li>xs.length = cs.length</li>
	 * </ol></p>
	 * 
	 * <p><strong>Postconditions:</strong>
	 * <ol><li> The model will be trained using the supplied examples.</li>
	 * </ol></p>
	 * 
	 * @param xs - list of feature vectors
	 * @param cs - classification for each feature vector
	 */
	public void train(Vector[] xs, int[] cs) {
		// check params are ok
		if ( xs == null || cs == null || xs.length != cs.length ) {
			String err = "Parameter invariants violated. Not training.";
			log.fatal(err);
			throw new IllegalArgumentException(err);
		}

		/* TRAINING */
		// define cpu-bound jobs (estimate Logistic regression for binary classifier for '<i>' (vs all)
		// using concurrent processing --- each for a different label
		int numThreadsPer = new File("~").getAbsolutePath().contains("/Users/devuser") ? 1 : 12;
		System.out.println("\n\n\nnumThreadsPer=" + numThreadsPer + "\n\n\n");
		ExecutorService workers = Executors.newFixedThreadPool(numThreadsPer);
		// define jobs to run
		List<TrainJob> jobList = new ArrayList<TrainJob>();
		for ( int li = 0; li < classifiers.length; li++ ) {
			// Job li trains the classifier for label index li. The cast requires every alphabet
			// entry to be a String.
			jobList.add(new TrainJob(li, (String) labelA.lookupObject(li), xs, cs));
		}
		// let 'em rip
		List<Future<LogisticRegression>> futures;
		try {
			// invokeAll waits for every job to finish and returns the futures in jobList order.
			// That order is what keeps classifiers[li] aligned with label li.
			futures = workers.invokeAll(jobList);
		} catch ( InterruptedException e ) {
			String err = "Failed in invokeAll().";
			log.fatal(err); e.printStackTrace();
			throw new RuntimeException(err);
		}
		try {
			workers.shutdown(); // no new jobs accepted
			// All jobs have already completed by this point, so this loop normally exits at once.
			while ( ! workers.isTerminated() ) {
				log.fatal("waiting...");
				Thread.sleep(5000);
			}

			int li = 0;
			for ( Future<LogisticRegression> f : futures ) {
				// A failed job surfaces here as ExecutionException, which train() rethrows.
				LogisticRegression result = f.get(); // wait
				classifiers[li] = result;
				li +=1;
			}
		} catch  ( ExecutionException e ) {
			String err = "Failed in f.get() (where f=future from concurrent job).";
			log.fatal(err); e.printStackTrace();
			throw new RuntimeException(err, e);
		} catch ( InterruptedException e ) {
			String err = "failed in future get().";
			log.fatal(err); e.printStackTrace();
		}
	}

	/**
	 * <code>double[] classify(Vector x)</code>
	 * <p>Takes feature vector and classifies it with each binary classifier.
	 * <b>always</b> returns an array, even if all values are negative
	 *
	 * @return - array containing likelihood-labels for positive classes, length=number of classifiers.
	 */
	public double[] classify(Vector x) {
		// array, one entry per classifier
		double[] posteriors = new double[classifiers.length];
		// classify
		for ( int li = 0; li < classifiers.length; li++ ) {
			// we're only interested in positives (1=prob of pos)
			double[] binaryClassPosteriors = classifiers[li].classify(x);
			log.info("\t\tlabel=" + li + "  " + WSpace.arrayToString(binaryClassPosteriors) + " [NEG,POS]");
			// Index 1 is the positive outcome because TrainJob labels matching examples 1.
			posteriors[li] = binaryClassPosteriors[1];
		}
		return posteriors;
	}

	private static class TrainJob implements Callable<LogisticRegression> {
		int labelIdx;
		String label;
		Vector[] xs;
		int[] csFiltered;

		LogisticRegression lr;

		/**
		 * Allows us to train multiple LRs for different labels concurrently. To be run as a thread.<br/>
		 * <p/>
		 * Given a label and the complete training set, training this instance build LR trained for the single label and
		 * stops.
		 *
		 * @param labelIdx index of the label
		 * @param label the label
		 * @param xs feature vectors
		 * @param cs label index for each feature vector
		 */
		public TrainJob(int labelIdx, String label, Vector[] xs, int[] cs) {
			this.labelIdx = labelIdx;
			this.label = label;
			this.xs = xs;
			this.csFiltered = new int[cs.length];
			// set labels true only if they match this constructor's label, ie 1 v rest.
			for ( int csi = 0; csi < cs.length; csi++ ) {
				// Example: with cs {0,2,0} and labelIdx 0, csFiltered becomes {1,0,1}.
				csFiltered[csi] = ( ( cs[csi] == this.labelIdx ) ? 1 : 0 );
			}
			this.lr = null;
		}

		public LogisticRegression call() throws Exception {
			RegressionPrior prior = RegressionPrior.gaussian(10.0, true); // gaussian prior, variance 10.0
			int blockSize = 1; // examples per gradient update
			// lr is null for a new job, so each train() run starts estimation from scratch.
			LogisticRegression hotStart = lr;
			double learningRate = 0.03; // initial learning rate
			double expBase = 0.9; // used to find rate to ramp down iteration
			AnnealingSchedule annealingSchedule = AnnealingSchedule.exponential(learningRate, expBase); // cool on schedule
			double minImprovement = 0.00001; // when is change too minuscule to justify continuing?
			// params on when to stop when not improving much
			int rollingAverageSize = 10; // trailing avg to track improvement
			int minEpochs = 1; // wait at least &c iterations
			int maxEpochs = 150; // go for at most &c iterations
			ObjectHandler<LogisticRegression> handler = null; // no handler
			Reporter reporter = Reporters.stdOut(); // write to stdout
			reporter.setLevel(LogLevel.INFO); // notify on status events... (errors, info, debug, &c)

			// run
			log.info(
					"Traing binary Logistic Regression classifier:\n" +
							"\tLabel= " + label + ", id= " + labelIdx + "\n" +
							"\t# examples= " + xs.length + "\n"
			);
			lr = LogisticRegression.estimate(
					xs, csFiltered, prior,
					blockSize, hotStart, annealingSchedule,
					minImprovement,
					rollingAverageSize,
					minEpochs,
					maxEpochs,
					handler,
					reporter
			);
			log.info(
					"Trained LR model for:\n" +
							"\tlabel= " + label + "\n" +
							"# outcomes= " + lr.numOutcomes() + "\n" +
							"# input dimensions= " + lr.numInputDimensions() + "\n"
			);
			// The weights are printed only when the model has fewer than 100 of them, for example
			// 2 outcomes × 49 dimensions.
			if ( lr.numInputDimensions() * lr.numOutcomes() < 100 ) {
				log.info("Weight vector:");
				StringBuilder sb = new StringBuilder();
				int li = 0;
				for ( Vector wv : lr.weightVectors() ) {
					sb.append("labelIndex= " + li + "\t\t" + wv.toString() + "\n");
					li += 1;
				}
				log.info(sb.toString());
			}
			return lr;
		}
	}

	/**
	 * Struct containing training data as exected by EnsembleClassifier
	 */
	public static class Data {
		public Vector[] xs;
		public int[] cs;

		public Data(Vector[] xs, int[] cs) {
			this.xs = xs;
			this.cs = cs;
		}
	}

	/**
	 * Convenience set of training data from lists used elsewhere.
	 *
	 * @param trainList
	 * @param targetA
	 * @param eval
	 * @param dimensionality dimensionality of the vector space
	 * @return training data with one example per correct label of each instance
	 */
	public static Data formatData(InstanceList trainList, Alphabet targetA, Evaluator eval, int dimensionality) {
		// build list of vectors from training examples
		List<Vector> trainData = new ArrayList<Vector>(trainList.size());
		List<Integer> tdataLabels = new ArrayList<Integer>(trainList.size());
		int examplesAdded = 0;
		// An instance with k correct labels adds k examples that share one vector. An instance
		// with no correct labels adds nothing.
		for ( Instance inst : trainList ) {
			// get feature vector
			FeatureVector fv = (FeatureVector) inst.getData();

			// convert to aliasi SDV
			int[] fIndices = fv.getIndices();
			double[] fValues = fv.getValues();
			// dimensionality must be greater than every feature index in fv.
			SparseDoubleVector sdv = new SparseDoubleVector(fIndices, fValues, dimensionality);

			// get correct label(s)
			for ( String l : eval.correctLabels((String) inst.getName())) {
				examplesAdded += 1;
				// A progress line is logged every 15,000 examples added.
				if ( examplesAdded % ( 15 * 1000 ) == 0 ) {
					log.info("Converted  " + examplesAdded + " examples...");
				}
				trainData.add(sdv);
				// Mallet's lookupIndex adds an unseen label to targetA unless growth is stopped.
				// The index must match the labelA that train() uses.
				tdataLabels.add(targetA.lookupIndex(l));
			}
		}
		Vector[] xs = trainData.toArray(new Vector[0]);
		int[] cs = WSpace.unwrapIntegerListAsArray(tdataLabels);
		return new Data(xs, cs);
	}
}
