/*
 * Extracts subject-verb-object triples from dependency parses and totals a count for each distinct
 * triple, as a Hadoop job. run reads a key-value config from the arguments and copies the input
 * and output paths and the flags into the job. The mapper reads the flags in configure. For each
 * "parse\tcount" line it calls DependencyParseSVOExtractorBase.ExtractSVOTriples and emits every
 * returned triple with the line's count. SumReducer adds the counts for each triple.
 */
package edu.cmu.ml.rtw.mapred.depparse;

import edu.cmu.ml.rtw.time.utils.ConfigReader;
import edu.cmu.ml.rtw.time.utils.Defaults;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.filecache.DistributedCache;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.MapReduceBase;
import org.apache.hadoop.mapred.Mapper;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.Reducer;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class DependencyParseSVOExtractor extends Configured implements Tool {
  public static class SVOMapClass extends MapReduceBase implements
      Mapper<LongWritable, Text, Text, Text> {

    boolean stemVerbs = false;
    boolean ignoreCase = false;
    boolean extractHeadOnly = false;
    boolean prepObj = false;

    @Override
    public void configure(JobConf job) {
      // parseBoolean is true only for "true", ignoring case, so any other value or a missing key
      // leaves a flag false.
      stemVerbs = Boolean.parseBoolean(job.get("stem_verbs"));
      ignoreCase = Boolean.parseBoolean(job.get("ignore_case"));
      extractHeadOnly = Boolean.parseBoolean(job.get("extract_head_only"));
      prepObj = Boolean.parseBoolean(job.get("prep_obj"));
    }

    public void map(LongWritable key, Text value,
        OutputCollector<Text, Text> output, Reporter reporter)
        throws IOException {
      String line = value.toString();
      // split without a limit drops trailing empty fields, so a line such as "parse\t" has one
      // part and is skipped.
      String parts[] = line.split("\t");
      if (parts.length != 2)
        return;
      ArrayList<String> triplesList = DependencyParseSVOExtractorBase.ExtractSVOTriples(parts[0], 
                                              extractHeadOnly, stemVerbs, ignoreCase, prepObj);

      /* Emitting extracted svo tuples */
      for (String t : triplesList)
        output.collect(new Text(t), new Text(parts[1]));
    }
  }

  public static class SumReducer extends MapReduceBase implements
      Reducer<Text, Text, Text, Text> {

    Text result = new Text();

    /**
     * Same summing rule as the feature extractor: values that are not integers are ignored, and a
     * key whose values all fail to parse gets "0".
     */
    public void reduce(Text key, Iterator<Text> values,
        OutputCollector<Text, Text> output, Reporter reporter)
        throws IOException {
      int sum = 0;
      while (values.hasNext()) {
        String s = values.next().toString().trim();
        try {
          sum += Integer.parseInt(s);
        } catch (NumberFormatException e) {}
      }
      result.set(sum + "");
      output.collect(key, result);
    }
  }

  public int run(String[] args) throws Exception {
    Hashtable config = ConfigReader.read_config(args);
    JobConf conf = new JobConf(getConf(), DependencyParseSVOExtractor.class);

    conf.setJobName("dependencyParseSVOExtraction");

    conf.setOutputKeyClass(Text.class);
    conf.setOutputValueClass(Text.class);

    conf.setMapperClass(SVOMapClass.class);
    conf.setReducerClass(SumReducer.class);

    conf.setNumMapTasks(20);
    conf.setNumReduceTasks(50);
    conf.setMaxMapTaskFailuresPercent(1);
    // Gives each task JVM a 200 MB heap.
    conf.set("mapred.child.java.opts", "-Xmx200M");

    // Adds the semafor jar from the libDir setting, or its fallback path, to every task's
    // classpath.
    DistributedCache.addFileToClassPath(new Path(
        conf.get("edu.cmu.ml.rtw.mapred.libDir", "/user/exampleuser/lib") + "/semafor-semantic-parser.jar"), conf);

    String inputPaths = Defaults.GetValueOrDie(config, "input_path");

    FileInputFormat.setInputPaths(conf, inputPaths);
    String outputFile = Defaults.GetValueOrDie(config, "output_path");
    FileOutputFormat.setOutputPath(conf, new Path(outputFile));

    conf.set("extract_head_only", Defaults.GetValueOrDie(config, "extract_head_only"));
    conf.set("stem_verbs",Defaults.GetValueOrDie(config, "stem_verbs"));
    conf.set("ignore_case",Defaults.GetValueOrDie(config, "ignore_case"));
    // prep_obj is the only setting read through GetValueOrDefault, with "true" as its fallback
    // value.
    conf.set("prep_obj",Defaults.GetValueOrDefault((String)config.get("prep_obj"), "true"));
    
    JobClient.runJob(conf);
    return 0;
  }

  public static void main(String[] args) throws Exception {
    int res = ToolRunner.run(new Configuration(),
        new DependencyParseSVOExtractor(), args);
    System.exit(res);
  }
}
