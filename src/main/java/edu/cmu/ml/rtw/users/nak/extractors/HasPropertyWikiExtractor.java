/*
 * Runs a map-only Hadoop job over Wikipedia pages that records which properties occur in which
 * page, as found by PropertyChunker in part-of-speech tagged sentences. The run method reads the
 * job settings from the command-line config, puts the library jars on the task classpath, and
 * submits the job. Each map task builds one tagger in configure and reuses it for every page it
 * maps. The mapper emits each distinct property once per page, keyed by property and page id with
 * a count of one, and those pairs are the job's output.
 */
package edu.cmu.ml.rtw.users.nak.extractors;

import edu.cmu.ml.rtw.mapred.sentences.HTMLUtil;
import edu.cmu.ml.rtw.mapred.sentences.SentenceExtractor;
import edu.cmu.ml.rtw.time.utils.ConfigReader;
import edu.cmu.ml.rtw.time.utils.Defaults;
import edu.cmu.ml.rtw.users.nak.extractors.collection.wikipedia.WikipediaPage;
import edu.cmu.ml.rtw.users.nak.extractors.collection.wikipedia.WikipediaPageInputFormat;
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

public class HasPropertyWikiExtractor extends Configured implements Tool {
    
    /**
     * Turns one Wikipedia page into its set of distinct properties; Hadoop calls configure before
     * map, which keeps tagger from being null when map uses it.
     */
    public static class MapClass extends MapReduceBase
    implements Mapper<LongWritable, WikipediaPage, Text, IntWritable> {
	protected HTMLUtil htmlUtil = new HTMLUtil();
	TokenizerFactory<CoreLabel> ptbTokenizerFactory;
	/**
	 * Shared across calls and reset for each record instead of allocating new Writables per emit.
	 */
	Text property  = new Text();
	Text documentID = new Text();
	IntWritable one = new IntWritable(1);
	MaxentTagger tagger;

	public void configure(JobConf job) {
	    // The model is named by a path inside a jar, so the models jar added in run must be on the
	    // task classpath.
	    tagger = new MaxentTagger("edu/stanford/nlp/models/pos-tagger/english-left3words/english-left3words-distsim.tagger");
	}

	
	public void map(LongWritable key, WikipediaPage value, OutputCollector<Text, IntWritable> output, Reporter reporter) {
	    try {
		// The page id is the split's file path plus the record key, e.g. key 1234 in file
		// /in/part-0 gives "/in/part-0:1234", tying every emitted property back to its page.
		String docID = ((FileSplit)reporter.getInputSplit()).getPath()  + ":" + key;
		String text = htmlUtil.extractTextFromHTML(value.getContent(), docID, true);
		// A set, so a property found in several sentences of one page is emitted only once for
		// that page.
		HashSet<String> propertiesFound = new HashSet<String>();
		
		List<List<HasWord>> sentences = MaxentTagger.tokenizeText(new StringReader(text));
		for (List<HasWord> sentence : sentences) {
		    // skip overly long sentences
		    if (sentence.size()  > 300 )
			continue;
		    // Tagging works one sentence at a time; PropertyChunker then reads properties from the
		    // word/tag pairs.
		    List<TaggedWord> tSentence = tagger.tagSentence(sentence);
		    
		    propertiesFound.addAll(PropertyChunker.findPropeties(tSentence));
		}
		
		
		for (String aproperty: propertiesFound) {
		    // The key is the property, a tab, then the page id, e.g. "color\t/in/part-0:1234",
		    // with value 1.
		    property.set(aproperty + "\t" + docID);
		    output.collect(property, one);
		}
	    } catch (Exception e) {
		// A failure on a page is logged with its position and that page is skipped rather than
		// failing the task; a failure before the emit loop drops all properties of the page.
		e.printStackTrace();
		System.err.println("At position " + key + " of " + ((FileSplit)reporter.getInputSplit()).getPath());
	    }
	}
    }
    
    /**
     * Sums the counts for one key, reading each value through its text form, e.g. values 1, 1, 1
     * give 3.
     */
    public static class SumReducer extends MapReduceBase
    implements Reducer<Text, IntWritable, Text, IntWritable> {
	IntWritable result = new IntWritable();
	
	public void reduce(Text key, Iterator<IntWritable> values,
			   OutputCollector<Text, IntWritable> output,
			   Reporter reporter) throws IOException {
	    int sum = 0;
	    while (values.hasNext()) {
		// values that do not parse as integers are ignored
		String s = values.next().toString().trim();
		try {
		    sum += Integer.parseInt(s);
		} catch (NumberFormatException e) {}
	    }
	    result.set(sum);
	    output.collect(key, result);
	}
    }
    
    /**
     * Prints the usage line and Hadoop's generic options, and returns -1 for use as a failing exit
     * code.
     */
    static int printUsage() {
	System.out.println("HtmlProcessor <input> <output>");
	ToolRunner.printGenericCommandUsage(System.out);
	return -1;
    }
    
    public int run(String[] args) throws Exception {
	// Job settings come from ConfigReader over the raw args; num_mappers, input_path and
	// output_path are read from it below with GetValueOrDie.
	Hashtable<String,String> config = ConfigReader.read_config(args);
	JobConf conf = new JobConf(getConf(), HasPropertyWikiExtractor.class);
	// The jar directory comes from edu.cmu.ml.rtw.mapred.libDir, falling back to
	// /user/jobuser/lib.
	DistributedCache.addFileToClassPath(new Path(conf.get("edu.cmu.ml.rtw.mapred.libDir", "/user/jobuser/lib") + "/jopt-simple-4.4.jar"), conf);
	DistributedCache.addFileToClassPath(new Path(conf.get("edu.cmu.ml.rtw.mapred.libDir", "/user/jobuser/lib") + "/stanford-postagger.jar"), conf);
	DistributedCache.addFileToClassPath(new Path(conf.get("edu.cmu.ml.rtw.mapred.libDir", "/user/jobuser/lib") + "/stanford-corenlp-1.3.4-models.jar"), conf);
	DistributedCache.addFileToClassPath(new Path(conf.get("edu.cmu.ml.rtw.mapred.libDir", "/user/jobuser/lib") + "/wikicloud9.jar"), conf);
	DistributedCache.addFileToClassPath(new Path(conf.get("edu.cmu.ml.rtw.mapred.libDir", "/user/jobuser/lib") + "/bliki-core-3.0.14.jar"), conf);
	// Both helpers get the JobConf before submission, so any settings they add travel with the
	// job.
	HTMLUtil.setup(conf);
	SentenceExtractor.setup(conf);
	
	conf.setJobName("propertyFinder");
	
	conf.setInputFormat(WikipediaPageInputFormat.class);
	
	
	conf.setOutputKeyClass(Text.class);
	conf.setOutputValueClass(Text.class);
	
	conf.setMapperClass(MapClass.class);
	conf.setNumMapTasks(Integer.parseInt(Defaults.GetValueOrDie(config,"num_mappers")));
	
	// Zero reducers makes the job map-only: map output goes straight to the output path, so the
	// pairs emitted in map are the final records.
	conf.setNumReduceTasks(0);
	// Each map task gets two attempts, and up to 10% of map tasks may fail without failing the
	// job.
	conf.setMaxMapAttempts(2);
	conf.setMaxMapTaskFailuresPercent(10);
	
	// Each task gets 3070 MB while the JVM heap is capped at 2400 MB, leaving room outside the
	// heap.
	conf.set("mapred.job.map.memory.mb","3070");
	conf.set("mapred.job.reduce.memory.mb","3070");
	conf.set("mapred.child.java.opts","-Xmx2400M");
	
	String inputPaths = Defaults.GetValueOrDie(config,"input_path");
	FileInputFormat.setInputPaths(conf, inputPaths);
	String outputFile = Defaults.GetValueOrDie(config,"output_path");
	FileOutputFormat.setOutputPath(conf, new Path(outputFile));
	//delete output directory if exists
	FileSystem fs = FileSystem.get(conf);
	// FileOutputFormat refuses to start a job whose output path exists, so the directory is
	// removed recursively first; any earlier results there are lost.
	fs.delete(new Path(outputFile), true); 
	
	// Blocks until the job ends; runJob throws IOException if the job fails, so 0 is returned only
	// on success.
	JobClient.runJob(conf);
	return 0;
    }
    
    public static void main(String[] args) throws Exception {
	Configuration conf = new Configuration();
	// ToolRunner moves Hadoop's generic options into conf before passing the rest to run, whose
	// return value becomes the exit code.
	int res = ToolRunner.run(conf, new HasPropertyWikiExtractor(), args);
	System.exit(res);
    }
}
