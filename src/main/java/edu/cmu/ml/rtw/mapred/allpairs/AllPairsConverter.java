/*
 * Expands key, pattern and count lines into repeated flagged records, using the old mapred API.
 * KeyValueTextInputFormat makes each line's key the text before the first tab. The value must hold
 * a pattern and an integer count separated by another tab. APCMapClass writes three records count
 * times over: the 'N'-flagged key with cntText, the 'C'-flagged pattern with cntText, and the
 * 'N'-flagged key with the pattern. run wires this mapper and the Reduce reducer into a configured
 * job.
 */
package edu.cmu.ml.rtw.mapred.allpairs;

import edu.cmu.ml.rtw.mapred.util.TextFlexBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.filecache.DistributedCache;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.KeyValueTextInputFormat;
import org.apache.hadoop.mapred.MapReduceBase;
import org.apache.hadoop.mapred.Mapper;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.apache.log4j.Logger;

public class AllPairsConverter extends AllPairsExtractor implements Tool {
    private static final Logger log = Logger.getLogger(AllPairsConverter.class);

    public static class APCMapClass extends MapReduceBase implements Mapper<Text, Text, Text, Text> {
        protected String tmpDir = null;
        private Text np = new Text();
        private TextFlexBuilder context = null;
        protected PairExtractor pairExtractor = null;
        
        /**
         * Builds the per-task helpers and reads the job's local directory; any failure is rethrown
         * unchecked because configure cannot declare checked exceptions.
         */
        public void configure(JobConf job) {
            try {
                pairExtractor = new PairExtractor();
                tmpDir = job.getJobLocalDir();
                context = new TextFlexBuilder(tmpDir);
            } catch (Exception e) {
                throw new RuntimeException("configure(<JobConf>)", e);
            }
        }
        
        @Override
        public void map(Text key, Text value, OutputCollector<Text, Text> output, Reporter reporter) throws IOException {
            try {
    
                String keyStr = key.toString();
                
                // The value still holds the pattern and the count, e.g. key "X || Y" with value
                // "lives in\t3".
                int tabPos = value.find("\t");
                if (tabPos < 0) {
                    throw new RuntimeException("No tab character found in value \"" + value + "\"");
                }
                
                String patternStr = Text.decode(value.getBytes(), 0, tabPos);
                // The count is parsed before the empty checks, so a bad count fails the task even
                // on a line that would otherwise have been skipped.
                int count = Integer.valueOf(Text.decode(value.getBytes(), tabPos+1, value.getLength()-tabPos-1));
                
                // Lines with an empty key or pattern are skipped with a message rather than
                // failing the task.
                if (keyStr.length() == 0) {
                    System.err.println("Ignoring empty key with value \"" + value + "\"");
                    return;
                }
                if (patternStr.length() == 0) {
                    System.err.println("Ignoring empty pattern found with key \"" + key + "\"");
                    return;
                }
    
                // 'N' marks the NP key here and 'C' marks the pattern key below.
                key = new Text('N' + keyStr);
                
                // Each unit of count yields three records, so a count of 3 writes nine and a count
                // of 0 or less writes none.
                for (int i = 0; i < count; i++) {                    
                    output.collect(key, cntText);
                    output.collect(new Text('C' + patternStr), cntText);
                    output.collect(key, new Text(patternStr));
                }
            } catch (Exception e) {
                // Wraps failures with the key and the input file path.
                throw new RuntimeException("At position " + key + " of " + ((FileSplit)reporter.getInputSplit()).getPath(), e);
            }
        }
    }

    static int printUsage() {
        System.out.println("AllPairsConverter <input> <output>");
        ToolRunner.printGenericCommandUsage(System.out);
        return -1;
    }

    /**
     * Configures and runs the job; JobClient.runJob throws if the job fails, so reaching the end
     * means success.
     */
    public int run(String[] args) throws Exception {
        JobConf conf = new JobConf(getConf(), AllPairsConverter.class);
        conf.setJobName("AllPairsConverter");
        
        // Puts the trove jar, taken from the configured libDir, on the task classpath.
        DistributedCache.addFileToClassPath(new Path(conf.get("edu.cmu.ml.rtw.mapred.libDir", "/user/hadoopuser/lib") + "/trove-2.0.4.jar"), conf);
        
        conf.setMapOutputValueClass(Text.class);
        conf.setMapOutputKeyClass(Text.class);
        conf.setOutputKeyClass(Text.class);
        conf.setOutputValueClass(Text.class);

        conf.setMapperClass(APCMapClass.class);
        conf.setReducerClass(Reduce.class);

        conf.setInputFormat(KeyValueTextInputFormat.class);

        // Memory settings
        conf.set("mapred.child.java.opts", "-Xmx1200M");
        // Tasks get 2040 MB each with a 1200 MB heap, and the reduce input size limit is disabled.
        conf.set("mapred.job.map.memory.mb", "2040");
        conf.set("mapred.job.reduce.memory.mb", "2040");
        conf.set("mapreduce.reduce.input.limit", "-1");

        List<String> other_args = new ArrayList<String>();
        for(int i=0; i < args.length; ++i) {
            other_args.add(args[i]);
        }

        // Exactly two arguments, the input and output paths, are required; otherwise usage is
        // printed and -1 is returned.
        if (other_args.size() != 2) {
          System.out.println("ERROR: Wrong number of parameters: " +
                             other_args.size() + " instead of 2.");
          return printUsage();
        }

        FileInputFormat.setInputPaths(conf, other_args.get(0));
        FileOutputFormat.setOutputPath(conf, new Path(other_args.get(1)));

        JobClient.runJob(conf);

        return 0;
    }

    public static void main(String[] args) throws Exception {
        int res = ToolRunner.run(new Configuration(), new AllPairsConverter(), args);
        System.exit(res);
    }
}
