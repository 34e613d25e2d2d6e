/*
 * Counts how often Freebase predicates occur, either as relations or as categories. run stores the
 * mode string, setup turns it into the relations flag, and map uses that flag to pick which
 * triples count and which field becomes the key. Names starting with a blacklisted prefix are
 * dropped, and ReduceClass sums the ones both as combiner and as reducer.
 */
package edu.cmu.ml.rtw.micro.hadoop.freebase;

import edu.cmu.ml.rtw.micro.hadoop.VisibleMap;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * Gathers statistics on predicate frequency (categories or relations depending
 * on the third parameter).
 */
public class PredicateCounter extends Configured implements Tool {

  /**
   * Prefixes matched against the counted name with startsWith; any match drops the triple, e.g.
   * "music.track" also drops "music.tracklist".
   */
  public static String[] blacklist =
    { "base.", "user.", "m.", "common.", "type.", "freebase.", "pipeline.", "imdb.", "key:", "rdf:", "rdfs:", 
      "dataworld", "music.release", "music.recording", "music.artist.track", "music.single",
      "media_common", "music.track", "music.performance", "music.composition",
      "music.producer.tracks"};
  
  /**
   * Mapper Class
   */
  public static class MapClass extends    
  VisibleMap<LongWritable, Text, Text, LongWritable> {

    Text outKey = new Text("");
    LongWritable one = new LongWritable(1);
    boolean relations = false;

    /**
     * Any mode other than exactly "rel" counts categories; the null check lets setup run without a
     * context and leaves the default mode.
     */
    public void setup(Context context) {
      if (context != null)
        relations = context.getConfiguration().get("PredicateCounter.catOrRel").equals("rel");
    }
    
    @Override
    public void map(LongWritable key, Text value, Context context)
    throws IOException, InterruptedException {
      
      String[] parts = value.toString().split("\\t");
      if (parts.length == 0) return; // skip empty lines
      if (parts.length < 3) {
        System.err.println("input: " + value.toString());
        return; // error
      }

      String s = RelevantMIDFinder.normalize(parts[1]);

      // In relation mode type triples are skipped; in category mode only type triples are kept.
      if ((relations && s.equals("type.object.type"))
          || (!relations && !s.equals("type.object.type"))) return;

      // Relation mode counts the predicate itself; category mode counts the triple's object, i.e.
      // the type, e.g. "location.citytown".
      String pred = relations? s : RelevantMIDFinder.normalize(parts[2]);
      
      for(String bl : blacklist)
        if(pred.startsWith(bl)) return;
      
      outKey.set(pred);
      output(outKey, one, context);
    }
  }

  /**
   * Reducer summing the counts of each predicate.
   */
  public static class ReduceClass
  extends Reducer<Text, LongWritable, Text, LongWritable> {

    LongWritable outputVal = new LongWritable(0);
    
    public void reduce(Text key, Iterable<LongWritable> values,
        Context context
        ) throws IOException, InterruptedException {

      // Because inputs and outputs share types and addition is associative, partial sums from the
      // combiner add up correctly, e.g. 3 and 4 give 7.
      long sum = 0;
      for (LongWritable v : values) {
        long cnt = v.get();
        sum += cnt;
      }
      outputVal.set(sum);
      context.write(key, outputVal);
    }
  }

  static int printUsage() {
    System.out.println("PredicateCounter <input> <output> cat|rel");
    ToolRunner.printGenericCommandUsage(System.out);
    return -1;
  }


  /**
   * Configures and submits the map/reduce job.
   */
  public int run(String[] args) throws Exception {

    // The third argument selects the mode: "rel" for relations, anything else for categories.
    if (args.length != 3) {
      return printUsage();
    }

    Job job = new Job(getConf());
    FileSystem dfs = FileSystem.get(job.getConfiguration());
    job.setJobName("PredicateCounter");
    job.setMapperClass(MapClass.class);
    // The same summing class runs as combiner, so each map task forwards one partial count per
    // predicate instead of a 1 per triple.
    job.setCombinerClass(ReduceClass.class);
    job.setReducerClass(ReduceClass.class);

    job.setNumReduceTasks(20);
    
    job.getConfiguration().set("mapred.job.map.memory.mb", "2000"); // 2G
    job.getConfiguration().set("mapred.job.reduce.memory.mb", "2000"); // 2G
    job.getConfiguration().set("mapred.child.java.opts", "-Xmx1200M"); // 1.2G
    job.getConfiguration().set("mapred.map.max.attempts", "50");
    job.getConfiguration().set("mapred.reduce.max.attempts", "50");
    job.getConfiguration().set("mapred.max.tracker.failures", "50");
    
    // Read back in MapClass.setup to choose between relation and category counting.
    job.getConfiguration().set("PredicateCounter.catOrRel",args[2]);
    
    // Note that these are the output of the mapper, not the job
    job.setMapOutputKeyClass(Text.class);
    job.setMapOutputValueClass(LongWritable.class);
    job.setOutputKeyClass(Text.class);
    job.setOutputValueClass(LongWritable.class);

    job.setJarByClass(PredicateCounter.class);
    job.setInputFormatClass(TextInputFormat.class);
    
    FileInputFormat.setInputPaths(job, args[0]);
    Path outputDir = new Path(args[1]);
    dfs.delete(outputDir, true);
    FileOutputFormat.setOutputPath(job, outputDir);

    if(job.waitForCompletion(true))
      return 0;
    else
      return 1;
  }


  public static void main(String[] args) throws Exception {
    int res = ToolRunner.run(new Configuration(), new PredicateCounter(), args);
    System.exit(res);
  }  
  
}
