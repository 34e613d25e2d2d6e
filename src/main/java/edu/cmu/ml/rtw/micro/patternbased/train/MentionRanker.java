/*
 * Runs a Hadoop job that samples tab-separated mention lines and keys them by predicate and score,
 * so the reducer can emit a capped or sampled list per predicate into a ".ranked" directory. The
 * training.mention-ranker.index property selects one of three scores. It can be a numbered column,
 * the product field3 × ln(field5) × ln(field6), or, with "models", a category or relation
 * recognizer applied to the parsed sentence for every label. The mapper and the reducer find the
 * working directory the same way: they unzip it in local mode and otherwise take the first cache
 * archive.
 */
package edu.cmu.ml.rtw.micro.patternbased.train;

import cc.mallet.types.Instance;

import edu.cmu.ml.rtw.micro.core.Belief;
import edu.cmu.ml.rtw.micro.core.Sentence;
import edu.cmu.ml.rtw.micro.core.Span;
import edu.cmu.ml.rtw.micro.patternbased.predict.CategoryInstanceRecognizer;
import edu.cmu.ml.rtw.micro.patternbased.predict.InstanceRecognizer;
import edu.cmu.ml.rtw.micro.patternbased.predict.RelationInstanceRecognizer;
import edu.cmu.ml.rtw.util.Properties;
import edu.cmu.ml.rtw.util.files.FileUtility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.filecache.DistributedCache;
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
 * Ranks mentions by score, per predicate.
 */
public class MentionRanker extends Configured implements Tool {
    protected static final String tabStr = "\t";

    static class MapClass extends Mapper<LongWritable, Text, Text, Text> {
	String prefix = "cat";
	double samplePerc;
	Text outKey = new Text("");
	Text outVal = new Text("");
	List<String> labels;
	CategoryInstanceRecognizer cir;
	RelationInstanceRecognizer rir;
	/**
	 * Refers to cir or rir, whichever setup built; it is used only in "models" mode.
	 */
	InstanceRecognizer mir;
	/**
	 * Stays -1 unless the property is a number; -1 together with usePLogFLogD false means "models"
	 * mode.
	 */
	int index = -1;
	boolean usePLogFLogD = false;
	
	public void setup(Mapper.Context context) throws IOException, InterruptedException {
	    String workingDir = "nell-current";

	    if(context != null) {
		Configuration conf = context.getConfiguration();
		if(conf.get("mapred.job.tracker").equals("local")) {
		    // In local mode the zip named by microNell.workingDirZip is unpacked, and its name
		    // without ".zip" is used as the directory.
		    workingDir = conf.get("microNell.workingDirZip").replaceAll(".zip$", "");
		    FileUtility.unZip(workingDir + ".zip");
		} else {
		    Path [] localFiles = DistributedCache.getLocalCacheArchives(conf);
		    workingDir = localFiles[0].toString();
		}
	    }

	    Properties p = Properties.loadProperties(workingDir + "/conf.properties");
	    prefix = p.get("training.prefix");
	    String idxStr = p.get("training.mention-ranker.index");
	    // Any value other than "pLogFLogD" or "models" must parse as an int, or setup throws
	    // NumberFormatException.
	    usePLogFLogD = (idxStr.equals("pLogFLogD"));
	    if(!idxStr.equals("models") && !usePLogFLogD) 
		index = Integer.parseInt(idxStr);
	    samplePerc = Double.parseDouble(p.get("training.mention-ranker.samplePerc"));
	    labels = FileUtility.readFileIntoList(workingDir + "/" + prefix + "-labels.txt");
	
	    // Column modes need no models, so setup returns before any recognizer is built.
	    if(usePLogFLogD || index > -1) return;

	    try {
		if(prefix.equals("cat")) {
		    cir = new CategoryInstanceRecognizer(p);
		    cir.init(workingDir);
		    cir.loadModels(p);
		    mir = cir;
		}
		// Only the "cat" and "rel" prefixes build a recognizer; with any other prefix mir stays
		// null.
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
	
	public void map(LongWritable key, Text value, Mapper.Context context) throws IOException, InterruptedException {
	    String vStr = value.toString();
	    String [] parts = vStr.split("\\t");

	    String pred = parts[0];
	    if(!labels.contains(pred)) return;
	    // Keeps each labelled line with probability samplePerc; for example, 0.1 keeps about one
	    // in ten.
	    if(Math.random() > samplePerc) return;
	    if(index > -1 || usePLogFLogD) {
		// This product is computed in both column modes, so fields 3, 5 and 6 must parse as
		// numbers even when index selects another column.
		double pLogFLogD = Double.parseDouble(parts[3]) *
		    Math.log(Double.parseDouble(parts[5])) *
		    Math.log(Double.parseDouble(parts[6]));
		double score = usePLogFLogD ? pLogFLogD : Double.parseDouble(parts[index]);
		// The fixed width and four decimals zero-pad the score, so 3.4512 becomes "003.4512".
		// Non-negative scores under 1000 therefore line up character by character after the '#'.
		outKey.set(String.format("%s#%08.4f", pred, score));
		int sepInd = vStr.indexOf("\t");
		// The value is the line without its leading predicate field.
		outVal.set(vStr.substring(sepInd+1));
		context.write(outKey, outVal);
		return;
	    }

	    // Field 7 holds the serialized sentence. A line that fails to parse is counted as a bad
	    // sentence and skipped, and the task carries on.
	    String str = new String(parts[7].trim());
	    Sentence sent;
	    try {
		sent = Sentence.fromString(str);
	    } catch (Exception e) {
		System.err.println("Error reading in sentence: " + str + "\n" + e.getMessage());
		context.getCounter(Factzor.Counts.BAD_SENTS).increment(1);
		return;
	    }

	    Collection<Span> npSet = InstanceRecognizer.getNellNps(sent);

	    try {
		Instance inst;
		List<Span> args = new ArrayList<Span>(1);
		// Field 1 lists argument spans separated by " || ", and the whole line is dropped if any
		// span fails to parse. Category mode uses only the first span.
		for(String spanStr : parts[1].trim().split(" \\|\\| ")) {
		    Span np = Span.fromString(spanStr.trim());
		    if(np == null)
			return;
		    args.add(np);
		}
		if(prefix.equals("cat"))
		    inst = CategoryInstanceRecognizer.createInstance(pred, args.get(0), sent, npSet);
		else {
		    inst = rir.createInstance(pred, args, sent, npSet);
		    // Relation instances whose belief predicate ends in "-neg" are not ranked.
		    if(((Belief) inst.getName()).getPredicate().endsWith("-neg"))
			return;
		}
	
		// Each mention is scored against every label, not just its own predicate. It yields one
		// record per label, keyed by that label, and the source predicate goes into the value.
		for(String label : labels) {
		    Belief targetBel = mir.applyModelToInput(label, 
			mir.getPipe().instanceFrom(inst));
		    double score = targetBel.getScore();
		    
		    // Adding 100 before formatting turns a score of -0.5 into "099.5000", so scores above
		    // -100 carry no minus sign in the key.
		    outKey.set(String.format("%s#%08.4f", label, score+100));
		    outVal.set(String.format("(%12s)   %s", pred, targetBel.contextString()));
		    context.write(outKey, outVal);
		}
	    } catch (Exception e) {
		// Any failure while building or scoring the instance stops the task, with the raw line in
		// the message.
		throw new RuntimeException("Error validating: \n" + value.toString());
	    }
	}
    }
	
    static class ReduceClass extends Reducer<Text, Text, Text, Text> {
	Text outKey = new Text("");
	Text outVal = new Text("");
	/**
	 * Read in setup: above 1 it caps how many values are kept; at or below 1 it is a keep
	 * probability.
	 */
	double k = -1;

	public void setup(Reducer.Context context) throws IOException, InterruptedException {
	    String workingDir = "nell-current";

	    if(context != null) {
		Configuration conf = context.getConfiguration();
		if(conf.get("mapred.job.tracker").equals("local")) {
		    workingDir = conf.get("microNell.workingDirZip").replaceAll(".zip$", "");
		    FileUtility.unZip(workingDir + ".zip");
		} else {
		    Path [] localFiles = DistributedCache.getLocalCacheArchives(conf);
		    workingDir = localFiles[0].toString();
		}
	    }

	    Properties p = Properties.loadProperties(workingDir + "/conf.properties");
	    k = Double.parseDouble(p.get("training.mention-ranker.k"));
	}

	public void reduce(Text key, Iterable<Text> values, Reducer.Context context) throws IOException,
	    InterruptedException {
	    String keyStr = key.toString();
	    int sepInd = keyStr.indexOf("#");
	    // The score after '#' is dropped, so the output key holds only the predicate.
	    String pred = keyStr.substring(0, sepInd);
	    
	    // cnt counts the values seen in this call. k = 3 keeps the first three; k = 2.5 also keeps
	    // three, because the test is cnt >= k. k = 0.2 keeps about a fifth, and short-circuiting
	    // then leaves cnt untouched.
	    int cnt = 0;
	    for(Text v: values) {
		// k above 1 caps the number of values kept; otherwise it is a sampling rate
		if((k > 1 && cnt++ >= k) || Math.random() > k) {
		    continue;
		}
		outKey.set(pred);
		context.write(outKey, v);
	    }
	}
    }

    static int printUsage() {
	System.out.println(MentionRanker.class.getName() + " <propertiesFile>");
	ToolRunner.printGenericCommandUsage(System.out);
	return -1;
    }

    public int run(String[] args) throws Exception {
	// Exactly one argument is accepted, and the -1 from printUsage becomes the exit status.
	if (args.length != 1) {
	    return printUsage();
	}

	String propsFile = args[0];
	Properties props = Properties.loadProperties(propsFile);
	String workingDir = props.get("training.hdfsNellDir");
	String prefix = props.get("training.prefix");

	Job job = new Job(getConf());
	job.setJobName(getClass().getName());
	job.setMapperClass(MapClass.class);
	job.setReducerClass(ReduceClass.class);

	// Hadoop uses these ContextFilter classes to route each "predicate#score" key to a reducer, to
	// decide which keys share a reduce call and to order them.
	job.setPartitionerClass(ContextFilter.PartitionerClass.class);
        job.setGroupingComparatorClass(ContextFilter.GroupingComparatorClass.class);
        job.setSortComparatorClass(ContextFilter.SortComparatorClass.class);

	job.setMapOutputValueClass(Text.class);
	job.setMapOutputKeyClass(Text.class);
	job.setOutputKeyClass(Text.class);
	job.setOutputValueClass(Text.class);

	job.setJarByClass(MentionRanker.class);

	job.setInputFormatClass(TextInputFormat.class);
	FileInputFormat.setInputPaths(job, workingDir + "/" + prefix + "-mentions");
	FileOutputFormat.setOutputPath(job, new Path(workingDir + "/" + prefix + "-mentions.ranked"));

	// The mapper and reducer setup methods read this archive as the first cache archive, which is
	// the working directory.
	DistributedCache.addCacheArchive(new Path(workingDir + ".jar").toUri(), job.getConfiguration());
	DistributedCache.addFileToClassPath(new Path(workingDir +
		    "/../../lib/trove-2.0.4.jar"), job.getConfiguration());
	DistributedCache.addFileToClassPath(new Path(workingDir +
		    "/../../lib/mallet.jar"), job.getConfiguration());

	if(job.waitForCompletion(true))
	    return 0;
	return 1;
    }

    public static void main(String[] args) throws Exception {
	int res = ToolRunner.run(new Configuration(), new MentionRanker(), args);
	System.exit(res);
    }
}
