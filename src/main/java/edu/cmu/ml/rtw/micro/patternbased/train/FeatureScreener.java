/*
 * Runs a Hadoop job that keeps, for each feature, one label it is strongly tied to, judged by a
 * t-style score against each label's base rate. run() first merges per-label example counts into
 * one file, packs it with conf.properties and other required files into a zip for the tasks, then
 * starts the job. The mapper emits a 'label:1' value per feature and kept type association, and
 * the combiner merges these into 'label:count' lists. The reducer's setup loads the counts file
 * into per-label totals and means; it then scores each label and writes at most one line per
 * feature.
 */
package edu.cmu.ml.rtw.micro.patternbased.train;

import edu.cmu.ml.rtw.micro.hadoop.VisibleMap;
import edu.cmu.ml.rtw.micro.hadoop.VisibleReduce;
import edu.cmu.ml.rtw.micro.util.ExperimentDescriptions;
import edu.cmu.ml.rtw.micro.util.Experiments;
import edu.cmu.ml.rtw.micro.util.PropertiesLoader;
import edu.cmu.ml.rtw.micro.util.TypedLexicon;
import edu.cmu.ml.rtw.micro.util.TypedLexicon.TypeAssociation;
import edu.cmu.ml.rtw.util.Properties;
import edu.cmu.ml.rtw.util.files.FileUtility;

import gnu.trove.TObjectDoubleHashMap;
import gnu.trove.TObjectIntHashMap;
import gnu.trove.TObjectLongHashMap;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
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

/***
Features are screened before being ever sent to the training machines.
 */
public class FeatureScreener  extends Configured implements Tool {
    
    protected static final String tabStr = "\t";
    
    static class MapClass extends VisibleMap<LongWritable, Text, Text, Text> {
  
        /**
         * Reused output holders; each is reset before every emit.
         */
        Text outKey = new Text("");
        Text outVal = new Text("");
        String prefix;
        
        /**
         * Loaded whenever the contexts file exists in the working directory, but consulted only
         * when filterWithContexts is true.
         */
        TypedLexicon pattLexicon;
        
        /**
         * Stays false unless training.models.filterWithContexts is present in the properties.
         */
        boolean filterWithContexts;
        
        /**
         * Finds the working directory in one of three ways. With no context, as under the test
         * harness, it is 'nell-current'. In local mode it is the configured zip path minus its
         * trailing .zip, after that zip is unpacked. Otherwise it is the first archive in the
         * distributed cache, which run() adds.
         */
        public void setup1(Mapper.Context context) throws IOException, InterruptedException {
            String workingDir = "nell-current";
            if (context != null) {
                Configuration conf = context.getConfiguration();
                if (conf.get("mapred.job.tracker").equals("local")) {
                    workingDir = conf.get("microNell.workingDirZip").replaceAll(".zip$", "");
                    FileUtility.unZip(workingDir + ".zip");
                }
                else {
                    Path[] localFiles = DistributedCache.getLocalCacheArchives(conf);
                    workingDir = localFiles[0].toString();
                }
            }
            
            Properties p = PropertiesLoader.loadProps(workingDir + "/conf.properties");
            
            prefix = p.get("training.prefix");
            
            String s = p.get("training.models.filterWithContexts");
            if (s != null) filterWithContexts = p.getPropertyBooleanValue("training.models.filterWithContexts");
            File f = new File(workingDir + "/" + prefix + "-contexts.txt");
            if (f.exists()) pattLexicon = TypedLexicon.loadFromFile(f.getAbsolutePath());
        }
        
        @Override
        public void map(LongWritable key, Text value, Mapper.Context context) throws IOException,
            InterruptedException 
        {
            // Column 0 holds '|'-separated type associations and column 1 space-separated
            // features; other columns are not read here.
            String[] parts = value.toString().split("\\t");
            
            Set<TypeAssociation> tas = new HashSet<TypeAssociation>();
            String[] typeStrs = parts[0].split("\\|");
            for (String typeStr : typeStrs) {
                TypeAssociation ta = TypeAssociation.fromString(typeStr);
                
                // With filtering on, an association is kept only if its source is in the lexicon
                // and the lexicon links that source to the association's type.
                if (!filterWithContexts || 
                        (pattLexicon.get(ta.source) != null && pattLexicon.associatedWithType(ta.source, ta.type))) {
                    tas.add(ta);
                }
            }
            // A line with no surviving association emits nothing.
            if (tas.size() == 0) return;
            
            String[] feats = parts[1].split(" ");
            // Every feature is emitted once per kept association, so two associations of the same
            // type add 2 to that label for the feature.
            for (TypeAssociation ta : tas) {
                String label = ta.type;
                
                for (String feat : feats) {
                    // A token such as 'xfeature(conf)=0.7' is cut to 'x'; a token with the marker
                    // at position 0, or without it, is emitted whole.
                    int ind = feat.indexOf("feature(conf)=");
                    if (ind > 0) outKey.set(feat.substring(0, ind));
                    else outKey.set(feat);
                    // 'label:count' is the shape that both the combiner and the reducer parse.
                    outVal.set(label + ":1");
                    output(outKey, outVal, context);
                }
            }
        }
    }
    
    /***
    Aggregates counts of <label, featCnt> pairs
    */
    public static class CombineClass extends VisibleReduce<Text, Text, Text, Text> {
        
        Text outputVal = new Text();
        
        /**
         * Values may be raw 'label:1' entries or earlier combined lists like 'a:3 b:2'. Each
         * space-separated entry is split at its last colon, so a label may itself contain colons,
         * and counts are summed per label. For values 'a:1' and 'a:1 b:4' the output is 'a:2 b:4',
         * with labels in hash-map order.
         */
        public void reduce(Text key, Iterable<Text> values, 
                Reducer.Context context) throws IOException {
            
            TObjectIntHashMap<String> labelCnts = new TObjectIntHashMap<String>();
            try {
                for (Text v : values) {
                    String[] parts = v.toString().split(" ");
                    for (String labelCnt : parts) {
                        int sepInd = labelCnt.lastIndexOf(':');
                        String label = labelCnt.substring(0, sepInd);
                        int cnt = Integer.parseInt(labelCnt.substring(sepInd + 1));
                        labelCnts.adjustOrPutValue(label, cnt, cnt);
                    }
                }
                
                StringBuilder sb = new StringBuilder();
                for (Object o : labelCnts.keys()) {
                    String label = (String) o;
                    sb.append(label);
                    sb.append(":");
                    sb.append(labelCnts.get(label) + "");
                    sb.append(" ");
                }
                outputVal.set(sb.toString().trim());
                
                output(key, outputVal, context);
            } catch (Exception e) {
                // Any parse failure is rethrown carrying the key, so the offending feature can be
                // found.
                throw new RuntimeException("For key: " + key, e);
            }
        }
    }
    
    /***
    Computes t-scores of each <label, featCnt> pair
     */
    static class ReduceClass extends VisibleReduce<Text, Text, Text, Text> {
        /**
         * These defaults are replaced in setup1 from training.prefix and
         * training.feature-screener.tThreshold.
         */
        String prefix = "cat";
        Text outKey = new Text("");
        Text outVal = new Text("");
        
        double tThreshold = 0.5;
        
        /**
         * Sum of all counts in the label counts file; it is the denominator of every label mean
         * and of each feature mean.
         */
        long totalNumExamples;
        TObjectDoubleHashMap<String> labelMeans;
        TObjectLongHashMap<String>   labelTotalCnts;
        
        /**
         * Counts features written, one per feature at most.
         */
        private static enum Counts { ScreenedFeats };

        public void setup1(Reducer.Context context) throws IOException, InterruptedException {
            labelMeans = new TObjectDoubleHashMap<String>();
            labelTotalCnts = new TObjectLongHashMap<String>();
            
            String workingDir = "nell-current";
            if (context != null) {
                Configuration conf = context.getConfiguration();
                if (conf.get("mapred.job.tracker").equals("local")) {
                    workingDir = conf.get("microNell.workingDirZip").replaceAll(".zip$", "");
                    FileUtility.unZip(workingDir + ".zip");
                }
                else {
                    Path[] localFiles = DistributedCache.getLocalCacheArchives(conf);
                    workingDir = localFiles[0].toString();
                }
            }
            
            String propsFile = workingDir + "/conf.properties";
            Properties p = PropertiesLoader.loadProps(propsFile);
            
            tThreshold = Double.parseDouble(p.get("training.feature-screener.tThreshold"));
            prefix = p.get("training.prefix");
            
            // run() builds this file from LabelCounter output; each line is 'label<TAB>count'.
            String labelCntsFile = workingDir + "/" + prefix + "-examples.cnts.txt";
            
            totalNumExamples = 0;
            for (String line : FileUtility.readFileIntoList(labelCntsFile)) {
                String[] parts = line.split("\t");
                long cnt = Long.parseLong(parts[1]);
                totalNumExamples += cnt;
                // A label listed on two lines has its counts summed.
                labelTotalCnts.adjustOrPutValue(parts[0], cnt, cnt);
            }
            for (Object o : labelTotalCnts.keys()) {
                String label = (String) o;
                // A label mean is the label's share of all examples, e.g. 100 of 1000 examples
                // gives 0.1.
                double mean = ((double) labelTotalCnts.get(label)) / (double) totalNumExamples;
                labelMeans.adjustOrPutValue(label, mean, mean);
            }
        }
        
        public void reduce(Text key, Iterable<Text> values, Reducer.Context context) throws IOException,
                InterruptedException {
            // Sums the combined lists per label for this feature; featCnt is the feature's total
            // across all labels.
            TObjectLongHashMap<String> labelCnts = new TObjectLongHashMap<String>();
            long featCnt = 0;
            for (Text v : values) {
                String[] parts = v.toString().split(" ");
                for (String labelCnt : parts) {
                    int sepInd = labelCnt.lastIndexOf(':');
                    String label = labelCnt.substring(0, sepInd);
                    int cnt = Integer.parseInt(labelCnt.substring(sepInd + 1));
                    labelCnts.adjustOrPutValue(label, cnt, cnt);
                    featCnt += cnt;
                }
            }
            // The feature's rate over all examples, e.g. 50 occurrences in 1000 examples gives
            // 0.05.
            double featMean = (double) featCnt / (double) totalNumExamples;
            
            for (Object o : labelCnts.keys()) {
                String label = (String) o;
                long cnt = labelCnts.get(label);
                double labelMean = labelMeans.get(label);
                // t = (cnt - featMean*labelMean) / (sqrt(featCnt) *
                // sqrt(labelTotal*(1-labelMean)^2)). With cnt 20, featCnt 50, labelTotal 100 and
                // total 1000, this is (20 - 0.005) / (7.071 * 9), about 0.314, which is below a
                // threshold of 0.5.
                double t = ((double) cnt - (featMean * labelMean)) / 
                        (Math.sqrt(featCnt) * Math.sqrt(labelTotalCnts.get(label) * Math.pow((1.0 - labelMean), 2.)));
                
                // Only the first label in hash-map order whose score reaches the threshold is
                // written, and the loop then stops.
                if (t >= tThreshold) {
                    // The whole record, feature<TAB>score to six decimals<TAB>label, goes in the
                    // key; the value stays empty text.
                    outKey.set(String.format("%s\t%.6f\t%s", key.toString(), t, label));
                    output(outKey, outVal, context);
                    // Counters are skipped when the test harness passes no context.
                    if (context != null) context.getCounter(Counts.ScreenedFeats).increment(1);
                    break;
                }
            }
        }
    }
    
    /**
     * The -1 return flows back through run() to main's System.exit.
     */
    static int printUsage() {
        System.out.println("FeatureScreener <propertiesFile>");
        ToolRunner.printGenericCommandUsage(System.out);
        return -1;
    }

    /**
     * The steps must run in this order: merge the counts, save the properties, optionally fetch
     * contexts, build the zip, ship it, configure the job, clear the output, then run.
     */
    public int run(String[] args) throws Exception {
        if (args.length != 1) return printUsage();
        
        String propsFile = args[0];
        Properties p = PropertiesLoader.loadProps(propsFile);
        String prefix = p.get("training.prefix");
        String localNellDir = p.get("training.localBaseDir") + "/" + p.get("training.nellDir");
        String hdfsNellDir = p.get("training.hdfsBaseDir") + "/" + p.get("training.nellDir");

        Job job = new Job(getConf());
        FileSystem dfs = FileSystem.get(job.getConfiguration()); 
        boolean localMode = job.getConfiguration().get("mapred.job.tracker").equals("local");
        
        File f = new File(localNellDir);
        // Exits the process before any job setup if the local directory is missing.
        if (!f.exists()) { System.err.println("nellDir does not exist: " + localNellDir); System.exit(1); }
        
        // Each phase description names one directory: the contexts input, the labeling output this
        // job reads, and this job's output.
        Experiments.Phase ctxPhase = Experiments.Phase.FACTZOR_FIL;
        String ctxDesc = ExperimentDescriptions.getDesc(ctxPhase, p);
        Experiments.Phase prevPhase = Experiments.Phase.LABEL;
        String prevDesc = ExperimentDescriptions.getDesc(prevPhase, p);
        Experiments.Phase thisPhase = Experiments.Phase.SCREEN;
        String thisDesc = ExperimentDescriptions.getDesc(thisPhase, p);
        
        // Make a label counts file for computing the t-scores
        Path cntsFile = new Path(hdfsNellDir + "/" + prefix + "-examples.cnts.txt");
        // LabelCounter writes to <prefix>-<dir>.cnts/<LABEL description>, so with dir 'examples'
        // this is its output. The reducer reads the merged file from the unpacked zip, so
        // training.feature-screener.requiredFiles must name it.
        Path prevOutputDir = new Path(hdfsNellDir + "/" + prefix + "-examples.cnts" + "/" + prevDesc);
        Experiments.catStar(dfs, prevOutputDir, cntsFile);
        
        String localCntsFile = localNellDir + "/" + prefix + "-examples.cnts.txt";
        dfs.copyToLocalFile(cntsFile, new Path(localCntsFile));
        
        // Saved before requiredFiles is extended below, so tasks load the properties as they stand
        // at this point.
        PropertiesLoader.saveProps(p, localNellDir + "/conf.properties");
        
        // Copy over the context file
        String s = p.get("training.models.filterWithContexts");
        // When filtering is on, the merged contexts file is fetched and appended to requiredFiles
        // so the zip carries it for the mapper's lexicon.
        if (s != null && Boolean.parseBoolean(s)) {
            Path ctxDir = new Path(hdfsNellDir + "/" + prefix + "-contexts/" + ctxDesc);
            Path contextsFile = new Path(hdfsNellDir + "/" + prefix + "-contexts.txt");
            Experiments.catStar(dfs, ctxDir, contextsFile);
            
            String localContextsDir = localNellDir + "/" + prefix + "-contexts";
            dfs.copyToLocalFile(contextsFile, new Path(localContextsDir + ".txt"));
            
            p.setProperty("training.feature-screener.requiredFiles", 
                    p.get("training.feature-screener.requiredFiles") + "," + 
                    prefix + "-contexts.txt");
        }
        
        // The zip holds the required files, conf.properties and the category labels file, plus the
        // relation labels file when prefix is 'rel'.
        String[] sourceFiles = (p.get("training.feature-screener.requiredFiles") + ",conf.properties," + 
                p.get("inference.cat.labelsFile") + 
                (prefix.equals("rel") ? "," + 
                    p.get("inference.rel.labelsFile") : "")).split(",");
        // Test mode yields '<nellDir>.test.zip', so test runs and normal runs use separate
        // archives.
        String zipFile = hdfsNellDir + "." +  (p.getPropertyBooleanValue("training.testMode") ? "test." : "") +  "zip";
        String localZipFile = localNellDir + "." +  (p.getPropertyBooleanValue("training.testMode") ? "test." : "") + "zip";
        FileUtility.createZipFile(localNellDir, sourceFiles, localZipFile);
        
        // In local mode nothing is uploaded or cached; tasks instead unzip the path given in
        // microNell.workingDirZip.
        if (!localMode) {
            dfs.copyFromLocalFile(false, true, new Path(localZipFile), new Path(zipFile));
            DistributedCache.addCacheArchive(new Path(zipFile).toUri(), job.getConfiguration());
            // Adds the trove jar to the task classpath; its path is two levels above hdfsNellDir.
            DistributedCache.addFileToClassPath(new Path(hdfsNellDir + "/../../lib/trove-2.0.4.jar"), job.getConfiguration());
        }
        
        job.setMapperClass(MapClass.class);
        job.setCombinerClass(CombineClass.class);
        job.setReducerClass(ReduceClass.class);
        
        // Features are spread over 100 reduce tasks.
        job.setNumReduceTasks(100);
        
        job.setMapOutputValueClass(Text.class);
        job.setMapOutputKeyClass(Text.class);
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(Text.class);
        job.setJarByClass(FeatureScreener.class);
        job.setInputFormatClass(TextInputFormat.class);
        job.setJobName("FeatureScreener:" + prefix + ":" + thisDesc);
        
        job.getConfiguration().set("mapred.compress.map.output", "true");
        job.getConfiguration().set("mapred.job.map.memory.mb", "2000");
        job.getConfiguration().set("mapred.job.reduce.memory.mb", "2000");
        job.getConfiguration().set("mapred.child.java.opts", "-Xmx1300M");
        
        String exDesc = p.get("training.models.useExDesc");
        // training.models.useExDesc, when set, picks the example directory in place of the
        // labeling phase's.
        FileInputFormat.setInputPaths(job, 
                hdfsNellDir + "/" + prefix + "-examples/" + (exDesc != null ? exDesc : prevDesc));
        
        Path outputDir = new Path(hdfsNellDir + "/" + prefix + "-screened-feats/" + thisDesc);
        // Hadoop refuses to write into an existing output directory, so any earlier output is
        // removed recursively.
        dfs.delete(outputDir, true);
        FileOutputFormat.setOutputPath(job, outputDir);

        // Maps job success to exit code 0 and failure to 1.
        if (job.waitForCompletion(true)) return 0;
        else return 1;
    }

    /**
     * Main method that runs this job.
     * 
     * @param args
     *            path to the properties file, or a test mode
     *            (test-map, test-combine, test-reduce) and its arguments
     */
    public static void main(String[] args) throws Exception {
        // The test modes run a single stage through the VisibleMap or VisibleReduce harness; any
        // other argument list goes through ToolRunner, which strips generic Hadoop options before
        // calling run().
        if (args.length > 0 && args[0].equals("test-map")) {
            VisibleMap<LongWritable, Text, Text, Text> m = new MapClass();
            VisibleMap.main(args, m);
        }
        else if (args.length > 0 && args[0].equals("test-combine")) {
            VisibleReduce<Text, Text, Text, Text> r = new CombineClass();
            VisibleReduce.main(args, r);
        }
        else if (args.length > 0 && args[0].equals("test-reduce")) {
            ReduceClass r = new ReduceClass();
            VisibleReduce.main(args, r);
        }
        else {
            int res = ToolRunner.run(new Configuration(), new FeatureScreener(), args);
            System.exit(res);
        }
    }
}
