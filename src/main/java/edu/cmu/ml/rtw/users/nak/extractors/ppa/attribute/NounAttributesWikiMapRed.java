/*
 * Counts, in a Hadoop job, the (Text, IntWritable) pairs that NounAttributeModel emits for
 * Wikipedia pages. Each map call takes one page and replaces the pronoun returned by
 * WikipediaPronounHeuristics.commonPronoun, where it appears as a space-bounded word, with the
 * page title. It then passes the text and the job's collector to findNounAttributes, so the model
 * writes the map output itself. SumReducer adds up the values for each key. run reads required
 * settings from the argument config, puts library jars on the task classpath, deletes any old
 * output directory and blocks until the job ends.
 */
package edu.cmu.ml.rtw.users.nak.extractors.ppa.attribute;

import edu.cmu.ml.rtw.time.utils.ConfigReader;
import edu.cmu.ml.rtw.time.utils.Defaults;
import edu.cmu.ml.rtw.users.nak.extractors.collection.wikipedia.WikipediaPage;
import edu.cmu.ml.rtw.users.nak.extractors.collection.wikipedia.WikipediaPageInputFormat;
import edu.cmu.ml.rtw.users.nak.util.WikipediaPronounHeuristics;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.regex.Matcher;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.filecache.DistributedCache;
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

public class NounAttributesWikiMapRed extends Configured implements Tool {
	
	public static class MapClass extends MapReduceBase
    	implements Mapper<LongWritable, WikipediaPage, Text, IntWritable> {
		
		Text attachmentInstance = new Text();
		IntWritable one = new IntWritable(1);
		
		/**
		 * Built once per task in configure and reused for every page that task maps.
		 */
		NounAttributeModel nounAttributeModel;
		
		@Override
		public void configure(JobConf job){
			try{
				this.nounAttributeModel = new NounAttributeModel();
				
			}catch(Exception e){
				e.printStackTrace();
				// Rethrowing fails the task at setup rather than letting map run with a null
				// model.
				throw new RuntimeException(e);
			}
		}
		
		public void map(LongWritable key, WikipediaPage value,
						OutputCollector<Text, IntWritable> output,
                        Reporter reporter) {
			try{
				String text = value.getContent();
				
				// replace pronouns with document title
				String pronounOfArticleOwner = WikipediaPronounHeuristics.commonPronoun(value.getContent());
				// Padding with spaces limits the match to the pronoun standing between spaces, so
				// " he " skips "the" and "he,"; with title "Ada Lovelace" and pronoun "she", "and
				// she wrote" becomes "and Ada Lovelace wrote".
				pronounOfArticleOwner = " "+pronounOfArticleOwner+" ";
				String titlePlaceHolder = " "+value.getTitle()+" ";
				// When the heuristic returns an empty string the padded value is two spaces;
				// trimming catches this, so runs of double spaces are not replaced with the title.
				if(pronounOfArticleOwner.trim().length()>0)
					text = text.replaceAll(pronounOfArticleOwner, Matcher.quoteReplacement(titlePlaceHolder));
								
				this.nounAttributeModel.findNounAttributes(text, output);
				
			}catch(Exception e){
				// A failing page is logged with its record key and split path and then skipped, so
				// one bad page does not fail the task.
				e.printStackTrace();
				System.err.println("At position "+key+" of "+
							((FileSplit) reporter.getInputSplit()).getPath());
			}			
		 }
    }
		
    public static class SumReducer extends MapReduceBase
    	implements Reducer<Text, IntWritable, Text, IntWritable> {
		
		/**
		 * One IntWritable is reused for every key; it is set just before each collect.
		 */
		IntWritable result = new IntWritable();

		public void reduce(Text key, Iterator<IntWritable> values,
                			OutputCollector<Text, IntWritable> output, 
                			Reporter reporter) throws IOException {
			int sum = 0;
			while(values.hasNext()) {
				sum += values.next().get();
			}
			result.set(sum);
			output.collect(key, result);
		}
    }

    /**
     * Prints a usage line plus Hadoop's generic options and returns -1 as a failure code.
     */
    static int printUsage() {
		System.out.println("HtmlProcessor <input> <output>");
		ToolRunner.printGenericCommandUsage(System.out);
		return -1;
    }

    public int run(String[] args) throws Exception {
		// Settings come from the argument list; the keys num_mappers, num_reducers, input_path and
		// output_path are fetched with GetValueOrDie.
		Hashtable<String, String>  config = ConfigReader.read_config(args);
		
		JobConf conf = new JobConf(getConf(), NounAttributesWikiMapRed.class);
			    
	     
	    // Distributed Cache Adds for NLP JARS
	    DistributedCache.addFileToClassPath(new Path(conf.get("edu.cmu.ml.rtw.mapred.libDir", "/user/jdoe/lib") + "/jopt-simple-4.4.jar"), conf);
	    DistributedCache.addFileToClassPath(new Path(conf.get("edu.cmu.ml.rtw.mapred.libDir", "/user/jdoe/lib") + "/stanford-parser-2.0.4-models.jar"), conf);
	    DistributedCache.addFileToClassPath(new Path(conf.get("edu.cmu.ml.rtw.mapred.libDir", "/user/jdoe/lib") + "/stanford-parser.jar"), conf);
	    DistributedCache.addFileToClassPath(new Path(conf.get("edu.cmu.ml.rtw.mapred.libDir", "/user/jdoe/lib") + "/stanford-postagger.jar"), conf);
	    DistributedCache.addFileToClassPath(new Path(conf.get("edu.cmu.ml.rtw.mapred.libDir", "/user/jdoe/lib") + "/stanford-corenlp-1.3.4-models.jar"), conf);
	    DistributedCache.addFileToClassPath(new Path(conf.get("edu.cmu.ml.rtw.mapred.libDir", "/user/jdoe/lib") + "/wikicloud9.jar"), conf);
	    DistributedCache.addFileToClassPath(new Path(conf.get("edu.cmu.ml.rtw.mapred.libDir", "/user/jdoe/lib") + "/bliki-core-3.0.14.jar"), conf);
		
	    conf.setJobName("PPA Attribute Model");
		conf.setInputFormat(WikipediaPageInputFormat.class);
		conf.setOutputKeyClass(Text.class);
		conf.setOutputValueClass(IntWritable.class);
		
		conf.setMapperClass(MapClass.class);
		conf.setReducerClass(SumReducer.class);
        
		// A non-numeric value throws NumberFormatException out of run; the map count is only a
		// hint, since the input splits decide the real number.
		conf.setNumMapTasks( Integer.parseInt(Defaults.GetValueOrDie(config, "num_mappers")));
        conf.setNumReduceTasks( Integer.parseInt(Defaults.GetValueOrDie(config, "num_reducers")));
                
        // A map task is tried at most twice, and the job still succeeds if up to 10% of map tasks
        // fail.
        conf.setMaxMapAttempts(2);
        conf.setMaxMapTaskFailuresPercent(10);
                
        // Each task container gets 3070 MB while the JVM heap is capped at 2400 MB, leaving room
        // for non-heap memory.
        conf.set("mapred.job.map.memory.mb", "3070");
        conf.set("mapred.job.reduce.memory.mb", "3070");

        conf.set("mapred.child.java.opts","-Xmx2400M");
	    
	    String inputPaths = Defaults.GetValueOrDie(config, "input_path");
		FileInputFormat.setInputPaths(conf, inputPaths);
	      
		FileSystem fs = FileSystem.get(conf);
		String outputFile = Defaults.GetValueOrDie(config, "output_path");
		FileOutputFormat.setOutputPath(conf, new Path(outputFile));
		// Recursive delete clears results of an earlier run, since the output path must not exist
		// when the job starts.
		fs.delete(new Path(outputFile), true);
		
		// runJob blocks until the job finishes and throws if it fails, so 0 is returned only on
		// success.
		JobClient.runJob(conf);
	      
		return 0;
    }
    
    public static void main(String[] args) throws Exception {
    	Configuration conf = new Configuration();
	    // ToolRunner applies generic Hadoop options to conf and passes the remaining arguments to
	    // run.
	    int res = ToolRunner.run(conf, new NounAttributesWikiMapRed(), args);
	    System.exit(res);
	}
}
