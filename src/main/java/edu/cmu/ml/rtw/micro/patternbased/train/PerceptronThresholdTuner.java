/*
 * Runs a Hadoop job that chooses a score threshold for each classifier from raw perceptron scores
 * rather than probabilities. The driver, run, stages screened features, merged models, label files
 * and optional context patterns into a zip. Each task unpacks that zip, or gets it from the
 * distributed cache, in its setup. MapClass scores every sampled, labelled example with every
 * loaded classifier and emits keys of the form name#zero-padded-score, but only for pairs that the
 * example conditions mark positive or negative. ReduceClass walks one classifier's scored values
 * in arrival order, builds up precision and recall, and writes the best threshold that meets the
 * limits. In verbose mode the job is map-only and writes per-example detail instead.
 */
package edu.cmu.ml.rtw.micro.patternbased.train;

import cc.mallet.types.Instance;
import cc.mallet.types.Token;
import cc.mallet.types.TokenSequence;

import edu.cmu.ml.rtw.micro.classify.Classifier;
import edu.cmu.ml.rtw.micro.core.Ontology;
import edu.cmu.ml.rtw.micro.hadoop.VisibleMap;
import edu.cmu.ml.rtw.micro.hadoop.VisibleReduce;
import edu.cmu.ml.rtw.micro.patternbased.predict.CategoryInstanceRecognizer;
import edu.cmu.ml.rtw.micro.patternbased.predict.InstanceRecognizer;
import edu.cmu.ml.rtw.micro.patternbased.predict.RelationInstanceRecognizer;
import edu.cmu.ml.rtw.micro.util.ExperimentDescriptions;
import edu.cmu.ml.rtw.micro.util.Experiments;
import edu.cmu.ml.rtw.micro.util.PropertiesLoader;
import edu.cmu.ml.rtw.micro.util.TypedLexicon;
import edu.cmu.ml.rtw.util.Properties;
import edu.cmu.ml.rtw.util.files.FileUtility;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.filecache.DistributedCache;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * Tunes classifier thresholds. Works using the perceptron score rather than probability.
 */
public class PerceptronThresholdTuner extends Configured implements Tool {

	protected static final String tabStr = "\t";

	/**
	 * Map class.
	 */
	static class MapClass extends VisibleMap<LongWritable, Text, Text, Text> {

		/**
		 * Overwritten in setup from training.prefix: "cat" builds the category recognizer, "rel"
		 * builds the relation recognizer, and any other value leaves no recognizer set.
		 */
		String prefix = "cat";
		/**
		 * Chance, from 0 to 1, that map keeps each type association; for example, 0.25 keeps about
		 * a quarter of them.
		 */
		double samplePerc;
		boolean verbose = false;
		/**
		 * These two Text objects are reused for every output call instead of being allocated per
		 * record.
		 */
		Text outKey = new Text("");
		Text outVal = new Text("");

		CategoryInstanceRecognizer cir;
		RelationInstanceRecognizer rir;
		/**
		 * Points at whichever of cir or rir was built; map reaches the classifiers only through
		 * this field.
		 */
		InstanceRecognizer mir;

		List<String> posConditionNames;
		List<String> negConditionNames;
		ExampleConditions conditions;

		TypedLexicon pattLexicon;

		boolean normalizeInputVector;
		boolean filterWithContexts = false;

		/**
		 * Finds the working directory. In local mode it unpacks the zip named by
		 * microNell.workingDirZip next to that zip; otherwise it uses the first distributed-cache
		 * archive, which run adds. With no context it keeps nell-current. It then reads every
		 * setting from that directory's conf.properties.
		 */
		@Override
		public void setup(org.apache.hadoop.mapreduce.Mapper.Context context)
				throws IOException, InterruptedException {

			String workingDir = "nell-current";
			if (context != null) {
				Configuration conf = context.getConfiguration();

				if (conf.get("mapred.job.tracker").equals("local")) {
					workingDir = conf.get("microNell.workingDirZip").replaceAll(
					  ".zip$", "");
					FileUtility.unZip(workingDir + ".zip");
				} else {
					Path[] localFiles = DistributedCache.getLocalCacheArchives(conf);
					workingDir = localFiles[0].toString();
				}
			}
			Properties p = PropertiesLoader.loadProps(workingDir + "/conf.properties");
			prefix = p.get("training.prefix");
			samplePerc = Double.parseDouble(p.get(
			    "training.threshold-tuner.samplePerc"));
			verbose = Boolean.parseBoolean(p.get(
			    "training.threshold-tuner.verbose"));
			normalizeInputVector = Boolean.parseBoolean(p.get(
			    "training.models.normalizeInputVector"));
			posConditionNames = Arrays.asList(p.get(
			    "training.models.posConditionNames").split(","));
			negConditionNames = Arrays.asList(p.get(
			    "training.models.negConditionNames").split(","));

			Ontology.init(workingDir);
			conditions = new ExampleConditions(posConditionNames, negConditionNames);

			prefix = p.get("training.prefix"); // must repeat
			// filterWithContexts stays false when the key is absent, so the boolean getter is only
			// called for a key that is present.
			String s = p.get("training.models.filterWithContexts");
			if (s != null) {
				filterWithContexts = p.getPropertyBooleanValue(
				  "training.models.filterWithContexts");
			}

			// pattLexicon stays null when the contexts file is absent; map uses it only when
			// filterWithContexts is true.
			File f = new File(workingDir + "/" + prefix + "-contexts.txt");
			if (f.exists()) {
				pattLexicon = TypedLexicon.loadFromFile(f.getAbsolutePath());
			}

			try {
				// A collection is forced before each reading so that the logged used-memory
				// figures, in MB (1048576 bytes), reflect live data before and after recognizer
				// init and model loading.
				System.gc();
				long totalMemory = Runtime.getRuntime().totalMemory() / 1048576; // MB
				long usedMemory = totalMemory -
				                  (Runtime.getRuntime().freeMemory() / 1048576);
				System.err.println("Before (JVM Total:" + totalMemory +
				                   "MB, Used:" + usedMemory + "MB)");

				if (prefix.equals("cat")) {
					cir = new CategoryInstanceRecognizer(p);
					cir.init(workingDir, false);
					System.gc();
					totalMemory = Runtime.getRuntime().totalMemory() / 1048576; // MB
					usedMemory = totalMemory -
					             (Runtime.getRuntime().freeMemory() / 1048576);
					System.err.println("After cir.init() (JVM Total:" + totalMemory +
					                   "MB, Used:" + usedMemory + "MB)");
					cir.loadModels(p);
					System.gc();
					totalMemory = Runtime.getRuntime().totalMemory() / 1048576; // MB
					usedMemory = totalMemory -
					             (Runtime.getRuntime().freeMemory() / 1048576);
					System.err.println("After cir.loadModels() (JVM Total:" + totalMemory +
					                   "MB, Used:" + usedMemory + "MB)");
					mir = cir;
				}
				if (prefix.equals("rel")) {
					rir = new RelationInstanceRecognizer(p, cir);
					rir.init(workingDir, false);
					System.gc();
					totalMemory = Runtime.getRuntime().totalMemory() / 1048576; // MB
					usedMemory = totalMemory -
					             (Runtime.getRuntime().freeMemory() / 1048576);
					System.err.println("After rir.init() (JVM Total:" + totalMemory +
					                   "MB, Used:" + usedMemory + "MB)");
					rir.loadModels(p);
					System.gc();
					totalMemory = Runtime.getRuntime().totalMemory() / 1048576; // MB
					usedMemory = totalMemory -
					             (Runtime.getRuntime().freeMemory() / 1048576);
					System.err.println("After rir.loadModels() (JVM Total:" + totalMemory +
					                   "MB, Used:" + usedMemory + "MB)");
					mir = rir;
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		/**
		 * Expects a tab-separated line with three fields: pipe-separated type associations, then
		 * space-separated features, then a third field that only verbose output echoes.
		 */
		@Override
		public void map(
		  LongWritable key,
		  Text value,
		  Mapper.Context context)
			throws IOException,
						 InterruptedException {

			String[] parts = value.toString().split("\\t");

			// get the relevant TAs, by filtering and subsampling
			Set<TypedLexicon.TypeAssociation> tas = new HashSet<TypedLexicon.TypeAssociation>();
			String[] typeStrs = parts[0].split("\\|");
			for (String typeStr : typeStrs) {
				TypedLexicon.TypeAssociation ta =
					TypedLexicon.TypeAssociation.fromString(typeStr);
				// With filtering on, an association is dropped when the context lexicon does not
				// know its source, or knows the source but does not associate it with the type.
				if (filterWithContexts &&
						(pattLexicon.get(ta.source) == null ||
						 !pattLexicon.associatedWithType(ta.source, ta.type))){
					continue;
				}
				// One random draw per association; because Math.random() is below 1, a samplePerc
				// of 1 keeps every association.
				if (Math.random() > samplePerc) {
					continue;
				}
				tas.add(ta);
			}
			// Nothing survived filtering or sampling, so this line produces no output.
			if (tas.size() == 0) {
				return;
			}

			// Prepends a <default> token so that every instance includes the default feature,
			// whose weight is what each score is compared against below.
			String feats[] = ("<default> " + parts[1]).split(" ");

			// output for each ta each score from recognizer per label
			for (TypedLexicon.TypeAssociation ta : tas) {
				String label = ta.type;
				Collection<String> labels = mir.getClassifiers().keySet();
				// A label is scored when a classifier exists for it, or for it with a trailing
				// -neg removed, or when it contains " || " after its first character; for example,
				// "x-neg" passes when "x" has a classifier.
				if (!labels.contains(label) &&
						!labels.contains(label.replaceFirst("-neg$", "")) &&
						!(label.indexOf(" || ") > 0)) {
					continue; // label is missing :(
				}

				// A fresh instance is built for each association; inside the classifier loop, the
				// TokenSequence-to-map conversion runs only while the data is still a
				// TokenSequence.
				List<Token> toks = new ArrayList<Token>();
				for (String feat : feats) {
					toks.add(new Token(feat));
				}
				TokenSequence ts = new TokenSequence(toks);
				Instance inst = new Instance(ts, null, null, null);

				// Every classifier scores the instance, not only the one for the label; the
				// conditions then decide whether each classifier-label pair counts as positive,
				// negative or ignored.
				for (Map.Entry<String, Classifier> e :
						mir.getClassifiers().entrySet()) {
					Classifier clsf = e.getValue();
					if (inst.getData() instanceof TokenSequence) {
						clsf.tsDataFieldToMap(inst, normalizeInputVector);
					}
					// The labeling value at index 1 is used as this classifier's perceptron score.
					double score = clsf.classify(inst).getLabeling().value(1);
					double dfw   = clsf.getDefaultFeatureWeight();
					String pred  = e.getKey();

					if (score == dfw) continue; // no feature support

					String sign = "";
					// The negative check runs first, so a pair that meets both conditions counts
					// as negative.
					if (conditions.isNegExample(prefix, pred, label)){
						sign = "-";
					} else if (conditions.isPosExample(prefix, pred, label)) {
						sign = "+";
						if (!verbose) {
							// always output pos label even if this is
							// not the correct pred label
							outKey.set(String.format("%s#%08.4f", label, 999.9999));
							// Key label#999.9999 with value "1" is a one-character value, which
							// the reducer counts toward total positives; it is emitted once for
							// each classifier that the condition marks positive for this label.
							outVal.set("1");
							output(outKey, outVal, context);
						}
					} else {
						continue;
					}

					if (verbose) {
						// Verbose key is the label and raw score, separated by a tab; the value
						// holds the sign, classifier name, per-feature weights and the third input
						// field. With no reducers, these lines become the job output.
						outKey.set(String.format("%s\t%.4f", label, score));
						outVal.set(String.format("%s\t%s\t%s\t%s", sign, pred,
						  clsf.getFeatureWeightsForInst(inst), parts[2]));
					} else {
						// The value becomes the sign followed by the raw score, for example
						// "+2.5", or "--1.25" for a negative example scoring -1.25; the reducer
						// splits off the first character.
						sign += score;
						// Adding 100 and zero-padding to width 8 makes keys sort as text in score
						// order for scores from -100 up to just below 900: 2.5 becomes "102.5000"
						// and -3.25 becomes "096.7500", both below the 999.9999 marker.
						outKey.set(String.format("%s#%08.4f", pred, score + 100));
						// once ahead for sorting reasons
						outVal.set(sign);
					}
					output(outKey, outVal, context);
				}
			}
		}
	}

	/**
	 * Reduce class.
	 */
	static class ReduceClass extends VisibleReduce<Text, Text, Text, Text> {

		Text outKey = new Text("");
		Text outVal = new Text("");

		/**
		 * Metric to maximise, plus the minimum precision and recall a threshold must meet; setup1
		 * reads all three.
		 */
		Metric m;
		double minPrec;
		double minRec;

		enum Metric {
			F1, PREC, REC; // max this metric
		}

		/**
		 * Holds the best threshold found so far for one classifier, with its counts and scores;
		 * toString builds the tab-separated output value.
		 */
		private class FScoreInfo {
			int numPos;
			int numNeg;
			float fScore;
			float prec;
			float rec;
			double thresh;

			public FScoreInfo(double thresh, int numPos, int numNeg, float fScore) {
				this.thresh = thresh;
				this.numPos = numPos;
				this.numNeg = numNeg;
				this.fScore = fScore;
			}

			@Override
			public String toString() {
				return String.format("%s\t%s\t%s\t%s\t%d\t%d",
				                     thresh, fScore, prec, rec, numPos, numNeg);
			}
		}

		/**
		 * Finds the working directory the same way as the mapper's setup. It then reads the metric
		 * name, which must be exactly F1, PREC or REC or valueOf throws, and the two minimums.
		 */
		@Override
		public void setup1(
		  org.apache.hadoop.mapreduce.Reducer.Context context)
			throws IOException,
						 InterruptedException {

			String workingDir = "nell-current";
			if (context != null) {
				Configuration conf = context.getConfiguration();

				if (conf.get("mapred.job.tracker").equals("local")) {
					workingDir = conf.get(
					  "microNell.workingDirZip").replaceAll(".zip$", "");
					FileUtility.unZip(workingDir + ".zip");
				} else {
					Path[] localFiles = DistributedCache.getLocalCacheArchives(conf);
					workingDir = localFiles[0].toString();
				}
			}

			Properties p = PropertiesLoader.loadProps(workingDir + "/conf.properties");
			m = Metric.valueOf(p.get("training.threshold-tuner.metric"));
			minPrec = p.getPropertyDoubleValue("training.threshold-tuner.minPrec");
			minRec = p.getPropertyDoubleValue("training.threshold-tuner.minRec");
		}

		/**
		 * Walks one key group's values in arrival order and treats each scored value as a
		 * candidate threshold that accepts it and every value before it. Counts accumulate, so
		 * precision and recall at each step cover everything seen so far.
		 */
		@Override
		public void reduce(
		  Text key,
		  Iterable<Text> values,
		  Reducer.Context context)
			throws IOException,
						 InterruptedException {

			int posCnt = 0;
			int negCnt = 0;

			// key parse
			String keyStr = key.toString();
			// The classifier name is the text before '#'; the score part of the key is not used
			// here.
			int sepInd = keyStr.indexOf("#");
			String pred = keyStr.substring(0, sepInd);

			int totPos = 0;
			FScoreInfo top = new FScoreInfo(0, 0, 0, 0);

			for (Text v : values) {
				// a value of length one marks a positive example of the label
				if (v.getLength() == 1) {
					// totPos counts only the markers seen so far, so a marker that arrives after
					// some scored values does not affect their recall.
					totPos++;
					continue;
				}
				String vStr = v.toString();
				String sign = vStr.substring(0, 1);
				double score = Double.parseDouble(vStr.substring(1));

				if (posCnt == 0 && negCnt == 0) {
					top.thresh = score;
				}

				if (sign.equals("+")) {
					posCnt++;
				} else if (sign.equals("-")) {
					negCnt++;
				}

				// Mapper values always begin with + or -, so this denominator is at least one.
				// While totPos is zero, rec is infinite or NaN.
				float prec = (float) posCnt / (posCnt + negCnt);
				float rec = (float) posCnt / totPos;
				float fScore = 2 * prec * rec / (prec + rec);

				// Only a strict improvement replaces top, so among equal results the earlier value
				// wins. Precision must reach minPrec, while recall must strictly exceed minRec.
				// Example: with totPos 4 and signs +, +, -, +, F1 runs 0.4, 0.667, 0.571, 0.75.
				// Under F1 with zero minimums, the fourth score is kept, with numPos 3 and numNeg
				// 1.
				if ((   (m == Metric.F1 && fScore > top.fScore)
				     || (m == Metric.PREC && prec > top.prec)
				     || (m == Metric.REC && rec > top.rec))
						&& prec >= minPrec && rec > minRec) {
					top.fScore = fScore;
					top.prec = prec;
					top.rec = rec;
					top.thresh = score;
					top.numNeg = negCnt;
					top.numPos = posCnt;
				}
			}

			// numPos is still zero only when no candidate passed, because a candidate with no
			// positives has zero precision and recall and cannot beat the starting zeros.
			if (top.numPos == 0) { // did not meet criteria
				return;
			}
			// Writes the classifier name as key, with threshold, F1, precision, recall, numPos and
			// numNeg as value; the threshold is the raw score without the +100 shift.
			outVal.set(top.toString());
			outKey.set(pred);
			output(outKey, outVal, context);
		}
	}

	/**
	 * Prints the one expected argument and Hadoop's generic options, then returns -1 as run's
	 * result.
	 */
	static int printUsage() {
		System.out.println(PerceptronThresholdTuner.class.getName() +
		  " <propertiesFile>");
		ToolRunner.printGenericCommandUsage(System.out);
		return -1;
	}

	/**
	 * Stages inputs on HDFS and locally, then configures the job and waits for it. Returns 0 on
	 * success, 1 if the job fails, and -1 for a wrong argument count.
	 */
	public int run(String[] args) throws Exception {
		if (args.length != 1) {
			return printUsage();
		}

		String propsFile = args[0];
		Properties p = PropertiesLoader.loadProps(propsFile);
		String prefix = p.get("training.prefix");
		String localNellDir = p.get("training.localBaseDir")
		                      + "/" + p.get("training.nellDir");
		String hdfsNellDir  = p.get("training.hdfsBaseDir")
		                      + "/" + p.get("training.nellDir");
		String verbose = p.get("training.threshold-tuner.verbose");

		Job job = new Job(getConf());
		FileSystem dfs = FileSystem.get(job.getConfiguration());
		boolean localMode = job.getConfiguration().get("mapred.job.tracker").equals(
		  "local");

		// phases ancestral and self
		Experiments.Phase ctxPhase = Experiments.Phase.FACTZOR_FIL;
		// Phase descriptions name the subdirectories where earlier phases wrote their output and
		// where this phase writes its own.
		String ctxDesc = ExperimentDescriptions.getDesc(ctxPhase, p);
		Experiments.Phase prevPhase = Experiments.Phase.LABEL;
		String labelDesc = ExperimentDescriptions.getDesc(prevPhase, p);

		Experiments.Phase screenPhase = Experiments.Phase.SCREEN;
		String screenDesc = ExperimentDescriptions.getDesc(screenPhase, p);
		Experiments.Phase modelsPhase = Experiments.Phase.MODELS;
		String modelsDesc = ExperimentDescriptions.getDesc(modelsPhase, p);

		Experiments.Phase thisPhase = Experiments.Phase.TUNE;
		String thisDesc = ExperimentDescriptions.getDesc(thisPhase, p);

		// get labels
		List<String> labels = FileUtility.readFileIntoList(
		  localNellDir + "/" +  prefix + "-labels.txt");

		// Screened features from the screen phase are joined into one HDFS file and copied locally
		// so they can go into the zip.
		Path featsFile = new Path(hdfsNellDir + "/" +  prefix
		                           + "-screened-feats.txt");
		Path prevOutputDir = new Path(hdfsNellDir + "/" +  prefix
		                               + "-screened-feats/" + screenDesc);

		Experiments.catStar(dfs, prevOutputDir, featsFile);
		String localFeatsFile = localNellDir + "/" + prefix + "-screened-feats.txt";
		dfs.copyToLocalFile(featsFile, new Path(localFeatsFile));

		// Saved before requiredFiles may be extended below, so the zipped conf.properties keeps
		// the list as it was loaded.
		PropertiesLoader.saveProps(p, localNellDir + "/conf.properties");

		// if filtering with contexts, get context patterns
		String fwc = p.get("training.models.filterWithContexts");
		// Context patterns are merged and shipped only when filtering is on; the mapper loads them
		// from prefix-contexts.txt in its working directory.
		if (fwc != null && Boolean.parseBoolean(fwc)) {
			Path ctxDir = new Path(hdfsNellDir + "/" +  prefix
			                             + "-contexts/" + ctxDesc);
			Path contextsFile = new Path(hdfsNellDir + "/" +  prefix
			                               + "-contexts.txt");

			// smash together
			Experiments.catStar(dfs, ctxDir, contextsFile);

			// copy to local
			String localContextsDir = localNellDir + "/" + prefix + "-contexts";
			dfs.copyToLocalFile(contextsFile, new Path(localContextsDir + ".txt"));

			p.setProperty("training.threshold-tuner.requiredFiles",
				  p.get("training.threshold-tuner.requiredFiles") +
				  "," + prefix + "-contexts.txt");
		}

		// add properties file and required files
		String[] sourceFiles = (
		  p.get("training.threshold-tuner.requiredFiles")
			+ ",conf.properties,"
			+ p.get("inference.cat.labelsFile")
			+ (prefix.equals("rel") ? "," +  p.get("inference.rel.labelsFile") : "")
			).split(",");

		// merge models to one file
		String hdfsModelsDir = hdfsNellDir + "/" + prefix + "-models/" + modelsDesc;
		// Models from the configured iteration of the models phase are joined into one HDFS temp
		// file and copied locally as prefix-models.txt.
		String modelsIter = p.get("training.threshold-tuner.modelsIter");
		Path prevIterModels = new Path(hdfsModelsDir + "/" + modelsIter);
		Path tmpFile =  new Path(hdfsNellDir + "/" + prefix
		                           + "-models/" + "tmp.txt");
		Experiments.catStar(dfs, prevIterModels, tmpFile);
		Path localModelsFile = new Path(localNellDir + "/" + prefix + "-models.txt");
		dfs.copyToLocalFile(tmpFile, localModelsFile);

		// zip up required files
		String zipFile = hdfsNellDir + "."
		                 + (p.getPropertyBooleanValue("training.testMode") ? "test." : "")
		                 + "zip";
		String localZipFile = localNellDir + "."
		                 + (p.getPropertyBooleanValue("training.testMode") ? "test." : "")
		                 + "zip";
		// The zip name gets a "test." infix in test mode. The zip is built from the listed files
		// under localNellDir and uploaded; the local copy is kept and any HDFS copy is
		// overwritten.
		FileUtility.createZipFile(localNellDir, sourceFiles, localZipFile);
		dfs.copyFromLocalFile(false, true,
		                      new Path(localZipFile), new Path(zipFile));

		// On a cluster, the uploaded zip becomes the cache archive that task setup reads as its
		// first local archive; in local mode, tasks use the zip path from microNell.workingDirZip
		// instead.
		if (!localMode) {
			DistributedCache.addCacheArchive(new Path(zipFile).toUri(),
			  job.getConfiguration());

			// add jars
			DistributedCache.addFileToClassPath(
			  new Path(hdfsNellDir + "/../../lib/trove-2.0.4.jar"),
			  job.getConfiguration());
			DistributedCache.addFileToClassPath(
			  new Path(hdfsNellDir + "/../../lib/mallet.jar"),
			  job.getConfiguration());
		}

		job.setJobName(this.getClass().getName() + ":" + prefix + ":" + thisDesc);
		job.setMapperClass(MapClass.class);
		// if not verbose then also filter
		if (Boolean.parseBoolean(verbose)) {
			// Verbose runs are map-only, so the mapper's per-example lines are the output.
			job.setNumReduceTasks(0);
		} else {
			// Otherwise the job uses at most 100 reducers, or fewer when there are fewer labels,
			// plus ContextFilter's partitioner and comparators, which set how name#score keys are
			// split, grouped and ordered.
			job.setReducerClass(ReduceClass.class);
			job.setNumReduceTasks(Math.min(100, labels.size()));
		  job.setPartitionerClass(ContextFilter.PartitionerClass.class);
		  job.setGroupingComparatorClass(ContextFilter.GroupingComparatorClass.class);
		  job.setSortComparatorClass(ContextFilter.SortComparatorClass.class);
		}

		job.setMapOutputValueClass(Text.class);
		job.setMapOutputKeyClass(Text.class);

		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);

		job.setJarByClass(PerceptronThresholdTuner.class);

		job.setInputFormatClass(TextInputFormat.class);

		// Map output is compressed, and each map and reduce task gets 2000 MB of memory with a
		// 1300 MB heap.
		job.getConfiguration().set("mapred.compress.map.output", "true");
		job.getConfiguration().set("mapred.job.map.memory.mb", "2000");
		job.getConfiguration().set("mapred.job.reduce.memory.mb", "2000");
		job.getConfiguration().set("mapred.child.java.opts", "-Xmx1300M");

		// overwrite exDesc if set in properties file
		String exDesc = p.get("training.models.useExDesc");
		// Input is the label phase's examples directory unless training.models.useExDesc names a
		// different one.
		FileInputFormat.setInputPaths(job, hdfsNellDir + "/" + prefix
		                               + "-examples/" + (exDesc != null ? exDesc : labelDesc));
		Path outputDir =  new Path(hdfsNellDir + "/" + prefix + "-thresholds/"
		                           + thisDesc);
		// Clears earlier output for this description, since FileOutputFormat refuses to start a
		// job whose output directory already exists.
		dfs.delete(outputDir, true);
		FileOutputFormat.setOutputPath(job, outputDir);

		if (job.waitForCompletion(true)) {
			return 0;
		} else {
			return 1;
		}
	}

	/**
	 * The "test-map" and "test-reduce" arguments pass all arguments to VisibleMap.main or
	 * VisibleReduce.main with a new mapper or reducer. Otherwise the tool runs through ToolRunner,
	 * and its result becomes the exit status.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length > 0 && args[0].equals("test-map")) {
			MapClass m = new MapClass();
			VisibleMap.main(args, m);
			return;
		}
		if (args.length > 0 && args[0].equals("test-reduce")) {
			ReduceClass r = new ReduceClass();
			VisibleReduce.main(args, r);
			return;
		}

		int res = ToolRunner.run(new Configuration(), new PerceptronThresholdTuner(), args);
		System.exit(res);
	}
}
