/*
 * Runs a map-only Hadoop job that turns mention records into labeled feature strings for training
 * a category or relation model. run() loads the properties and, unless vanilla distant supervision
 * is set, merges the contexts output into a local text file. It then saves conf.properties into
 * the local working directory, zips that directory's required files, and on a cluster ships the
 * zip through the distributed cache. Each mapper's setup1 finds or unpacks that directory, reloads
 * conf.properties, and builds a category recognizer, or for the "rel" prefix a relation recognizer
 * built on top of it. map() filters each record's type associations, builds a candidate instance
 * from the sentence and argument spans, runs it through the recognizer's pipe, and emits one
 * tab-separated key with an empty value.
 */
package edu.cmu.ml.rtw.micro.patternbased.train;

import cc.mallet.types.Instance;
import cc.mallet.types.TokenSequence;

import edu.cmu.ml.rtw.micro.core.Belief;
import edu.cmu.ml.rtw.micro.core.Sentence;
import edu.cmu.ml.rtw.micro.core.Span;
import edu.cmu.ml.rtw.micro.hadoop.VisibleMap;
import edu.cmu.ml.rtw.micro.patternbased.predict.CategoryInstanceRecognizer;
import edu.cmu.ml.rtw.micro.patternbased.predict.InstanceRecognizer;
import edu.cmu.ml.rtw.micro.patternbased.predict.RelationInstanceRecognizer;
import edu.cmu.ml.rtw.micro.util.ExperimentDescriptions;
import edu.cmu.ml.rtw.micro.util.Experiments;
import edu.cmu.ml.rtw.micro.util.PropertiesLoader;
import edu.cmu.ml.rtw.micro.util.TypedLexicon;
import edu.cmu.ml.rtw.micro.util.TypedLexicon.TypeAssociation;
import edu.cmu.ml.rtw.util.Pair;
import edu.cmu.ml.rtw.util.Properties;
import edu.cmu.ml.rtw.util.files.FileUtility;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.filecache.DistributedCache;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.apache.log4j.Logger;

public class FeatureExtractor extends Configured implements Tool {
	static Logger log = Logger.getLogger(FeatureExtractor.class);
	protected static final String tabStr = "\t";

	/**
	 * EXAMPLES counts the records map() actually emits, after all filtering.
	 */
	public enum Counts {EXAMPLES};

	static class MapClass extends VisibleMap<LongWritable, Text, Text, Text> {
		/**
		 * The default is replaced in setup1 by training.prefix; the value "rel" switches both
		 * setup1 and map() onto the relation path.
		 */
		String prefix = "cat";
		Text outKey = new Text("");
		Text outVal = new Text("");
		CategoryInstanceRecognizer cir;
		RelationInstanceRecognizer rir;
		/**
		 * mir points at whichever recognizer supplies the pattern lexicon and the pipe: cir for
		 * categories, rir for relations.
		 */
		InstanceRecognizer mir;
		Set<String> labels;
		Random rand = new Random();
		int numBins;
		TypedLexicon pattLexicon;
		/**
		 * This stays false unless training.models.filterWithContexts is present in the properties.
		 */
		boolean filterWithContexts = false;

		@Override
		public void setup1(Context context)
				throws IOException, InterruptedException {
			// This default is used only when context is null, as in a test-map run through
			// VisibleMap.main.
			String workingDir = "nell-current";
			if (context != null) {
				// In local mode unzip the working dir here; otherwise use the distributed cache archive.
				Configuration conf = context.getConfiguration();
				// In local mode the zip named by microNell.workingDirZip is extracted and its path
				// minus ".zip" becomes the working dir, so "/tmp/nell.zip" gives "/tmp/nell".
				if (conf.get("mapred.job.tracker").equals("local")) {
					workingDir = conf.get("microNell.workingDirZip").replaceAll(".zip$", "");
					FileUtility.unZip(workingDir + ".zip");
				} else {
					Path[] localFiles = DistributedCache.getLocalCacheArchives(conf);
					// On a cluster, the first cache archive is taken as the working dir; run()
					// registers exactly one archive, the zipped nell dir.
					workingDir = localFiles[0].toString();
				}
			}
			Properties p = 
		    PropertiesLoader.loadProps(workingDir+"/conf.properties");
			prefix = p.get("training.prefix");
			numBins = p.getPropertyIntegerValue("training.factzor.mentions.numOutputBins");

			// The key is checked for presence first, so a missing property keeps the false
			// default.
			String s = p.get("training.models.filterWithContexts");
			if (s != null) {
				filterWithContexts =
					p.getPropertyBooleanValue(
							"training.models.filterWithContexts");
			}
			
			try {
				cir = new CategoryInstanceRecognizer(p);
				cir.init(workingDir);
				mir = cir;

				// The category models are loaded first because rir is built on cir, and map() uses
				// cir to label each relation argument.
				if (prefix.equals("rel")) {
					// first arg in relations needs to have the correct category
					cir.loadModels(p);

					// now create a RelationInstanceRecognizer
					rir = new RelationInstanceRecognizer(p, cir);
					rir.init(workingDir);
					mir = rir;
				} 

				pattLexicon = mir.getPattLexicon();
				// The labels file is resolved inside the working dir from the key
				// "inference.<prefix>.labelsFile", which is why run() puts it into the zip.
				labels = new HashSet<String>(FileUtility.readFileIntoList(
						workingDir+"/"+p.get("inference." + prefix + ".labelsFile")));

			} catch (Exception e) {
				// Any setup failure is rethrown unchecked so the task fails instead of mapping
				// with half-built recognizers.
				throw new RuntimeException(e);
			}
		}

		@Override
		public void map(LongWritable key, Text value,
				Context context)
  		throws IOException, InterruptedException {

			// Expected fields: 0 holds "|"-separated type associations, 1 holds argument spans
			// separated by " || ", and 2 holds the serialized sentence.
			String[] parts = value.toString().split("\\t");

			// filter through the types, skipping any we don't care about
			Set<TypeAssociation> tas = new HashSet<TypeAssociation>();
			String[] typeStrs = parts[0].split("\\|");
			for (String typeStr : typeStrs) {
				TypeAssociation ta = TypeAssociation.fromString(typeStr);
				// An association survives only if its type is a known label and, when filtering is
				// on, its source pattern is in the lexicon and associated with that type.
				if (!labels.contains(ta.type)) {
					log.debug("Skipping: "+typeStr);
				} else if (filterWithContexts &&
						!(pattLexicon.get(ta.source) != null && 
							pattLexicon.associatedWithType(ta.source, ta.type))) {
					log.debug("Skipping: "+typeStr);					
				} else {
					tas.add(ta);
				}
			}
			// If no association survives, nothing is emitted for this record.
			if (tas.size() == 0) {
				log.debug("returning because no type associations left");
				return;
			}

			String str = new String(parts[2].trim());
			Sentence sent;
			try {
				sent = Sentence.fromString(str);
			} catch (Exception e) {
				log.debug("Error reading in sentence: " +
						str + "\n" + e.getMessage());
				if (context != null) {
					// A sentence that fails to parse is counted under Factzor's BAD_SENTS counter
					// and the record is dropped without failing the task.
					context.getCounter(Factzor.Counts.BAD_SENTS).increment(1);
				}
				return;
			}
			System.out.println(sent.getWord(0));
			Collection<Span> npSet = InstanceRecognizer.getNellNps(sent);

			try {
				List<Span> args = new ArrayList<Span>(1);
				// For example, "A || B" yields two spans. A single unreadable span drops the whole
				// record.
				for (String spanStr : parts[1].trim().split(" \\|\\| ")) {
					Span np = Span.fromString(new String(spanStr.trim()));
					if (np == null) {
						log.debug("returning because could not read Span from str: "+spanStr);
						return;
					}
					args.add(np);
				}
				Instance cand = null;
				if (prefix.equals("rel")) {
					// TODO: take out redundancy by passing Maps for beliefs so not
					// recomputing
					
					// for relations, keep only the types whose expected arg1 and arg2
					// categories match the category beliefs for each argument
					Set<TypeAssociation> remove = new HashSet<TypeAssociation>();
					Pair<Sentence, Collection<Span>> pr = Pair.create(sent, npSet); 
					
					List<Span> l = new ArrayList<Span>(1);
					l.add(args.get(0));
					// Wrapping arg1 alone in a one-argument belief lets the category recognizer
					// label it with category beliefs.
					Belief b = new Belief("", l, 1.0, sent, "");
					Set<Belief> bels1 =	cir.applyModelToInput(b, pr);
					log.debug("arg1 labels: "+bels1);
					for (TypeAssociation ta : tas) {
						// A relation type is dropped unless rir accepts bels1 for the type's
						// expected category at argument position 0.
						if (!rir.hasExpectedArgType(ta.type, 0, bels1)) {
							remove.add(ta);
						}
					}
					tas.removeAll(remove);
					if (tas.size() == 0) {
						log.debug("returning because no rels had matching arg1 type");
						return;
					}

					// The same check runs for arg2 at position 1, applied only to the types that
					// passed the arg1 check.
					remove = new HashSet<TypeAssociation>();
					l = new ArrayList<Span>(1);
					l.add(args.get(1));
				  b = new Belief("", l, 1.0, sent, "");
					Set<Belief> bels2 =	cir.applyModelToInput(b, pr);
					log.debug("arg2 labels: "+bels2);
					for (TypeAssociation ta : tas) {
						if (!rir.hasExpectedArgType(ta.type, 1, bels2)) {
							remove.add(ta);
						}
					}
					tas.removeAll(remove);
					if (tas.size() == 0) {
						log.debug("returning because no rels had matching arg2 type");
						return;
					}
					
					// Both argument belief sets feed into the relation instance, so the category
					// labels become part of its features.
					cand = RelationInstanceRecognizer.createInstance("", args, sent, bels1, bels2);
				} else {
					cand = CategoryInstanceRecognizer.createInstance("", 
							args.get(0), sent, npSet);
				}
				// When no candidate can be built, the record is skipped silently.
				if (cand == null) return;

				// The surviving associations are rejoined with "|", the same separator the input
				// field uses.
				StringBuilder sb = new StringBuilder();
				for (TypeAssociation ta : tas) {
					if (sb.length() > 0) sb.append("|");
					sb.append(ta.toString());
				}

				// The pipe turns the candidate into a token sequence, and the instance name is
				// cast back to the Belief holding the arguments and memo.
				Instance inst = mir.getPipe().instanceFrom(cand);
				Belief b = (Belief) inst.getName();
				// Key layout: types, short feature string, args, memo. The replace removes the
				// space before each "feature(conf" token, joining it to the token before it.
				outKey.set(String.format("%s\t%s\t%s\t%s",
						sb.toString(), 			
						(((TokenSequence) inst.getData()).toStringShort()
						 .replace(" feature(conf", "feature(conf")),
						b.getArgs(), b.getMemo()));
				output(outKey, outVal, context);
				if (context != null) {
					context.getCounter(Counts.EXAMPLES).increment(1);
				}

			} catch (Exception e) {
				// Any other per-record error aborts the task, with the raw input line attached to
				// the message.
				throw new RuntimeException("Error extracting features from: \n" + 
						value.toString(), e);
			}
		}
	}

	/**
	 * Returning -1 makes run() report failure for a wrong argument count.
	 */
	static int printUsage() {
		System.out.println("FeatureExtractor <propertiesFile>");
		ToolRunner.printGenericCommandUsage(System.out);
		return -1;
	}

	public int run(String[] args) throws Exception {

		if (args.length != 1) {
			return printUsage();
		}
		String propsFile = args[0];
		
		// load props
		Properties p = 
			PropertiesLoader.loadProps(propsFile);

		// set paths
		String prefix = p.get("training.prefix");
		String localNellDir = p.get("training.localBaseDir")+"/"+p.get("training.nellDir");
		String hdfsNellDir = p.get("training.hdfsBaseDir")+"/"+p.get("training.nellDir");

		// create job
		Job job = new Job(getConf());
		FileSystem dfs = FileSystem.get(job.getConfiguration());
		// The local-mode flag decides whether the zip is copied to HDFS and registered in the
		// distributed cache.
		boolean localMode = job.getConfiguration().get("mapred.job.tracker").
		equals("local");

		// check if the local nell dir exists
		File f = new File(localNellDir);
		// A missing local nell dir ends the process directly instead of returning an exit code.
		if (!f.exists()) {
			System.err.println("nellDir does not exist: "+localNellDir);
			System.exit(1);
		}


		Experiments.Phase ctxPhase = Experiments.Phase.FACTZOR_FIL;
		String ctxDesc = ExperimentDescriptions.getDesc(ctxPhase, p);

		Experiments.Phase menPhase = Experiments.Phase.FACTZOR_MEN;
		String menDesc = ExperimentDescriptions.getDesc(menPhase, p);
		
		Experiments.Phase thisPhase = Experiments.Phase.FEATS;
		String thisDesc = ExperimentDescriptions.getDesc(thisPhase, p);


		// Unless vanilla distant supervision is on, the FACTZOR_FIL contexts directory is
		// concatenated into one prefix-contexts.txt on HDFS and copied into the local nell dir.
		if (!p.getPropertyBooleanValue("training.vanilla-distant-supervision")) {
			// copy the contexts directory to a single local text file
			Path ctxDir = new Path(hdfsNellDir + "/" + prefix+"-contexts/" + ctxDesc);
			Path contextsFile = new Path(hdfsNellDir + "/" + prefix+"-contexts.txt");
			Experiments.catStar(dfs, ctxDir, contextsFile);
			String localContextsDir = localNellDir + "/" + prefix+"-contexts";
			dfs.copyToLocalFile(contextsFile, new Path(localContextsDir+".txt"));
		}

		// if relation prediction:
		// zip up the catDir containing the models from category prediction
		if (prefix.equals("rel")) {
			// The category config path is resolved relative to the directory holding this
			// properties file.
			f = new File(propsFile).getAbsoluteFile();
			String dir = f.getParent();
			Properties catConfig = PropertiesLoader.loadProps(
					dir+"/"+p.get("micro-reader.catConfig"));
			Evaluator.prepareLocalNellDirZip(catConfig, localNellDir, hdfsNellDir, "cat", dfs);
		}

		// save properties in working dir, will be used in map-side setup
		PropertiesLoader.saveProps(p, localNellDir+"/conf.properties");

		// make a zip file to take to HDFS
		String[] sourceFiles = (p.get("training.feature-extractor.requiredFiles")+
				",conf.properties,"+
				p.get("inference.cat.labelsFile") + 
				(prefix.equals("rel") ? 
				 ","+p.get("inference."+"rel"+".labelsFile") : "")
				).split(",");
		// Test mode inserts "test.", so base ".../nell" gives ".../nell.test.zip". The local zip
		// name follows the same rule.
		String zipFile = hdfsNellDir + "." + 
			(p.getPropertyBooleanValue("training.testMode")? "test." : "") + 
			"zip";
		String localZipFile = localNellDir + "." + 
			(p.getPropertyBooleanValue("training.testMode")? "test." : "") + 
			"zip";
		// The zip holds the required files, conf.properties and the cat labels file, plus the rel
		// labels file for relations, which setup1 reads for prefix "rel".
		FileUtility.createZipFile(localNellDir, sourceFiles, localZipFile);

		// if running on cluster, copy zip to HDFS and set up the distributed cache
		if (!localMode) {
			// The local zip is kept (delSrc false), and any existing HDFS copy is overwritten.
			dfs.copyFromLocalFile(false, true, new Path(localZipFile), new Path(zipFile));
			// set up the distributed cache
			DistributedCache.addCacheArchive(
					new Path(zipFile).toUri(), job.getConfiguration());
			DistributedCache.addFileToClassPath(new Path(hdfsNellDir + "/../../lib/mallet.jar"), 
					job.getConfiguration());
			 DistributedCache.addFileToClassPath(new Path(hdfsNellDir + "/../../lib/trove-2.0.4.jar"),
			 		job.getConfiguration());
			// Relation jobs get more memory and a 1200000 ms (20 minute) task timeout, since each
			// record runs the category models twice.
			if (prefix.equals("rel")) {
				job.getConfiguration().set("mapred.child.java.opts", "-Xmx3300M");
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
		// With zero reduce tasks, map output is written straight to the output directory.
		job.setNumReduceTasks(0);
		job.setMapOutputValueClass(Text.class);
		job.setMapOutputKeyClass(Text.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		job.setJarByClass(FeatureExtractor.class);
		job.setInputFormatClass(TextInputFormat.class);
		job.setJobName("FeatureExtractor" + ":" +
				prefix+ ":" +
				thisDesc);
		
		String exDesc = p.get("training.models.useExDesc");
		// training.models.useExDesc, when set, overrides the FACTZOR_MEN description in the input
		// path under prefix-mentions.
		String input = hdfsNellDir + "/" + prefix+"-mentions/" + 
			(exDesc != null ? exDesc : menDesc);
		FileInputFormat.setInputPaths(job, input);
		Path outputDir = new Path(hdfsNellDir + "/" + prefix+"-examples/" + 
				thisDesc);
		// The output dir is deleted recursively first, so a rerun does not fail on existing
		// output.
		dfs.delete(outputDir, true);
    FileOutputFormat.setOutputPath(job, outputDir);
    
    boolean success = job.waitForCompletion(true);
    if (success) {
    	return 0;
    } else {
    	return 1;
    }
	}
	
  public static void main(String[] args) throws Exception {

  	// "test-map" runs the mapper through VisibleMap.main without a Hadoop job, so the null-context
  	// branches apply.
  	if (args.length > 0 && args[0].equals("test-map")) {
  		MapClass m = new MapClass();
  		VisibleMap.main(args, m);
  		return;
  	}

  	int res = ToolRunner.run(new Configuration(), new FeatureExtractor(), args);
    System.exit(res);
  }
}
