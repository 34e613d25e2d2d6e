/*
 * Splits featurized mention lists into bins over chained MapReduce stages. The first, map-only
 * stage (MapClass1) drops positive or negative records as requested. It keys each record by a bin
 * number, taken either from the knowledge-base file that lists its instance or from
 * FeaturesFileSplitter, and writes to <output>.tmp. run then launches one job per bin; each reads
 * all of that temporary output, keeps only its bin via MapClass2, rekeys by instance and passes
 * records through an identity reducer, so <output>.<i> holds that bin sorted by instance. Settings
 * reach the mappers only through configuration keys set in runOneJob.
 */
package edu.cmu.ml.rtw.micro.hadoop;

import edu.cmu.ml.rtw.micro.features.FeaturesFileSplitter;
import edu.cmu.ml.rtw.micro.features.FeaturizedMention;
import edu.cmu.ml.rtw.micro.features.FeaturizedMentionList;
import edu.cmu.ml.rtw.util.files.FileUtility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.filecache.DistributedCache;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.GzipCodec;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.SequenceFileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.SequenceFileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.speedblue.util.Trie;

public class FeaturesFilePartitioner extends Configured implements Tool {
  protected static final String tabStr = "\t";

  public static class MapClass1
      extends Mapper<Text, FeaturizedMentionList, IntWritable, FeaturizedMentionList> {
    IntWritable outKey = new IntWritable(0);
    /**
     * Maps an instance string to the index of the KB file that listed it; filled in setup and read
     * in map.
     */
    Trie lex = new Trie(10000000);

    boolean useKBfiles = false;
    boolean includePos = false;
    boolean includeNeg = false;

    @Override
    public void setup(Context context) throws IOException, InterruptedException {
      Configuration conf = context.getConfiguration();
      useKBfiles = Boolean.parseBoolean(conf.get("FeaturesFilePartitioner.useKBfiles"));
      String splits = conf.get("FeaturesFilePartitioner.splitProbs");
      String posNeg = conf.get("FeaturesFilePartitioner.posNeg");

      // These are substring tests, so "posneg" enables both sides.
      if (posNeg.contains("pos")) includePos = true;
      if (posNeg.contains("neg")) includeNeg = true;

      // The split spec is colon-separated. In KB mode each entry names a file under the unpacked
      // cache archive, and its position in the list becomes the bin number: with spec
      // "a.txt:b.txt", instances in a.txt get bin 0 and those in b.txt get bin 1.
      if (useKBfiles) {
        Path[] localFiles = DistributedCache.getLocalCacheArchives(conf);
        String kbFilesDir = localFiles[0].toString();
        String[] kbFiles = splits.split(":");
        for (int i = 0; i < kbFiles.length; i++) {
          BufferedReader in = new BufferedReader(new FileReader(kbFilesDir + "/" + kbFiles[i]));
          String line = "";
          while ((line = in.readLine()) != null) {
            // Only the first tab-separated column is used as the instance; any exception while
            // adding it is printed, and that line is skipped.
            String[] parts = line.split("\t");
            try {
              lex.addEntry(parts[0], i);
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
          in.close();
        }
      } else {
        // Outside KB mode the spec goes to FeaturesFileSplitter, and getBinInd is asked for each
        // record's bin in map.
        FeaturesFileSplitter.init(splits);
      }
    }

    public void map(Text key, FeaturizedMentionList value, Context context)
        throws IOException, InterruptedException  {
      int bin = 0;
      if (value.size() == 0) return;
      // The first mention's label decides for the whole list: a label containing NONE marks the
      // list as negative.
      String preds = value.get(0).label();
      boolean isNeg = preds.contains("NONE");
      if (isNeg && !includeNeg) return;
      if (!isNeg && !includePos) return;

      if (useKBfiles) {
        // The bin comes from looking up the first mention's instance.
        bin = lex.getEntry(value.get(0).inst());
      } else {
        bin = FeaturesFileSplitter.getBinInd();
      }

      outKey.set(bin);
      context.write(outKey, value);
    }
  }

  public static class MapClass2
      extends Mapper<IntWritable, FeaturizedMentionList, Text, FeaturizedMentionList> {
    int binID;
    Text outKey = new Text("");

    @Override
    public void setup(Context context) throws IOException, InterruptedException {
      Configuration conf = context.getConfiguration();
      binID = Integer.parseInt(conf.get("FeaturesFilePartitioner.binID"));
    }

    public void map(IntWritable key, FeaturizedMentionList value, Context context)
        throws IOException, InterruptedException  {
      if (value.size() == 0) return;
      // Every bin job reads the entire first-stage output, so each record is read numBins times
      // but written only by the job whose binID matches its key.
      if (key.get() != binID) return;

      // Rekeying by instance lets the shuffle sort records by instance and group those with the
      // same instance.
      outKey.set(value.get(0).inst());
      context.write(outKey, value);
    }
  }

  static int printUsage() {
    System.out.println("FeaturesFilePartitioner <input> <output> <splitProbs|splitKbFiles> " +
        "<numOutputFiles> <hdfsLibDir> pos|neg|posneg");
    return -1;
  }

  public int run(String[] args) throws Exception {
    if (args.length != 6) {
      return printUsage();
    }

    // There is one bin per colon-separated split entry; for example, "0.7:0.3" yields 2 bins.
    int numBins = args[2].split(":").length;
    String output = args[1];

    // split by instance
    args[1] = output + ".tmp";
    int res = runOneJob(null, args);
    // A failed first stage ends the run before any bin job starts; in the loop, the first failing
    // bin job ends it.
    if (res != 0) return 1;

    // split bins, sort
    args[0] = output + ".tmp";
    for (int i = 0; i < numBins; i++) {
      args[1] = output + "." + i;
      res = runOneJob(i + "", args);
      if (res != 0) return 1;
    }

    return 0;
  }

  /**
   * A null binID selects the first stage; otherwise the string is the bin that this job extracts.
   */
  public int runOneJob(String binID, String[] args) throws Exception {
    Job job = new Job(getConf());
    FileSystem dfs = FileSystem.get(job.getConfiguration());

    job.setJobName("FeaturesFilePartitioner");

    // Jars
    // Local runs have these classes on their own classpath.
    if (!"local".equals(job.getConfiguration().get("mapred.job.tracker"))) {
      DistributedCache.addFileToClassPath(new Path(args[4] + "/trove-2.0.4.jar"),
          job.getConfiguration());
      DistributedCache.addFileToClassPath(
          new Path(args[4] + "/factorie-0.10.1.jar"),
          job.getConfiguration());
      DistributedCache.addFileToClassPath(
          new Path(args[4] + "/scala-library-2.9.1.jar"),
          job.getConfiguration());
      DistributedCache.addFileToClassPath(new Path(args[4] + "/mallet.jar"),
          job.getConfiguration());
      DistributedCache.addFileToClassPath(new Path(args[4] + "/log4j-1.2.15.jar"),
          job.getConfiguration());
      DistributedCache.addFileToClassPath(new Path(args[4] + "/stanford-corenlp-1.3.4.jar"),
          job.getConfiguration());
      DistributedCache.addFileToClassPath(new Path(args[4] + "/src-scala.jar"),
          job.getConfiguration());
    }


    job.setMapOutputValueClass(FeaturizedMentionList.class);
    job.setOutputValueClass(FeaturizedMentionList.class);

    // Standard parameters
    job.getConfiguration().set("mapred.task.timeout", "1200000");
    job.getConfiguration().set("mapred.compress.map.output", "true");
    job.getConfiguration().set("mapred.job.map.memory.mb", "2048");
    job.getConfiguration().set("mapred.job.reduce.memory.mb", "2048");
    job.getConfiguration().set("mapred.child.java.opts", "-Xmx1000M");
    job.getConfiguration().set("mapred.map.max.attempts", "50");
    job.getConfiguration().set("mapred.reduce.max.attempts", "50");
    job.getConfiguration().set("mapred.max.tracker.failures", "50");

    // set classes
    if (binID == null) {
      job.setMapperClass(MapClass1.class);
      job.setMapOutputKeyClass(IntWritable.class);
      job.setOutputKeyClass(IntWritable.class);
      // Zero reducers makes this stage map-only, so mapper output is written directly as
      // IntWritable-keyed sequence files.
      job.setNumReduceTasks(0);

      // split params
      String[] parts = args[2].split(":");
      // A first entry made only of digits and dots marks the spec as probabilities; anything else
      // is treated as KB file paths.
      boolean useKBfiles = !parts[0].matches("[0-9\\.]+");
      job.getConfiguration().set("FeaturesFilePartitioner.useKBfiles",
          Boolean.toString(useKBfiles));
      job.getConfiguration().set("FeaturesFilePartitioner.splitProbs", args[2]);
      job.getConfiguration().set("FeaturesFilePartitioner.posNeg", args[5]);

      if (useKBfiles) {
        // kbFiles
        String localZipFile = "kbFiles.zip";
        File f1 = new File(localZipFile);
        String zipFile = f1.getName();
        // The KB files are zipped into kbFiles.zip in the working directory and copied to the file
        // system under the same relative name, overwriting any earlier copy. The copy is marked
        // for deletion when the FileSystem closes and registered as a cache archive, which
        // MapClass1 reads as the first local cache archive.
        FileUtility.createZipFile("kbFiles", parts, localZipFile);
        Path zipFilePath = new Path(zipFile);
        Path localZipFilePath = new Path(localZipFile);
        dfs.deleteOnExit(zipFilePath);
        dfs.copyFromLocalFile(false, true, localZipFilePath, zipFilePath);
        DistributedCache.addCacheArchive(zipFilePath.toUri(),
            job.getConfiguration());
      }
    } else {
      job.setMapperClass(MapClass2.class);
      job.setReducerClass(Reducer.class);
      // args[3] sets the reducer count, and so the number of part files written for each bin.
      job.setNumReduceTasks(Integer.parseInt(args[3]));

      job.setMapOutputKeyClass(Text.class);
      job.setOutputKeyClass(Text.class);

      // other params
      job.getConfiguration().set("FeaturesFilePartitioner.binID", binID);
    }

    job.setJarByClass(FeaturesFilePartitioner.class);
    job.setInputFormatClass(SequenceFileInputFormat.class);
    SequenceFileInputFormat.setInputPaths(job, args[0]);
    job.setOutputFormatClass(SequenceFileOutputFormat.class);
    Path outputDir = new Path(args[1]);
    // Existing output at this path is removed first, so a rerun overwrites earlier results.
    dfs.delete(outputDir, true);
    SequenceFileOutputFormat.setOutputPath(job, outputDir);
    // Output is compressed SequenceFiles (gzip unless microNell.outputCodec names another codec).
    SequenceFileOutputFormat.setOutputCompressorClass(job, job.getConfiguration().getClass(
        "microNell.outputCodec", GzipCodec.class, CompressionCodec.class));
    SequenceFileOutputFormat.setCompressOutput(job, true);

    if (job.waitForCompletion(true)) {
      return 0;
    } else {
      return 1;
    }
  }

  public static void main(String[] args) throws Exception {
    int res = ToolRunner.run(new Configuration(), new FeaturesFilePartitioner(), args);
    System.exit(res);
  }
}
