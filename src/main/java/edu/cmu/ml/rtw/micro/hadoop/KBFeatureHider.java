/*
 * Runs a map-only Hadoop job that strips knowledge-base features from featurized mention lists
 * stored in sequence files. run puts one or two gzipped feature domain files in the distributed
 * cache, chosen by the prefix argument, and passes the prefix on to the tasks through the
 * configuration. Each mapper's setup reads those files into a set of the indices of features whose
 * names start with "KB=". map then removes those indices and the "KB=" feature strings from every
 * mention, and drops any mention left with no indices. About half of the non-empty lists are
 * discarded at random before filtering, and lists that end up empty are not written.
 */
package edu.cmu.ml.rtw.micro.hadoop;

import edu.cmu.ml.rtw.micro.features.FeaturizedMention;
import edu.cmu.ml.rtw.micro.features.FeaturizedMentionList;
import edu.cmu.ml.rtw.micro.util.Util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.filecache.DistributedCache;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.GzipCodec;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.SequenceFileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.SequenceFileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class KBFeatureHider extends Configured implements Tool {

  protected static final String tabStr = "\t";


  public static class MapClass extends Mapper<Text,FeaturizedMentionList,Text,FeaturizedMentionList> {

    /**
     * Indices of "KB=" features. setup fills this before any map call, and map only reads it
     * afterwards; each mapper task holds its own copy.
     */
    Set<Integer> kbFeatInds = new HashSet<Integer>();

    /**
     * Chance that a non-empty list is dropped: map returns when Math.random() is below this, so
     * with 0.5 roughly half the lists reach the filtering step.
     */
    final static double SAMPLE_PERC = 0.5;

    /**
     * Skips the first line of the gzipped file. For each later row of the three tab-separated
     * columns FeatureIndexer reads (index, feature, count) whose second column starts with "KB=",
     * adds the first column as an index. Rows of any other shape are ignored. Any exception fails
     * the task, so the mapper never runs on a partly filled set.
     */
    private void loadFile(String file) {
      BufferedReader in = null;
      try {
        in = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(file))));

        int cnt = 0;
        String str = "";
        // Discards the header line before any row is parsed.
        in.readLine();
        while ((str = in.readLine()) != null) {
          // Logs progress and memory use at row 0 and again every millionth row after it.
          if (cnt % 1000000 == 0) {
            System.err.println(cnt);
            Util.printMemUsage();
          }
          cnt++;
          // Example: the row "42\tKB=x\t7" splits into three parts with a "KB=" second column, so
          // 42 is added.
          String[] parts = str.trim().split("\\t");
          if (parts.length == 3 && parts[1].startsWith("KB=")) {
            kbFeatInds.add(Integer.parseInt(parts[0]));
          }
        }

        in.close();

      } catch (Exception e) {
        throw new RuntimeException("Cannot read feature domain " + file, e);
      } finally {
        if (in != null) {
          try {
            in.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
    }

    public void setup(Context context) throws IOException, InterruptedException {
      Configuration conf = context.getConfiguration();
      // Local copies of the cache files that run registered; for the "catrel" prefix both domain
      // files were added, so two entries are read.
      Path[] localFiles = DistributedCache.getLocalCacheFiles(conf);

      loadFile(localFiles[0].toString());
      // Only the exact prefix "catrel" loads a second domain; any other prefix reads just the
      // first cached file.
      if (conf.get("KBFeatureHider.prefix").equals("catrel")) {
        loadFile(localFiles[1].toString());
      }
    }

    public void map(Text key, FeaturizedMentionList value,
        Context context) throws IOException, InterruptedException {

      // Empty lists return before sampling, so they never use up a random draw.
      if (value.size() == 0) {
        return;          
      }
      // randomly drop a share of the instances
      if (Math.random() < SAMPLE_PERC) {
        return;          
      }

      // Mentions left without indices are collected here and removed after the loop, so the list
      // is not changed while it is being iterated.
      HashSet<FeaturizedMention> fmsToRemove = new HashSet<FeaturizedMention>();
      for (FeaturizedMention fm : value) {
        // A set both filters and deduplicates: indices [3, 7, 3, 9] with 7 in kbFeatInds become
        // {3, 9}. The rebuilt array follows the set's iteration order, not the input order.
        Set<Integer> inds = new HashSet<Integer>();
        for (int i = 0; i < fm.featInds().length; i++) {
          int ind = fm.featInds()[i];
          if (!kbFeatInds.contains(ind)) {
            inds.add(ind);
          }
        }

        // String features are filtered by their own "KB=" prefix, independently of the index
        // filter, so the two rebuilt arrays can differ in length.
        Set<String> feats = new HashSet<String>();
        for (int i = 0; i < fm.feats().length; i++) {
          String ft = fm.feats()[i];
          if (!ft.startsWith("KB=")) {
            feats.add(ft);
          }
        }

        // Removal depends only on the indices: a mention whose indices were all KB features is
        // dropped even if non-KB strings remain.
        if (inds.size() == 0) {
          fmsToRemove.add(fm);
        }
        else {
          int[] indsAr = new int[inds.size()];
          Object[] indsObj = inds.toArray();
          for (int i = 0; i < inds.size(); i++) {
            indsAr[i] = (Integer)indsObj[i];
          }
          // Replaces the mention's arrays in place, so the list written below carries the filtered
          // features.
          fm.featInds_$eq(indsAr);

          String[] ftsAr = new String[feats.size()];
          Object[] ftsObj = feats.toArray();
          for (int i = 0; i < feats.size(); i++) {
            ftsAr[i] = (String)ftsObj[i];
          }
          fm.feats_$eq(ftsAr);
        }
      }
      for (FeaturizedMention fm : fmsToRemove) {
        value.remove(fm);
      }

      // Lists whose mentions were all removed produce no output record.
      if (value.size() == 0) {
        return;          
      }
      else {
        context.write(key, value);
        return;          
      }
    }

  }

  /**
   * Prints the expected arguments and returns -1, which main passes on as the exit status.
   */
  static int printUsage() {
    System.out.println("KBFeatureHider <input> <output> <hdfsLibDir> <modelsDir> <prefix>");
    return -1;
  }
  
  public int run(String[] args) throws Exception {

    // Arguments in order: input path, output path, library directory, directory holding the domain
    // files, and the prefix that selects them.
    if (args.length != 5) {
      return printUsage();
    }
    Job job = new Job(getConf());
    FileSystem dfs = FileSystem.get(job.getConfiguration());
    String libDir = args[2];
    String prefix = args[4];
    job.setJobName("KBFeatureHider:" + args[0]);

    // Substring checks: a prefix such as "catrel" adds both domain files, while "cat" adds only
    // the category one.
    if (prefix.contains("cat")) {
      DistributedCache.addCacheFile(new Path(args[3] + "/micro.CategoryMentionDomain$").toUri(),
        job.getConfiguration());
    }
    if (prefix.contains("rel")) {
      DistributedCache.addCacheFile(new Path(args[3] + "/micro.RelationMentionDomain$").toUri(),
        job.getConfiguration());
    }

    // Local runs have these classes on their own classpath.
    if (!"local".equals(job.getConfiguration().get("mapred.job.tracker"))) {
      DistributedCache.addFileToClassPath(
        new Path(libDir+"/trove-2.0.4.jar"),
        job.getConfiguration());
      DistributedCache.addFileToClassPath(
        new Path(libDir+"/factorie-0.10.1.jar"),
        job.getConfiguration());
      DistributedCache.addFileToClassPath(
        new Path(libDir+"/scala-library-2.9.1.jar"),
        job.getConfiguration());
      DistributedCache.addFileToClassPath(
        new Path(libDir+"/mallet.jar"),
        job.getConfiguration());
      DistributedCache.addFileToClassPath(
        new Path(libDir+"/log4j-1.2.15.jar"),
        job.getConfiguration());
      DistributedCache.addFileToClassPath(
        new Path(args[2]+"/stanford-corenlp-1.3.4.jar"),
        job.getConfiguration());
      DistributedCache.addFileToClassPath(
        new Path(libDir+"/src-scala.jar"),
        job.getConfiguration());
    }

    job.setMapOutputValueClass(FeaturizedMentionList.class);
    job.setOutputValueClass(FeaturizedMentionList.class);
    job.setMapOutputKeyClass(Text.class);
    job.setOutputKeyClass(Text.class);

    // Each task gets 5000 MB while its heap is capped at 4000 MB below, leaving room outside the
    // heap. Up to 50 task attempts and 50 tracker failures are allowed before the job fails.
    job.getConfiguration().set("mapred.job.map.memory.mb", "5000");
    job.getConfiguration().set("mapred.job.reduce.memory.mb", "5000"); 

    job.getConfiguration().set("mapred.child.java.opts", "-Xmx4000M");
    job.getConfiguration().set("mapred.map.max.attempts", "50");
    job.getConfiguration().set("mapred.reduce.max.attempts", "50");
    job.getConfiguration().set("mapred.max.tracker.failures", "50");

    job.setMapperClass(MapClass.class);
    // No reducers, so the mapper output goes straight into the compressed sequence files.
    job.setNumReduceTasks(0);

    // The mapper reads this key in setup to decide how many domain files to load.
    job.getConfiguration().set("KBFeatureHider.prefix", prefix);

    job.setJarByClass(KBFeatureHider.class);

    job.setInputFormatClass(SequenceFileInputFormat.class);
    SequenceFileInputFormat.setInputPaths(job, args[0]);

    job.setOutputFormatClass(SequenceFileOutputFormat.class);
    Path outputDir = new Path(args[1]);
    // Removes any earlier output recursively, since the output format refuses to write into an
    // existing directory.
    dfs.delete(outputDir, true);
    SequenceFileOutputFormat.setOutputPath(job, outputDir);
    // The codec is taken from "microNell.outputCodec" when that key is set, and is gzip otherwise.
    SequenceFileOutputFormat.setOutputCompressorClass(job, job.getConfiguration().getClass(
        "microNell.outputCodec", GzipCodec.class, CompressionCodec.class));
    SequenceFileOutputFormat.setCompressOutput(job, true); 

    // Blocks until the job ends, printing progress, and returns 0 on success or 1 on failure.
    if (job.waitForCompletion(true)) return 0;
    return 1;
  }

  public static void main(String[] args) throws Exception {
    // ToolRunner applies generic Hadoop command-line options to the configuration before calling
    // run with the remaining arguments.
    int res = ToolRunner.run(new Configuration(), new KBFeatureHider(), args);
    System.exit(res);
  }

}
