/*
 * Runs N-fold cross-validation of a tinker toy against gold category and relation instances taken
 * from a KB. The working directory is prepared first, then training data files are generated from
 * the KB and read back into per-predicate sets of gold positive and negative pairs. For each fold
 * the toy is run with the fold number and the training file paths, and its theo commands output is
 * read into score-sorted prediction lists. Those predictions are scored against the gold sets,
 * written as a per-fold table, and finally averaged across folds into an aggregate table.
 * initialize() must run before the other steps, because it sets the file paths and the detail
 * stream they use.
 */
package edu.cmu.ml.rtw.tools;

import edu.cmu.ml.rtw.kb.CategoryTrainingExample;
import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.KbUtility;
import edu.cmu.ml.rtw.kb.RTWDeleteCommand;
import edu.cmu.ml.rtw.kb.RTWPutValueCommand;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.kb.RelationTrainingExample;
import edu.cmu.ml.rtw.kb.TheoCommand;
import edu.cmu.ml.rtw.kb.TheoCommandsFileReader;
import edu.cmu.ml.rtw.tinkertoy.TinkerToyInvoker;
import edu.cmu.ml.rtw.util.Pair;
import edu.cmu.ml.rtw.util.Properties;
import edu.cmu.ml.rtw.util.files.FileUtility;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/** DoNFoldCV performs N-fold cross-validation of a TinkerToy.
	*/

public class DoNFoldCV
{
	private static final Logger log = Logger.getLogger(DoNFoldCV.class);

	///////////////////////////////////////////////////////////////////////////
	// INNER CLASSES
	///////////////////////////////////////////////////////////////////////////

	static class Prediction implements java.lang.Comparable<Prediction>
	{
		/**
		 * One scored prediction read from the toy's output; arg2 is null for category predictions,
		 * matching how category gold pairs are keyed.
		 */
		public String predicate;
		public String arg1;
		public String arg2;
		public double score;
		public String provenance;
		/**
		 * Orders by score ascending, so Collections.sort in accumulateTCF puts the lowest-scoring
		 * prediction first; equal scores compare as 0.
		 */
		public int compareTo(Prediction other)
		{
			return Double.compare(score, other.score);
		}
	}

	/**
	 * Holds a confusion matrix and score statistics for one predicate or one averaged row; the
	 * counts are doubles so that divide() can turn summed counts into averages.
	 */
	static class Evaluation
	{
		public String name;
		/**
		 * tp/fp/fn/tn count gold-matched predictions by gold truth and by whether the score beat
		 * the threshold; the tmin/tsum and fmax/fsum pairs track scores of gold-true and
		 * gold-false predictions respectively.
		 */
		public double tp;
		public double fp;
		public double fn;
		public double tn;
		public double tmin;
		public double tsum;
		public double fmax;
		public double fsum;
		public double recall;
		public double precision;
		public double f1;
		public double tavg;
		public double favg;
		public double minsep;
		public double avgsep;

		/**
		 * Derived metrics start as NaN, which add() reads as "not computed". tmin starts at 1 and
		 * fmax at 0, so a predicate with no gold-true predictions keeps tmin 1 and gets minsep = 1
		 * - fmax.
		 */
		public Evaluation(String name)
		{
			this.name = name;
			this.tp = 0;
			this.fp = 0;
			this.fn = 0;
			this.tn = 0;
			this.tmin = 1;
			this.tsum = 0;
			this.fmax = 0;
			this.fsum = 0;
			this.recall = Double.NaN;
			this.precision = Double.NaN;
			this.f1 = Double.NaN;
			this.tavg = Double.NaN;
			this.favg = Double.NaN;
			this.minsep = Double.NaN;
			this.avgsep = Double.NaN;
		}

		public void printColumnNames(PrintStream out)
		{
			out.println(String.format("%36s\tTP\tFP\tFN\tTN\tRECALL\tPREC\tF1\tTAVG\tFAVG\tMINSEP\tAVGSEP", ""));
		}

		/**
		 * Derives the rates from the counts, e.g. tp=3, fn=1, fp=1, tn=5 gives recall 3/4=0.75,
		 * precision 3/4=0.75, f1 0.75, tavg=tsum/4, favg=fsum/6. A zero denominator such as
		 * tp+fn=0 yields NaN (0/0) under double arithmetic.
		 */
		public void calculate()
		{
			this.recall = tp / (tp + fn);
			this.precision = tp / (tp + fp);
			this.f1 = 2.0 * (precision * recall / (precision + recall));
			double tcnt = tp + fn;
			this.tavg = tsum / tcnt;
			double fcnt = fp + tn;
			this.favg = fsum / fcnt;
			this.minsep = tmin - fmax;
			this.avgsep = tavg - favg;
		}

		public void printColumnValues(PrintStream out)
		{
			// Counts are cast to int, so an averaged count such as 2.5 prints as 2.
			out.println(String.format("%36s\t%d\t%d\t%d\t%d\t%.4f\t%.4f\t%.4f\t%.4f\t%.4f\t%.4f\t%.4f", name, (int)tp, (int)fp, (int)fn, (int)tn, recall, precision, f1, tavg, favg, minsep, avgsep));
		}

		/**
		 * Sums another evaluation's counts and derived metrics into this one. A NaN here is first
		 * replaced by 0 and a NaN in eval is skipped, so a predicate whose metric could not be
		 * computed contributes 0 to the sum while still counting in the later divide(). For
		 * example, recall NaN plus 0.8 gives 0.8. tmin, tsum, fmax and fsum are left untouched.
		 */
		public void add(Evaluation eval)
		{
			tp += eval.tp;
			fp += eval.fp;
			fn += eval.fn;
			tn += eval.tn;
			if (Double.isNaN(recall)) recall = 0;
			if (Double.isNaN(precision)) precision = 0;
			if (Double.isNaN(f1)) f1 = 0;
			if (Double.isNaN(tavg)) tavg = 0;
			if (Double.isNaN(favg)) favg = 0;
			if (Double.isNaN(minsep)) minsep = 0;
			if (Double.isNaN(avgsep)) avgsep = 0;
			if (!Double.isNaN(eval.recall)) recall += eval.recall;
			if (!Double.isNaN(eval.precision)) precision += eval.precision;
			if (!Double.isNaN(eval.f1)) f1 += eval.f1;
			if (!Double.isNaN(eval.tavg)) tavg += eval.tavg;
			if (!Double.isNaN(eval.favg)) favg += eval.favg;
			if (!Double.isNaN(eval.minsep)) minsep += eval.minsep;
			if (!Double.isNaN(eval.avgsep)) avgsep += eval.avgsep;
		}

		/**
		 * Turns sums from add() into means. tmin, tsum, fmax and fsum are not divided, so in
		 * combined rows they keep their constructor values.
		 */
		public void divide(double denominator)
		{
			tp /= denominator;
			fp /= denominator;
			fn /= denominator;
			tn /= denominator;
			recall /= denominator;
			precision /= denominator;
			f1 /= denominator;
			tavg /= denominator;
			favg /= denominator;
			minsep /= denominator;
			avgsep /= denominator;
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// DATA MEMBERS
	///////////////////////////////////////////////////////////////////////////

	// Commandline Switches
	protected String kbLocation = null;
	/**
	 * Relative to the process's current directory; replaced by --dir.
	 */
	protected String workingDir = "doNFoldCVWorkingDir";
	protected String tinkerToy = null;
	/**
	 * Stays null until the third positional argument is parsed; run() uses the null to detect
	 * missing arguments.
	 */
	protected Integer cvFolds = null;
	protected boolean skipCategories = false;
	protected boolean skipRelations = false;
	protected boolean justOne = false;
	protected boolean doTokens = false;
	/**
	 * Either reuse flag also stops initialize() from wiping an existing working directory.
	 */
	protected boolean reuseExistingTDIFiles = false;
	protected boolean reuseExistingOutputs = false;
	protected boolean detailLog = false;
	/**
	 * A prediction counts as positive only when its score is strictly greater, so a score of
	 * exactly 0.5 is a negative.
	 */
	protected double yesThreshold = 0.5;

	// Training Data
	protected String categoryTrainingDataFile = null;
	/**
	 * Both training data paths stay null when their side is skipped. Null disables generating that
	 * data, loading its gold pairs and passing its path to the toy.
	 */
	protected String relationTrainingDataFile = null;

	// Evaluation Data
	protected Map<String,Set<Pair<String,String>>> goldPositives = null;
	/**
	 * Map each predicate name to the (arg1, arg2) pairs labelled positive or negative for it, with
	 * arg2 null for categories. Filled by buildGoldMaps and read by evaluate.
	 */
	protected Map<String,Set<Pair<String,String>>> goldNegatives = null;

	// Useful things
	protected PrintStream detailOut = null;

	///////////////////////////////////////////////////////////////////////////
	// METHODS
	///////////////////////////////////////////////////////////////////////////

	protected void initialize()
	{
		try {

			// A missing directory is created. An existing one is deleted and recreated unless a
			// reuse flag is set, in which case its earlier training files and toy outputs remain
			// available.
			File f = new File(workingDir);
			if (!f.exists()) {
				f.mkdirs();
			}
			else if (!reuseExistingTDIFiles && !reuseExistingOutputs) {
				FileUtility.deleteDirectory(f);
				f.mkdirs();
			}

			if (!skipCategories) {
				// The paths end in ".gz"; createTrainingDataFiles strips those three characters
				// before handing the path to the converter.
				String ctd = workingDir + "/ctdi.gz";
				categoryTrainingDataFile = ctd;
			}

			if (!skipRelations) {
				String ctd = workingDir + "/rtdi.gz";
				relationTrainingDataFile = ctd;
			}

			// PrintStream(String) creates or truncates detail.txt; evaluate writes one line per
			// gold-matched prediction to it, and doNFoldCV closes it at the end.
			this.detailOut = new PrintStream(workingDir + "/detail.txt");

		} catch (Exception e) {
			throw new RuntimeException("initialize()", e);
		}
	}

	///////////////////////////////////////////////////////////////////////////

	protected void createTrainingDataFiles()
	{
		log.info("Creating training data files...");

		// Category data is generated only when its path was set and, with --reuseTrain, only when
		// no file already exists at that path.
		boolean generateCategories = categoryTrainingDataFile != null;
		if (generateCategories && reuseExistingTDIFiles) {
			File f = new File(categoryTrainingDataFile);
			if (f.exists()) {
				log.info("Reusing existing category training data file " + categoryTrainingDataFile);
				generateCategories = false;
			}
		}
		if (generateCategories) {
			String stripped = categoryTrainingDataFile.substring(0, categoryTrainingDataFile.length() - 3);
			// The boolean third argument is false for category data here and true for relation
			// data below.
			KbToTextFileConverter.convertKbToTextFile(kbLocation, doTokens, false, stripped);
		}

		boolean generateRelations = relationTrainingDataFile != null;
		if (generateRelations && reuseExistingTDIFiles) {
			File f = new File(relationTrainingDataFile);
			if (f.exists()) {
				log.info("Reusing existing relation training data file " + relationTrainingDataFile);
				generateRelations = false;
			}
		}
		if (generateRelations) {
			String stripped = relationTrainingDataFile.substring(0, relationTrainingDataFile.length() - 3);
			KbToTextFileConverter.convertKbToTextFile(kbLocation, doTokens, true, stripped);
		}
	}

	///////////////////////////////////////////////////////////////////////////

	protected void buildGoldMaps()
	{
		// Fresh maps on each call, so gold pairs from an earlier call are discarded.
		goldPositives = new HashMap<String,Set<Pair<String,String>>>();
		goldNegatives = new HashMap<String,Set<Pair<String,String>>>();

		if (categoryTrainingDataFile != null) {

			// Each category example carries one entity plus lists of positive and negative
			// categories; the entity is filed under every listed category with a null second
			// argument.
			KbTextFileIterator kbfItr = new KbTextFileIterator(categoryTrainingDataFile);
			for (Iterator<CategoryTrainingExample> ctdi = kbfItr.getCategoryFileIterator(); ctdi.hasNext();) {

				CategoryTrainingExample cte = ctdi.next();

				String arg1 = cte.getEntity().asString();

				for (RTWValue cat: cte.getPositiveCategories()) {
					String c = cat.asString();
					Set<Pair<String,String>> set = goldPositives.get(c);
					if (set == null) {
						set = new HashSet<Pair<String,String>>();
						goldPositives.put(c, set);
					}
					// Sets are created lazily per predicate; a repeated entity for the same
					// category is stored once by the HashSet.
					set.add(new Pair<String,String>(arg1, null));
				}

				for (RTWValue cat: cte.getNegativeCategories()) {
					String c = cat.asString();
					Set<Pair<String,String>> set = goldNegatives.get(c);
					if (set == null) {
						set = new HashSet<Pair<String,String>>();
						goldNegatives.put(c, set);
					}
					set.add(new Pair<String,String>(arg1, null));
				}
			}
		}

		if (relationTrainingDataFile != null) {

			KbTextFileIterator kbfItr = new KbTextFileIterator(relationTrainingDataFile);
			for (Iterator<RelationTrainingExample> rtdi = kbfItr.getRelationFileIterator(); rtdi.hasNext();) {

				RelationTrainingExample rte = rtdi.next();

				// Relation examples give both arguments, keyed under each listed relation in the
				// same shared maps as categories.
				String arg1 = rte.getArg1().asString();
				String arg2 = rte.getArg2().asString();

				for (RTWValue rel: rte.getPositiveRelations()) {
					String c = rel.asString();
					Set<Pair<String,String>> set = goldPositives.get(c);
					if (set == null) {
						set = new HashSet<Pair<String,String>>();
						goldPositives.put(c, set);
					}
					set.add(new Pair<String,String>(arg1, arg2));
				}

				for (RTWValue rel: rte.getNegativeRelations()) {
					String c = rel.asString();
					Set<Pair<String,String>> set = goldNegatives.get(c);
					if (set == null) {
						set = new HashSet<Pair<String,String>>();
						goldNegatives.put(c, set);
					}
					set.add(new Pair<String,String>(arg1, arg2));
				}
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////

	protected void accumulatePrediction(Map<String,List<Prediction>> predMap,
										String predicate,
										String arg1,
										String arg2,
										double score,
										String provenance)
	{
		try {
			// NaN scores are dropped silently, so they are neither counted nor written to
			// detail.txt.
			if (Double.isNaN(score)) {
				return;
			}

			// Prediction lists are created lazily, one per predicate name.
			List<Prediction> list = predMap.get(predicate);
			if (list == null) {
				list = new ArrayList<Prediction>();
				predMap.put(predicate, list);
			}

			Prediction p = new Prediction();
			p.predicate = predicate;
			p.arg1 = arg1;
			p.arg2 = arg2;
			p.score = score;
			p.provenance = provenance;
			list.add(p);

		} catch (Exception e) {
			throw new RuntimeException("accumulatePrediction(<predMap>, \"" + predicate + "\", \"" + arg1 + "\", \"" + arg2 + "\", " + score + ", \"" + provenance + "\")", e);
		}
	}

	/**
	 * Turns a delete command into score-0 predictions; with any threshold of 0 or more these count
	 * as negatives, e.g. a deleted gold-positive pair adds to fn and a deleted gold-negative pair
	 * adds to tn. Delete types not listed here add nothing.
	 */
	protected void accumulateTC(Map<String,List<Prediction>> predMap,
								RTWDeleteCommand cmd)
	{
		try {

			// All of these cases assign a score of 0 except 'batch',
			// which may contain a mixture of things.

			if (cmd.deleteType.equals("agentsp")) {
				// For agentsp the location is read as [entity, predicate, value]; when the middle
				// element is "generalizations" the third element is the category and there is no
				// arg2.
				String predicate = cmd.location.get(1);
				if (predicate.equals("generalizations")) {
					predicate = cmd.location.get(2);
					String arg1 = cmd.location.get(0);
					accumulatePrediction(predMap, predicate, arg1, null, 0, cmd.justification);
				} else {
					String arg1 = cmd.location.get(0);
					String arg2 = cmd.location.get(2);
					accumulatePrediction(predMap, predicate, arg1, arg2, 0, cmd.justification);
				}
			}

			else if (cmd.deleteType.equals("depromoteCat")) {
				// depromoteCat gives the category in location[0] and the entity in the value.
				String predicate = cmd.location.get(0);
				String arg1 = cmd.value.asString();
				accumulatePrediction(predMap, predicate, arg1, null, 0, cmd.justification);
			}

			else if (cmd.deleteType.equals("depromoteRel")) {
				// depromoteRel names the relation in the predicate field, arg1 in location[0] and
				// arg2 in the value.
				String predicate = cmd.predicate.asString();
				String arg1 = cmd.location.get(0);
				String arg2 = cmd.value.asString();
				accumulatePrediction(predMap, predicate, arg1, arg2, 0, cmd.justification);
			}

			else if (cmd.deleteType.equals("batch")) {
				// A batch is unpacked recursively, so nested batches are handled to any depth.
				for (RTWDeleteCommand c: cmd.batch) {
					accumulateTC(predMap, c);
				}
			}

		} catch (Exception e) {
			throw new RuntimeException("accumulateTC(<predMap>, " + cmd + ")", e);
		}
	}

	protected void accumulateTC(Map<String,List<Prediction>> predMap,
								RTWPutValueCommand cmd)
	{
		try {

			// A put without a probability (such as the run's history event) is no prediction.
			if (cmd.getProbability() == null) return;

			// The entity list is read as [arg1, predicate] for candidateValues puts; other slots
			// use only its first element.
			List<String> entity = cmd.getEntity();

			// For candidateValues on a generalizations entity, the value is the category;
			// otherwise the value is the relation's second argument.
			if (cmd.getSlot().equals("candidateValues")) {
				String predicate = entity.get(1);
				if (predicate.equals("generalizations")) {
					predicate = cmd.getValue().asString();
					String arg1 = entity.get(0);
					if (cmd.getEntityIsLiteral()) {
						// Literal strings are passed through normalizeEntityName before becoming
						// prediction keys; non-literal entities are used as given.
						arg1 = KbUtility.normalizeEntityName(arg1);
					}
					accumulatePrediction(predMap, predicate, arg1, null, cmd.getProbability(), cmd.getComment());
				} else {
					String arg1 = entity.get(0);
					if (cmd.getEntityIsLiteral()) {
						arg1 = KbUtility.normalizeEntityName(arg1);
					}
					String arg2 = cmd.getValue().asString();
					if (cmd.getValueIsLiteral()) {
						arg2 = KbUtility.normalizeEntityName(arg2);
					}
					accumulatePrediction(predMap, predicate, arg1, arg2, cmd.getProbability(), cmd.getComment());
				}
			}

			else if (cmd.getSlot().equals("generalizations")) {

				String predicate = cmd.getValue().asString();
				// A generalizations put whose value is "slot" is not recorded as a prediction.
				if (!predicate.equals("slot")) {
					String arg1 = entity.get(0);
					if (cmd.getEntityIsLiteral()) {
						arg1 = KbUtility.normalizeEntityName(arg1);
					}
					accumulatePrediction(predMap, predicate, arg1, null, cmd.getProbability(), cmd.getComment());
				}
			}

			else if (cmd.getSlot().startsWith("concept:")) {
				String predicate = cmd.getSlot();
				String arg1 = entity.get(0);
				if (cmd.getEntityIsLiteral()) {
					arg1 = KbUtility.normalizeEntityName(arg1);
				}
				String arg2 = cmd.getValue().asString();
				if (cmd.getValueIsLiteral()) {
					arg2 = KbUtility.normalizeEntityName(arg2);
				}
				accumulatePrediction(predMap, predicate, arg1, arg2, cmd.getProbability(), cmd.getComment());
			}

		} catch (Exception e) {
			throw new RuntimeException("accumulateTC(<predMap>, " + cmd + ")", e);
		}
	}

	/**
	 * Dispatches on the runtime type; theo commands that are neither puts nor deletes are ignored.
	 */
	protected void accumulateTC(Map<String,List<Prediction>> predMap,
								TheoCommand cmd)
	{
		if (cmd instanceof RTWPutValueCommand) {
			accumulateTC(predMap, (RTWPutValueCommand) cmd);
		} else if (cmd instanceof RTWDeleteCommand) {
			accumulateTC(predMap, (RTWDeleteCommand) cmd);
		}
	}

	/**
	 * Reads a whole theo commands file into per-predicate prediction lists, all held in memory at
	 * once.
	 */
	protected Map<String,List<Prediction>> accumulateTCF(String tcfName)
	{
		try {
			Map<String,List<Prediction>> predMap = new HashMap<String,List<Prediction>>();

			TheoCommandsFileReader in = new TheoCommandsFileReader(tcfName);
			int cnt = 0;
			try {
			// cnt is the zero-based index of the command being read; it is used in the error
			// message and the progress log. Progress is logged every 1,000,000 commands, e.g.
			// cnt=999999 logs "Read 1000k commands".
			for (; in.hasNext(); cnt++) {
				try {
					accumulateTC(predMap, in.next());
					if ((cnt + 1) % 1000000 == 0) {
						log.info("Read " + ((cnt + 1) / 1000) + "k commands...");
					}
				} catch (Exception e) {
					throw new RuntimeException("Reading command " + cnt, e);
				}
			}
			log.info("Read " + cnt + " commands in total.");
			} finally {
				// The reader is closed whether reading finishes or fails.
				in.close();
			}

			for (List<Prediction> list: predMap.values()) {
				// Sorting is ascending by score, so each predicate's lines in detail.txt appear
				// lowest score first.
				Collections.sort(list);
			}

			return predMap;

		} catch (Exception e) {
			throw new RuntimeException("accumulateTCF(\"" + tcfName + "\")", e);
		}
	}

	///////////////////////////////////////////////////////////////////////////

	protected Map<String,Evaluation> aggregate(Collection<Map<String,Evaluation>> evalMaps)
	{
		// Averages fold evaluations per key, including the ~MICRO-AVG and ~MACRO-AVG rows, by
		// summing with add() and dividing by the number of folds. A predicate absent from some
		// folds is still divided by the full fold count, e.g. recall 0.6 in one of two folds
		// averages to 0.3. With --justOne there is a single map, so the values come out unchanged.
		Map<String,Evaluation> aggMap = new HashMap<String,Evaluation>();

		int numMaps = 0;
		for (Map<String,Evaluation> evalMap: evalMaps) {
			++numMaps;
			for (String pred: evalMap.keySet()) {
				Evaluation eval = evalMap.get(pred);
				Evaluation dst = aggMap.get(pred);
				if (dst == null) {
					dst = new Evaluation(pred);
					aggMap.put(pred, dst);
				}
				dst.add(eval);
			}
		}

		for (String pred: aggMap.keySet()) {
			Evaluation dst = aggMap.get(pred);
			dst.divide(numMaps);
		}

		return aggMap;
	}

	///////////////////////////////////////////////////////////////////////////

	protected Map<String,Evaluation> evaluate(Map<String,List<Prediction>> predMap)
	{
		// Scores each predicate's predictions against its gold sets and adds two summary rows.
		// Their '~' prefix sorts after letters and digits, so writeEvaluation prints them last.
		Map<String,Evaluation> evalMap = new HashMap<String,Evaluation>();
		Evaluation microavg = new Evaluation("~MICRO-AVG");
		Evaluation macroavg = new Evaluation("~MACRO-AVG");

		List<String> preds = new ArrayList<String>(predMap.keySet());
		Collections.sort(preds);
		for (String pred: preds) {
			List<Prediction> list = predMap.get(pred);
			Set<Pair<String,String>> gp = goldPositives.get(pred);
			Set<Pair<String,String>> gn = goldNegatives.get(pred);
			// A predicate with no gold entries gets empty sets, so all its predictions are skipped
			// and its counts stay at zero.
			if (gp == null) {
				gp = Collections.emptySet();
			}
			if (gn == null) {
				gn = Collections.emptySet();
			}
			if (detailLog) {
				log.debug(gp.size() + " gold positives and " + gn.size() + " gold negatives for " + pred);
			}
			Evaluation eval = new Evaluation(pred);
			evalMap.put(pred, eval);
			for (Prediction p: list) {
				Boolean isTrue = null;
				// The pair is looked up in the positive set first, so a pair listed as both
				// positive and negative counts as true. Pairs in neither set are not scored at
				// all.
				Pair<String,String> pair = new Pair<String,String>(p.arg1, p.arg2);
				if (gp != null && gp.contains(pair)) {
					isTrue = true;
				}
				else if (gn != null && gn.contains(pair)) {
					isTrue = false;
				} else {
					continue;
				}
				boolean isPositive = (p.score > yesThreshold);
				detailOut.println(pred + ": " + p.arg1 + ", " + p.arg2 + "\ttrue=" + isTrue + " pos=" + isPositive + " " + p.score + "\t" + p.provenance);
				// Gold-true predictions update tmin and tsum and land in tp or fn; gold-false ones
				// update fmax and fsum and land in fp or tn. Both the predicate row and the micro
				// row are updated.
				if (isTrue) {
					if (p.score < eval.tmin) {
						eval.tmin = p.score;
					}
					eval.tsum += p.score;
					if (p.score < microavg.tmin) {
						microavg.tmin = p.score;
					}
					microavg.tsum += p.score;
					if (isPositive) {
						++eval.tp;
						++microavg.tp;
					} else {
						++eval.fn;
						++microavg.fn;
					}
				} else {
					if (p.score > eval.fmax) {
						eval.fmax = p.score;
					}
					eval.fsum += p.score;
					if (p.score > microavg.fmax) {
						microavg.fmax = p.score;
					}
					microavg.fsum += p.score;
					if (isPositive) {
						++eval.fp;
						++microavg.fp;
					} else {
						++eval.tn;
						++microavg.tn;
					}
				}
			}
			// Each predicate's metrics are derived from its own counts and then summed into the
			// macro row.
			eval.calculate();
			macroavg.add(eval);
		}

		// The macro row is only divided and never passed through calculate(), so its rates are
		// means of the per-predicate rates. The micro row derives its rates from pooled counts.
		// For example, A with tp=1, fn=0 and B with tp=1, fn=3 give macro recall (1+0.25)/2=0.625
		// but micro recall 2/5=0.4.
		macroavg.divide(preds.size());
		evalMap.put(macroavg.name, macroavg);

		microavg.calculate();
		evalMap.put(microavg.name, microavg);

		return evalMap;
	}

	///////////////////////////////////////////////////////////////////////////

	protected void writeEvaluation(PrintStream out, Map<String,Evaluation> evalMap)
	{
		try {
			// Rows are printed in sorted key order, with one header line before the first row; an
			// empty map prints nothing, not even the header.
			List<String> preds = new ArrayList<String>(evalMap.keySet());
			Collections.sort(preds);

			boolean first = true;
			for (String pred: preds) {
				Evaluation eval = evalMap.get(pred);
				if (first) {
					eval.printColumnNames(out);
					first = false;
				}
				eval.printColumnValues(out);
			}

		} catch (Exception e) {
			throw new RuntimeException("writeEvaluation(<out>, <evalMap>>)", e);
		}
	}

	protected void writeEvaluation(String outFile, Map<String,Evaluation> evalMap)
	{
		try {
			// The file is created or truncated and is closed in the finally block even if writing
			// fails.
			PrintStream out = new PrintStream(outFile);
			try {
				writeEvaluation(out, evalMap);
			} finally {
				out.close();
			}

		} catch (Exception e) {
			throw new RuntimeException("writeEvaluation(\"" + outFile + "\", <evalMap>)", e);
		}
	}

	///////////////////////////////////////////////////////////////////////////

	protected void doNFoldCV()
	{
		try {
			// Steps must run in this order: initialize sets the paths, training files are
			// generated from those paths, and gold maps are read from the files. The KB is opened
			// only around gold map building and closed before any fold runs the toy, which is
			// given the KB location itself.
			initialize();

			createTrainingDataFiles();

			KbManipulation.setDbFilePath(kbLocation, true);

			log.info("Building map of gold instances...");

			buildGoldMaps();

			KbManipulation.closeDBs();

			List<Map<String,Evaluation>> evalList = new ArrayList<Map<String,Evaluation>>(cvFolds);

			// Fold indices passed to the toy are zero-based, while the log messages count folds
			// from 1.
			for (int cvFold = 0; cvFold < cvFolds; ++cvFold) {

				//
				// Run the tinker toy for this cvFold.
				//
				if (!reuseExistingOutputs) {
					// Skipped with --reuseOutputs, in which case each <toy>.<fold>.tcf must
					// already exist in the working directory.
					log.info("Running " + tinkerToy + " for fold " + (cvFold + 1) + " of " + cvFolds + "...");
					TinkerToyInvoker tti = new TinkerToyInvoker(tinkerToy, 0, "DoNFoldCV");
					Properties ttp = new Properties();
					// The toy receives the fold count, its fold index and whichever training data
					// paths were set, through overridden properties.
					ttp.setProperty("cvFolds", cvFolds);
					ttp.setProperty("cvFold", cvFold);
					if (categoryTrainingDataFile != null) {
						ttp.setProperty("categoryTrainingDataFile", categoryTrainingDataFile);
					}
					if (relationTrainingDataFile != null) {
						ttp.setProperty("relationTrainingDataFile", relationTrainingDataFile);
					}
					tti.overrideProperties(ttp);
					// The output file name built here must match the one read back below.
					tti.overrideTheoCommandsOutputFile(workingDir + "/" + tinkerToy + "." + cvFold + ".tcf");
					tti.overrideKBLocation(kbLocation);
					tti.run();
					Exception e = tti.getException();
					// An exception captured by the invoker during the run is rethrown so the whole
					// cross-validation stops at the failing fold.
					if (e != null) {
						throw e;
					}
				}

				//
				// Read the output of the tinker toy.
				//
    				long totalMemory = Runtime.getRuntime().totalMemory() / 1048576L;
    				// Dividing by 1048576 (1024*1024) reports memory in MB; used memory is total
    				// minus free.
    				long usedMemory = totalMemory - (Runtime.getRuntime().freeMemory() / 1048576L);
				String outputName = workingDir + "/" + tinkerToy + "." + cvFold + ".tcf";
				log.info("Loading output from fold " + (cvFold + 1) + " of " + cvFolds
						 + " from " + outputName + " (JVM Total:" + totalMemory + "MB, Used:" + usedMemory + "MB)");
				Map<String,List<Prediction>> predMap = accumulateTCF(outputName);

				//
				// Score the output for this cvFold.
				//
				log.info("Evaluating output from fold " + (cvFold + 1) + " of " + cvFolds + "...");
				Map<String,Evaluation> evalMap = evaluate(predMap);
				// Per-fold maps are kept so they can be averaged after the loop.
				evalList.add(evalMap);

				//
				// Write the evaluation for this cvFold.
				//
				String evalOutputName = workingDir + "/" + tinkerToy + "." + cvFold + ".eval.csv";
				// The per-fold table is tab-separated despite the ".csv" suffix.
				log.info("Writing evaluation from fold " + (cvFold + 1) + " of " + cvFolds + " to " + evalOutputName + "...");
				writeEvaluation(evalOutputName, evalMap);

				//
				// Finish early if just one was requested.
				//
				if (justOne) {
					// With --justOne only fold 0 is run and scored, so the aggregate equals that
					// fold.
					log.info("Stopping cross validation after first fold");
					break;
				}
			}

			//
			// Write aggregate evaluation.
			//
			String aggOutputName = workingDir + "/" + tinkerToy + ".agg.eval.csv";
			// Memory is logged again before aggregation, after all fold prediction maps have been
			// read.
			long totalMemory = Runtime.getRuntime().totalMemory() / 1048576L;
			long usedMemory = totalMemory - (Runtime.getRuntime().freeMemory() / 1048576L);
			log.info("Writing aggregate evaluation to " + aggOutputName + " (JVM Total:" + totalMemory + "MB, Used:" + usedMemory + "MB)");
			Map<String,Evaluation> aggMap = aggregate(evalList);
			writeEvaluation(aggOutputName, aggMap);

			detailOut.close();

		} catch (Exception e) {
			throw new RuntimeException("doNFoldCV()", e);
		}
	}

	///////////////////////////////////////////////////////////////////////////

	protected void Usage(String progname)
	{
		// Prints the fixed help text, with the given program name inserted in the usage line.
		System.out.print("N-fold cross-validation of a tinker toy, evaluating over gold positives and     \n" +
						 "  negatives.                                                                    \n" +
						 "                                                                                \n" +
						 "Usage:                                                                          \n" +
						 " " + progname + " <kb> <toy> <N> [--tokens] [--skipCat] [--skipRel] [--justOne] \n" +
						 "  [--reuseTrain] [--reuseOutputs] [--dir=<dir>] [--detail]                      \n" +
						 "  [--threshold=<threshold>]                                                     \n" +
						 "                                                                                \n" +
						 "where                                                                           \n" +
						 " <kb>           Location of KB to use.                                          \n" +
						 " <toy>          Name of tinker toy to run.                                      \n" +
						 " <N>            Number of folds to run.                                         \n" +
						 " --tokens       Expect <toy> to need token-based training data and to make token\n" +
						 "                  predictions and evaluate against tokens.  Default is to use   \n" +
						 "                  concepts.                                                     \n" +
						 " --skipCat      Skip generation of category training data and of evaluation     \n" +
						 "                  against category instances.                                   \n" +
						 " --skipRel      Skip generation of relation training data and of evaluation     \n" +
						 "                  against relation instances.                                   \n" +
						 " --justOne      Run only the first fold and then stop.  This allows for quicker \n" +
						 "                  dirtier parameter tuning.                                     \n" +
						 " --reuseTrain   Reuse existing training data files from the working directory,  \n" +
						 "                  if found.  This can save a bit of time.  Default is to always \n" +
						 "                  regenerate them.                                              \n" +
						 " --reuseOutputs Do not run the tinker toy but rather expect that it has already \n" +
						 "                  been run and that its output files are already in the working \n" +
						 "                  directory.                                                    \n" +
						 " <dir>          Working directory to use.  Among other things evaluation reports\n" +
						 "                  will be written here.                                         \n" +
						 " --detail       Log with higher detail, such as might be useful when debugging  \n" +
						 "                  or tracking down unexpected results.                          \n" +
						 " <threshold>    Score threshold above which a prediction from the tinker toy    \n" +
						 "                  will be taken as a positive.  All predictions not taken as    \n" +
						 "                  positives will be taken as negatives.  Candidate deletes are  \n" +
						 "                  taken as negatives.                                           \n" +
						 "                                                                                \n" +
						 "Note that the default configuration for most tinker toys will have them set up  \n" +
						 "to be ready to use in a batch NELL run, and you may need to adjust that         \n" +
						 "configuration to get useful results out of this program.  In particular, tinker \n" +
						 "toys in NELL typically use some combination of reducing their predictions space \n" +
						 "and filtering a possible majority of the predictions made, typically if only for\n" +
						 "purposes of sparsification and scale.  At of this writing, many tinker toys do  \n" +
						 "at least part of this through the TraditionalPredicateConsumer class, for which \n" +
						 "it would be desirable to set topK to some very large number, set                \n" +
						 "revisedScoresFree to true, set filterDerogatoryScores to false, and to set      \n" +
						 "minScore below zero.                                                            \n" +
						 "                                                                                \n" +
						 "This cross validation process could be dramatically faster by causing the tinker\n" +
						 "to to predict only the gold instances.  This is left for future work.  Ideally, \n" +
						 "this would be done by way of some standard way to make a batch tinker toy query.\n" +
						 "Doing that the \"right way\" would entail the erection of considerable (and       \n" +
						 "valuable) infrastructure.                                                       \n" +
						 "");
	}

	///////////////////////////////////////////////////////////////////////////

	protected void run(String args[]) throws Exception
	{
		try {

			final String progname = "DoNFoldCV";

			// Parse commandline
			StringBuffer longbuffer = new StringBuffer();
			// Every option except help registers longbuffer as its flag, so gnu getopt writes the
			// option's id number as text into the buffer and returns 0.
			LongOpt longopts[] = new LongOpt[10];
			longopts[0] = new LongOpt("help",         LongOpt.NO_ARGUMENT,       null,       'h');
			longopts[1] = new LongOpt("tokens",       LongOpt.NO_ARGUMENT,       longbuffer, 1  );
			longopts[2] = new LongOpt("skipCat",      LongOpt.NO_ARGUMENT,       longbuffer, 2  );
			longopts[3] = new LongOpt("skipRel",      LongOpt.NO_ARGUMENT,       longbuffer, 3  );
			longopts[4] = new LongOpt("justOne",      LongOpt.NO_ARGUMENT,       longbuffer, 4  );
			longopts[5] = new LongOpt("reuseTrain",   LongOpt.NO_ARGUMENT,       longbuffer, 5  );
			longopts[6] = new LongOpt("reuseOutputs", LongOpt.NO_ARGUMENT,       longbuffer, 6  );
			longopts[7] = new LongOpt("dir",          LongOpt.REQUIRED_ARGUMENT, longbuffer, 7  );
			longopts[8] = new LongOpt("detail",       LongOpt.NO_ARGUMENT,       longbuffer, 8  );
			longopts[9] = new LongOpt("threshold",    LongOpt.REQUIRED_ARGUMENT, longbuffer, 9  );

			Getopt g = new Getopt(progname, args, "h", longopts);
			int c;

			while ((c = g.getopt()) != -1) {
				switch(c) {
					// A return of 0 means a long option was seen; the id it left in longbuffer is
					// examined below.
					case 0:
						break;
					case 'h':
						// --help or -h prints usage and ends the process with status 0.
						Usage(progname);
						System.exit(0);
					case '?':
						System.exit(1); // getopt() already printed an error
						break;
					default:
						throw new RuntimeException("Internal Error: Unforseen return '" + (char)c +  "' from getopt");
				}

				// The buffer holds the id of the option just parsed, and each id maps to one
				// field. --dir and --threshold also read their argument through getOptarg().
				if (longbuffer.toString().equals("1")) {
					doTokens = true;
				}
				else if (longbuffer.toString().equals("2")) {
					skipCategories = true;
				}
				else if (longbuffer.toString().equals("3")) {
					skipRelations = true;
				}
				else if (longbuffer.toString().equals("4")) {
					justOne = true;
				}
				else if (longbuffer.toString().equals("5")) {
					reuseExistingTDIFiles = true;
				}
				else if (longbuffer.toString().equals("6")) {
					reuseExistingOutputs = true;
				}
				else if (longbuffer.toString().equals("7")) {
					workingDir = g.getOptarg();
				}
				else if (longbuffer.toString().equals("8")) {
					detailLog = true;
				}
				else if (longbuffer.toString().equals("9")) {
					// A threshold that is not a number throws NumberFormatException, which is
					// caught and logged below.
					yesThreshold = Double.valueOf(g.getOptarg());
				} else {
					throw new RuntimeException("Internal Error: Unrecognized LongOpt id '" + longbuffer + "' from getopt");
				}
			}

			// Positional arguments fill the KB location, the toy name and the fold count in that
			// order; a fourth positional argument ends the process with status 1.
			for (int i = g.getOptind(); i < args.length; ++i) {
				String arg = args[i];
				if (kbLocation == null) {
					kbLocation = arg;
				}
				else if (tinkerToy == null) {
					tinkerToy = arg;
				}
				else if (cvFolds == null) {
					cvFolds = Integer.valueOf(arg);
				}
				else {
					System.err.println("Too many commandline arguments.  Use --help for help.");
					System.exit(1);
				}
			}

			// Positionals are filled in order, so a non-null fold count implies the other two are
			// set as well.
			if (cvFolds == null) {
				System.err.println("Missing commandline arguments.");
				System.err.println("");
				Usage(progname);
				System.exit(1);
			}

			// Do the damn thing.
			doNFoldCV();

		} catch (Exception e) {
			// Failures, including those from doNFoldCV, are logged as fatal here and are not
			// rethrown.
			log.fatal("Uncaught Exception", e);
		}
	}

	///////////////////////////////////////////////////////////////////////////

	public static void main(String[] args)
	{
		// Any exception reaching this handler is logged and ends the process with status 2.
		try {
			DoNFoldCV me = new DoNFoldCV();
			me.run(args);
		} catch (Exception e) {
			log.fatal("Uncaught exception", e);
			System.exit(2);
		}
	}
}
