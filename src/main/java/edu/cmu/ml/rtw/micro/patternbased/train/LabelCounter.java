/*
 * Runs a Hadoop job that counts type associations in example lines, grouped by a key built from
 * chosen fields. The mapper filters associations by the contexts lexicon as FeatureScreener's
 * mapper does. It builds a key from the fields listed in training.label-counter.indicesToCount and
 * emits it with '1'. A single summing class serves as both combiner and reducer and writes
 * 'key<TAB>count'. With only index 0 selected and dir 'examples', the output is the per-label
 * counts directory that FeatureScreener merges and reads.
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

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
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

/***
Simply counts up instances of labels.
 */
public class LabelCounter extends Configured implements Tool {
    
    protected static final String tabStr = "\t";
    
    static class MapClass extends VisibleMap<LongWritable, Text, Text, Text> {
  
        Text outKey = new Text("");
        /**
         * Every emit carries the constant count '1'.
         */
        Text outVal = new Text("1");
        /**
         * Field positions that make up the output key, read in setup1.
         */
        List<Integer> indices = new ArrayList<Integer>();
        String prefix;
        
        TypedLexicon pattLexicon;
        
        boolean filterWithContexts;
        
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
            // Unlike FeatureScreener, the lexicon is loaded only when filtering is on.
            if (f.exists() && filterWithContexts) pattLexicon = TypedLexicon.loadFromFile(f.getAbsolutePath());
            
            // The property is required and is a comma list such as '0,3'; a missing entry or
            // non-number fails setup.
            for (String indStr : p.get("training.label-counter.indicesToCount").split(",")) 
                indices.add(Integer.parseInt(indStr));
        }

        @Override
        public void map(LongWritable key, Text value, Mapper.Context context) throws IOException,
            InterruptedException 
        {
            String[] parts = value.toString().split("\\t");
            
            Set<TypeAssociation> tas = new HashSet<TypeAssociation>();
            String[] typeStrs = parts[0].split("\\|");
            for (String typeStr : typeStrs) {
                TypeAssociation ta = TypeAssociation.fromString(typeStr);
                
                if (!filterWithContexts || 
                        (pattLexicon.get(ta.source) != null && pattLexicon.associatedWithType(ta.source, ta.type))) {
                    tas.add(ta);
                }
            }
            // A line with no surviving association emits nothing.
            if (tas.size() == 0) return;
            
            for (TypeAssociation ta : tas) {
                StringBuilder keyStr = new StringBuilder();
                
                // Indices 0 to 2 select the association's type, source and score, not input
                // columns 0 to 2. Fields are appended in a fixed order whatever the order of the
                // list.
                if (indices.contains(0)) { keyStr.append(ta.type); keyStr.append(" "); }
                if (indices.contains(1)) { keyStr.append(ta.source); keyStr.append(" "); }
                if (indices.contains(2)) { keyStr.append(ta.score); keyStr.append(" "); }
                
                // Indices 3 and up select input columns by position, so columns 1 and 2 can never
                // be part of the key. With indices '0,3', type 'city' and column 3 'x', the key is
                // 'city x'.
                for (int i = 3; i < parts.length; i++) if (indices.contains(i)) {
                    keyStr.append(parts[i]); keyStr.append(" ");
                }
                
                // trim drops the trailing space; with no index matching, the key is empty.
                String label = keyStr.toString().trim();
                outKey.set(label);
                output(outKey, outVal, context);
            }
        }
    }
    
    /**
     * Serves as both combiner and reducer. Its output is a count string, the same shape as the
     * mapper's '1', so partial sums can be summed again.
     */
    public static class ReduceClass extends VisibleReduce<Text, Text, Text, Text> {
        Text outputVal = new Text();
        
        public void reduce(Text key, Iterable<Text> values, Reducer.Context context) throws IOException,
                InterruptedException {
            long sum = 0;
            
            for (Text v : values) {
                int cnt = Integer.parseInt(v.toString());
                sum += cnt;
            }
            
            outputVal.set(sum + "");
            
            output(key, outputVal, context);
        }
    }
    
    static int printUsage() {
        System.out.println("LabelCounter <propertiesFile>");
        ToolRunner.printGenericCommandUsage(System.out);
        return -1;
    }

    public int run(String[] args) throws Exception {
        if (args.length != 1) return printUsage();
  
        String propsFile = args[0];
        Properties p = PropertiesLoader.loadProps(propsFile);
        String prefix = p.get("training.prefix");
        String localNellDir = p.get("training.localBaseDir") + "/" + p.get("training.nellDir");
        String hdfsNellDir = p.get("training.hdfsBaseDir") + "/" + p.get("training.nellDir");
        
        Job job = new Job(getConf());
        FileSystem dfs = FileSystem.get(job.getConfiguration()); 
        
        File f = new File(localNellDir);
        if (!f.exists()) { System.err.println("nellDir does not exist: " + localNellDir); System.exit(1); }
        
        Experiments.Phase ctxPhase = Experiments.Phase.FACTZOR_FIL;
        String ctxDesc = ExperimentDescriptions.getDesc(ctxPhase, p);
        Experiments.Phase prevPhase = Experiments.Phase.LABEL;
        String prevDesc = ExperimentDescriptions.getDesc(prevPhase, p);
        
        PropertiesLoader.saveProps(p, localNellDir + "/conf.properties");
        
        String exDesc = p.get("training.models.useExDesc");
        
        String dir = p.get("training.label-counter.dir");
        String input = hdfsNellDir + "/" + prefix + "-" + dir + "/" + (exDesc != null ? exDesc : prevDesc);
        // The output path always uses the labeling description, even when useExDesc changes the
        // input, which keeps the path FeatureScreener reads fixed.
        String output = hdfsNellDir + "/" + prefix + "-" + dir + ".cnts" + "/" + prevDesc;  

        // Copy over the context file
        String s = p.get("training.models.filterWithContexts");
        // When filtering is on, the merged contexts file is fetched and appended to requiredFiles
        // so the zip carries it for the mapper.
        if (s != null && Boolean.parseBoolean(s)) {
            Path ctxDir = new Path(hdfsNellDir + "/" + prefix + "-contexts/" + ctxDesc);
            Path contextsFile = new Path(hdfsNellDir + "/" + prefix + "-contexts.txt");
            Experiments.catStar(dfs, ctxDir, contextsFile);
            
            String localContextsDir = localNellDir + "/" + prefix + "-contexts";
            dfs.copyToLocalFile(contextsFile, new Path(localContextsDir + ".txt"));
            
            p.setProperty("training.label-counter.requiredFiles", 
                    p.get("training.label-counter.requiredFiles") + "," + 
                    prefix + "-contexts.txt");
        }
        
        // The zip holds the required files, conf.properties and the category labels file, plus the
        // relation labels file for prefix 'rel'.
        String[] sourceFiles = (p.get("training.label-counter.requiredFiles") + ",conf.properties," + 
                p.get("inference.cat.labelsFile") + 
                (prefix.equals("rel") ? "," + 
                    p.get("inference.rel.labelsFile") : "")).split(",");
        String zipFile = hdfsNellDir + "." +  (p.getPropertyBooleanValue("training.testMode") ? "test." : "") +  "zip";
        String localZipFile = localNellDir + "." +  (p.getPropertyBooleanValue("training.testMode") ? "test." : "") + "zip";
        FileUtility.createZipFile(localNellDir, sourceFiles, localZipFile);
        
        // Unlike FeatureScreener, the archive is uploaded and cached even in local mode; only the
        // trove jar depends on the mode.
        dfs.copyFromLocalFile(false, true, new Path(localZipFile), new Path(zipFile));
        DistributedCache.addCacheArchive(new Path(zipFile).toUri(), job.getConfiguration());
        if (!job.getConfiguration().get("mapred.job.tracker").equals("local"))
            DistributedCache.addFileToClassPath(new Path(hdfsNellDir + "/../../lib/trove-2.0.4.jar"), job.getConfiguration());
        
        job.setJobName("LabelCounter");
        job.setMapperClass(MapClass.class);
        job.setCombinerClass(ReduceClass.class);
        job.setReducerClass(ReduceClass.class);
        
        job.setNumReduceTasks(100);
        
        job.setMapOutputValueClass(Text.class);
        job.setMapOutputKeyClass(Text.class);
        
        // Task timeout is 1200000 ms, i.e. 20 minutes.
        job.getConfiguration().set("mapred.task.timeout", "1200000");
        job.getConfiguration().set("mapred.compress.map.output", "true");
        job.getConfiguration().set("mapred.job.map.memory.mb", "2000");
        job.getConfiguration().set("mapred.job.reduce.memory.mb", "2000");
        job.getConfiguration().set("mapred.child.java.opts", "-Xmx1300M");
        
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(Text.class);
        job.setJarByClass(LabelCounter.class);
        job.setInputFormatClass(TextInputFormat.class);
        FileInputFormat.setInputPaths(job, input);
        
        Path outputDir = new Path(output);
        // Earlier output is removed because Hadoop refuses an existing output directory.
        dfs.delete(outputDir, true);
        FileOutputFormat.setOutputPath(job, outputDir);

        if (job.waitForCompletion(true)) return 0;
        else return 1;
    }

    /**
     * Main method that runs this job.
     * 
     * @param args
     *            path to the properties file, or a test mode
     *            (test-map, test-reduce) and its arguments
     */
    public static void main(String[] args) throws Exception {
        // The test modes return after running one stage under the harness; otherwise run() is
        // invoked through ToolRunner and its code becomes the exit status.
        if (args.length > 0 && args[0].equals("test-map")) {
            MapClass m = new MapClass();
            VisibleMap.main(args, m);
            return;
        }
        else if (args.length > 0 && args[0].equals("test-reduce")) {
            VisibleReduce<Text, Text, Text, Text> r = new ReduceClass();
            VisibleReduce.main(args, r);
            return;
        }
        int res = ToolRunner.run(new Configuration(), new LabelCounter(), args);
        System.exit(res);
    }
}
