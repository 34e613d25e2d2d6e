/*
 * Runs a Hadoop MapReduce job that scans tab-separated triple lines and collects the distinct
 * identifiers that matter to two lexicons, one of relation predicates and one of category types.
 * Each mapper builds both lexicons in setup from files shipped through the distributed cache, in
 * the order run adds them. The relation file must therefore be the third argument and the type
 * file the fourth. The mapper emits a subject as a key with a dummy value, plus an "ns:m." object
 * on relation matches, and the reducer writes each distinct key once with no value.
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
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class RelevantMIDFinder extends Configured implements Tool {
  protected static final String tabStr = "\t";
  
  /**
   * Builds a lexicon entry from each parsed line of a lexicon file. Only the normalized first
   * column is stored, with a placeholder value, because the mapper only tests whether a key is
   * present. A failing entry is reported and skipped, so one bad line does not stop the load.
   */
  public static TrieTypedLexicon.TypeAssociationFactory taf = new TrieTypedLexicon.TypeAssociationFactory() {
    public void create(String[] parts,  TrieTypedLexicon lexicon) {
      try {
        String s = normalize(parts[0]);
        lexicon.add(s, "1");
      } catch (Exception e) {
        System.err.println("Error creating lexicon entry: " + parts[0] + "(" + parts[1] + ")");
        e.printStackTrace();
      }
    }
  };
  
  public static String normalize(String s) {
    return s.replaceAll("^ns:", "").replaceAll("\\.$", "").replace("\"", "").replaceAll("@en$", "").replace("^^xsd:datetime", "");
  }
  
  static class MapClass extends VisibleMap<LongWritable, Text, Text, Text> {
    TrieTypedLexicon relations, categories;
    Text outKey = new Text("");
    Text outputVal = new Text("1");
    
    @Override
    public void setup1(@SuppressWarnings("rawtypes") Mapper.Context context) throws IOException, InterruptedException {
      // Cache file 0 is read as the relation list and file 1 as the type list, matching the order
      // of the addCacheFile calls in run.
      Path[] localFiles = DistributedCache.getLocalCacheFiles(context.getConfiguration());
      relations = TrieTypedLexicon.loadFromFile(localFiles[0].toString(), taf, 10000000, 1.0);
      categories = TrieTypedLexicon.loadFromFile(localFiles[1].toString(), taf, 10000000, 1.0);
    }
    
    /*
     * Sample Input:
     *    m.0d0vqn0	type.object.type
     *    m.0d0vqn0	type.object.type	fictional_universe.fictional_universe
     * Note: This records all entities which are in categories, relations buffers (not just all mentions of them!)
     */
    @Override
    public void map(LongWritable key, Text value, @SuppressWarnings("rawtypes") Mapper.Context context) throws IOException, InterruptedException {
      String [] parts = value.toString().split("\\t");
      // Lines with fewer than three tab-separated columns are rejected, so the two-column sample
      // above is skipped and only full triples count.
      if (parts.length <= 2) {
        System.err.println("invalid input: " + value.toString());
        return;
      }
      
      // Cuts the normalized predicate at its first "..", so a compound key such as "a.b..c" is
      // looked up as "a.b".
      String s = normalize(parts[1]).split("\\.\\.")[0];
      if (relations.get(s) != null) {
        outKey.set(normalize(parts[0]));
        output(outKey, outputVal, context);
        // The object is emitted only when the raw term carries the "ns:m." identifier prefix;
        // literal objects are not emitted.
        if (parts[2].startsWith("ns:m.")) {
          outKey.set(normalize(parts[2]));
          output(outKey, outputVal, context);
        }
      }
      
      // This check is independent of the relation check, so one line can emit the same subject
      // twice; the reducer collapses duplicates.
      if (s.equals("type.object.type")) {
        s = normalize(parts[2]);
        if (categories.get(s) != null) {
          outKey.set(normalize(parts[0]));
          output(outKey, outputVal, context);
        }
      }
    }
  }
  
  public static class ReduceClass extends  VisibleReduce<Text, Text, Text, NullWritable> {
    @Override
    public void reduce(Text key, Iterable<Text> values, @SuppressWarnings("rawtypes") Reducer.Context context) throws IOException, InterruptedException {
      // After grouping, each distinct key reaches reduce once, so writing it with a null value
      // yields a de-duplicated identifier list; the dummy values are ignored.
      output(key, null, context);
    }
  }

  static int printUsage() {
    System.out.println("RelevantMIDFinder <input> <output> <releventProperties>.gz <relevantTypes>.gz");
    ToolRunner.printGenericCommandUsage(System.out);
    return -1;
  }
  
  /**
   * Validates the four arguments, configures the job, ships the lexicons and library jars, and
   * blocks until the job ends. Returns 0 on success, 1 if the job fails and -1 on bad usage.
   */
  public int run(String[] args) throws Exception {
    if (args.length != 4) return printUsage();

    Job job = new Job(getConf());
    FileSystem dfs = FileSystem.get(job.getConfiguration());

    job.setJobName("RelevantMIDFinder");

    job.setMapperClass(RelevantMIDFinder.MapClass.class);
    job.setReducerClass(RelevantMIDFinder.ReduceClass.class);
    job.setNumReduceTasks(50);
    
    // The task timeout is in milliseconds, so 1200000 allows twenty minutes; the memory settings
    // apply to every map task, each of which holds both lexicons in memory.
    job.getConfiguration().set("mapred.task.timeout", "1200000");
    job.getConfiguration().set("mapred.job.map.memory.mb", "2048");
    job.getConfiguration().set("mapred.job.reduce.memory.mb", "2048");
    job.getConfiguration().set("mapred.child.java.opts", "-Xmx1200M");
    job.getConfiguration().set("mapred.map.max.attempts", "50");
    job.getConfiguration().set("mapred.reduce.max.attempts", "50");
    job.getConfiguration().set("mapred.max.tracker.failures", "50");

    job.setMapOutputKeyClass(Text.class);
    job.setMapOutputValueClass(Text.class);
    job.setOutputKeyClass(Text.class);
    job.setOutputValueClass(NullWritable.class);

    job.setJarByClass(RelevantMIDFinder.class);
    job.setInputFormatClass(TextInputFormat.class);
    
    // Order matters: setup reads the first cached file as relations and the second as types.
    DistributedCache.addCacheFile(new Path(args[2]).toUri(), job.getConfiguration());
    DistributedCache.addCacheFile(new Path(args[3]).toUri(), job.getConfiguration());
    // Library jars on the cluster file system are put on each task's class path.
    DistributedCache.addFileToClassPath(new Path("/user/mruser/lib/trove-2.0.4.jar"), job.getConfiguration());
    DistributedCache.addFileToClassPath(new Path("/user/mruser/lib/factorie-0.10.1.jar"), job.getConfiguration());
    DistributedCache.addFileToClassPath(new Path("/user/mruser/lib/scala-library-2.9.1.jar"), job.getConfiguration());
    DistributedCache.addFileToClassPath(new Path("/user/mruser/lib/mallet.jar"), job.getConfiguration());
    DistributedCache.addFileToClassPath(new Path("/user/mruser/lib/log4j-1.2.15.jar"), job.getConfiguration());
    DistributedCache.addFileToClassPath(new Path("/user/mruser/lib/src-scala.jar"), job.getConfiguration());

    FileInputFormat.setInputPaths(job, args[0]);
    Path outputDir = new Path(args[1]);
    // Any existing output directory is deleted recursively first, so a rerun overwrites earlier
    // results instead of failing.
    dfs.delete(outputDir, true);
    FileOutputFormat.setOutputPath(job, outputDir);

    if (job.waitForCompletion(true)) {
      return 0;
    }
    return 1;
  }
  
  public static void main(String[] args) throws Exception {
    int res = ToolRunner.run(new Configuration(), new RelevantMIDFinder(), args);
    System.exit(res);
  }
}
