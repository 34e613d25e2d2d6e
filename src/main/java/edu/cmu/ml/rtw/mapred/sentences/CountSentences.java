package edu.cmu.ml.rtw.mapred.sentences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.apache.log4j.Logger;

/** Count number of occurrences of sentence patterns.  Given unique sentences with
 * their counts, output how many sentences occur with each count. */
public class CountSentences extends Configured implements Tool
{
	/**
	 * Log4j logger for this class.
	 */
	private static final Logger log = Logger.getLogger(CountSentences.class);
  protected static final String tabStr = "\t";
  protected static final String spaceStr = " ";
  protected static final String cntStr = "#CNT#";
  protected static final Text cntText = new Text(cntStr);
  /**
   * Counts the records for sentences
   */
  public static class MapClass
      extends Mapper<LongWritable, Text, Text, Text> {

    protected Text countText = new Text();
    protected Text sentenceText = new Text();
    
    protected static final Text cntText = new Text(cntStr);
    /**
     * Static, so one counter is shared by every MapClass instance in the same JVM; it counts input
     * lines for sampling the total.
     */
    protected static long sentenceCnt = 0;

    public void map(LongWritable key, Text value, Context context)
            throws IOException {
      try {
        // Input file has sentences occurrences on separate lines
        // each line is w1 w2 ... wn \t count
        // where each wi is token/pos

        // locate tab delimiter
        int tabPos = value.find(tabStr);
        if(tabPos < 0)
          throw new RuntimeException("Line contains no delimiting tab: " + value);
        // Exactly one tab is required: the sentence is everything before it and the count comes
        // after it.
        if(value.find(tabStr, tabPos + 1) >= 0)
          throw new RuntimeException("Multiple tabs on line");

        // Locate the end of the sentence occurrence count
        int spacePos = value.find(spaceStr, tabPos + 1);
        // The count runs from after the tab to the first space, or to the end of the line. For
        // example, "a/DT b/NN\t42 x" gives "42".
        if (spacePos < 0)
          countText.set(value.getBytes(), tabPos + 1, value.getLength() - tabPos - 1);
        else
          countText.set(value.getBytes(), tabPos + 1, spacePos - tabPos - 1);

        // set up sentence portion included with frequency
        sentenceText.set(value.getBytes(), 0, tabPos);

        // A non-numeric count throws here, and the catch below wraps it with the line's position.
        long cnt = Long.parseLong(countText.toString());
        // Sentences at or above the threshold are emitted with their text under their count; below
        // it, only an empty value is emitted so the reducer can count them.
        if (cnt >= freqSentenceThreshold)
          context.write(countText, sentenceText);
        else
          context.write(countText, new Text());

        // The buffer is reused across map calls.
        sentenceText.clear();

        // input sentence count is always one per line
        sentenceCnt += 1;

        // Sampling: only every totalEstimateModulo-th line sends its count to the total. With 20,
        // lines 20, 40 and 60 do. A modulo of 0 or less sends every line.
        if(totalEstimateModulo > 0 && sentenceCnt % totalEstimateModulo != 0)
          return;

        // Modulo indicates output this record and part of count
        context.write(cntText, countText);
      }
      catch(Exception e) {
        // Byte offset plus file path, so a bad input line can be found.
        throw new RuntimeException("At position " + key + " of " + ((FileSplit)context.getInputSplit()).getPath(), e);
      }
    }
  }

  // only output frequencies more than this
  static long freqSentenceThreshold = 100000;
  // Maximum number of sentences to output per frequency
  static long maxSentencesPerFreq = 100;
  // If we are doing a sampling estimate of the total, then this indicates the modulo to apply.
  // Must also be reflected in code counting total sentences above.
  static long totalEstimateModulo = 20;

  /** A reducer class that just uses previously computed sentence frequencies. */
  public static class ReduceClass extends Reducer<Text, Text, Text, Text> {

    public void reduce(Text key, Iterable<Text> values, Context context)
           throws IOException{
      try {
        // Values under #CNT# are per-line counts. Every other key is a numeric count from the
        // mapper.
        if(key.equals(cntText)) {
          long totalUniqueSentences = 0;
          long totalSentences = 0;
          for (Text value : values) {
            // totalUniqueSentences counts sampled lines, while totalSentences sums their counts.
            totalUniqueSentences += 1;
            totalSentences += Long.parseLong(value.toString());
          }

          // Scales the sample back up using the same static modulo the mapper used. For example,
          // 50 sampled lines at modulo 20 estimate 1000.
          if(totalEstimateModulo > 0) {
            totalSentences *= totalEstimateModulo;
            totalUniqueSentences *= totalEstimateModulo;
          }

          // Key -1 carries the scaled sum of counts and key -2 the scaled line count.
          context.write(new Text("-1"), new Text(Long.toString(totalSentences)));
          context.write(new Text("-2"), new Text(Long.toString(totalUniqueSentences)));
        }
        else {
          // Throws if the key is not numeric.
          long cnt = Long.parseLong(key.toString());
          long numSentences = 0;
          List<Text> sentencesToReport = null;
          long sentencesReported = 0;

          // High counts keep sample sentences; below the threshold, only the number of sentences
          // is written.
          if (cnt >= freqSentenceThreshold) {
            sentencesToReport = new ArrayList<Text>();
          }

          for (Text value : values) {
            numSentences += 1;
            // At most maxSentencesPerFreq copies are kept, but numSentences still counts every
            // value.
            if (sentencesToReport != null && sentencesReported < maxSentencesPerFreq) {
              // the framework reuses the value object, so keep a copy
              sentencesToReport.add(new Text(value));
              sentencesReported += 1;
            }
          }

          if (sentencesToReport == null) {
            context.write(key, new Text(Long.toString(numSentences)));
          }
          else {
            for (Text sentence : sentencesToReport) {
              // One output line per kept sentence, with value "numSentences\tsentence".
              context.write(key, new Text(numSentences + tabStr + sentence));
            }
          }
        }
      }
      catch (Exception e) {
        throw new RuntimeException("Uncaught exception", e);
      }
    }
  }

  static int printUsage() {
    System.out.println("CountSentences <input> <output>");
    System.out.println("<intput> should be unique sentences");
    ToolRunner.printGenericCommandUsage(System.out);
    // A nonzero result makes main exit with a failure status.
    return -1;
  }

  /**
   * The main driver for the sentence count map/reduce program.
   * Invoke this method to submit the map/reduce job.
   * @throws IOException When there is communication problems with the
   *                     job tracker.
   */
  public int run(String[] args) throws Exception {
    Job job = new Job(getConf());
    job.setJobName("CountSentences");

    job.setMapOutputKeyClass(Text.class);
    job.setMapOutputValueClass(Text.class);

    job.setOutputKeyClass(Text.class);
    job.setOutputValueClass(Text.class);

    job.setJarByClass(CountSentences.class);

    job.setMapperClass(MapClass.class);
    job.setReducerClass(ReduceClass.class);
    job.setInputFormatClass(TextInputFormat.class);

    // Child heap of 500 MB; task timeout of 12,000,000 ms, which is 200 minutes.
    job.getConfiguration().set("mapred.child.java.opts", "-Xmx500M");
    job.getConfiguration().set("mapred.task.timeout", "12000000");

    // Checked after the job is configured; nothing is submitted unless there are exactly two
    // arguments.
    if(args.length != 2)
      return printUsage();

    FileInputFormat.setInputPaths(job, args[0]);
    FileOutputFormat.setOutputPath(job, new Path(args[1]));

    // Blocks and reports progress; returns 0 on success, 1 on failure.
    return job.waitForCompletion(true) ? 0 : 1;
  }

  public static void main(String[] args) throws Exception {
    int res = ToolRunner.run(new Configuration(), new CountSentences(), args);
    System.exit(res);
  }
}
