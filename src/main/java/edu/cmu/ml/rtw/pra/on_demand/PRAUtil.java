/*
 * Sets up and drives PRA runs over a knowledge base. It maps KB relation values to PRA edge-type
 * names, writes and loads learner configuration files, prepares per-relation query files, runs one
 * learner per relation, and filters candidate instances. init must run first: it fills the
 * working-directory paths and, through generateRelationMapping, relationMap, inverseRelationMap
 * and targetRelations, which the config, query and task methods read. writeConfFile writes a text
 * config and loads it into the static Param settings through effectConfFile. TaskRunnable then
 * reapplies confFile and overrides task and target_relation under praMutex before building each
 * learner. Query files are created by generateQueries and later rewritten in place by
 * sampleQueries.
 */
package edu.cmu.ml.rtw.pra.on_demand;

import edu.cmu.lti.util.run.Param;
import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.KbUtility;
import edu.cmu.ml.rtw.kb.RTWListValue;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.kb.SourceProb;
import edu.cmu.ml.rtw.shantytoy.Instance;
import edu.cmu.ml.rtw.util.AsyncInputStream;
import edu.cmu.ml.rtw.util.Properties;
import edu.cmu.ml.rtw.util.Timer;
import edu.cmu.ml.rtw.util.files.FileUtility;
import edu.cmu.pra.LearnerDualPRA;
import edu.cmu.pra.LearnerFORI;
import edu.cmu.pra.LearnerPRA;
import edu.cmu.pra.LearnerRWR;
import edu.cmu.pra.SmallJobs;
import edu.cmu.pra.graph.Graph;
import edu.cmu.pra.graph.GraphWalker;
import edu.cmu.pra.postprocess.ReporterPRA;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.apache.log4j.Logger;

/**
 * Instances hold mutable state filled by init and later calls: the paths, the relation maps and
 * the implied-relation cache. Locking is limited to praMutex in TaskRunnable and the two
 * synchronized filter methods.
 */
class PRAUtil {
	private static final Logger log = Logger.getLogger(PRAUtil.class);
	
	/**
	 * Serializes the reapply-and-override of the static Param settings together with learner
	 * construction across concurrently running TaskRunnables. This keeps one task's
	 * task/target_relation override from being replaced by another task's while a learner is being
	 * built.
	 */
	protected Object praMutex = new Object();
	
	/////// Mode and Task Management
		
	protected class TaskRunnable implements Runnable {
		/**
		 * mode selects the learner class (see run). task and the PRA name of relation are pushed
		 * into Param before construction. graph supplies the walker and the edge-type index used
		 * to skip relations absent from the graph.
		 */
		String mode;
		String task;
		RTWValue relation;
		PRAGraph graph;
		
		public TaskRunnable(String mode, String task, RTWValue relation, PRAGraph graph) {
			this.mode = mode;
			this.task = task;
			this.relation = relation;
			this.graph = graph;
		}
		
		/**
		 * Runs one learning task for one KB relation. It translates the relation to its PRA name
		 * via relationMap and returns early with a warning when the graph has no edges of that
		 * type. Otherwise it builds and runs the learner chosen by mode and logs the elapsed time.
		 */
		public void run() {
			// Catch exceptions and throw a RuntimeException that contains the task/relation name
			// This is important because the run() may appear in the middle of a huge task, and it
			// may be difficult to track down the context of the exception
			try {
				// Memory figures are logged in MB (1048576 bytes); usedMemory subtracts free MB
				// from total MB.
				long totalMemory = Runtime.getRuntime().totalMemory() / 1048576L;
				long usedMemory = totalMemory - Runtime.getRuntime().freeMemory() / 1048576L;
				log.info("Running " + task + " for " + relation + " (JVM Total:" + totalMemory + "MB, Used:" + usedMemory + "MB)");
				// relationMap is filled by init; a relation it does not know is an error, not a
				// skip.
				String praRelation = relationMap.get(relation);
				if (praRelation == null) {
					throw new RuntimeException(relation + " is not in relationMap");
				}
				// tryGet gives a negative index when the edge type is not in the graph's index.
				// Such relations are skipped with a warning instead of failing, so a batch of
				// relations can go on.
				if (graph.getGraph().edgeType_index_.tryGet(praRelation) < 0) {
					log.warn("Skipping " + relation + " because graph does not contain any " + praRelation + " edges");
					return;
				}

				Timer t = new Timer();
				t.start();
				// TODO: This needs to be refactored - it's really ugly.
				if (mode.equals("dualPRA")) {
					LearnerDualPRA learner;
					synchronized(praMutex) {
						effectConfFile(confFile);
						Param.overwrite("task=" + task + ",target_relation=" + praRelation);
						learner = new LearnerDualPRA(graph.getWalker(), "task=" + task + ",target_relation=" + praRelation);
					}
					// run() is outside praMutex, so several learners can train at the same time
					// once they are built.
					learner.run();
				} else if (mode.startsWith("RWR")) {
					LearnerRWR learner;
					synchronized(praMutex) {
						effectConfFile(confFile);
						Param.overwrite("task=" + task + ",target_relation=" + praRelation);
						learner = new LearnerRWR(graph.getWalker(), "task=" + task + ",target_relation=" + praRelation);
					}
					learner.run();
				} else if (mode.equals("FORI")) {
					LearnerFORI learner;
					synchronized(praMutex) {
						effectConfFile(confFile);
						Param.overwrite("task=" + task + ",target_relation=" + praRelation);
						learner = new LearnerFORI(graph.getWalker(), "task=" + task + ",target_relation=" + praRelation);
					}
					learner.run();
				} else {
					LearnerPRA learner;
					synchronized(praMutex) {
						effectConfFile(confFile);
						Param.overwrite("task=" + task + ",target_relation=" + praRelation);
						learner = new LearnerPRA(graph.getWalker(), "task=" + task + ",target_relation=" + praRelation);
					}
					learner.run();
				}
				log.info("Running " + task + " for " + relation + " took " + t.getElapsedTimeFracHr());
			} catch (Exception e) {
				throw new RuntimeException("run() for " + relation + " for task=" + task, e);
			}
		}
	}
	
	
	/////// Instance Management
	
	protected Map<String, Collection<RTWValue>> impliedMap = null;
	/**
	 * Returns the relation or category itself, followed by its ancestors when ancestors is true or
	 * by its descendants otherwise, and caches each result in impliedMap. The cache key is the
	 * slot name, prefixed with a space for descendants. For slot "generalizations" the value's
	 * name is appended to the key and the lookup runs on categories using value instead of slot.
	 * Example: slot "generalizations", value "city" and ancestors false give key " generalizations
	 * city", with city plus its descendant categories. The cached collection itself is returned,
	 * so callers must not modify it.
	 */
	protected Collection<RTWValue> getImplied(RTWValue slot, RTWValue value, boolean ancestors) {
		try {
			// The cache is created lazily on first use and is never cleared here, so KB changes
			// made after the first lookup of a key are not seen.
			if (impliedMap == null) {
				impliedMap = new HashMap<String, Collection<RTWValue>>();
			}
			boolean isRelation = true;
			RTWValue pred = slot;
			String predKey = pred.asString();
			// The leading space keeps ancestor and descendant results for the same name under
			// different keys.
			if (!ancestors)
				predKey = " " + predKey;
			if (pred.asString().equals("generalizations")) {
				isRelation = false;
				pred = value;
				predKey = predKey + " " + value.asString();
			}
			Collection<RTWValue> implied = impliedMap.get(predKey);
			if (implied == null) {
				implied = new ArrayList<RTWValue>();
				implied.add(pred);
				if (ancestors) {
					Iterator<RTWValue> ait;
					if (isRelation) {
						ait = KbUtility.getRelationAncestorIterator(pred);
					} else {
						ait = KbUtility.getCategoryAncestorIterator(pred);
					}
					// A null iterator leaves only pred itself in the result.
					if (ait != null)
						while (ait.hasNext())
							implied.add(ait.next());
				} else {
					if (isRelation) {
						implied.addAll(KbUtility.getDescendentRelations(pred));
					} else {
						implied.addAll(KbUtility.getDescendentCategories(pred));
					}
				}
				impliedMap.put(predKey, implied);
			}
			return implied;
		} catch (Exception e) {
			throw new RuntimeException("getImplied(" + slot + ", " + value + ")", e);
		}
	}
	
	/**
	 * Prefix on node names in query files. sampleQueries strips it on read by its length and
	 * writes "c$" back on output.
	 */
	public static final String nodePrefix = "c$";
	public HashMap<RTWValue, String> relationMap = null;
	/**
	 * Maps a PRA edge-type name back to its RTWValue, including the "_" inverse names. It is used
	 * to turn query file names into relations.
	 */
	public HashMap<String, RTWValue> inverseRelationMap = null;
	/**
	 * Accumulates across generateRelationMapping calls; nothing here clears it.
	 */
	protected Set<RTWValue> targetRelations = new HashSet<RTWValue>();
	
	
	// relationMap:  RTWValue keys to PRA relation-name strings values.  Also contains
	//   reverse lookups - if this didn't contain _teammates, then it couldn't find inverse
	//   edges in the graph, which breaks dual and bidirectional PRA.
	// targetRelations:  target relations we will actually use as classes to train
	//   models for.  can contain _teammates, etc.
	
	protected void generateRelationMapping(Properties properties) {
		// Builds relationMap and inverseRelationMap from scratch and adds to targetRelations. With
		// a non-empty targetRelations property, only the listed names become targets. Each listed
		// name is paired with its "_" counterpart so inverse edges can be found: "teammate" also
		// maps "_teammate", and "_teammate" also maps "teammate". Otherwise every KB concept
		// relation is considered, and the blacklist and whitelist apply only in that branch.
		log.info("Generating relation mapping");
		Set<RTWValue> relationBlacklist = null;
		Set<RTWValue> relationWhitelist = null;
		relationBlacklist = new HashSet<RTWValue>();
		for (String s : properties.getPropertyValueArray("relationBlacklist")) {
			relationBlacklist.add(KbManipulation.gpe(s));
		}
		// The whitelist file holds one relation name per line. Without it, every relation passes
		// the whitelist check.
		String whitelistFile = properties.getProperty("whitelistFile", null);
		if (whitelistFile != null) {
			relationWhitelist = new HashSet<RTWValue>();
			for (String s : FileUtility.readFileIntoList(whitelistFile)) {
				relationWhitelist.add(KbManipulation.gpe(s));
			}
		}
		relationMap = new HashMap<RTWValue, String>();
		inverseRelationMap = new HashMap<String, RTWValue>();
		String[] trs = properties.getPropertyValueArray("targetRelations");
		if (trs.length > 0) {
			for (String s : trs) {
				RTWValue relation = KbManipulation.gpe(s);
				// Names beginning with '_' denote the inverse side. The other side is derived by
				// adding or removing the underscore, and only the listed name becomes a target.
				if (s.charAt(0) != '_') {
					relationMap.put(relation, s);
					inverseRelationMap.put(s, relation);
					targetRelations.add(relation);
					String slave = "_" + s;
					RTWValue slaveRelation = KbManipulation.gpe(slave);
					relationMap.put(slaveRelation, slave);
					inverseRelationMap.put(slave, slaveRelation);
				} else {
					relationMap.put(relation, s);
					inverseRelationMap.put(s, relation);
					targetRelations.add(relation);
					String master = s.substring(1);
					RTWValue masterRelation = KbManipulation.gpe(master);
					relationMap.put(masterRelation, master);
					inverseRelationMap.put(master, masterRelation);
				}
			}
		} else {
			// populateFilter defaults to true, which requires the KB populate flag to be "true"
			// for a relation to become a target.
			boolean populateFilter = properties.getPropertyBooleanValue("populateFilter", true);
			for (RTWValue relation : KbUtility.getConceptRelations(false)) {
				// Relations whose name contains "latitudelongitude" get neither a mapping nor
				// target status.
				if (relation.asString().contains("latitudelongitude"))
					continue;
				RTWValue inverse = KbManipulation.getValue("inverse", relation).needScalar();
				// A relation is a slave when maintainInverse is "false" and it has a distinct
				// inverse. Slaves get no name of their own here; they are named through their
				// master's "_"-prefixed inverse entry. Self-inverse relations get no "_" entry.
				boolean isSlave = KbManipulation.getValue("maintainInverse", relation).intoString().equals("false") && !inverse.equals(relation);
				if (!isSlave) {
					relationMap.put(relation, relation.asString());
					inverseRelationMap.put(relation.asString(), relation);
					if (!inverse.equals(relation)) {
						relationMap.put(inverse, "_" + relation.asString());
						inverseRelationMap.put("_" + relation.asString(), inverse);
					}
				}
				// TODO: Are other blacklist/populate filters missing?
				if ((populateFilter && !KbManipulation.getValue("populate", relation).needString().equals("true")) || 
						(relationWhitelist != null && !relationWhitelist.contains(relation)) || 
						relationBlacklist.contains(relation) ||
						relationBlacklist.contains(KbManipulation.getValue("tokenRelation", relation).needScalar()) ||
						relationBlacklist.contains(inverse) ||
						relationBlacklist.contains(KbManipulation.getValue("tokenRelation", inverse).needScalar())) {
					continue;
				}
				// Targets are chosen after mapping, so a relation that fails the filters still
				// keeps its relationMap names for graph edges. Slaves that pass the filters also
				// become targets. The blacklist rejects a relation when it, its inverse, or the
				// tokenRelation of either one is listed.
				targetRelations.add(relation);
			}
			// generalizations and its inverse specializations ("_generalizations") are mapped only
			// in this branch and are never made targets.
			relationMap.put(KbManipulation.gpe("generalizations"), "generalizations");
			inverseRelationMap.put("generalizations", KbManipulation.gpe("generalizations"));
			relationMap.put(KbManipulation.gpe("specializations"), "_generalizations");
			inverseRelationMap.put("_generalizations", KbManipulation.gpe("specializations"));
		}
	}
	
	/**
	 * Writes one line per relation: its PRA name, then the PRA names of every relation it implies,
	 * separated by spaces. The implied set is the relation itself plus its ancestors and
	 * descendants, and with maskInverses the same for its inverse. Implied relations with no
	 * relationMap entry are dropped, and with weakRelations each name is followed by a "__weak"
	 * copy. Example with weakRelations and one ancestor a: "r r r__weak a a__weak", where
	 * everything after the first name is in HashSet iteration order.
	 */
	protected void writeImpliedRelationsFile(String filename, Collection<RTWValue> targetRelations, boolean maskInverses, boolean weakRelations) {
		try {
			Writer out = new BufferedWriter(new FileWriter(filename));
			try {
			for (RTWValue relation : targetRelations) {
				// Skipped because getImplied treats slot "generalizations" as a category lookup on
				// value, and value is null here.
				if (relation.asString().equals("generalizations") || relation.asString().equals("specializations"))
					continue;
				// A set, so a relation reached both directly and through the inverse is written
				// only once.
				Set<RTWValue> all = new HashSet<RTWValue>();
				all.addAll(getImplied(relation, null, true /* ancestors */));
				all.addAll(getImplied(relation, null, false /* descendents */));
				if (maskInverses) {
					RTWValue inverse = KbManipulation.getValue("inverse", relation).needScalar();
					if (!inverse.equals(relation)) {
						all.addAll(getImplied(inverse, null, true));
						all.addAll(getImplied(inverse, null, false));
					}
				}
				String praRelation = relationMap.get(relation);
				// Every relation written must be mapped; an unmapped one aborts the whole file.
				if(praRelation == null) {
					throw new RuntimeException("No relationMap entry for " + relation);
				}
				out.write(praRelation);
				for (RTWValue s : all) {
					praRelation = relationMap.get(s);
					if (praRelation == null)
						continue; // implied relations without a PRA name are left out
					out.write(" " + praRelation);
					if (weakRelations) {
						out.write(" " + praRelation + "__weak");
					}
				}
				out.write("\n");
			}
			} finally {
				// Closed in finally so the file handle is released even when a lookup throws
				// partway through.
				out.close();
			}
		} catch (Exception e) {
			throw new RuntimeException("writeImpliedRelationsFile(\"" + filename + "\")", e);
		}
	}
	
	
	/////// Configuration Management
	
	public String workingDir, confFile, outputDir, cvModelDir, modelDir;
	public String trainingGraphDir, trainingQueryDir, trainingQueryGraphDir;
	public String testGraphDir, testQueryDir;
	public String predictionsDir, evalDir;
	
	/**
	 * Must be called before the other methods. It derives every directory from workingDir (default
	 * "praWorkingDir"): for example, "w" gives "w/conf", "w/output/train.models" and
	 * "w/predictions". It then silences GraphWalker and builds the relation mapping.
	 */
	public void init(Properties properties) {
		String workingDir_ = properties.getProperty("workingDir", "praWorkingDir");
		workingDir = workingDir_;
		confFile = workingDir + "/conf"; // location of full config file
		outputDir = workingDir + "/output";
		cvModelDir = outputDir + "/sCV.models"; // TODO: this assumes the task is sCV
		modelDir = outputDir + "/train.models"; // TODO: same here (train)
		trainingGraphDir = workingDir + "/training_graph";
		trainingQueryDir = workingDir + "/training_queries";
		trainingQueryGraphDir = workingDir + "/training_queries_graph";
		testGraphDir = workingDir + "/test_graph";
		testQueryDir = workingDir + "/test_queries";
		predictionsDir = workingDir + "/predictions";
		evalDir = workingDir + "/eval";
		
		// A static flag, so it applies to GraphWalker across the whole JVM.
		GraphWalker.silent_ = true;
		
		generateRelationMapping(properties);
	}
	
	public void effectConfFile(String filename) {
		// Loads the file's settings into the static Param configuration. TaskRunnable calls this
		// before every learner construction.
		Param.overwriteFrom(filename);
	}
	
	/// Writes a config file for learning and then loads it.
	/// <param name="filename">Where to write the new config file.</param>
	/// <param name="mode">PRA, dualPRA, FORI or RWR; null means PRA.</param>
	/// <param name="task">sCV, train, test, etc.  Also a suffix on the directory
	/// where results are written.</param>
	/// <param name="targetRelation">If null, does not include a target_relation in the
	/// config file, otherwise writes the file with this target relation.</param>
	/// <param name="noCostRelations">Relations that propagate without a cost.  Can be null.</param>
	/// <param name="allRelations">All relations.  Used for the implied relations file and the
	/// reporter keys.  Can be null only when maskRelations is off.</param>
	/// <param name="properties">Extra properties read in from a properties file.  Can be
	/// null, in which the following parameters just get default values.  See function for
	/// details.</param>
	public void writeConfFile(String filename, String mode, String task, RTWValue targetRelation, String graphDir, Collection<RTWValue> noCostRelations, Collection<RTWValue> allRelations, Properties properties) {
		// Reads tuning values from properties using the defaults below, validates mode, writes the
		// config text section by section, optionally writes the implied-relations file, and
		// finally loads the result. A null task, target relation, no-cost list or relation list
		// leaves out its lines. graphDir, by contrast, is concatenated as is.
		try {
			if (properties == null) {
				properties = new Properties();
			}
			int numThreads = properties.getPropertyIntegerValue("numThreads", 1);
			int numExplorationQueries = properties.getPropertyIntegerValue("numExplorationQueries", 250);
			int maxNumExplorationParticles = properties.getPropertyIntegerValue("maxNumExplorationParticles", 250000);
			int minFeatureSupport = properties.getPropertyIntegerValue("minFeatureSupport", 1);
			int pathLen = properties.getPropertyIntegerValue("pathLen", 3);
			boolean weakCandidates = properties.getPropertyBooleanValue("weakCandidates", false);
			boolean maskRelations = properties.getPropertyBooleanValue("maskRelations", true);
			double minFeatureAccuracy = properties.getPropertyDoubleValue("minFeatureAccuracy", 0.0003);
			double l1 = properties.getPropertyDoubleValue("l1", 0.001);
			double l2 = properties.getPropertyDoubleValue("l2", 0.001);
			// Always true here. It matches the 4th query column that generateQueries adds for
			// explicit negatives.
			boolean givenNegativeSamples = true;
			
			boolean constantPaths = properties.getPropertyBooleanValue("constantPaths", false);
			int inductionBatchSize = properties.getPropertyIntegerValue("inductionBatchSize", 20);

			int numCVFolds = properties.getPropertyIntegerValue("numCVFolds", 3);

			String andPaths = properties.getProperty("andPaths", "and_paths=1~_generalizations"); // written verbatim into the config file
			
			if (mode == null)
				mode = "PRA";
			String rankMode = "Path"; // Path, Rel
			String lossMode = "log"; // could also be exp or hinge
			// Only these four exact names pass. TaskRunnable's prefix test for "RWR" accepts more
			// names than this check does.
			if (!(mode.equals("PRA") || mode.equals("dualPRA") || mode.equals("FORI") || mode.equals("RWR"))) {
				throw new RuntimeException("Unrecognized mode " + mode);
			}
			if (constantPaths && !mode.equals("FORI")) {
				throw new RuntimeException("constantPaths may only be used in FORI mode");
			}
			String printPredictions = "true";
			
			// Replaces any existing file at filename.
			Writer out = new BufferedWriter(new FileWriter(filename));
			try {
			// <target_relation> is written literally in train_samples, test_samples and model;
			// this method does not substitute it. target_relation itself is the PRA name from
			// relationMap, not the KB name.
			out.write("#####################\tedu.cmu.lti.util.run.Tunner\n" +
					" num_processes=" + numThreads + "\n" +
					" \t# number of working processes for tuning parameters in parallel (default=4)\n" +
					"tunner_mode=sweep\n" +
					"\t# the type of parameter tuning (default=sweep)\n" +
					"num_avarage=1\n" +
					"\t# we do experiments N times and average the scores (default=1)\n" +
					"split_summary=false\n" +
					"starting_id=0\n" +
					"print_std_dev=false\n" +
					"\t# also print the standard deviations of the evaluation measures\n" +
					"cmd=perl ../../go.4G.pl\n" +
					"\t# the command used to run an experiment during parameter tuning\n" +
					"\n" +
					"##################### edu.cmu.lti.util.run.Learner\n" +
					"num_threads=" + numThreads + "\n" +
					(task == null ? "" : ("task=" + task + "\n")) + "\t# decide the type of task to perform (default=sCV)\n" +
					"\ttrain\t// train using trainFile\n" +
					"\t, test\t//test using testFile\n" +
					"\t, STT\t\t//train test by splitting trainFile\n" +
					"\t, TT\t\t//train test using trainFile, testFile\n" +
					"\t, CV\t\t//cross validation using trainFile\n" +
					"\t, sCV\t\t//self cross validation using trainFile\n" +
					"\t, sLOO\t//self leave-on-out cross validation using trainFile\n" +
					"\t, LOO\t\t//leave one out cross validation using trainFile\n" +
					"\t, predict\t// without knowing the ground truth\n" +
					"id=a\n" +
					"\t# add a postfix the result folder\n" +
					"num_CV_folds=" + numCVFolds + "\n" +
					"\t# number of fold for cross validations \t(default=5)\n" +
					"train_rate=0.8\n" +
					"\t# the ratio when splitting data into train and test sets (default=0.8)\n" +
					"time_field=0\n" +
					"\t# the column id of query time in the data files\n" +
					"\n" +
					"output_folder=" + outputDir + "/\n" +
					"train_samples=" + trainingQueryDir + "/<target_relation>\n" +
					"\t# data file used for training\n" +
					"test_samples=" + testQueryDir + "/<target_relation>\n" +
					"\t# data file used for test\n" +
					"print_predictions=" + printPredictions + "\n" +
					"\n" +
					"##################### edu.cmu.pra.LearnerPRA\n" +
					(targetRelation == null ? "" : ("target_relation=" + relationMap.get(targetRelation) + "\n")) + "\t# (optional) what relation we are training for\n" +
					"\t#  professionistypeofprofession _competeswith athleteplayssport\n" +
					
					"graph_folder="+ graphDir + "\n" +
					"\t# where is the graph\n" +
					"model=" + modelDir + "/<target_relation>\n" +
					"\t# a weight file can be loaded for prediction\n" +
					"model_folder=" + modelDir + "/\n" +
					"\n" +
					"prediction_folder=" + workingDir + "/predictions/\n" +
					"\n" +
					"top_prediction_results=5\n" + 
					"\n" +
					"#subgraph_store=\n" +
					"\t# subgraphs that can be loaded/unloaded\n" +
					"\n" +
					"rank_mode=" + rankMode + "\n" +
					"\t# the loss function during training (default=P)\n" +
					"\tPath\t//PathRank: each relation path has a weight\n" +
					"\tRel\t//RelationRank: each relation has a weight\n" +
					"loss_mode=" + lossMode + "\n" +
					"\t#\tthe loss function (default=log)\n" +
					"\tnone //no training\n" +
					"\t,log // log loss\n" +
					"\t,exp\t//exp loss\n" +
					"\t,hinge\t//hinge loss\n" +
					"L1=" + l1 + "\n\t#L1 regularization \n" +
					"L2=" + l2 + "\n\t#L2 regularization \n" +
					"pairwise_loss=false\n" +
					"\t# optimizing partial ordering or relevance (default=false)\n" +
					"\tfalse\t//optimizing relevance\n" +
					"\ttrue\t//optimizing partial ordering\n" +
					"negative_mode=Sqr\n" +
					"\t# how to select negative entities\n" +
					"\tall\t\t//use all negative samples\n" +
					"\t,topK\t//take top K*rNega samples ranked by plain weighting\n" +
					"\t,expX\t// take a^x:\n" +
					"\t, Sqr\t\t// take x^2: 0,1,4,9,16,25,...th negative samples\n" +
					"\t,Tri\t// take x^3: 0,1,8,27,64,125,...th negative samples\n" +
					"\t,poly\t// take x^a:\n" +
					"\t,expX\t// take a^x\n" +
					"negative_weight=20\n" +
					"\t# the weight shared by all negative samples\n" +
					"\n" +
					"cache_data=true\n" +
					"inspect_data=false\n");
			// The implied-relations file always goes to workingDir/implied-relations.txt and is
			// rewritten on each call. Inverses are masked only in dualPRA mode, and allRelations
			// must be non-null here.
			if (maskRelations) {
				String impliedRelationsFile = workingDir + "/implied-relations.txt";
				writeImpliedRelationsFile(impliedRelationsFile, allRelations, mode.equals("dualPRA"), weakCandidates);
				out.write("inferred_relation_file=" + impliedRelationsFile + "\n");
			}
			out.write("################## edu.cmu.pra.model.PRAModel\t########################################\n");
			// Dual modes write a three-part step limit: pathLen 3 gives "3-0-3" plus
			// dual_mode=true, while PRA and RWR get "3-0".
			if (mode.equals("dualPRA") || mode.equals("FORI")) {
				out.write("max_steps=" + pathLen + "-0-" + pathLen + "\n" +
						  "dual_mode=true\n");
			} else {
				out.write("max_steps=" + pathLen + "-0\n");
			}
			out.write("\t# max length of relation paths\n" +
					"bias=true\n" +
					"\t# add a bias term in the scoring function. can improve log-likelihood (default=true)\n" +
					"bias_value=1\n" +
					"\t# value of the bias feature. can control its regularization (default=0.1)\n" +
					"\n" +
					
					"#blocked_paths=1:a(_Author)p(Cites)p\n" +
					"        # some paths are not allowed in the path tree: idSeed,path;idSeed,path;...\n" +
					"        # a(_Author)p(Cites)p   _Author>Cites\n" +
					"\n" +
					"#and_paths=1:_generalizations\n" +
					"        # the targets have to be in the result of this path\n" +
					andPaths + "\n" +
					"#not_paths=1:a(_Author)p\n" +
					"        # the targets cannot be in the result of this path\n" +
					"        #a(_Author)p            _Author\n" +
					"\n" +
					"#rerank_and_paths=2:_generalizations\n" +
					"# the and-filter used at rerank stage\n" +
					"\n" +
					"#no_cost_relations=athleteplaysinleague;_athleteplaysinleague;teammate\n" +
					"# a ; separated list of promoted relations which have no cost\n" +
					"# (regular relations each have cost 1)\n" +
					"# to avoid creating infite long paths, the path creation precedure\n" +
					"# will prevent going forward-backward with zero-cost relations\n");
			// Written as PRA names joined by ";", e.g. "a;_a". The key is left out entirely when
			// the list is null or empty.
			if (noCostRelations != null && noCostRelations.size() > 0) {
				out.write("no_cost_relations=");
				{
					boolean first = true;
					for (RTWValue r : noCostRelations) {
						if (first)
							first = false;
						else
							out.write(";");
						out.write(relationMap.get(r));
					}
				}
				out.write("\n");
			}
			// publish_folder is evalDir plus "." plus task, the same directory evaluateModels
			// deletes before reporting.
			out.write("#no_cost_relations=referstoconcept;_referstoconcept\n" +
					"" +
					"\n" +
					"min_feature_hit="
					+ minFeatureSupport
					+ "\n" +
					"min_feature_accuracy="
					+ minFeatureAccuracy
					+ "\n" +
					"\n" +
					"num_exploration_queries="
					+ numExplorationQueries
					+ "\n" +
					"max_num_exploration_particles="
					+ maxNumExplorationParticles
					+ "\n" +
					
					"################## edu.cmu.pra.model.EntityRank\n" +
					"entity_rank=false\n" +
					"\t# whether to use entity rank or not\n" +
					"min_ER_steps=3\n" +
					"\t# max length of entity rank paths (default=3)\n" +
					"ER_time_gap=2\n" +
					"\t# only generates entity rank one for every N years, in order to save memory (default=1)\n" +
					"\n" +
					"################## edu.cmu.pra.graph.Graph\n" +
					"timed_graph=false\n" +
					"\t# whether the graph contains time information\n" +
					
					"time_type=year\n" +
					"\t# the entity type which represent time (assuming which can be parsed as integers)\n" +
					"time_relation=Year\n" +
					"\t# the relation type that connect time entities to other entities\n" +
					"\t# OBSOLETED: moved to the task file\n" +
					"\n" +
					"################## edu.cmu.pra.graph.Walker\n" +
					"rwr_epsilon=1e-5\n" +
					"rwr_restart=0.2\n" +
					
					"RW_mode=LVParticle\n" +
					"\t# how to keep the random walk distributions sparse (default=Q)\n" +
					"\tTruncate, \t//Truncation\n" +
					"\tBeem, \t\t//Beam\n" +
					"\tLowVarWalker, // Sampling (low variance)\n" +
					"\tWalker, \t// Sampling\n" +
					"\tParticle, \t//particle filtering\n" +
					"\tLowVarParticle, //particle filtering (low variance)\n" +
					"\tExact, \t\t//none\n" +
					"\n" +
					"truncate=0.003\n" +
					"\t# absolute truncation\n" +
					"beam_width=1000\n" +
					"\t#beam truncation\n" +
					"num_walkers=1000\n" +
					"\t#sampling\n" +
					"min_particle=0.0001\n" +
					"\t#particle filtering\n" +
					"\n" +
					"blocked_field=0\n" +
					"\t# the field in query file which leads to the target node\n" +
					"\n" +
					"RW_renormalize=false\n" +
					"damping_factor=1.0\n" +
					"\n" +
					
					"##################### Optimization  #####################\n" +
					"max_train_iteration=100\n" +
					"\n" +
					"epsCvg=0.00001\n" +
					"\t# 0.002\n" +
					"maxLinfStep=10000\n" +
					"maxL1Step=20000\n" +
					"\t20\t100\n" +
					"stepAdapt=0.1\n" +
					"num_stable=2\n" +
					"\n" +
					
					"#################### Visualization#####################\n" +
					"\n" +
					"feature_comments=../../mFeatureComments.read\n" +
					"\t# add explanations to selected relation paths\n" +
					"\n" +
					"LBFGS_history=false\n" +
					"\n" +
					
					"#################### edu.cmu.lti.util.run.Reporter #####################\n" +
					"publish_folder="
					+ evalDir + "." + task + "\n" +
					"\n");
			// reporter_keys are the PRA names, sorted alphabetically and joined by commas.
			if (allRelations != null && allRelations.size() > 0) {
				List<String> sortedRelations = new ArrayList<String>(allRelations.size());
				for (RTWValue r : allRelations)
					sortedRelations.add(relationMap.get(r));
				Collections.sort(sortedRelations);
				out.write("reporter_keys=");
				{
					boolean first = true;
					for (String r : sortedRelations) { // These must be PRA relation names
						if (first)
							first = false;
						else
							out.write(",");
						out.write(r);
					}
				}
				out.write("\n");
			}
			out.write("\n" +
					"#result_filter=max_steps=3_0\n" +
					"\n" +
					"col1=target_relation\n" +
					"col2=nSampling\n" +
					"valueCol=mrr,MAP,tRW,tCV\n" +
					"given_negative_samples=" + givenNegativeSamples + "\n");
			
			// FORI-only settings. The induction parameters appear only with constantPaths, which
			// was already restricted to FORI above.
			if (mode.equals("FORI")) {
				out.write("\n" +
						"backward_rw=true\n" +
						"concatenate_paths=true\n" +
						"one_cat=true\n" +
						"max_epoch=2\n" +
						"conjunctions=false\n");
				if (constantPaths) {
					out.write("induce_bf=true\n" +
							"constant_paths=true\n" +
							"induction_batch_size="
							+ inductionBatchSize + "\n" +
							"Y_induction=true\n" +
							"X_induction=false\n" +
							"quantifiers=false\n" +
							"feature_selection_mode=a\n" +
							"const_acc_th=0.001\n");
				} else {
					out.write("induce_bf=false\n" +
							"constant_paths=false\n");
				}
			}
			
			} finally {
				out.close();
			}
			// Loaded only after the writer is closed, so the complete file is read.
			effectConfFile(filename);
		} catch (Exception e) {
			throw new RuntimeException("writeConfFile(\"" + filename + "\")", e);
		}
	}
	
	/**
	 * Rewrites confFile for the given task with no target relation, graph folder or no-cost
	 * relations, using the sorted relations as reporter keys. It removes any old evalDir.task
	 * results, then runs ReporterPRA with no arguments once that configuration has been loaded.
	 */
	public void evaluateModels(String mode, String task, Collection<RTWValue> targetRelations, Properties properties) {
		try {
			List<RTWValue> sortedRelations = new ArrayList<RTWValue>();
			for (RTWValue relation : targetRelations)
				sortedRelations.add(relation);
			// Sorts in RTWValue's natural order. writeConfFile sorts again by PRA name for
			// reporter_keys.
			Collections.sort(sortedRelations);
			writeConfFile(confFile, mode, task, null, null, null, sortedRelations, properties);
			File f = new File(evalDir + "." + task);
			// Removing the old directory lets the reporter start from an empty publish folder.
			if(f.exists()) {
				FileUtility.deleteDirectory(f);
			}
			ReporterPRA reporter = new ReporterPRA();
			reporter.run(new String[] { });
		} catch (Exception e) {
			throw new RuntimeException("evaluateModels(" + mode + ", " + task + ")", e);
		}
	}
	
	/**
	 * Does nothing in this class.
	 */
	public void initTaskFiles(String mode, String task, boolean doResume) {
	}
	/**
	 * Always false, so no relation is skipped or deleted here.
	 */
	public boolean skipOrDelete(String mode, String task, RTWValue relation, boolean doResume) {
		return false;
	}
	
	/**
	 * Copies the targetRelations collected by generateRelationMapping into dst. Whether duplicates
	 * collapse depends on dst's collection type.
	 */
	public void addTargetRelations(Collection<RTWValue> dst, Properties properties) {
		for (RTWValue relation : targetRelations) {
			dst.add(relation);
		}
	}
	
	
	/////// Workflow functions
	
	public void generateQueries(String queryDir, String graphDir, boolean trainingQueries) {
		// Creates one query file per relation in queryDir from the graph in graphDir. It uses
		// relation domains and ranges loaded into a temporary PRAGraph and raises the static
		// relation-count cap to 100000000. Each target relation's file then gets a tab appended to
		// every line, so "c$a\tcity\tc$b" becomes "c$a\tcity\tc$b\t". Each call appends one more
		// tab.
		SmallJobs.createQueries_max_relation_count = 100000000;
		PRAGraph tmpGraph = new PRAGraph(this, Collections.EMPTY_LIST);
		tmpGraph.loadDomainsRanges(graphDir);
		SmallJobs.createQueries(graphDir, queryDir, trainingQueries, true, tmpGraph.getRelationDomains(), tmpGraph.getRelationRanges());
		// Give every query line an empty 4th column for explicit negative examples
        log.info("Initializing empty 4th column for explicit negative examples for queries in " + queryDir);
		File queryDirFile = new File(queryDir);
		for (File g : queryDirFile.listFiles()) {
			if (!g.isFile()) continue;
			String praRelation = g.getName();
			// Files whose names contain ".filter_error" are left unchanged.
			if (praRelation.contains(".filter_error"))
				continue;
			RTWValue relation = inverseRelationMap.get(praRelation);
			// Only files named after a target relation's PRA name are rewritten; all others keep
			// their original lines.
			if (relation == null || !targetRelations.contains(relation)) {
				log.warn("Skipping " + g + " because it does not name a predicate of interest");
				continue;
			}

			// Get the lines of the query file
			List<String> oldLines = FileUtility.readFileIntoList(g);
			List<String> newLines = new ArrayList<String>(oldLines.size());
			// Add an empty 4th column to each line (to contain explicit negative examples)
			for (String line : oldLines) {
				newLines.add(line + "\t");
			}
			oldLines = null;
			FileUtility.writeListToFile(newLines, g);
		}
	}

	/**
	 * queryDir contains one file per relation.
	 * Each line holds tab-separated columns: arg1, range, space-separated positive arg2s,
	 * and optionally space-separated negative arg2s.
	 */
	public void sampleQueries(String queryDir, Collection<RTWValue> targetRelations, int maxQueries, boolean forceKeepGold, boolean addNegatives, boolean closedNegQueries) {
		// Rewrites each target relation's query file in place. It parses positives and negatives,
		// then selects at most maxQueries arg1s (no limit when maxQueries <= 0) with up to 10
		// positives each, preferring KB-gold positives when forceKeepGold is set. It can add KB
		// known negatives and closed-world negatives. It writes the kept queries first, followed
		// by the negative-only queries.
		final int nodePrefixLen = nodePrefix.length();
		File queryDirFile = new File(queryDir);
		for (File g : queryDirFile.listFiles()) {
			if (!g.isFile()) continue;
			String praRelation = g.getName();
			if (praRelation.contains(".filter_error"))
				continue;
			RTWValue relation = inverseRelationMap.get(praRelation);
			if (relation == null || !targetRelations.contains(relation)) {
				log.warn("Skipping " + g + " because it does not name a predicate of interest");
				continue;
			}

			String range = null;
			Map<String, List<String>> queryMap = new HashMap<String, List<String>>();
			Map<String, Set<String>> negMap = new HashMap<String, Set<String>>();
			// A repeated arg1 line overwrites the earlier entry, and range is taken from the first
			// line only. String.split drops trailing empty strings, so a line ending in an empty
			// 4th column has only 3 columns and adds nothing to negMap.
			for (String line : FileUtility.readFileIntoList(g)) {
				String[] cols = line.split("\t");
				String arg1 = cols[0].substring(nodePrefixLen); // Remove node prefix
				if (range == null)
					range = cols[1];
				String[] a2s = cols[2].split(" ");
				List<String> arg2s = new ArrayList<String>(a2s.length);
				for (String a2 : a2s)
					if (a2.length() > 0)
						arg2s.add(a2.substring(nodePrefixLen)); // Remove node prefix
				// An arg1 with no positives does not become a query, though its negatives, if any,
				// are still recorded below.
				if (!arg2s.isEmpty())
					queryMap.put(arg1, arg2s);
				if (cols.length > 3) {
					a2s = cols[3].split(" ");
					Set<String> arg2ss = new HashSet<String>(a2s.length);
					for (String a2 : a2s)
						arg2ss.add(a2.substring(nodePrefixLen));
					negMap.put(arg1, arg2ss);
				}
			}

			// Move positive examples that are gold in the KB from queryMap into goldMap, so they are kept first
			Map<String, List<String>> goldMap = new HashMap<String, List<String>>();
			// Positive pairs that carry a GOLD source in the KB are moved to goldMap. The arg1
			// stays in queryMap with whatever non-gold positives remain, possibly none.
			if (forceKeepGold) {
				log.info("Detecting non-samplable positive and negative examples for " + relation + "...");
				for (String arg1 : queryMap.keySet()) {
					List<String> arg2s = queryMap.get(arg1);
					List<String> toRemove = new ArrayList<String>();
					for (String arg2 : arg2s) {
						if (KbManipulation.hasSourceProb(KbManipulation.getLoc(arg1, relation), KbManipulation.gpe(arg2), SourceProb.AgentType.GOLD)) {
							List<String> gold2s = goldMap.get(arg1);
							if (gold2s == null)
								gold2s = new ArrayList<String>();
							gold2s.add(arg2);
							goldMap.put(arg1, gold2s);
							toRemove.add(arg2);
						}
					}
					for (String arg2 : toRemove) {
						arg2s.remove(arg2);
					}
				}
			}
			if (queryMap.size() > maxQueries) {
				log.info("Reducing number of queries for " + relation + " in " + g + " from " + queryMap.size() + " to " + maxQueries);
			}
			
			// Tracks how many kept queries use each arg2 so far, so selection spreads the sample
			// over many different answers.
			HashMap<String, Integer> arg2Counts = new HashMap<String, Integer>(); // how often each arg2 has been kept so far
			HashMap<String, List<String>> keepMap = new HashMap<String, List<String>>();
			final int maxArg2s = 10; // maximum number of arg2s kept per arg1
			// An arg1 scoring at or below 2 is taken without scanning the rest.
			final int arg2SumThreshold = 2;
			// First pass: greedily keep gold arg1s whose arg2s have been kept least often
			while ((maxQueries <= 0 || keepMap.size() < maxQueries) && goldMap.size() > 0) {
				String bestArg1 = null;
				int bestArg2Sum = 0;
				for (String arg1 : goldMap.keySet()) {
					int arg2Sum = 0;
					for (String arg2 : goldMap.get(arg1)) {
						Integer count = arg2Counts.get(arg2);
						if (count != null)
							arg2Sum += count;
						else
							arg2Sum--;
					}
					if (bestArg1 == null || arg2Sum < bestArg2Sum) {
						bestArg1 = arg1;
						bestArg2Sum = arg2Sum;
					}
					if (arg2Sum <= arg2SumThreshold) {
						// good enough, stop searching
						break;
					}
				}
				List<String> arg2s = goldMap.remove(bestArg1);
				// Only the first 10 positives of the chosen arg1 are kept.
				while (arg2s.size() > maxArg2s)
					arg2s.remove(arg2s.size() - 1);
				for (String arg2 : arg2s) {
					Integer count = arg2Counts.get(arg2);
					if (count == null)
						arg2Counts.put(arg2, 1);
					else
						arg2Counts.put(arg2, count + 1);
				}

				keepMap.put(bestArg1, arg2s);
			}
			// Fill up kept gold arg1s with their remaining non-gold arg2s
			for (String arg1 : keepMap.keySet()) {
				List<String> extra2s = queryMap.remove(arg1);
				if (extra2s == null)
					continue;
				List<String> keep2s = keepMap.get(arg1);
				for (String extra2 : extra2s) {
					if (keep2s.size() >= maxArg2s)
						break;
					Integer count = arg2Counts.get(extra2);
					if (count == null || count <= maxArg2s) {
						keep2s.add(extra2);
						if (count == null)
							arg2Counts.put(extra2, 1);
						else
							arg2Counts.put(extra2, count + 1);
					}
				}
			}
			
			// Second pass: same greedy selection over the remaining queries
			while ((maxQueries <= 0 || keepMap.size() < maxQueries) && queryMap.size() > 0) {
				String bestArg1 = null;
				int bestArg2Sum = 0;
				for (String arg1 : queryMap.keySet()) {
					int arg2Sum = 0;
					for (String arg2 : queryMap.get(arg1)) {
						Integer count = arg2Counts.get(arg2);
						if (count != null)
							arg2Sum += count;
						else
							arg2Sum--;
					}
					if (bestArg1 == null || arg2Sum < bestArg2Sum) {
						bestArg1 = arg1;
						bestArg2Sum = arg2Sum;
					}
					if (arg2Sum <= arg2SumThreshold) {
						// good enough, stop searching
						break;
					}
				}
				List<String> arg2s = queryMap.remove(bestArg1);
				while (arg2s.size() > maxArg2s)
					arg2s.remove(arg2s.size() - 1);
				for (String arg2 : arg2s) {
					Integer count = arg2Counts.get(arg2);
					if (count == null)
						arg2Counts.put(arg2, 1);
					else
						arg2Counts.put(arg2, count + 1);
				}

				keepMap.put(bestArg1, arg2s);
			}
			// From here queryMap holds only the kept arg1s. Unkept ones are dropped, but negMap
			// still holds the negatives from every parsed line.
			queryMap = keepMap;

			if (addNegatives) {
				// Collect known negatives of the relation and its ancestors from the KB into negMap
				Set<RTWValue> relationSet = new HashSet<RTWValue>(KbUtility.getAncestorRelations(relation));
				relationSet.add(relation);
				for (RTWValue r : relationSet) {
					RTWValue tokenR = KbManipulation.getValue("tokenrelation", r).needScalar();
					for (RTWValue kn : KbManipulation.getValue("knownnegatives", tokenR).iter()) {
						RTWListValue lkn = (RTWListValue)kn;
						for (RTWValue v1 : KbManipulation.getValue("referstoconcept", lkn.get(0)).iter()) {
							for (RTWValue v2 : KbManipulation.getValue("referstoconcept", lkn.get(1)).iter()) {
								String arg1 = v1.asString();
								String arg2 = v2.asString();
								Set<String> arg2s = negMap.get(arg1);
								if (arg2s == null) {
									arg2s = new HashSet<String>();
									negMap.put(arg1, arg2s);
								}
								arg2s.add(arg2);
							}				
						}
					}
					// only knslotof entries without a domain or range restriction are used
					for (RTWValue ckn : KbManipulation.getValue("knslotof", tokenR).iter()) {
						if (KbManipulation.getLoc(ckn, "kndomain").isEmpty() && KbManipulation.getLoc(ckn, "knrange").isEmpty()) {
							// knarg1 and knarg2 are tokens, resolved to concepts the same way as
							// the known negatives above.
							RTWValue token1 = KbManipulation.getLoc(ckn, "knarg1").needScalar();
							RTWValue token2 = KbManipulation.getLoc(ckn, "knarg2").needScalar();
							for (RTWValue v1 : KbManipulation.getValue("referstoconcept", token1).iter()) {
								for (RTWValue v2 : KbManipulation.getValue("referstoconcept", token2).iter()) {
									String arg1 = v1.asString();
									String arg2 = v2.asString();
									Set<String> arg2s = negMap.get(arg1);
									if (arg2s == null) {
										arg2s = new HashSet<String>();
										negMap.put(arg1, arg2s);
									}
									arg2s.add(arg2);
								}				
							}
						}
					}
				}
			}
			
			if (closedNegQueries) {
				// Every arg2 that is positive for some kept arg1 becomes a negative for the other arg1s
				Set<String> allPosArg2s = new HashSet<String>();
				for (String arg1 : queryMap.keySet()) {
					for (String arg2 : queryMap.get(arg1)) {
						allPosArg2s.add(arg2);
					}
				}
				// Example: kept a->[x] and b->[y] give a the negative y and b the negative x.
				// arg1s that appear only in negMap get nothing here.
				for (String arg1 : queryMap.keySet()) {
					List<String> posArg2s = queryMap.get(arg1);
					Set<String> negArg2s = negMap.get(arg1);
					boolean needToAdd = negArg2s == null;
					if (needToAdd) {
						negArg2s = new HashSet<String>();
					}
					for (String arg2 : allPosArg2s) {
						if (posArg2s.contains(arg2))
							continue;
						negArg2s.add(arg2);
					}
					if (needToAdd)
						negMap.put(arg1, negArg2s);
				}
			}
			
			// range is wrapped in tabs once, so each line reads arg1, range, positives, negatives.
			range = "\t" + range + "\t";
			int numNegs = negMap.size();
			List<String> newList = new ArrayList<String>(queryMap.size() + numNegs);
			for (String arg1 : queryMap.keySet()) {
				StringBuilder sb = new StringBuilder();
				sb.append("c$" + arg1);
				sb.append(range);
				boolean first = true;
				for (String arg2 : queryMap.get(arg1)) {
					if (first)
						first = false;
					else
						sb.append(" ");
					sb.append("c$" + arg2);
				}
				sb.append("\t");
				// Removing the entry leaves only arg1s with negatives but no kept positives for
				// the next loop.
				Set<String> negs = negMap.remove(arg1);
				if (negs != null) {
					first = true;
					for (String arg2 : negs) {
						if (first)
							first = false;
						else
							sb.append(" ");
						sb.append("c$" + arg2);
					}	
				}
				newList.add(sb.toString());
			}
			// Negative-only lines have an empty positives column: "c$a\trange\t\tc$n1 c$n2".
			for (String arg1 : negMap.keySet()) {
				StringBuilder sb = new StringBuilder();
				sb.append("c$" + arg1);
				sb.append(range);
				sb.append("\t");
				Set<String> negs = negMap.get(arg1);
				boolean first = true;
				for (String arg2 : negs) {
					if (first)
						first = false;
					else
						sb.append(" ");
					sb.append("c$" + arg2);
				}
				newList.add(sb.toString());
			}
			if (addNegatives) {
				log.info("Added an additional " + numNegs + " negative-only queries to " + relation + " for a total of " + newList.size());
			}
			// Overwrites the original query file.
			FileUtility.writeListToFile(newList, g);
		}
	}
	
	/**
	 * Each call builds a new TaskRunnable that shares this object's relationMap, confFile and
	 * praMutex.
	 */
	public Runnable getTaskRunnable(String mode, String task, RTWValue relation, PRAGraph graph) {
		return new TaskRunnable(mode, task, relation, graph);
	}
	
	/////// Instance Filter Functions
	
	public synchronized boolean filterByCandidacy(Instance instance) {
		// Returns false if ent2 is already a candidate value of ent1 for the predicate or
		// any of its ancestor relations, true otherwise.
		RTWValue rtwEnt2 = instance.getEnt2();
		RTWValue ent1 = instance.getEnt1();
		RTWValue pred = instance.getPredicate();
		// Checks the predicate first, then each ancestor from KbUtility, and returns on the first
		// hit.
		if (KbManipulation.getCandidateValues(ent1, pred).contains(rtwEnt2))
			return false;
		for (RTWValue ancestor : KbUtility.getAncestorRelations(pred))
			if (KbManipulation.getCandidateValues(ent1, ancestor).contains(rtwEnt2))
				return false;
		return true;
	}
	
	// all-pairs file name -> (arg1 literal -> arg2 literals)
	protected static Map<String, Map<String, Collection<String>>> relationAllPairs = new HashMap<String, Map<String, Collection<String>>>();
	public synchronized boolean filterByAllPairs(Instance instance, Properties properties) {
		// A null instance clears the cached all-pairs data.  The all-pairs file is read once
		// per file name; each line has the form "arg1 || arg2\t...".
		try {
			// The cache is static, so it is shared by every PRAUtil and keeps each file's pairs
			// until it is cleared this way.
			if (instance == null) {
				relationAllPairs.clear();
				return false;
			}
			String allPairsFile = properties.getProperty("allPairsFilter", null);
			// Without an allPairsFilter property this returns false without reading anything.
			if (allPairsFile == null)
				return false;
			Map<String, Collection<String>> allPairs = relationAllPairs.get(allPairsFile);
			if (allPairs == null) {
				long totalMemory = Runtime.getRuntime().totalMemory() / 1048576L;
				long usedMemory = totalMemory - Runtime.getRuntime().freeMemory() / 1048576L;
				log.info("Reading in all-pairs data from " + allPairsFile + "..." + " (JVM Total:" + totalMemory + "MB, Used:" + usedMemory + "MB)");
				File file = new File(allPairsFile);
				FileInputStream fis = new FileInputStream(file);
				BufferedReader br = null;
				try {
				InputStream bis;
				// Files ending in ".gz" are decompressed through AsyncInputStream; others are read
				// through a plain buffer.
				if (allPairsFile.endsWith(".gz"))
					bis = new AsyncInputStream(new GZIPInputStream(fis));
				else
					bis = new BufferedInputStream(fis);
				br=new BufferedReader(new InputStreamReader(bis));
				allPairs=new HashMap<String, Collection<String>>();

				String line;
				int lineNum = 0;
				while((line = br.readLine())!=null) {
					lineNum++;
					if (lineNum % 10000000 == 0) {
						totalMemory = Runtime.getRuntime().totalMemory() / 1048576L;
						usedMemory = totalMemory - Runtime.getRuntime().freeMemory() / 1048576L;
						log.info((lineNum/1000000) + "M lines..." + " (JVM Total:" + totalMemory + "MB, Used:" + usedMemory + "MB)");
					}
					int tabpos = line.indexOf("\t");
					// Each line must contain both " || " and a tab. arg1 is the text before " ||
					// ", and arg2 runs from after it to the first tab, so "a || b\t0.9" maps "a"
					// to "b".
					int splitpos = line.indexOf(" || ");
					if (tabpos < 0 || splitpos < 0) {
						throw new RuntimeException("Unparsable line " + line);
					}
					String arg1 = line.substring(0, splitpos);
					String arg2 = line.substring(splitpos+4, tabpos);
					Collection<String> arg2s = allPairs.get(arg1);
					if (arg2s == null) {
						arg2s = new ArrayList<String>();
						allPairs.put(arg1, arg2s);
					}
					arg2s.add(arg2);
				}
				} finally {
					// Closing the reader closes the streams under it. If setup failed before the
					// reader existed, the raw file stream is closed instead.
					if (br != null)
						br.close();
					else
						fis.close();
				}
				relationAllPairs.put(allPairsFile, allPairs);
				// Requests a garbage collection before measuring, so the logged memory figure is
				// taken after parsing leftovers can be reclaimed.
				System.gc();
				totalMemory = Runtime.getRuntime().totalMemory() / 1048576L;
				usedMemory = totalMemory - Runtime.getRuntime().freeMemory() / 1048576L;
				log.info("Done in all-pairs data" + " (JVM Total:" + totalMemory + "MB, Used:" + usedMemory + "MB)");
			}
			// Returns false if some literal string of ent1 is paired with some literal string
			// of ent2 in the all-pairs data, true otherwise.
			Set<String> lit2s = KbUtility.getLiteralStrings(instance.getEnt2(), instance.getPredicate());
			// ent1's literals are looked up without a predicate, ent2's with the instance's
			// predicate.
			for (String lit1 : KbUtility.getLiteralStrings(instance.getEnt1(), null)) {
				Collection<String> arg2s = allPairs.get(lit1);
				if (arg2s == null)
					continue;
				for (String arg2 : arg2s) {
					if (!lit2s.contains(arg2))
						continue;
					return false;
				}
			}
			return true;
		} catch (Exception e) {
			throw new RuntimeException("filterByAllPairs(" + instance + ", <properties>)", e);
		}
	}

	/**
	 * Loads the graph stored under args[0] and writes its edges to args[0]/edgefile.txt.
	 */
	public static void main (String[] args) {
		Graph graph = new Graph();
		graph.loadGraph(args[0]);
		graph.saveEdges(args[0] + "/edgefile.txt");
	}
}
