/*
 * Runs a cross-validated multi-label classification experiment over entities read from a gzipped
 * all-pairs file, configured from a Properties object. run first validates the properties.
 * initStructs then builds the label and context alphabets and the shared Evaluator. run pushes
 * every line through a one-stage pipe into an InstanceList, splits it into folds and hands each
 * fold to a RunableTrainAndClass job on a fixed thread pool. Each job trains Naive Bayes or the
 * maximum-entropy ensemble, keeps labels whose posterior exceeds the threshold, writes them to a
 * per-fold gzip file and updates both its own fold Evaluator and the shared one. After all jobs
 * finish, run copies per-fold figures into the fold arrays, logs overall results and returns the
 * ResultOutputter that every job appended a row to.
 */
package edu.cmu.ml.rtw.users.mwgreave.repstudy;

import cc.mallet.classify.Classification;
import cc.mallet.classify.Classifier;
import cc.mallet.classify.ClassifierTrainer;
import cc.mallet.classify.NaiveBayesTrainer;
import cc.mallet.pipe.Pipe;
import cc.mallet.pipe.SerialPipes;
import cc.mallet.types.Alphabet;
import cc.mallet.types.CrossValidationIterator;
import cc.mallet.types.FeatureVector;
import cc.mallet.types.Instance;
import cc.mallet.types.InstanceList;
import cc.mallet.types.LabelAlphabet;
import cc.mallet.types.LabelVector;

import com.aliasi.matrix.SparseDoubleVector;
import com.aliasi.matrix.Vector;
import com.aliasi.stats.LogisticRegression;
import com.aliasi.util.FeatureExtractor;
import com.google.common.collect.Multimap;

import edu.cmu.ml.rtw.tinkertoy.TinkerToy;
import edu.cmu.ml.rtw.tinkertoy.TinkerToyServices;
import edu.cmu.ml.rtw.users.mwgreave.classify.EnsembleClassifier;
import edu.cmu.ml.rtw.users.mwgreave.cpl.Evaluator;
import edu.cmu.ml.rtw.users.mwgreave.cpl.ResultOutputter;
import edu.cmu.ml.rtw.users.mwgreave.util.IO;
import edu.cmu.ml.rtw.users.mwgreave.util.WSpace;
import edu.cmu.ml.rtw.util.Pair;
import edu.cmu.ml.rtw.util.PairComparator;
import edu.cmu.ml.rtw.util.Properties;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * One instance holds the configuration and results of one run. Its fields are filled in order by
 * parseProperties, initStructs and run, so methods that read them assume that order has been
 * followed.
 */
public class TrainerAndClassifier implements TinkerToy
{
	/**
	 * Classifier names as accepted in the classifierType property. parseProperties upper-cases the
	 * property before comparing, so any letter case works. SVM passes validation, but it makes
	 * each fold job throw.
	 */
	public static final String NAIVEBAYES = "NAIVEBAYES";
	public static final String MAXENT = "MAXENT";
	public static final String SVM = "SVM";
	
	// FUNDAMENTALLY DIFFERENT CLASSIFICATION SCHEMES
	public static final String MAX_CLASS = "MAX"; // FORCES ONE CLASSIFICATION, THE MAXIMUM
	/**
	 * In NORMAL mode every label whose posterior is above posClassThresh is written for an entity.
	 */
	public static final String NORM_CLASS = "NORMAL"; // TRIES NORMAL, IGNORES MAX #ATTEMPTS PARAM
	public static final String MAX_ATTEMPTS = "MAXATTEMPTS"; // TRIES TO GET MAXATTEMPTS CLASSES, JUT LIKE AN ENTITY HAS AT MAX ATTEMPTS # LABELS

	// FILE-SYSTEM STUFF / PACKAGE-WIDE DEFS
	public static final String FOLD_SEPERATOR = "----------------------------------------------NEWFOLD----------------------------------------------";
	
	// IO STUFF
	protected static Logger log = Logger.getLogger(TrainerAndClassifier.class);

	// BOOKKEEPING / PERFORMANCE TRACKING
	protected Date start 							= null;
	
	// CONFIG
	protected boolean loadInputsFromProperties	 	= true;
	protected String experimentNotes 				= "";
	protected String workingDir						= "";
	protected String allpairs;
	protected String contextsPlus;
	protected String correctLabelDir;
	protected String classifierType;
	protected String classMode;
	protected String ppMethod;
	protected String classWriteLoc;
	/**
	 * A posterior must be strictly greater than this for a label to be kept, so 0.0 keeps every
	 * label with a positive posterior. parseProperties rejects negative values.
	 */
	protected double posClassThresh;
	protected double frequencyThresh;
	protected double uniquenessThresh;
	/**
	 * Sizes the four fold arrays and the CrossValidationIterator. Fold indexes run from 0 to
	 * numFolds-1.
	 */
	protected int numFolds;
	/**
	 * Passed to the feature pipe, with 0 meaning not used. When nonzero it also names the
	 * experiment column and becomes expParameter, taking precedence over mutualInformation.
	 */
	protected int hashBins;
	protected int mutualInformation;       // do MI? if not 0, picks this many contexts per label for alphabet. generally pick X*numlabels contexts, so MI is a pre-fx filter.
	protected int numThreadsPer;           // Size of the thread pool running the folds; default 1;
	/**
	 * Validated to be at least 1 and handed to every fold job.
	 */
	protected int blockSize;
	protected boolean makeIDF;
	
	// STRUCTS and GLOBALS 
	protected Alphabet featAlph;
	/**
	 * Built from every label in the entity-to-correct-labels map and then frozen, which fixes
	 * numLbls. Fold jobs take their label alphabet from the training list's target alphabet
	 * instead.
	 */
	protected Alphabet lblAlph;
	protected LabelAlphabet pipeLblAlph;
	protected int numLbls;
	protected int numFeatures;
	/**
	 * Shared by all fold jobs at the same time. They update it only through its sync_ method, and
	 * run reads its micro figures as the cross-validated totals.
	 */
	protected Evaluator eval;
	/**
	 * A single pipe shared by every fold, so its data alphabet, and with it the maxent vector
	 * dimensionality, is the same in all folds.
	 */
	protected Pipe instancePipe;
	
	// EVALUATION
	protected double[] foldPrecisions;
	/**
	 * The fold arrays are indexed by fold number, sized in initStructs and filled in run after all
	 * jobs finish. friendlyEvaluationOutput reads them.
	 */
	protected double[] foldRecalls;
	protected int[] foldClassified;
	protected double[] foldPropClassified;
	/**
	 * Classified entities divided by all test entities across folds. It stays 0.0 until run
	 * computes it.
	 */
	protected double propClassified;
	/**
	 * Summed from each job's count after the pool finishes. Only entities with at least one label
	 * above the threshold are counted.
	 */
	protected int classifications = 0;
	
	/**
	 * Sets the level on the static logger shared by every instance, so creating an instance resets
	 * logging to INFO for all of them.
	 */
	public TrainerAndClassifier()
	{
		super();
		log.setLevel(Level.INFO);
		this.loadInputsFromProperties = true;
	}
	
	private void loop(Alphabet targetAlph, double[] posteriors, int[] indices, Collection<Pair<String, Double>> labelsAndPosteriors_sort)
	{
		int length = posteriors.length;
		double value;
		String classified;
		for(int i = 0; i < length; i++)
		{
			value = posteriors[i];
			if(value > this.posClassThresh)
			{
				classified = (String)targetAlph.lookupObject(indices[i]);
				labelsAndPosteriors_sort.add(new Pair(classified, Double.valueOf(value)));
			}
		}
	}

	/**
	 * Trains and tests one cross-validation fold and returns that fold's Evaluator. Its fields are
	 * public so run can read the counters and foldEval once the pool has finished. Each job owns
	 * its trainer, classifier and writer, but shares the Evaluator, the pipe and the
	 * ResultOutputter with the other folds.
	 */
	public static class RunableTrainAndClass implements Callable<Evaluator>
	{
		/**
		 * fClass and classifications are incremented together, and so are fNullClass and
		 * nullClassifications, so each pair holds the same value when call returns.
		 */
		public int fNullClass;	// folds null classifications
		public int fClass;	// folds classifications
		public int classifications;
		public int nullClassifications;
		public int blockSize;
		
		public final int numLabels;
		public final int numFeatures;
		public final int foldIndex;
		
		public Evaluator foldEval;
		public Evaluator eval;
		public InstanceList trainList;
		public InstanceList testList;
		public ClassifierTrainer trainer;
		public Pipe instancePipe;
		public Classifier classifier;
		public LogisticRegression lrModel;
		
		public String classifierType;
		public String classWriteLoc;
		public String classMode;
		public Alphabet targetAlph;
		public Alphabet featAlph;
		public double posClassThresh;
		public double expParameter;
		public ResultOutputter ro;
		
		/**
		 * ilists holds the training list at index 0 and the test list at index 1, as returned by
		 * CrossValidationIterator.next. foldEval is new but uses the shared label map of eval.
		 * Fold scores therefore start from zero while the shared evaluator accumulates across
		 * folds.
		 */
		public RunableTrainAndClass(Alphabet lblAlph, Evaluator eval,
										InstanceList[] ilists, Pipe instancePipe,
												String classifierType, int blockSize,
													String classMode, String classWriteLoc,
														int foldIndex, double posClassThresh,
															double expParameter, ResultOutputter ro)
		{
			this.eval = eval;
			this.foldEval = new Evaluator(lblAlph, eval.ent2CorLbls);
			this.trainList = ilists[0];
			this.testList = ilists[1];
			// Both lists being the same object means the model is tested on its own training data.
			// This is only logged, and the run goes on.
			if(this.testList == this.trainList)
				log.fatal("*** NOTE *** THIS IS A TRAINING-ERROR RUN! TESTLIST=TRAINLIST!!");
			this.targetAlph = this.trainList.getTargetAlphabet();
			this.instancePipe = instancePipe;
			this.numLabels = targetAlph.size();
			this.featAlph = this.trainList.getDataAlphabet();
			this.numFeatures = featAlph.size();
			
			this.classifierType = classifierType;
			this.blockSize = blockSize;
			this.classMode = classMode;
			this.classWriteLoc = classWriteLoc;
			this.foldIndex = foldIndex;
			this.posClassThresh = posClassThresh;
			this.expParameter = expParameter;
			this.ro = ro;
			
			this.classifier = null;
			this.trainer = null;
			this.lrModel = null;
		}
		
		@Override
		public Evaluator call() throws Exception
		{
			log.info("Size of train list:                " + this.trainList.size() + "\n" +
							"Size of test list:                 " + this.testList.size() + "\n" + 
								"Dimensonality of feature space:    " + WSpace.pnum(this.numFeatures));

			// Set only on the MAXENT branch, and the classify loop reads it only on that branch.
			EnsembleClassifier maxentClassifier = null;
			Alphabet targetA = this.instancePipe.getTargetAlphabet();
			// Taken from the pipe's data alphabet, so training vectors and the SparseDoubleVectors
			// built for test instances share one size.
			int dimensionality = this.instancePipe.getDataAlphabet().size();
			
			log.info("Training...");
			if(classifierType.equals(NAIVEBAYES))
			{
				log.info("        ...Naive Bayes");
				this.trainer = (ClassifierTrainer)new NaiveBayesTrainer();
				this.classifier = this.trainer.train(trainList);
			}
			else if(classifierType.equals(MAXENT))
			{
				log.info("        ...Maximum Entropy.");
			
				// formatData turns the fold's training list into parallel arrays: xs holds feature
				// vectors of the given dimensionality and cs holds class indices over targetA.
				EnsembleClassifier.Data data = EnsembleClassifier.formatData(this.trainList, targetA, this.eval, dimensionality);
				Vector[] xs = data.xs;
				int[] cs = data.cs;
				
				maxentClassifier = EnsembleClassifier.NewEnsembleClassifier(targetA);
				maxentClassifier.train(xs, cs);
				
			}
			else if(classifierType.equals(SVM))
			{
				log.info("        ...SVM");
				// SVM passes parseProperties, so a run configured for it reaches this point and
				// every fold's Future fails. run then throws ExecutionException from f.get().
				throw new RuntimeException("SVM not implemented !!");
			}
			else
				throw new RuntimeException("train: Uncaught and unexpected error on classifier type (" + classifierType + ").");
				
				
			log.info("Classifying");
			
			log.info("Writing this fold's classifications to:    " + this.classWriteLoc + "_fold" + this.foldIndex);
	
			// One gzip writer per fold, named classWriteLoc plus _fold plus the index, so parallel
			// folds never share a file. parseProperties checked that the parent directory exists.
			BufferedWriter classWtr = IO.gzipWriter(this.classWriteLoc + "_fold" + foldIndex);
	
			String classificationOutput = "";
			List<Pair<String, Double>> labelsAndPosteriors_sort;
			int numAttempts;
			double score;
			double progress;
			// Holds strings of the form index=label, used only beside the posteriors in the
			// per-entity maxent log line.
			String[] labelArray = new String[this.instancePipe.getTargetAlphabet().size()];
			for(int j = 0; j < this.instancePipe.getTargetAlphabet().size(); j++)
				labelArray[j] = j + "=" + this.instancePipe.getTargetAlphabet().lookupObject(j);
			String toStringedLabelArray = WSpace.arrayToString(labelArray);
			StringBuilder classWrtierSB = new StringBuilder();
			int numTest = this.testList.size();
			int numVisited = 0;
			for (Instance inst : this.testList)
			{
				String entity = (String)inst.getName();
				// Logs only when progress is an exact whole percent. With 200 test entities, 50
				// visited gives 25.0, and 250 % 10 is 0, so it logs. 51 visited gives 25.5, and
				// 255 % 10 is 5, so it does not.
				progress = ((double)numVisited/(double)numTest)*100.0;
				if( ((progress*10d) % (10d)) == 0)  // log at whole-percent progress
					log.info(progress + "%  complete with tesing for fold: " + foldIndex);
				numVisited++;
				// A fresh list for each entity, because it is handed to both evaluators below and
				// must not be shared across instances.
				labelsAndPosteriors_sort = new ArrayList<Pair<String, Double>>();
				if(log.isDebugEnabled())
					log.debug("Classifying:        " + entity);
				if(this.classifierType.equals(NAIVEBAYES))
				{
					// Scans every location of the Naive Bayes label vector and keeps those whose
					// value passes the threshold. No count limit applies here; the class mode
					// limits only what is written to the file.
					Classification c = this.classifier.classify(inst);
					LabelVector lv = c.getLabelVector();
					int numLocs = lv.numLocations();
					double[] classValues = lv.getValues();
					for(int i = 0; i < numLocs; i++)
					{
						double value = classValues[i];
						if(value > posClassThresh)
						{
							String classified = (String)lv.labelAtLocation(i).getEntry();
							labelsAndPosteriors_sort.add(new Pair(classified, Double.valueOf(value)));
						}
	
					}
				}
				else if(this.classifierType.equals(MAXENT))
				{
					// The mallet FeatureVector's indices and values are passed to a LingPipe
					// SparseDoubleVector spanning the pipe's full dimensionality. posteriors is
					// indexed by targetA index, which is why lookupObject(i) yields the label.
					FeatureVector fv = (FeatureVector)inst.getData();
					SparseDoubleVector sdv = new SparseDoubleVector(fv.getIndices(), fv.getValues(), dimensionality);
					double[] posteriors = maxentClassifier.classify(sdv);
					for(int i = 0; i < posteriors.length; i++)
					{
						double value = posteriors[i];
						if(value > this.posClassThresh )
						{
							String classified = (String)targetA.lookupObject(i);
							labelsAndPosteriors_sort.add(new Pair(classified, Double.valueOf(value)));
						}
					}
					// Logged at info level for every test entity, together with its correct
					// labels, the full posterior array and the index=label key.
					log.info("Classify:  " + inst.getName() + "   " + eval.correctLabels((String)inst.getName()) +"\n" + WSpace.arrayToString(posteriors) + "\n" + toStringedLabelArray);
					
				}
				else
					throw new RuntimeException("unexpected! exiting IMMEDAITELY.");

				if(log.isDebugEnabled())
					log.debug("labelsAndPosteriors_sort.size()=" + labelsAndPosteriors_sort.size());
				 
				classificationOutput = "";
				// The number of correct labels the entity has. In MAXATTEMPTS mode at most that
				// many predictions are written.
				numAttempts = foldEval.correctLabels(entity).size();
				classWrtierSB.setLength(0);
				classWrtierSB.append(entity);
				// Ordered with PairComparator's NEGRIGHT side before writing, so the MAX and
				// MAXATTEMPTS cutoffs take the leading entries of that order.
				Collections.sort(labelsAndPosteriors_sort, new PairComparator(PairComparator.Side.NEGRIGHT));
				for(Pair<String, Double> cf : labelsAndPosteriors_sort)
				{
					String prediction = cf.getLeft();
					score = cf.getRight().doubleValue();
					classificationOutput = "\t" + prediction + " : " + score;
					classWrtierSB.append(classificationOutput);
					if(log.isDebugEnabled())
						log.debug("    as a:   " + classificationOutput);
					// == compares references, and it matches because parseProperties reassigns
					// classMode to the constant objects themselves. In MAXATTEMPTS with two
					// correct labels, the first pass takes numAttempts to 1 and continues, and the
					// second takes it to 0 and breaks, so two labels are written. With zero
					// correct labels the first pass gives -1, so one label is written. MAX_CLASS
					// stops after the first label.
					if( (this.classMode == MAX_CLASS) ||
							( (this.classMode == MAX_ATTEMPTS) && (--numAttempts <= 0) ) )
						break;
				}
				// Both evaluators get the full thresholded list, not the truncated line, so the
				// class mode affects only the file. The shared evaluator is updated through its
				// sync_ method because other folds update it concurrently.
				eval.sync_updateClassificationPerformance(entity, labelsAndPosteriors_sort);
				foldEval.updateClassificationPerformance(entity, labelsAndPosteriors_sort);
				// An entity with nothing above the threshold gets no line in the file and is
				// counted as a null classification.
				if(labelsAndPosteriors_sort.size() == 0)
				{
					this.nullClassifications++;
					this.fNullClass++;
					log.debug("\t< no classifications above theshold >");
				}
				else
				{
					classificationOutput = classWrtierSB.toString() + "\n";
					
					// A failed write is logged and the loop continues. The entity is still counted
					// as classified.
					try {
						classWtr.write(classificationOutput);
					}
					catch(IOException ioe)
					{
						log.fatal("Failed writing classification for  (" + entity + ")  to file   (" + this.classWriteLoc + ").");
						ioe.printStackTrace();
					}
					this.classifications++;
					this.fClass++;
				}
			}
			int fTotal = fNullClass + fClass;
			// If the test list was empty, fTotal is 0 and this double division yields NaN rather
			// than throwing.
			double propClass = (double)fClass/(double)fTotal;
			
			log.info("Fold (" + foldIndex + ") evaluation:");
			log.info("\n\n" +
					"Did classify:           " + fClass + "\n" +
					"Did NOT classify:       " + fNullClass + "\n" +
					"Out of a total of:      " + fTotal + "\n" +
					"Proportion classified:  " + propClass);
			log.info("\nMICRO AVERAGED\n" + foldEval.microAveraged());
			log.info("\nMACRO AVERAGED\n" + foldEval.macroAveraged());
			try {
				classWtr.close();
				log.info("Closed classifications writer:    " + this.classWriteLoc + "_fold" + foldIndex);
			} catch (IOException ioe) {
				log.fatal("Could not handle closing old fold writer (" + foldIndex + ").");
				ioe.printStackTrace();
			}
			// Appends one row for this fold, keyed by fold index, with zero in both error columns.
			// sync_add is used because all folds share ro.
			ro.sync_add(foldIndex, this.expParameter, foldEval.microPrecision(), 0, foldEval.microRecall(), 0, fClass, propClass);
		return foldEval;
		}
	}
	
	/**
	 * The order matters here. parseProperties fills the configuration, initStructs needs it to
	 * build eval and featAlph, and the pipe needs both. The ent2CorLbls parameter is not read; the
	 * label map comes from initStructs. Returns the outputter holding one row per fold plus a
	 * final crossvalidated row.
	 */
	public ResultOutputter run(Properties props, Multimap<String,String> ent2CorLbls) throws IOException, InterruptedException, ExecutionException
	{
		this.parseProperties(props);
		
		ResultOutputter ro = new ResultOutputter(); 
		

		// The column name and expParameter follow the same rule. A nonzero hashBins wins, then a
		// nonzero mutualInformation, and otherwise the name is -- and the value 0.0. With
		// hashBins=1000 and mutualInformation=50, the name is Context Hashing and the value is
		// 1000.0.
		String expColName = "--";
		if(this.hashBins != 0)
			expColName = "Context Hashing";
		else if(this.mutualInformation != 0)
			expColName = "Mutual Information";
		ro.setColumnNames("Fold", expColName,  "Precision", "Recall", "Number Classified", "Proprotion Classified");
		
		Pair<Date, String> beginInfo = WSpace.dispRunStartInfo("TrainerAndClassifier", this.experimentNotes, log);
		this.start = beginInfo.getLeft();
		this.displayInputParameters();
		this.initStructs();

		log.debug("making pipe");
		this.instancePipe = new SerialPipes(
							new Pipe[] {
								new CharSequence2NELLFeatureVector(this.featAlph, this.eval.ent2CorLbls,
										this.hashBins)
							});

		log.info("Adding instances into pipe.");
		// Every line of the gzipped all-pairs file becomes one Instance. The pipe receives
		// featAlph and the shared label map, so it must be built after initStructs.
		InstanceList instanceList = new InstanceList(instancePipe);
		instanceList.addThruPipe(new GZippedFileLineIterator(this.allpairs));

		// numFeatures is still 0 when initStructs did no thresholding, so it is read from featAlph
		// after the pipe has run.
		if(this.numFeatures == 0)
			this.numFeatures = this.featAlph.size();

		int nullClassifications = 0;
		int foldIndex = 0;
		int fNullClass=0, fClass=0;

		log.info("Doing " + numFolds + "-fold cross validation.");
		// At most numThreadsPer folds run at once. With the default of 1 they run one after
		// another.
		ExecutorService wpool = Executors.newFixedThreadPool(this.numThreadsPer);
		CrossValidationIterator cvIter = new CrossValidationIterator(instanceList, numFolds);
		List<RunableTrainAndClass> jobs = new ArrayList<RunableTrainAndClass>(this.numFolds);
		double expParameter = 0.0;
		if(this.hashBins != 0)
			expParameter = (double)this.hashBins;
		else if(this.mutualInformation != 0)
			expParameter = (double)this.mutualInformation;
		foldIndex=0;
		while(cvIter.hasNext())
		{
			// foldIndex++ gives the jobs indexes 0 to numFolds-1 in iterator order, matching the
			// fold arrays and the _fold file suffixes.
			InstanceList[] ilists = cvIter.next();
			jobs.add(new RunableTrainAndClass(this.lblAlph,
											  this.eval,
												ilists,
													this.instancePipe,
												this.classifierType,
													this.blockSize,
												this.classMode,
													this.classWriteLoc,
												foldIndex++,
													this.posClassThresh,
												expParameter, ro));
		}
		List<Evaluator> foldEvaluations = new ArrayList<Evaluator>(numFolds);

		List<Future<Evaluator>> futures;
		try {
			// invokeAll blocks until every job has finished or thrown, so the job fields read
			// below are complete. shutdown in finally releases the pool threads even if invokeAll
			// is interrupted.
			futures = wpool.invokeAll(jobs);
		} finally {
			wpool.shutdown();
		}

		Evaluator e; // temp Evaluator in loop below
		// These are the shared evaluator's micro figures over all folds together, not averages of
		// fold values. The loop sums each fold's squared deviation from them, and the square root
		// of each sum is what the final row reports in its error columns.
		double meanPrecision = this.eval.microPrecision();
		double meanRecall = this.eval.microRecall();
		double precisionVariance = 0.0;
		double recallVariance = 0.0;
		double intermediate;
		for(Future f : futures)
		{
			// get rethrows any exception from a job wrapped in ExecutionException, which run lets
			// propagate.
			e = (Evaluator)f.get();
			foldEvaluations.add(e);
			intermediate = e.microPrecision() - meanPrecision;
			intermediate *= intermediate;
			precisionVariance += intermediate;
			intermediate = e.microRecall() - meanRecall;
			intermediate *= intermediate;
			recallVariance += intermediate;
		} 
		// Figures are stored by job.foldIndex, so the order of the jobs list does not affect which
		// slot each fold fills.
		for(RunableTrainAndClass job : jobs)
		{
			this.classifications += job.classifications;
			nullClassifications += job.nullClassifications;
			this.foldPrecisions[job.foldIndex] = job.foldEval.microPrecision();
			this.foldRecalls[job.foldIndex] = job.foldEval.microRecall();
			this.foldClassified[job.foldIndex] = job.fClass;
			this.foldPropClassified[job.foldIndex] = (double)job.fClass/(double)(job.fClass + job.fNullClass);
		}
		log.info("\n\n");
		// If every fold's test list was empty, total is 0 and propClassified becomes NaN.
		int total = this.classifications + nullClassifications;
		this.propClassified = (double)this.classifications/(double)total;
		log.info("\n\n" +
				"Did classify:           " + this.classifications + "\n" +
				"Did NOT classify:       " + nullClassifications + "\n" +
				"Out of a total of:      " + total + "\n" +
				"Proportion classified:  " + this.propClassified);
		log.info("\nMACRO AVERAGED\n" + eval.macroAveraged());
		log.info("\nMICRO AVERAGED\n" + eval.microAveraged());
		double stdErrPrec = Math.sqrt(precisionVariance);
		double stdErrRec = Math.sqrt(recallVariance);
		ro.sync_add("crossvalidated", expParameter, eval.microPrecision(), stdErrPrec, eval.microRecall(), stdErrRec, this.classifications, this.propClassified);

		// The parameters are logged a second time so they appear next to the results at the end of
		// the log.
		this.displayInputParameters();

		log.info("\n" + ro.toString());
		WSpace.endOfRunInfoDisplay(this.start, log);
		WSpace.memoryUseInfo(log);
		this.friendlyEvaluationOutput();
		return ro;
	}				
	
	@Override
	public void tinkerToyRun(TinkerToyServices tts) throws Exception
	{
		// Passes null for the label map, since run builds its own in initStructs.
		this.run(tts.getProperties(), null);
	}
	
	/**
	 * Must run after parseProperties. It sizes the fold arrays from numFolds, builds the frozen
	 * label alphabet and the shared Evaluator from the entity-to-labels map, and sets up featAlph.
	 * The map is first read from a serialized file. On any exception it is rebuilt from
	 * np_labeling.txt.gz in correctLabelDir and serialized for later runs, and a failure to
	 * serialize is only logged.
	 */
	protected void initStructs() throws IOException
	{
		this.foldPrecisions = new double[numFolds];
		this.foldRecalls = new double[numFolds];
		this.foldClassified = new int[numFolds];
		this.foldPropClassified = new double[numFolds];

		this.lblAlph = new Alphabet();
		log.info("making evaluator");
		// The serialized map sits at the directory path plus .serializedHashMap, while the
		// fallback text file is read from inside the directory.
		String serializedLabelMappingLoc = this.correctLabelDir + ".serializedHashMap";
		Multimap<String, String> ent2CorLbls = null;
		try
		{
			// attempt to load from deserialization
			if(ent2CorLbls == null)
			{
				log.info("attempting to load serialized mapping from:  " + serializedLabelMappingLoc);
				ent2CorLbls = Evaluator.deserializeCorrectLabeling(serializedLabelMappingLoc);
				log.info("....loaded serialized mapping!");
			}
			
			log.info("loaded map: Making alphabet FROM ent2CorLbls...");
			for(String label : ent2CorLbls.values())
				this.lblAlph.lookupIndex(label);
			// Each distinct label gets one index in first-seen order before growth is stopped,
			// which fixes numLbls.
			this.lblAlph.stopGrowth();
			this.numLbls = this.lblAlph.size();
			this.eval = new Evaluator(lblAlph, ent2CorLbls);
		}
		catch(Exception e)
		{
			if(ent2CorLbls == null)
			{
				log.fatal("ERROR: could not load serialized map.\n" + e.getLocalizedMessage());
			}
			else
			{
				log.fatal("ERROR: Something went wrong using external mapping.");
			}
			log.fatal("ATTEMPTING TO LOAD MAP FROM DIRECTORY:  " + this.correctLabelDir + "\nDefaulting to ** CATEGORY **");
			log.info("\n\n USING UPDATED FORMAT: np_labeling file here: " + this.correctLabelDir);
			ent2CorLbls = Evaluator.correctLabeingFromNPLabelingFi(this.correctLabelDir + "np_labeling.txt.gz");
			log.info("made map: Making alphabet FROM ent2CorLbls...");
			for(String label : ent2CorLbls.values())
				this.lblAlph.lookupIndex(label);
			this.lblAlph.stopGrowth();
			this.numLbls = this.lblAlph.size();
			eval = new Evaluator(this.lblAlph, ent2CorLbls);
			try
			{
				Evaluator.serializeCorrectLabeling(this.eval.ent2CorLbls, serializedLabelMappingLoc);
			}
			catch(IOException ioe)
			{
				ioe.printStackTrace();
				log.fatal("ERROR: Could not serialize map. Contiuing...");
			}
		}
		log.info("made evaluator");

		log.info("making context (feature) alphabet");
		// With both thresholds at 0.0 the alphabet starts empty and is filled by the pipe.
		// Otherwise it is built from the contexts-plus file and numFeatures is fixed here. If
		// building fails, the run stops with a RuntimeException.
		if( (this.frequencyThresh == 0.0d) && (this.uniquenessThresh == 0.0d) )
		{
			log.info("doing NO context frequency or uniqueness filtering");
			this.featAlph = new Alphabet();
		}
		else
		{
			log.info("Performing context frequency (" + this.frequencyThresh + ") and uniquness (" + this.uniquenessThresh + ") thresholding.");
			try
			{
				this.featAlph = WSpace.contextAlphabet(this.contextsPlus, this.frequencyThresh, this.uniquenessThresh);
				this.numFeatures = this.featAlph.size();
			}
			catch(IOException e)
			{
				String err = "[initStructs]ERROR: Could not make context alphabet from:\n" + this.contextsPlus + "\n\n" + e.getLocalizedMessage();
				e.printStackTrace();
				log.fatal(err);
				throw new RuntimeException(err);
			}
		}
		
		// UPDATE CONTEXT ALPHABET TO MATCH MUTUAL INFORMATION CONTEXTS
		if(this.mutualInformation > 0)
		{
			// The selected-features file path is fixed under WSpace.rtw() and does not depend on
			// the properties.
			String feats = WSpace.rtw() + "mutual_information/freebase_eval_70000/selectedFeatures--base_fq50_uq10.txt";
			BufferedReader br = IO.reader(feats);
			
			log.info("MUTUAL INFORMATION, selecting this many per label:   " + this.mutualInformation);
			
			String delim = " --POSITIVE-- \t";
			String line;
			int i, stop;
			int k = 0;
			String[] bits;
			String context;
			
			while((line = br.readLine()) != null)
			{
				// Each line keeps only the text after the delimiter. The tab-separated entries
				// there are taken in file order, at most mutualInformation of them per line. For
				// an entry state:of -#- 12, the context added is state.
				i = line.indexOf(delim) + delim.length();
				line = line.substring(i);
				
				bits = line.split("\\t");
				stop = Math.min(this.mutualInformation, bits.length);
				for(k = 0; k < stop; k++)
				{
					try
					{
						bits[k] = bits[k].trim();
						// ef:state -#- NUM -#- NUM --- this is the old format...
						// state:of -#- NUM --- this is the new format...
						context = bits[k].split(":")[0];
						this.featAlph.lookupIndex(context);
					}
					catch(Exception e)
					{
						log.warn("ERROR in adding mutual information contexts to alphabet:   bits[" + k + "] = " + bits[k]);
						e.printStackTrace();
					}
				}
			} 
			br.close();
		}
		else
		{
			log.info("NOT doing mutual information.");
		}
	
	}
	
	/**
	 * Reads every setting, then collects every problem in err so one run reports all bad values
	 * before exiting with status 1. An exception while reading logs the expected keys and each
	 * field still at 0 or null, then exits. A leading slash marks a path as absolute. Relative
	 * data paths get the WSpace.data() prefix, and relative label and output paths get the
	 * WSpace.rtw() prefix.
	 */
	private void parseProperties(Properties props)
	{
		// LOAD ALL THE VARIABLES 
		try
		{
			// Only numThreadsPer, frequencyThresh, uniquenessThresh and experimentNotes are read
			// with a default value.
			this.numThreadsPer = props.getPropertyIntegerValue("numThreadsPer", 1);
			this.allpairs = props.getProperty("allPairsPath");
			this.contextsPlus = props.getProperty("contextsPlus");
			this.correctLabelDir = props.getProperty("correctLabelDir");
			this.numFolds = props.getPropertyIntegerValue("numFolds");
			this.classifierType = props.getProperty("classifierType");
			this.posClassThresh = props.getPropertyDoubleValue("posClassThresh");
			this.frequencyThresh = props.getPropertyDoubleValue("frequencyThresh", 0.0d);
			this.uniquenessThresh = props.getPropertyDoubleValue("uniquenessThresh", 0.0d);
			this.hashBins = props.getPropertyIntegerValue("hashBins");
			this.mutualInformation = props.getPropertyIntegerValue("mutualInformation");
			this.blockSize = props.getPropertyIntegerValue("blockSize");
			this.classMode = props.getProperty("classMode");
			this.classWriteLoc = props.getProperty("classWriteLoc");
			this.experimentNotes = props.getProperty("experimentNotes", "<No experiment notes given.>");
		}
		catch(Exception e)	// all runtimeExceptions and such resolve here ..
		{
			log.fatal("Error in parsing properties.\n\tProperties file should look like this (with values, of course :). Note, do not fill in full path, program will do this properly:\n" +
					"\n" +
					"numThreadsPer =             \n" +
					"allPairsPath =           \n" +
					"contextsPlus =           \n" +
					"correctLabelDir =        \n" +
					"numFolds =               \n" +
					"classifierType =         \n" +
					"posClassThresh =         \n" +
					"experimentNotes =        \n" +
					"frequencyThresh =        \n" +
					"uniquenessThresh =       \n" +
					"hashBins =               \n" +
					"mutualInformation =      \n" +
					"classMode =              \n" +
					"classWriteLoc =          \n" +
					"\n" +
					"\t(experiment notes are optional, but helpful)\n" +
					"Terminating IMMEDIATELY.");
			// These checks log each field that is still 0 or null, which includes any not reached
			// before the exception, to help locate the failing property.
			if(this.numThreadsPer == 0.0)
				log.info("numThreadsPer is 0.0");
			if(this.allpairs == null)
				log.info("allpairs is null");
			if(this.contextsPlus == null)
				log.info("contextsPlus is null");
			if(correctLabelDir == null)
				log.info("correctLabelDir is null");
			if(numFolds == 0)
				log.info("numFolds is 0");
			if(classifierType == null)
				log.info("classifierType is null");
			if(posClassThresh == 0.0)
				log.info("posClassThresh is 0.0");
			if(frequencyThresh == 0.0)
				log.info("frequencyThresh is 0.0");
			if(uniquenessThresh == 0.0)
				log.info("uniquenessThresh is 0.0");
			if(hashBins == 0)
				log.info("hashBins is 0");
			if(mutualInformation == 0)
				log.info("mutualInformation is 0");
			if(blockSize <= 0)
				log.info("blockSize is <= 0");
			if(this.contextsPlus == null)
				log.info("contextsPlus is null");
			if(classMode == null)
				log.info("classMode is null");
			if(experimentNotes == null)
				log.info("experimentNotes is null");
			
			e.printStackTrace();
			System.exit(1);
		}
		
		StringBuilder err = new StringBuilder();
		if(this.numThreadsPer < 1)
			err.append("ERROR: Number of threads **MUST** be positive! (" + this.numThreadsPer + ")");
		// A leading slash keeps the path as given; otherwise it is taken relative to
		// WSpace.data().
		this.allpairs = this.allpairs.charAt(0) == '/' ? this.allpairs : WSpace.data() + this.allpairs;
		if(!WSpace.fileExists(this.allpairs))
			err.append("ERROR: All-Pairs file does not exist (must be @all-pairs):\n" + this.allpairs + "\n\n");
	
		this.contextsPlus = this.contextsPlus.charAt(0) == '/' ? this.contextsPlus : WSpace.data() + this.contextsPlus;
		if(!WSpace.fileExists(this.contextsPlus))
			err.append("ERROR: Contexts-Plus file does not exist (must be @all-pairs):\n" + this.contextsPlus + "\n\n");
	
		this.correctLabelDir = WSpace.formatDir(this.correctLabelDir);
		this.correctLabelDir = this.correctLabelDir.charAt(0) == '/' ? this.correctLabelDir : WSpace.rtw() + this.correctLabelDir;
		if(!WSpace.directoryExists(this.correctLabelDir))
			err.append("ERROR: Correct labeling directory does not exist (must be @rtw):\n" + this.correctLabelDir + "\n\n");
		
		if(this.numFolds < 1) 
			err.append("ERROR: Number of folds(" + this.numFolds + ") must be more than 1.\n\n");
		this.classifierType = this.classifierType.toUpperCase();
		if(!this.classifierType.equals(SVM) && !this.classifierType.equals(NAIVEBAYES) && !this.classifierType.equals(MAXENT))
			err.append("ERROR: Unknown classifier type (" + this.classifierType + "). Must be SVM, NAIVEBAYES, or MAXENT.\n\n");
		if(this.posClassThresh < 0)
			err.append("ERROR: Positive classification threshold cannot be negative (" + this.posClassThresh + ").\n\n");
		if(this.frequencyThresh < 0)
			err.append("ERROR: Context frequency threshold cannot be negative (" + this.frequencyThresh + ").\n\n");
		if(this.uniquenessThresh < 0)
			err.append("ERROR: Context uniqueness threshold cannot be negative (" + this.uniquenessThresh + ").\n\n");
		if(this.hashBins < 0)
			err.append("ERROR: Hash bins (" + this.hashBins + ") must be positive, or zero to indicate not using.\n\n");
		if(this.mutualInformation < 0)
			err.append("ERROR: Number of contexts to select per label for mutual information (" + this.mutualInformation + ")" + " must be non-negative. \n\n");
		if(this.blockSize < 1)
			err.append("ERROR: Block size for block stochastic optimization (" + this.blockSize + ")" + " must be >= 1. \n\n");
		// MODES
		this.classMode = this.classMode.toUpperCase();
		// Reassigning to the constant makes classMode the very same String object, which the
		// reference comparisons in RunableTrainAndClass.call rely on.
		if(this.classMode.equals(MAX_CLASS))
			classMode = MAX_CLASS;
		else if(this.classMode.equals(NORM_CLASS))
			classMode = NORM_CLASS;
		else if(this.classMode.equals(MAX_ATTEMPTS))
			classMode = MAX_ATTEMPTS;
		else
			err.append("ERROR: Class mode (" + this.classMode + ") is unrecognized.\n\n");
		
		// Make sure there's at least a directory where the user wants to write results to
		this.classWriteLoc = this.classWriteLoc.charAt(0) == '/' ?
				this.classWriteLoc : WSpace.rtw() + this.classWriteLoc;
		// Only the part before the last slash must exist as a directory, because the jobs create
		// the fold files. For example, /out/run1/classes requires /out/run1, and the jobs then
		// write /out/run1/classes_fold0 onward.
		String classWriteLocDir = this.classWriteLoc.substring(0, this.classWriteLoc.lastIndexOf("/"));
		if(!WSpace.directoryExists(classWriteLocDir))
			err.append("ERROR: Classifications write **directory** location does not exist! (" + this.classWriteLoc + ").\n\n");
			
				
		// Exits once with every collected error rather than at the first one found.
		if(err.length() != 0)
		{
			log.fatal("ENCOUNTERED ERRORS IN PROPERTIES!!! (double-check precisenes of inputs, please!)\n");
			log.fatal(err.toString());
			log.fatal("\n\nTerminating immedately.");
			System.exit(1);
		}
	}
	
	/**
	 * Logs the configuration after parsing and normalization, so paths appear with their prefixes
	 * applied.
	 */
	private void displayInputParameters()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("\n**    **    **    **    **    **    **    **    **    **    **    **    **\n");
		sb.append("INPUT PROGRAM ARGUMENTS:\n");
		sb.append("All-Pairs Data:             " + this.allpairs + "\n\n");
		sb.append("Contexts-Plus:              " + this.contextsPlus + "\n\n");
		sb.append("Labeling Directory:         " + this.correctLabelDir + "\n\n");
		sb.append("Number of CV folds:         " + this.numFolds + "\n\n");
		sb.append("Classifier Type:            " + this.classifierType + "\n\n");
		sb.append("Positive Class. Threshold:  " + this.posClassThresh + "\n\n");
		sb.append("Frequency Threshold:        " + this.frequencyThresh + "\n\n");
		sb.append("Uniqueness Threshold:       " + this.uniquenessThresh + "\n\n");
		sb.append("Hash Bins:                  " + this.hashBins + "\n\n");
		sb.append("Mutual Information, #:      " + this.mutualInformation + "\n\n");
		sb.append("Block size:                 " + this.blockSize + "\n\n");
		sb.append("Classification Mode:        " + this.classMode + "\n\n");
		sb.append("Writing Classificaitons to: " + this.classWriteLoc + "\n\n"); 
		sb.append("\n**    **    **    **    **    **    **    **    **    **    **    **    **\n");
		
		log.info(sb.toString());
	}
	
	/**
	 * Hands a new instance to TinkerToyServices, which calls tinkerToyRun. System.exit(0) then
	 * ends the JVM even if other non-daemon threads remain.
	 */
	public static void main(String[] args) throws Exception
	{
		System.out.println("Main start...");
		TinkerToyServices.runTinkerToy(new TrainerAndClassifier(), args);
		System.out.println("          ...main end.");
		System.exit(0);
	}
	
	/**
	 * Parses one all-pairs line: an entity, then tab-separated entries of the form feature -#-
	 * value.
	 */
	public static class AllPairsExtractor implements FeatureExtractor<String>
	{
		public Alphabet featureAlph;
		
		public AllPairsExtractor(Alphabet featureAlph)
		{
			this.featureAlph = featureAlph;
		}
			
		/**
		 * Extract a Map from Features (String's) to Doubles for REALVALUED
		 * data.
		 */
		public Map<String,Double> features(String input)
		{
			// The entity field at index 0 is skipped, and a repeated feature keeps its last value.
			// An entry without the -#- separator makes fbit[1] throw
			// ArrayIndexOutOfBoundsException, and a non-numeric value throws
			// NumberFormatException.
			Map<String,Double> featureVector = new HashMap<String, Double>();
			
			String[] bits = input.split("\\t");
			
			String[] fbit;
			String feature;
			double value;
			for(int i = 1; i < bits.length; i++)
			{
				fbit = bits[i].split(" -#- ");
				feature = fbit[0];
				value = Double.parseDouble(fbit[1]);
				
				featureVector.put(feature, value);
			}
			return featureVector;
		}
		
		
		/**
		 * For e, a -#- 1.0, b -#- 2.0 separated by tabs, this gives entity e with the indices of a
		 * and b and the values 1.0 and 2.0. lookupIndex can add unseen features, so the vector's
		 * dimension is read from featureAlph.size() after every entry has been looked up.
		 */
		public Pair<String, Vector> parse_features(String in)
		{
			String[] bits = in.split("\\t");
			String entity = bits[0];
			int[] features = new int[bits.length - 1];
			double[] values = new double[bits.length - 1];
			
			String[] fbit;
			int i = 1;
			int iMinus1 = 0;
			while(i < bits.length)
			{
				fbit = bits[i].split(" -#- ");
				features[iMinus1] = featureAlph.lookupIndex(fbit[0]);
				values[iMinus1] = Double.parseDouble(fbit[1]);
				
				i++;
				// iMinus1 is kept equal to i-1, the array slot for the entry at bits[i].
				iMinus1 = i-1;
			}
			return new Pair(entity, new SparseDoubleVector(features, values, featureAlph.size()));
		}
	}
	
	/**
	 * Writes one tab-separated row per fold, numbered from 1, then an all row built from the
	 * shared evaluator and the run totals. The second column always prints hashBins. Needs run to
	 * have filled the fold arrays first.
	 */
	public void friendlyEvaluationOutput()
	{
		StringBuilder sb = new StringBuilder("\n\n\n");
		for(int i = 0; i < this.numFolds; i++)
		{
			sb.append((i+1) + "\t" + this.hashBins + "\t" + this.foldPrecisions[i] + "\t" + this.foldRecalls[i] + "\t" + this.foldClassified[i] + "\t" + this.foldPropClassified[i] + "\n");
		}
		sb.append("all" + "\t" + this.hashBins + "\t" + this.eval.microPrecision() + "\t" + this.eval.microRecall() + "\t" + this.classifications + "\t" + this.propClassified + "\n");
		log.info(sb.toString());
	}

}
