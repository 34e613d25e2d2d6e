/*
 * Runs a Hadoop MapReduce job that counts how often each pair of named entities appears around
 * each relation context in tagged sentences. The mapper reads one tagged sentence per input record
 * and tests it against every relation context from ContextReader. For each pair it finds, it emits
 * a key made of the left entity, the right entity and the matched context text, with a count of
 * one. ContextCounter sums these counts, both as the combiner and as the reducer. buildAllPairs
 * wires the classes into a job and exits the JVM with the job's result.
 */
package edu.cmu.ml.rtw.mapred.pt.ToSemanticRelation;

import edu.cmu.ml.rtw.mapred.pt.CommonClasses.ContextReader;
import edu.cmu.ml.rtw.mapred.pt.CommonClasses.ObjectToColectSringsToRelation;
import edu.cmu.ml.rtw.mapred.pt.ParserTreatment.HelperMethods;
import edu.cmu.ml.rtw.mapred.pt.misc.TwitterMiningConf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;

public class AllPairs_Relation 
{

public static class ContextMatcher extends Mapper<LongWritable, Text, Text, LongWritable>
{
	
/**
 * Shared constant count emitted for every pair occurrence.
 */
private final static LongWritable one = new LongWritable(1);
@Override
public void map(LongWritable key, Text value, Context hadoopContext) throws IOException, InterruptedException
{	
	
	ContextReader contextReader = new ContextReader();
	RelationContext relationContext = new RelationContext();

	// A new ContextReader is made for each record, so every relation context is tried against this
	// sentence; a null return ends the list.
	while ((relationContext = contextReader.getNextRelationContext()) != null)
	{						
		
		// String.replace is literal, not a regex, so only that exact tag sequence is shortened
		// before duplicate blanks are collapsed.
		RelationContextInTaggedSentence cits = new RelationContextInTaggedSentence(relationContext, HelperMethods.RemoveDuplicateBlanks(value.toString().replace("/PNM .*//PNT", "/PNM")));

		if (cits.isContextInSentence())		
		{
			List<ObjectToColectSringsToRelation> namedEntity = new ArrayList<ObjectToColectSringsToRelation>();
			namedEntity = cits.getNamedEntity();
			
			if (namedEntity.size() > 0)
			{
				// Key format is "left || right\targ1 <context> arg2"; identical keys from any
				// record are summed by the combiner and reducer.
				for ( int i = 0; i<namedEntity.size(); i++)
					hadoopContext.write(new Text(namedEntity.get(i).getNamedEntity_left()+" || "+namedEntity.get(i).getNamedEntity_right() +"\t"+"arg1 "+cits.showStringThatMatchesContextOfRelations(namedEntity.get(i).getRelationContext())+" arg2"), one);
			}
		
			namedEntity = null;
		}
		
		cits = null;

	}

	relationContext = null;
	contextReader = null;
	
	System.gc();
}
}
public static class ContextCounter extends Reducer<Text, LongWritable, Text, LongWritable>
{
	private LongWritable result = new LongWritable();
	@Override
	public void reduce(Text key, Iterable<LongWritable> values, Context hadoopContext) throws IOException, InterruptedException
	{
		int sum = 0;
		for (LongWritable val : values)
			sum += val.get();
		result.set(sum);
		hadoopContext.write(key, result);
	}
}	
	
public static void buildAllPairs() throws IOException, InterruptedException, ClassNotFoundException
{
	TwitterMiningConf tmConf = new TwitterMiningConf( ); 
	Configuration conf = new Configuration();
	Job job = new Job(conf, "TwitterMining with Hadoop");
	job.setJarByClass(AllPairs_Relation.class);
	job.setMapperClass(ContextMatcher.class);
	// Summing is associative and the reducer's output types equal its input types, so the same
	// class can also run as a combiner on partial counts.
	job.setCombinerClass(ContextCounter.class);
	job.setReducerClass(ContextCounter.class);
	job.setOutputKeyClass(Text.class);
	job.setOutputValueClass(LongWritable.class);
	job.setNumReduceTasks(100);
	// the job holds its own copy of the configuration
	job.getConfiguration().set("mapred.job.map.memory.mb", "4096");
	job.getConfiguration().set("mapred.job.reduce.memory.mb", "4096");

	FileInputFormat.addInputPath(job, new Path(tmConf.getInputPath()));
	FileOutputFormat.setOutputPath(job, new Path(tmConf.getOutputPath()));
	FileInputFormat.setMaxInputSplitSize(job, 6545899);
	System.exit(job.waitForCompletion(true) ? 0 : 1);
}


}
