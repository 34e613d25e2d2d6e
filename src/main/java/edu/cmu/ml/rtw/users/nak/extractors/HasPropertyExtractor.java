/*
 * Hadoop job that finds properties in a document collection. Each map call takes one record,
 * extracts its text with HTMLUtil, tokenizes and POS-tags the sentences, and collects the distinct
 * strings PropertyChunker.findPropeties returns. Each one is emitted as property, tab, docID with
 * count 1. run() reads options through ConfigReader, adds library jars to the task classpath and
 * sets up HTMLUtil and SentenceExtractor. It then adds every entry two levels below the input path
 * as input, deletes the output path and runs the job with zero reducers. SumReducer adds the
 * integer counts under each key.
 */
package edu.cmu.ml.rtw.users.nak.extractors;

import edu.cmu.ml.rtw.mapred.sentences.HTMLUtil;
import edu.cmu.ml.rtw.mapred.sentences.SentenceExtractor;
import edu.cmu.ml.rtw.time.utils.ConfigReader;
import edu.cmu.ml.rtw.time.utils.Defaults;
import edu.stanford.nlp.ling.CoreLabel;
import edu.stanford.nlp.ling.HasWord;
import edu.stanford.nlp.ling.TaggedWord;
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

public class HasPropertyExtractor extends Configured implements Tool {
   
   /**
    * Strips each document of HTML tags, POS-tags its sentences and emits
    * every property found, together with the document id.
    */
	public static class MapClass extends MapReduceBase
         implements Mapper<LongWritable, Text, Text, IntWritable> {

      /**
       * Writable instances are reused across calls: property is overwritten before each emit, and
       * one is the constant count.
       */
      protected HTMLUtil htmlUtil = new HTMLUtil();
      TokenizerFactory<CoreLabel> ptbTokenizerFactory;

      Text property = new Text();
      Text documentID = new Text();
      IntWritable one = new IntWritable(1);
      MaxentTagger tagger;
      @Override
      public void configure(JobConf job) {
          // Hadoop calls configure once per task before any map call, so the model loads once and
          // every record reuses this tagger.
          tagger = new MaxentTagger(
        		  "edu/stanford/nlp/models/pos-tagger/english-left3words/english-left3words-distsim.tagger");
      }

      @Override
      public void map(LongWritable key,
                      Text value,
                      OutputCollector<Text, IntWritable> output,
                      Reporter reporter) {
         try
         {
        	 // Joins the split's file path and the record key with a colon; for example, key 42 in
        	 // file f gives "f:42".
        	 String docID = ((FileSplit)reporter.getInputSplit()).getPath() + ":" + key; 
             String text = htmlUtil.extractTextFromHTML(value.toString(), docID, true);
             // A set, so each property is emitted at most once per document however many sentences
             // contain it.
             HashSet<String> propertiesFound = new HashSet<String>(); 
         	 List<List<HasWord> > sentences = MaxentTagger.tokenizeText(new StringReader(text));
             for (List<HasWord> sentence : sentences) {
            	// Sentences of more than 300 tokens are skipped without tagging.
            	if (sentence.size() > 300) continue;
            	
            	
            	List<TaggedWord> tSentence =
		              tagger.tagSentence(sentence);
            	
            	propertiesFound.addAll(PropertyChunker.findPropeties(tSentence));
             }
             for (String aproperty: propertiesFound){
            	 // The key joins property and docID with a tab, so each output key is one
            	 // (property, document) pair.
            	 property.set(aproperty + "\t" + docID);
            	 output.collect(property, one);            	 
             }
         }
         catch (Exception e)
         {
        	 // Any exception ends work on this record only: the stack trace and position are
        	 // logged, and the task goes on with the next record.
        	 e.printStackTrace();
        	 System.err.println("At position " + key + " of " + ((FileSplit)reporter.getInputSplit()).getPath());
         }
      }
   
   }
   
   public static class SumReducer extends MapReduceBase
   implements Reducer<Text, IntWritable, Text,IntWritable> {
	   
		IntWritable result = new IntWritable();

		@Override
		public void reduce(Text key,
					Iterator<IntWritable> values,
		             OutputCollector<Text,IntWritable> output,
		             Reporter reporter) throws IOException {
			int sum = 0;
			while (values.hasNext()) {
				// Each value is parsed from its string form, and one that is not an integer is
				// skipped instead of failing the reduce. For example, 1, 1 and x sum to 2.
				String s = values.next().toString().trim();
				try
				{
	          		sum += Integer.parseInt(s);
				}
				catch(NumberFormatException nfe){
				}
			}
			result.set(sum);
			output.collect(key, result);
		}
	}
   
    
   /**
    * Prints usage and returns -1 for use as an exit status.
    */
   static int printUsage() {
      System.out.println("HtmlProcessor <input> <output>");
      ToolRunner.printGenericCommandUsage(System.out);
      return -1;
   }

   /**
    * Lists base, then lists each entry found there, and adds every entry of those second listings
    * as a separate input path.
    */
   private static void addCollections(JobConf conf, FileSystem fs, String base) throws Exception
   {
	   FileStatus ystatus[] = fs.listStatus(new Path(base));
	   for (FileStatus yearstatus : ystatus)
	   {
		   Path year = yearstatus.getPath();
		   FileStatus mstatus[] = fs.listStatus(year);
		   for (FileStatus monthstatus : mstatus)
		   {
			   Path month = monthstatus.getPath();
			   FileInputFormat.addInputPath(conf,month);
		   }
	   }
   }
   
   @Override
   public int run(String[] args)
           throws Exception {

	  // Required options num_mappers, input_path and output_path are each fetched below with
	  // Defaults.GetValueOrDie.
	  Hashtable<String,String> config = ConfigReader.read_config(args);
      

      JobConf conf = new JobConf(getConf(), HasPropertyExtractor.class);
      // Each jar path is built from the edu.cmu.ml.rtw.mapred.libDir setting, with a fixed default
      // directory when it is unset.
      DistributedCache.addFileToClassPath(new Path(conf.get("edu.cmu.ml.rtw.mapred.libDir", "/user/jdoe/lib") + "/jopt-simple-4.4.jar"), conf);
      DistributedCache.addFileToClassPath(new Path(conf.get("edu.cmu.ml.rtw.mapred.libDir", "/user/jdoe/lib") + "/stanford-postagger.jar"), conf);
      DistributedCache.addFileToClassPath(new Path(conf.get("edu.cmu.ml.rtw.mapred.libDir", "/user/jdoe/lib") + "/stanford-corenlp-1.3.4-models.jar"), conf);
      DistributedCache.addFileToClassPath(new Path(conf.get("edu.cmu.ml.rtw.mapred.libDir", "/user/jdoe/lib") + "/nytlabs.jar"), conf);
      DistributedCache.addFileToClassPath(new Path(conf.get("edu.cmu.ml.rtw.mapred.libDir", "/user/jdoe/lib") + "/commons-compress-1.4.1.jar"), conf);
      
      // Both get the JobConf before submission, so any settings they add to it reach the tasks.
      HTMLUtil.setup(conf);
      SentenceExtractor.setup(conf);
      
      conf.setJobName("propertyFinder");
      conf.setInputFormat(NYTDocInputFormat.class);
      
      
      conf.setOutputKeyClass(Text.class);
      conf.setOutputValueClass(Text.class);
      conf.setMapperClass(MapClass.class);

      conf.setNumMapTasks(Integer.parseInt(Defaults.GetValueOrDie(config,"num_mappers")));
      // Zero reduce tasks make the job map-only, so each mapper's (key, 1) pairs are written to
      // the output path as emitted.
      conf.setNumReduceTasks(0);
      // Each map task gets at most two attempts, and up to 10 percent of map tasks may fail
      // without failing the job.
      conf.setMaxMapAttempts(2);
      conf.setMaxMapTaskFailuresPercent(10);
      conf.set("mapred.job.map.memory.mb","3070");
      conf.set("mapred.job.reduce.memory.mb","3070");
      conf.set("mapred.child.java.opts","-Xmx2400M");
      
      
      String inputPaths = Defaults.GetValueOrDie(config,"input_path");
      FileSystem fs = FileSystem.get(conf);
      addCollections(conf,fs,inputPaths);
      
      String outputFile = Defaults.GetValueOrDie(config,"output_path");
        
      FileOutputFormat.setOutputPath(conf, new Path(outputFile));
      // Hadoop refuses to start a job whose output directory exists, so it is deleted recursively
      // first, losing any earlier results there.
      fs.delete(new Path(outputFile), true);
      JobClient.runJob(conf);
      
      return 0;
   }
   
   public static void main(String[] args) throws Exception {
      Configuration conf = new Configuration();
      // ToolRunner applies generic Hadoop options to conf, passes the remaining arguments to run,
      // and its return value becomes the exit status.
      int res = ToolRunner.run(conf, new HasPropertyExtractor(), args);
      System.exit(res);
   }
}
