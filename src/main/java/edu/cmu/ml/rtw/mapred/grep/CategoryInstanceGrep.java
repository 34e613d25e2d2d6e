/*
 * Runs a map-only Hadoop job that finds noun phrases in corpus sentences and writes each phrase
 * with category labels looked up in a typed lexicon, or with the label NONE in unlabeled mode.
 * run() loads a properties file, zips cat-instances.txt and conf.properties from the local working
 * directory and copies the zip to HDFS. It then either registers the zip as a cache archive or, in
 * local mode, stores its path under microNell.workingDirZip. MapClass.setup1 finds or unpacks that
 * archive, reads the sampling and output flags from conf.properties and loads the lexicon, which
 * map then consults for every phrase.
 */
package edu.cmu.ml.rtw.mapred.grep;

import edu.cmu.ml.rtw.mapred.cbl.ExtractorBase;
import edu.cmu.ml.rtw.micro.core.Sentence;
import edu.cmu.ml.rtw.micro.core.Span;
import edu.cmu.ml.rtw.micro.hadoop.VisibleMap;
import edu.cmu.ml.rtw.micro.patternbased.train.Factzor;
import edu.cmu.ml.rtw.micro.util.ExperimentDescriptions;
import edu.cmu.ml.rtw.micro.util.Experiments;
import edu.cmu.ml.rtw.micro.util.PropertiesLoader;
import edu.cmu.ml.rtw.micro.util.TypedLexicon;
import edu.cmu.ml.rtw.util.Properties;
import edu.cmu.ml.rtw.util.files.FileUtility;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.filecache.DistributedCache;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.apache.log4j.Logger;

public class CategoryInstanceGrep extends Configured implements Tool {

  /**
   * Of these counters, map increments only BAD_SENTS.
   */
  public static enum Counts {UNLABELED_NPS, BAD_SENTS, CONTEXTS};

  protected static final String tabStr = "\t", spaceStr = " ";
  /**
   * carretStr and barStr build the label column of map's output; the quoted forms are regex-safe
   * versions for splitting that text apart.
   */
  protected static final String carretStr = "^^", carretStrRegexPatt = Pattern.quote(carretStr), atStr = "@@", atStrRegexPatt = Pattern.quote(atStr), barStr = "|", barStrRegexPatt = Pattern.quote(barStr);
  protected static final String argPlaceHolder = "_", seedTypeDelim = " -#- ", instSepStr = " || ", tabStrRegexPatt = Pattern.quote(tabStr);

  protected static final String oneStr = "1", kbStr = "KB", emptyStr = "";

  protected static final String npKeyStr = "@^", unlabeldNpStr = "UNLABELED_NP";
  
  private static Logger log = Logger.getLogger(CategoryInstanceGrep.class);
  
  public static class MapClass extends VisibleMap<LongWritable, Text, Text, Text> {

    /**
     * outVal is never set, so every record carries all its data in the key and has an empty value;
     * both objects are reused across map calls.
     */
    Text outKey = new Text(""), outVal = new Text(""); 
    List<String> categoryList = new ArrayList<String>();

    TypedLexicon lexicon;
    
    /**
     * Each sampled item is dropped when Math.random() > sampleProb, so 1.0 keeps everything and
     * 0.25 keeps about a quarter.
     */
    double sampleProb;
    boolean outputPattern = true;
    boolean docsWithID = false;
    
    boolean unlabeledGrep = false;
    
    @Override
    public void setup1(Mapper.Context context) throws IOException, InterruptedException {
      // Stays the default when context is null, as in a test-map run, so the files are then read
      // from a local nell-current directory.
      String workingDir = "nell-current";
      if (context != null) {
        Configuration conf = context.getConfiguration();
        if (conf.get("mapred.job.tracker").equals("local")) {
          // Strips the .zip suffix and unpacks the archive beside itself, so conf.properties and
          // cat-instances.txt are found under the stripped path.
          workingDir = conf.get("microNell.workingDirZip").replaceAll(".zip$", "");
          FileUtility.unZip(workingDir + ".zip");
        } else {
          @SuppressWarnings("deprecation")
          Path[] localFiles = DistributedCache.getLocalCacheArchives(conf);
          // run() registers exactly one cache archive, the working-directory zip, so index 0 is
          // that archive.
          workingDir = localFiles[0].toString();
        }
      }
      Properties p = PropertiesLoader.loadProps(workingDir + "/conf.properties");
      
      sampleProb = p.getPropertyDoubleValue(CategoryInstanceGrep.class.getSimpleName() + ".sampleProb");
      
      // Optional flags keep their field defaults when the property is absent.
      String s = p.get(CategoryInstanceGrep.class.getSimpleName() + ".outputPattern");
      if (s != null) outputPattern = Boolean.parseBoolean(s);
      
      s = p.get(CategoryInstanceGrep.class.getSimpleName() + ".docsWithID");
      if (s != null) docsWithID = Boolean.parseBoolean(s);
      
      s = p.get(CategoryInstanceGrep.class.getSimpleName() + ".unlabeledGrep");
      if (s != null) unlabeledGrep = Boolean.parseBoolean(s);
      
      lexicon = TypedLexicon.loadFromFile(workingDir + "/cat-instances.txt");
    }
    
    @Override
    public void map(LongWritable key, Text value, Mapper.Context context)
      throws IOException, InterruptedException {
      
      String line = value.toString();

      // Without docsWithID only the text before the first tab is one sentence. With it, the text
      // before the tab is an ID and each tab-separated field after it is a sentence: "d7\tS1\tS2"
      // yields S1 and S2.
      int sepInd = line.indexOf(tabStr);
      if (sepInd == -1) sepInd = line.length();

      List<String> sentStrs = new ArrayList<String>();
      // A docsWithID line with no tab falls to the else branch and is parsed whole as one
      // sentence.
      if (docsWithID && sepInd < line.length()) sentStrs.addAll(Arrays.asList(line.substring(sepInd + 1).split("\\t")));
      else sentStrs.add(line.substring(0, sepInd));

      for (String sentStr : sentStrs) {

        Sentence sent;
        try {
          sent = Sentence.fromString(sentStr);
        } catch (Exception e) {
          System.err.println("Error reading in sentence: " + sentStr + "\n" + e.getMessage());
          context.getCounter(Counts.BAD_SENTS).increment(1);
          // Returning skips the remaining sentences of this input line, whereas an NP failure
          // below moves on to the next sentence.
          return;
        }

        Set<ExtractorBase.MatchData> npMatches;
        try {
          npMatches = Factzor.getNps(sentStr);
        } catch (Exception e) {
          System.err.println("Error finding NPs: " + sentStr + "\n" + e.getMessage());
          continue;
        }

        for (ExtractorBase.MatchData np : npMatches) {
          StringBuilder sb = new StringBuilder();
          if (unlabeledGrep) {
            if (Math.random() > sampleProb) continue;
            sb.append("NONE");
          } else {
            // A null result means the phrase is not in the lexicon, so it produces no output.
            Set<TypedLexicon.TypeAssociation> res = lexicon.get(np.content);
            if (res == null) continue;
            for (TypedLexicon.TypeAssociation ta : res) {
              // Sampling is per type association, so a phrase with two types may keep one, e.g.
              // "city^^_^^0.9000" or "city^^_^^0.9000|country^^_^^0.1200".
              if (Math.random() > sampleProb) continue;
              if (sb.length() > 0) sb.append(barStr);
              sb.append(ta.type);
              if (outputPattern) {
                sb.append(carretStr).append(argPlaceHolder).append(carretStr);
                sb.append(String.format("%.4f", ta.score));
              }
            }
            // Every association was sampled away, so nothing is written for this phrase.
            if (sb.length() == 0) continue;
          }
          Span s = new Span(np.beginInd, np.endInd, np.content);
          // The key is labels, span and sentence, separated by tabs and built from the Span and
          // Sentence string forms.
          outKey.set(String.format("%s\t%s\t%s", sb, s, sent));
          output(outKey, outVal, context);
        }
      }
    }
  }

  static int printUsage() {
    System.out.println("CategoryInstanceGrep <propertiesFile>");
    ToolRunner.printGenericCommandUsage(System.out);
    return -1;
  }

  public int run(String[] args) throws Exception {

    if (args.length != 1) return printUsage();
    String propsFile = args[0];
    Properties p = PropertiesLoader.loadProps(propsFile);

    String localNellDir = p.get("training.localBaseDir") + "/" + p.get("training.nellDir");
    String hdfsNellDir = p.get("training.hdfsBaseDir") + "/" + p.get("training.nellDir");

    Job job = new Job(getConf());    
    FileSystem dfs = FileSystem.get(job.getConfiguration());
    boolean localMode = job.getConfiguration().get("mapred.job.tracker").equals("local");
    // Writes the properties into the local nellDir so the zip, and therefore every mapper, reads
    // the same settings through conf.properties.
    dfs.mkdirs(new Path(hdfsNellDir));

    File f = new File(localNellDir);
    if (!f.exists()) throw new RuntimeException("nellDir does not exist: " + localNellDir);
    PropertiesLoader.saveProps(p, localNellDir + "/conf.properties");

    // Files to upload in zip file.
    String[] sourceFiles = ("cat-instances.txt,conf.properties").split(",");

    job.setMapOutputValueClass(Text.class);
    job.setMapOutputKeyClass(Text.class);
    job.setOutputKeyClass(Text.class);
    job.setOutputValueClass(Text.class);

    job.setJarByClass(CategoryInstanceGrep.class);
    job.setInputFormatClass(TextInputFormat.class);
    job.setMapperClass(MapClass.class);
    job.setNumReduceTasks(0);

    Experiments.Phase phase = Experiments.Phase.FACTZOR_MEN;
    // Test mode inserts "test." before the extension, e.g. base/nell becomes base/nell.test.zip,
    // so test and full runs keep separate archives.
    String zipFile = hdfsNellDir + "." + (p.getPropertyBooleanValue("training.testMode") ? "test." : "") + "zip";
    String localZipFile = localNellDir + "." + (p.getPropertyBooleanValue("training.testMode") ? "test." : "") + "zip";
    FileUtility.createZipFile(localNellDir, sourceFiles, localZipFile);
    // Keeps the local zip and overwrites any existing copy in HDFS.
    dfs.copyFromLocalFile(false, true, new Path(localZipFile), new Path(zipFile));

    // In local mode setup1 reads microNell.workingDirZip, the zip made above, instead of the cache.
    if (!localMode) {
      DistributedCache.addCacheArchive(new Path(zipFile).toUri(), job.getConfiguration());
      // The trove jar is taken from a lib directory two levels above hdfsNellDir.
      DistributedCache.addFileToClassPath(new Path(hdfsNellDir + "/../../lib/trove-2.0.4.jar"), job.getConfiguration());
    } else {
      job.getConfiguration().set("microNell.workingDirZip", localZipFile);
    }

    String desc = ExperimentDescriptions.getDesc(phase, p);
    job.setJobName("CategoryInstanceGrep:" + desc);

    if (p.getPropertyBooleanValue("training.testMode"))
      p.setProperty("training.hdfsCorpusDir", p.get("training.hdfsCorpusDir") + "/part-m-00000");
    FileInputFormat.setInputPaths(job, p.get("training.hdfsCorpusDir"));

    String outputDirName = hdfsNellDir + "/cat-mentions/" + desc;
    Path outputDir = new Path(outputDirName);
    // Deletes any earlier output recursively, since the job would otherwise fail on an existing
    // output directory.
    dfs.delete(outputDir, true);
    FileOutputFormat.setOutputPath(job, outputDir);

    if (!job.waitForCompletion(true)) {
      return 1;
    }
    return 0;
  }

  public static void main(String[] args) throws Exception {
    // "test-map" hands the arguments and a fresh MapClass to VisibleMap.main instead of submitting
    // a job.
    if (args.length > 0 && args[0].equals("test-map")) {
      VisibleMap<LongWritable, Text, Text, Text> m = null;
      m = new MapClass();
      VisibleMap.main(args, m);
      return;
    }
    
    int res = ToolRunner.run(new Configuration(), new CategoryInstanceGrep(), args);
    System.exit(res);
  }
}
