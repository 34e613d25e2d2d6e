/*
 * Runs a map-only Hadoop job that rewrites training example lines with a configurable list of
 * labeling tasks. The driver's run zips the configured files plus a saved conf.properties, copies
 * the zip to HDFS, caches it, and points the job from the FEATS-phase examples directory to a
 * fresh LABEL-phase one. Each mapper's setup1 finds the unpacked directory, initializes the
 * ontology and builds tasks from the training.example-labeler.tasks short names. map hands every
 * line to each task separately, and each non-null result becomes one output line.
 */
package edu.cmu.ml.rtw.micro.patternbased.train;

import edu.cmu.ml.rtw.micro.core.Ontology;
import edu.cmu.ml.rtw.micro.hadoop.VisibleMap;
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
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/*
 * This class does some post processing to the examples.
 * Essentially its a series of pattern matching over the example labels/features using the ontology
 * and writes out the changes. Right now, its a pretty basic
 * map-only job
 */
public class ExampleLabeler extends Configured implements Tool {
	protected static final String tabStr = "\t";

	/**
	 * A task gets the label (field 0), the space-split features (field 3) and all tab-split
	 * fields, and returns the whole rewritten line, or null to emit nothing for this task.
	 */
	public interface LabelingTask {
		public String run(String label, String[] feats, String[] parts, Mapper.Context context) throws IOException, InterruptedException;
		public String getShortName();
	}

	static class MapClass extends VisibleMap<LongWritable, Text, Text, Text> {
		String prefix = "";
		/**
		 * Both Text objects are reused across map calls, and outVal is never changed from empty.
		 */
		Text outKey = new Text("");
		Text outVal = new Text("");
		InstanceRecognizer cir;
		RelationInstanceRecognizer rir;
		InstanceRecognizer mir;
		List<LabelingTask> tasks;

		@Override
		public void setup1(Mapper.Context context) throws IOException, InterruptedException {
			String workingDir = "nell-current";

			if (context != null) {
				Configuration conf = context.getConfiguration();
				// In local mode the zip path comes from microNell.workingDirZip and is unpacked
				// here, with the name minus its .zip ending used as the directory; otherwise the
				// first cached archive is taken, the only one run adds.
				if (conf.get("mapred.job.tracker").equals("local")) {
					workingDir = conf.get("microNell.workingDirZip").replaceAll(".zip$", "");
					FileUtility.unZip(workingDir + ".zip");
				} else {
					Path[] localFiles = DistributedCache.getLocalCacheArchives(conf);
					workingDir = localFiles[0].toString();
				}
			}
			// The ontology must be loaded before any task runs, since RLUAT reads
			// Ontology.argTypes and catSuperpreds.
			Ontology.init(workingDir);
			Properties p = PropertiesLoader.loadProps(workingDir + "/conf.properties");
			prefix = p.get("training.prefix");

			// The comma-separated order here is the order the tasks run on each line.
			List<String> taskStrs = Arrays.asList(p.get("training.example-labeler.tasks").split(","));
			tasks = initTasks(taskStrs);
		}
	
		@Override
		public void map(LongWritable key, Text value, Mapper.Context context) throws IOException, InterruptedException {
			String[] parts = value.toString().split("\\t");

			// This nasty code parses out the example type
			Set<TypedLexicon.TypeAssociation> tas = new HashSet<TypedLexicon.TypeAssociation>();
			String[] typeStrs = parts[0].split("\\|");
			for (String typeStr : typeStrs) {
				TypedLexicon.TypeAssociation ta = TypedLexicon.TypeAssociation.fromString(typeStr);
				tas.add(ta);
			}
		
			String label = parts[0];
			String[] feats = parts[3].split(" ");
			// Tasks do not chain: each gets the same original label, features and fields, so with
			// two tasks one input line can produce two output lines.
			for (LabelingTask task : tasks) {
				String res = task.run(label, feats, parts, context);
				if (res != null) { //task has changed the example
					outKey.set(res);
					output(outKey,outVal,context);
				}
			}
		}
	}

	// Available tasks should go here for mapping and whatever
	public static List<LabelingTask> initTasks(List<String> taskStrs) {
		List<LabelingTask> ret = new ArrayList<LabelingTask>();
		Map<String,LabelingTask> taskMap = new HashMap<String,LabelingTask>();
		List<LabelingTask> taskPool = new ArrayList<LabelingTask>();
		taskPool.add(new RelaxLabelsUsingArgTypeFeats());
		taskPool.add(new RemoveNegExamplesAndArgTypeFeats());
		for (LabelingTask lt : taskPool)
			taskMap.put(lt.getShortName(), lt);

		for (String taskStr : taskStrs)
			ret.add(taskMap.get(taskStr));
		return ret;
	}

	/**
	 * Round-trips the comma-separated names through initTasks, so the result lists them in order
	 * as the tasks themselves report them.
	 */
	public static List<String> getShortNames(String taskStrs) {
		List<String> ret = new ArrayList<String>();
		List<LabelingTask> tsks = initTasks(Arrays.asList(taskStrs.split(",")));
		for (LabelingTask tsk : tsks)
			ret.add(tsk.getShortName());
		return ret;
	}

	/* 
	 * Add a class that implements LabelingTask here
	 */
	public static class RelaxLabelsUsingArgTypeFeats implements LabelingTask {
		public String getShortName() { return "RLUAT"; }
		/**
		 * Strips any -neg suffix and then decides it again: the example stays positive only if
		 * some ARG1_TYPE_ feature names the relation's first argument type or one of its
		 * superpredicates, and likewise for ARG2. For argument types (c1, c2) with features
		 * ARG1_TYPE_=c1 and ARG2_TYPE_=c3, where c3 is neither c2 nor among c2's superpredicates,
		 * the label becomes r-neg; with no ARG2_TYPE_ feature at all it also gets -neg.
		 */
		public String run(String label, String[] feats, String[] parts, Mapper.Context context) throws IOException, InterruptedException {
			label = label.replaceAll("-neg$", "");
			StringBuilder sb = new StringBuilder();
			List<String> arg1Types = new ArrayList<String>();
			List<String> arg2Types = new ArrayList<String>();
			for (String feat : feats) {
				if (feat.startsWith("ARG1_TYPE_="))
					arg1Types.add(feat.split("=")[1]);
				else if (feat.startsWith("ARG2_TYPE_="))
					arg2Types.add(feat.split("=")[1]);
				// Every feature is kept, the type features included, each followed by one space.
				sb.append(feat);
				sb.append(" ");
			}
			List<String> argTypes = Ontology.argTypes.get(label);
			Set<String> arg1SuperTypes = Ontology.catSuperpreds.get(argTypes.get(0));
			Set<String> arg2SuperTypes = Ontology.catSuperpreds.get(argTypes.get(1));
			boolean arg1Matches = false;
			boolean arg2Matches = false;
			for (String type : arg1Types)
				if (type.equals(argTypes.get(0)) || arg1SuperTypes.contains(type))
					arg1Matches = true;
			for (String type : arg2Types)
				if (type.equals(argTypes.get(1)) || arg2SuperTypes.contains(type))
					arg2Matches = true;
			if (!arg1Matches || !arg2Matches)
				label = label + "-neg"; 
			String featStr = sb.toString();
			if (featStr.length() > 0) 
				return String.format("%s\t%s\t%s\t%s", label, parts[1], parts[2], featStr);
			return null;
		}
	}

	public static class RemoveNegExamplesAndArgTypeFeats implements LabelingTask {
		public String getShortName() { return "RNEAATF"; }
		/**
		 * Drops negative examples entirely; for the rest it removes argument-type features and
		 * whole-string matches such as INST_x_ARG1feature_y.
		 */
		public String run(String label, String[] feats, String[] parts, Mapper.Context context) throws IOException, InterruptedException {
			StringBuilder sb = new StringBuilder();
			if (label.endsWith("-neg")) 
				return null;
			for (String feat : feats)
				if (!feat.startsWith("ARG1_TYPE_=") && !feat.startsWith("ARG2_TYPE_=") && !feat.matches("INST_.*_ARG(1|2)feature.*")) {
					sb.append(feat);
					sb.append(" ");
				}
			String featStr = sb.toString();
			if (featStr.length() > 0) 
				return String.format("%s\t%s\t%s\t%s", label, parts[1], parts[2], featStr);
			return null;
		}
	}

	/**
	 * Returns -1 so that run hands it back as the tool's exit status.
	 */
	static int printUsage() {
		System.out.println("ExampleLabeler <propertiesFile>");
		ToolRunner.printGenericCommandUsage(System.out);
		return -1;
	}

	public int run(String[] args) throws Exception {
		if (args.length != 1) {
			return printUsage();
		}

		String propsFile = args[0];
		Properties p = PropertiesLoader.loadProps(propsFile);
		String prefix = p.get("training.prefix");
		String localNellDir = p.get("training.localBaseDir") + "/" + p.get("training.nellDir");
		String hdfsNellDir = p.get("training.hdfsBaseDir") + "/" + p.get("training.nellDir");

		Job job = new Job(getConf());
		FileSystem dfs = FileSystem.get(job.getConfiguration());
		boolean localMode = job.getConfiguration().get("mapred.job.tracker").equals("local");
		
		File f = new File(localNellDir);
		if (!f.exists()) {
			System.err.println("nellDir does not exist: " + localNellDir);
			System.exit(1);
		}

		// The FEATS description names the input subdirectory, and the LABEL description names the
		// output subdirectory and the job.
		Experiments.Phase prevPhase = Experiments.Phase.FEATS;
		String prevDesc = ExperimentDescriptions.getDesc(prevPhase,p);
		Experiments.Phase thisPhase = Experiments.Phase.LABEL;
		String thisDesc = ExperimentDescriptions.getDesc(thisPhase,p); 

		// Zip up the directory and then distributed cache it
		PropertiesLoader.saveProps(p, localNellDir + "/conf.properties");

		// conf.properties is always added, so setup1 can load it from the unpacked archive.
		String[] sourceFiles = (p.get("training.example-labeler.requiredFiles") + ",conf.properties").split(","); 
		String zipFile = hdfsNellDir + "." + (p.getPropertyBooleanValue("training.testMode") ? "test." : "") + "zip";
		String localZipFile = localNellDir + "." + (p.getPropertyBooleanValue("training.testMode") ? "test." : "") + "zip";
		FileUtility.createZipFile(localNellDir, sourceFiles, localZipFile);
		// delSrc false keeps the local zip, and overwrite true replaces an archive left by an
		// earlier run.
		dfs.copyFromLocalFile(false, true, new Path(localZipFile)	, new Path(zipFile));

		// In local mode nothing is cached, and setup1 reads the zip path from
		// microNell.workingDirZip instead.
		if (!localMode) {
			DistributedCache.addCacheArchive(new Path(zipFile).toUri(), job.getConfiguration());
			DistributedCache.addFileToClassPath(new Path(hdfsNellDir + "/../../lib/trove-2.0.4.jar"), job.getConfiguration());
			DistributedCache.addFileToClassPath(new Path(hdfsNellDir + "/../../lib/mallet.jar"), job.getConfiguration());
		}

		job.setMapperClass(MapClass.class);
		// Zero reduce tasks make the job map-only, so mapper output is written straight to the
		// output directory.
		job.setNumReduceTasks(0);
		job.setMapOutputValueClass(Text.class);
		job.setMapOutputKeyClass(Text.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		job.setJarByClass(ExampleLabeler.class);

		job.setInputFormatClass(TextInputFormat.class);
		job.setJobName("ExampleLabeler:" + prefix + ":" + thisDesc);
		FileInputFormat.setInputPaths(job, hdfsNellDir + "/" + prefix + "-examples/" + prevDesc);
		Path outputDir = new Path(hdfsNellDir + "/" + prefix + "-examples/" + thisDesc);
		// The output directory is deleted recursively first, because FileOutputFormat rejects a
		// job whose output path already exists.
		dfs.delete(outputDir, true);

		FileOutputFormat.setOutputPath(job, outputDir);
		
		if (job.waitForCompletion(true))
			return 0;
		else return 1;
	}
	
	public static void main (String [] args) throws Exception {
		// test-map runs MapClass through VisibleMap.main with the prefix taken from the third
		// argument, and skips the Hadoop driver.
		if (args.length > 0 && args[0].equals("test-map")) {
			MapClass m = new MapClass();
			m.prefix = args[2];
			VisibleMap.main(args,m);
			return;
		}
		int res = ToolRunner.run(new Configuration(), new ExampleLabeler(), args);
		System.exit(res);
	}
}
