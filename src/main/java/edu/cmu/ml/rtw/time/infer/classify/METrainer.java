/*
 * Trains a MALLET maximum-entropy classifier on labeled instances built from raw and gradient time
 * series, logs its errors, accuracy and weights, and then scores new series with it. Train must
 * run first, because it sets the _me field that both classify methods read. Instances come from
 * InstanceIterator and pass through the pipe that GetPipe builds. Each result is keyed back to a
 * date and a name by splitting the instance name on its tab. The classify methods return a new
 * TimeSeries whose value per date and name is either a thresholded probability or a raw linear
 * score.
 */
package edu.cmu.ml.rtw.time.infer.classify;

import cc.mallet.classify.Classification;
import cc.mallet.classify.MaxEnt;
import cc.mallet.classify.MaxEntTrainer;
import cc.mallet.pipe.Pipe;
import cc.mallet.pipe.SerialPipes;
import cc.mallet.types.FeatureVector;
import cc.mallet.types.Instance;
import cc.mallet.types.InstanceList;

import edu.cmu.ml.rtw.time.cots.infer.Evaluator;
import edu.cmu.ml.rtw.time.cots.infer.TimeSpan;
import edu.cmu.ml.rtw.time.infer.TimeSeries;
import edu.cmu.ml.rtw.time.utils.Defaults;
import edu.cmu.ml.rtw.time.utils.MessagePrinter;

import gnu.trove.TObjectDoubleHashMap;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;

/**
 * Use MALLET's MaxEnt for parameter training and keep the trained
 * classifier.
 */
public class METrainer {
	
	//------------------------------ Static/class fields
	private static String _kCommaDelim = ",";
	/**
	 * Splits instance names into date and name, and splits each span entry into its three fields.
	 */
	private static String _kTabDelim = "\t";
	
	//------------------------------ Instance fields
	private MaxEnt _me;

	
	//------------------------------ constructors
	public METrainer() {
		// Stays null until Train runs; both classify methods assert that it has been set.
		_me = null;
	}


	//------------------------------ public methods
	public void Train(Hashtable config, TimeSeries rawCount, TimeSeries gradient) {
		// Generate the instances and the label.
		InstanceList trainInsts = new InstanceList(GetPipe());
		// Training spans come from the file named by seed_label_file, while test spans come from
		// the test_instances config value through CollectTimeSpans.
		HashMap<String, TimeSpan> trainSpans = Evaluator.LoadSpans2(config, 
				Defaults.GetValueOrDie(config, "seed_label_file"));
		trainInsts.addThruPipe(
				new InstanceIterator(trainSpans, rawCount, gradient));

		InstanceList testInsts = new InstanceList(GetPipe());
		HashMap<String, TimeSpan> testSpans = CollectTimeSpans(config, "test_instances");
		testInsts.addThruPipe(
				new InstanceIterator(testSpans, rawCount, gradient));
		
		// train a classifier
		double gaussianPriorVar = Double.parseDouble(Defaults.GetValueOrDie(
				config, "gaussian_prior_variance"));
		// The Gaussian prior variance sets how strongly MaxEnt regularizes its weights during
		// training.
		MaxEntTrainer trainer = new MaxEntTrainer(gaussianPriorVar);
		_me = trainer.train(trainInsts);
		// Misclassified training and test instances are logged with their features, the predicted
		// label and that label's probability.
		ArrayList<Classification> trainClassifications = _me.classify(trainInsts);
		for (Classification c : trainClassifications) {
			FeatureVector fv = (FeatureVector) c.getInstance().getData();
			if (!c.bestLabelIsCorrect()) {
				MessagePrinter.Print("TRAIN_ERROR:\t" + c.getInstance().getName() + "\t" + 
						fv.toString(true) + "\t" + c.getLabelVector().getBestLabel().toString() + "\t" + 
						c.getLabelVector().getBestValue());
			}
		}
		ArrayList<Classification> testClassifications = _me.classify(testInsts);
		for (Classification c : testClassifications) {
			FeatureVector fv = (FeatureVector) c.getInstance().getData();
			if (!c.bestLabelIsCorrect()) {
				MessagePrinter.Print("TEST_ERROR:\t" + c.getInstance().getName() + "\t" + 
						fv.toString(true) + "\t" + c.getLabelVector().getBestLabel().toString() + "\t" + 
						c.getLabelVector().getBestValue());
			}
		}
		MessagePrinter.Print("Classifier train accuracy: " + _me.getAccuracy(trainInsts));
		MessagePrinter.Print("Classifier test accuracy: " + _me.getAccuracy(testInsts));
		
		PrintParameters(_me);
	}
	
	public TimeSeries ClassifyTimeSeries(Hashtable config, double recallThresh, 
			TimeSeries rawCount, TimeSeries gradients) {
		
		assert(_me != null);
		// This pattern matches the output of Date.toString(), which InstanceIterator wrote into
		// each instance name, so the date can be parsed back.
		SimpleDateFormat df = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.ENGLISH);
		TimeSeries tsc = new TimeSeries();
		
		InstanceList insts = new InstanceList(GetPipe());
		insts.addThruPipe(new InstanceIterator(rawCount, gradients));
		ArrayList<Classification> classifications = _me.classify(insts);
		
		for (Classification c : classifications) {
			String instId = (String)c.getInstance().getName(); //should be <date>\t<instname>
			String[] idFields = instId.split(_kTabDelim);
			assert(idFields.length == 2);
			try {
				Date d = df.parse(idFields[0]);
				String predLabel = c.getLabelVector().getBestLabel().toString();
				double predVal = c.getLabelVector().getBestValue();
				// getBestValue is the probability of the winning label. With two labels, taking
				// one minus it when -1 wins gives the probability of the positive label.
				if (predLabel.equals("-1")) {
					predVal = 1 - predVal;
				}
				TObjectDoubleHashMap m = tsc.Lookup(d, true);
				// Stores 2p minus the threshold. For p = 0.7 and recallThresh 1 this is 0.4; when
				// -1 wins with 0.8, p = 0.2 gives -0.6. A value above zero means p exceeds half
				// the threshold.
				m.put(idFields[1], (2 * predVal) - recallThresh);
				FeatureVector fv = (FeatureVector)c.getInstance().getData();
				MessagePrinter.Print("CLSF_INST\t" + instId + "\t" + fv.toString(true) + "\t" + c.getLabelVector().getBestLabel().toString() + "\t" + 
					c.getLabelVector().getBestValue());
			} catch (java.text.ParseException e) {
				// A name whose date cannot be parsed ends the whole process with status 1.
				e.printStackTrace();
				System.exit(1);
			}
		}
		
		return tsc;
	}
	
	public TimeSeries ClassifyTimeSeriesUnnormalized(Hashtable config, 
			TimeSeries rawCount, TimeSeries gradients) {
		assert(_me != null);
		SimpleDateFormat df = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.ENGLISH);
		TimeSeries tsc = new TimeSeries();
		
		InstanceList insts = new InstanceList(GetPipe());
		insts.addThruPipe(new InstanceIterator(rawCount, gradients));
		// lookupIndex with false looks the label up without adding it to the alphabet.
		int posLabIdx = _me.getLabelAlphabet().lookupIndex("1", false);
		int numLabels = _me.getLabelAlphabet().size();
		// MaxEnt stores one block of weights per label, each with one slot per feature plus the
		// default feature. For example, with 4 features, default index 4 and positive label index
		// 1, the bias weight sits at 1 * 5 + 4 = 9.
		int defFeatIdx = posLabIdx * (_me.getAlphabet().size() + 1) + _me.getDefaultFeatureIndex();
		double[] params = _me.getParameters();
		double posDefParamVal = params[defFeatIdx];
		for (Instance inst : insts) {
			double[] scores = new double[numLabels];
			_me.getUnnormalizedClassificationScores(inst, scores);
			// Subtracting the positive label's default-feature weight leaves only the summed
			// feature contributions. The stored value is therefore neither a probability nor
			// shifted by a threshold.
			double predVal = scores[posLabIdx] - posDefParamVal;
			String instId = (String)inst.getName(); //should be <date>\t<instname>
			String[] idFields = instId.split(_kTabDelim);
			assert(idFields.length == 2);
			try {
				Date d = df.parse(idFields[0]);
				TObjectDoubleHashMap m = tsc.Lookup(d, true);
				m.put(idFields[1], predVal);
				FeatureVector fv = (FeatureVector)inst.getData();
				MessagePrinter.Print("CLSF_INST\t" + instId + "\t" + fv.toString(true) + "\t" + 
						"1\t" + predVal + "\t" + posDefParamVal);
			} catch (java.text.ParseException e) {
				e.printStackTrace();
				System.exit(1);
			}
		}
		return tsc;
	}
	
	
	//------------------------------ private methods
	private Pipe GetPipe() {
		// A new pipe is built on each call, so each InstanceList gets its own pipe instance.
		ArrayList<Pipe> pipeList = new ArrayList<Pipe>();
		pipeList.add(new SvmLight2FeatureVectorAndLabel());
		return new SerialPipes(pipeList);
	}
	
	/**
	 * Print my MaxEnt parameters
	 * @param me
	 */
	public static void PrintParameters(MaxEnt me) {
		double[] params = me.getParameters();
		int numLabels = me.getLabelAlphabet().size();
		// Each label's block has one slot per feature plus one slot for the default feature.
		int numFeats = me.getAlphabet().size() + 1;
		String paramsStr = "";
		for (int pi = 0; pi < params.length; ++pi) {
			// Recovers the label and feature from the flat index. With 3 slots per label, index 4
			// gives label 1 and feature 1.
			int li = pi / (numFeats);
			int fi = (pi) - (numFeats * li);
			paramsStr += pi + "\tweight: " + params[pi] + 
					"\tlabel: " + me.getLabelAlphabet().lookupLabel(li) + 
					"\tfeat: " + ((fi == me.getDefaultFeatureIndex()) ? "DEFAULT_FEAT" :  
						me.getAlphabet().lookupObject(fi)) + "\n\t";
		}
		// trim removes the trailing newline and tab added after the last entry.
		MessagePrinter.Print("Params: " + paramsStr.trim());
	}
	
	/**
	 * Builds a map of instance name to TimeSpan from a comma-separated config value
	 * whose entries have the form <instance>\t<start_time>\t<end_time>.
	 * 
	 * @param config
	 * @param spanType The config key holding the spans.
	 * @return A map of instance name to TimeSpan.
	 */	
	public static HashMap<String, TimeSpan> CollectTimeSpans(Hashtable config, String spanType) {
		String seedInstances = Defaults.GetValueOrDie(config, spanType);
		SimpleDateFormat df = new SimpleDateFormat(Defaults.GetValueOrDie(config, "date_format"));
		HashMap<String, TimeSpan> spans = new HashMap<String, TimeSpan>();
		// Entries are split on commas first, so neither an instance name nor a date may contain a
		// comma.
		String[] seeds = seedInstances.split(_kCommaDelim);
		for (String s : seeds) {
			String[] fields = s.split(_kTabDelim);
			assert(fields.length == 3); // <instance><tab><start_time><tab><end_time>
			try {
				// When an instance appears more than once, its first span is kept and later ones
				// are ignored.
				if (!spans.containsKey(fields[0])) {
					spans.put(fields[0], new TimeSpan(df.parse(fields[1]), df.parse(fields[2])));
				}
			} catch (java.text.ParseException pe) {
				// A single unparsable date ends the process with status 1.
				pe.printStackTrace();
				System.exit(1);
			}
		}
		MessagePrinter.Print("Total time spans loaded: " + spans.size());
		return spans;
	}
}
