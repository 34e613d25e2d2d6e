/*
 * Subsamples featurized mention lists in one MapReduce job. For each record, the mapper decides
 * which comma-separated labels and which mentions to keep. It uses either fixed probabilities or
 * per-predicate probabilities derived from a cached counts file, and it drops records left too
 * small. Each output key gets a random integer prefix, and the partitioner and reducer from
 * RandomShuffleSequenceFile handle the shuffle into numBins outputs. All options travel from run
 * to the mapper's setup through configuration keys.
 */
package edu.cmu.ml.rtw.micro.hadoop;

import edu.cmu.ml.rtw.micro.features.FeaturizedMention;
import edu.cmu.ml.rtw.micro.features.FeaturizedMentionList;
import edu.cmu.ml.rtw.util.CollectionUtil;
import edu.cmu.ml.rtw.util.files.FileUtility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.filecache.DistributedCache;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.compress.GzipCodec;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.SequenceFileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.SequenceFileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * For each key, samples the right set of mentions for a FM group based on
 * FeaturesFileSampler.sampleNeg config option.
 */
public class FeaturesFileSampler extends Configured implements Tool {
  protected static final String tabStr = "\t";

  public static class MapClass
      extends Mapper<Text, FeaturizedMentionList, Text, FeaturizedMentionList> {
    Text outKey = new Text("");

    double mensPerc = 0.0;
    double catMaxPredInsts = 0.0;
    double relMaxPredInsts = 0.0;
    boolean sampleNeg = false;
    boolean samplePos = false;

    /**
     * Unseeded, so the sample differs from run to run.
     */
    Random rand = new Random();

    /**
     * Per-predicate keep probabilities for category and relation instances; each map is built in
     * setup only when the matching cap exceeds 1.
     */
    Map<String, Double> instPercs = new HashMap<String, Double>();
    Map<String, Double> relInstPercs = new HashMap<String, Double>();

    int catMin;
    int relMin;

    @Override
    public void setup(Context context) throws IOException, InterruptedException {
      Configuration conf = context.getConfiguration();
      Path[] localFiles = DistributedCache.getLocalCacheFiles(conf);

      // "-" becomes -1; a value of 1 or below is used directly as the keep probability for every
      // label.
      if (conf.get("FeaturesFileSampler.catMaxPredInsts").equals("-"))
        catMaxPredInsts = -1;
      else
        catMaxPredInsts =
            Double.parseDouble(conf.get("FeaturesFileSampler.catMaxPredInsts"));

      if (conf.get("FeaturesFileSampler.relMaxPredInsts").equals("-"))
        relMaxPredInsts = -1;
      else
        relMaxPredInsts =
            Double.parseDouble(conf.get("FeaturesFileSampler.relMaxPredInsts"));

      // Values above 1 are per-predicate instance caps. Lines of the first cache file are
      // predicate<TAB>count, and each predicate's probability is min(1, cap/count): cap 1000 with
      // count 4000 gives 0.25, and count 500 gives 1.
      if (catMaxPredInsts > 1 || relMaxPredInsts > 1) {
        for (String l : FileUtility.readFileIntoList(
            localFiles[0].toString())) {
          String[] parts = l.split("\\t");
          String pred = parts[0];
          int size = Integer.parseInt(parts[1]);
          if (catMaxPredInsts > 1)
            instPercs.put(pred, size < catMaxPredInsts ? 1 : catMaxPredInsts / size);
          if (relMaxPredInsts > 1)
            relInstPercs.put(pred, size < relMaxPredInsts ? 1 : relMaxPredInsts / size);
        }
      }

      mensPerc = Double.parseDouble(conf.get("FeaturesFileSampler.mensPerc"));
      String sampleSpec = conf.get("FeaturesFileSampler.sampleNeg");
      catMin = Integer.parseInt(conf.get("FeaturesFileSampler.catMin"));
      relMin = Integer.parseInt(conf.get("FeaturesFileSampler.relMin"));

      // Any other spec leaves both flags false, so labels are never sampled and the
      // minimum-mention checks are skipped.
      if (sampleSpec.equals("pos")) samplePos = true;
      if (sampleSpec.equals("neg")) sampleNeg = true;
      if (sampleSpec.equals("both")) samplePos = sampleNeg = true;
    }

    public void map(Text key, FeaturizedMentionList value, Context context)
        throws IOException, InterruptedException  {
      if (value.size() == 0) return;
      String labels = value.get(0).label();
      String inst = value.get(0).inst();
      // The " || " separator in the instance string marks a relation; this choice picks the
      // relation or category probabilities.
      boolean isRel = inst.contains(" || ");
      List<String> keepLabels = new ArrayList<String>();
      String[] origLabels = labels.split(",");
      // Sampling applies only to the selected side, where labels ending in NONE count as
      // negatives.
      boolean sample = (sampleNeg && labels.endsWith("NONE")) ||
          (samplePos && !labels.endsWith("NONE"));

      // sample labels
      for (String l : origLabels) {
        double rnd = rand.nextDouble();
        // A predicate with no map entry falls back to the raw option value, so with "-" (-1) and
        // sampling on, no label passes, since rnd is never below -1.
        double prob = isRel ? relMaxPredInsts : catMaxPredInsts;
        Map<String, Double> percs = isRel ? relInstPercs : instPercs;
        if (percs.get(l) != null) {
          prob = percs.get(l);
        }

        // The KB label is removed in every case, whether or not the record is sampled.
        if ((!sample || rnd < prob) && !l.equals("KB")) {
          keepLabels.add(l);
        }
      }
      // Records left with no labels are dropped.
      if (keepLabels.size() == 0) return;
      String newLabel = CollectionUtil.join(keepLabels, ",");

      // sample mentions, change labels
      HashSet<FeaturizedMention> fmsToRemove =
          new HashSet<FeaturizedMention>();
      // Mentions are resampled and relabeled whenever mention sampling is requested or any label
      // was dropped; otherwise the list passes through unchanged.
      if (mensPerc != 1 || keepLabels.size() < origLabels.length) {
        double sampleProb = mensPerc;
        // A value above 1 is a target mention count: 50 with 200 mentions gives 0.25, so about 50
        // survive, while lists already below the target keep all mentions.
        if (mensPerc > 1) sampleProb = mensPerc / value.size();
        for (FeaturizedMention fm : value) {
          if (rand.nextDouble() > sampleProb)
            fmsToRemove.add(fm);
          else
            fm.label_$eq(newLabel);
        }
      }
      // Removals are collected first and applied only after iteration over the list has finished.
      for (FeaturizedMention fm : fmsToRemove) {
        value.remove(fm);
      }
      // Lists that lost every mention are reported on stderr and not written.
      if (value.size() == 0) {
        System.err.println("skipping zero-size: " + inst);
        return;
      }

      // skip if too few mentions
      if (value.size() == 0) return;
      // Minimum-mention thresholds apply only to sampled records, and they use the mention's own
      // isRel rather than the string test above.
      if (sample && value.get(0).isRel() && value.size() < relMin)
        return;
      if (sample && !value.get(0).isRel() && value.size() < catMin)
        return;

      // write
      int randInt = rand.nextInt(Integer.MAX_VALUE);
      outKey.set(randInt + "-#-" + key.toString());
      context.write(outKey, value);
    }
  }

  static int printUsage() {
    System.out.println("FeaturesFileSampler <input> <output> <mensPerc|maxInstMentions> "
        + "<catInstsPerc|catMaxPredInsts> <relInstsPerc|relMaxPredInsts> <sample:pos|neg|both> "
        + "<hdfsLibDir> <hdfsInstCntsFile> <numBins> <catMinMentions> <relMinMentions>");
    return -1;
  }

  public int run(String[] args) throws Exception {
    if (args.length != 11) {
      return printUsage();
    }

    Job job = new Job(getConf());
    FileSystem dfs = FileSystem.get(job.getConfiguration());
    String libDir = args[6];
    // numBins also serves as the reduce task count.
    int numBins = Integer.parseInt(args[8]);

    job.setJobName("FeaturesFileSampler");

    // Add cache file
    if (!args[7].equals("-"))
      DistributedCache.addCacheFile(new Path(args[7]).toUri(), job.getConfiguration());

    // Jars
    DistributedCache.addFileToClassPath(
        new Path(libDir + "/trove-2.0.4.jar"),
        job.getConfiguration());
    DistributedCache.addFileToClassPath(
        new Path(libDir + "/factorie-0.10.1.jar"),
        job.getConfiguration());
    DistributedCache.addFileToClassPath(
        new Path(libDir + "/scala-library-2.9.1.jar"),
        job.getConfiguration());
    DistributedCache.addFileToClassPath(
        new Path(libDir + "/mallet.jar"),
        job.getConfiguration());
    DistributedCache.addFileToClassPath(
        new Path(libDir + "/log4j-1.2.15.jar"),
        job.getConfiguration());
    DistributedCache.addFileToClassPath(
        new Path(libDir + "/stanford-corenlp-1.3.4.jar"),
        job.getConfiguration());
    DistributedCache.addFileToClassPath(
        new Path(libDir + "/src-scala.jar"),
        job.getConfiguration());

    job.setMapOutputValueClass(FeaturizedMentionList.class);
    job.setOutputValueClass(FeaturizedMentionList.class);
    job.setMapOutputKeyClass(Text.class);
    job.setOutputKeyClass(Text.class);

    job.getConfiguration().set("mapred.compress.map.output", "true");
    job.getConfiguration().set("mapred.job.map.memory.mb", "4000");
    job.getConfiguration().set("mapred.job.reduce.memory.mb", "4000");
    job.getConfiguration().set("mapred.child.java.opts", "-Xmx3000M");
    job.getConfiguration().set("mapred.map.max.attempts", "50");
    job.getConfiguration().set("mapred.reduce.max.attempts", "50");
    job.getConfiguration().set("mapred.max.tracker.failures", "50");

    // set classes
    job.setMapperClass(MapClass.class);
    job.setNumReduceTasks(numBins);

    job.getConfiguration().set("FeaturesFileSampler.mensPerc", args[2]);
    job.getConfiguration().set("FeaturesFileSampler.catMaxPredInsts", args[3]);
    job.getConfiguration().set("FeaturesFileSampler.relMaxPredInsts", args[4]);
    job.getConfiguration().set("FeaturesFileSampler.sampleNeg", args[5]);
    job.getConfiguration().set("FeaturesFileSampler.catMin", args[9]);
    job.getConfiguration().set("FeaturesFileSampler.relMin", args[10]);

    // The shuffle partitioner is set only when there are reducers; with zero reduce tasks, Hadoop
    // skips the reduce phase and writes map output directly.
    if (numBins > 0)
      job.setPartitionerClass(RandomShuffleSequenceFile.PartitionerClass.class);
    job.setReducerClass(RandomShuffleSequenceFile.ReduceClass.class);

    job.setJarByClass(FeaturesFileSampler.class);
    job.setInputFormatClass(SequenceFileInputFormat.class);
    SequenceFileInputFormat.setInputPaths(job, args[0]);
    job.setOutputFormatClass(SequenceFileOutputFormat.class);
    Path outputDir = new Path(args[1]);
    dfs.delete(outputDir, true);
    SequenceFileOutputFormat.setOutputPath(job, outputDir);
    SequenceFileOutputFormat.setOutputCompressorClass(job, GzipCodec.class);
    SequenceFileOutputFormat.setCompressOutput(job, true);

    if (job.waitForCompletion(true)) {
      return 0;
    } else {
      return 1;
    }
  }

  public static void main(String[] args) throws Exception {
    int res = ToolRunner.run(new Configuration(), new FeaturesFileSampler(), args);
    System.exit(res);
  }
}
