package edu.cmu.ml.rtw.mapred.grep;

import edu.cmu.ml.rtw.mapred.cbl.ExtractorBase;
import edu.cmu.ml.rtw.micro.core.Sentence;
import edu.cmu.ml.rtw.micro.core.Span;
import edu.cmu.ml.rtw.micro.hadoop.VisibleMap;
import edu.cmu.ml.rtw.micro.patternbased.train.Factzor;
import edu.cmu.ml.rtw.micro.patternbased.train.RelationFactzor;
import edu.cmu.ml.rtw.micro.util.PropertiesLoader;
import edu.cmu.ml.rtw.micro.util.TypedLexicon;
import edu.cmu.ml.rtw.util.Pair;
import edu.cmu.ml.rtw.util.Properties;
import edu.cmu.ml.rtw.util.files.FileUtility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.filecache.DistributedCache;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.apache.log4j.Logger;

/** Extracts sentence contexts around noun phrase pairs that match known category instances
 * for relations, emitting them as negative candidate mentions. */

public class ArgTypePairGrep extends Configured implements Tool {
	private static final Logger log = Logger.getLogger(ArgTypePairGrep.class);

	protected static final String tabStr = "\t";
	protected static final String barStr = "|";
	protected static final String instSepStr = " || ";
	protected static final String tabSepRegexPatt = "\\t";
	protected static final String barSepRegexPatt = "\\|";

	public static class MapClass extends VisibleMap<LongWritable, Text, Text, Text> {

		/* instance fields */
		Text outKey = new Text("");
		Text outVal = new Text("");
		
		/**
		 * Keyed by (arg1 type, arg2 type). Every relation with that pair is kept, in the order of
		 * arg-types.txt.
		 */
		Map<Pair<String, String>, List<String>> relsByArgTypes = new HashMap<Pair<String, String>, List<String>>();
		TypedLexicon relInstLexicon;
		TypedLexicon catInstLexicon;
		TypedLexicon pattLexicon;
		Properties p;

		/** Loads the relation argument types and the instance and pattern lexicons */
		@Override
		public void setup1(Context context) throws IOException, InterruptedException {
			// Used when context is null, as in the test-map run.
			String workingDir = "nell-current";
			if (context != null) {
				Configuration conf = context.getConfiguration();
				if (conf.get("mapred.job.tracker").equals("local")) {
					// Local mode unzips the archive named by microNell.workingDirZip and works in
					// the directory named after it, without the suffix.
					workingDir = conf.get("microNell.workingDirZip").replaceAll(".zip$",
							"");
					FileUtility.unZip(workingDir + ".zip");
				} else {
					// Use the archive shipped through the distributed cache
					Path[] localFiles = DistributedCache.getLocalCacheArchives(conf);
					// Takes the first cached archive; run ships exactly one, workingDir + ".jar".
					workingDir = localFiles[0].toString();
				}
			}

			List<String> labels = FileUtility.readFileIntoList(workingDir
					+ "/rel-labels.txt");
			for (String line : FileUtility.readFileIntoList(workingDir
					+ "/arg-types.txt")) {
				// Expects relation, arg1 type, arg2 type; only relations listed in rel-labels.txt
				// are kept.
				String[] parts = line.split("\\t");
				if (!labels.contains(parts[0])) {
					continue;
				}
				relsByArgTypes.computeIfAbsent(
						Pair.create(parts[1], parts[2]), k -> new ArrayList<String>()).add(parts[0]);
			}
			Properties p = PropertiesLoader.loadProps(workingDir + "/conf.properties");
			RelationFactzor.init(p);	
			
			log.debug("loaded " + relsByArgTypes.size() + " relation arg types");

			catInstLexicon = TypedLexicon.loadFromFile(workingDir
					+ "/cat-instances.txt");
			// Lines of relation, arg1, arg2 and score, as RelationFactzor reads them.
			relInstLexicon = TypedLexicon.loadFromFile(workingDir
					+ "/rel-instances.txt", RelationFactzor.taf);
			pattLexicon = TypedLexicon.loadFromFile(workingDir
					+ "/rel-contexts.filtered.txt");

			// Collecting first makes the logged figure closer to what the loaded lexicons retain;
			// used MB = total MB - free MB.
			System.gc();
			long totalMemory = Runtime.getRuntime().totalMemory() / 1048576;
			long usedMemory = (totalMemory
					- (Runtime.getRuntime().freeMemory() / 1048576));
			log.debug("Using:" + usedMemory + "MB");
		}

		/**
		 * For each pair of noun phrases in the sentence whose category types match a
		 * relation's argument types, emits a negative candidate mention of that relation.
		 */
		public void map(LongWritable key, Text value, Context context)
				throws IOException, InterruptedException {
			String line = value.toString();
			// This chops off anything past the first tab, basically this
			// extracts the Sentence portion of corpus serialized to text.
			// Then, it reads in the sentence to check that it parses.
			int sepInd = line.indexOf(tabStr);
			if (sepInd == -1)
				sepInd = line.length();
			String sentStr = new String(line.substring(0, sepInd));
			try {
				// Parsed only to validate; the result is discarded. Unparsable lines bump
				// BAD_SENTS and emit nothing.
				Sentence.fromString(sentStr);
			} catch (Exception e) {
				System.err.println("Error reading in sentence: " + sentStr + "\n"
						+ e.getMessage());
				context.getCounter(Factzor.Counts.BAD_SENTS).increment(1);
				return;
			}

			// Check each pair of nounphrases to see if they already appear in KB or we know
			// the types involved.. .
			List<ExtractorBase.MatchData> npMatches = new ArrayList<ExtractorBase.MatchData>();
			npMatches.addAll(Factzor.getNps(sentStr));

			// Visits each unordered pair once: 4 noun phrases give 6 pairs.
			for (int i = 0; i < npMatches.size(); i++) {
				ExtractorBase.MatchData m1 = npMatches.get(i);
				for (int j = i + 1; j < npMatches.size(); j++) {
					ExtractorBase.MatchData m2 = npMatches.get(j);
					// firstMatch always precedes secondMatch
					ExtractorBase.MatchData firstMatch = m1;
					ExtractorBase.MatchData secondMatch = m2;
					// Orders the pair by start offset; on equal starts m1 stays first.
					if (m1.beginInd > m2.beginInd) {
						firstMatch = m2;
						secondMatch = m1;
					}
					log.debug("checking " + firstMatch + " and " + secondMatch);
					fullArgCheck: {
						// It's possible more than one relation is associated with the arg types, so we
						// take all of them.. .

						// check whether we have a labeled instance of this rel.. .
						String a1a2relInst = firstMatch.content + instSepStr
								+ secondMatch.content;
						Set<TypedLexicon.TypeAssociation> res = relInstLexicon.get(a1a2relInst);
						// Pairs already labeled as a relation instance, in either order, are
						// excluded, so only unlabeled pairs become negatives.
						if (res != null) {
							// Don't extract sentence contexts for labeled examples
							log.debug("known rel instance: " + a1a2relInst);
							break fullArgCheck;
						}
						String a2a1relInst = secondMatch.content + instSepStr
								+ firstMatch.content;
						res = relInstLexicon.get(a2a1relInst);
						if (res != null) {
							log.debug("known rel instance: " + a2a1relInst);
							break fullArgCheck;
						}
						// check if both of the NPs are known categories
						Set<TypedLexicon.TypeAssociation> res1 = catInstLexicon.get(firstMatch.content);
						// Both noun phrases must be known category instances, or the pair is
						// skipped.
						if (res1 == null) {
							log.debug("not a known cat instance: "
									+ firstMatch.content);
							break fullArgCheck;
						}
						Set<TypedLexicon.TypeAssociation> res2 = catInstLexicon.get(secondMatch.content);
						if (res2 == null) {
							log.debug("not a known cat instance: "
									+ secondMatch.content);
							break fullArgCheck;
						}

						String relInst = "";
						Span s1 = new Span(firstMatch.beginInd, firstMatch.endInd,
								firstMatch.content);
						Span s2 = new Span(secondMatch.beginInd, secondMatch.endInd,
								secondMatch.content);

						// Every type combination is tried in both argument orders. With 2 types
						// and 3 types, 6 combinations give up to 12 output lines for one pair.
						for (TypedLexicon.TypeAssociation ta1 : res1) {
							String cat1 = ta1.type;
							for (TypedLexicon.TypeAssociation ta2 : res2) {
								String cat2 = ta2.type;
								for (String rel : relsByArgTypes.getOrDefault(Pair.create(cat1, cat2), List.of())) {
									relInst = s1 + instSepStr + s2;
									// All data goes in the key: relation with "-neg", the span
									// pair, five -1 fields, then the sentence. The value stays
									// empty.
									outKey.set(String.format("%s-neg\t%s\t-1\t-1\t-1\t-1\t-1\t%s",
											rel, relInst, sentStr));
									output(outKey, outVal, context);
								}

								for (String rel : relsByArgTypes.getOrDefault(Pair.create(cat2, cat1), List.of())) {
									relInst = s2 + instSepStr + s1;
									outKey.set(String.format("%s-neg\t%s\t-1\t-1\t-1\t-1\t-1\t%s",
											rel, relInst, sentStr));
									output(outKey, outVal, context);
								}
							}
						}
					}

				}

			}
		}
	}

	static int printUsage() {
		System.out.println("ArgTypePairGrep <propertiesFile>");
		ToolRunner.printGenericCommandUsage(System.out);
		return -1;
	}

	public int run(String[] args) throws Exception {
		if (args.length != 1) {
			return printUsage();
		}

		String propsFile = args[0];
		Properties props = PropertiesLoader.loadProps(propsFile);

		String workingDir = props.get("training.hdfsNellDir");
		String input = props.get("training.hdfsCorpusDir");

		Job job = new Job(getConf());

		job.setJobName("ArgTypePairGrep");
		job.setMapOutputValueClass(Text.class);
		job.setMapOutputKeyClass(Text.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);

		job.setJarByClass(ArgTypePairGrep.class);
		job.setMapperClass(MapClass.class);
		// Map-only job: mapper output is written directly as the job output.
		job.setNumReduceTasks(0);

		job.setInputFormatClass(TextInputFormat.class);

		FileInputFormat.setInputPaths(job, input);
		FileOutputFormat.setOutputPath(job, new Path(workingDir
				+ "/arg-type-pair-mentions"));
		
		Configuration conf = job.getConfiguration();
		if (conf.get("mapred.job.tracker").equals("local")) {
			// setup1 unzips microNell.workingDirZip, by default the working directory zipped
			// beside it, instead of the cache archive.
			conf.set("microNell.workingDirZip", conf.get("microNell.workingDirZip", workingDir + ".zip"));
		} else {
			// This archive is what setup1 finds as the first local cache archive.
			DistributedCache.addCacheArchive(
					new Path(workingDir + ".jar").toUri(), job.getConfiguration());
			DistributedCache.addFileToClassPath(
					new Path(workingDir + "/../../lib/trove-2.0.4.jar"), 
					job.getConfiguration());
		}

		if (job.waitForCompletion(true))
			return 0;
		else
			return 1;
	}

	public static void main(String[] args) throws Exception {

		if (args.length > 0 && args[0].equals("test-map")) {
			VisibleMap<LongWritable, Text, Text, Text> m = null;
			m = new MapClass();
			VisibleMap.main(args, m);
			return;
		}

		int res = ToolRunner
				.run(new Configuration(), new ArgTypePairGrep(), args);
		System.exit(res);
	}
}
