/*
 * Configures and runs a map-only Hadoop job over text input that sits two directory levels below a
 * base path. Each map call splits one input record into token sentences with the Stanford tagger
 * and skips sentences over 300 tokens. It then emits each string in its per-record property set,
 * joined by a tab to a document ID, with the count 1. SumReducer adds such counts per key, but run
 * sets zero reduce tasks, so map output is written straight to the output path. run reads a
 * key-value config from the arguments, ships jars through the distributed cache, adds the input
 * directories and deletes any earlier output before it submits the job.
 */
package edu.cmu.ml.rtw.users.nak.inference;

import edu.cmu.ml.rtw.mapred.sentences.HTMLUtil;
import edu.cmu.ml.rtw.mapred.sentences.SentenceExtractor;
import edu.cmu.ml.rtw.time.utils.ConfigReader;
import edu.cmu.ml.rtw.time.utils.Defaults;
import edu.stanford.nlp.ling.CoreLabel;
import edu.stanford.nlp.ling.HasWord;
import edu.stanford.nlp.process.TokenizerFactory;
import edu.stanford.nlp.tagger.maxent.MaxentTagger;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.filecache.DistributedCache;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.MapReduceBase;
import org.apache.hadoop.mapred.Mapper;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.Reducer;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class TypeInference extends Configured implements Tool {

  public static class MapClass extends MapReduceBase
  implements Mapper<LongWritable, Text, Text, IntWritable> {

    TokenizerFactory<CoreLabel> ptbTokenizerFactory;
    /**
     * Writable objects are reused and reset for each record instead of being allocated per output
     * pair.
     */
    Text property = new Text();
    Text documentID = new Text();
    IntWritable one = new IntWritable(1);

    TypeTree<String> nellTypeHierachy = new TypeTree<String>("Root");


    @Override
    public void configure(JobConf job) {
    }

    public void map(LongWritable key, Text value,
        OutputCollector<Text, IntWritable> output,
        Reporter reporter) {
      try {

        // The ID is the split's file path plus the record key, which under the default text input
        // is the byte offset, e.g. ".../part-00000:1024", so IDs differ across files and records.
        String docID = ((FileSplit) reporter.getInputSplit()).getPath()+":"+key;
        String text = value.toString();

        //Getting properties
        HashSet<String> propertiesFound = new HashSet<String>();

        List<List<HasWord>> sentences = MaxentTagger.tokenizeText(new StringReader(text));
        for (List<HasWord> sentence : sentences) {
          int sentenceSize = sentence.size();
           // Sentences longer than 300 tokens are ignored.
           if (sentenceSize > 300) continue;
           
        }

        for (String aproperty : propertiesFound) {
          // Output key has the form "property<TAB>docID" and the value is always 1.
          property.set(aproperty + "\t"+ docID);
          output.collect(property, one);
        }

      } catch (Exception e) {
        e.printStackTrace();
        System.err.println("At position " + key + " of "
            + ((FileSplit) reporter.getInputSplit()).getPath());
      }
    }
  }

  /**
   * Sums the integer counts for each key.
   */
  public static class SumReducer extends MapReduceBase
  implements Reducer<Text, IntWritable, Text, IntWritable> {

    IntWritable result = new IntWritable();

    public void reduce(Text key, Iterator<IntWritable> values,
        OutputCollector<Text, IntWritable> output,
        Reporter reporter) throws IOException {
      int sum = 0;
      while (values.hasNext()) {
        // Each value is parsed from its string form, and a value that does not parse is skipped
        // without adding to the sum.
        String s = values.next().toString().trim();
        try{
          sum += Integer.parseInt(s);
        }  catch (NumberFormatException ex){
        }

      }
      result.set(sum);
      output.collect(key, result);
    }
  }

  static int printUsage() {
    // Prints a usage line plus Hadoop's generic options and returns -1 as an error code.
    System.out.println("HtmlProcessor <input> <output>");
    ToolRunner.printGenericCommandUsage(System.out);
    return -1;
  }

  /**
   * Treats each child of base as a year directory and adds each child of those as an input path,
   * e.g. base/2005/03 becomes one input, so data must sit exactly two levels down.
   */
  private static void addCollections(JobConf conf, FileSystem fs, String base) throws Exception{
    FileStatus[] yearDirs = fs.listStatus(new Path(base));
    for(FileStatus yearstatus : yearDirs) {

      Path year = yearstatus.getPath();;
      FileStatus[] monthDirs = fs.listStatus(year);
      for(FileStatus monthstatus : monthDirs) {
        Path month = monthstatus.getPath();
        FileInputFormat.addInputPath(conf, month);
      }

    }
  }

  @Override
  public int run(String[] args) throws Exception {

    // Config comes from the arguments; GetValueOrDie requires the keys num_mappers, input_path and
    // output_path.
    Hashtable<String, String> config = ConfigReader.read_config(args);
    JobConf conf = new JobConf(getConf(), TypeInference.class); 

    // Jars are taken from the directory in the libDir setting, or its default, and put on each
    // task's classpath.
    DistributedCache.addFileToClassPath(new Path(conf.get("edu.cmu.ml.rtw.mapred.libDir", "/user/jobuser/lib") + "/jopt-simple-4.4.jar"), conf);
    DistributedCache.addFileToClassPath(new Path(conf.get("edu.cmu.ml.rtw.mapred.libDir", "/user/jobuser/lib") + "/stanford-postagger.jar"), conf);
    DistributedCache.addFileToClassPath(new Path(conf.get("edu.cmu.ml.rtw.mapred.libDir", "/user/jobuser/lib") + "/stanford-corenlp-1.3.4-models.jar"), conf);
    DistributedCache.addFileToClassPath(new Path(conf.get("edu.cmu.ml.rtw.mapred.libDir", "/user/jobuser/lib") + "/nytlabs.jar"), conf);
    DistributedCache.addFileToClassPath(new Path(conf.get("edu.cmu.ml.rtw.mapred.libDir", "/user/jobuser/lib") + "/commons-compress-1.4.1.jar"), conf);
    HTMLUtil.setup(conf);
    SentenceExtractor.setup(conf);

    conf.setJobName("propertyFinder");
    conf.setOutputKeyClass(Text.class);
    conf.setOutputValueClass(Text.class);

    conf.setMapperClass(MapClass.class);
    // Hadoop treats the map count only as a hint.
    conf.setNumMapTasks(Integer.parseInt(Defaults.GetValueOrDie(config,"num_mappers")));
    // With no reducers, map output is written directly and no reducer class is registered.
    conf.setNumReduceTasks(0);
    // Each map task is tried at most twice, and the job still succeeds if up to 10% of map tasks
    // fail.
    conf.setMaxMapAttempts(2);
    conf.setMaxMapTaskFailuresPercent(10);
    // Tasks get 3070 MB of memory and a 2400 MB heap, which leaves room for memory outside the
    // heap.
    conf.set("mapred.job.map.memory.mb","3070");
    conf.set("mapred.job.reduce.memory.mb","3070");
    conf.set("mapred.child.java.opts", "-Xmx2400M");

    String inputPaths = Defaults.GetValueOrDie(config,"input_path");
    FileSystem fs = FileSystem.get(conf);
    addCollections(conf, fs, inputPaths);

    String outputFile = Defaults.GetValueOrDie(config,"output_path");
    FileOutputFormat.setOutputPath(conf, new Path(outputFile));
    // Removing the output directory recursively first avoids the job being rejected because the
    // directory already exists.
    fs.delete(new Path(outputFile), true);

    // runJob blocks until the job finishes and throws if it fails, so reaching the return means
    // success.
    JobClient.runJob(conf);

    return 0;
  }

  public static void main(String[] args) throws Exception {

    Configuration conf = new Configuration();
    // ToolRunner moves generic Hadoop options into conf, then calls run with the remaining
    // arguments.
    int res = ToolRunner.run(conf, new TypeInference(), args);
    System.exit(res);

  }

}
