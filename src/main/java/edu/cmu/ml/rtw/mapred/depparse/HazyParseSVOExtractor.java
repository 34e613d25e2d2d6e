/*
 * Runs a Hadoop job that counts the triple strings that
 * DependencyParseSVOExtractorBase.ExtractStanfordSVOTriples derives from parsed sentences. run
 * passes five flags through the job configuration. The mapper feeds each non-blank record and
 * those flags to the extractor and emits every returned string with a count of 1. SumReducer then
 * totals the counts per string.
 */
package edu.cmu.ml.rtw.mapred.depparse;

import edu.cmu.ml.rtw.mapred.preprocess.HazyParseFileInputFormat;
import edu.cmu.ml.rtw.mapred.preprocess.HazyParseRecord;
import edu.cmu.ml.rtw.mapred.preprocess.WritableHazyParseRecord;
import edu.cmu.ml.rtw.time.utils.ConfigReader;
import edu.cmu.ml.rtw.time.utils.Defaults;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.filecache.DistributedCache;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.MapReduceBase;
import org.apache.hadoop.mapred.Mapper;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.Reducer;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class HazyParseSVOExtractor extends Configured implements Tool {	
	public static class HazyParseSVOMapClass
	extends MapReduceBase
	implements Mapper<LongWritable, WritableHazyParseRecord, Text, Text>  {
		public static final Log LOG = LogFactory.getLog(HazyParseSVOMapClass.class);
		boolean stemVerbs = false;
		boolean ignoreCase = false;
		boolean extractHeadOnly = false;
		boolean prepObj = false;
		boolean svopnOnly = false;
		
		@Override		
		public void configure(JobConf job) {
			stemVerbs = Boolean.parseBoolean(job.get("stem_verbs"));
			ignoreCase= Boolean.parseBoolean(job.get("ignore_case"));
			extractHeadOnly = Boolean.parseBoolean(job.get("extract_head_only"));
			prepObj = Boolean.parseBoolean(job.get("prep_obj"));
			svopnOnly = Boolean.parseBoolean(job.get("svopn_only"));
		}
		
		public void map(LongWritable key, WritableHazyParseRecord value, OutputCollector<Text, Text> output, Reporter reporter) throws IOException {
			HazyParseRecord hpr = value.getRecord();
			String record = hpr.toString();
			
			// Blank records are skipped before extraction, so they add nothing to the counts.
			if  (record.trim().length() == 0) {
				return;
			}
	
			// Each returned string becomes its own key, so a string returned twice for one record
			// is counted twice.
			ArrayList<String> triplesList = DependencyParseSVOExtractorBase.ExtractStanfordSVOTriples(record, extractHeadOnly, stemVerbs, ignoreCase, prepObj, svopnOnly);
			
			for (String t : triplesList) {
				output.collect(new Text(t), new Text("1"));
			}
		}
		
	}
	
	public static class SumReducer  extends MapReduceBase implements Reducer<Text, Text, Text, Text> {
		Text result = new Text();
		/**
		 * Unlike the reducer in HazyParseFeaturesExtractorMR, this one applies no threshold, so
		 * every key is written even with a total of 1. Values that are not integers are skipped.
		 */
		public void reduce(Text key, Iterator<Text> values, OutputCollector<Text, Text> output, Reporter reporter) throws IOException {
			int sum = 0;
			while (values.hasNext()) {
				String s = values.next().toString().trim();
				try {
					sum += Integer.parseInt(s);
				} catch(NumberFormatException nfe)  {
					//Ignore
				} 
			}
			
			result.set(sum + "");
			output.collect(key,result);
		}
	}
	
	public int run(String[] args) throws Exception {
		Hashtable config = ConfigReader.read_config(args);
		
		JobConf conf = new JobConf( getConf(), HazyParseSVOExtractor.class);
		
		conf.setJobName("HazyParseSVOExtraction");

		conf.setInputFormat( HazyParseFileInputFormat.class );
	
		conf.setOutputKeyClass(Text.class);
		conf.setOutputValueClass(Text.class);

		conf.setMapperClass(HazyParseSVOMapClass.class);
		conf.setReducerClass(SumReducer.class);

		conf.setNumMapTasks( Integer.parseInt (Defaults.GetValueOrDie(config, "num_mappers")));
		conf.setNumReduceTasks( Integer.parseInt (Defaults.GetValueOrDie(config, "num_reducers")));
		// Lets up to 1 percent of map tasks fail without failing the whole job.
		conf.setMaxMapTaskFailuresPercent ( 1);
		conf.set("mapred.child.java.opts","-Xmx400M");
		
		DistributedCache.addFileToClassPath(new Path(conf.get("edu.cmu.ml.rtw.mapred.libDir", "/user/exampleuser/lib") + "/semafor-semantic-parser.jar"), conf);
	
		String inputPaths = Defaults.GetValueOrDie (config, "input_path"); 
	
		FileInputFormat.setInputPaths( conf, inputPaths );
			
		String outputFile = Defaults.GetValueOrDie (config, "output_path"); 

		FileOutputFormat.setOutputPath( conf, new Path( outputFile));
		
		conf.set("extract_head_only", Defaults.GetValueOrDie (config, "extract_head_only"));
		conf.set("stem_verbs", Defaults.GetValueOrDie (config, "stem_verbs"));
		conf.set("ignore_case", Defaults.GetValueOrDie (config, "ignore_case"));
		// When the config lacks them, prep_obj defaults to true and svopn_only to false. The other
		// job keys go through GetValueOrDie instead.
		conf.set("prep_obj", Defaults.GetValueOrDefault((String)config.get("prep_obj"), "true"));
		conf.set("svopn_only", Defaults.GetValueOrDefault((String)config.get("svopn_only"), "false"));
		
		JobClient.runJob(conf);
		
		return 0;
	}
	
	public static void main( String[] args ) throws Exception{
		int res = ToolRunner.run(new Configuration(), new HazyParseSVOExtractor(), args);
		System.exit(res);
	}
	
}
