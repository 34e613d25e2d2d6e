/*
 * A Hadoop job that merges tab-separated sentence records read from one or more input paths. The
 * mapper splits each line at its tab into the sentence key and a value that holds a count,
 * optionally followed by a space and document IDs. The reducer sums the counts for each sentence
 * and concatenates the ID lists, so its output has the same count-then-IDs value form. main passes
 * the command line through ToolRunner, which parses the generic Hadoop options before run sees the
 * remaining arguments.
 */
package edu.cmu.ml.rtw.mapred.sentences;

import edu.cmu.ml.rtw.mapred.util.TextFlexBuilder;

import java.io.IOException;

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

/**
 * Merges sets of sentences, summing the counts of each unique sentence and
 * concatenating any document IDs attached to it.
 */
public class UnionUniqueSentences extends Configured implements Tool {
  static final Logger log = Logger.getLogger(UnionUniqueSentences.class);

  static final String tabStr = "\t";
  static final String spaceStr = " ";
  /**
   * Separator the reducer inserts between ID lists taken from different values.
   */
  static final Text spaceText = new Text(" ");

  /**
   * Splits each line at its single tab into the sentence key and a value
   * holding the count, optionally followed by a space and document IDs.
   */
  public static class MapClass
      extends Mapper<LongWritable, Text, Text, Text> {
    protected Text outKey = new Text();
    protected Text outValue = new Text();

    @Override
    public void map(LongWritable key, Text value, Context context)
        throws IOException {
      try {
        int tabPos = value.find(tabStr);
        if (tabPos < 0) {
          throw new RuntimeException(
              "Line contains no delimiting tab");
        }

        // A second tab would make the value ambiguous, so the line is rejected instead of folding
        // the extra tab into the IDs.
        if (value.find(tabStr, tabPos + 1) >= 0) {
          throw new RuntimeException(
              "Sentence counts / ids contains a tab");
        }

        // getBytes returns the backing array, which can be longer than the text, so both copies
        // use explicit offsets and lengths. For the line "a b\t3 d1" the key is "a b" and the
        // value is "3 d1".
        outKey.set(value.getBytes(), 0, tabPos);
        outValue.set(value.getBytes(), tabPos + 1,
            value.getLength() - tabPos - 1);
        context.write(outKey, outValue);
        outKey.clear();
        outValue.clear();
      } catch (Exception e) {
        // Wraps any failure with the byte offset and the input file name, so the bad line can be
        // located.
        throw new RuntimeException("At position " + key + " of " + (
            (FileSplit) context.getInputSplit()).getPath().getName(), e);
      }
    }
  }

  /**
   * Sums the counts for each sentence and appends any document IDs after
   * the total.
   */
  public static class ReduceClass extends Reducer<Text, Text, Text, Text> {
    protected String tmpDir = null;

    @Override
    protected void setup(Context context) throws IOException,
        InterruptedException {
      super.setup(context);
      // Directory handed to TextFlexBuilder; it is null when the property is unset.
      tmpDir = context.getConfiguration().get("job.local.dir");
    }

    @Override
    public void reduce(Text key, Iterable<Text> values, Context context)
        throws IOException {
      try {
        Long sum = 0L;
        TextFlexBuilder idList = new TextFlexBuilder(tmpDir);
        boolean haveAnyIDs = false;
        // Set when the IDs appended last do not end with a space, so the next ones need one.
        boolean idsNeedSpace = false;
  
        for (Text value : values) {
          // A value with no space is a bare count. Otherwise the text before the first space is
          // the count and everything after it is the ID list.
          int spacePos = value.find(" ");
          long count;
          if (spacePos < 0) {
            count = Long.parseLong(value.toString());
          } else {
            if (idsNeedSpace) {
              idList.append(spaceText.getBytes(), 0, spaceText.getLength());
            }
            haveAnyIDs = true;
            count = Long.parseLong(Text.decode(value.getBytes(), 0, spacePos));
            idList.append(value.getBytes(), spacePos + 1,
                value.getLength() - spacePos - 1);
            // Looks at the last byte of this value. For the values "2 d1" then "3 d2 ", a space is
            // inserted only before d2, giving "d1 d2 ", and a following value needs no extra
            // space.
            idsNeedSpace = value.getBytes()[value.getLength() - 1] != ' ';
          }
          sum += count;
        }
        String sumStr = sum.toString();
        // The total gets a trailing space only when IDs were seen, so a sentence with counts alone
        // is written as the bare sum.
        if (haveAnyIDs) {
          sumStr = sumStr + " ";
        }
        context.write(key, idList.toText(sumStr));
        idList.clear();
      } catch (Exception e) {
        throw new RuntimeException("Uncaught exception", e);
      }
    }
  }

  static int printUsage() {
    System.out.println("UnionUniqueSentences <input> <output>");
    System.out.println("<intput> may be a comma-delimited list of paths " +
                       "to sets of sentences");
    ToolRunner.printGenericCommandUsage(System.out);
    return -1;
  }

  @Override
  public int run(String[] args) throws Exception {
    Job job = new Job(getConf());
    job.setJobName("UnionUniqueSentences");

    job.setMapOutputKeyClass(Text.class);
    job.setMapOutputValueClass(Text.class);
    job.setOutputKeyClass(Text.class);
    job.setOutputValueClass(Text.class);

    job.setJarByClass(UnionUniqueSentences.class);
    job.setMapperClass(MapClass.class);        
    job.setReducerClass(ReduceClass.class);

    job.setInputFormatClass(TextInputFormat.class);

    // These settings are applied before the argument check. The timeout of 1200000 ms is 20
    // minutes.
    job.getConfiguration().set("mapred.job.map.memory.mb", "2000");
    job.getConfiguration().set("mapred.job.reduce.memory.mb", "2000");
    job.getConfiguration().set("mapred.child.java.opts", "-Xmx1400M");
    job.getConfiguration().set("mapred.task.timeout", "1200000");

    if (args.length != 2) {
      return printUsage();
    }

    FileInputFormat.setInputPaths(job, args[0]);
    FileOutputFormat.setOutputPath(job, new Path(args[1]));

    boolean success = job.waitForCompletion(true);
    // A failed job returns 1, and a wrong argument count returns -1 through printUsage, so the
    // process exit code is nonzero in both cases.
    return success ? 0 : 1;
  }

  public static void main(String[] args) throws Exception {
    int res = ToolRunner.run(new Configuration(), new UnionUniqueSentences(), args);
    System.exit(res);
  }

}
