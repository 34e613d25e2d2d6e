/*
 * Evaluates trained category or relation recognizers against labelled test mentions with one
 * Hadoop MapReduce job, and writes F1, precision and recall for each predicate. run copies outputs
 * of earlier phases from HDFS into a local directory, zips it with the saved properties and ships
 * it to the tasks. Each task's setup1 unpacks or locates that archive and reads its settings. The
 * mapper applies the loaded model to each mention and tags every resulting belief, keyed by
 * predicate; the combiner folds most tagged values into counts, and the reducer totals them into
 * scores. main can also run any one stage by itself for testing.
 */
package edu.cmu.ml.rtw.micro.patternbased.train;

import cc.mallet.types.Instance;

import edu.cmu.ml.rtw.micro.core.Belief;
import edu.cmu.ml.rtw.micro.core.Ontology;
import edu.cmu.ml.rtw.micro.core.Sentence;
import edu.cmu.ml.rtw.micro.core.Span;
import edu.cmu.ml.rtw.micro.hadoop.VisibleMap;
import edu.cmu.ml.rtw.micro.hadoop.VisibleReduce;
import edu.cmu.ml.rtw.micro.patternbased.predict.CategoryInstanceRecognizer;
import edu.cmu.ml.rtw.micro.patternbased.predict.InstanceRecognizer;
import edu.cmu.ml.rtw.micro.patternbased.predict.RelationInstanceRecognizer;
import edu.cmu.ml.rtw.micro.util.ExperimentDescriptions;
import edu.cmu.ml.rtw.micro.util.Experiments;
import edu.cmu.ml.rtw.micro.util.PropertiesLoader;
import edu.cmu.ml.rtw.util.Properties;
import edu.cmu.ml.rtw.util.files.FileUtility;

import gnu.trove.TObjectIntHashMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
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
import org.apache.log4j.Logger;

public class Evaluator extends Configured implements Tool {

	protected static final String tabStr = "\t";
	private static final Logger log = Logger.getLogger(Evaluator.class);

	
	static class MapClass 
	        extends VisibleMap<LongWritable, Text, Text, Text> {
		/**
		 * Chooses category ("cat") or relation ("rel") mode; setup1 replaces it with
		 * evaluator.prefix.
		 */
		String prefix = "cat";
		/**
		 * Column of the tab-separated input line that holds the sentence; setup1 sets it to 4.
		 */
		int sentInd;
		/**
		 * Fraction from 0 to 1 of labelled input lines that map keeps; 1.0 keeps every line
		 * because Math.random() never exceeds it.
		 */
		double samplePerc = 1.0;
		/**
		 * Reused for every output record; each is set and then passed to output before the next
		 * reset.
		 */
		Text outKey = new Text("");
		Text outVal = new Text("");

		/**
		 * Predicates under evaluation, one per line of <prefix>-labels.txt; input lines for other
		 * predicates are dropped, and recall errors are reported only for these.
		 */
		List<String> labels;

		CategoryInstanceRecognizer cir;
		RelationInstanceRecognizer rir;
		/**
		 * mir points at whichever recognizer matches prefix; the relation recognizer is built on
		 * the category one, so cir is loaded in both modes.
		 */
		InstanceRecognizer mir;
		
		@Override
		public void setup1(Mapper.Context context) 
				throws IOException, InterruptedException {
			// Default used when there is no context, as when the class is run alone from main.
			String workingDir = "nell-current";
			if(context != null) {	
				Configuration conf = context.getConfiguration();
				// In local mode the zip path comes from the job configuration and is unpacked
				// beside itself; on a cluster, the first cache archive registered by run is used
				// as the working directory.
				if(conf.get("mapred.job.tracker").equals("local")) {
					workingDir = conf.get("microNell.workingDirZip").
							replaceAll(".zip$", "");
					FileUtility.unZip(workingDir + ".zip");
				} else {
					Path[] localFiles = DistributedCache.getLocalCacheArchives(conf);
					workingDir = localFiles[0].toString();
				} 
			}
						
			Properties p = PropertiesLoader.loadProps(
					workingDir + "/conf.properties");
			
			prefix = p.get("evaluator.prefix");
			samplePerc = Double.parseDouble(p.get("evaluator.samplePerc"));
			sentInd = 4;
			labels = FileUtility.readFileIntoList(
					workingDir + "/" + prefix + "-labels.txt");

			// Any model-loading failure is rethrown unchecked, so the task fails instead of
			// running without a model.
			try {
				cir = new CategoryInstanceRecognizer(p);
				cir.init(workingDir);
				cir.loadModels(p);
				if(prefix.equals("cat")) { mir = cir; }
				
				if(prefix.equals("rel")) {
					rir = new RelationInstanceRecognizer(p, cir);
					rir.init(workingDir);
					rir.loadModels(p);
					mir = rir;
				}
			} catch(Exception e) {
				throw new RuntimeException(e);
			}
		}
		
		@Override
		public void map(LongWritable key, Text value, Mapper.Context context)
				throws IOException, InterruptedException {
			String vStr = value.toString();
			// Expected columns: 0 the gold predicate, 1 the argument span (two spans joined by "
			// || " for relations), 4 the sentence; recall-error records echo the whole line.
			String[] parts = vStr.split("\\t");
			
			String pred = parts[0];
			// With samplePerc 0.2, a line passes only when Math.random() draws at most 0.2, so
			// about one labelled line in five is evaluated.
			if(!labels.contains(pred) || (Math.random() > samplePerc)) {
				return;
			}
			log.debug("input: " + vStr);
			String str = new String(parts[sentInd].trim());
			Sentence sent;
			try {
				// Unparseable sentences are counted under BAD_SENTS and skipped instead of failing
				// the task; the counter is skipped when there is no context.
				sent = Sentence.fromString(str);
			} catch (Exception e1) {
				System.err.println("Error reading in sentence: " + str + "\n" + e1.getMessage());
				if(context != null) {
					context.getCounter(Factzor.Counts.BAD_SENTS).increment(1);
				}
				return;
			}
			
			// Noun-phrase spans of the sentence are passed to instance creation together with the
			// arguments.
			Collection<Span> npSet = InstanceRecognizer.getNellNps(sent);
			String sentStr = sent.toString();
			
			try {
				List<Span> args = new ArrayList<Span>(1);
				if(prefix.equals("cat")) {
					Span np = Span.fromString(parts[1].trim());
					// A category mention whose span does not parse is dropped without output.
					if(np == null) { return; }
					args.add(np);
				} else {
					String[] argStrs = parts[1].trim().split(" \\|\\| ");
					args.add(Span.fromString(argStrs[0]));
					args.add(Span.fromString(argStrs[1]));
				}
				
				Instance inst;				
				if(prefix.equals("cat")) {
					inst = CategoryInstanceRecognizer.createInstance(pred, args.get(0), sent, npSet);
				} else {
					inst = rir.createInstance(pred, args, sent, npSet);
				}
				
				InstanceRecognizer.RecognitionResult res = new InstanceRecognizer.RecognitionResult();
				// When no instance could be built, the default-constructed result is kept and no
				// model is applied.
				if(inst != null) { res = mir.applyModelToInputGetPair(inst); }
				
				String targetBelStr = (res.targetBel == null) ? "null" : res.targetBel.toString();
				
				// Starts with the gold predicate and its super-predicates; each one later matched
				// by a belief is removed, and any left over becomes a recall error.
				Set<String> missedPreds = new HashSet<String>();
				missedPreds.add(pred);
				Set<String> supers = Ontology.getSuperPredLists(prefix).get(pred);
				if(supers != null) { missedPreds.addAll(supers); }

				// Tag each belief: "+n+" correct, "-pn-" mutex error, "~nme" other
				for(Belief bel : res.beliefs) {
					
					String p = bel.getPredicate();
					Set<String> subPreds =
							Ontology.getSubPredLists(prefix).get(p);
					// Exact match: counted correct under the gold predicate.
					if(p.equals(pred)) {
						outKey.set(pred);
						outVal.set("+1+" + bel.toString() + " ::: " + sentStr);				
						output(outKey, outVal, context);
						missedPreds.remove(p);
					} else if(subPreds != null && subPreds.contains(pred)) {
						outKey.set(p);
						outVal.set("+1+" + bel.toString() + " ::: " + sentStr);
						output(outKey, outVal, context);
						missedPreds.remove(p);
					} else if(Ontology.getMutexLists(prefix).get(
							pred).contains(p)) {
						// The belief predicate is mutually exclusive with the gold one: a
						// precision error, keyed by the wrong predicate and carrying the target
						// belief and raw sentence.
						outKey.set(p);
						outVal.set("-p1-" + bel.toString() + "\t" + targetBelStr + "\t" + parts[sentInd]);
						output(outKey, outVal, context);
					} else {
						// Neither related nor exclusive: tagged ~nme under the gold predicate;
						// such values add to no precision or recall count.
						outKey.set(pred);
						outVal.set("~nme1~" + bel.toString() + "\t" + targetBelStr + "\t" + parts[sentInd]);
						output(outKey, outVal, context);
					}
				}
				
				// Recall errors are emitted only for listed predicates, so unlisted
				// super-predicates produce nothing.
				for(String p : missedPreds) {
					if(!labels.contains(p)) { continue; }
					outKey.set(p);
					outVal.set("-r1-" + vStr + "\t" + res.topBel + "\t" + targetBelStr);
					output(outKey, outVal, context);					
				}

			} catch (Exception e) {
				// Any other failure aborts the task and names the input line that caused it.
				throw new RuntimeException("Error validating: \n"
						+ value.toString(), e);
			}
		}		
	}
	
	/**
	 * Combines each key's values between map and reduce. Tags carry counts: +n+ correct, -pn-
	 * precision error, -rn- recall error, and ~nme followed by space-separated count~predicate
	 * pairs ending in " :::". A value with count 1 passes through whole with probability
	 * samplePerc so examples survive; all others are folded into totals, written with the same
	 * tags that ReduceClass parses.
	 */
	static class CombineClass 
            extends VisibleReduce<Text, Text, Text, Text> {
		
		Text outVal = new Text("");
		/**
		 * Same fraction as in the mapper, used here as the chance of keeping an example intact.
		 */
		double samplePerc = 1.0;

		@Override
		public void setup1(Reducer.Context context) throws IOException, InterruptedException {
			// Same working-directory lookup as MapClass.setup1; only samplePerc is read from the
			// properties.
			String workingDir = "nell-current";
			if(context != null) {
				Configuration conf = context.getConfiguration();
				if(conf.get("mapred.job.tracker").equals("local")) {
					workingDir = conf.get("microNell.workingDirZip").replaceAll(".zip$", "");
					FileUtility.unZip(workingDir + ".zip");
				} else {
					Path[] localFiles = DistributedCache.getLocalCacheArchives(conf);
					workingDir = localFiles[0].toString();
				}
			}
			
			Properties p = PropertiesLoader.loadProps(workingDir + "/conf.properties");
			
			samplePerc = Double.parseDouble(p.get("evaluator.samplePerc"));
		}
		
		@Override
		public void reduce(Text key, Iterable<Text> values,
			Reducer.Context context) 
			throws IOException, InterruptedException {
			
			int numCorr = 0;
			int numPErr = 0;
			int numRErr = 0;		
			
			TObjectIntHashMap<String> nmeCnts = new TObjectIntHashMap<String>();
			
			for(Text v : values) {
				String vStr = v.toString();

				if(vStr.charAt(0) == '+') {				
					// The count lies between the first '+' and the next one: "+1+..." gives 1, and
					// an already combined "+12+" gives 12.
					int nc = Integer.parseInt(vStr.substring(1, vStr.indexOf('+', 1)));
					// An example is forwarded unchanged with probability samplePerc and otherwise
					// reduced to its count; counts above 1 are always added.
					if(nc == 1 && (Math.random() <= samplePerc)) { output(key, v, context); } else { numCorr += nc; }
				} else if(vStr.startsWith("-p")) {
					// -p and -r counts end at the first '-' after index 2, so "-p3-" gives 3.
					int npe = Integer.parseInt(vStr.substring(2, vStr.indexOf('-', 2)));
					if(npe == 1 && (Math.random() <= samplePerc)) { output(key, v, context); } else { numPErr += npe; }
				} else if(vStr.startsWith("-r")) {
					int nre = Integer.parseInt(vStr.substring(2, vStr.indexOf('-', 2)));
					if(nre == 1 && (Math.random() <= samplePerc)) { output(key, v, context); } else { numRErr += nre; }
				} else if(vStr.startsWith("~nme")) {
					// Text between "~nme" and " :::" is split on spaces into count~predicate
					// pairs, whose counts are summed per predicate.
					for(String s : vStr.substring(4, vStr.indexOf(" :::")).split(" ")) {
						int sepInd = s.indexOf('~');
						int nnme = Integer.parseInt(s.substring(0, sepInd));
						String pred = s.substring(sepInd+1);
						nmeCnts.adjustOrPutValue(pred, nnme, nnme);
					}
				}
			}
			
            // Totals are always emitted, even when zero, as bare tags with no example text.
            outVal.set('+' + String.valueOf(numCorr) + '+');
            output(key, outVal, context);
            outVal.set("-p" + String.valueOf(numPErr) + '-');
            output(key, outVal, context);
            outVal.set("-r" + String.valueOf(numRErr) + '-');
            output(key, outVal, context);
            
            // The ~nme summary is rebuilt in the input format; the trailing space before ":::"
            // gives the " :::" that the next stage searches for.
            if(nmeCnts.size() > 0) {
            		
            		StringBuilder sb = new StringBuilder();
            		for(Object pr : nmeCnts.keys()) {
            			String p = (String) pr;
            			sb.append(nmeCnts.get(p));
            			sb.append('~');
            			sb.append(p);
            			sb.append(" ");
            		}
            		outVal.set("~nme" + sb.toString() + ":::");
            		output(key, outVal, context);
            }
        }
		
	}
	/**
	 * Final stage: for each evaluated predicate it sums all tagged counts, writes sampled examples
	 * and then one score line. Keys outside the label list are dropped, and that drop includes
	 * mutex errors keyed by predicates that are not evaluated.
	 */
	static class ReduceClass 
    		extends VisibleReduce<Text, Text, Text, Text> {

		Text outVal = new Text("");
		Text outKey = new Text("");

		double samplePerc = 1.0;
		/**
		 * Labels from <prefix>-labels.txt in the working directory; reduce returns at once for any
		 * other key.
		 */
		List<String> evalLabels;
		String prefix;

		@Override
		public void setup1(Reducer.Context context) throws IOException, InterruptedException {
			String workingDir = "nell-current";
			if(context != null) {
				Configuration conf = context.getConfiguration();
				if(conf.get("mapred.job.tracker").equals("local")) {
					workingDir = conf.get("microNell.workingDirZip").replaceAll(".zip$", "");
					FileUtility.unZip(workingDir + ".zip");
				} else {
					Path[] localFiles = DistributedCache.getLocalCacheArchives(conf);
					workingDir = localFiles[0].toString();
				}
			}
		
		Properties p = PropertiesLoader.loadProps(workingDir + "/conf.properties");
		
		prefix = p.get("evaluator.prefix");
		evalLabels = FileUtility.readFileIntoList(workingDir + "/" + prefix + "-labels.txt");

		samplePerc = Double.parseDouble(p.get("evaluator.samplePerc"));
	}
		
	@Override
	public void reduce(Text key, Iterable<Text> values,
		Reducer.Context context) 
		throws IOException, InterruptedException {
		
		if(!evalLabels.contains(key.toString())) { return; }
		
        
		int numCorr = 0;
		int numPErr = 0;
		int numRErr = 0;		
		
		TObjectIntHashMap<String> nmeCnts = new TObjectIntHashMap<String>();
		
		for(Text v : values) {
			String vStr = v.toString();

			if(vStr.charAt(0) == '+') {				
				int ind = vStr.indexOf('+', 1);
				int nc = Integer.parseInt(vStr.substring(1, ind));
				numCorr += nc;
				// Only values with text after the tag are examples: "+5+" has length 3 with ind 2
				// and fails length > 5, while "+1+bel ::: sent" passes. Examples are written with
				// probability samplePerc, and counts are added either way.
				if((vStr.length() > ind+3) && (Math.random() <= samplePerc)) { 
					output(key, v, context);
				}
			} else if(vStr.startsWith("-p")) {
				int ind = vStr.indexOf('-', 2);
				int npe = Integer.parseInt(vStr.substring(2, ind));
				numPErr += npe;
				if((vStr.length() > ind+3) && (Math.random() <= samplePerc)) { 
					output(key, v, context); 
				}
			} else if(vStr.startsWith("-r")) {
				int ind = vStr.indexOf('-', 2);
				int nre = Integer.parseInt(vStr.substring(2, ind));
				numRErr += nre;
				if((vStr.length() > ind+3) && (Math.random() <= samplePerc)) { 
					output(key, v, context);
				}
			} else if(vStr.startsWith("~nme")) {
				for(String s : vStr.substring(4, vStr.indexOf(" :::")).split(" ")) {
					int sepInd = s.indexOf('~');
					int nnme = Integer.parseInt(s.substring(0, sepInd));
					String pred = s.substring(sepInd+1);
					nmeCnts.adjustOrPutValue(pred, nnme, nnme);
				}
			}
		}
		

        // Precision is correct/(correct+precision errors) and recall is correct/(correct+recall
        // errors); each is 0 when its denominator is 0.
        float prec;
        if((numCorr + numPErr) == 0) {
        	prec = 0.0f;
        } else {
        	prec = (float)numCorr / (float)(numCorr + numPErr);
        }
        
        float rec;
        if((numCorr + numRErr) == 0) {
        	rec = 0.0f;
        } else {
        	rec = (float)numCorr / (float)(numCorr + numRErr);
        }
        
        float f1;
        // Harmonic mean: with 6 correct, 2 precision and 4 recall errors, prec is 0.75, rec is 0.6
        // and F1 = 0.9/1.35 = 0.6667.
        if((prec == 0.0f) && (rec == 0.0f)) {
        	f1 = 0.0f;
        } else {
        	f1 = 2.0f*prec*rec / (prec + rec);
        }

        outVal.set(String.format("%.4f\t%.4f\t%.4f\t%d\t%d\t%d", f1, prec, rec, numCorr, numPErr, numRErr));
        // The "@^" prefix sets score lines apart from example lines; run passes the same marker to
        // Experiments.catStar when it builds the results file.
        outKey.set("@^" + key);
        output(outKey, outVal, context);
        
        // Counts for other predicates are written under the plain key in the same ~nme format.
        if(nmeCnts.size() > 0) {
        		
        		StringBuilder sb = new StringBuilder();
        		for(Object pr : nmeCnts.keys()) {
        			String p = (String) pr;
        			sb.append(nmeCnts.get(p));
        			sb.append('~');
        			sb.append(p);
        			sb.append(" ");
        		}
        		outVal.set("~nme" + sb.toString() + ":::");
        		output(key, outVal, context);
        }
	}
}
		
	
    /**
     * Prints the single expected argument and Hadoop's generic options, then returns -1 for run to
     * use as its exit code.
     */
    static int printUsage() {
        System.out.println(Evaluator.class.getName() + " <propertiesFile>");
            
        ToolRunner.printGenericCommandUsage(System.out);
        return -1;
    }
	
    
    /**
     * Loads the properties file named by the only argument, stages and ships the working files,
     * configures and runs the job, then merges the score output into a results file. Returns 0 on
     * success, 1 if the job fails and -1 on a wrong argument count.
     */
    @Override
    public int run(String[] args) throws Exception {
        if (args.length != 1) { return printUsage(); }
        
        String propsFile = args[0];
        Properties p = PropertiesLoader.loadProps(propsFile);
        
        String prefix = p.get("training.prefix");
        String localNellDir = p.get("training.localBaseDir") + "/" + p.get("training.nellDir");
        String hdfsNellDir = p.get("training.hdfsBaseDir") + "/" + p.get("training.nellDir");

        String testDir = p.get("evaluator.hdfsTestMentionsDir");
                
        Job job = new Job(getConf());
        FileSystem dfs = FileSystem.get(job.getConfiguration());
        
        // A tracker value of "local" means the tasks run in this JVM, so the cache archive and
        // cluster limits below are skipped.
        boolean localMode = job.getConfiguration().get("mapred.job.tracker").equals("local");
        
        // The number of labels bounds the number of reduce tasks.
        List<String> labels = FileUtility.readFileIntoList(localNellDir + "/" + prefix + "-labels.txt");
        
        Experiments.Phase evalPhase = Experiments.Phase.EVAL;
        String evalDesc = ExperimentDescriptions.getDesc(evalPhase, p);

        // Feature, context, threshold and model files must be in localNellDir, and the properties
        // saved as conf.properties, before zipping, because every task's setup1 reads
        // conf.properties from the shipped archive.
        prepareLocalNellDirZip(p, localNellDir, hdfsNellDir, prefix, dfs);
        PropertiesLoader.saveProps(p, localNellDir + "/conf.properties");
        
        // The zip entries are evaluator.requiredFiles, conf.properties and the category labels
        // file, plus the relation labels file in rel mode, split on commas.
        String[] sourceFiles = (p.get("evaluator.requiredFiles")
                + ",conf.properties," 
                + p.get("inference.cat.labelsFile") 
                + (prefix.equals("rel") ? ("," + p.get("inference.rel.labelsFile")) : "")).split(",");
        
        
        // testMode inserts "test." before "zip" in both paths, so test archives and normal
        // archives use separate names.
        String zipFile = hdfsNellDir + "." + (p.getPropertyBooleanValue("training.testMode") ? "test." : "") + "zip";
        String localZipFile = localNellDir + "." + (p.getPropertyBooleanValue("training.testMode") ? "test." : "") + "zip";
        FileUtility.createZipFile(localNellDir, sourceFiles, localZipFile);
        
        // Keeps the local zip and overwrites any existing HDFS copy.
        dfs.copyFromLocalFile(false, true, new Path(localZipFile), new Path(zipFile));
        
        if(!localMode) {
	        // Tasks find this archive as the first entry of getLocalCacheArchives in setup1; the
	        // trove and mallet jars are added to the task classpath.
	        DistributedCache.addCacheArchive(new Path(zipFile).toUri(), job.getConfiguration());
	        DistributedCache.addFileToClassPath(new Path(hdfsNellDir + "/../../lib/trove-2.0.4.jar"), job.getConfiguration());
	        DistributedCache.addFileToClassPath(new Path(hdfsNellDir + "/../../lib/mallet.jar")    , job.getConfiguration());

	        // Cluster task limits: 3300 MB heap, 4000 MB for each map and reduce task, a 1200000
	        // ms (20 minute) timeout, and up to 8 attempts and tracker failures.
	        job.getConfiguration().set("mapred.child.java.opts", "-Xmx3300M");
	        job.getConfiguration().set("mapred.task.timeout", "1200000");
	        job.getConfiguration().set("mapred.job.map.memory.mb" , "4000");
	        job.getConfiguration().set("mapred.job.reduce.memory.mb" , "4000");
	        job.getConfiguration().set("mapred.map.max.attempts" , "8");
	        job.getConfiguration().set("mapred.max.tracker.failures" , "8");
        }
        
        job.setJobName(this.getClass().getName() + ":" + prefix +  ":" + evalDesc);
        job.setMapperClass(MapClass.class);        
        job.setReducerClass(ReduceClass.class);
        // At most 100 reducers, and fewer when there are fewer labels.
        job.setNumReduceTasks(Math.min(100, labels.size()));
        job.setCombinerClass(CombineClass.class);
        
        job.setMapOutputValueClass(Text.class);
        job.setMapOutputKeyClass(Text.class);
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(Text.class);

        job.setJarByClass(Evaluator.class);

        job.setInputFormatClass(TextInputFormat.class);     
        job.getConfiguration().set("mapred.compress.map.output", "true");
        FileInputFormat.setInputPaths(job, testDir);

        // Output goes under <prefix>-evaluation/<evalDesc>; the merged results file sits beside it
        // with ".results.txt" appended.
        String outputDirStr = hdfsNellDir + "/" + prefix + "-evaluation/" + evalDesc;
        Path outputDir = new Path(outputDirStr);
        
        
        String resultsFileStr = outputDir.toString() + ".results.txt";
        Path resultsFile = new Path(resultsFileStr);
        
        // With savePreviousSample, an existing output directory and its results file are renamed
        // to the first free suffix: if _1 and _2 exist, both get _3. Otherwise any old output is
        // deleted so the job can write a fresh one.
        if(p.getPropertyBooleanValue("evaluator.savePreviousSample") && dfs.exists(outputDir)) {
        	
        		int i;
        		for(i = 1 ; dfs.exists(new Path(outputDirStr + "_" + i)) ; ++i) { }
        		outputDirStr = outputDirStr + "_" + i;
        		 
        		dfs.rename(outputDir, new Path(outputDirStr));
        		dfs.rename(resultsFile, new Path(resultsFileStr + "_" + i));
        		

        } else {
            dfs.delete(outputDir, true);
        }
        FileOutputFormat.setOutputPath(job, outputDir);

        if(!job.waitForCompletion(true)) {
            return 1;
        }

        // Merges the reducer output into resultsFile and passes the "@^" marker that the reducer
        // puts on score keys.
        Experiments.catStar(dfs, outputDir, resultsFile, null, "@^", false);
        return 0;
    }

   
    /**
     * Gathers earlier phases' HDFS outputs into single files and copies them into localNellDir:
     * screened features, contexts unless vanilla distant supervision is set, thresholds when
     * inference.<prefix>.useThresholds is set, and the models of iteration evaluator.modelsIter.
     * Each phase directory is named by the experiment description computed from these same
     * properties.
     */
    public static void prepareLocalNellDirZip(Properties p, String localNellDir, String hdfsNellDir, String prefix, FileSystem dfs) throws Exception {
    		
        Experiments.Phase ctxPhase = Experiments.Phase.FACTZOR_FIL;
        String ctxDesc = ExperimentDescriptions.getDesc(ctxPhase, p);

        Experiments.Phase screenPhase = Experiments.Phase.SCREEN;
        String screenDesc = ExperimentDescriptions.getDesc(screenPhase, p);
        Experiments.Phase modelsPhase = Experiments.Phase.MODELS;
        String modelsDesc = ExperimentDescriptions.getDesc(modelsPhase, p);
        Experiments.Phase tunePhase = Experiments.Phase.TUNE;
        String tuneDesc = ExperimentDescriptions.getDesc(tunePhase, p);

        Path featsFile = new Path(hdfsNellDir + "/" + prefix + "-screened-feats.txt");
        Path prevOutputDir = new Path(hdfsNellDir + "/" + prefix + "-screened-feats/" + screenDesc);
        // Experiments.catStar joins a phase's output directory into one HDFS file, which is then
        // copied down.
        Experiments.catStar(dfs, prevOutputDir, featsFile);

        String localFeatsFile = localNellDir + "/" + prefix + "-screened-feats.txt";
        dfs.copyToLocalFile(featsFile, new Path(localFeatsFile));

        if(!p.getPropertyBooleanValue("training.vanilla-distant-supervision")) {
	        Path ctxDir = new Path(hdfsNellDir + "/" + prefix + "-contexts/" + ctxDesc);
	        Path contextsFile = new Path(hdfsNellDir + "/" + prefix + "-contexts.txt");
	        Experiments.catStar(dfs, ctxDir, contextsFile);
	        
	        String localContextsDir = localNellDir + "/" + prefix + "-contexts";
	        dfs.copyToLocalFile(contextsFile, new Path(localContextsDir + ".txt"));
        }

        if(p.getPropertyBooleanValue("inference." + prefix + ".useThresholds")) {
            Path threshFile = new Path(hdfsNellDir + "/" + prefix + "-thresholds.txt");
            Path threshOutputDir = new Path(hdfsNellDir + "/" + prefix + "-thresholds/" + tuneDesc);
            Experiments.catStar(dfs, threshOutputDir, threshFile);
                    
            String localThreshFile = localNellDir + "/" + prefix + "-thresholds.txt";
            dfs.copyToLocalFile(threshFile, new Path(localThreshFile));
        }

        String hdfsModelsDir = hdfsNellDir + "/" + prefix + "-models/" + modelsDesc;
        String modelsIter = p.get("evaluator.modelsIter");
        Path prevIterModels = new Path(hdfsModelsDir + "/" + modelsIter);
        // Models pass through a shared tmp.txt under <prefix>-models and arrive locally as
        // <prefix>-models.txt.
        Path tmpFile = new Path(hdfsNellDir + "/" + prefix + "-models/tmp.txt");
        Experiments.catStar(dfs, prevIterModels, tmpFile);
        
        Path localModelsFile = new Path(localNellDir + "/" + prefix + "-models.txt");
        dfs.copyToLocalFile(tmpFile, localModelsFile);
    }

	
    
	public static void main(String[] args) throws Exception {
		
		// "test-map", "test-combine" and "test-reduce" run one stage alone through VisibleMap.main
		// or VisibleReduce.main with the full argument array; any other arguments run the whole
		// job through ToolRunner, whose result becomes the exit code.
		if(args.length > 0 && args[0].equals("test-map")) {
			
			VisibleMap<LongWritable, Text, Text, Text> m = new MapClass();
			VisibleMap.main(args, m);
			return;
			
		} else if(args.length > 0 && args[0].equals("test-combine")) {

			VisibleReduce<Text, Text, Text, Text> r = new CombineClass();
			VisibleReduce.main(args, r);
			return;

		} else if(args.length > 0 && args[0].equals("test-reduce")) {
			
			VisibleReduce<Text, Text, Text, Text> r = new ReduceClass();
			VisibleReduce.main(args, r);
			return;
		}
		
		int res = ToolRunner.run(new Configuration(), new Evaluator(), args);
		System.exit(res);
	}

}
