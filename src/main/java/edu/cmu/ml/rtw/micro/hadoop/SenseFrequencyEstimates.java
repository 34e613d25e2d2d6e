/*
 * Estimates, for each known instance, how often each of its candidate predicates is supported by
 * context counts. setup1 loads two cached files: one maps contexts to predicates and the other
 * lists the candidate predicates per instance, with zero counts. For each input line naming a
 * known instance, map adds each context's count to the instance predicates tied to that context
 * and also to a running total. It then writes one line holding the instance and each predicate's
 * share of that total. The job is map-only, so mappers write the results directly.
 */
package edu.cmu.ml.rtw.micro.hadoop;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.filecache.DistributedCache;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class SenseFrequencyEstimates extends Configured implements Tool {

  protected static final String tabStr = "\t";

  static class MapClass extends VisibleMap<LongWritable, Text, Text, NullWritable> {
    Text outKey = new Text("");

    /**
     * Maps a context string to every predicate listed with it; repeated rows add duplicate
     * entries.
     */
    HashMap<String, List<String>> ctxts = new HashMap<String, List<String>>();
    /**
     * Maps an instance to its candidate predicates and their running counts, all starting at 0.0.
     */
    HashMap<String, HashMap<String, Double>> insts = new HashMap<String, HashMap<String,Double>>();

    @Override
    public void setup1(Mapper.Context context) throws IOException, InterruptedException {
      Path[] localFiles = DistributedCache.getLocalCacheFiles(context.getConfiguration());
      // Cache order follows the addCacheFile calls in run: the contexts file first, the instances
      // file second.
      String ctxtFile = localFiles[0].toString();
      String instFile = localFiles[1].toString();
      BufferedReader in = new BufferedReader(new FileReader(ctxtFile));
      String line = "";
      while ((line = in.readLine()) != null) {
        // Each row is "predicate<TAB>context"; a row with fewer than two fields throws here.
        String[] parts = line.split("\\t");
        String ctx = parts[1];
        String pred = parts[0];
        List<String> l = ctxts.get(ctx);
        if (l == null) {
          l = new ArrayList<String>();
          ctxts.put(ctx, l);
        }
        l.add(pred);
      }
      in.close();
      in = new BufferedReader(new FileReader(instFile));
      line = "";
      while ((line = in.readLine()) != null) {
        String[] parts = line.split("\\t");
        String inst = parts[1];
        String pred = parts[0];
        HashMap<String, Double> l = insts.get(inst);
        if (l == null) {
          l = new HashMap<String, Double>();
          insts.put(inst, l);
        }
        // A repeated instance/predicate row collapses into one map entry.
        l.put(pred, 0.0);
      }
      in.close();

    }

    int cnt = 0;

    @Override
    public void map(LongWritable key, Text value,
        Mapper.Context context) throws IOException, InterruptedException {
      String[] parts = value.toString().split("\\t");
      // Lines whose first field is not a loaded instance produce no output.
      HashMap<String, Double> m = insts.get(parts[0]);
      if (m == null) return;
      if (++cnt % 1000 == 0) {
        System.err.println(cnt);
      }
      double tot = 0.0;
      for (int i = 1; i < parts.length; i++) {
        // Each remaining field is "context -#- count"; contexts missing from ctxts are skipped and
        // do not add to the total.
        String[] b = parts[i].split(" -#- ");
        String c = b[0];
        List<String> l = ctxts.get(c);
        if (l == null) continue;
        int cnt = Integer.parseInt(b[1]);
        tot += (double)cnt;
        // Only predicates already listed for this instance get counts, so the output never gains
        // predicates from the contexts file.
        for (String p : l) {
          if (m.get(p) == null) continue;
          m.put(p, m.get(p) + cnt);
        }
      }
      StringBuilder sb = new StringBuilder();
      sb.append(parts[0]);
      sb.append(tabStr);
      // If the total is 10 and a predicate has collected 6, it is written as "pred:0.600".
      for (String p : m.keySet()) {
        sb.append(p);
        sb.append(":");
        sb.append(String.format("%.3f", (double)m.get(p) / tot));
        sb.append(tabStr);
      }
      // trim drops the trailing tab left by the loop.
      outKey.set(sb.toString().trim());
      output(outKey, null, context);
    }
  }

  static int printUsage() {
    System.out.println("SenseFrequencyEstimates <np-idx-all-pairs-dir> <output> <ctxtsFile> <instsFile>");
    return -1;
  }

  /**
   * Configures and submits the map-only job.
   * @throws IOException When there is communication problems with the 
   *                     job tracker.
   */
  public int run(String[] args) throws Exception {
    if (args.length != 4) {
      return printUsage();
    }
    Job job = new Job(getConf());
    job.setJobName("SenseFrequencyEstimates");
    job.setMapperClass(MapClass.class);
    // Zero reducers makes this a map-only job: mapper output goes straight to the output
    // directory, unsorted.
    job.setNumReduceTasks(0);

    job.setMapOutputKeyClass(Text.class);
    job.setMapOutputValueClass(NullWritable.class);
    job.getConfiguration().set("mapred.task.timeout", "1200000");
    job.getConfiguration().set("mapred.job.map.memory.mb", "2048");
    job.getConfiguration().set("mapred.job.reduce.memory.mb", "2048");
    job.getConfiguration().set("mapred.child.java.opts", "-Xmx1200M");


    job.getConfiguration().set("mapred.map.max.attempts", "50");
    job.getConfiguration().set("mapred.reduce.max.attempts", "50");
    job.getConfiguration().set("mapred.max.tracker.failures", "50");

    job.setOutputKeyClass(Text.class);
    job.setOutputValueClass(NullWritable.class);
    job.setJarByClass(SenseFrequencyEstimates.class);

    job.setInputFormatClass(TextInputFormat.class);

    // add text-ctxts-file to distributed cache
    DistributedCache.addCacheFile(new Path(args[2]).toUri(), job.getConfiguration());

    // and insts
    DistributedCache.addCacheFile(new Path(args[3]).toUri(), job.getConfiguration());

    FileInputFormat.setInputPaths(job, args[0]);
    Path outputDir = new Path(args[1]);
    FileOutputFormat.setOutputPath(job, outputDir);

    if (job.waitForCompletion(true)) return 0;
    return 1;
  }

  public static void main(String[] args) throws Exception {
    int res = ToolRunner.run(new Configuration(), new SenseFrequencyEstimates(), args);
    System.exit(res);
  }

}
