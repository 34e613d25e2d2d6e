/*
 * Runs a map-only Hadoop job that finds noun-phrase matches in tagged sentence lines and emits
 * each match whose text appears in a loaded list. run registers two cache files and sets up the
 * job. On each task, configure loads the first file through ExtractorBase and the second into the
 * static npTrie. map then scans every token start position, looks each matched phrase up in
 * npTrie, and writes its numeric id together with the match span and the line.
 */
package edu.cmu.ml.rtw.micro.old;

import edu.cmu.ml.rtw.mapred.cbl.ExtractorBase;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.filecache.DistributedCache;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.KeyValueTextInputFormat;
import org.apache.hadoop.mapred.MapReduceBase;
import org.apache.hadoop.mapred.Mapper;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.speedblue.util.Trie;

public class NpicTrainingSetExtractor extends Configured implements Tool {
	public static class MapClass extends MapReduceBase implements Mapper<Text, Text, Text, Text> {
		/**
		 * Static, so every mapper instance in a task JVM shares one trie, which initializeNpTrie
		 * fills during configure.
		 */
		public static Trie npTrie = new Trie(100000);

		/**
		 * Expects lines made of an id, a tab, then a phrase. A duplicate phrase is skipped
		 * silently. Any other failure, such as a line without a tab or a non-numeric id, stops
		 * loading at that line and prints the error, and the entries added before it stay in the
		 * trie.
		 */
		public static void initializeNpTrie(String filename) {
			BufferedReader in = null;
			try {
				in = new BufferedReader(new FileReader(filename));
				String str;
				while ((str = in.readLine()) != null) {
					int sep = str.indexOf("\t");
					int ind = Integer.parseInt(str.substring(0, sep));
					try {
						npTrie.addEntry(str.substring(sep+1), ind);
					} catch (Exception e) {
						if (!e.getMessage().startsWith("The word is already")) {
							throw new Exception(e);
						}
					}
				}
			} catch (Exception e) {
				System.out.println(e.toString());
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						System.out.println(e.toString());
					}
				}
			}
		}

		@Override
		public void configure(JobConf job) {
			try{
				// The index order matches the order of the addCacheFile calls in run: the phrase
				// list comes first and the noun-phrase list second. An IOException is only
				// printed, so the tries keep whatever they held before.
				Path[] localFiles = DistributedCache.getLocalCacheFiles(job);
				ExtractorBase.initializePhraseTrie(localFiles[0].toString());
				initializeNpTrie(localFiles[1].toString());
			} catch (IOException ioe) {
				System.err.println(ioe.toString());			
			}
		}

		private Text np = new Text();
		private Text context = new Text();

		public void map(Text key, Text value, OutputCollector<Text, Text> output,
				Reporter reporter) throws IOException {
			List<ExtractorBase.MatchData> nps = new ArrayList<ExtractorBase.MatchData>();

			String line = key.toString();
			// Prefixes a root token and cuts each token that is followed by a space down to its
			// first two slash fields, so ROOT/RT/0/ROOT becomes ROOT/RT. The last token has no
			// trailing space and keeps all its fields.
			String[] tokens = ("ROOT/RT/0/ROOT "+line).replaceAll("/[^/\\s]+/[^/\\s]+ ", " ").split(" ");
			// Tries every start position, from last to first, with both pattern directions, and
			// the contains check keeps each match only once in nps.
			for(int startIndex = tokens.length-1; startIndex >= 0; startIndex--) {
				List<ExtractorBase.MatchData> mds = ExtractorBase.extractInstanceBeforePattern(startIndex, tokens);
				if (mds != null && mds.size() > 0) {
					for(ExtractorBase.MatchData md : mds) {
						if (!nps.contains(md)) nps.add(md);
					}
				}
				mds = ExtractorBase.extractInstanceAfterPattern(startIndex, tokens);
				if (mds != null && mds.size() > 0) {
					for(ExtractorBase.MatchData md : mds) {
						if (!nps.contains(md)) nps.add(md);
					}
				}
			}

			for(ExtractorBase.MatchData md : nps) {
				int ind = npTrie.getEntry(md.content);
				// Phrases whose lookup returns zero or less are not emitted.
				if (ind <= 0) continue;
				np.set(ind+"");
				// The value holds the begin and end indices followed by the original line, for
				// example 2,4:::line.
				context.set(md.beginInd+","+md.endInd+":::"+line);
				output(np, context, output);
			}
		}

		/**
		 * A null collector prints the pair to standard output instead, so map can run outside a
		 * job.
		 */
		private void output(Text np, Text context, OutputCollector<Text,Text> output) throws IOException {
			if (output == null) {
				System.out.println(np+"---"+context);
			} else {
				output.collect(np, context);
			}
		}
	}

	static int printUsage() {
		System.out.println("NpicTrainingSetExtractor <input> <output>");
		ToolRunner.printGenericCommandUsage(System.out);
		return -1;
	}

	public int run(String[] args) throws Exception {
		JobConf conf = new JobConf(getConf(), NpicTrainingSetExtractor.class);
		conf.setJobName("NpicTrainingSetExtractor");

		DistributedCache.addCacheFile(new Path("/user/alice/phrase_list.txt").toUri(), conf); // add cache file
		DistributedCache.addCacheFile(new Path("/user/bob/np_list.txt").toUri(), conf);

		conf.setMapOutputValueClass(Text.class); 
		conf.setMapOutputKeyClass(Text.class);
		conf.setOutputKeyClass(Text.class);
		conf.setOutputValueClass(IntWritable.class);

		conf.setMapperClass(MapClass.class);
		// With no reducers, map output is written directly as the job output.
		conf.setNumReduceTasks(0);

		conf.setInputFormat(KeyValueTextInputFormat.class);

		conf.set("mapred.child.java.opts","-Xmx1200M");

		List<String> other_args = new ArrayList<String>();
		for(int i=0; i < args.length; ++i) {
			other_args.add(args[i]);
		}

		// Exactly two arguments, an input path and an output path, are required; otherwise usage
		// is printed and -1 is returned.
		if (other_args.size() != 2) {
			System.out.println("ERROR: Wrong number of parameters: " + other_args.size() + " instead of 2.");
			return printUsage();
		}

		FileInputFormat.setInputPaths(conf, other_args.get(0));
		FileOutputFormat.setOutputPath(conf, new Path(other_args.get(1)));

		JobClient.runJob(conf);
		return 0;
	}

	public static void main(String[] args) throws Exception{
		// ToolRunner applies generic Hadoop options to the configuration before calling run, and
		// run's result becomes the exit code.
		int res = ToolRunner.run(new Configuration(), new NpicTrainingSetExtractor(), args);
		System.exit(res);
	}

}
