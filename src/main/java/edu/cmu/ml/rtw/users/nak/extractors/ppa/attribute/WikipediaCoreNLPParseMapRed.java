/*
 * Runs a map-only Hadoop job that parses each Wikipedia page with Stanford CoreNLP and writes the
 * page title with the parse as XML. For each page, map puts the title in place of the heuristic
 * pronoun, rebuilds the text from tokens while dropping sentences of more than 300 tokens, and
 * annotates it on a separate thread with a 900-second limit. A finished annotation is printed as
 * XML, its CRLF pairs are removed, and it is emitted keyed by title. Timeouts, exceptions and
 * out-of-memory errors are logged and the page is skipped. The document field is shared between
 * map and annotateDocument, so map must set it before the worker runs.
 */
package edu.cmu.ml.rtw.users.nak.extractors.ppa.attribute;

import edu.cmu.ml.rtw.time.utils.ConfigReader;
import edu.cmu.ml.rtw.time.utils.Defaults;
import edu.cmu.ml.rtw.users.nak.extractors.collection.wikipedia.WikipediaPage;
import edu.cmu.ml.rtw.users.nak.extractors.collection.wikipedia.WikipediaPageInputFormat;
import edu.cmu.ml.rtw.users.nak.util.WikipediaPronounHeuristics;
import edu.stanford.nlp.ling.HasWord;
import edu.stanford.nlp.ling.TaggedWord;
import edu.stanford.nlp.pipeline.Annotation;
import edu.stanford.nlp.pipeline.StanfordCoreNLP;
import edu.stanford.nlp.tagger.maxent.MaxentTagger;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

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

public class WikipediaCoreNLPParseMapRed extends Configured implements Tool {
	
	public static class MapClass extends MapReduceBase
    	implements Mapper<LongWritable, WikipediaPage, Text, Text> {
		
		/**
		 * Key and value Text objects are reused for every collected pair.
		 */
		Text keyVal = new Text();
		Text cmlVal = new Text();
		
		/**
		 * Built once in configure with tokenize, sentence split, POS and parse annotators, then
		 * shared by every page of the task.
		 */
		StanfordCoreNLP pipeline;
		Properties props;
		String outputDir;
		
		/**
		 * Holds the page being annotated; the worker thread reads it through annotateDocument, and
		 * failure paths set it to null so the partial annotation can be collected.
		 */
		Annotation document; 
		
		/**
		 * Used only by removeLongSentencesFromDoc, which keeps just each tagged word's text.
		 */
		MaxentTagger tagger;
		
		/**
		 * If building the pipeline or tagger throws, the error is printed and rethrown, so the
		 * task fails.
		 */
		@Override
		public void configure(JobConf job){
			try{
				this.props = new Properties();
				this.props.put("annotators", "tokenize, ssplit, pos, parse");
				this.props.put("-maxLength", "300");
				this.pipeline = new StanfordCoreNLP(props);

				// The model is loaded as a classpath resource, so it has to be on the task
				// classpath.
				this.tagger = new MaxentTagger("edu/stanford/nlp/models/pos-tagger/english-left3words/english-left3words-distsim.tagger");
				
			}catch(Exception e){
				e.printStackTrace();
				throw new RuntimeException(e);
			}
		}
		
		/**
		 * Splits text into tokenized sentences, skips any sentence longer than 300 tokens and
		 * joins the remaining tokens, each followed by one space; original spacing is lost, and
		 * empty text gives "".
		 */
		public String removeLongSentencesFromDoc(String text){
			// prepare document
			List<List<HasWord>> sentences = MaxentTagger.tokenizeText(new StringReader(text));
			StringBuilder sb = new StringBuilder();
		
			for (List<HasWord> sentence : sentences) {
				// A 301-token sentence is dropped and a 300-token one is kept.
				if(sentence.size()>300)
					continue;
				List<TaggedWord> taggedSentence = tagger.tagSentence(sentence);
				 
				for (int twPos = 0; twPos < taggedSentence.size(); twPos++) {
					TaggedWord tw = taggedSentence.get(twPos);
					sb.append(tw.word() + " ");
				}
			}

			return sb.toString();
		}
		
		/**
		 * Annotates the shared document in place; returning 1 lets map tell completion apart from
		 * the initial status of -1.
		 */
		public Integer annotateDocument(){
			this.pipeline.annotate(document);
			return 1;
		}
		
		@Override
		public void map(LongWritable key, WikipediaPage value,
						OutputCollector<Text, Text> output,
                        Reporter reporter) {
			try{
				String text = value.getContent();
				
				// replace pronouns with document title
				String pronounOfArticleOwner = WikipediaPronounHeuristics.commonPronoun(value.getContent());
				// Only a non-empty pronoun is replaced, and only where it stands between spaces;
				// quoteReplacement keeps '$' and '\' in the title literal.
				if(pronounOfArticleOwner.length()>0)
					text = text.replaceAll(" " + pronounOfArticleOwner + " ", Matcher.quoteReplacement(" " + value.getTitle() + " "));
				
				// remove very long sentences
				text = removeLongSentencesFromDoc(text);
				
				
				try{
					this.document = new Annotation(text);
					
					// Remains -1 unless annotation completes, including after a timeout.
					int status = -1;
					 						
					// annotate on a separate thread so a stuck parse can be abandoned after a timeout
					Callable<Integer> run = new Callable<Integer>(){
						@Override
						public Integer call() throws Exception{
							return annotateDocument();
						}
					};
					
					// Wrapping the parse in a FutureTask on a single-thread executor lets the map
					// thread wait with a time limit.
					RunnableFuture<Integer> future = new FutureTask<Integer>(run);
					ExecutorService service = Executors.newSingleThreadExecutor();
				
					service.execute(future);
						    
					try{
						// Waits up to 900 s; if annotation throws, FutureTask rethrows it wrapped
						// in ExecutionException, which reaches the generic catch below.
						status = future.get(900L, TimeUnit.SECONDS);
					}catch(TimeoutException ex){
						// cancel(true) interrupts the worker; status stays -1, so the page is
						// skipped.
						future.cancel(true);
					}finally{
						// A new executor is created per page and shut down here whether the parse
						// finished, timed out or threw.
						service.shutdown();
					}
					
					if(status>0){
						// Progress marker written to standard output.
						System.out.print(".. s"+status);
						StringWriter writer = new StringWriter();
					    this.pipeline.xmlPrint(document, writer);
					    
					    // Removes every CRLF pair from the printed XML before it becomes the
					    // output value.
					    String docXmlString = writer.toString().replaceAll("\r\n", "");

					    this.keyVal.set(value.getTitle());
					    this.cmlVal.set(docXmlString);
					    output.collect(this.keyVal, this.cmlVal);

					} else {
						// Drops the reference to the unfinished annotation.
						this.document = null;
						System.out.print(".. sb: "+status);
					}
					
				}catch(OutOfMemoryError e){
					this.document = null;
					System.err.println("Out of memory error "+key+" of "+
							((FileSplit) reporter.getInputSplit()).getPath());
				}catch(Exception e){
					this.document = null;
					System.err.println("Error "+key+" of "+
							((FileSplit) reporter.getInputSplit()).getPath());
									
				}
			}catch(Exception e){
				e.printStackTrace();
				System.err.println("At position "+key+" of "+
							((FileSplit) reporter.getInputSplit()).getPath());
			}			
		 }
    }
		
    public static class SumReducer extends MapReduceBase
    	implements Reducer<Text, IntWritable, Text, IntWritable> {
		
		IntWritable result = new IntWritable();

		@Override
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
     * Prints a usage line plus Hadoop's generic options and returns -1.
     */
    static int printUsage() {
		System.out.println("HtmlProcessor <input> <output>");
		ToolRunner.printGenericCommandUsage(System.out);
		return -1;
    }

    @Override
    public int run(String[] args) throws Exception {
		// Required keys num_mappers, input_path and output_path are read with GetValueOrDie.
		Hashtable<String, String>  config = ConfigReader.read_config(args);
		
		JobConf conf = new JobConf(getConf(), WikipediaCoreNLPParseMapRed.class);
			    
	     
	    // Distributed Cache Adds for NLP JARS
	    DistributedCache.addFileToClassPath(new Path(conf.get("edu.cmu.ml.rtw.mapred.libDir", "/user/jdoe/lib") + "/jopt-simple-4.4.jar"), conf);
	    DistributedCache.addFileToClassPath(new Path(conf.get("edu.cmu.ml.rtw.mapred.libDir", "/user/jdoe/lib") + "/stanford-parser-2.0.4-models.jar"), conf);
	    DistributedCache.addFileToClassPath(new Path(conf.get("edu.cmu.ml.rtw.mapred.libDir", "/user/jdoe/lib") + "/stanford-parser.jar"), conf);
	    DistributedCache.addFileToClassPath(new Path(conf.get("edu.cmu.ml.rtw.mapred.libDir", "/user/jdoe/lib") + "/stanford-postagger.jar"), conf);
	    DistributedCache.addFileToClassPath(new Path(conf.get("edu.cmu.ml.rtw.mapred.libDir", "/user/jdoe/lib") + "/stanford-corenlp-1.3.4-models.jar"), conf);
	    DistributedCache.addFileToClassPath(new Path(conf.get("edu.cmu.ml.rtw.mapred.libDir", "/user/jdoe/lib") + "/wikicloud9.jar"), conf);
	    DistributedCache.addFileToClassPath(new Path(conf.get("edu.cmu.ml.rtw.mapred.libDir", "/user/jdoe/lib") + "/bliki-core-3.0.14.jar"), conf);
		
	    conf.setJobName("XML In");
		conf.setInputFormat(WikipediaPageInputFormat.class);
		
		conf.setOutputKeyClass(Text.class);
		conf.setOutputValueClass(Text.class);
		
		conf.setMapperClass(MapClass.class);        
		
		conf.setNumMapTasks( Integer.parseInt(Defaults.GetValueOrDie(config, "num_mappers")));
	    // With zero reduce tasks, mapper output is written directly to the output path.
	    conf.setNumReduceTasks(0);
	       
	    conf.setMaxMapAttempts(2);
	    // Each map task gets two attempts, and up to 30% of map tasks may fail without failing the
	    // job.
	    conf.setMaxMapTaskFailuresPercent(30);
	    
	    conf.set("mapred.job.map.memory.mb", "3070"); 
	    conf.set("mapred.job.reduce.memory.mb", "3070");
	    conf.set("mapred.child.java.opts","-Xmx2400M");      
	      
	    // 1000*60*60 = 3,600,000 ms, one hour, which is longer than the 900-second wait per page.
	    long milliSeconds = 1000*60*60L;
	    conf.setLong("mapred.task.timeout", milliSeconds);
		
	    String inputPaths = Defaults.GetValueOrDie(config, "input_path");
		FileInputFormat.setInputPaths(conf, inputPaths);
	      
		FileSystem fs = FileSystem.get(conf);
		String outputFile = Defaults.GetValueOrDie(config, "output_path");
		FileOutputFormat.setOutputPath(conf, new Path(outputFile));
		// Deletes any earlier output recursively, since the output path must not exist at job
		// start.
		fs.delete(new Path(outputFile), true);
		
		// Blocks until the job ends and throws on failure, so 0 means success.
		JobClient.runJob(conf);
	      
		return 0;
    }
    
    public static void main(String[] args) throws Exception {
    	Configuration conf = new Configuration();
	    // ToolRunner applies generic options to conf before calling run with the remaining
	    // arguments.
	    int res = ToolRunner.run(conf, new WikipediaCoreNLPParseMapRed(), args);
	    System.exit(res);
	}
}
