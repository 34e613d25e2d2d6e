/*
 * Turns filtered Freebase triples into relation and category instances written in terms of names
 * rather than mids. run puts two cache files in a fixed order: a mid -> alias file and a predicate
 * list. setup1 loads them into two tries. map keeps triples whose predicate is listed, swaps each
 * argument for a known alias, and emits subject -> "predicate<TAB>object". The reducer drops any
 * pair in which either side is still a mid and regroups the rest under the relation, or under the
 * type for type triples.
 */
package edu.cmu.ml.rtw.micro.hadoop.freebase;

import edu.cmu.ml.rtw.micro.hadoop.VisibleMap;
import edu.cmu.ml.rtw.micro.hadoop.VisibleReduce;
import edu.cmu.ml.rtw.micro.util.TrieTypedLexicon;

import java.io.IOException;
import java.util.Set;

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
 * Turns Freebase triples into relation and category instances. Both arguments
 * must be either literals or mids with a known alias.
 */
public class InstanceGenerator extends Configured implements Tool {
 
  protected static final String tabStr = "\t";
 
 
  /**
   * Mapper Class
   */
  static class MapClass extends VisibleMap<LongWritable, Text, Text, Text> {

    /**
     * Maps a mid to its alias strings (filled by taf); predicates is a set of allowed predicate
     * and type names (filled by relTaf).
     */
    TrieTypedLexicon lexicon;
    TrieTypedLexicon predicates;

    Text outKey = new Text("");
    Text outputVal = new Text("1");


    public void setup1(Context context) throws IOException,
        InterruptedException {

      // Cache files are listed in the order run added them: index 0 is the alias file (argument 2)
      // and index 1 the predicate list (argument 3).
      Path[] localFiles =
          DistributedCache.getLocalCacheFiles(context.getConfiguration());
      lexicon =
          TrieTypedLexicon.loadFromFile(localFiles[0].toString(), taf, context
              .getConfiguration().getInt("InstanceGenerator.trieSize",
                  45000000), 1.0);
      // The predicate trie is opened with a fixed capacity of 10000 entries.
      predicates =
          TrieTypedLexicon.loadFromFile(localFiles[1].toString(), relTaf, 10000,
              1.0);
      // Added by hand so type triples pass the predicate filter in map even when the list does not
      // name it.
      predicates.add("type.object.type", "1");
      System.err.println(lexicon.size() + " lexicon entries loaded");
      System.err.println(predicates.size() + " predicates loaded");
    }

    public void map(LongWritable key, Text value, Context context)
        throws IOException, InterruptedException {

      String[] parts = value.toString().split("\\t");
      if (parts.length == 0) return; // skip empty lines
      if (parts.length < 3) {
        System.err.println("input: " + value.toString());
        return; // error
      }

      String pred = RelevantMIDFinder.normalize(parts[1]);

      // A predicate passes if either it, or its part before the first "..", is listed; e.g.
      // "a.b..c.d" is accepted when "a.b" is listed.
      if (predicates.get(pred.split("\\.\\.")[0]) == null
          && predicates.get(pred) == null) return;

      String arg1 = RelevantMIDFinder.normalize(parts[0]);
      // A mid with aliases becomes the first alias its set yields; otherwise the normalized text
      // is kept, e.g. "m.0abc" stays and is later dropped by the reducer.
      Set<String> res = lexicon.get(arg1);
      arg1 = res != null ? res.iterator().next() : RelevantMIDFinder.normalize(arg1);

      String arg2 = RelevantMIDFinder.normalize(parts[2]);
      // For type triples the object is a type name, which must itself be in the predicate list, so
      // only listed types yield category instances.
      if (pred.equals("type.object.type")
          && predicates.get(arg2) == null) return;

      res = lexicon.get(arg2);
      arg2 = res != null ? res.iterator().next() : RelevantMIDFinder.normalize(arg2);

      outKey.set(arg1);
      // The subject becomes the key, so the reducer receives every kept fact about one argument
      // together.
      outputVal.set(pred + tabStr + arg2);
      output(outKey, outputVal, context);

    }

  }

  /**
   * Reducer emitting relation instances keyed by relation and category
   * instances keyed by type.
   */
  public static class ReduceClass extends
      VisibleReduce<Text, Text, Text, Text> {

    Text outKey = new Text("");
    Text outVal = new Text("");


    public void reduce(Text key, Iterable<Text> values, Context context)
        throws IOException, InterruptedException {

      String keyStr = key.toString();
      for (Text v : values) {
        String vStr = v.toString();
        String[] vparts = vStr.split("\\t");
        // Values without a second tab field, for instance an object that normalized to empty text,
        // are skipped.
        if (vparts.length < 2) continue;
        // A side that still begins with "m." had no alias, so the pair is not written.
        if (vparts[1].startsWith("m.")) continue;
        if (keyStr.startsWith("m.")) continue;

        makeOutput(vparts[0], keyStr, vparts[1], context);
      }
    }


    private void makeOutput(String rel, String arg1, String arg2,
        Context context) throws IOException, InterruptedException {

      StringBuilder sb = new StringBuilder();
      sb.append(arg1);

      // e.g. relation "r" with "Paris" and "France" writes key "r" and value
      // "Paris<TAB>France<TAB>1.0", while a type triple "Paris" -> "location.citytown" writes key
      // "location.citytown" and value "Paris<TAB>1.0".
      if (rel.equals("type.object.type")) rel = arg2;
      else {
        sb.append(tabStr);
        sb.append(arg2);
      }

      sb.append(tabStr);
      sb.append("1.0");

      outKey.set(rel);
      outVal.set(sb.toString());

      output(outKey, outVal, context);
    }

  }

  /**
   * Alias entries need at least two fields: the first, with one trailing dot removed, is the mid
   * and the second is added as one of its aliases; shorter entries are ignored.
   */
  public static TrieTypedLexicon.TypeAssociationFactory taf = new TrieTypedLexicon.TypeAssociationFactory() {

    @Override
    public void create(String[] parts, TrieTypedLexicon lexicon) {
      if (parts.length < 2) return;

      String s = new String(parts[0].replaceAll("\\.$", ""));
      lexicon.add(s, new String(parts[1]));
    }
  };

  /**
   * Builds the predicate set: the first field, less one trailing dot, becomes a key with value
   * "1"; a failure is logged and loading goes on.
   */
  public static TrieTypedLexicon.TypeAssociationFactory relTaf = new TrieTypedLexicon.TypeAssociationFactory() {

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
        .println("RelationInstanceGenerator <input> <output> <MIDAliases>.gz <predicatesList>.gz <trieSize>");
    ToolRunner.printGenericCommandUsage(System.out);
    return -1;
  }


  /**
   * Configures and submits the map/reduce job.
   */
  public int run(String[] args) throws Exception {

    // Five arguments are required: input, output, alias file, predicate list and trie size.
    if (args.length != 5) {
      return printUsage();
    }

    Job job = new Job(getConf());
    FileSystem dfs = FileSystem.get(job.getConfiguration());
    job.setJobName("RelationInstanceGenerator");
    job.setMapperClass(MapClass.class);
    job.setReducerClass(ReduceClass.class);

    job.setNumReduceTasks(20);

    job.getConfiguration().set("mapred.compress.map.output", "true");
    job.getConfiguration().set("mapred.task.timeout", "1200000"); // 20min
    // Map tasks get larger containers and heaps than reduce tasks because only mappers hold the
    // two tries; the task timeout is 20 minutes.
    job.getConfiguration().set("mapred.job.map.memory.mb", "6000"); // 6G
    job.getConfiguration().set("mapred.job.reduce.memory.mb", "2000"); // 2G
    job.getConfiguration().set("mapred.map.child.java.opts", "-Xmx5000M"); // 5G
    job.getConfiguration().set("mapred.reduce.child.java.opts", "-Xmx1200M"); // 1.2G

    job.getConfiguration().set("mapred.map.max.attempts", "50");
    job.getConfiguration().set("mapred.reduce.max.attempts", "50");
    job.getConfiguration().set("mapred.max.tracker.failures", "50");

    // Read in setup1 as the alias trie capacity, defaulting to 45000000 when the key is absent.
    job.getConfiguration().set("InstanceGenerator.trieSize", args[4]);

    // Note that these are the output of the mapper, not the job
    job.setMapOutputKeyClass(Text.class);
    job.setMapOutputValueClass(Text.class);
    job.setOutputKeyClass(Text.class);
    job.setOutputValueClass(Text.class);

    job.setJarByClass(InstanceGenerator.class);
    job.setInputFormatClass(TextInputFormat.class);

    // The cache order fixes the indexes setup1 reads; swapping these two calls would load each
    // file with the wrong factory.
    DistributedCache.addCacheFile(new Path(args[2]).toUri(), job
        .getConfiguration());
    DistributedCache.addCacheFile(new Path(args[3]).toUri(), job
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
    // The old output is deleted recursively before the output path is set.
    dfs.delete(outputDir, true);
    FileOutputFormat.setOutputPath(job, outputDir);

    if (job.waitForCompletion(true)) return 0;
    else return 1;
  }


  public static void main(String[] args) throws Exception {
    int res =
        ToolRunner.run(new Configuration(), new InstanceGenerator(), args);
    System.exit(res);
  }

}
