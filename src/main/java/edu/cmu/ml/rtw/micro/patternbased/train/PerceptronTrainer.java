/*
 * Trains one linear scoring vector per label with passive-aggressive perceptron updates, run as a
 * series of Hadoop MapReduce passes. run builds the label list, the screened feature list, an
 * optional context lexicon and a starting model file. It zips them with the properties into a
 * working directory and launches one job per iteration, feeding each iteration's output back as
 * the next one's starting weights. Each map task loads that directory in setup1, updates its own
 * in-memory vectors example by example, and emits every label's vector in cleanup1. The reducer
 * averages, per label, the vectors from all map tasks. Both phases share feature positions: index
 * 0 is "<default>", and the rest follow the screened-feature file's order.
 */
package edu.cmu.ml.rtw.micro.patternbased.train;

import cc.mallet.classify.Classification;
import cc.mallet.types.Instance;

import edu.cmu.ml.rtw.micro.classify.PerceptronClassifier;
import edu.cmu.ml.rtw.micro.core.Ontology;
import edu.cmu.ml.rtw.micro.hadoop.VisibleMap;
import edu.cmu.ml.rtw.micro.hadoop.VisibleReduce;
import edu.cmu.ml.rtw.micro.util.ExperimentDescriptions;
import edu.cmu.ml.rtw.micro.util.Experiments;
import edu.cmu.ml.rtw.micro.util.PropertiesLoader;
import edu.cmu.ml.rtw.micro.util.TypedLexicon;
import edu.cmu.ml.rtw.util.Properties;
import edu.cmu.ml.rtw.util.files.FileUtility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.filecache.DistributedCache;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.ArrayWritable;
import org.apache.hadoop.io.FloatWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.apache.log4j.Logger;

public class PerceptronTrainer extends Configured implements Tool {

	protected static final String tabStr = "\t";
	/**
	 * Static, so setup1 overwrites it for every mapper in the JVM, and the map debug logging reads
	 * it from there.
	 */
	static boolean debug = false;
	private static final Logger log = Logger.getLogger(PerceptronTrainer.class);
	private enum Counts {PersonMistakes, TotalExamples};
	
	/**
	 * Map output value carrying one label's full weight vector; the no-argument constructor fixes
	 * the element class so Hadoop can create and fill instances when deserializing.
	 */
	public static class FloatArrayWritable extends ArrayWritable {
		public FloatArrayWritable() {
			super(FloatWritable.class);
		}
		
		@Override
		public String toString() {
			// Joins the elements with tabs; trim drops the trailing tab, so fromString can split
			// the result back into the same number of parts.
			StringBuilder sb = new StringBuilder();
			for (Writable w : get()) {
				sb.append(w.toString());
				sb.append("\t");
			}
			return sb.toString().trim();
		}
		
		public static FloatArrayWritable fromString(String s) {
			FloatArrayWritable faw = new FloatArrayWritable();
			// An empty input gives one empty part, which Float.parseFloat rejects with
			// NumberFormatException.
			String[] parts = s.split("\\t");
			FloatWritable[] fwa = new FloatWritable[parts.length];
			int i = 0;
			for (String part : parts) {
				fwa[i++] = new FloatWritable(Float.parseFloat(part));
			}
			faw.set(fwa);
			return faw;
		}
	}
	
	static class MapClass extends VisibleMap<LongWritable, Text, Text, FloatArrayWritable> {

		/**
		 * Aggressiveness cap used only in PA-I mode, where it bounds the step size tau.
		 */
		double bigC;
		String prefix = "cat";
		String modelsFile = "";
		boolean loadInitialWeights = false;
		boolean useExampleWeights = false;
		boolean useMulti = false;
		boolean usePAI = false;
		boolean normalizeInputVector = false;
		Text outKey = new Text();
		FloatArrayWritable outVal = new FloatArrayWritable();
		/**
		 * Per-label weight vectors, each indexed like featureIndices and updated in place by map
		 * across all examples of this task.
		 */
		Map<String,float[]> params;
		Map<String,Integer> featureIndices;
		/**
		 * Reused buffer of length equal to the feature count plus one, copied from each label's
		 * vector in cleanup1 before output.
		 */
		FloatWritable[] fwa;
		PerceptronClassifier pc;
		List<String> labels;
		List<String> posConditionNames;
		List<String> negConditionNames;
		ExampleConditions conditions;
	
		TypedLexicon pattLexicon;
		boolean filterWithContexts;
		
		/**
		 * Probability of keeping each type association of an example, from 0 to 1.
		 */
		double percExamples;
		
		public MapClass() { }
		
		/**
		 * Examples processed by this mapper, used only for the progress print every 1000 examples.
		 */
		int exCnt = 0;
		
		@Override
		public void setup1(Mapper.Context context) throws IOException, InterruptedException {
		 
			// Code for trouble-shooting cluster problems
			try {
				InetAddress addr = InetAddress.getLocalHost();
		        String hostname = addr.getHostName();
		        // A task that starts on the one listed host fails at once; if the host name can't
		        // be resolved, the check is skipped and setup continues.
		        if (hostname.equals("badnode.compute.example")) {
		        	throw new RuntimeException("Found the bad node! (badnode.compute.example)");
		        }
		    } catch (UnknownHostException e) {}

			// Stays in use only when no context is supplied, since both branches below replace it.
			String workingDir = "nell-current";

			// Locations depend on if we are running local vs. on cluster
			if (context != null) {
				Configuration conf = context.getConfiguration();
				// In local mode the zipped working directory is unpacked next to itself and used
				// by path; on a cluster the first distributed-cache archive is the unpacked
				// directory that run registered.
				if (conf.get("mapred.job.tracker").equals("local")) {
					workingDir = conf.get("microNell.workingDirZip").replaceAll(".zip$", "");
					FileUtility.unZip(workingDir + ".zip");
				} else {
					Path[] localFiles = DistributedCache.getLocalCacheArchives(conf);
					workingDir = localFiles[0].toString();
				}
			}

			// Load the properties
			Properties p = PropertiesLoader.loadProps(workingDir + "/conf.properties");
			prefix = p.get("training.prefix");
			debug = Boolean.parseBoolean(p.get("training.models.debug"));
			useExampleWeights = Boolean.parseBoolean(p.get("training.models.useExampleWeights"));
			normalizeInputVector = Boolean.parseBoolean(p.get("training.models.normalizeInputVector"));
			bigC = Double.parseDouble(p.get("training.perceptron.bigC"));
			loadInitialWeights = Boolean.parseBoolean(p.get("training.models.loadInitialWeights"));
			useMulti = p.get("training.perceptron.modelType").equals("multi");
			usePAI = p.get("training.perceptron.paType").equals("PA-I");
			
			// When parse features are used for this prefix every association is kept; otherwise,
			// for example, 0.25 keeps about a quarter of them.
			percExamples = (p.getPropertyBooleanValue("inference." + prefix + ".useParseFeats") ? 1.0 : 	
				p.getPropertyDoubleValue("training.models.percExamples"));
			
			posConditionNames = Arrays.asList(p.get("training.models.posConditionNames").split(","));
			negConditionNames = Arrays.asList(p.get("training.models.negConditionNames").split(","));
			Ontology.init(workingDir);
			conditions = new ExampleConditions(posConditionNames, negConditionNames);
			
			modelsFile = workingDir + "/" + prefix + "-models.txt";
			
			// i ends up as the vector length: 1 for "<default>" plus one per screened-feature
			// line, so 500 lines give 501.
			int i = 0;
			featureIndices = new HashMap<String,Integer>();
			featureIndices.put("<default>", i++);
			
			List<String> feats = new ArrayList<String>();
			feats.add("<default>");
			
			// Only the first tab field of each line is the feature name; a name repeated in the
			// file keeps its later index in the map while still taking a slot.
			for (String line : FileUtility.readFileIntoList(workingDir + "/" + prefix + "-screened-feats.txt")) {
				String[] parts = line.split("\\t");
				String feat = new String(parts[0]);
				feats.add(feat);
				featureIndices.put(feat, i++);
			}
			pc = new PerceptronClassifier();
			pc.setFeatureIndices(featureIndices, feats);
			
			labels = edu.cmu.ml.rtw.util.files.FileUtility.readFileIntoList(workingDir + "/" + prefix + "-labels.txt");
			
			params = new HashMap<String,float[]>();
			// Starting weights come from the models file written by run, either priors or the
			// previous iteration's averaged output; each line starts with the label name and a
			// tab.
			if (loadInitialWeights) {
				BufferedReader in = new BufferedReader(new FileReader(modelsFile));
				try {
				String line = "";
				while ((line = in.readLine()) != null) {
					String name = new String(line.substring(0, line.indexOf(tabStr)));

					// Lines for labels outside the current label list are ignored, so those labels
					// keep no entry in params.
					if (!labels.contains(name)) { continue; }

					pc.loadFromString(line);
					float[] prms = pc.getParams();
					params.put(name, prms);
				}
				} finally {
					in.close();
				}
			} else {
				// Without starting weights, every label begins with an all-zero vector of length
				// i.
				for (String label : labels) {
					params.put(label, new float[i]);
				}
			}
			
			fwa = new FloatWritable[i];
			for (int j = 0; j < fwa.length; j++) { fwa[j] = new FloatWritable(0.0f); }
			
			File f = new File(workingDir + "/" + prefix + "-contexts.txt");
			
			// filterWithContexts stays false unless the property is present, so the lexicon is
			// loaded only when it is asked for.
			String s = p.get("training.models.filterWithContexts");
			if (s != null) {
				filterWithContexts = p.getPropertyBooleanValue("training.models.filterWithContexts");
			}
			if (filterWithContexts) {
				pattLexicon = TypedLexicon.loadFromFile(f.getAbsolutePath());
			}
		}
		
		@Override
		public void map(LongWritable key, Text value, Mapper.Context context) throws IOException, InterruptedException {
			// Example line: type|type|... \t space-separated features
			String[] parts = value.toString().split("\\t");
			
			// A set, so equal associations from one line collapse into one.
			Set<TypedLexicon.TypeAssociation> tas = new HashSet<TypedLexicon.TypeAssociation>();
			
			// Each association is kept only if it passes the optional context filter and then the
			// random sample; e.g. with percExamples 0.5 each one survives about half the time,
			// independently.
			String[] typeStrs = parts[0].split("\\|");
			for (String typeStr : typeStrs) {
				TypedLexicon.TypeAssociation ta = TypedLexicon.TypeAssociation.fromString(typeStr);
				
				if (filterWithContexts &&
						(pattLexicon.get(ta.source) == null || !pattLexicon.associatedWithType(ta.source, ta.type))) { 
					continue;
				}
				
				if (Math.random() > percExamples) {
					continue;
				}
				
				tas.add(ta);
			}
			
			
			// Examples with no surviving association produce no update and no counter increment.
			if (tas.size() == 0) { return; }
			
			// Prepending "<default>" gives every example the index-0 bias feature.
			String[] feats = ("<default> " + parts[1]).split(" ");
			String label = null;
			
			exCnt++;
			if (exCnt % 1000 == 0) {
				System.err.println(exCnt + "");
			}
			
			// Loop over the labels in the example and compute delta for each feature;
			// the first label that gets through the updates ends the example
			for (TypedLexicon.TypeAssociation ta : tas) {
				label = ta.type;
				
				// Skip labels that are not known
				if (!labels.contains(label) && !labels.contains(label.replaceFirst("-neg$", "")) &&
					label.indexOf(" || ") <= 0) { continue; }
				
				
				if (debug) { log.debug("Example: " + value.toString()); }
				if (context != null) {
					context.getCounter(Counts.TotalExamples).increment(1);
				}
				
				// With example weights on, the association's score scales each update; otherwise
				// every example counts equally.
				double exWeight;
				if (useExampleWeights) { 
					exWeight = (double) ta.score; 
				} else {
					exWeight = 1.0;
				}
				
				Instance inst = pc.createInstance(feats, normalizeInputVector);
				// The active-feature map's size sets the step-size denominator below.
				Map<Integer,Float> activeFeatInds = (Map<Integer,Float>) inst.getData();
				// Get classification for all labels
				double minPosWdotX = Integer.MAX_VALUE;
				double maxNegWdotX = Integer.MIN_VALUE;
				String minPosY = "";
				String maxNegY = "";
				try {
					// We effectively have an ensemble of binary predictors
					// For each possible prediction we want to determine
					// if it is +/- and update for each
					// Note: the above is not true if "multi" model type is used
					// (we are updating for a pos & neg labels on a single example)
					// For this we track the pos with lowest wdotx score
					// and the neg with highest and use that for our update
					for (String pred : labels) {
						if (debug) { log.debug("considering pred: " + pred); }
						Classification c = pc.classify(inst, params.get(pred));
						// The value at label index 1 is taken as this label's score w·x for the
						// example.
						double wDotX = c.getLabeling().value(1);
						
						// If the instance is explicitly negated for this prediction
						// then we consider it a negative example (-1)
						// Explicitly positive instances are +1
						// Otherwise we move on (ignore this particular prediction)
						double y = 0.0;
						// Negative conditions are checked first, so a prediction that matches both
						// kinds is treated as negative.
						if (conditions.isNegExample(prefix, pred, label)) {
							if (debug) { log.debug("is neg example for: " + pred); }
							y = -1.0;
							if (wDotX > maxNegWdotX) {
								maxNegWdotX = wDotX;
								maxNegY = pred;
							}
						} else if (conditions.isPosExample(prefix, pred, label)) {
							if (debug) { log.debug("is pos example for: " + pred); }
							y = 1.0;
							if (wDotX < minPosWdotX) {
								minPosWdotX = wDotX;
								minPosY = pred;
							}
						} else {
							continue;
						}
						
						// If using a perceptron ensemble (not multi)
						// Then just update here for existing label
						if (!useMulti) {
							// Hinge loss with margin 1: y = 1 and wDotX = 0.4 give margin 0.4 and
							// loss 0.6, while wDotX = 1.2 gives loss 0 and no update.
							double margin = y * wDotX;
							double loss = (margin >= 1.0 ? 0.0 : 1.0 - margin);
		
							// If the loss is equal to zero then skip vector update and go to the next
							if (loss == 0.0) { continue; }
		
							// tau: PA-I or PA-II
							double tau = (usePAI ?
									Math.min(bigC, loss/activeFeatInds.size()) : 
									loss/activeFeatInds.size());
		
							// t*y
							double update = tau * y * exWeight;
		
							// Each known feature in the line gets the signed update, once per
							// occurrence, so a feature listed twice moves twice as far.
							for (String feat : feats) {
								Integer ind = featureIndices.get(feat);
								// Don't deal with empty string features or features we are not considering
								if (feat.length() == 0 || ind == null) { continue; }
								params.get(pred)[ind] += update;
							}
						}
					}
					
					// If using multi-class perceptron, update for highest scoring neg and lowest scoring pos
					if (useMulti) {
						// Margin between the weakest positive and the strongest negative: 0.3 and
						// -0.2 give 0.5, so loss is 0.5; with 5 active features tau is 0.05.
						double margin = minPosWdotX - maxNegWdotX;
						double loss = (margin >= 1.0 ? 0.0 : 1.0 - margin);
		
						// If the loss is equal to zero then skip vector update and go to the next
						if (loss == 0.0) { return; }
		
						// tau: PA-I or PA-II
						double tau = (usePAI ?
								Math.min(bigC, loss/(2*activeFeatInds.size())) : 
								loss/(2*activeFeatInds.size()));
		
						// The positive label's weights rise and the negative label's weights fall
						// by the same amount on every known feature of the example.
						double update = tau * exWeight;
		
						for (String feat : feats) {
							Integer ind = featureIndices.get(feat);
							// Don't deal with empty string features or features we are not considering
							if (feat.length() == 0 || ind == null) { continue; }
							params.get(minPosY)[ind] += update;
							params.get(maxNegY)[ind] -= update;
						}
					} else {
						// In ensemble mode the per-label updates are already done, so the map call
						// ends after the first accepted association.
						return;
					}
						
				} catch (Exception e) {
					// Any failure during scoring or updating stops the task, with the label and
					// the raw example line in the message.
					throw new RuntimeException("Error updating parameters for label: " + label + " and example: " + value.toString(), e);
				}
			}
		}
		
		@Override
		public void cleanup1(Mapper.Context context) throws IOException, InterruptedException {
			// Called once after all of this task's examples, so each map task emits exactly one
			// vector per label, holding all of its updates.
			for (String label : labels) {
				float[] prms = params.get(label);
				for (int i = 0; i < fwa.length; i++) { fwa[i].set(prms[i]); }
				outKey.set(label);
				// Both outKey and the shared buffer are reused for every label, so the values are
				// set again before each output.
				outVal.set(fwa);
				output(outKey, outVal, context);
			}
		}
	}

	static class ReduceClass extends VisibleReduce<Text, FloatArrayWritable, Text, Text> {

		Text outVal = new Text("");
		List<String> features;
		String prefix;
		float[] params;
		
		public ReduceClass() {
			super();
		}
		
		@Override
		public void setup1(Reducer.Context context) throws IOException, InterruptedException {
			// Tells the visible-reduce base class which value type it is reading.
			valueInClassName = "FloatArrayWritable";
			
			// Same working-directory lookup as the mapper, so both phases see the same
			// screened-feature file.
			String workingDir = "nell-current";
			if (context != null) {
				Configuration conf = context.getConfiguration();
				if (conf.get("mapred.job.tracker").equals("local")) {
					workingDir = conf.get("microNell.workingDirZip").replaceAll(".zip$", "");
					FileUtility.unZip(workingDir + ".zip");
				} else {
					Path[] localFiles = DistributedCache.getLocalCacheArchives(conf);
					workingDir = localFiles[0].toString();
				}
			}
			
			Properties p = PropertiesLoader.loadProps(workingDir + "/conf.properties");
			prefix = p.get("training.prefix");
			
			features = new ArrayList<String>();
			features.add("<default>");
			for (String line : edu.cmu.ml.rtw.util.files.FileUtility.readFileIntoList(workingDir + "/" + prefix + "-screened-feats.txt")) {
				String[] parts = line.split("\\t");
				features.add(new String(parts[0]));
			}
			// Sized like the mapper's vectors: the feature count plus one for "<default>".
			params = new float[features.size()];
		}
		
		@Override
		public void reduce(Text key, Iterable<FloatArrayWritable> values, Reducer.Context context) throws IOException, InterruptedException {
			
			// The buffer is shared across keys, so it is cleared before each label's sum.
			for (int i = 0; i < params.length; i++) { params[i] = 0.0f; }

			int numValues = 0;
			// Sums element-wise the vectors sent by every map task for this label.
			for (FloatArrayWritable v : values) {
				numValues++;
				int i = 0;
				for (Writable w : v.get()) {
					FloatWritable f = (FloatWritable)w;
					params[i++] += f.get();
				}
			}

			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < params.length; i++) {
				if (sb.length() > 0) { sb.append(" "); }
				// Averages and writes four decimals, e.g. values 0.2 and 0.4 from two map tasks
				// give "0.3000"; with the default text output the line becomes label, tab, then
				// the vector, the same shape the mapper loads as starting weights.
				sb.append(String.format("%.4f", (params[i] / numValues)));
			}
			outVal.set(sb.toString().getBytes());
			output(key, outVal, context);
		}
	}
	
	static int printUsage() {
		System.out.println("PerceptronTrainer <propertiesFile>");
		ToolRunner.printGenericCommandUsage(System.out);
		// The -1 becomes the process exit code via ToolRunner and main.
		return -1;
	}
	
	@Override
	public int run(String[] args) throws Exception {
		
		// Initialize paths: nellDir, workingDir, and configuration file
		if (args.length != 1) {
			return printUsage();
		}
		String propsFile = args[0];
		// Load the properties
		Properties p = PropertiesLoader.loadProps(propsFile);
		String prefix = p.get("training.prefix");
		
		String localNellDir = p.get("training.localBaseDir") + "/" + p.get("training.nellDir");
		String hdfsNellDir = p.get("training.hdfsBaseDir") + "/" + p.get("training.nellDir");
		Ontology.init(localNellDir);
		
		Job job = new Job(getConf());
		
		FileSystem dfs = FileSystem.get(job.getConfiguration());
		// Local mode decides whether the zip goes through the distributed cache and whether
		// cluster memory settings are applied.
		boolean localMode = job.getConfiguration().get("mapred.job.tracker").equals("local");
		
		File f = new File(localNellDir);
		if (!f.exists()) {
			System.err.println("nellDir does not exist: " + localNellDir);
			System.exit(1);
		}
		
		Experiments.Phase ctxPhase = Experiments.Phase.FACTZOR_FIL;
		String ctxDesc = ExperimentDescriptions.getDesc(ctxPhase, p);
		
		Experiments.Phase prevPhase = Experiments.Phase.LABEL;
		String prevDesc = ExperimentDescriptions.getDesc(prevPhase, p);
		
		Experiments.Phase screenPhase = Experiments.Phase.SCREEN;
		String screenDesc = ExperimentDescriptions.getDesc(screenPhase, p);
		
		Experiments.Phase thisPhase = Experiments.Phase.MODELS;
		String thisDesc = ExperimentDescriptions.getDesc(thisPhase, p);
		
		// Need to output labels.txt
		// And cat examples.cnts
		Path exCntsFile = new Path(hdfsNellDir + "/" + prefix + "-examples.cnts.txt");
		Path exCntsDir = new Path(hdfsNellDir + "/" + prefix + "-examples.cnts/" + prevDesc);
		Experiments.catStar(dfs, exCntsDir, exCntsFile);
		String localExCntsFile = localNellDir + "/" + prefix + "-examples.cnts.txt";
		dfs.copyToLocalFile(exCntsFile, new Path(localExCntsFile));
		List<String> labels = new ArrayList<String>();
		for (String line : edu.cmu.ml.rtw.util.files.FileUtility.readFileIntoList(localExCntsFile)) {
			String[] parts = line.split("\\t");
			// Ignore the -neg examples
			if (!parts[0].endsWith("-neg")) {
				labels.add(parts[0]);
			}
		}
		edu.cmu.ml.rtw.util.files.FileUtility.writeListToFile(labels, localNellDir + "/" + prefix + "-labels.txt");
		
		// Cat screened-feats.txt
		Path featsFile = new Path(hdfsNellDir + "/" + prefix + "-screened-feats.txt");
		// The screened-feature output is concatenated and read the same way, and this order
		// defines the feature positions after "<default>" in every vector.
		Path prevOutputDir = new Path(hdfsNellDir + "/" + prefix + "-screened-feats/" + screenDesc);
		Experiments.catStar(dfs, prevOutputDir, featsFile);
		String localFeatsFile = localNellDir + "/" + prefix + "-screened-feats.txt";
		dfs.copyToLocalFile(featsFile, new Path(localFeatsFile));
		List<String> feats = new ArrayList<String>();
		for (String line : edu.cmu.ml.rtw.util.files.FileUtility.readFileIntoList(localFeatsFile)) {
			String[] parts = line.split("\\t");
			String feat = new String(parts[0]);
			feats.add(feat);
		}
		
		// Setup output directory
		String hdfsModelsDir = hdfsNellDir + "/" + prefix + "-models/" + thisDesc;
		
		// Cat contexts.txt if we are doing context filtering
		String fwc = p.get("training.models.filterWithContexts");
		// Context filtering only runs when the property is present and true; the contexts file is
		// then added to requiredFiles so it lands in the zip.
		if (fwc != null && Boolean.parseBoolean(fwc)) {
		
			Path ctxDir = new Path(hdfsNellDir + "/" + prefix + "-contexts/" + ctxDesc);
			Path contextsFile = new Path(hdfsNellDir + "/" + prefix + "-contexts.txt");
			Experiments.catStar(dfs, ctxDir, contextsFile);
			String localContextsDir = localNellDir + "/" + prefix + "-contexts";
			dfs.copyToLocalFile(contextsFile, new Path(localContextsDir + ".txt"));
			
			p.setProperty("training.models.requiredFiles", p.get("training.models.requiredFiles") +
					"," + prefix + "-contexts.txt");
		}
		 
		String localModelsFile = localNellDir + "/" + prefix + "-models.txt";
		
		// Setup and run the classifier for each iteration
		int beginIter = p.getPropertyIntegerValue("training.models.beginIter");
		int endIter = p.getPropertyIntegerValue("training.models.endIter");
		// Each pass starts a fresh Job and ends before the next begins, because the next pass
		// reads this pass's output directory.
		for (int i = beginIter; i <= endIter; i++) {
			
			System.out.println("\n   ***  Perceptron Training Iteration: " + i + "  ***\n");
			
			job = new Job(getConf());
			
			// If this is the first iteration, then write an "empty" models file that has priors
			// If we are not using priors, then no initial weights are loaded
			if (i == 1) {
				
				// With priors, each label's starting line is the label, a tab, "0" for
				// "<default>", then one value per screened feature in file order; the matching
				// INST_, PATT_ and, for the rel prefix, argument features get the configured prior
				// and all others get 0.
				if (p.getPropertyBooleanValue("training.models.usePriors")) {
					
					// Output a model-per-line file with priors for the
					// INST_, PATT_ and argument features of each label
					// meanwhile all other features are 0 (neutral)
					List<String> params = new ArrayList<String>();
					for (String label : labels) {

						String arg1Type = null;
						String arg2Type = null;
						// Argument types are looked up only for the rel prefix and feed the
						// ARG1_TYPE= and ARG2_TYPE= comparisons below.
						if (p.get("training.prefix").equals("rel")) {
							arg1Type = Ontology.argTypes.get(label).get(0);
							arg2Type = Ontology.argTypes.get(label).get(1);
						}
						
						StringBuilder sb = new StringBuilder();
						sb.append(label);
						sb.append("\t");
						sb.append("0");
						for (int j = 0; j < feats.size(); j++) {
							sb.append(" ");
							if (feats.get(j).equals("INST_" + label)) {
								sb.append(p.get("training.models.instPrior"));
							} else if (feats.get(j).equals("PATT_" + label)) {
								sb.append(p.get("training.models.pattPrior"));
							} else if (p.get("training.prefix").equals("rel") &&
									feats.get(j).equals(String.format("INST_%s_ARG1", label))) {
								sb.append(p.get("training.models.instArgPrior"));
							} else if (p.get("training.prefix").equals("rel") &&
									feats.get(j).equals(String.format("INST_%s_ARG2", label))) {
								sb.append(p.get("training.models.instArgPrior"));
							} else if (p.get("training.prefix").equals("rel") &&
									feats.get(j).equals(String.format("ARG1_TYPE=%s", arg1Type))) {
								sb.append(p.get("training.models.argTypePrior"));
							} else if (p.get("training.prefix").equals("rel") &&
									feats.get(j).equals(String.format("ARG2_TYPE=%s", arg2Type))) {
								sb.append(p.get("training.models.argTypePrior"));
							} else {
								sb.append("0");
							}
						}
						params.add(sb.toString());
					}
					edu.cmu.ml.rtw.util.files.FileUtility.writeListToFile(params, localModelsFile);
					// This flag reaches map tasks through the saved properties file, so it must be
					// set before the properties are written and zipped.
					p.setProperty("training.models.loadInitialWeights", "true");
				} else {
					p.setProperty("training.models.loadInitialWeights", "false");
				}
				
			} else {
				
				// Get the previous model output and put it as the file to load for current iteration
				Path prevIterModels = new Path(hdfsModelsDir + "/" + (i-1));
				// Later iterations gather the previous iteration's reducer output into one file
				// and copy it over the local models file, so map tasks start from the averaged
				// weights; this also applies when beginIter is above 1.
				Path tmpFile = new Path(hdfsNellDir + "/" + prefix + "-models/tmp.txt");
				Experiments.catStar(dfs, prevIterModels, tmpFile);
				Path localModelsFilePath = new Path(localNellDir + "/" + prefix + "-models.txt");
				dfs.copyToLocalFile(tmpFile, localModelsFilePath);
				p.setProperty("training.models.loadInitialWeights", "true");
			}
			
			// Write properties
			PropertiesLoader.saveProps(p, localNellDir + "/conf.properties");
						
			// Zip up the localNellDir
			String[] sourceFiles = (p.get("training.models.requiredFiles") + ",conf.properties," + 
					p.get("inference.cat.labelsFile") + (prefix.equals("rel") ? 
							"," + p.get("inference.rel.labelsFile") : "")).split(",");
			// append test to name if testing
			String zipFile = hdfsNellDir + "." + (p.getPropertyBooleanValue("training.testMode") ? "test." : "") + "zip";
			String localZipFile = localNellDir + "." + (p.getPropertyBooleanValue("training.testMode") ? "test." : "") + "zip";
			FileUtility.createZipFile(localNellDir, sourceFiles, localZipFile);
			// Overwrites any existing zip on HDFS with the freshly built one.
			dfs.copyFromLocalFile(false, true, new Path(localZipFile), new Path(zipFile));
			
			// Add archive zip to cache and set required map/reduce memory
			if (!localMode) {
				// On a cluster the zip becomes a cache archive, which setup1 takes as the first
				// local archive, and the two jars are put on the task classpath.
				DistributedCache.addCacheArchive(new Path(zipFile).toUri(), job.getConfiguration());
				DistributedCache.addFileToClassPath(new Path(hdfsNellDir + "/../../lib/trove-2.0.4.jar"), job.getConfiguration());
				DistributedCache.addFileToClassPath(new Path(hdfsNellDir + "/../../lib/mallet.jar"), job.getConfiguration());
				// Resource requirements depend on the prefix
				if (prefix.equals("rel")) {
					job.getConfiguration().set("mapred.child.java.opts", "-Xmx3500M");
					job.getConfiguration().set("mapred.task.timeout", "1200000");
					job.getConfiguration().set("mapred.job.map.memory.mb", "4000");
					job.getConfiguration().set("mapred.job.reduce.memory.mb", "4000");
				} else {
					job.getConfiguration().set("mapred.job.map.memory.mb", "2000");
					job.getConfiguration().set("mapred.job.reduce.memory.mb", "2000");
					job.getConfiguration().set("mapred.child.java.opts", "-Xmx1300M");
				}
			}
						
			job.setMapperClass(MapClass.class);
			job.setReducerClass(ReduceClass.class);
			
			// One reducer per label, up to 100.
			job.setNumReduceTasks(Math.min(100, labels.size()));

            job.setMapOutputValueClass(FloatArrayWritable.class);
			job.setMapOutputKeyClass(Text.class);
            
            job.setOutputKeyClass(Text.class);
			job.setOutputValueClass(Text.class);

			job.setJarByClass(PerceptronTrainer.class);
			
			job.setInputFormatClass(TextInputFormat.class);

			job.setJobName("PerceptronTrainer:" + prefix + ":" + thisDesc + ":" + i);
			
			// Set input and output paths
			String exDesc = p.get("training.models.useExDesc");
			FileInputFormat.setInputPaths(job, hdfsNellDir + "/" + prefix + "-examples/" + (exDesc != null ? exDesc : prevDesc));
			Path outputDir = new Path(hdfsModelsDir + "/" + i);
			// Any old output for this iteration is removed before the job starts, so a rerun can
			// write there.
			dfs.delete(outputDir, true);
			FileOutputFormat.setOutputPath(job, outputDir);
			// A failed iteration stops training with status 1, and later iterations do not run.
			if (!job.waitForCompletion(true)) {
				return 1;
			}

		}
		
		return 0;
	}
	
	public static void main(String[] args) throws Exception {
		// "test-map" and "test-reduce" hand the arguments and a fresh mapper or reducer to the
		// visible map/reduce harness instead of starting a job.
		if (args.length > 0 && args[0].equals("test-map")) {
			MapClass m = new MapClass();
			VisibleMap.main(args, m);
			return;
		} else if (args.length > 0 && args[0].equals("test-reduce")) {
			ReduceClass r = new ReduceClass();
			VisibleReduce.main(args, r);
			return;
		}
		// ToolRunner handles the generic Hadoop options before calling run, and run's return value
		// becomes the exit status.
		int res = ToolRunner.run(new Configuration(), new PerceptronTrainer(), args);
		System.exit(res);
	}
}
