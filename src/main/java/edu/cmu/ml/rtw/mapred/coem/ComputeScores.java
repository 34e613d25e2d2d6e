/*
 * Runs one Hadoop job that spreads each item's predicted scores onto the contexts it co-occurs
 * with and rescores them per context. The mapper turns a line of item, support count, scores and
 * tab-separated context -#- count pairs into one record per context, keyed by that context. The
 * reducer weights each item with tfidfWeight, sums score times weight per prediction, and divides
 * by a total that starts at m times suppTot. All field splitting goes through getNextField, which
 * walks byte offsets of the Text values.
 */
package edu.cmu.ml.rtw.mapred.coem;

import gnu.trove.TObjectDoubleHashMap;
import gnu.trove.TObjectDoubleIterator;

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

public class ComputeScores extends Configured implements Tool {

  /**
   * Encoded separators for appending to Text; the backing arrays may be longer than the encoded
   * bytes, so callers pass explicit byte counts (1 for tab, 2 for bars and carets, 5 for the hash
   * separator).
   */
  static byte[] hashSepBytes = null;
  static byte[] barsSepBytes = null;
  static byte[] tabSepBytes = null;
  static byte[] caretSepBytes = null;

  /**
   * Character forms of the same separators, matched one character at a time by getNextField.
   */
  static char[] hashSep = new String(" -#- ").toCharArray();
  static char[] barsSep = new String("||").toCharArray();
  static char[] tabSep = new String("\t").toCharArray();
  static char[] caretSep = new String("^^").toCharArray();

  static {
    // A failure here is rethrown unchecked, so the class fails to initialize instead of running
    // with null arrays.
    try {
      hashSepBytes = Text.encode(" -#- ").array();
      barsSepBytes = Text.encode("||").array();
      tabSepBytes = Text.encode("\t").array();
      caretSepBytes = Text.encode("^^").array();
    } catch (CharacterCodingException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns log(1 + m + cnt) times log(uniqTot / uniqCooc), which is zero when uniqCooc equals
   * uniqTot and grows as uniqCooc falls; m = 0, cnt = 1, uniqTot = 76585, uniqCooc = 81 gives
   * about 0.693 * 6.852 = 4.749.
   */
  static double tfidfWeight(double m, int cnt, int uniqTot, int uniqCooc) {
    double num1 = Math.log(1.0 + m + cnt);
    double num2 = Math.log((double) uniqTot / uniqCooc);
    return num1 * num2;
  }
  
  /**
   * Number of UTF-8 bytes for code point c, used to step byte offsets because Text.charAt reads
   * the code point starting at a byte position: 1 below 0x80, 2 below 0x800, 3 below 0x10000, else
   * 4.
   */
  private static int utf8Len(int c) {
    return c < 0x80 ? 1 : c < 0x800 ? 2 : c < 0x10000 ? 3 : 4;
  }

  /**
   * Appends the UTF-8 bytes of s, so the length passed is the byte count rather than the character
   * count.
   */
  private static void appendUtf8(Text t, String s) throws IOException {
    byte[] b = s.getBytes("UTF-8");
    t.append(b, 0, b.length);
  }

  /**
   * Reads from pos up to the next separator (or tab), moving pos past it.
   * Returns null once pos has reached max.
   */
  static String getNextField(Text value, char[] sep, MutableInt pos, int max) {
    if (pos.intValue() >= max) return null;
    // A null separator gives sepLen -1, which sepBuffInd never equals, so the field then runs to
    // max, tabs included.
    int sepLen = sep != null ? sep.length : -1;
    int sepBuffInd = 0;
    
    StringBuilder buff = new StringBuilder();
    StringBuilder tempBuff = new StringBuilder();
    
    boolean keepGoing = true;
    int i = pos.intValue();
    while (keepGoing && i < max) {
      int c = value.charAt(i);
      if (sep != null) {
        // Separator characters matched so far wait in tempBuff; once the whole separator matches
        // they are dropped, and on a mismatch they are put back into the field, so ' -#' followed
        // by 'x' stays in the text.
        if (c == sep[sepBuffInd]) {
          sepBuffInd++;
          tempBuff.append((char)c);
        }
        else {
          //If we're outside a field, stop at the first tab.
          if (c == 0x09) {
            // This branch is reached only when the separator is not a tab, since a tab separator
            // is matched above; the tab is consumed so the next call starts after it.
            i++;
            break;
          }
          
          if (tempBuff.length() > 0) {
            buff.append(tempBuff);
            tempBuff.delete(0, tempBuff.length());
          }
          
          buff.appendCodePoint(c);
          sepBuffInd = 0;
        }
      }
      else {
        buff.appendCodePoint(c);
      }
      
      // The loop ends once the whole separator has matched, with i already past its last
      // character.
      keepGoing = sepBuffInd != sepLen;
      i += utf8Len(c);
    }
    
    // pos lands after the separator or tab, or at max; the result is empty when a separator starts
    // at pos, as with the second field of 'NP\t\t1'.
    pos.setValue(i);
    
    return buff.toString();
  }

  public static class MapClass extends MapReduceBase implements
      Mapper<LongWritable, Text, Text, Text> {
    
    private Text outKey = new Text();
    private Text outVal = new Text();

    public void map(LongWritable key, Text value, OutputCollector<Text, Text> output, Reporter reporter)
        throws IOException {
      MutableInt pos = new MutableInt(0);
      int max = value.getLength();
      
      // The line layout is item, support count, scores, then context -#- count pairs separated by
      // tabs.
      String item = getNextField(value, tabSep, pos, max);
      String suppCntStr = getNextField(value, tabSep, pos, max);
      // Items with a support count above 50000 emit nothing; a non-numeric count throws
      // NumberFormatException and fails the task.
      if (Integer.parseInt(suppCntStr) > 50000) return;
      
      String scores = getNextField(value, tabSep, pos, max);
      
      // Each context is read up to ' -#- ' and its count up to the next tab; the loop ends when
      // getNextField returns null at the end of the line.
      String support = getNextField(value, hashSep, pos, max);
      while (support != null) {
        String cntStr = getNextField(value, tabSep, pos, max);
        
        outKey.set(support);
        // outVal is reset here and reused for every record; collect serializes it at call time.
        // The numeric fields use String.length(), which equals the encoded byte count for their
        // ASCII digits.
        outVal.set(item);
        outVal.append(tabSepBytes, 0, 1);
        outVal.append(Text.encode(cntStr).array(), 0, cntStr.length());
        outVal.append(tabSepBytes, 0, 1);
        outVal.append(Text.encode(suppCntStr).array(), 0, suppCntStr.length());
        outVal.append(tabSepBytes, 0, 1);
        appendUtf8(outVal, scores);
        
        output(outKey, outVal, output);
        
        support = getNextField(value, hashSep, pos, max);
      }
    }
    
    /**
     * Prints the pair when no collector is given, so map can run without a Hadoop job; otherwise
     * hands it to the collector.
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
     * Filled from the job settings that run stores from the command line; configure throws if one
     * is missing or not numeric.
     */
    int itemTypeTot;
    double m;
    double suppTot;

    @Override
    public void configure(JobConf job) {
      suppTot = Double.parseDouble(job.get("biHF.suppTot"));
      itemTypeTot = Integer.parseInt(job.get("biHF.itemTypeTot"));
      m = Double.parseDouble(job.get("biHF.m"));
    }

    public void reduce(Text key, Iterator<Text> values, OutputCollector<Text, Text> output, Reporter reporter)
        throws IOException {

      MutableInt kPos = new MutableInt(0);
      int kMax = key.getLength();
      String realKey = getNextField(key, barsSep, kPos, kMax);
      // The context counts as a seed when its key has text past the first '||' or tab.
      boolean isSeed = realKey.getBytes("UTF-8").length < key.getLength();
      
      
      TObjectDoubleHashMap<String> predScores = new TObjectDoubleHashMap<String>();
      Text out = new Text();
      Text coocCnts = new Text();
      // The denominator starts at m * suppTot and gains each value's weight.
      double totCoocCnt = m * suppTot;
      
      int supportCnt = 0;
      while (values.hasNext()) {
        supportCnt++;
        // A context with more than 50000 values returns before collecting anything, so it is left
        // out of the output entirely.
        if (supportCnt > 50000) return;
        
        Text val = values.next();
        MutableInt pos = new MutableInt(0);
        int max = val.getLength();
        
        // Each value is item, co-occurrence count, item support count and scores, as the mapper
        // built them; support here holds the item text.
        String support = getNextField(val, tabSep, pos, max);
        String cntStr = getNextField(val, tabSep, pos, max);
        int coocCnt = Integer.parseInt(cntStr);
        String suppSuppCntStr = getNextField(val, tabSep, pos, max);
        int suppSuppCnt = Integer.parseInt(suppSuppCntStr);
        
        // The count term uses 1.0 in place of m: coocCnt 3, itemTypeTot 1000 and suppSuppCnt 10
        // give log 5 times log 100, about 1.609 * 4.605 = 7.41.
        double weightedCnt = tfidfWeight(1.0, coocCnt, itemTypeTot, suppSuppCnt);
        
        // Builds the trailing list as tab, item, ' -#- ', count for each value in arrival order.
        coocCnts.append(tabSepBytes, 0, 1);
        appendUtf8(coocCnts, support);
        coocCnts.append(hashSepBytes, 0, 5);
        coocCnts.append(cntStr.getBytes(), 0, cntStr.length());
        totCoocCnt += weightedCnt;
        
        //Iterate over the predictions attached to the support
        MutableInt suppPos = new MutableInt(0);
        Text suppText = new Text(support);
        int suppMax = suppText.getLength();
        
        // Predictions can also follow the item name after its first '||' as pred^^score|| pairs;
        // this first call skips the name.
        getNextField(suppText, barsSep, suppPos, suppMax);
        String pred = getNextField(suppText, caretSep, suppPos, suppMax);
        while (pred != null) {
          double suppScore = Double.parseDouble(getNextField(suppText, barsSep, suppPos, suppMax));
          
          double score = suppScore * weightedCnt;
          // A prediction seen first is stored as score + m, later ones only add score, so m is
          // added once per prediction.
          predScores.adjustOrPutValue(pred, score, score + m);
          
          pred = getNextField(suppText, caretSep, suppPos, suppMax);
        }
        
        // The scores field uses the same layout: for '||cat^^0.5||' the loop reads cat and 0.5,
        // then gets null at the end.
        getNextField(val, barsSep, pos, max);
        pred = getNextField(val, caretSep, pos, max);
        while (pred != null) {
          double suppScore = Double.parseDouble(getNextField(val, barsSep, pos, max));
          
          double score = suppScore * weightedCnt;
          predScores.adjustOrPutValue(pred, score, score + m);
          
          pred = getNextField(val, caretSep, pos, max);
        }
      }
      
      // The output value is the value count, a tab, ||pred^^score pairs closed by '||', then the
      // tab-led co-occurrence list.
      out.set(Integer.toString(supportCnt));
      out.append(tabSepBytes, 0, 1);
      
      String keyStr = key.toString();
      
      TObjectDoubleIterator<String> it = predScores.iterator();
      while (it.hasNext()) {
        it.advance();
        String pred = it.key();
        
        //If this is a seed, make sure the category isn't already a seed
        if (isSeed) {
          // Drops a prediction the seed key already lists as '||pred^^'; a match at index 0 is not
          // counted.
          int startInd = keyStr.indexOf("||" + pred + "^^");
          if (startInd > 0) continue;
        }
        
        out.append(barsSepBytes, 0, 2);
        appendUtf8(out, pred);
        out.append(caretSepBytes, 0, 2);
        
        // Each summed score is divided by the shared total, so 7.41 over a total of 20 gives about
        // 0.37.
        double score = it.value() / totCoocCnt;
        String scoreStr = Double.toString(score);
        out.append(scoreStr.getBytes(), 0, scoreStr.length());
      }
      
      out.append(barsSepBytes, 0, 2);
      
      out.append(coocCnts.getBytes(), 0, coocCnts.getLength());
      
      output.collect(key, out);
    }
  }

  /**
   * Returns -1, which run passes back and main hands to System.exit.
   */
  static int printUsage() {
    System.out.println("ComputeScores <input> <output> <itemTypeTot> <suppTot> <m>");
    ToolRunner.printGenericCommandUsage(System.out);
    return -1;
  }

  public int run(String[] args) throws Exception {
    // Arguments are input, output, itemTypeTot, suppTot and m; the last three are stored as
    // strings and parsed in ReduceClass.configure.
    if (args.length != 5) {
      return printUsage();
    }

    JobConf conf = new JobConf(getConf(), ComputeScores.class);
    FileInputFormat.setInputPaths(conf, args[0]);
    FileOutputFormat.setOutputPath(conf, new Path(args[1]));
    
    conf.setJobName("Distributed Co-EM");
    
    // Puts the Trove and commons-lang jars from the configured library directory, or a default
    // one, on the task classpath, since the mapper and reducer use their classes.
    DistributedCache.addFileToClassPath(new Path(conf.get("edu.cmu.ml.rtw.mapred.libDir", "/user/hadoopuser1/opennlp") + "/trove-2.0.4.jar"), conf);
    DistributedCache.addFileToClassPath(new Path(conf.get("edu.cmu.ml.rtw.mapred.libDir", "/user/hadoopuser2/coem") + "/commons-lang-2.4.jar"), conf);

    conf.setOutputKeyClass(Text.class);
    conf.setOutputValueClass(Text.class);
    conf.setMapOutputValueClass(Text.class);
    conf.setMapOutputKeyClass(Text.class);

    conf.setMapperClass(MapClass.class);
    conf.setReducerClass(ReduceClass.class);

    conf.set("biHF.itemTypeTot", args[2]);
    conf.set("biHF.suppTot", args[3]);
    conf.set("biHF.m", args[4]);
    
    // Replaces any child JVM options from the configuration with a 1200 MB heap.
    conf.set("mapred.child.java.opts", "-Xmx1200M");
    
    // Blocks until the job ends; runJob throws if the job fails, so 0 is returned only on success.
    JobClient.runJob(conf);
    
    return 0;
  }

  public static void main(String[] args) throws Exception {
    int res = ToolRunner.run(new Configuration(), new ComputeScores(), args);
    System.exit(res);
  }
}
