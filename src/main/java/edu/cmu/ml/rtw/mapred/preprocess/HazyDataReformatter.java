/*
 * Turns parsed token records into one text line per document. The mapper groups records by the
 * document ID taken from each token's file offset. It builds a tab-separated string of records
 * whose tokens are space-separated "<a,b>:token/pos/x/head/label" items. That state lives in
 * fields, so a document spanning several records keeps growing until the ID changes, and cleanup
 * flushes the last one. run configures a job that reads through HazyParseFileInputFormat2 and
 * passes the map output through Hadoop's base reducer.
 */
package edu.cmu.ml.rtw.mapred.preprocess;

import java.io.IOException;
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
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class HazyDataReformatter  extends Configured implements Tool {

  protected static final String tabStr = "\t";

  /**
   * Records of one document must arrive one after another; if they are interleaved with another
   * document's records, the same ID is written more than once.
   */
  static class MapClass extends Mapper<LongWritable, WritableHazyParseRecord, Text, Text> {

    Text outKey = new Text("");
    Text outVal = new Text("");
    String currDocID = "";
    StringBuilder sb;

    public void map(LongWritable key, WritableHazyParseRecord value, Context context)
       throws IOException, InterruptedException {
      HazyParseRecord rec = value.getRecord();
      List<HazyToken> toks = rec.getTokens();
      if (toks.size() == 0) {
        return;
      }
      // A tab separates this record from the previous one, and the first record after a new
      // builder gets none.
      if (sb != null && sb.length() > 0) {
        sb.append(tabStr);
      }
      StringBuilder sb1 = new StringBuilder();
      for (HazyToken tok: toks) {
        // The offset must have at least five colon-separated parts, or the indexing below throws
        // ArrayIndexOutOfBoundsException. Part 0 is the document ID, and parts 2, 3 and 4 are
        // copied into the output.
        String[] parts = tok.getFileOffset().split(":");
        String docID = parts[0];
        // A new ID flushes the text built so far under the old ID and starts an empty builder; the
        // very first ID flushes nothing because currDocID starts empty.
        if (! docID.equals(currDocID)) {
          if (currDocID.length() > 0) {
  	    outKey.set(currDocID);
            outVal.set(sb.toString());
            context.write(outKey, outVal);
          }
          currDocID = docID;
          sb = new StringBuilder();
        }
        if (sb1.length() > 0) {
          sb1.append(" ");
        }
        // Example: offset "d1:x:7:12:15", token "dog", pos "NN", head 3 and label "poss" give
        // "<12,15>:dog/NN/7/3/poss".
        sb1.append("<");
        sb1.append(parts[3]);
        sb1.append(",");
        sb1.append(parts[4]);
        sb1.append(">:");
        sb1.append(tok.getToken());
        sb1.append("/");
        sb1.append(tok.getPos());
        sb1.append("/");
        sb1.append(parts[2]);
        sb1.append("/");
        sb1.append(tok.getDepHeadIndex()); // e.g. "3"
        sb1.append("/");
        sb1.append(tok.getDepLabel()); // e.g. "poss"
      }
      // The whole record's text joins the builder that is current after the loop, which belongs to
      // the last document ID seen in the record.
      sb.append(sb1);
    }

    @Override
    public void cleanup(Context context) throws IOException, InterruptedException {
      // Without this final write, the last document of each task would never be emitted.
      if (currDocID.length() > 0) {
        outKey.set(currDocID);
        outVal.set(sb.toString());
        context.write(outKey, outVal);
      } 
    }
  }

  static int printUsage() {
    System.out.println("HazyDataReformatter <input> <output> <numOutputFiles>");
    return -1;
  }

  public int run(String[] args) throws Exception {
    if (args.length != 3) {
      return printUsage();
    }
    Job job = new Job(getConf());
    job.setJobName("HazyDataReformatter");

    // Set Mapper/Reducer Classes
    job.setMapperClass(MapClass.class);
    // The base Reducer writes every value unchanged, so the reduce phase only groups and sorts
    // lines by document ID across the requested number of output files.
    job.setReducerClass(Reducer.class);
    job.setNumReduceTasks(Integer.parseInt(args[2]));

    // Set KeyValue Types
    job.setMapOutputKeyClass(Text.class);
    job.setMapOutputValueClass(Text.class);
    job.setOutputKeyClass(Text.class);
    job.setOutputValueClass(Text.class);
    job.getConfiguration().set("mapred.task.timeout", "1200000"); // task timeout of 20 minutes.
    job.getConfiguration().set("mapred.compress.map.output", "true");
    job.getConfiguration().set("mapred.job.map.memory.mb", "2048"); // map-task memory of 2Gig.
    job.getConfiguration().set("mapred.job.reduce.memory.mb", "2048"); // reduce-task memory of 2Gig.
    job.getConfiguration().set("mapred.child.java.opts", "-Xmx1200M"); // max heap size of 1.2Gig for map/reduce tasks.
    job.getConfiguration().set("mapred.map.max.attempts", "50"); // Retry failed map tasks up to 50 times.
    job.getConfiguration().set("mapred.reduce.max.attempts", "50"); // Retry failed reduce tasks up to 50 times.
    job.getConfiguration().set("mapred.max.tracker.failures", "50"); // Allow 50 map/reduce task failures by a task tracker before blacklisting on a given task.

    // Set Input/Output Paths + Job Classes
    job.setJarByClass(HazyDataReformatter.class);
    job.setInputFormatClass(HazyParseFileInputFormat2.class);
    FileInputFormat.setInputPaths(job, args[0]);
    Path outputDir = new Path(args[1]);
    FileOutputFormat.setOutputPath(job, outputDir);

    // The exit status is 0 on success, 1 on job failure and -1 on a wrong argument count.
    return job.waitForCompletion(true) ? 0 : 1;
  }

  public static void main(String[] argv) throws Exception {
    int res = ToolRunner.run(new Configuration(), new HazyDataReformatter(), argv);
    System.exit(res);
  }
}
