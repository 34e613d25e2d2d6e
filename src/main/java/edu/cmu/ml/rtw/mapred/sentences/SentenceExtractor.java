/*
 * Turns document plaintext into POS-tagged sentences and collects, for each distinct sentence, the
 * IDs of the documents it came from. Mapper tags text through the shared SentenceUtil and emits
 * each tagged sentence keyed to its document ID. Reducer either buffers every ID in a
 * TextFlexBuilder or only counts them, and drops sentences whose ID count exceeds a limit.
 * configure supplies the job-local directory that reduce hands to TextFlexBuilder, and setup puts
 * library jars on the task classpath.
 */
package edu.cmu.ml.rtw.mapred.sentences;

import edu.cmu.ml.rtw.mapred.util.TextFlexBuilder;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.apache.hadoop.filecache.DistributedCache;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.Reporter;
import org.apache.log4j.Logger;

/**
 * M/R utility routines for sentences.
 */
public class SentenceExtractor {
  private static final Logger log = Logger.getLogger(SentenceExtractor.class);

  protected static final SentenceUtil su = new SentenceUtil();

  public static class Mapper {
    /**
     * One Text is reset for each sentence rather than allocating a new one per sentence.
     */
    private Text phrase = new Text();

    /** Emit the POS-tagged sentences of a single document. */
    public void map(String plaintext, Text docID, OutputCollector<Text, Text> output, Reporter reporter) {
      try {
        List<String> taggedSentences = su.posTagPlaintextDocument(plaintext, docID.toString());

        for (String sentence : taggedSentences) {
          phrase.set(sentence);
          output.collect(phrase, docID);
        }
      }
      catch (Exception e) {
        // The text is cut to 256 characters plus "..." so the exception message stays bounded for
        // long documents.
        String tmp = plaintext;
        if (tmp.length() > 256)
          tmp = tmp.substring(0, 256) + "...";
        throw new RuntimeException(docID + ": Procesing text \"" + tmp + "\"", e);
      }
    }
  }

  public static class Reducer {
    protected String tmpDir = null;
    protected boolean emitDocIDs;
    /**
     * A value of zero or below turns the ID-count filter off.
     */
    protected int maxIDFilter;

    public Reducer(boolean emitDocIDs, int maxIDFilter) {
      super();
      this.emitDocIDs = emitDocIDs;
      this.maxIDFilter = maxIDFilter;
    }

    public void configure(JobConf job) {
      tmpDir = job.getJobLocalDir();
    }

    public void reduce(Text key, Iterator<Text> values, OutputCollector<Text, Text> output, Reporter reporter) {
      try {
        String delimiter = " ";
        TextFlexBuilder tb = new TextFlexBuilder(tmpDir);

        // Values are counted even when emitDocIDs is false, so the plain count never needs the
        // buffer.
        int numValues = 0;
        while (values.hasNext()) {
          numValues++;
          Text value = values.next();
          if (emitDocIDs) {
            try {
              // Logs every 5,000,000th ID, e.g. at 5,000,000 and 10,000,000, to show progress on
              // very common sentences.
              if ((numValues % 5000000) == 0)
                log.info("At " + numValues + " ids for sentence:" + key);
              tb.append(value + " ");
            }
            catch (Exception e) {
              throw new RuntimeException("value \"" + value + "\"", e);
            }
          }
        }
        // Integer division floors the quotient, so the log below fires only once it reaches 51.
        long valueLenMB = tb.getLength() / (1024 * 1024);
        if (valueLenMB > 50)
          log.info(numValues + " doc ids results in value length of " + valueLenMB + "MB+ for sentence:" + key);

        // Checked after all values are read, so with maxIDFilter 1000 a sentence with 1001 IDs
        // produces no output at all.
        if (maxIDFilter > 0 && numValues > maxIDFilter) {
          log.warn("Ignoring sentence with too many (" + numValues + ") IDs:" + key);
          tb.clear();
          return;  // i.e., return without any output
        }

        if (emitDocIDs) {
          output.collect(key, tb.toText(numValues + " "));
          tb.clear();
        }
        else {
          // Without IDs the value is just the count, e.g. "3".
          output.collect(key, new Text(Integer.toString(numValues)));
        }
      }
      catch (Exception e) {
        throw new RuntimeException("reduce for key \"" + key + "\"", e);
      }
    }
  }

  /**
   * Each jar path uses the libDir setting, or the default directory when that setting is absent.
   */
  public static void setup(JobConf conf) throws IOException {
    DistributedCache.addFileToClassPath(new Path(conf.get("edu.cmu.ml.rtw.mapred.libDir", "/user/hadoopuser/lib") + "/opennlp-tools-1.5.1-incubating.jar"), conf);
    DistributedCache.addFileToClassPath(new Path(conf.get("edu.cmu.ml.rtw.mapred.libDir", "/user/hadoopuser/lib") + "/opennlp-maxent-3.0.1-incubating.jar"), conf);
    DistributedCache.addFileToClassPath(new Path(conf.get("edu.cmu.ml.rtw.mapred.libDir", "/user/hadoopuser/lib") + "/trove-2.0.4.jar"), conf);
  }
}
