/*
 * Filters instances from a KB dump against a lexicon of noun phrases whose mention counts pass a
 * threshold, and tags each kept instance with the lexicon's category and count. In run, the
 * mention-count file goes into the distributed cache and the trie size goes into the
 * configuration. Each mapper's setup1 then reads the thresholds, builds the lexicon and loads the
 * cached file through the static factory taf. The factory keeps only rows whose count meets the
 * category or relation minimum. map looks up each category NP or relation argument pair and emits
 * matching lines as keys, and a single reducer writes each distinct line once.
 */
package edu.cmu.ml.rtw.micro.hadoop;

import edu.cmu.ml.rtw.micro.accumulo.AccumuloJob;
import edu.cmu.ml.rtw.micro.util.TrieTypedLexicon;

import java.io.IOException;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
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
import org.apache.hadoop.util.ToolRunner;

/** 
 * Takes in a KB file, and an nps_with_counts file.
 * Outputs KB file where predicate cardinalities are adjusted by number of mentions of given NP
 * in an English dump 
 */
public class MentionedKbInstPostProcessor extends AccumuloJob {

  public static class MapClass extends VisibleMap<LongWritable, Text, Text, Text> {
      Text outKey = new Text("");
      Text outVal = new Text("");

      /**
       * Static because taf is a static anonymous class that reads them while the lexicon loads, so
       * setup1 must assign them before calling lex.load.
       */
      static int minCatMenCnt;
      static int minRelMenCnt;

      /**
       * Counts of accepted rows, used only for the log lines in setup1; being static, they keep
       * growing if setup1 runs more than once in the same JVM.
       */
      static int catloaded = 0;
      static int relloaded = 0;
      
      TrieTypedLexicon lex;
      /**
       * Callback handed to lex.load; create gets the tab-split fields of one row, and a row adds
       * nothing to the lexicon unless it passes every check below.
       */
      public static TrieTypedLexicon.TypeAssociationFactory taf = 
        new TrieTypedLexicon.TypeAssociationFactory() {
        @Override
        public void create(String[] sps, TrieTypedLexicon lex) {
          // preds \t lex \t pred_cat \t count
          if (sps.length != 4 || sps[0].equals("CNONE")) return;
          // A relation lexeme is an argument pair joined by " || ", matching the key map builds
          // for four-field input lines.
          boolean isRel = sps[1].contains(" || ");
          int cnt = Integer.parseInt(sps[3]);
          // With the defaults, a relation seen 2 times is dropped (2 < 3), while a category NP
          // seen 10 times is kept (10 is not below 10).
          if ((isRel && cnt < minRelMenCnt) || (!isRel && cnt < minCatMenCnt)) return;
          if (isRel) {
            relloaded++;
          } else {
            catloaded++;
          }
          // The stored value is "pred_cat<TAB>count", which map copies as the last two columns of
          // its output line.
          lex.add(new String(sps[1]), new String(sps[2] + "\t" + sps[3]));
        }
      };

      @Override
      public void setup1(Mapper.Context context) throws IOException, InterruptedException {
         // Thresholds default to 10 mentions for categories and 3 for relations when the
         // configuration does not set them.
         minCatMenCnt = context.getConfiguration().getInt(
          "MentionedKbInstPostProcessor.minCatMenCnt", 10);
         minRelMenCnt = context.getConfiguration().getInt(
          "MentionedKbInstPostProcessor.minRelMenCnt", 3);
         Path[] localFiles = 
           DistributedCache.getLocalCacheFiles(context.getConfiguration());
         // Capacity comes from the fourth command-line argument, which run stores under this key;
         // 50000000 is used only if it is absent.
         lex = new TrieTypedLexicon(context.getConfiguration().getInt(
          "MentionedKbInstPostProcessor.trieSize", 50000000));
         // Index 0 is the mention-count file, the only file run adds to the cache.
         lex.load(localFiles[0].toString(), taf);
         System.err.println("\n" + catloaded + " category entries loaded\n");
         System.err.println("\n" + relloaded + " relation entries loaded\n");
      }

      @Override
      public void map(LongWritable key, Text value, Mapper.Context context
                      ) throws IOException, InterruptedException {
        String valStr = value.toString();
        String[] parts = valStr.split("\\t");
        // A three-field line is a category instance: predicate, then NPs separated by " ## ", each
        // looked up on its own.
        if (parts.length == 3) {
          for (String s : parts[1].split(" ## ")) {
            Set<String> res = lex.get(s);
            if (res != null) {
              // If a lexeme has several associated values, only the first one the set's iterator
              // returns is written.
              outKey.set(String.format("%s\t%s\t%s", parts[0], s, res.iterator().next()));
              output(outKey, outVal, context);
            }
          }
        } else if (parts.length == 4) {
          for (String s1 : parts[1].split(" ## ")) {
            for (String s2 : parts[2].split(" ## ")) {
              String inst = s1 + " || " + s2;
              Set<String> res = lex.get(inst);
              if (res != null) {
                outKey.set(String.format("%s\t%s\t%s", parts[0], inst, res.iterator().next()));
                output(outKey, outVal, context);
              }
            }
          }
        }
      }

   }

  public static class ReduceClass extends VisibleReduce<Text, Text,
									  Text, NullWritable> {
    @Override
    public void reduce(Text key, Iterable<Text> values,
                       Reducer.Context context
                       ) throws IOException, InterruptedException {
      // Values are ignored, so duplicate map outputs collapse into one line per distinct key.
      output(key, null, context);
    }
  }

  static int printUsage() {
    System.out.println("MentionedKbInstPostProcessor " +
                       "<nps-mention-cnts>.txt.gz <raw-kb-dir> <output-kb-dir> <trieSize>"
                        );
    ToolRunner.printGenericCommandUsage(System.out);
    return -1;
  }
  
  /**
   * Configures and submits the map/reduce job.
   * @throws IOException When there is communication problems with the 
   *                     job tracker.
   */
  public int run(String[] args) throws Exception {
    if (args.length != 4) {
      return printUsage();
    }
      
    Job job = new Job(getConf());
    FileSystem dfs = FileSystem.get(job.getConfiguration());
    job.setJobName("MentionedKbInstPostProcessor");
    job.setMapperClass(MapClass.class);
    job.setReducerClass(ReduceClass.class);
    
    // One reducer puts all deduplicated lines into a single sorted output file.
    job.setNumReduceTasks(1);

    job.getConfiguration().set("mapred.job.map.memory.mb", "4000");
    job.getConfiguration().set("mapred.job.reduce.memory.mb", "4000");
    job.getConfiguration().set("mapred.child.java.opts", "-Xmx3000M");
    job.getConfiguration().set("mapred.map.max.attempts", "50");
    job.getConfiguration().set("mapred.reduce.max.attempts", "50");
    job.getConfiguration().set("mapred.max.tracker.failures", "50");
    job.getConfiguration().set("MentionedKbInstPostProcessor.trieSize", args[3]);

    job.setMapOutputKeyClass(Text.class);
    job.setMapOutputValueClass(Text.class);

    job.setOutputKeyClass(Text.class);
    job.setOutputValueClass(NullWritable.class);

    job.setJarByClass(MentionedKbInstPostProcessor.class);
    job.setInputFormatClass(TextInputFormat.class);

    // add hdfs_nps_with_counts_file to distributed cache
    DistributedCache.addCacheFile(new Path(args[0]).toUri(), job.getConfiguration());
    
    // Local runs have these classes on their own classpath.
    if (!"local".equals(job.getConfiguration().get("mapred.job.tracker"))) {
      DistributedCache.addFileToClassPath(new Path("/user/exampleuser/lib/trove-2.0.4.jar"), job.getConfiguration());
      DistributedCache.addFileToClassPath(new Path("/user/exampleuser/lib/factorie-0.10.1.jar"), job.getConfiguration());
      DistributedCache.addFileToClassPath(new Path("/user/exampleuser/lib/scala-library-2.9.1.jar"), job.getConfiguration());
      DistributedCache.addFileToClassPath(new Path("/user/exampleuser/lib/mallet.jar"), job.getConfiguration());
      DistributedCache.addFileToClassPath(new Path("/user/exampleuser/lib/log4j-1.2.15.jar"), job.getConfiguration());
      DistributedCache.addFileToClassPath(new Path("/user/exampleuser/lib/src-scala.jar"), job.getConfiguration());
    }

    FileInputFormat.setInputPaths(job, args[1]);
    Path outputDir = new Path(args[2]);
    // Any existing output directory is removed recursively, so a rerun overwrites the earlier
    // result instead of failing.
    dfs.delete(outputDir, true);
    FileOutputFormat.setOutputPath(job, outputDir);

    
    if (job.waitForCompletion(true)) return 0;
    return 1;
  }
  
  public static void main(String[] args) throws Exception {
    int res = ToolRunner.run(new Configuration(), new MentionedKbInstPostProcessor(), args);
    System.exit(res);
  }

}
