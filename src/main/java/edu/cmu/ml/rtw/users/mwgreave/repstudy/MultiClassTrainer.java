package edu.cmu.ml.rtw.users.mwgreave.repstudy;

import cc.mallet.classify.Classifier;
import cc.mallet.classify.ClassifierTrainer;
import cc.mallet.classify.MaxEntTrainer;
import cc.mallet.pipe.Pipe;
import cc.mallet.pipe.SerialPipes;
import cc.mallet.types.Alphabet;
import cc.mallet.types.InstanceList;
import cc.mallet.types.LabelAlphabet;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.jfree.util.Log;

/**
 * Trains one binary max-entropy classifier per target label, one label against all others, and
 * runs the per-label trainings on a fixed thread pool. Classifier i always belongs to the label at
 * index i of the target alphabet.
 */
public class MultiClassTrainer {

	public static final int PRESENT = 1; // Indicate if training label is present, that it should receive a value of 1.
	public static final int NOT_PRESENT = 0; // Indicate if training label is not present, that it should receive a value of 0.
	public Classifier[] classifiers;
	public ClassifierTrainer[] trainers;
	protected ExecutorService trainPool;
	private int poolSize;
	public LabelAlphabet targets;
	public Alphabet features;
	public int numLbls, numFeats;

	/**
	 * Default maximum entropy trainer: single-threaded.
	 */
	public MultiClassTrainer(Pipe instancePipe) {
		this(instancePipe, 1);
	}

	/**
	 * The MultiClassTrainer extracts the target and data alphabets from the instance pipe. It
	 * then makes one MaxEntTrainer for each target.
	 */
	@SuppressWarnings("unchecked")
	public MultiClassTrainer(Pipe instancePipe, int numThreads) {
		// The pipe's target alphabet must be a LabelAlphabet, otherwise this cast throws
		// ClassCastException.
		targets = (LabelAlphabet) instancePipe.getTargetAlphabet();
		features = instancePipe.getDataAlphabet();
		numLbls = targets.size();
		numFeats = features.size();

		// initialize the array of trainers: one trainer for each target in a multi-class model.
		classifiers = new Classifier[numLbls];
		trainers = new ClassifierTrainer[numLbls];
		for (int i = 0; i < numLbls; i++)
			trainers[i] = (ClassifierTrainer) new MaxEntTrainer();

		// This check runs after the arrays are built, but still before any pool is created.
		if (numThreads < 1)
			throw new IllegalArgumentException("Number of threads (" + numThreads + ") must be positive!");

		poolSize = numThreads;
		trainPool = Executors.newFixedThreadPool(numThreads);
	}

	/**
	 * Retrieves and array of Classifiers trained/built via the "train" function.
	 * @return the trained classifiers, one per target
	 */
	public Classifier[] getClassifiers() {
		return classifiers;
	}

	/**
	 * Trains a max-entropy classifier for each target value. Note: the classifiers that are trained
	 * here are only binary: one class in the target space versus all others. This action is
	 * performed on a target-by-target basis via the "SpecificMaxEntGETrainer" class, which makes a
	 * training parallelizable as well as re-organizing/relabeling the training data for each
	 * "SpecificMaxEntGETrainer".
	 * @param trainingSet
	 * @return the trained classifiers, one per target
	 * @throws ExecutionException
	 * @throws InterruptedException
	 */
	public Classifier[] train(InstanceList trainingSet) throws InterruptedException,
			ExecutionException {
		// One task per label, added in alphabet index order; that order is what ties each result
		// back to its label below.
		if (trainPool.isShutdown())
			trainPool = Executors.newFixedThreadPool(poolSize);
		List<Callable<Classifier>> calls = new ArrayList<Callable<Classifier>>(numLbls);
		for (int i = 0; i < numLbls; i++) {
			String label = (String) targets.lookupObject(i);
			calls.add(new SpecificMaxEntGETrainer(label, trainingSet));
		}

		// invokeAll blocks until every task has finished and returns the futures in the same order
		// as the tasks.
		List<Future<Classifier>> results;
		try {
			results = trainPool.invokeAll(calls);
		} finally {
			trainPool.shutdown();
		}
		System.out.println("Number of results:    " + results.size() + "\t" + "Number of labels:    "
				+ classifiers.length);
		int i = 0;
		// get() rethrows a failed label's exception wrapped in ExecutionException, and filling the
		// array stops at that label.
		for (Future<Classifier> c : results)
			classifiers[i++] = c.get();
		return classifiers;
	}

	// ====================================================================================
	// Threading Classes
	// ---------------------------------------------------------------------------------------------------------------------------------------
	/**
	 * Each instance of this relabels the training data for one label and trains a binary
	 * max-entropy classifier on it.
	 */
	public class SpecificMaxEntGETrainer implements Callable<Classifier> {

		public String myLabel;
		public InstanceList trainList;
		public InstanceList trainingList;
		public MaxEntTrainer trainer;
		public Pipe instPipe;

		public SpecificMaxEntGETrainer(String label, InstanceList trainingExamples) {
			myLabel = label;
			// Each task gets its own pipe, which rewrites every instance's labeling to this label
			// against all others.
			instPipe = new SerialPipes(new Pipe[] { new SetLabelingPipe(targets, features, label) });
			trainer = new MaxEntTrainer();
			// The same Gaussian prior variance of 1.0 applies to every per-label model.
			trainer.setGaussianPriorVariance(1.0);
			trainList = trainingExamples;
			trainingList = null;
		}

		@Override
		public Classifier call() throws Exception {
			Log.info("called \"" + myLabel + "\": making training list.");
			// The relabeled list is rebuilt on every call. The pipe creates new instances rather
			// than changing the originals, so the tasks only read the shared training set.
			trainingList = new InstanceList(instPipe);
			trainingList.addThruPipe(trainList.iterator());
			return trainer.train(trainingList);
		}
	}
}
