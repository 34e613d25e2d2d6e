/*
 * Runs a Hadoop job that counts how often each entity string is found beside each context pattern
 * in tagged sentences. The mapper loads every context from a ContextReader and normalises each
 * input line. It hands the line and each context to ContextInTaggedSentence, which extracts the
 * entities. Each pair is emitted as "entity<TAB>context with placeholder" with a count of 1, and
 * ContextCounter sums those counts both as combiner and reducer. buildAllPairs wires the classes
 * together, takes its paths from TwitterMiningConf and ends the JVM with the job's status.
 */
package edu.cmu.ml.rtw.mapred.pt.ToCategory;

import edu.cmu.ml.rtw.mapred.pt.CommonClasses.ContextReader;
import edu.cmu.ml.rtw.mapred.pt.CommonClasses.ObjectToColectStringsToCategory;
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

public class AllPairs_Category {
	public static class ContextMatcher extends
			Mapper<LongWritable, Text, Text, LongWritable> {

		/**
		 * The framework serialises the value at write time, so this one instance is reused for
		 * every emitted pair.
		 */
		private final static LongWritable one = new LongWritable(1L);

		@Override
		public void map(LongWritable key, Text value, Context hadoopContext)
				throws IOException, InterruptedException {

			ContextReader contextReader = new ContextReader();
			edu.cmu.ml.rtw.mapred.pt.ToCategory.Context context = new edu.cmu.ml.rtw.mapred.pt.ToCategory.Context();

			// Every context from the reader is tried against the same input line, so one line can
			// yield pairs for many contexts; the loop ends when the reader returns null.
			while ((context = contextReader.getNextContext()) != null) {

				ContextInTaggedSentence cits = new ContextInTaggedSentence(
						context, HelperMethods.RemoveDuplicateBlanks(value.toString().replace(",*//PNT tais/LCJ1 como/LCJ2", " tais/LCJ1 como/LCJ2").replace(",*//PNT tais/LADV1 como/LADV2", " tais/LADV1 como/LADV2").replace(",*//PNT tal/LCJ1 como/LCJ2", " tal/LCJ1 como/LCJ2").replace(",*//PNT tal/LADV1 como/LADV2", " tal/LADV1 como/LADV2").replace("LADV2 :*//PNT", "LADV2").replace("LCJ2 :*//PNT", "LCJ2").replace("/PNM .*//PNT", "/PNM").replace("!/PNT", "")));

				if (cits.isContextInSentence()) {
					List<ObjectToColectStringsToCategory> namedEntity = new ArrayList<ObjectToColectStringsToCategory>();
					namedEntity = cits.getNamedEntity();
					if (namedEntity.size() > 0) {
						for (int i = 0; i < namedEntity.size(); i++) {
							// Key example: entity "Lisboa", matched text "cidades como" and
							// orientation 3 give "Lisboa\tcidades como _"; with orientation 2 the
							// key would be "Lisboa\t_ cidades como".
							hadoopContext.write(
									new Text(namedEntity.get(i)
											.getNamedEntity()
											+ "\t"
											+ cits.showStringThatMatchesContext(
													namedEntity.get(i)
															.getContext(),
													namedEntity.get(i)
															.getEntityOrientation())),
									one);
						}
					}

					namedEntity = null;
				}
				cits = null;
			}
			context=null;
			contextReader.clear();
			contextReader = null;
			System.gc();
		}
	}

	public static class ContextCounter extends
			Reducer<Text, LongWritable, Text, LongWritable> {

		private LongWritable result = new LongWritable();

		@Override
		public void reduce(Text key, Iterable<LongWritable> values,
				Context hadoopContext) throws IOException, InterruptedException {
			// Counts add up in an int and are then stored into the reused LongWritable; as a
			// combiner this sums partial counts, which addition allows in any grouping.
			int sum = 0;
			for (LongWritable val : values) {
				sum = (int) (sum + val.get());
			}
			result.set(sum);

			hadoopContext.write(key, result);
		}
	}

	public static void buildAllPairs() throws IOException, InterruptedException,
			ClassNotFoundException {

		TwitterMiningConf tmConf = new TwitterMiningConf();
		Configuration conf = new Configuration();

		Job job = new Job(conf, "TwitterMining with Hadoop");
		job.setJarByClass(AllPairs_Category.class);
		job.setMapperClass(ContextMatcher.class);
		// The reducer doubles as combiner because its input and output types both equal the
		// mapper's output types.
		job.setCombinerClass(ContextCounter.class);
		job.setReducerClass(ContextCounter.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(LongWritable.class);

		// Sets 100 reduce tasks and 4096 MB per map and reduce task through the mapred property
		// names; the split cap below limits each mapper's input to 6545899 bytes.
		job.setNumReduceTasks(100);
		
		job.getConfiguration().set("mapred.job.map.memory.mb", "4096");
		job.getConfiguration().set("mapred.job.reduce.memory.mb", "4096");

		FileInputFormat.addInputPath(job, new Path(tmConf.getInputPath()));
	    FileOutputFormat.setOutputPath(job, new Path(tmConf.getOutputPath()));
	    FileInputFormat.setMaxInputSplitSize(job, 6545899L);

		// Exits with 0 on success and 1 on failure, so this method never returns normally to its
		// caller.
		System.exit(job.waitForCompletion(true) ? 0 : 1);
	}
}
