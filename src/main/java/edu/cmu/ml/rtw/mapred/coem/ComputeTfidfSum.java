/*
 * Runs one Hadoop job that adds up a tfidf weight over all input items. The mapper reads each
 * line's second tab field as the item's support count, skips counts above 50000 as ComputeScores
 * does, and emits log(1 + m) times log(suppTot / count). Every record goes out under the one key
 * 'KEY', so a single reduce call sums them all and writes the total as the output key with an
 * empty value. suppTot and m come from the command line through the job settings.
 */
package edu.cmu.ml.rtw.mapred.coem;

import java.io.IOException;
import java.nio.charset.CharacterCodingException;
import java.util.Iterator;

import org.apache.commons.lang.mutable.MutableInt;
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

/**
 * Computes the sum of the tfidf weights of all of the input items,
 * using the field parsing and weighting of ComputeScores.
 */
public class ComputeTfidfSum extends Configured implements Tool {

  static byte[] hashSepBytes = null;
  static byte[] barsSepBytes = null;
  static byte[] tabSepBytes = null;
  static byte[] caretSepBytes = null;

  static char[] hashSep = new String(" -#- ").toCharArray();
  static char[] barsSep = new String("||").toCharArray();
  /**
   * Passed to ComputeScores.getNextField to split input lines at tabs.
   */
  static char[] tabSep = new String("\t").toCharArray();
  static char[] caretSep = new String("^^").toCharArray();

  static {
    try {
      hashSepBytes = Text.encode(" -#- ").array();
      barsSepBytes = Text.encode("||").array();
      tabSepBytes = Text.encode("\t").array();
      caretSepBytes = Text.encode("^^").array();
    } catch (CharacterCodingException e) {
      throw new RuntimeException(e);
    }
  }

  public static class MapClass extends MapReduceBase implements
      Mapper<LongWritable, Text, Text, Text> {

    /**
     * Set in configure from the job settings; suppTot must be an integer string here, while
     * ComputeScores parses it as a double.
     */
    double m;
    int suppTot;

    @Override
    public void configure(JobConf job) {
      suppTot = Integer.parseInt(job.get("biHF.suppTot"));
      m = Double.parseDouble(job.get("biHF.m"));
    }
    
    private Text outKey = new Text();
    private Text outVal = new Text();

    public void map(LongWritable key, Text value, OutputCollector<Text, Text> output, Reporter reporter)
        throws IOException {
      MutableInt pos = new MutableInt(0);
      int max = value.getLength();
      
      // The first field, the item, is skipped.
      ComputeScores.getNextField(value, tabSep, pos, max);
      String suppCntStr = ComputeScores.getNextField(value, tabSep, pos, max);
      int suppCnt = Integer.parseInt(suppCntStr);
      if (suppCnt > 50000) return;

      // A constant key sends every weight to one reduce call.
      outKey.set("KEY");
      // cnt is 0, so the weight is log(1 + m) times log(suppTot / suppCnt); m = 1, suppTot 1000
      // and suppCnt 10 give 0.693 * 4.605, about 3.19.
      double weightedCnt = ComputeScores.tfidfWeight(m, 0, suppTot, suppCnt);
      outVal.set(Double.toString(weightedCnt));
      output(outKey, outVal, output);
    }

    /**
     * Prints when no collector is given, so map can run outside a job.
     */
    private void output(Text k, Text v, OutputCollector<Text, Text> output) throws IOException {
      if (output == null) {
        System.out.println(k + "---" + v);
      }
      else {
        output.collect(k, v);
      }
    }
  }

  public static class ReduceClass extends MapReduceBase implements
      Reducer<Text, Text, Text, Text> {

    /**
     * Shared empty value written beside each sum.
     */
    Text empty = new Text();
    
    public void reduce(Text key, Iterator<Text> values, OutputCollector<Text, Text> output, Reporter reporter)
        throws IOException {

      Text out = new Text();
      double totWeightedCnt = 0.0;
      
      while (values.hasNext()) {
        Text val = values.next();
        // Each value is the decimal string the mapper wrote with Double.toString.
        totWeightedCnt += Double.parseDouble(val.toString());
      }

      out.set(Double.toString(totWeightedCnt));
      
      // The sum is written as the key, so the output line starts with the number.
      output.collect(out, empty);
    }
  }

  static int printUsage() {
    System.out.println("ComputeTfidfTotals <input> <output> <suppTot> <m>");
    ToolRunner.printGenericCommandUsage(System.out);
    return -1;
  }

  /**
   * Takes input, output, suppTot and m; any other count prints usage and returns -1.
   */
  public int run(String[] args) throws Exception {
    if (args.length != 4) {
      return printUsage();
    }

    JobConf conf = new JobConf(getConf(), ComputeTfidfSum.class);
    FileInputFormat.setInputPaths(conf, args[0]);
    FileOutputFormat.setOutputPath(conf, new Path(args[1]));
    
    // Only commons-lang is shipped, since this job uses MutableInt but no Trove classes.
    DistributedCache.addFileToClassPath(new Path(conf.get("edu.cmu.ml.rtw.mapred.libDir", "/user/hadoopuser2/coem") + "/commons-lang-2.4.jar"), conf);
    
    conf.setJobName("Computing TFIDF sums");

    conf.setOutputKeyClass(Text.class);
    conf.setOutputValueClass(Text.class);
    conf.setMapOutputValueClass(Text.class);
    conf.setMapOutputKeyClass(Text.class);

    conf.setMapperClass(MapClass.class);
    conf.setReducerClass(ReduceClass.class);

    conf.set("biHF.suppTot", args[2]);
    conf.set("biHF.m", args[3]);

    JobClient.runJob(conf);
    
    return 0;
  }

  public static void main(String[] args) throws Exception {
    int res = ToolRunner.run(new Configuration(), new ComputeTfidfSum(), args);
    System.exit(res);
  }
}
