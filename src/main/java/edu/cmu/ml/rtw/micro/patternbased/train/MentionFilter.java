/*
 * Runs a map-only Hadoop job that reads tab-separated mention lines from the prefix's mentions
 * directory and copies a random subset of them, unchanged, into a ".filtered" directory. Each
 * mapper first loads the label set and optional per-predicate thresholds from the working
 * directory shipped as a cache archive. It then drops lines whose predicate is not a label or
 * whose score product falls below that predicate's threshold. Each remaining line is kept with
 * probability equal to its field 3.
 */
package edu.cmu.ml.rtw.micro.patternbased.train;

import edu.cmu.ml.rtw.micro.hadoop.VisibleMap;
import edu.cmu.ml.rtw.micro.util.PropertiesLoader;
import edu.cmu.ml.rtw.util.Properties;
import edu.cmu.ml.rtw.util.files.FileUtility;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.filecache.DistributedCache;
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

/**
 * Filters mentions through a heuristic as to which
 * to throw out.
 *
 */
public class MentionFilter extends Configured implements Tool {
    protected static final String tabStr = "\t";

    /**
     * Incremented once for each line that passes every check in map, so it counts kept lines.
     */
    private static enum Counts { NumFiltered };

    static class MapClass extends VisibleMap<LongWritable, Text, Text, Text> {
	String prefix = "cat";
	Text outKey = new Text("");
	Text outVal = new Text("");
	Set<String> labels;
	Map<String, Double> contextThresholds = new HashMap<String, Double>();
	
	/**
	 * Uses the first local cache archive added in run as the working directory, or "nell-current"
	 * when the context is null. map reads labels directly, so this must run first.
	 */
	public void setup1(Mapper.Context context) throws IOException, InterruptedException {
	    String workingDir = "";
	    if(context == null) {
		workingDir = "nell-current";
	    } else {
		Path [] localFiles = DistributedCache.getLocalCacheArchives(context.getConfiguration());
		workingDir = localFiles[0].toString();
	    }

	    Properties p = PropertiesLoader.loadProps(workingDir + "/conf.properties");
	    prefix = p.get("training.prefix");

	    labels = new HashSet(FileUtility.readFileIntoList(workingDir + "/" + prefix + "-labels.txt"));

	    // The thresholds file is optional; when it is absent the map stays empty and map skips the
	    // threshold test. Each line is a predicate, a tab and a threshold, and a repeated
	    // predicate keeps the last value.
	    File f = new File(workingDir + "/" + prefix + "-context-thresholds.txt");
	    if(f.exists()) {
		for(String line : FileUtility.readFileIntoList(workingDir + "/" + prefix + "-context-thresholds.txt")) {
		    String [] parts = line.split("\\t");
		    contextThresholds.put(parts[0], Double.parseDouble(parts[1]));
		}
	    }
	}

	public void map(LongWritable key, Text value, Mapper.Context context) throws IOException, InterruptedException {
	    String [] parts = value.toString().split("\\t");
	    String pred = parts[0];
	    if(!labels.contains(pred)) return;
	    double spec = Double.parseDouble(parts[3]);
	    if(contextThresholds.size() > 0) {
		int div = Integer.parseInt(parts[5]);
		int freq = Integer.parseInt(parts[6]);
		// Uses natural logs, so a diversity or frequency of 1 makes the product 0. Example: spec
		// 0.5, div 10 and freq 20 give 0.5 × 2.303 × 2.996 ≈ 3.45, which is dropped under a
		// threshold of 4 and passes one of 3. Predicates with no entry skip the test.
		double divSpec = spec * Math.log(div) * Math.log(freq);
		Double thresh = contextThresholds.get(pred);
		if(thresh != null && divSpec < thresh) return;
	    }

	    // Keeps the line with probability spec: 0.3 keeps about 30% of such lines, and 1 or more
	    // keeps them all.
	    if(Math.random() > spec)  return;

	    context.getCounter(Counts.NumFiltered).increment(1);

	    // The whole input line is the key and the value is empty.
	    outKey.set(value);
	    output(outKey, outVal, context);
	}
    }

    static int printUsage() {
	System.out.println("MentionFilter <propertiesFile>");
	ToolRunner.printGenericCommandUsage(System.out);
	return -1;
    }

    public int run(String[] args) throws Exception {
	if(args.length == 0) {
	    return printUsage();
	}
	String propsFile = args[0];

	Properties props = PropertiesLoader.loadProps(propsFile);
	String workingDir = props.get("training.hdfsNellDir");
	String prefix = props.get("training.prefix");

	Job job = new Job(getConf());
	job.setJobName("MentionFilter");
	job.setMapperClass(MapClass.class);
	job.setNumReduceTasks(0);

	job.setMapOutputValueClass(Text.class);
	job.setMapOutputKeyClass(Text.class);
	job.setOutputKeyClass(Text.class);
	job.setOutputValueClass(Text.class);

	job.setJarByClass(MentionFilter.class);

	job.setInputFormatClass(TextInputFormat.class);
	FileInputFormat.setInputPaths(job, workingDir + "/" + prefix + "-mentions");
	FileOutputFormat.setOutputPath(job, new Path(workingDir + "/" + prefix + "-mentions.filtered"));

	// setup1 reads this archive as the first local cache archive, so it has to stay the first one
	// added.
	DistributedCache.addCacheArchive(new Path(workingDir + ".jar").toUri(), job.getConfiguration());
	DistributedCache.addFileToClassPath(new Path(workingDir +
		    "/../../lib/mallet.jar"), job.getConfiguration());
	DistributedCache.addFileToClassPath(new Path(workingDir +
		    "/../../lib/trove-2.0.4.jar"), job.getConfiguration());

	if(job.waitForCompletion(true))
	    return 0;
	return 1;
    }

    public static void main(String[] args) throws Exception {
	if(args.length > 0 && args[0].equals("test-map")) {
	    MapClass m = new MapClass();
	    m.prefix = args[2];
	    VisibleMap.main(args, m);
	    return;
	}
	int res = ToolRunner.run(new Configuration(), new MentionFilter(), args);
	System.exit(res);
    }
}
