/*
 * Filters tab-separated relation lines whose key joins a pattern and an NP with " -#- " (pattern
 * first) or " -$- " (NP first), keeping only patterns that co-occur with enough NPs. MapClass
 * rekeys each line by its pattern with a 'C' flag, or, for an NP's #CNT# line, by the NP with an
 * 'N' flag. It carries the other field, then "#_#_#", then the original value. Reduce passes 'N'
 * groups through. For each 'C' group it buffers records until the counts meet the thresholds, then
 * writes the buffer and streams the rest; a group that never passes writes nothing. Output keys
 * are rebuilt with the original separators.
 */
package edu.cmu.ml.rtw.mapred.allpairs;

import edu.cmu.ml.rtw.mapred.util.TextFlexBuilder;
import edu.cmu.ml.rtw.util.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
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

/** Filters a corpus of NP-pattern relations, keeping only those patterns that co-occur with
* enough NPs.
*/
public class AllPairsContextsFilter extends Configured implements Tool {
    private static final Logger log = Logger.getLogger(AllPairsContextsFilter.class);

    protected final static String tabStr = "\t";
    protected final static Text tabText = new Text(tabStr);

    // Delimiter between x and y arguments in the key
    protected final static String contextSepStr = " -#- ";
    /**
     * Separator lengths are used as byte offsets into Text buffers; this works because the
     * separators are ASCII, so their character count equals their UTF-8 byte count.
     */
    protected final static int contextSepLength = contextSepStr.length();
    protected final static Text contextSepText = new Text(contextSepStr);
    protected final static String npSepStr = " -$- ";
    protected final static int npSepLength = npSepStr.length();
    protected final static Text npSepText = new Text(npSepStr);
    // Delimiter between the second key field and the original value
    protected final static String sep2Str = "#_#_#";
    protected final static int sep2Length = sep2Str.length();

    /**
     * The mapper prefixes each output key with one of these flags, and the reducer reads and
     * strips it to choose its path.
     */
    protected final static char contextChar = 'C';
    protected final static char npChar = 'N';

    /** Rewrites the input keys, adding a 'C' character to the beginning if using a context or an 'N'
      * character if using an NP.
      */
    public static class MapClass extends Mapper<LongWritable, Text, Text, Text> {
        /**
         * Output objects are reused across map calls; outValue is cleared after each write so one
         * record's bytes never carry into the next.
         */
        protected String tmpDir = null;
        protected TextFlexBuilder outValue = null;
        protected Text outKey = new Text();

        /**
         * Hands the job's local directory to the TextFlexBuilder that assembles output values.
         */
        protected void setup(Context context) throws java.io.IOException, InterruptedException {
            super.setup(context);
            tmpDir = context.getConfiguration().get("job.local.dir");
            outValue = new TextFlexBuilder(tmpDir);
        }

        public void map(LongWritable key_, Text value, Context context)
                                            throws IOException {
            try {
                // tabPos is a byte offset into the Text, used below both to bound the key and to
                // find where the original value starts.
                int tabPos = value.find(tabStr);
                if (tabPos < 0) {
                    throw new RuntimeException("Line contains no delimiting tab");
                }

                if (tabPos == 0) {
                    throw new RuntimeException("Line contains empty key (tab found at position 0).  Line=\"" + value + "\"");
                }

                // Whether or not the first part of the key has a context in it (vs. being an NP)
                boolean isContext = true;
                // The context separator is searched first, so a line holding both separators is
                // treated as pattern first.
                int sepInd = value.find(contextSepStr);
                int sepLength = contextSepLength;
                if (sepInd < 0) {
                    sepInd = value.find(npSepStr);
                    if (sepInd < 0) {
                        throw new RuntimeException("No " + contextSepStr + " or " + npSepStr + " separator found in key.");
                    }
                    isContext = false;
                    sepLength = npSepLength;
                }

                // Splits the key at the separator, e.g. "arg1 lives in arg2 -#- X || Y\t7" gives
                // first "arg1 lives in arg2" and second "X || Y".
                String first = Text.decode(value.getBytes(), 0, sepInd);
                String second = Text.decode(value.getBytes(), sepInd + sepLength, tabPos - sepInd - sepLength);

                if (second.length() == 0) {
                    throw new RuntimeException("Zero-length second field?  That's no good.");
                }

                // A #CNT# second field marks a line that carries a count for the first field
                // rather than an entity pair.
                boolean isCNT = second.equals("#CNT#");
                // After this step isContext is false only for an NP #CNT# line, so those are the
                // only records keyed with the 'N' flag; every other line is keyed by its pattern.
                if (!isContext && !isCNT) {
                    // This is the case where the NP is first and the pattern is second
                    String tmp = first;
                    first = second;
                    second = tmp;
                    isContext = true;
                }

                // Puts patterns whose arg2 appears before arg1 into arg1-first order by renaming
                // through a temporary arg3, e.g. "arg2 is born in arg1" becomes "arg1 is born in
                // arg2"; replaceFirst renames only the first occurrence of each name.
                if (isContext && first.contains("arg1") && first.contains("arg2") && first.indexOf("arg2") < first.indexOf("arg1")) {
                    first = first.replaceFirst("arg1", "arg3").replaceFirst("arg2", "arg1").replaceFirst("arg3", "arg2");

                    // Swap the two entities to match the swapped argument order. A #CNT# record
                    // has no entity pair, so only its pattern is renamed.
                    if (!isCNT) {
                        int ind = second.indexOf(" || ");
                        if (ind < 0) {
                            throw new RuntimeException("Detected relation context (" + first + ") but NP (" + second + " has no || separator");
                        }
                        // The offset 4 is the length of " || ", so "X || Y" becomes "Y || X".
                        second = second.substring(ind + 4) + " || " + second.substring(0, ind);
                    }
                }

                if (isContext) {
                    first = contextChar + first;
                } else {
                    first = npChar + first;
                }
                
                outKey.set(first);
                
                if (second.equals("")) {
                    throw new RuntimeException("second is empty");
                }
                
                // The value becomes second + "#_#_#" + everything after the tab, e.g. "X ||
                // Y#_#_#7 ..."; the reducer splits on the marker and parses the integer right
                // after it as the count, so the original value must begin with one.
                outValue.append(second + sep2Str);

                // Logs oversized lines in whole MiB: a 157,286,400-byte line is logged as 150MB.
                if (value.getLength() > 100000000) {  // 100MB
                    TextFlexBuilder.logJVM(outKey + ": about to append value of length " + (value.getLength() / 1048576) + "MB");
                }
                
                // This copy must come before value is overwritten below, because it reads the raw
                // bytes of the original line.
                outValue.append(value.getBytes(), tabPos+1, value.getLength()-tabPos-1);
                
                // Try to free some memory
                value.set(" ");
                
                context.write(outKey, outValue.toText());
                
                outValue.clear();
            } catch (Exception e) {
                // Wraps any failure with the byte offset and file name; if the failure happens
                // after the value was overwritten, the record shown is a single space.
                throw new RuntimeException("At position " + key_ + " of " + ((FileSplit) context.getInputSplit()).getPath().getName() +
                                           ", record: " + value.toString(), e);
            }
        }
    }

    /** Performs pattern filtering
      */
    public static class Reduce extends Reducer<Text, Text, Text, Text> {
        /**
         * outKey and outVal are reused for records written at once; each buffered record gets a
         * builder of its own.
         */
        protected String tmpDir = null;
        protected Text outKey = new Text();
        protected TextFlexBuilder outVal = null;

        // Minimum number of NPs a pattern must co-occur with to be included
        // (always required, together with either minPatternOccurrence or fallbackPatternCooccurrence)
        protected int minPatternCooccurrence;
        // Minimum individual pattern occurrence count, taken from the pattern's #CNT# value
        protected int minPatternOccurrence;
        // Alternative minimum number of co-occurring NPs for the pattern to be included
        // (overall requirement is either this one or minPatternOccurrence but not necessarily both)
        protected int fallbackPatternCooccurrence;

        /**
         * Scales all three thresholds by the optional threshold-factor setting and truncates
         * toward zero: the default 1.0 gives 10, 50 and 50, and a factor of 2.0 gives 20, 100 and
         * 100.
         */
        protected void setup(Context context) throws java.io.IOException, InterruptedException {
            super.setup(context);
            tmpDir = context.getConfiguration().get("job.local.dir");
            outVal = new TextFlexBuilder(tmpDir);

            double thresholdFactor = 1.0;
            String factorStr = context.getConfiguration().get("edu.cmu.ml.rtw.mapred.allpairs.threshold-factor");
            if (factorStr != null) {
                thresholdFactor = Double.parseDouble(factorStr);
            }
            minPatternCooccurrence = (int) (10 * thresholdFactor);
            minPatternOccurrence = (int) (50 * thresholdFactor);
            fallbackPatternCooccurrence = (int) (50 * thresholdFactor);
        }

        /**
         * Writes NP groups unchanged in their original key form, and writes a pattern group only
         * once it has met the co-occurrence thresholds; a group that never meets them produces
         * nothing.
         */
        public void reduce(Text key, Iterable<Text> values_, Context context) throws IOException {
            try {
                Iterator<Text> values = values_.iterator();
                
                String keyStr = key.toString();
                // Keys always begin with the mapper's flag; anything other than 'C' takes the NP
                // path, and an empty key fails on charAt and is wrapped below.
                boolean isPattern = keyStr.charAt(0) == contextChar;
                // Get rid of the flag letter at the beginning
                keyStr = keyStr.substring(1);
                
                if (!isPattern) {
                    // When going through the NPs, we don't need to do any filtering
                    while (values.hasNext()) {
                        Text v = values.next();
                        
                        // Rebuilds the NP's original key, e.g. "X || Y -$- #CNT#", with the
                        // original value as the output value.
                        assembleOutput(outKey, outVal, keyStr, v, isPattern);
                        
                        // Free up memory
                        v.set(" ");
                        
                        context.write(outKey, outVal.toText());
                        
                        outKey.clear();
                        outVal.clear();
                    }
                    
                    return;
                }

                // Used to keep track of patterns as we read them in, so that later they
                // can be output if they pass the filters
                int totalCountSoFar = 0;
                int npCountSoFar = 0;
                // individualCount stays 0 until the #CNT# record arrives, so until then only the
                // fallback threshold can let the pattern pass. Each buffered entry pairs a
                // finished key with its own value builder.
                int individualCount = 0;
                List<Pair<Text, TextFlexBuilder>> valuesSoFar = new ArrayList<>();

                // Whether the current pattern has passed the filters or not
                boolean passesFilters = false;
                
                while (values.hasNext()) {
                    Text v = values.next();

                    // This is an optimization to avoid calling assembleOutput on inputs that might not
                    //  be output, when we don't know yet if those NPs are worth outputting or not
                    int sep2Ind = v.find(sep2Str);
                    if (sep2Ind < 0) {
                        throw new RuntimeException("Unable to find " + sep2Str + " delimiter in " + v);
                    }
                    if (sep2Ind == 0) {
                        throw new RuntimeException("Nothing before " + sep2Str + " delimiter in " + v);
                    }

                    // The count is the integer between the marker and the next space or the end,
                    // e.g. "X || Y#_#_#17 a b" gives 17; a non-integer raises
                    // NumberFormatException, which is wrapped below.
                    int spaceInd = v.find(" ", sep2Ind + sep2Length);
                    if (spaceInd < 0) {
                        spaceInd = v.getLength();
                    }
                    
                    Text countText = new Text();                    
                    countText.set(v.getBytes(), sep2Ind + sep2Length, spaceInd-sep2Ind-sep2Length);
                    int count = Integer.parseInt(countText.toString());

                    //
                    //  If this is a #CNT# key then it's a pattern count
                    //
                    boolean isCNT = Text.decode(v.getBytes(), 0, sep2Ind).equals("#CNT#");
                    // Only NP records advance npCountSoFar; the #CNT# record supplies the
                    // pattern's own occurrence count.
                    if (isCNT) {
                        individualCount = count;
                    } else {
                        npCountSoFar++;
                        totalCountSoFar += count;
                    }
                    
                    if (isCNT) {
                        // Buffers the count record under its original key, "pattern -#- #CNT#",
                        // reusing countText as the key object.
                        countText.set(keyStr);
                        countText.append(contextSepText.getBytes(), 0, contextSepLength);
                        countText.append(v.getBytes(), 0, sep2Ind);
                        
                        outVal.append(v.getBytes(), sep2Ind + sep2Length, v.getLength()-sep2Ind-sep2Length);
                        
                        // Free up memory
                        v.set(" ");
                        
                        valuesSoFar.add(new Pair<>(countText, outVal));
                        
                        // The old builder is now held in valuesSoFar, so start a new one
                        outVal = new TextFlexBuilder(tmpDir);
                    } else {
                        // Every NP record is keyed NP first, "X || Y -$- pattern", whichever order
                        // its input line used.
                        countText.set(v.getBytes(), 0, sep2Ind);
                        countText.append(npSepText.getBytes(), 0, npSepLength);
                        Text tmp = new Text(keyStr);
                        countText.append(tmp.getBytes(), 0, tmp.getLength());
                        
                        outVal.append(v.getBytes(), sep2Ind + sep2Length, v.getLength()-sep2Ind-sep2Length);

                        // Free up memory
                        v.set(" ");

                        valuesSoFar.add(new Pair<>(countText, outVal));
                        
                        // The old builder is now held in valuesSoFar, so start a new one
                        outVal = new TextFlexBuilder(tmpDir);
                    }
                    
                    // Check to see if the key can be output
                    if (npCountSoFar >= minPatternCooccurrence) {
                        // Check counts
                        if (individualCount >= minPatternOccurrence || npCountSoFar >= fallbackPatternCooccurrence) {
                                                        
                            // Outputting the patterns now
                            passesFilters = true;
                            
                            // With default thresholds a pattern passes at its 10th NP if a #CNT#
                            // of at least 50 has already arrived, and otherwise at its 50th NP;
                            // breaking here leaves the remaining values to the streaming loop
                            // below.
                            break;
                        }
                    }
                }
                
                // When the pattern never passes, all buffered records, including the #CNT# one,
                // are dropped; under default thresholds a pattern seen with 9 NPs writes nothing.
                if (!passesFilters) {
                    return;
                }
                
                // Output those patterns that pass
                for (Pair<Text, TextFlexBuilder> p : valuesSoFar) {
                    // Writes the buffer in arrival order and clears each key and builder once it
                    // has been written.
                    context.write(p.getLeft(), p.getRight().toText());
                    p.getLeft().clear();
                    p.getRight().clear();
                }
                valuesSoFar.clear();
                
                // After passing the filters, output the rest
                while (values.hasNext()) {
                    // No counting is needed from here on, so each record is written as soon as it
                    // is read.
                    Text v = values.next();

                    int sep2Ind = v.find(sep2Str);
                    if (sep2Ind < 0) {
                        throw new RuntimeException("Unable to find " + sep2Str + " delimiter in " + v);
                    }
                    if (sep2Ind == 0) {
                        throw new RuntimeException("Nothing before " + sep2Str + " delimiter in " + v);
                    }

                    boolean isCNT = Text.decode(v.getBytes(), 0, sep2Ind).equals("#CNT#");
                    if (isCNT) {
                        // assembleOutput produces the same "pattern -#- #CNT#" key that a buffered
                        // count record gets.
                        assembleOutput(outKey, outVal, keyStr, v, true);
                        context.write(outKey, outVal.toText());
                        outKey.clear();
                        outVal.clear();
                        continue;
                    }
                    
                    Text countText = new Text();                    
                    // Same NP-first key as in the buffering branch.
                    countText.set(v.getBytes(), 0, sep2Ind);
                    countText.append(npSepText.getBytes(), 0, npSepLength);
                    Text tmp = new Text(keyStr);
                    countText.append(tmp.getBytes(), 0, tmp.getLength());
                    
                    outVal.append(v.getBytes(), sep2Ind + sep2Length, v.getLength()-sep2Ind-sep2Length);
                    
                    // Free up memory
                    v.set(" ");

                    context.write(countText, outVal.toText());
                    
                    // Each written NP record starts a fresh builder, as in the buffering branch,
                    // instead of clearing the one just written.
                    outVal = new TextFlexBuilder(tmpDir);
                }
            } catch (Exception e) {
                // Wraps any failure, including count parse errors, with the group's key.
                throw new RuntimeException("For key " + key, e);
            }
        }

        /**
         * Builds outKey from inKey, the pattern or NP separator, and the bytes before the marker,
         * and sets outVal to the bytes after the marker; outVal is cleared first so nothing from
         * an earlier record remains.
         */
        protected void assembleOutput(Text outKey, TextFlexBuilder outVal, String inKey, Text inVal, boolean isPattern) {
            int sep2Ind = inVal.find(sep2Str);
            if (sep2Ind < 0) {
                throw new RuntimeException("Unable to find " + sep2Str + " delimiter in " + inVal);
            }
            if (sep2Ind == 0) {
                throw new RuntimeException("Nothing before " + sep2Str + " delimiter in " + inVal);
            }

            outKey.set(inKey);

            if (isPattern) {
                outKey.append(contextSepText.getBytes(), 0, contextSepLength);
            } else {
                outKey.append(npSepText.getBytes(), 0, npSepLength);
            }
            
            outKey.append(inVal.getBytes(), 0, sep2Ind);
            outVal.clear();
            outVal.append(inVal.getBytes(), sep2Ind + sep2Length, inVal.getLength()-sep2Ind-sep2Length);            
        }
    }

    /**
     * Returns -1 so run can hand it back as the tool's exit status.
     */
    static int printUsage() {
        System.out.println("AllPairsContextsFilter <input> <output>");
        ToolRunner.printGenericCommandUsage(System.out);
        return -1;
    }

    /**
     * Configures and runs the job synchronously, returning 0 on success, 1 on job failure and -1
     * on a wrong argument count.
     */
    public int run(String[] args) throws Exception {
        Job job = new Job(getConf());
        
        job.setJobName("AllPairsContextsFilter");
        
        job.setMapOutputValueClass(Text.class);
        job.setMapOutputKeyClass(Text.class);
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(Text.class);
        
        job.setJarByClass(AllPairsContextsFilter.class);
        
        job.setMapperClass(MapClass.class);
        job.setReducerClass(Reduce.class);
        
        job.setInputFormatClass(TextInputFormat.class);
        // Asks for 3070 MB per task with a 2300 MB heap, removes the reduce input limit, and sets
        // a task timeout of 12,000,000 ms, which is 200 minutes.
        job.getConfiguration().set("mapred.job.map.memory.mb", "3070");
        job.getConfiguration().set("mapred.job.reduce.memory.mb", "3070");
        job.getConfiguration().set("mapred.map.child.java.opts", "-Xmx2300M");
        job.getConfiguration().set("mapred.reduce.child.java.opts", "-Xmx2300M");
        job.getConfiguration().set("mapreduce.reduce.input.limit", "-1");
        job.getConfiguration().set("mapred.task.timeout", "12000000");

        List<String> other_args = new ArrayList<String>();
        for(int i=0; i < args.length; ++i) {
            other_args.add(args[i]);
        }

        // Exactly two arguments are required: the input path and the output directory.
        if (other_args.size() != 2) {
            System.out.println("ERROR: Wrong number of parameters: " +
                               other_args.size() + " instead of 2.");
            return printUsage();
        }

        FileInputFormat.setInputPaths(job, other_args.get(0));
        FileOutputFormat.setOutputPath(job, new Path(other_args.get(1)));

        if (job.waitForCompletion(true))
            return 0;
        else
            return 1;
    }

    /**
     * Runs through ToolRunner, so generic Hadoop options are parsed into the configuration before
     * run sees the remaining arguments.
     */
    public static void main(String[] args) throws Exception {
        int res = ToolRunner.run(new Configuration(), new AllPairsContextsFilter(), args);
        System.exit(res);
    }
}
