/*
 * Runs MicroNell as Hadoop jobs. run packs the knowledge base, the ontology and a rewritten
 * properties file into a zip, uploads it to HDFS and ships it to each task through the distributed
 * cache. When featurize is set, a first job turns text, Accumulo rows or existing mention files
 * into FeaturizedMentionList sequence files. A second job then reads those files with theMapClass,
 * whose setup finds or unpacks the zip and initialises MicroNell. In train mode TrainReduceClass
 * averages per-key weights; otherwise the partitioner and comparators route and order tab-keyed
 * belief and EVAL records, which an optional pass reads back to tally evaluation counts.
 */
package edu.cmu.ml.rtw.micro.factoriebased;

import edu.cmu.ml.rtw.micro.accumulo.AccumuloJob;
import edu.cmu.ml.rtw.micro.accumulo.ConnectionInfo;
import edu.cmu.ml.rtw.micro.core.MentionLabel;
import edu.cmu.ml.rtw.micro.core.MentionLabelCluster;
import edu.cmu.ml.rtw.micro.core.MentionLabelClusterList;
import edu.cmu.ml.rtw.micro.features.FeaturizedMention;
import edu.cmu.ml.rtw.micro.features.FeaturizedMentionList;
import edu.cmu.ml.rtw.micro.io.BeliefsWriter;
import edu.cmu.ml.rtw.micro.main.MicroNell;
import edu.cmu.ml.rtw.micro.util.Config;
import edu.cmu.ml.rtw.micro.util.ExperimentDescriptions;
import edu.cmu.ml.rtw.micro.util.Experiments;
import edu.cmu.ml.rtw.micro.util.PropertiesLoader;
import edu.cmu.ml.rtw.util.Properties;
import edu.cmu.ml.rtw.util.files.FileUtility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.filecache.DistributedCache;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.GzipCodec;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Partitioner;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.SequenceFileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.SequenceFileOutputFormat;
import org.apache.hadoop.util.ToolRunner;

public class MapredMicroNell extends AccumuloJob {
  /**
   * Mapper used by the second job in run; the one-argument constructor swaps it for another mapper
   * with the same key and value types.
   */
  Class<? extends Mapper<Text, FeaturizedMentionList, Text, Text>> theMapClass =
      MapClass.class;

  /**
   * Separator inside map output keys; the partitioner and both comparators split keys on it, so
   * mapper keys must contain it.
   */
  protected static final String tabStr = "\t";

  public MapredMicroNell() {
  }

  public MapredMicroNell(Class<? extends Mapper<Text, FeaturizedMentionList, Text, Text>>
      mapClass) {
    theMapClass = mapClass;
  }

  /**
   * Runs the external ln -s command and blocks until it ends, so it needs a host with that
   * command; its exit status is not read.
   */
  public static void symlink(String target, String link) throws IOException,
      InterruptedException {
    Process process = Runtime.getRuntime().exec(new String[]{"ln", "-s", target, link});
    process.waitFor();
    process.destroy();
  }

  ////////////////////////////////////////////////////////////////////////////
  //
  // Mapper class.
  //
  ////////////////////////////////////////////////////////////////////////////
  public static class MapClass extends Mapper<Text, FeaturizedMentionList, Text, Text> {
    /**
     * Directory holding conf.properties. The relative default stays only when setup gets a null
     * context.
     */
    String workingDir = "workingDir";

    /**
     * Reused for every write; context.write serialises the current contents, so resetting them for
     * the next record does not change records already written.
     */
    public Text outKey = new Text("");
    public Text outVal = new Text("");

    boolean checkClusterSizes = false;

    /**
     * Running count of map calls in this task, passed to MicroNell.loadFeatures as the record's
     * index.
     */
    int cnt = 0;

    /**
     * Minimum score for a belief whose label ends in NONE; it stays 0 unless conf.properties sets
     * wghtOrScoreThresh.
     */
    public double wghtOrScoreThresh = 0;

    BeliefsWriter beliefsWriter;

    @Override
    public void setup(Context context) throws IOException, InterruptedException {
      // Local runs unzip the archive named by microNell.workingDirZip next to itself and use that
      // directory. Cluster runs use the first cache archive, which run adds as the only archive.
      // Each cache file is then linked by its base name into the task's current directory, where
      // the dictionary and model files are then found.
      if (context != null) {
        Configuration conf = context.getConfiguration();
        ////////////////////////////////////////////////////////
        // for running locally
        ////////////////////////////////////////////////////////
        if (conf.get("mapred.job.tracker").equals("local")) {
          workingDir = conf.get("microNell.workingDirZip").replaceAll(".zip$", "");
          FileUtility.unZip(workingDir + ".zip");
        ////////////////////////////////////////////////////////
        } else {  // for running on the cluster
          Path[] localFiles = DistributedCache.getLocalCacheArchives(conf);
          workingDir = localFiles[0].toString();
          localFiles = DistributedCache.getLocalCacheFiles(conf);
          for (Path path : localFiles) {
            symlink(path.toString(), "./" + new File(path.toString()).getName());
          }
        }
      }
      // The properties come from the zip, not from the submitting machine, so run must have saved
      // and uploaded them before the job started.
      Properties p = PropertiesLoader.loadProps(workingDir + "/conf.properties");
      p.setProperty("workingDir", workingDir);
      p.setProperty("featurize", "false");
      // When a models directory is configured, it is replaced by the task's current directory,
      // because the model cache files were linked there above.
      if (p.getProperty("modelsDir") != null)
        p.setProperty("modelsDir", System.getProperty("user.dir"));
      if (p.get("wghtOrScoreThresh") != null)
        wghtOrScoreThresh = p.getPropertyDoubleValue("wghtOrScoreThresh");
      // A beliefs writer is built by reflection only in document mode; writeDocBeliefs depends on
      // it being set, so document mode without a valid class name fails here rather than in map.
      if (p.getPropertyBooleanValue("processAsDocs")) {
        try {
          beliefsWriter = (BeliefsWriter) Class.forName(
              p.get("micro-reader.beliefsWriterClassName")).newInstance();
          beliefsWriter.init(p);
        } catch (Exception e) { throw new RuntimeException(e); }
      }
      MicroNell.init(p);
      System.err.println("\nProcessing featurized mentions...\n");
    }

    /**
     * Loads the record's features into MicroNell, which leaves its latest clusters in
     * MicroNell.mentionLabelClusters. In train mode this mapper writes nothing. Otherwise it
     * writes either one document record or EVAL records, and then per-mention beliefs in both
     * cases.
     */
    public void map(Text key, FeaturizedMentionList value, Context context)
        throws IOException, InterruptedException {
      List<String> res = MicroNell.loadFeatures(value, cnt++);
      if (!Config.trainMode()) {
        if (Config.processAsDocs())
          writeDocBeliefs(key, context);
        else
          outputEval(res, context);
        outputBeliefs(res, context);
      }
    }

    /**
     * Writes one record per document, keyed by the input key, holding the writer's rendering of
     * all current clusters; nothing is written when there are no clusters.
     */
    public void writeDocBeliefs(Text docID, Context context)
        throws IOException, InterruptedException {
      if (MicroNell.mentionLabelClusters() == null) return;
      outVal.set(beliefsWriter.writeBeliefs(MicroNell.mentionLabelClusters().toMRR()));
      context.write(docID, outVal);
    }

    /**
     * Walks every label of every cluster. A label is dropped when both its value and label end in
     * NONE. It is also dropped when its label ends in NONE and its score is at or below the
     * threshold. Because the test is written as not-less-or-equal, a NaN score is kept. Non-NONE
     * labels are kept at any score.
     */
    public void outputBeliefs(List<String> res, Context context)
      throws IOException, InterruptedException  {
      MentionLabelClusterList mlcl = MicroNell.mentionLabelClusters();
      if (mlcl == null) return;
      for (int i = 0; i < mlcl.size(); i++) {
        MentionLabelCluster mlc = mlcl.apply(i);
        for (int k = 0; k < mlc.size(); k++) {
          MentionLabel ml = mlc.apply(k);
          if (!(ml.value().toString().endsWith("NONE") && ml.label().endsWith("NONE"))) {
            double score = ml.score();
            if (!(score <= wghtOrScoreThresh) || !ml.label().endsWith("NONE")) {
              String s = ml.mention().debugString();
              // zero-pad the scores so they sort as text
              outKey.set(ml.value().toString() + tabStr + String.format("%010.4f", score));
              outVal.set(s);
              context.write(outKey, outVal);
            }
          }
        }
      }
    }

    /**
     * Each result line must have at least three tab-separated fields, the third being a number; it
     * is re-emitted under the key EVAL plus the padded score, so all EVAL records share one
     * partition.
     */
    public void outputEval(List<String> res, Context context)
        throws IOException, InterruptedException {
      for (String s : res) {
        StringBuilder sb = new StringBuilder();
        sb.append("EVAL" + tabStr);
        // A line with fewer than three fields throws here, and a non-numeric third field throws a
        // NumberFormatException.
        double score = Double.parseDouble(s.split("\t")[2]);
        sb.append(String.format("%010.4f", score));
        outKey.set(sb.toString());

        outVal.set(s);
        context.write(outKey, outVal);
      }
    }
  }

  ////////////////////////////////////////////////////////////////////////////
  //
  // Partitioner class.
  //
  ////////////////////////////////////////////////////////////////////////////
  public static class PartitionerClass extends Partitioner<Text,Text> {
    /**
     * Hashes only the text before the first tab, so every score of one value lands on the same
     * reducer. The remainder lies strictly between minus numPartitions and numPartitions, and
     * Math.abs maps it into the valid range. A key without a tab makes substring throw.
     */
    public int getPartition(Text key, Text value, int numPartitions) {
      String keyStr = key.toString();
      int ind = keyStr.indexOf(tabStr);
      // Only use the first part of tab-separated key for the partition.
      // This makes sure that all entries for a given first part go to the
      // same reducer.
      return Math.abs(keyStr.substring(0,ind).hashCode() % numPartitions);
    }
  }

  ////////////////////////////////////////////////////////////////////////////
  //
  // Grouping comparator class.
  //
  ////////////////////////////////////////////////////////////////////////////
  static class GroupingComparatorClass extends Text.Comparator {
    /**
     * Decodes both keys with the default charset and compares only the text before the last tab,
     * reversed, so keys that differ only in score form one reduce group.
     */
    public int compare(byte[] b1, int s1, int l1, byte[] b2, int s2, int l2) {
      String str1 = new String(b1, s1, l1);
      String str2 = new String(b2, s2, l2);
      // group the entries whose keys match up to the last tab,
      // in decreasing order
      return str2.substring(0, str2.lastIndexOf(tabStr)).compareTo(str1.substring(0,
          str1.lastIndexOf(tabStr)));
    }
  }

  ////////////////////////////////////////////////////////////////////////////
  //
  // Sort comparator class.
  //
  ////////////////////////////////////////////////////////////////////////////
  static class SortComparatorClass extends Text.Comparator {
    /**
     * Orders whole keys in reverse string order. Within one value the padded positive scores
     * therefore reach the reducer highest first; for example, value 00009.0000 precedes value
     * 00003.5000.
     */
    public int compare(byte[] b1, int s1, int l1, byte[] b2, int s2, int l2) {
      String str1 = new String(b1, s1, l1);
      String str2 = new String(b2, s2, l2);
      return str2.compareTo(str1);
    }
  }

  ////////////////////////////////////////////////////////////////////////////
  //
  // Reducer class for training.
  //
  ////////////////////////////////////////////////////////////////////////////
  static class TrainReduceClass extends Reducer<Text, Text, Text, Text> {
    /**
     * Output holders reused across reduce calls, written through context.write as in the mapper.
     */
    Text outKey = new Text("");
    Text outVal = new Text("");
    String prefix;
    double wghtOrScoreThresh = 0;

    /**
     * Finds the working directory the same way as the mapper but only reads the threshold; it
     * neither links cache files nor initialises MicroNell.
     */
    @Override
    public void setup(Context context) throws IOException, InterruptedException {
      String workingDir = "workingDir";
      if (context != null) {
        Configuration conf = context.getConfiguration();
        ////////////////////////////////////////////////////////
        // for running locally
        ////////////////////////////////////////////////////////
        if (conf.get("mapred.job.tracker").equals("local")) {
          workingDir = conf.get("microNell.workingDirZip").replaceAll(".zip$", "");
          FileUtility.unZip(workingDir + ".zip");
        ////////////////////////////////////////////////////////
        } else {  // for running on the cluster
          Path[] localFiles = DistributedCache.getLocalCacheArchives(conf);
          workingDir = localFiles[0].toString();
        }
      }
      Properties p = PropertiesLoader.loadProps(workingDir + "/conf.properties");
      if (p.get("wghtOrScoreThresh") != null)
        wghtOrScoreThresh = p.getPropertyDoubleValue("wghtOrScoreThresh");
    }

    /**
     * Averages all numeric values for a key, zeros included. For example, 0.3, 0 and -0.1 give a
     * sum of 0.2 over three values, a mean of about 0.0667, written as 0.066667. A mean whose
     * magnitude is at or below the threshold is dropped, and a value that does not parse as a
     * double throws.
     */
    public void reduce(Text key, Iterable<Text> values, Context context)
      throws IOException, InterruptedException {
      double sum = 0;
      int numVals = 0;
      for (Text v : values) {
        double dw = Double.parseDouble(v.toString());
        sum += dw;  // zero weights count towards the average
        numVals++;
      }
      if (sum == 0) return;  // skip entries whose weights sum to zero
      double wght = sum / numVals;
      if (Math.abs(wght) <= wghtOrScoreThresh) return;
      this.outVal.set(String.format("%.6f", wght));
      context.write(key, this.outVal);
    }
  }

  /**
   * Returns -1, which run passes back and main uses as the exit status.
   */
  static int printUsage() {
    System.out.println("FactorieTrainMicroNell <propertiesFile>");
    ToolRunner.printGenericCommandUsage(System.out);
    return -1;
  }

  /**
   * Makes a unique name with File.createTempFile in the given directory, deletes that file and
   * creates a directory under the same path.
   */
  public static File createTempDirectory(String tempDir) throws IOException {
    final File temp = File.createTempFile("temp", Long.toString(System.nanoTime()),
        new File(tempDir));
    temp.deleteOnExit();
    if (!(temp.delete()))
      throw new IOException("Could not delete temp file: " + temp.getAbsolutePath());
    if (!(temp.mkdir()))
      throw new IOException("Could not create temp directory: " + temp.getAbsolutePath());
    return temp;
  }

  /**
   * Expects exactly one argument, the properties file; ToolRunner has already removed the generic
   * Hadoop options.
   */
  public int run(String[] args) throws Exception {
    if (args.length != 1)
      return printUsage();
    String propsFile = args[0];
    Properties p = PropertiesLoader.loadProps(propsFile);
    boolean trainMode = p.getPropertyBooleanValue("trainMode");
    boolean testMode = p.getPropertyBooleanValue("testMode");
    // Kb, ontology and feature directories are copied into a fresh temp directory, which then
    // replaces localNellDir. The zip and the rewritten conf.properties are built there, leaving
    // the configured directory unchanged.
    String localNellDir = p.get("localNellDir");
    File tempDir = createTempDirectory(p.get("tempDir"));
    if (p.getPropertyBooleanValue("loadKB")) {
      new File(tempDir.getAbsolutePath() + "/" + p.get("kbFile")).getParentFile().mkdirs();
      FileUtility.copyDirectory(new File(localNellDir + "/" + p.get("kbFile")),
          new File(tempDir.getAbsolutePath() + "/" + p.get("kbFile")));
    }
    FileUtility.copyDirectory(new File(localNellDir + "/onto"),
        new File(tempDir.getAbsolutePath() + "/onto"));
    if (!p.getPropertyBooleanValue("featurizeOnly") && p.get("catFeats") != null &&
        p.get("relFeats") != null) {
      FileUtility.copyDirectory(new File(localNellDir + "/" + p.get("catFeats")),
          new File(tempDir.getAbsolutePath() + "/" + p.get("catFeats")));
      FileUtility.copyDirectory(new File(localNellDir + "/" + p.get("relFeats")),
          new File(tempDir.getAbsolutePath() + "/" + p.get("relFeats")));
    }
    localNellDir = tempDir.getAbsolutePath();
    String hdfsNellDir = p.get("hdfsNellDir");
    String hdfsLibDir = p.get("hdfsLibDir");
    // Train mode reads hdfsTrainDir instead of hdfsInputDir.
    String hdfsInputDir = trainMode ? p.get("hdfsTrainDir") : p.get("hdfsInputDir");
    int debugLevel = p.getPropertyIntegerValue("debug");
    String desc = ExperimentDescriptions.getDesc(Experiments.Phase.FACTORIE, p);
    Job job1 = new Job(getConf());
    // Local mode is detected from the job tracker setting; it decides whether jars are shipped via
    // the cache.
    boolean localMode = "local".equals(job1.getConfiguration().get("mapred.job.tracker"));
    FileSystem dfs = FileSystem.get(job1.getConfiguration());

    // Check input folder
    File nellDirFile = new File(localNellDir);
    if (!nellDirFile.exists()) {
      System.err.println("nellDir does not exist: " + localNellDir);
      System.exit(1);
    }

    // Copy appropriate files to zip
    PropertiesLoader.saveProps(p, localNellDir + "/conf.properties");
    // Zip contents: the kb file only when loadKB is set, plus conf.properties and the onto
    // directory.
    String[] sourceFiles = ((p.getPropertyBooleanValue("loadKB") ? p.get("kbFile") + "," : "") +
        "conf.properties,onto").split(",");
    String localZipFile = localNellDir + ".zip";
    // Local tasks unzip the archive microNell.workingDirZip names.
    getConf().set("microNell.workingDirZip", localZipFile);
    // Set on both the tool configuration and the first job, so the job that run later builds from
    // getConf() also carries it.
    job1.getConfiguration().set("microNell.workingDirZip", localZipFile);
    File localZipFileObj = new File(localZipFile);
    String zipFile = hdfsNellDir + "/" + localZipFileObj.getName();
    System.out.println("creating zip file...");
    FileUtility.createZipFile(localNellDir, sourceFiles, localZipFile);
    System.out.println("copying zip file to HDFS...");
    Path zipFilePath = new Path(zipFile), localZipFilePath = new Path(localZipFile);
    // The uploaded zip is removed when this FileSystem is closed.
    dfs.deleteOnExit(zipFilePath);
    // Copy (and overwrite) the source zip file to cloud HDFS
    // copyFromLocalFile(boolean delSrc, boolean overwrite, Path src, Path dst)
    dfs.copyFromLocalFile(false, true, localZipFilePath, zipFilePath);

    // Determine featsDir name
    String featsDirName = p.get("featsDir") == null ?
        ExperimentDescriptions.getFeatsDirName(p) : p.get("featsDir");
    // Without featurizing, the second job reads the feats.inds directory for featsDirName;
    // featurizing switches it to the feats directory that the first job writes. The .mens suffix
    // is added only when featurizing sentences only.
    Path featsDir;
    if (p.getPropertyBooleanValue("featurize") &&
        p.getPropertyBooleanValue("sentencesOnly"))
      featsDirName += ".mens";
    featsDir = new Path(hdfsNellDir + "/feats.inds/" + featsDirName);

    // Featurize
    if (p.getPropertyBooleanValue("featurize")) {
      featsDir = new Path(hdfsNellDir + "/feats/" + featsDirName);
      System.out.println("\n   ***  Featurizing: " + featsDirName + "  ***\n");

      // The zip becomes the first cache archive, which task setup uses as its working directory.
      DistributedCache.addCacheArchive(zipFilePath.toUri(), job1.getConfiguration());
      // Local runs have these classes on their own classpath.
      if (!localMode) {
        DistributedCache.addFileToClassPath(new Path(hdfsLibDir + "/colt.jar"),
            job1.getConfiguration());
        DistributedCache.addFileToClassPath(new Path(hdfsLibDir + "/trove-2.0.4.jar"),
            job1.getConfiguration());
        DistributedCache.addFileToClassPath(new Path(hdfsLibDir + "/factorie-0.10.1.jar"),
            job1.getConfiguration());
        DistributedCache.addFileToClassPath(new Path(hdfsLibDir + "/scala-library-2.9.1.jar"),
            job1.getConfiguration());
        DistributedCache.addFileToClassPath(new Path(hdfsLibDir + "/mallet.jar"),
            job1.getConfiguration());
        DistributedCache.addFileToClassPath(new Path(hdfsLibDir + "/log4j-1.2.15.jar"),
            job1.getConfiguration());
        DistributedCache.addFileToClassPath(new Path(hdfsLibDir + "/stanford-corenlp-1.3.4.jar"),
            job1.getConfiguration());
        DistributedCache.addFileToClassPath(new Path(hdfsLibDir + "/src-scala.jar"),
            job1.getConfiguration());
      }
      // Memory settings from the properties
      job1.getConfiguration().set("mapred.map.child.java.opts",
          p.get("mapred.map.child.java.opts"));
      job1.getConfiguration().set("mapred.reduce.child.java.opts",
          p.get("mapred.reduce.child.java.opts"));
      job1.getConfiguration().set("mapred.job.map.memory.mb",
          p.get("mapred.job.map.memory.mb"));
      job1.getConfiguration().set("mapred.job.reduce.memory.mb",
          p.get("mapred.job.reduce.memory.mb"));
      // Failure-related parameters
      job1.getConfiguration().set("mapred.task.timeout", "1200000");
      // The timeout is in milliseconds, twenty minutes, and failed tasks may be retried up to
      // fifty times.
      job1.getConfiguration().set("mapred.map.max.attempts", "50");
      job1.getConfiguration().set("mapred.reduce.max.attempts", "50");
      // Cluster-level
      job1.getConfiguration().set("mapred.max.tracker.failures", "50");
      job1.getConfiguration().set("mapred.compress.map.output", "true");
      job1.getConfiguration().set("mapreduce.reduce.input.limit", "-1");
      job1.getConfiguration().set("mapred.job.shuffle.input.buffer.percent", "0.5");
      // Can only set one
      if (p.get("mapred.max.split.size") == null && p.get("mapred.min.split.size") == null)
        job1.getConfiguration().set("mapred.min.split.size", "3221225472");
      else if (p.get("mapred.min.split.size") != null)
        job1.getConfiguration().set("mapred.min.split.size", p.get("mapred.min.split.size"));
      else if (p.get("mapred.max.split.size") != null)
        job1.getConfiguration().set("mapred.max.split.size", p.get("mapred.max.split.size"));

      job1.setOutputFormatClass(SequenceFileOutputFormat.class);
      // The codec class comes from microNell.outputCodec in the job configuration, defaulting to
      // gzip.
      SequenceFileOutputFormat.setOutputCompressorClass(job1, job1.getConfiguration().getClass(
          "microNell.outputCodec", GzipCodec.class, CompressionCodec.class));
      SequenceFileOutputFormat.setCompressOutput(job1, true);

      job1.setJarByClass(MapredMicroNell.class);
      job1.setJobName("MapredMicroNell-Featurizing:" + featsDir);
      job1.setMapOutputKeyClass(Text.class);
      // Featurizer maps emit single mentions that the reducer gathers into FeaturizedMentionList;
      // the document branch below overrides this.
      job1.setMapOutputValueClass(FeaturizedMention.class);
      job1.setOutputKeyClass(Text.class);
      job1.setOutputValueClass(FeaturizedMentionList.class);
      if (p.getPropertyBooleanValue("featurizeMentions")) {
        // Map-only job over already featurized mentions, written to a ".new" directory.
        job1.setNumReduceTasks(0);
        // Reads existing mention sequence files from featsDir plus .mens, or one test file, and
        // writes to featsDir plus .new after clearing it. The second job still reads featsDir
        // itself.
        job1.setMapperClass(MapredFeaturizing.FMLFeaturizerMap.class);
        job1.setInputFormatClass(SequenceFileInputFormat.class);
        String inputDir = featsDir.toString();
        FileInputFormat.setInputPaths(job1,
            testMode ? (inputDir + "/" + p.get("testFile")) :  inputDir + ".mens");
        Path newFeatsDir = new Path(inputDir + ".new");
        dfs.delete(newFeatsDir, true);
        SequenceFileOutputFormat.setOutputPath(job1, newFeatsDir);
      }
      else if (p.getPropertyBooleanValue("processAsDocs")) {
        job1.setNumReduceTasks(0);
        job1.setMapperClass(MapredFeaturizing.TextDocFeaturizerMap.class);
        job1.setMapOutputValueClass(FeaturizedMentionList.class);
        job1.setInputFormatClass(TextInputFormat.class);
        FileInputFormat.setInputPaths(job1, testMode ?
            (hdfsInputDir.replaceAll("\\*\\/\\*" + "$", "") + "/" + p.get("testFile")) :
            hdfsInputDir);
        dfs.delete(featsDir, true);
        SequenceFileOutputFormat.setOutputPath(job1, featsDir);
      }
      else {  // usual sequence file output format
        job1.setReducerClass(MapredFeaturizing.FeaturizerReduce.class);
        job1.setNumReduceTasks(p.getPropertyIntegerValue("numShards"));
        if (hdfsInputDir.startsWith("Accumulo")) {
          // The input spec splits on double underscores into a prefix, table, user, password,
          // instance, ZooKeeper hosts and a seventh field. Input is read from the table itself,
          // and splits are computed from the same table name with _preprocessed_ids appended.
          String[] parts = hdfsInputDir.split("__");
          String table = parts[1];
          String user = parts[2];
          String passwd = parts[3];
          String inst = parts[4];
          String zookeepers = parts[5];
          ConnectionInfo ci = new ConnectionInfo(table, user, passwd, inst, zookeepers);
          initInputFormat(job1, ci, "data", "preprocessed");
          ci.table = ci.table + "_preprocessed_ids";
          try {
            // When the seventh field is an integer it is a split size; any failure in this block
            // falls back to treating the field as split names.
            int splitSize = Integer.parseInt(parts[6]);
            String ns = p.get("numSplits");
            int numSplits = ns != null ? Integer.parseInt(ns) : -1;
            initInputSplit(job1, ci, splitSize, numSplits, "preprocessed", "blah");
          }
          catch (Exception e) {
            String splitNames = parts[6];
            String nd = p.get("numDocs");
            int numDocs = nd != null ? Integer.parseInt(nd) : -1;
            initInputSplit(job1, ci, splitNames, "preprocessed", p.get("mapred.max.split.size"),
                numDocs);
          }
          addAccumuloJarsToClassPath(job1, hdfsLibDir);
          job1.setMapperClass(MapredFeaturizing.AccumuloFeaturizerMap.class);
        } else {
          job1.setMapperClass(MapredFeaturizing.TextFeaturizerMap.class);
          job1.setInputFormatClass(TextInputFormat.class);
          if (hdfsInputDir.endsWith("filelist")) {
            StringBuilder sb = new StringBuilder();
            // A path ending in filelist is read as a list of input paths, joined with commas for
            // FileInputFormat.
            for (String s : FileUtility.readFileIntoList(hdfsInputDir)) {
              if (sb.length() > 0) sb.append(",");
              sb.append(s);
            }
            FileInputFormat.setInputPaths(job1, sb.toString());
          }
          else
            FileInputFormat.setInputPaths(job1, testMode ?
              (hdfsInputDir.replaceAll("\\*\\/\\*$", "") + "/" + p.get("testFile")) :  
              hdfsInputDir);
        }
        dfs.delete(featsDir, true);
        SequenceFileOutputFormat.setOutputPath(job1, featsDir);
      }
      // wait for job to finish
      if (!job1.waitForCompletion(true)) {
        return 1;
      }
      if (p.getPropertyBooleanValue("featurizeOnly")) return 0;
      // A fresh job is built from getConf(), which still carries microNell.workingDirZip.
      job1 = new Job(getConf());
      dfs = FileSystem.get(job1.getConfiguration());
    }

    System.out.println("\n   ======  " + desc + " =====\n");
    // The archive is registered before the zip is rebuilt below; the re-upload overwrites the same
    // HDFS path before this job is submitted.
    DistributedCache.addCacheArchive(zipFilePath.toUri(), job1.getConfiguration());
    // Models come from modelsDir when given, else from models/desc/iteration outside train mode;
    // in train mode with no modelsDir none are loaded.
    String modelsDir = p.get("modelsDir") != null ? p.get("modelsDir") :
        !p.getPropertyBooleanValue("trainMode") ? hdfsNellDir + "/models/" + desc + "/" +
        p.get("iteration") : null;
    if (modelsDir != null) p.setProperty("modelsDir", modelsDir);
    p.setProperty("featurize", "false");
    PropertiesLoader.saveProps(p, localNellDir + "/conf.properties");
    sourceFiles = ((p.getPropertyBooleanValue("loadKB") ? p.get("kbFile") + "," : "") +
        "conf.properties,onto").split(",");
    // The zip is rebuilt and re-uploaded so tasks see the resolved modelsDir and featurize set to
    // false.
    FileUtility.createZipFile(localNellDir, sourceFiles, localZipFile);
    dfs.copyFromLocalFile(false, true, localZipFilePath, zipFilePath);
    // Dictionaries are shared by all data-split and threshold variants. For example,
    // x.train_CE0.5_y first becomes x_CE0.5_y and then x_y.
    String origFeatsDir = featsDirName.replaceAll("\\.train\\+dev_", "_")
        .replaceAll("\\.train_", "_").replaceAll("\\.dev_", "_").replaceAll("\\.test_", "_")
        .replaceAll("CE[\\.0-9]+?_", "").replaceAll("RE[\\.0-9]+?_", "")
        .replaceAll("PI[\\.0-9]+?_", "");
    DistributedCache.addCacheFile(new Path(hdfsNellDir + "/feats.dict/" +
        origFeatsDir + "/micro.CategoryMentionDomain$").toUri(),
        job1.getConfiguration());
    DistributedCache.addCacheFile(new Path(hdfsNellDir + "/feats.dict/" +
        origFeatsDir + "/micro.RelationMentionDomain$").toUri(),
        job1.getConfiguration());
    if (modelsDir != null) {
      // Add the model files to the distributed cache
      System.out.println("\nUsing modelsDir: " + modelsDir + "\n");
      DistributedCache.addCacheFile(new Path(modelsDir +
          "/micro.CategoryMentionLabelDomain$").toUri(), job1.getConfiguration());
      DistributedCache.addCacheFile(new Path(modelsDir +
          "/micro.RelationMentionLabelDomain$").toUri(), job1.getConfiguration());
      DistributedCache.addCacheFile(new Path(modelsDir +
          "/model.parameters.gz").toUri(), job1.getConfiguration());
    }
    // Local runs have these classes on their own classpath.
    if (!localMode) {
      DistributedCache.addFileToClassPath(new Path(hdfsLibDir + "/colt.jar"),
          job1.getConfiguration());
      DistributedCache.addFileToClassPath(new Path(hdfsLibDir + "/trove-2.0.4.jar"),
          job1.getConfiguration());
      DistributedCache.addFileToClassPath(new Path(hdfsLibDir + "/factorie-0.10.1.jar"),
          job1.getConfiguration());
      DistributedCache.addFileToClassPath(new Path(hdfsLibDir + "/scala-library-2.9.1.jar"),
          job1.getConfiguration());
      DistributedCache.addFileToClassPath(new Path(hdfsLibDir + "/mallet.jar"),
          job1.getConfiguration());
      DistributedCache.addFileToClassPath(new Path(hdfsLibDir + "/log4j-1.2.15.jar"),
          job1.getConfiguration());
      DistributedCache.addFileToClassPath(new Path(hdfsLibDir + "/stanford-corenlp-1.3.4.jar"),
          job1.getConfiguration());
      DistributedCache.addFileToClassPath(new Path(hdfsLibDir + "/src-scala.jar"),
          job1.getConfiguration());
    }

    // Memory settings from the properties
    job1.getConfiguration().set("mapred.child.java.opts", p.get("mapred.child.java.opts"));
    job1.getConfiguration().set("mapred.job.map.memory.mb", p.get("mapred.job.map.memory.mb"));
    job1.getConfiguration().set("mapred.job.reduce.memory.mb", p.get("mapred.job.reduce.memory.mb"));
    // Failure-related parameters
    job1.getConfiguration().set("mapred.task.timeout", "1200000");
    job1.getConfiguration().set("mapred.map.max.attempts", "50");
    job1.getConfiguration().set("mapred.reduce.max.attempts", "50");
    // Cluster-level
    job1.getConfiguration().set("mapred.max.tracker.failures", "50");
    job1.getConfiguration().set("mapred.compress.map.output", "true");
    // Can only set one
    if (p.get("mapred.max.split.size") == null && p.get("mapred.min.split.size") == null)
      job1.getConfiguration().set("mapred.min.split.size", "3221225472");
    else if (p.get("mapred.min.split.size") != null)
      job1.getConfiguration().set("mapred.min.split.size", p.get("mapred.min.split.size"));
    else if (p.get("mapred.max.split.size") != null)
      job1.getConfiguration().set("mapred.max.split.size", p.get("mapred.max.split.size"));
    // The mapper is theMapClass, MapClass unless another class was passed to the constructor.
    job1.setMapperClass(theMapClass);
    if (trainMode) {
      // reduce to compute mean weight changes
      job1.setReducerClass(TrainReduceClass.class);
      // With debug above zero the job is map-only, test mode uses one reducer, and full runs use
      // 20.
      job1.setNumReduceTasks(debugLevel > 0 ? 0 : testMode ? 1 :  20);
    } else {
      if (p.getPropertyBooleanValue("processAsDocs"))
        job1.setNumReduceTasks(0);
      else {
        // The base Reducer passes records through unchanged, so output order follows the
        // partitioner and comparators set below.
        job1.setReducerClass(Reducer.class);  // standard reduce to shuffle data
        job1.setPartitionerClass(PartitionerClass.class);
        job1.setGroupingComparatorClass(GroupingComparatorClass.class);
        job1.setSortComparatorClass(SortComparatorClass.class);
        job1.setNumReduceTasks(debugLevel > 0 ? 0 : testMode ? 1 : 20);
      }
    }
    job1.setMapOutputKeyClass(Text.class);
    job1.setMapOutputValueClass(Text.class);
    job1.setOutputKeyClass(Text.class);
    job1.setOutputValueClass(Text.class);
    job1.setJarByClass(MapredMicroNell.class);
    job1.setInputFormatClass(SequenceFileInputFormat.class);
    job1.setJobName("MapredMicroReader:" + desc);
    System.out.println("\nUsing input dir: " + featsDir.toString() + "\n");
    // Debug and test runs read only the test file inside featsDir.
    SequenceFileInputFormat.setInputPaths(job1, featsDir.toString() +
        ((debugLevel <= 0 && !testMode) ? "" : ("/" + p.get("testFile"))));
    // An explicit modelsDir is shortened to the part after models/, so beliefs land under a path
    // named after the model.
    String modelsDesc = p.get("modelsDir") != null ? p.get("modelsDir").replaceAll("^.*models\\/", "") :
        desc + "/" + p.get("iteration");
    // Train output goes to outputDir; other output goes under beliefs, keyed by features and
    // models.
    Path outputDir = new Path(trainMode ? p.get("outputDir") :
        (hdfsNellDir + "/beliefs/" + featsDirName + "/" + modelsDesc));
    System.out.println("\nOutput dir: " + outputDir.toString() + "\n");
    FileOutputFormat.setCompressOutput(job1, true);
    FileOutputFormat.setOutputCompressorClass(job1, GzipCodec.class);
    // With evalMode and evalOnly outside train mode, the job is skipped and existing output is
    // only re-read below. The zip and temp directory are removed only after a successful job.
    if (trainMode || !(p.getPropertyBooleanValue("evalMode") && p.getPropertyBooleanValue("evalOnly"))) {
      if (dfs.exists(outputDir))
        dfs.delete(outputDir, true);
      FileOutputFormat.setOutputPath(job1, outputDir);
      // wait for map-reduce job to finish
      if (!job1.waitForCompletion(true)) {
        return 1;
      }
      // Delete the local zip file and temp directory
      localZipFileObj.delete();
      FileUtility.deleteDirectory(tempDir);
    }
    if (!trainMode && p.getPropertyBooleanValue("evalMode")) {
      Config.init(p);
      MicroNell.initDomains(p);
      // Each output file is read as gzip. A line EVAL<tab>score<tab>f1<tab>f2 counts f2 under
      // correct, precErr or recErr according to f1's suffix, and anything else under FOO!!.
      // Entries named _* (the _SUCCESS marker, _logs) are skipped.
      FileStatus[] status = dfs.listStatus(outputDir);
      for (int i = 0; i < status.length; i++) {
        if (status[i].getPath().getName().startsWith("_")) continue;
        BufferedReader br = new BufferedReader(new InputStreamReader(
            new GZIPInputStream(dfs.open(status[i].getPath()))));
        try {
        // Output lines are key then value, so f1 and f2 are the first two fields of a mapper
        // result line whose third field held the score.
        String line=br.readLine();
        while (line != null) {
          String[] parts = line.split("\t");
          if (parts[0].equals("EVAL")) {
            String pred = parts[3];
            String cntName = parts[2];
            cntName = cntName.endsWith(":CORR") ? "correct" :
            cntName.endsWith(":PREC_ERR") ? "precErr" :
            cntName.endsWith(":REC_ERR") ? "recErr" : "FOO!!" ;
            MicroNell.updateEvalCnts(pred, cntName, 1);
          }
          line = br.readLine();
        }
        } finally {
          br.close();
        }
      }
      // Uses the localNellDir property, not the temp directory that replaced the local variable,
      // so results survive the cleanup above.
      String resFile = p.get("localNellDir") + "/results/" + featsDirName + "/" + modelsDesc + ".txt";
      File resf = new File(resFile);
      resf.getParentFile().mkdirs();
      // Any earlier results file for the same features and models is removed before the counts are
      // written.
      resf.delete();
      PrintStream resOut = new PrintStream(new FileOutputStream(resFile));
      try {
        MicroNell.printEvalCnts(resOut);
      } finally {
        resOut.close();
      }
    }
    return 0;
  }

  public static void main(String[] args) throws Exception {
    // create a micro reader job with the default mapper class.
    int res = ToolRunner.run(new Configuration(), new MapredMicroNell(), args);
    System.exit(res);
  }
  
}
