/*
 * Produces a table of English names for a given list of Freebase mids, by scanning tab-separated
 * triples. run ships the mid file through the distributed cache, and each mapper loads it into a
 * trie in setup1 before map runs. map keeps name triples, and alias triples when enabled, whose
 * subject is a listed mid and whose object is an English literal, and emits mid -> name. The
 * reducer concatenates all names that arrive for one mid into a single output line.
 */
package edu.cmu.ml.rtw.micro.hadoop.freebase;

import edu.cmu.ml.rtw.micro.hadoop.VisibleMap;
import edu.cmu.ml.rtw.micro.hadoop.VisibleReduce;
import edu.cmu.ml.rtw.micro.util.TrieTypedLexicon;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.filecache.DistributedCache;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * Filters Freebase by a list of entity mids. Output is mid -> English names
 * joined by " ## ", taken from type.object.name and, optionally,
 * common.topic.alias assertions.
 */
public class AliasFinder extends Configured implements Tool {
 
  protected static final String tabStr = "\t";
 
 
  /**
   * Mapper Class
   */
  static class MapClass extends VisibleMap<LongWritable, Text, Text, Text> {

    /**
     * Mid set built by taf in setup1 and read by map, which needs it loaded first. Being static,
     * it is shared by every MapClass in the same JVM.
     */
    static TrieTypedLexicon lexicon;

    Text outKey = new Text("");
    Text outputVal = new Text("1");

    /**
     * Stays false unless setup1 finds the configuration flag set.
     */
    boolean includeAliases = false;


    public void setup1(Context context) throws IOException,
        InterruptedException {

      // run adds exactly one cache file, the mid list, so it is at index 0.
      Path[] localFiles =
          DistributedCache.getLocalCacheFiles(context.getConfiguration());
      // The capacity comes from the trie size run stores, falling back to 100000000 when the key
      // is absent; each entry goes through taf.
      lexicon =
          TrieTypedLexicon.loadFromFile(localFiles[0].toString(), taf, context
              .getConfiguration().getInt("AliasFinder.trieSize", 100000000),
              1.0);
      System.err.println(lexicon.size() + " lexicon entries loaded");

      // parseBoolean yields true only for "true" in any case, so a missing key (null) or any other
      // text leaves aliases off.
      includeAliases =
          Boolean.parseBoolean(context.getConfiguration().get(
              "AliasFinder.includeAliases"));
    }

    public void map(LongWritable key, Text value, Context context)
        throws IOException, InterruptedException {

      // split drops trailing empty fields, so a line of only tabs gives zero parts, while a blank
      // line gives one empty part and is logged by the next check.
      String[] parts = value.toString().split("\\t");
      if (parts.length == 0) return; // skip empty lines
      if (parts.length < 3) {
        System.err.println("input: " + value.toString());
        return; // error
      }

      // The object must end with "@en.", e.g. a name literal tagged @en with the triple's closing
      // dot; literals in other languages and non-literal objects are skipped.
      if ((parts[1].equals("ns:type.object.name") || (includeAliases && parts[1]
          .equals("ns:common.topic.alias")))
          && parts[2].endsWith("@en.")) {
        String s = RelevantMIDFinder.normalize(parts[0]);
        // Only subjects present in the mid list produce output; the name is emitted exactly as
        // normalized, under the normalized mid.
        if (lexicon.get(s) != null) {
          String name = RelevantMIDFinder.normalize(parts[2]);
          outKey.set(s);
          outputVal.set(name);
          output(outKey, outputVal, context);
        }
      }

    }

  }

  /**
   * Reducer joining all names of a mid with " ## ".
   */
  public static class ReduceClass extends
      VisibleReduce<Text, Text, Text, Text> {

    Text outVal = new Text("");


    public void reduce(Text key, Iterable<Text> values, Context context)
        throws IOException, InterruptedException {

      // Names are joined in whatever order the shuffle delivers them, e.g. values "Paris" and
      // "City of Light" give "Paris ## City of Light".
      StringBuilder sb = new StringBuilder();
      for (Text v : values) {
        String vStr = v.toString();

        if (sb.length() > 0) sb.append(" ## ");
        sb.append(vStr);
      }
      // Nothing is written when every value was empty text.
      if (sb.length() == 0) return;

      outVal.set(sb.toString());
      output(key, outVal, context);
    }
  }

  /**
   * Builds the mid set: each entry's first field, with one trailing dot removed, becomes a key
   * with the marker value "1", e.g. "m.0abc." becomes "m.0abc".
   */
  public static TrieTypedLexicon.TypeAssociationFactory taf = new TrieTypedLexicon.TypeAssociationFactory() {

    @Override
    public void create(String[] parts, TrieTypedLexicon lexicon) {
      try {
        String s = parts[0].replaceAll("\\.$", "");
        lexicon.add(s, "1");
      } catch (Exception e) {
        System.err.println("Error creating lexicon entry: " + parts[0] + "("
            + parts[1] + ")");
        e.printStackTrace();
      }
    }
  };


  static int printUsage() {
    System.out
        .println("AliasFinder <input> <output> <ListOfMIDs> <trieSize> <includeAliases:true|false>");
    ToolRunner.printGenericCommandUsage(System.out);
    return -1;
  }


  /**
   * Configures and submits the map/reduce job.
   */
  public int run(String[] args) throws Exception {

    // Exactly five arguments: input, output, mid list, trie size and the alias flag; otherwise
    // usage is printed and -1 is returned for main to exit with.
    if (args.length != 5) {
      return printUsage();
    }

    Job job = new Job(getConf());
    FileSystem dfs = FileSystem.get(job.getConfiguration());
    job.setJobName("AliasFinder");
    job.setMapperClass(MapClass.class);
    job.setReducerClass(ReduceClass.class);

    job.setNumReduceTasks(20);

    job.getConfiguration().set("mapred.task.timeout", "1200000"); // 20min
    job.getConfiguration().set("mapred.job.map.memory.mb", "2048");
    job.getConfiguration().set("mapred.job.reduce.memory.mb", "2048"); // 2G
    job.getConfiguration().set("mapred.child.java.opts", "-Xmx1200M"); // 1.2G
    job.getConfiguration().set("mapred.map.max.attempts", "50");
    job.getConfiguration().set("mapred.reduce.max.attempts", "50");
    job.getConfiguration().set("mapred.max.tracker.failures", "50");

    // Both values are stored as raw strings and only parsed on the mapper side.
    job.getConfiguration().set("AliasFinder.trieSize", args[3]);
    job.getConfiguration().set("AliasFinder.includeAliases", args[4]);

    // Note that these are the output of the mapper, not the job
    job.setMapOutputKeyClass(Text.class);
    job.setMapOutputValueClass(Text.class);
    job.setOutputKeyClass(Text.class);
    job.setOutputValueClass(Text.class);

    job.setJarByClass(AliasFinder.class);
    job.setInputFormatClass(TextInputFormat.class);

    // The mid list becomes the mapper's local cache file at index 0.
    DistributedCache.addCacheFile(new Path(args[2]).toUri(), job
        .getConfiguration());

    DistributedCache.addFileToClassPath(new Path(
        "/user/exampleuser/lib/trove-2.0.4.jar"), job.getConfiguration());
    DistributedCache.addFileToClassPath(new Path(
        "/user/exampleuser/lib/factorie-0.10.1.jar"), job.getConfiguration());
    DistributedCache.addFileToClassPath(new Path(
        "/user/exampleuser/lib/scala-library-2.9.1.jar"), job.getConfiguration());
    DistributedCache.addFileToClassPath(new Path(
        "/user/exampleuser/lib/mallet.jar"), job.getConfiguration());
    DistributedCache.addFileToClassPath(new Path(
        "/user/exampleuser/lib/log4j-1.2.15.jar"), job.getConfiguration());
    DistributedCache.addFileToClassPath(new Path(
        "/user/exampleuser/lib/src-scala.jar"), job.getConfiguration());

    FileInputFormat.setInputPaths(job, args[0]);
    Path outputDir = new Path(args[1]);
    // The output directory is removed recursively first, so a rerun replaces earlier results
    // instead of failing because the path already exists.
    dfs.delete(outputDir, true);
    FileOutputFormat.setOutputPath(job, outputDir);

    // Blocks until the job ends; 0 means success and 1 means failure, passed on to System.exit in
    // main.
    if (job.waitForCompletion(true)) return 0;
    else return 1;
  }


  public static void main(String[] args) throws Exception {
    int res = ToolRunner.run(new Configuration(), new AliasFinder(), args);
    System.exit(res);
  }

}
