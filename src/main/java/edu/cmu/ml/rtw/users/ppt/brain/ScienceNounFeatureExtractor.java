/*
 * Counts how often each noun from a fixed list appears as subject or object of verbs from a fixed
 * list, over input lines of tab-separated subject, verb, object and count. The mapper lowercases
 * each line, keeps only listed verbs, and emits the count under noun-plus-role and
 * noun-plus-verb-group keys; SumReducer adds them per key. configure must build the noun set and
 * verb map before map runs.
 */
package edu.cmu.ml.rtw.users.ppt.brain;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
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

public class ScienceNounFeatureExtractor extends Configured implements Tool {
	
	public static class SVOMapClass extends MapReduceBase 
	implements Mapper<LongWritable, Text, Text, Text> {
		String [] nouns = new String [] {"airplane", "ant", "apartment", 
				"arch", "arm", "barn", "bear", "bed", "bee",
				"beetle", "bell", "bicycle", "bottle",
				"butterfly", "car", "carrot", "cat",
				"celery", "chair", "chimney", "chisel", "church",
				"closet", "coat", "corn", "cow", "cup", "desk",
				"dog", "door", "dress", "dresser", "eye", "fly",
				"foot", "glass", "hammer", "hand", "horse",
				"house", "igloo", "key", "knife", "leg", "lettuce",
				"pants", "pliers", "refrigerator", "saw", "screwdriver",
				"shirt", "skirt", "spoon", "table", "telephone",
				"tomato", "train", "truck", "watch", "window"};
		
		/**
		 * Each string holds one verb's forms separated by spaces; configure maps every form to the
		 * whole string, so all forms count under one key.
		 */
		String[] verbs = new String[] {"see sees","say said says", "taste tasted tastes",
				"wear wore wears", "open opens opened", "run ran runs",
				"neared nears near", "eat ate eats", "hear hears heard",
				"drive drove drives", "ride rides rode", "touch touched touches",
				"break broke breaks","enter entered enters", "move moved moves",
				"listen listens listened", "approach approaches approached", 
				"fill filled fills", "clean cleaned cleans",
				"lift lifted lifts", "rub rubbed rubs", 
				"smell smells smelled", "fear fears feared",
				"push pushed pushes","manipulate manipulates manipulated"};
		
		HashMap<String,String> verbMap = null;
		HashSet<String> nounSet = null;

		@Override
		public void configure(JobConf job) {
			nounSet = new HashSet<String>();
			for (String n: nouns) {
				nounSet.add(n);
			}
			verbMap = new HashMap<String,String>();
			for (String vs: verbs){
				String [] verbForms = vs.split("\\s+");	
				for (String v: verbForms) {
					verbMap.put(v, vs);
				}
			}
		}

		public void map(LongWritable key,
				Text value,
				OutputCollector<Text, Text> output,
				Reporter reporter) throws IOException {
			
			String line = value.toString();
			line = line.toLowerCase();
			
			String [] parts = line.split("\t");
			// Lines without exactly four fields are dropped.
			if (parts.length != 4 ) 
				return;
			
			//only the listed verbs are considered
			String verb = parts[1];
			
			if (!verbMap.containsKey(verb))
				return;
			
			String verbForms = verb;
			//alignment with dependency verbs and VSO verbs
			if (verbMap.containsKey(verb))
				verbForms = verbMap.get(verb);
			
			//possible output keys: <word>\tOBJ, <word>\tSBJ, <word>\t<verbForms>
			String sbj = parts[0];
			String obj = parts[2];
			
			// Example: 'dog\tate\tbone\t5' gives verbForms 'eat ate eats' and emits 'dog\tSBJ' and
			// 'dog\teat ate eats', each with value 5; bone is not listed, so nothing is emitted
			// for it.
			if (nounSet.contains(sbj)) {
				//output key: <word>+SBJ 
				output.collect(new Text(sbj + "\t" + "SBJ"), 
						new Text(parts[3]));
				//output key: <word>+ verbForms
				output.collect(new Text(sbj + "\t" + verbForms), 
						new Text(parts[3]));
			}
			// The verb-group key does not record the role, so the subject and object counts for
			// one noun and verb add up in the reducer.
			if (nounSet.contains(obj)) {
				//output key: <word>+OBJ
				output.collect(new Text(obj + "\t" + "OBJ"), 
						new Text(parts[3]));
				//output key: <word>+verbForms
				output.collect(new Text(obj + "\t" + verbForms), 
						new Text(parts[3]));
			}
		}
	}
	
	public static class SumReducer extends MapReduceBase 
	implements Reducer<Text, Text, Text, Text> {
		Text result = new Text();

		public void reduce(Text key, Iterator<Text> values,
				OutputCollector<Text, Text> output, Reporter reporter)
		throws IOException {
			int sum = 0;
			while (values.hasNext()) {
				// Counts that do not parse as integers are skipped.
				String s = values.next().toString().trim();
				try {
					sum += Integer.parseInt(s);
				} catch(NumberFormatException e) {}
			}
			result.set(sum+"");
			output.collect(key, result);
		}
	}

	
	/**
	 * args[0] is the input path pattern and args[1] the output directory; each child JVM gets a
	 * 200 MB heap, and at most 1 percent of map tasks may fail.
	 */
	public int run(String[] args) throws Exception {
		JobConf conf = new JobConf(getConf(), ScienceNounFeatureExtractor.class);
		conf.setJobName("sciencePaperNounFeatExtract");

		conf.setOutputKeyClass(Text.class);
		conf.setOutputValueClass(Text.class);

		conf.setMapperClass(SVOMapClass.class);

		conf.setReducerClass(SumReducer.class);		
		conf.setNumMapTasks(20);
		conf.setNumReduceTasks(50);
		
		conf.setMaxMapTaskFailuresPercent(1);
		conf.set("mapred.child.java.opts", "-Xmx200M");
		
		FileInputFormat.setInputPaths(conf, args[0]);
		FileOutputFormat.setOutputPath(conf, new Path(args[1]));

		JobClient.runJob(conf);
		return 0;
	}
    public static void main(String[] args) throws Exception {
        int res = ToolRunner.run(new Configuration(), new ScienceNounFeatureExtractor(), args);
        System.exit(res);
    }

}
