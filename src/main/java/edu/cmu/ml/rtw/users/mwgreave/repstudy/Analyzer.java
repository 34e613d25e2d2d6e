/*
 * Reads the run's properties, builds a root Evaluator from the correct labels, and queues one
 * RunableAnalyzer on a thread pool. The task reads each fold's gzipped classification file and,
 * for each of 100 score thresholds, collects the categories scoring above that threshold for every
 * entity. It passes them to a per-threshold Evaluator and records that fold's micro precision and
 * recall. It then writes a gzipped tab-separated table of the mean and standard deviation over
 * folds for each threshold, and returns the same table for logging. Fields set by parseProperties
 * are shared by the task, so run must parse before it queues any work.
 */
package edu.cmu.ml.rtw.users.mwgreave.repstudy;

import edu.cmu.ml.rtw.tinkertoy.TinkerToy;
import edu.cmu.ml.rtw.tinkertoy.TinkerToyServices;
import edu.cmu.ml.rtw.users.mwgreave.cpl.Evaluator;
import edu.cmu.ml.rtw.users.mwgreave.util.IO;
import edu.cmu.ml.rtw.users.mwgreave.util.WSpace;
import edu.cmu.ml.rtw.util.Pair;
import edu.cmu.ml.rtw.util.Properties;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class Analyzer implements TinkerToy {
	
	private static Logger log = Logger.getLogger(Analyzer.class);
	
	public List<Pair<String, String>> anlySettings;

	String classLocBaseStr;
	String writeLocation; // output file, relative to WSpace.rtw() unless absolute
	/**
	 * Fold numbers 0 through numberOfFolds-1, filled at the end of parseProperties; each also
	 * serves directly as an index into the per-threshold precision and recall arrays.
	 */
	int[] foldNums;

	/**
	 * The 100 thresholds 0.00, 0.01, ..., 0.99; a category counts as predicted at a threshold only
	 * when its score is strictly above it.
	 */
	double[] posClassThresh;
	String experimentNotes;
	String correctLabelDir;
	int numExp;
	
	int numThreads;

	/**
	 * Holds the correct labeling; each threshold and each fold works on its own copy, so counts
	 * from different thresholds or folds never mix.
	 */
	public Evaluator rootEval;
	
	
	
	
	public ExecutorService wpool;
	public List<RunableAnalyzer> analyses;
	public List<Future<String>> results;
	
	
	/**
	 * For every threshold, finds the per-fold micro precision and recall and then their mean and
	 * standard deviation, writes the table and returns it as the task's result.
	 */
	public class RunableAnalyzer implements Callable<String> {
		
		/**
		 * Per-fold results for one threshold, indexed by fold number.
		 */
		public class helper {
			double[] precisions;
			double[] recalls;
			
			public helper(int len) {
				precisions = new double[len];
				recalls = new double[len];
			}
		}
		
		
		public RunableAnalyzer() {
		}
		
		@Override
		public String call() throws Exception {
			log.info("in call()");
			
			// Three maps keyed by threshold: accumulated per-fold results, the current fold's
			// evaluator, and the predictions gathered so far for the current entity.
			Map<Double, helper> thresh2precrec = new HashMap<Double, helper>();
			Map<Double, Evaluator> thresh2eval = new HashMap<Double, Evaluator>();
			Map<Double, Set<Pair<String, Double>>> thresh2set = new HashMap<Double, Set<Pair<String, Double>>>();
			
			for (int si=0; si < posClassThresh.length; ++si) {
				double cthresh = posClassThresh[si];
				thresh2eval.put(cthresh, new Evaluator(rootEval)); // copy of the root evaluator
				thresh2set.put(cthresh, new HashSet<Pair<String, Double>>());
				thresh2precrec.put(cthresh, new helper(foldNums.length));
			}
			
			helper h = new helper(foldNums.length);
			// we will do the final summarization right here
			for (Integer fi : foldNums) { // fi = global fold num
				
				
				// The fold's file is the base path with the fold number appended, e.g. base
				// "out/cls" and fold 3 give "out/cls3".
				BufferedReader br = IO.gzipReader(classLocBaseStr + fi);
				
				String line; 
				try {
				while ( (line = br.readLine()) != null) {
					// A line is the entity followed by tab-separated "category : score" pairs.
					String[] bits = line.trim().split("\\t");
					String entity = bits[0]; // entity name
					
					if (log.isDebugEnabled()) log.debug("entity= "+entity);
					
					
					
					// remainder are category : prob
					for (int i = 1; i < bits.length; ++i) {
						String[] b = bits[i].split(" : ");
						// for each classification threshold (lambda_1, 如果分类的得分比较大,就假设这个名字属于目标分类)
						
						double score = Double.parseDouble(b[1]);
						
						for (int si=0; si < posClassThresh.length; ++si) {
							// Example: a score of 0.5 exceeds thresholds 0.00 through 0.49, so the
							// category joins 50 of the 100 sets.
							if (score > posClassThresh[si]) {
								String prediction = b[0]; // prediction == category
								thresh2set.get(posClassThresh[si]).add(new Pair<String, Double>(prediction, score));
							}
						}
					}
					
					// I strongly advocate making this that last thing
					for (int si=0; si < posClassThresh.length; ++si) {
						double cthresh = posClassThresh[si];
						// The entity is scored only after all its pairs are read, and its set is
						// then replaced so its predictions never carry into the next entity.
						thresh2eval.get(cthresh).updateClassificationPerformance(entity, thresh2set.get(cthresh));
						thresh2set.put(cthresh, new HashSet<Pair<String, Double>>());
					}
				}
				} finally {
					br.close();
				}
				log.info("Finished fold:  "+classLocBaseStr + fi);
				
				for (int si=0; si < posClassThresh.length; ++si) {
					double cthresh = posClassThresh[si];
					Evaluator eval = thresh2eval.get(cthresh);
					// Reads this fold's figures and then swaps in a fresh copy, so each fold's
					// precision and recall cover that fold alone rather than a running total.
					thresh2eval.put(cthresh, new Evaluator(rootEval)); // next fold starts from a fresh copy
					h = thresh2precrec.get(cthresh);
					
					// fi can index these arrays directly because fold numbers run from 0 to
					// length-1.
					h.precisions[fi] = eval.microPrecision();
					h.recalls[fi] = eval.microRecall();					
				}
			}
			
			
			
			
			StringBuilder sb = new StringBuilder(); 
			sb.append("classthreshold\tprecision\trecall\tstddev_precision\tsddev_recall\n");
			for (int si=0; si < posClassThresh.length; ++si) {
				double precision = 0.0;
				double recall = 0.0;
				double sdPrecision = 0.0;
				double sdRecall = 0.0;
				
				double cthresh = posClassThresh[si];
				Evaluator eval = thresh2eval.get(cthresh);
				h = thresh2precrec.get(cthresh);
				for (int fi = 0; fi < h.precisions.length; ++fi) {
					precision += h.precisions[fi];
					recall += h.recalls[fi];
					
					log.fatal("\th.precisions["+fi+"]= "+h.precisions[fi] + "\t\th.recalls["+fi+"]= "+h.recalls[fi]);
					
					if (log.isDebugEnabled()) log.debug("\th.precisions["+fi+"]= "+h.precisions[fi] + "\t\th.recalls["+fi+"]= "+h.recalls[fi]);
				}
				// Mean over folds; parseProperties exits unless numberOfFolds is at least 1, so
				// the divisor is never zero.
				precision /= h.precisions.length;
				recall /= h.recalls.length;
				for (int fi = 0; fi < h.precisions.length; ++fi) {
					double p = h.precisions[fi] - precision;
					double r = h.recalls[fi] - recall;
					
					sdPrecision += p*p; 
					sdRecall += r*r;
				}
				// Root of the mean squared deviation from the fold mean; e.g. fold precisions
				// 0.4 and 0.6 give mean 0.5 and sqrt((0.01+0.01)/2) = 0.1.
				sdPrecision = Math.sqrt(sdPrecision / h.precisions.length);
				sdRecall = Math.sqrt(sdRecall / h.recalls.length);
				
				
				sb.append(cthresh + "\t" + precision + "\t" + recall + "\t" + sdPrecision + "\t" + sdRecall + "\n");
			}
			
			// writeLocation is an absolute path once parseProperties has run, and the table is
			// written gzip-compressed.
			BufferedWriter bw = IO.gzipWriter(writeLocation);
			String output = sb.toString();
			bw.write(output);
			
			bw.close();
			return output;
		}
		
	}

	/**
	 * Defaults to one worker thread; a numThreads property can still change it.
	 */
	public Analyzer() {
		this(1);
	}
	
	public Analyzer(int numThreads) {
		log.setLevel(Level.DEBUG);
		this.numThreads = numThreads;
		analyses = new ArrayList<RunableAnalyzer>();
		// The pool is sized from the constructor argument; parseProperties builds a new one only
		// when the property gives a different count.
		wpool = Executors.newFixedThreadPool(numThreads);
	}
	
	@SuppressWarnings("deprecation")
	public void run(Properties props) throws IOException, InterruptedException, ExecutionException {
		parseProperties(props);

		// Only a ClassNotFoundException switches to reading the labeling from the directory with
		// category ancestors; other failures, such as an IOException, propagate out of run.
		try { // look for a serialized correct labeling
			rootEval = new Evaluator(WSpace.categoryAlphabet(), 
					Evaluator.deserializeCorrectLabeling(correctLabelDir+".serializedHashMap"));
		} catch (ClassNotFoundException e) {
			rootEval = new Evaluator(WSpace.categoryAlphabet(),
					correctLabelDir, WSpace.categoryAncestors());
		}
		
		// Overwrites any earlier value, so exactly one analysis task is queued.
		numExp = 1;
		for (int i=0; i < numExp; ++i) {
			if (log.isDebugEnabled()) log.debug("ADDDING:  i="+i);
			analyses.add( new RunableAnalyzer());
		}
		
		// invokeAll blocks until every task finishes; get() below then returns each table, or
		// rethrows a task's failure wrapped in ExecutionException.
		results = wpool.invokeAll(analyses);
		// Done scheduling the processing of the Entities.
		String finalout = "";
		for (int i=0; i < results.size(); ++i) {
			log.info("Results for analysis: "+i + "\n\n");
			log.info("\n"+results.get(i).get());
		}
		
		log.info("\n\n\nAnalyzer: FINISHED RUNNING.\n\n\n");
	}


	
	private void parseProperties(Properties props) {
		// START LEARNIN' THAT PROPERTIES FILE.
		int numberOfFolds = -1;
		int numOldThreads = numThreads;

		try {
			
			
			// Falls back to the thread count that the constructor set.
			numThreads = props.getPropertyIntegerValue("numThreads", numThreads);

			classLocBaseStr = props.getProperty("classLocBaseStr");
			writeLocation = props.getProperty("writeLocation");

			numberOfFolds = props.getPropertyIntegerValue("numberOfFolds");

			correctLabelDir = props.getProperty("correctLabelDir");

			experimentNotes = props.getProperty("experimentNotes", "<No experiment notes given.>");
			
			
			posClassThresh = new double[100];
			for (int i=0; i < 100; ++i) {
				posClassThresh[i] = i / 100.0;
			}

			final StringBuilder err = new StringBuilder();
			
			if (numberOfFolds < 1) // must be positive
				err.append("ERROR: Number of folds must be >= 1 ("+ numberOfFolds +").\n\n");
			

			correctLabelDir = WSpace.formatDir(correctLabelDir);
			// Paths not starting with '/' are resolved against WSpace.rtw(); a null or empty path
			// throws here, and the catch below logs it and exits.
			correctLabelDir = correctLabelDir.charAt(0) == '/' ? correctLabelDir : WSpace.rtw() + correctLabelDir;
			if (!WSpace.directoryExists(correctLabelDir))
				err.append("ERROR: correctLabelDir Does not exist:  " + correctLabelDir);
			

			classLocBaseStr = classLocBaseStr.charAt(0) == '/' ? classLocBaseStr : WSpace.rtw() + classLocBaseStr;
			
			writeLocation = writeLocation.charAt(0) == '/' ? writeLocation : WSpace.rtw() + writeLocation;
			
			
			// All problems are gathered first, so one run reports every one of them before
			// exiting.
			if (err.length() != 0) {
				log.fatal("ENCOUNTERED ERRORS IN PROPERTIES!!! (double-check precisenes of inputs, please!)\n");
				log.fatal(err.toString());
				log.fatal("\n\nTerminating immedately.");
				System.exit(1);
			}
			
		} catch (final Exception e) {
			log.fatal("Error in parsing properties.\n\tProperties file should look like this (WITH ARRAYS) (with values, of course :). Note, do not fill in full path, program will do this properly:\n\n" + 
					"correctLabelDir =        \n" +
					"classLocBaseStr =        \n" +
					"writeLocation =          \n" +
					"\n\n" + 
					"\t(experiment notes are optional, but helpful)\n" +
					"Terminating IMMEDIATELY.");
			
			if (correctLabelDir == null) log.info("correctLabelDir is null");
			if (posClassThresh == null) log.info("posClassThresh is null");
			if (experimentNotes == null) log.info("experimentNotes is null");
			
			e.printStackTrace();
			System.exit(1);
		}
		
		
		// Built after the try block, because the exits above ensure numberOfFolds is at least 1 by
		// this point.
		foldNums = new int[numberOfFolds];
		for (int i=0; i < numberOfFolds; ++i)
			foldNums[i] = i;
		
		log.info("VERIFY THESE WRITE LOCATIONS: ANALYSIS RESULTS WILL BE WRITTEN HERE.\n\t\t"+
				" MAKE SURE THEY ARE *COMPLETELY* VALID!!");

		log.debug("Number of old threads:  " + numOldThreads + "\tNumber of new threads:  " + numThreads);
		if (numOldThreads != numThreads) // possibly resize the number of threads in the pool
			wpool = Executors.newFixedThreadPool(numThreads);

		log.info("numberOfFolds=   "+numberOfFolds);
		log.info("numThreads=      "+numThreads);
		log.info("classLocBaseStr= "+classLocBaseStr);
		log.info("writeLocation=   "+writeLocation);
		log.info("correctLabelDir= "+correctLabelDir);
		log.info("experimentNotes= "+experimentNotes);
		log.fatal("Finished parsing properties.");
	}

	@Override
	public void tinkerToyRun(TinkerToyServices tts)
			throws Exception {
		run(tts.getProperties());
		log.info("Ran analysis, exiting with status 0.");
		// Exits explicitly because a fixed pool's default threads are non-daemon and would keep
		// the JVM alive after run returns.
		System.exit(0);
	}
	
	public static void main(String[] args) {
		// Uses two worker threads unless the numThreads property says otherwise.
		TinkerToyServices.runTinkerToy(new Analyzer(2), args);
	}

}
