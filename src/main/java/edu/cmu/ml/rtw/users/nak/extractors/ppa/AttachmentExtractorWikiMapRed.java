/*
 * Hadoop job that counts prepositional-attachment instances found in Wikipedia pages. Each map
 * call replaces the pronoun chosen by WikipediaPronounHeuristics.commonPronoun with the page
 * title, then passes the text and the job's OutputCollector to
 * AttachmentExtractor.findPPAsNoGroups. SumReducer adds up the integer values collected under each
 * key. run reads mapper and reducer counts and the input and output paths from a config, ships the
 * needed jars through DistributedCache, clears the output path and blocks until the job finishes.
 */
package edu.cmu.ml.rtw.users.nak.extractors.ppa;

import edu.cmu.ml.rtw.mapred.sentences.HTMLUtil;
import edu.cmu.ml.rtw.mapred.sentences.SentenceExtractor;
import edu.cmu.ml.rtw.time.utils.ConfigReader;
import edu.cmu.ml.rtw.time.utils.Defaults;
import edu.cmu.ml.rtw.users.nak.extractors.collection.wikipedia.WikipediaPage;
import edu.cmu.ml.rtw.users.nak.extractors.collection.wikipedia.WikipediaPageInputFormat;
import edu.cmu.ml.rtw.users.nak.util.WikipediaPronounHeuristics;
import edu.stanford.nlp.ling.CoreLabel;
import edu.stanford.nlp.process.TokenizerFactory;
import edu.stanford.nlp.tagger.maxent.MaxentTagger;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.filecache.DistributedCache;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.MapReduceBase;
import org.apache.hadoop.mapred.Mapper;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.Reducer;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class AttachmentExtractorWikiMapRed extends Configured implements Tool {

    public static class MapClass extends MapReduceBase
            implements Mapper<LongWritable, WikipediaPage, Text, IntWritable> {

        protected HTMLUtil htmlUtil = new HTMLUtil();
        TokenizerFactory<CoreLabel> ptbTokenizerFactory;
        Text attachmentInstance = new Text();
        IntWritable one = new IntWritable(1);
        MaxentTagger tagger;
        AttachmentExtractor attachExtractor;


        /**
         * Hadoop calls this once per task before any map call, so the extractor and the tagger
         * model, loaded from the classpath, are built once and reused for every page in the split.
         */
        @Override
        public void configure(JobConf job) {
            attachExtractor = new AttachmentExtractor();
            tagger = new MaxentTagger("edu/stanford/nlp/models/pos-tagger/english-left3words/english-left3words-distsim.tagger");
        }


        @Override
        public void map(LongWritable key, WikipediaPage value, OutputCollector<Text, IntWritable> output,
                        Reporter reporter) {
            try {
                String text = value.getContent();
                String pronounOfArticleOwner = WikipediaPronounHeuristics.commonPronoun(value.getContent());
                // Padding both strings with spaces limits replacement to space-bounded words; "and
                // she said" becomes "and Title said" when the pronoun is she.
                pronounOfArticleOwner = " " + pronounOfArticleOwner + " ";
                String titlePlaceHolder = " " + value.getTitle() + " ";
                if (pronounOfArticleOwner.length() > 0) {
                    // quoteReplacement makes any '$' or '\' in the title literal instead of a
                    // group reference.
                    text = text.replaceAll(pronounOfArticleOwner, java.util.regex.Matcher.quoteReplacement(titlePlaceHolder));
                }
                attachExtractor.findPPAsNoGroups(text, output, false, true);
            }

            catch (Exception e) {
                // A failing page is reported with its input offset and file, then skipped, so one
                // bad page does not fail the task.
                e.printStackTrace();
                System.err.println("At position " + key + " of " + ((FileSplit) reporter.getInputSplit()).getPath());
            }
        }
    }


    public static class SumReducer extends MapReduceBase
            implements Reducer<Text, IntWritable, Text, IntWritable> {

        IntWritable result = new IntWritable();

        @Override
        public void reduce(Text key, Iterator<IntWritable> values,
                           OutputCollector<Text, IntWritable> output,
                           Reporter reporter)
                throws IOException {
            int sum = 0;
            while (values.hasNext()) {
                // Values are parsed from their text form; one that does not parse as an integer is
                // skipped and adds nothing.
                String s = values.next().toString().trim();
                try {
                    sum += Integer.parseInt(s);
                }
                catch (NumberFormatException e) {}
            }
            // The one IntWritable is reused for every key, so it is set just before each collect.
            result.set(sum);
            output.collect(key, result);
        }
    }

    @Override
    public int run(String[] args) throws Exception {
        // The config is built from the command-line arguments left after ToolRunner's generic
        // options.
        Hashtable<String, String> config = ConfigReader.read_config(args);

        JobConf conf = new JobConf(getConf(), AttachmentExtractorWikiMapRed.class);

        // Each jar is looked up under the directory set in edu.cmu.ml.rtw.mapred.libDir, or a
        // fixed default when unset, and added to the task classpath.
        DistributedCache.
                addFileToClassPath(new Path(conf.get("edu.cmu.ml.rtw.mapred.libDir", "/user/user1/lib") + "/jopt-simple-4.4.jar"), conf);
        DistributedCache.
                addFileToClassPath(new Path(conf.get("edu.cmu.ml.rtw.mapred.libDir", "/user/user1/lib") + "/stanford-postagger.jar"), conf);
        DistributedCache.
                addFileToClassPath(new Path(conf.get("edu.cmu.ml.rtw.mapred.libDir", "/user/user1/lib") + "/stanford-corenlp-1.3.4-models.jar"), conf);
        DistributedCache.
                addFileToClassPath(new Path(conf.get("edu.cmu.ml.rtw.mapred.libDir", "/user/user1/lib") + "/wikicloud9.jar"), conf);
        DistributedCache.
                addFileToClassPath(new Path(conf.get("edu.cmu.ml.rtw.mapred.libDir", "/user/user1/lib") + "/bliki-core-3.0.14.jar"), conf);

        // Both setups write into conf, so they must run before the job is submitted.
        HTMLUtil.setup(conf);
        SentenceExtractor.setup(conf);
        conf.setJobName("Attachment Sites");

        conf.setInputFormat(WikipediaPageInputFormat.class);
        conf.setOutputKeyClass(Text.class);
        conf.setOutputValueClass(IntWritable.class);

        conf.setMapperClass(MapClass.class);

        conf.setReducerClass(SumReducer.class);

        // Counts come from the config; a missing key stops the run, and a non-numeric value throws
        // NumberFormatException.
        conf.setNumMapTasks(Integer.parseInt(Defaults.GetValueOrDie(config, "num_mappers")));
        conf.setNumReduceTasks(Integer.parseInt(Defaults.GetValueOrDie(config, "num_reducers")));
        // Each map task gets at most two attempts, and the job still succeeds if no more than 10%
        // of map tasks fail.
        conf.setMaxMapAttempts(2);

        conf.setMaxMapTaskFailuresPercent(10);

        // Memory limits are raised for map and reduce tasks, with a 2400 MB heap inside the 3070
        // MB task size.
        conf.set("mapred.job.map.memory.mb", "3070");
        conf.set("mapred.job.reduce.memory.mb", "3070");
        conf.set("mapred.child.java.opts", "-Xmx2400M");

        String inputPaths = Defaults.GetValueOrDie(config, "input_path");
        String outputFile = "";
        FileInputFormat.setInputPaths(conf, inputPaths);
        FileSystem fs = FileSystem.get(conf);
        outputFile = Defaults.GetValueOrDie(config, "output_path");
        FileOutputFormat.setOutputPath(conf, new Path(outputFile));
        // The existing output path is deleted recursively, because FileOutputFormat will not write
        // into a path that already exists.
        fs.delete(new Path(outputFile), true);

        // runJob blocks until the job ends and throws if the job fails, so reaching the return
        // means it succeeded.
        JobClient.runJob(conf);


        return 0;
    }


    public static void main(String[] args) throws Exception {
        Configuration conf = new Configuration();
        // ToolRunner applies generic Hadoop options to conf and passes the remaining arguments to
        // run.
        int res = ToolRunner.run(conf, new AttachmentExtractorWikiMapRed(), args);
        System.exit(res);
    }
}
