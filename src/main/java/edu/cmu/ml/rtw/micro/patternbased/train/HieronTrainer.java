/*
 * Trains one linear model per label with passive-aggressive perceptron updates, running one Hadoop
 * MapReduce job per training iteration. run builds the label list, the screened feature list and
 * an optional contexts file in a local working directory, zips that directory to HDFS, and seeds
 * each iteration either from priors, from zero weights, or from the previous iteration's output.
 * Each mapper loads the working directory, keeps one weight vector per label, updates those
 * vectors in place as it reads examples, and emits every vector when it finishes. The reducer
 * averages each label's vectors across mappers, and that output is the models file loaded by the
 * next iteration.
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

public class HieronTrainer extends Configured implements Tool {

	/**
	 * Separates the label name from its weights in each models-file line.
	 */
	protected final static String tabStr = "\t";

	/**
	 * Static, and replaced by the mapper's setup from the properties file.
	 */
	static boolean debug = false;

	private static final Logger log = Logger.getLogger(HieronTrainer.class);  

	private static enum Counts {PersonMistakes, TotalExamples};

	/**
	 * Holds one weight vector as a map output value; toString joins the entries with tabs and
	 * fromString reverses that, so "0.5\t-1" becomes two elements, while an empty string throws
	 * NumberFormatException because split yields one empty part.
	 */
	public static class FloatArrayWritable extends ArrayWritable{
		public FloatArrayWritable() {
			// ArrayWritable needs its element class to deserialize, so the no-argument constructor
			// fixes it to FloatWritable.
			super(FloatWritable.class);
		}
		public String toString() {
			StringBuilder sb = new StringBuilder();
			for(Writable w: get()) {
				sb.append(w.toString());
				sb.append("\t");
			}
			// trim drops the tab left after the last element.
			return sb.toString().trim();
		}
		public static FloatArrayWritable fromString(String s) {
			FloatArrayWritable faw = new FloatArrayWritable();
			String[] parts = s.split("\\t");
			FloatWritable[] fwa = new FloatWritable[parts.length];
			int i=0;
			for(String part: parts) {
				fwa[i++] = new FloatWritable(Float.parseFloat(part));
			}
			faw.set(fwa);
			return faw;
		}
	}

	static class MapClass extends VisibleMap<LongWritable, Text, Text, FloatArrayWritable> {

		/**
		 * Upper bound on the step size tau when PA-I updates are chosen.
		 */
		double bigC;
		String prefix = "cat";
		String modelsFile = "";
		boolean loadInitialWeights = false, useExampleWeights = false, useMulti = false, usePAI = false, normalizeInputVector = false;
		Text outKey = new Text();
		FloatArrayWritable outVal = new FloatArrayWritable();

		/**
		 * Maps each label to its weight vector, indexed through featureIndices, with position 0
		 * holding the "<default>" bias weight.
		 */
		Map<String, float[]> params;

		Map<String, Integer> featureIndices;
		/**
		 * Output buffer reused for every label in cleanup1; its length is the number of screened
		 * features plus one.
		 */
		FloatWritable[] fwa;
		PerceptronClassifier pc;
		List<String> labels;

		List<String> posConditionNames, negConditionNames;
		ExampleConditions conditions;

		TypedLexicon pattLexicon;
		boolean filterWithContexts;

		/**
		 * Probability of keeping each type association; it is forced to 1 when parse features are
		 * enabled for this prefix.
		 */
		double percExamples;

		int exCnt = 0;

		@Override
		public void setup1(Mapper.Context context) throws IOException, InterruptedException {

			try {
				InetAddress addr = InetAddress.getLocalHost();
				String hostname = addr.getHostName();

				// Stops the task on one named host, and a failed lookup of the local host name is
				// ignored.
				if (hostname.equals("node1035.cluster.example"))
					throw new RuntimeException("Found the bad node! (node1035.cluster.example)");
					
			}
			catch (UnknownHostException e) { }
			
			// Used as the working directory when no context is given.
			String workingDir = "nell-current";
			if(context!=null) {
				Configuration conf = context.getConfiguration();
				// In local mode the working zip is unpacked beside itself, and on a cluster the
				// first cache archive, added by run, is the working directory.
				if(conf.get("mapred.job.tracker").equals("local")) {
					workingDir = conf.get("microNell.workingDirZip").replaceAll(".zip$", ""); 
					FileUtility.unZip(workingDir+".zip");
				} else {
					Path[] localFiles = DistributedCache.getLocalCacheArchives(conf);
					workingDir = localFiles[0].toString();
				}
			}

			Properties p = PropertiesLoader.loadProps(workingDir + "/conf.properties");
			prefix = p.get("training.prefix");

			debug = Boolean.parseBoolean(p.get("training.models.debug"));
			useExampleWeights = Boolean.parseBoolean(p.get("training.models.useExampleWeights"));
			normalizeInputVector = Boolean.parseBoolean(p.get("training.models.normalizeInputVector"));
			bigC = Double.parseDouble(p.get("training.perceptron.bigC"));
			loadInitialWeights = Boolean.parseBoolean(p.get("training.models.loadInitialWeights"));
			useMulti = p.get("training.perceptron.modelType").equals("multi");
			usePAI = p.get("training.perceptron.paType").equals("PA-I");
			percExamples = p.getPropertyBooleanValue("inference." + prefix + ".useParseFeats") ? 1 : p.getPropertyDoubleValue("training.models.percExamples");


			// Each property is a comma-separated list of condition names used to decide whether an
			// example is positive or negative for a label.
			posConditionNames = Arrays.asList(p.get("training.models.posConditionNames").split(","));
			negConditionNames = Arrays.asList(p.get("training.models.negConditionNames").split(","));

			Ontology.init(workingDir);
			conditions = new ExampleConditions(posConditionNames, negConditionNames);


			modelsFile = workingDir + "/" + prefix + "-models.txt";

			// Index 0 is reserved for "<default>" and screened features follow in file order, so i
			// ends as the vector length, and the reducer builds the same list so positions line
			// up.
			int i=0;
			featureIndices = new HashMap<String, Integer>();
			featureIndices.put("<default>", i++);

			List<String> feats = new ArrayList<String>();
			feats.add("<default>");
			for(String line : FileUtility.readFileIntoList(workingDir + "/" + prefix + "-screened-feats.txt")) {
				String[] parts = line.split("\\t");
				// Only the first tab-separated column of each screened-features line is the
				// feature name.
				String feat = new String(parts[0]);
				feats.add(feat);			
				featureIndices.put(feat, i++);
			}

			pc = new PerceptronClassifier();
			pc.setFeatureIndices(featureIndices, feats);

			labels = FileUtility.readFileIntoList(workingDir + "/" + prefix + "-labels.txt");

			params = new HashMap<String, float[]>();
			// Each models-file line is a label, a tab, then weights; lines for labels outside the
			// label list are skipped, and pc parses each remaining line before its parameters are
			// copied out.
			if(loadInitialWeights) {
				BufferedReader in = new BufferedReader(new FileReader(modelsFile));
				String line = "";
				while ((line=in.readLine())!=null) {
					String name = new String(line.substring(0, line.indexOf(tabStr)));
					if(!labels.contains(name))
						continue;
					pc.loadFromString(line);
					float[] prms = pc.getParams();
					params.put(name, prms);			
				}
				in.close();
			} else {
				// Without initial weights every label starts from a zero vector of full length.
				for(String label : labels) {
					params.put(label, new float[i]);
				}		  	
			}
			fwa = new FloatWritable[i];
			for(int j=0; j<fwa.length; j++) {
				fwa[j] = new FloatWritable(0);
			}

			File f = new File(workingDir + "/" + prefix + "-contexts.txt");

			// filterWithContexts stays false unless the property is present.
			String s = p.get("training.models.filterWithContexts");
			if (s != null)
				filterWithContexts = p.getPropertyBooleanValue("training.models.filterWithContexts");

			if (filterWithContexts)
				pattLexicon = TypedLexicon.loadFromFile(f.getAbsolutePath());

		}

		/**
		 * Each input line holds type associations separated by "|" in the first column and
		 * space-separated features in the second; every kept association is one training example
		 * for its type label.
		 */
		public void map(LongWritable key, Text value, Mapper.Context context) throws IOException, InterruptedException {
			String[] parts = value.toString().split("\\t");

			Set<TypedLexicon.TypeAssociation> tas = new HashSet<TypedLexicon.TypeAssociation>();
			String[] typeStrs = parts[0].split("\\|");
			for (String typeStr : typeStrs) {
				TypedLexicon.TypeAssociation ta = TypedLexicon.TypeAssociation.fromString(typeStr);
				// With context filtering, an association is dropped when its source is absent from
				// the lexicon or is not associated with that type.
				if (filterWithContexts && (pattLexicon.get(ta.source) == null || !pattLexicon.associatedWithType(ta.source, ta.type)))
					continue;

				// Random subsampling: with percExamples 0.3, about 30% of associations are kept.
				if (Math.random() > percExamples)
					continue;

				tas.add(ta);
			}
			
			// Lines whose associations are all dropped produce no update and are not counted.
			if (tas.size() == 0)
				return;

			// Prepending "<default>" keeps the bias feature active for every example.
			String[] feats = ("<default> " + parts[1]).split(" ");

			if (++exCnt % 1000 == 0)
				System.err.println(exCnt + "");

			for (TypedLexicon.TypeAssociation ta : tas) {
				String label = ta.type;
				// Continues with the label only if it is in the label list, or is in it once a
				// trailing "-neg" is removed, or contains " || " after its first character.
				if(!labels.contains(label) && !labels.contains(label.replaceFirst("-neg$","")) && label.indexOf(" || ")<=0)
					continue;

				if (debug) log.debug("Example: " + value.toString());

				if(context != null)
					context.getCounter(Counts.TotalExamples).increment(1);

				// exWeight scales every update made for this association.
				double exWeight = useExampleWeights ? ta.score : 1.0;

				Instance inst = pc.createInstance(feats, normalizeInputVector);
				Map<Integer, Float> activeFeatInds = (Map<Integer, Float>) inst.getData();

				// The sentinels mean a lone positive or lone negative label yields a huge margin
				// and no multi-class update.
				double wDotX, lossp, y, margin, tau, update, minPosWdotX = Integer.MAX_VALUE, maxNegWdotX = Integer.MIN_VALUE;
				String minPosY = "", maxNegY = "";
				try {
					for(String pred : labels) {
						if (debug) log.debug("considering pred: " + pred);

						// The score w·x for this label is read from the second entry of the
						// labeling.
						Classification c = pc.classify(inst, params.get(pred));
						wDotX = c.getLabeling().value(1);
						y = 0;
						// The negative test runs first, so a label meeting both conditions is
						// treated as negative, and a label meeting neither is skipped.
						if(conditions.isNegExample(prefix, pred, label)) {
							if (debug) log.debug("is neg example for: " + pred);

							y = -1;
							if (wDotX > maxNegWdotX) {
								maxNegWdotX = wDotX;
								maxNegY = pred;
							}
						} else if(conditions.isPosExample(prefix, pred, label)) {
							if (debug) log.debug("is pos example for: " + pred);

							y = 1;
							if (wDotX < minPosWdotX) {
								minPosWdotX = wDotX;
								minPosY = pred;
							}
						} else continue;

						// Binary update uses hinge loss 1 − y·w·x; for y=1 and w·x=0.2 the loss is
						// 0.8, and with 4 active features tau is 0.2 (capped at bigC under PA-I),
						// so each present feature's weight rises by 0.2 times exWeight.
						if (!useMulti) { //binary update
							margin = y * wDotX;
							lossp = margin >= 1 ? 0 : 1-margin;
							if(lossp==0)
								continue;

							tau = usePAI ? Math.min(bigC, lossp / activeFeatInds.size()) : lossp / activeFeatInds.size();
							update = tau * y * exWeight;

							// Iterating over feats means a repeated feature string is updated once
							// per occurrence, while empty strings from double spaces and
							// unscreened features are skipped.
							for (String feat : feats) {
								Integer ind = featureIndices.get(feat);
								if (feat.length() == 0 || ind == null) continue;
								params.get(pred)[ind] = (float) (params.get(pred)[ind] + update);
							}
						}
					}

					// The multi-class model makes one update per association, after every label
					// has been scored.
					if (!useMulti) // (already did binary updates in the loop above)
						continue;

					// Margin between the weakest positive and the strongest negative label; with
					// scores 0.3 and 0.1 the margin is 0.2 and the loss 0.8, so with 4 active
					// features tau is 0.8/8 = 0.1, added to the positive label's weights and
					// subtracted from the negative label's.
					margin = minPosWdotX - maxNegWdotX;
					lossp = margin >= 1 ? 0 : 1-margin;
					if (lossp == 0)
						continue;
					tau = usePAI ? Math.min(bigC, lossp / (2*activeFeatInds.size())) : lossp / (2*activeFeatInds.size());
					update = tau * exWeight;
					for (String feat : feats) {
						Integer ind = featureIndices.get(feat);
						if (feat.length() == 0 || ind == null) continue;
						params.get(minPosY)[ind] = (float) (params.get(minPosY)[ind] + update);
						params.get(maxNegY)[ind] = (float) (params.get(maxNegY)[ind] - update);
					}
				}
				catch (Exception e) {
					throw new RuntimeException("Error updating parameters for label: " + label + " and example: " + value.toString(), e);
				}
			}
		}

		/**
		 * Emits each label's vector once per mapper, copying it into the reused fwa buffer before
		 * each output call, so the reducer receives one vector per mapper for every label.
		 */
		@Override
		public void cleanup1(Mapper.Context context) throws IOException, InterruptedException {
			for(String label : labels) {
				float[] prms = params.get(label);
				for(int i=0; i<fwa.length; i++) {
					fwa[i].set(prms[i]);
				}
				outKey.set(label);
				outVal.set(fwa);
				output(outKey, outVal, context);
			}
		}
	}
	
	/**
	 * Averages the vectors for each label across mappers and writes them as space-separated text
	 * with four decimals.
	 */
	static class ReduceClass extends VisibleReduce<Text, FloatArrayWritable, Text, Text> {

		Text outVal = new Text("");
		List<String> features;
		String prefix;
		float[] params;

		@Override
		public void setup1(Reducer.Context context) throws IOException, InterruptedException {
			valueInClassName = "FloatArrayWritable";

			String workingDir = "nell-current";
			if(context!=null) {
				Configuration conf = context.getConfiguration();
				if(conf.get("mapred.job.tracker").equals("local")) {
					workingDir = conf.get("microNell.workingDirZip").replaceAll(".zip$", ""); 
					FileUtility.unZip(workingDir+".zip");
				} else {
					Path[] localFiles = DistributedCache.getLocalCacheArchives(conf);
					workingDir = localFiles[0].toString();
				}
			}

			Properties p = PropertiesLoader.loadProps(workingDir + "/conf.properties");
			prefix = p.get("training.prefix");

			// Builds the same feature order as the mapper, with "<default>" first, so vector
			// positions match.
			features = new ArrayList<String>();
			features.add("<default>");
			for(String line : FileUtility.readFileIntoList(workingDir + "/" + prefix + "-screened-feats.txt")) {
				String[] parts = line.split("\\t");
				features.add(new String(parts[0]));	
			}
			
			// Allocated once and cleared at the start of each reduce call.
			params = new float[features.size()];
		}

		@Override
		public void reduce(Text key, Iterable<FloatArrayWritable> values, Reducer.Context context)
		throws IOException, InterruptedException {
			for(int i=0; i<params.length; i++) {
				params[i] = 0;
			}

			// numValues counts the mapper vectors; mapper weights 0.3, 0.6 and 0 for one feature
			// give 0.9/3, written as 0.3000.
			int numValues=0;
			for(FloatArrayWritable v : values) {
				numValues++;
				int i=0;
				// Each incoming vector is expected to have exactly params.length entries.
				for(Writable w : v.get()) {
					FloatWritable f = (FloatWritable) w;
					params[i++] += f.get();
				}
			}

			StringBuilder sb = new StringBuilder();
			for(int i=0;i<params.length;i++) {
				if(sb.length() > 0)
					sb.append(" ");
				sb.append(String.format("%.4f", params[i]/numValues));
			}

			outVal.set(sb.toString().getBytes());
			output(key, outVal, context);

		}
	}

	/**
	 * Returns -1, which main passes to System.exit.
	 */
	static int printUsage() {
		System.out.println("PerceptronTrainer <propertiesFile>");
		ToolRunner.printGenericCommandUsage(System.out);
		return -1;
	}

	/**
	 * Expects one properties file and returns 0 only after every iteration from beginIter to
	 * endIter succeeds.
	 */
	public int run(String[] args) throws Exception {
		if (args.length != 1) {
			return printUsage();
		}

		String propsFile = args[0];
		Properties p = PropertiesLoader.loadProps(propsFile);
		String prefix = p.get("training.prefix");
		// The same nell directory exists locally and on HDFS; files are prepared locally and the
		// zip is copied up.
		String localNellDir = p.get("training.localBaseDir") + "/" + p.get("training.nellDir");
		String hdfsNellDir = p.get("training.hdfsBaseDir") + "/" + p.get("training.nellDir");

		Ontology.init(localNellDir);

		Job job = new Job(getConf());

		FileSystem dfs = FileSystem.get(job.getConfiguration());
		boolean localMode = job.getConfiguration().get("mapred.job.tracker").equals("local");
		File f;

		f = new File(localNellDir);
		if(!f.exists()) {
			System.err.println("nellDir does not exist: " + localNellDir);
			System.exit(1);
		}

		// Each description names the output subdirectory of an earlier phase: contexts, labelled
		// examples and screened features, plus this phase's own output.
		Experiments.Phase ctxPhase = Experiments.Phase.FACTZOR_FIL;
		String ctxDesc = ExperimentDescriptions.getDesc(ctxPhase, p);

		Experiments.Phase prevPhase = Experiments.Phase.LABEL;
		String prevDesc = ExperimentDescriptions.getDesc(prevPhase, p);

		Experiments.Phase screenPhase = Experiments.Phase.SCREEN;
		String screenDesc = ExperimentDescriptions.getDesc(screenPhase, p);

		Experiments.Phase thisPhase = Experiments.Phase.MODELS;
		String thisDesc = ExperimentDescriptions.getDesc(thisPhase, p);

		Path exCntsFile = new Path(hdfsNellDir + "/" + prefix + "-examples.cnts.txt");
		Path exCntsDir = new Path(hdfsNellDir + "/" + prefix + "-examples.cnts/" + prevDesc);
		// The label phase's example counts are gathered into one file and copied locally to derive
		// the label list.
		Experiments.catStar(dfs, exCntsDir, exCntsFile);
		String localExCntsFile = localNellDir + "/" + prefix + "-examples.cnts.txt";
		dfs.copyToLocalFile(exCntsFile, new Path(localExCntsFile));

		List<String> labels = new ArrayList<String>();
		for(String line : FileUtility.readFileIntoList(localExCntsFile)) {
			String[] parts = line.split("\\t");
			// Labels ending in "-neg" are left out, so only positive labels get models.
			if(!parts[0].endsWith("-neg"))
				labels.add(parts[0]);
		}

		// Written into the working directory, where mappers read it.
		FileUtility.writeListToFile(labels, localNellDir + "/" + prefix + "-labels.txt");

		Path featsFile = new Path(hdfsNellDir + "/" + prefix + "-screened-feats.txt");
		Path prevOutputDir = new Path(hdfsNellDir + "/" + prefix + "-screened-feats/" + screenDesc);
		Experiments.catStar(dfs, prevOutputDir, featsFile);
		String localFeatsFile = localNellDir + "/" + prefix + "-screened-feats.txt";
		dfs.copyToLocalFile(featsFile, new Path(localFeatsFile));

		List<String> feats = new ArrayList<String>();
		for(String line : FileUtility.readFileIntoList(localFeatsFile)) {
			String[] parts = line.split("\\t");
			String feat = new String(parts[0]);
			feats.add(feat);			
		}

		String hdfsModelsDir = hdfsNellDir + "/" + prefix + "-models/" + thisDesc;

		String fwc = p.get("training.models.filterWithContexts");
		// Only when context filtering is on is the contexts file fetched and added to the required
		// files, so it is packed into the zip.
		if (fwc != null && Boolean.parseBoolean(fwc)) {
			Path ctxDir = new Path(hdfsNellDir + "/" + prefix + "-contexts/" + ctxDesc);
			Path contextsFile = new Path(hdfsNellDir + "/" + prefix + "-contexts.txt");
			Experiments.catStar(dfs, ctxDir, contextsFile);
			String localContextsDir = localNellDir + "/" + prefix + "-contexts";
			dfs.copyToLocalFile(contextsFile, new Path(localContextsDir + ".txt"));
			p.setProperty("training.models.requiredFiles", p.get("training.models.requiredFiles") + "," 
				+ prefix + "-contexts.txt");
		}

		String localModelsFile = localNellDir + "/" + prefix + "-models.txt";
		int beginIter = p.getPropertyIntegerValue("training.models.beginIter"), 
			endIter = p.getPropertyIntegerValue("training.models.endIter");

		// Every iteration is a separate job; weights carry over only through the models file.
		for(int i=beginIter; i<=endIter; i++) {
			System.out.println("\n   ***  Perceptron Training Iteration: " + i + "  ***\n");

			job = new Job(getConf());

			// The first iteration either writes a prior models file or starts mappers from zero
			// weights.
			if (i == 1) { // first iteration
				if (p.getPropertyBooleanValue("training.models.usePriors")) {
					
					List<String> params = new ArrayList<String>();
					for (String label : labels) {
						String arg1Type = null, arg2Type = null;
						// For relation labels the ontology supplies the two argument types that
						// select the argument-type priors.
						if (p.get("training.prefix").equals("rel")) {
							arg1Type = Ontology.argTypes.get(label).get(0);
							arg2Type = Ontology.argTypes.get(label).get(1);						
						}
			
						StringBuilder sb = new StringBuilder();
						sb.append(label);
						sb.append(tabStr);
						// The leading "0" is the "<default>" weight at index 0, followed by one
						// value per screened feature; for label city, feature "INST_city" gets
						// instPrior and unmatched features get 0.
						sb.append("0");
						for (int j=0;j<feats.size(); j++) {
							sb.append(" ");
							if (feats.get(j).equals("INST_" + label))
								sb.append(p.get("training.models.instPrior"));
							else if (feats.get(j).equals("PATT_" + label))
								sb.append(p.get("training.models.pattPrior"));
							else if (p.get("training.prefix").equals("rel") && feats.get(j).equals(String.format("INST_%s_ARG1", label)))
								sb.append(p.get("training.models.instArgPrior"));
							else if (p.get("training.prefix").equals("rel") && feats.get(j).equals(String.format("INST_%s_ARG2", label)))
								sb.append(p.get("training.models.instArgPrior"));
							else if (p.get("training.prefix").equals("rel") && feats.get(j).equals(String.format("ARG1_TYPE=%s", arg1Type)))
								sb.append(p.get("training.models.argTypePrior"));
							else if (p.get("training.prefix").equals("rel") && feats.get(j).equals(String.format("ARG2_TYPE=%s", arg2Type)))
								sb.append(p.get("training.models.argTypePrior"));
							else
								sb.append("0");
						}
						params.add(sb.toString());
					}
					
					FileUtility.writeListToFile(params, localModelsFile);
					
					// for the first iter, we still need to load the given models file
					p.setProperty("training.models.loadInitialWeights", "true");
				} else {
					p.setProperty("training.models.loadInitialWeights", "false");
				}
			} else {
				// Later iterations take the averaged output of iteration i−1 as the models file to
				// start from.
				Path prevIterModels = new Path(hdfsModelsDir + "/" + (i-1));
				Path tmpFile = new Path(hdfsNellDir + "/" + prefix + "-models/tmp.txt");
				Experiments.catStar(dfs, prevIterModels, tmpFile);
				Path localModelsFilePath = new Path(localNellDir + "/" + prefix + "-models.txt");
				dfs.copyToLocalFile(tmpFile, localModelsFilePath);
				p.setProperty("training.models.loadInitialWeights", "true");
			}

			// Saved so the mappers read the loadInitialWeights value chosen for this iteration.
			PropertiesLoader.saveProps(p, localNellDir+"/conf.properties");

			// Files packed into the working zip, relative to the local nell directory.
			String s1 = p.get("training.models.requiredFiles") 
					+ ",conf.properties"
					+ "," + p.get("inference.cat.labelsFile") 
					+ (prefix.equals("rel") ? "," + p.get("inference.rel.labelsFile") : "");

			String[] sourceFiles = (s1).split(",");

			// Test mode adds ".test" to the zip name, locally and on HDFS.
			String zipFile = hdfsNellDir + "." + (p.getPropertyBooleanValue("training.testMode") ? "test." : "") + "zip";
			String localZipFile = localNellDir + "." + (p.getPropertyBooleanValue("training.testMode") ? "test." : "") + "zip";
			FileUtility.createZipFile(localNellDir, sourceFiles, localZipFile);
			dfs.copyFromLocalFile(false, true, new Path(localZipFile), new Path(zipFile));

			// On a cluster the zip is shipped as a cache archive, which the mapper and reducer use
			// as their working directory, and relation jobs receive more memory and a longer
			// timeout.
			if(!localMode) {
				DistributedCache.addCacheArchive(new Path(zipFile).toUri(), job.getConfiguration());
				DistributedCache.addFileToClassPath(new Path(hdfsNellDir+"/../../lib/trove-2.0.4.jar"), job.getConfiguration());
				DistributedCache.addFileToClassPath(new Path(hdfsNellDir+"/../../lib/mallet.jar"), job.getConfiguration());

				if (prefix.equals("rel")) {
					job.getConfiguration().set("mapred.child.java.opts", "-Xmx3500M");
					job.getConfiguration().set("mapred.task.timeout", "1200000");
					job.getConfiguration().set("mapred.job.map.memory.mb", "4000");
					job.getConfiguration().set("mapred.job.reduce.memory.mb", "4000");
				} 
				else {
					job.getConfiguration().set("mapred.job.map.memory.mb", "2000");
					job.getConfiguration().set("mapred.job.reduce.memory.mb", "2000");
					job.getConfiguration().set("mapred.child.java.opts", "-Xmx1300M");
				}
			}

			job.setMapperClass(MapClass.class);
			job.setReducerClass(ReduceClass.class);

			// Labels are the reduce keys, so more than one reducer per label would sit idle; the
			// count is capped at 100.
			job.setNumReduceTasks(Math.min(100, labels.size()));

			job.setMapOutputValueClass(FloatArrayWritable.class);
			job.setMapOutputKeyClass(Text.class);

			job.setOutputKeyClass(Text.class);
			job.setOutputValueClass(Text.class);

			job.setJarByClass(HieronTrainer.class);

			job.setInputFormatClass(TextInputFormat.class);

			job.setJobName("PerceptronTrainer:" + prefix + ":" + thisDesc + ":" + i);

			String exDesc = p.get("training.models.useExDesc");
			// useExDesc, when set, selects a different examples subdirectory than the label
			// phase's.
			FileInputFormat.setInputPaths(job, hdfsNellDir + "/" + prefix + "-examples/" + (exDesc != null ? exDesc : prevDesc));

			Path outputDir = new Path(hdfsModelsDir + "/" + i);
			// The iteration's output directory is deleted first so a rerun can write it again.
			dfs.delete(outputDir, true);
			FileOutputFormat.setOutputPath(job, outputDir);

			// The first failed iteration stops training and returns 1.
			if(!job.waitForCompletion(true))
				return 1;

		}

		return 0;
	}

	public static void main(String[] args) throws Exception {
		// "test-map" and "test-reduce" run the mapper or reducer alone through the Visible helpers
		// instead of submitting a job.
		if(args.length > 0 && args[0].equals("test-map")) {
			MapClass m = new MapClass();
			VisibleMap.main(args, m);
			return;
		} else if(args.length > 0 && args[0].equals("test-reduce")) {
			ReduceClass r = new ReduceClass();
			VisibleReduce.main(args, r);
			return;
		}
		int res = ToolRunner.run(new Configuration(), new HieronTrainer(), args);
		System.exit(res);
	}
}
