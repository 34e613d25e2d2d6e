/*
 * Hadoop job that reads tab-separated count lines shaped "<left> -#- <right>\t<data>" (context
 * lines) or "<left> -$- <right>\t<data>" (NP lines) and, depending on a numeric mode, either
 * extracts count rows or groups data into per-key vectors. Modes 0 and 1 are map-only and copy the
 * data of "#CNT#" rows for NP lines or context lines respectively. Modes 2 and 3 skip "#CNT#" rows
 * and key every other row by NP pair or by context, and Reduce joins all values of a key into one
 * tab-separated line. All four mappers parse the line the same way and wrap any failure with the
 * record offset and input file.
 */
package edu.cmu.ml.rtw.mapred.allpairs;

import edu.cmu.ml.rtw.mapred.util.TextFlexBuilder;

import java.io.IOException;
import java.util.Iterator;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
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
import org.apache.log4j.Logger;

public class AllPairsCountVectorsGenerator extends Configured implements Tool {
  static private final Logger log = Logger
      .getLogger(AllPairsCountVectorsGenerator.class);
  protected final static String tabStr = "\t";
  /**
   * Written after every value in Reduce, so each joined line ends with a trailing tab.
   */
  protected final static Text tabText = new Text("\t");
  /**
   * Separator for context lines, also appended to each mode 2 and 3 map output value; both
   * separators are five characters, which every "+ 5" offset below relies on.
   */
  protected final static String contextSepStr = " -#- ";
  protected final static String npSepStr = " -$- ";

  /*
     For each NP count line, outputs key:<NP, arguments ordered> value:<count>
  */
  public static class NPCountMapClass extends MapReduceBase implements
      Mapper<LongWritable, Text, Text, Text> {
    /**
     * Reused across map calls instead of allocating per record.
     */
    private Text outKey = new Text();
    private Text outValue = new Text();

    public void map(LongWritable key, Text value,
        OutputCollector<Text, Text> output, Reporter reporter)
        throws IOException {
      try {
        // Byte offset of the first tab; everything after it is the data copied to the output.
        int tabIndex = value.find(tabStr);
        if (tabIndex == -1) {
          throw new RuntimeException("No tab found");
        }
        boolean isContext = true;
        // The context separator is searched first, so a line containing both separators is treated
        // as a context line.
        int sepIndex = value.find(contextSepStr);
        if (sepIndex == -1) {
          sepIndex = value.find(npSepStr);
          if (sepIndex == -1) {
            throw new RuntimeException("No -#- found");
          }
          isContext = false;
        }
        if (sepIndex == 0) {
          throw new RuntimeException("No NP or context before -#-");
        }
        // Worked example "a -$- #CNT#\t7": sepIndex 1, tabIndex 11, 6 < 11 passes, and bytes 6..10
        // decode to "#CNT#".
        if (sepIndex + 5 >= tabIndex) {
          throw new RuntimeException("Nothing between -#- and tab: ");
        }
        String yStr =
            Text.decode(value.getBytes(), sepIndex + 5, tabIndex - sepIndex - 5);
        // Only NP lines whose right side is exactly "#CNT#" are emitted; every other line is
        // silently dropped.
        if (yStr.equals("#CNT#") && !isContext) {
          String npString = Text.decode(value.getBytes(), 0, sepIndex);
          int ind = npString.indexOf(" || ");
          if (ind >= 0) {
            String arg1 = npString.substring(0, ind);
            String arg2 = npString.substring(ind + 4);
            // Puts the two arguments in String.compareTo order so "zeta || alpha" and "alpha ||
            // zeta" produce the same key "alpha || zeta".
            if (arg2.compareTo(arg1) < 0) {
              npString = arg2 + " || " + arg1;
            }
          }
          outKey.set(npString);
          outValue.set(value.getBytes(), tabIndex + 1, value.getLength()
              - tabIndex - 1);
          // The input Text is overwritten only after its bytes were copied into outKey and
          // outValue, so this line must stay after those copies.
          value.set(" ");
          output.collect(outKey, outValue);
        }
      } catch (Exception e) {
        // Assumes file-based input, since the split is cast to FileSplit to report the path.
        throw new RuntimeException("At position " + key + " of "
            + ((FileSplit) reporter.getInputSplit()).getPath(), e);
      }
    }
  }

  /*
     For each context count line, outputs key:<context> value:<count>
  */
  public static class ContextCountMapClass extends MapReduceBase implements
      Mapper<LongWritable, Text, Text, Text> {
    private Text outKey = new Text();
    private Text outValue = new Text();

    public void map(LongWritable key, Text value,
        OutputCollector<Text, Text> output, Reporter reporter)
        throws IOException {
      try {
        int tabIndex = value.find(tabStr);
        if (tabIndex == -1) {
          throw new RuntimeException("No tab found");
        }
        boolean isContext = true;
        int sepIndex = value.find(contextSepStr);
        if (sepIndex == -1) {
          sepIndex = value.find(npSepStr);
          if (sepIndex == -1) {
            throw new RuntimeException("No -#- found");
          }
          isContext = false;
        }
        if (sepIndex == 0) {
          throw new RuntimeException("No NP or context before -#-");
        }
        if (sepIndex + 5 >= tabIndex) {
          throw new RuntimeException("Nothing between -#- and tab: ");
        }
        String yStr =
            Text.decode(value.getBytes(), sepIndex + 5, tabIndex - sepIndex - 5);
        // Mirror of NPCountMapClass for context lines; the key is the raw context bytes, with no
        // argument reordering.
        if (yStr.equals("#CNT#") && isContext) {
          outKey.set(value.getBytes(), 0, sepIndex);
          outValue.set(value.getBytes(), tabIndex + 1, value.getLength()
              - tabIndex - 1);
          value.set(" ");
          output.collect(outKey, outValue);
        }
      } catch (Exception e) {
        throw new RuntimeException("At position " + key + " of "
            + ((FileSplit) reporter.getInputSplit()).getPath(), e);
      }
    }
  }

  /*
      |- key is NP||NP
      |- value is <context> contextSep <value>
  */
  public static class NPContextMapClass extends MapReduceBase implements
      Mapper<LongWritable, Text, Text, Text> {
    private Text outKey = new Text();
    private Text outValue = new Text();
    /**
     * Created once per task in configure, so map relies on configure having run; it is cleared
     * after each collect so records never mix.
     */
    protected TextFlexBuilder buff = null;

    @Override
    public void configure(JobConf job) {
      super.configure(job);
      String tmpDir = job.getJobLocalDir();
      buff = new TextFlexBuilder(tmpDir);
    }

    public void map(LongWritable key, Text value,
        OutputCollector<Text, Text> output, Reporter reporter)
        throws IOException {
      try {
        int tabIndex = value.find(tabStr);
        if (tabIndex == -1) {
          throw new RuntimeException("No tab found");
        }
        boolean isContext = true;
        int sepIndex = value.find(contextSepStr);
        if (sepIndex == -1) {
          sepIndex = value.find(npSepStr);
          if (sepIndex == -1) {
            throw new RuntimeException("No -#- found");
          }
          isContext = false;
        }
        if (sepIndex == 0) {
          throw new RuntimeException("No NP or context before -#-");
        }
        if (sepIndex + 5 >= tabIndex) {
          throw new RuntimeException("Nothing between -#- and tab: ");
        }
        String npString =
            Text.decode(value.getBytes(), sepIndex + 5, tabIndex - sepIndex - 5);
        // Count rows are dropped here; only pattern and NP co-occurrence rows reach the reducer.
        if (npString.equals("#CNT#")) {
          return;
        }
        String contextString = Text.decode(value.getBytes(), 0, sepIndex);

        // The data after the tab is loaded into buff before value is overwritten on the next line,
        // which would otherwise lose those bytes.
        buff.set(value.getBytes(), tabIndex + 1, value.getLength() - tabIndex
            - 1);
        value.set(" ");
        // Only patterns naming both arg1 and arg2 can have their arguments swapped; all others are
        // emitted unchanged.
        if (contextString.contains("arg1") && contextString.contains("arg2")) {
          // verify that it is argument-ordered properly
          int ind = npString.indexOf(" || ");
          if (ind < 0) {
            // With no " || " in the NP, nothing is reordered; the two branches only choose which
            // warning to print, by whether the pattern starts or ends with '_'.
            if (contextString.charAt(0) != '_'
                && contextString.charAt(contextString.length() - 1) != '_') {
              System.err.println("Apparent relation pattern \""
                  + contextString + "\" contains no ||.  NP is \"" + npString
                  + "\"");
            } else {
              System.err
                  .println("Not argument-flipping NP for suspicious pattern \""
                      + contextString
                      + "\" and charAt-1 is '"
                      + npString.charAt(npString.length() - 1) + "'");
            }
          } else {
            String arg1 = npString.substring(0, ind);
            String arg2 = npString.substring(ind + 4);
            if (arg2.compareTo(arg1) < 0) {
              // Swaps the first arg1 and arg2 through a temporary arg3, e.g. "arg1 loves arg2"
              // becomes "arg3 loves arg2", then "arg3 loves arg1", then "arg2 loves arg1",
              // matching the reordered NP pair.
              contextString =
                  contextString.replaceFirst("arg1", "arg3")
                      .replaceFirst("arg2", "arg1").replaceFirst("arg3", "arg2");
              npString = arg2 + " || " + arg1;
            }
          }
        }
        outKey.set(npString);
        // The output value is built from buff together with the pattern and the context separator,
        // so the reducer sees which pattern each data block belongs to.
        output.collect(outKey, buff.toText(contextString + contextSepStr));
        // Clearing after collect keeps this record's bytes out of the next record, even though
        // buff is reused.
        buff.clear();
      } catch (Exception e) {
        throw new RuntimeException("At position " + key + " of "
            + ((FileSplit) reporter.getInputSplit()).getPath(), e);
      }
    }
  }

  public static class ContextNPMapClass extends MapReduceBase implements
      Mapper<LongWritable, Text, Text, Text> {
    private Text outKey = new Text();
    private Text outValue = new Text();
    protected TextFlexBuilder buff = null;

    @Override
    public void configure(JobConf job) {
      super.configure(job);
      String tmpDir = job.getJobLocalDir();
      buff = new TextFlexBuilder(tmpDir);
    }

    public void map(LongWritable key, Text value,
        OutputCollector<Text, Text> output, Reporter reporter)
        throws IOException {
      try {
        int tabIndex = value.find(tabStr);
        if (tabIndex == -1) {
          throw new RuntimeException("No tab found");
        }
        boolean isContext = true;
        int sepIndex = value.find(contextSepStr);
        if (sepIndex == -1) {
          sepIndex = value.find(npSepStr);
          if (sepIndex == -1) {
            throw new RuntimeException("No -#- found");
          }
          isContext = false;
        }
        if (sepIndex == 0) {
          throw new RuntimeException("No NP or context before -#-");
        }
        if (sepIndex + 5 >= tabIndex) {
          throw new RuntimeException("Nothing between -#- and tab: ");
        }
        String npString =
            Text.decode(value.getBytes(), sepIndex + 5, tabIndex - sepIndex - 5);
        if (npString.equals("#CNT#")) {
          return;
        }
        String contextString = Text.decode(value.getBytes(), 0, sepIndex);

        buff.set(value.getBytes(), tabIndex + 1, value.getLength() - tabIndex
            - 1);
        value.set(" ");
        // Keyed by the context as written; unlike mode 2, no argument ordering is applied to
        // either side.
        outKey.set(contextString);
        output.collect(outKey, buff.toText(npString + contextSepStr));
        buff.clear();
      } catch (Exception e) {
        throw new RuntimeException("At position " + key + " of "
            + ((FileSplit) reporter.getInputSplit()).getPath(), e);
      }
    }
  }

  public static class Reduce extends MapReduceBase implements
      Reducer<Text, Text, Text, Text> {
    protected TextFlexBuilder buff = null;
    /**
     * Fewest values a key needs in order to be written; set once in configure.
     */
    protected int minValues;

    @Override
    public void configure(JobConf job) {
      super.configure(job);
      String tmpDir = job.getJobLocalDir();
      buff = new TextFlexBuilder(tmpDir);

      // Defaults to 1 when the property is absent, which yields minValues 2.
      double thresholdFactor = 1;
      String factorStr =
          job.get("edu.cmu.ml.rtw.mapred.allpairs.threshold-factor");
      if (factorStr != null) {
        thresholdFactor = Double.parseDouble(factorStr);
      }

      minValues = 2;
      // Any factor below 0.00001, such as 0, lowers the minimum to one value; the factor has no
      // other effect here.
      if (thresholdFactor < 0.00001) {
        // Without a threshold, keys with a single value are kept too.
        minValues = 1;
      }
    }

    // Joins all values for a key into a single tab-separated line
    @Override
    public void reduce(Text key, Iterator<Text> values,
        OutputCollector<Text, Text> output, Reporter reporter)
        throws IOException {
      // An empty key is fatal and fails the task.
      if (key.getLength() == 0) {
        throw new RuntimeException("Zero-length key");
      }

      int cnt = 0;

      // Values A and B give "A\tB\t" with cnt 2.
      while (values.hasNext()) {
        buff.append(values.next());
        buff.append(tabText);
        cnt++;
      }

      if (cnt < minValues) {
        // Cleared before returning so the dropped key's values do not carry into the next key.
        buff.clear();
        return;
      }

      // The limit is 650 * 1024 * 1024 = 681,574,400 bytes; a larger line is replaced by a marker
      // giving its size in whole megabytes, e.g. "truncation:toolong 700MB", and buff is still
      // cleared below.
      if (buff.getLength() > 650 * 1024 * 1024) {
        Text alternate = new Text();
        alternate.set("truncation:toolong " + (buff.getLength() / (1024 * 1024))
            + "MB");
        output.collect(key, alternate);
      } else {
        output.collect(key, buff.toText());
      }
      buff.clear();
    }
  }

  @Override
  public int run(String[] args) throws Exception {
    // Exactly three arguments are required: mode, input path, output path; anything else prints
    // usage and returns -1.
    if (args.length != 3) {
      System.out.println("ERROR: Wrong number of parameters: " + args.length
          + " instead of 3.");
      return printUsage();
    }

    JobConf conf = new JobConf(getConf(), AllPairsCountVectorsGenerator.class);
    conf.setJobName("generateAllPairsCountVectors");

    conf.setMapOutputValueClass(Text.class);
    conf.setMapOutputKeyClass(Text.class);
    conf.setOutputKeyClass(Text.class);
    conf.setOutputValueClass(Text.class);

    // A mode outside 0 to 3 matches no case, so no mapper class is set here; a non-numeric mode
    // throws NumberFormatException.
    int mode = Integer.parseInt(args[0]);
    switch (mode) {
    case 0:
      conf.setMapperClass(NPCountMapClass.class);
      break;
    case 1:
      conf.setMapperClass(ContextCountMapClass.class);
      break;
    case 2:
      conf.setMapperClass(NPContextMapClass.class);
      break;
    case 3:
      conf.setMapperClass(ContextNPMapClass.class);
      break;
    }
    conf.setReducerClass(Reduce.class);
    // Modes 0 and 1 run with zero reduce tasks, so map output is written directly and Reduce,
    // including its threshold, applies only to modes 2 and 3.
    if (mode < 2) {
      conf.setNumReduceTasks(0);
    }
    // Per-task heap and memory limits passed to the cluster.
    conf.set("mapred.child.java.opts", "-Xmx1400M");
    conf.set("mapred.job.map.memory.mb", "2000");
    conf.set("mapred.job.reduce.memory.mb", "2300");

    FileInputFormat.setInputPaths(conf, args[1]);
    FileOutputFormat.setOutputPath(conf, new Path(args[2]));

    // Blocks until the job finishes and throws if it fails, so 0 is returned only after a
    // completed job.
    JobClient.runJob(conf);
    return 0;
  }

  /**
   * Runs the tool with the given command line arguments.
   */
  public static void main(String[] args) throws Exception {
    // ToolRunner applies generic Hadoop options to the Configuration and passes the remaining
    // arguments to run.
    int res =
        ToolRunner.run(new Configuration(), new AllPairsCountVectorsGenerator(),
            args);
    System.exit(res);
  }

  /**
   * Returns -1 so run can hand it straight back as a failure exit code.
   */
  static int printUsage() {
    System.out.println("allPairsCountVectorsGenerator <mode> <input> <output>");
    ToolRunner.printGenericCommandUsage(System.out);
    return -1;
  }
}
