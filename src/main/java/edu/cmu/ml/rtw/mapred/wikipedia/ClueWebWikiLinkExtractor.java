/*
 * Hadoop job that reads WARC records, extracts every Wikipedia link from each document's HTML, and
 * writes each link with the IDs of the documents containing it. The mapper goes from record to
 * document ID, content, HTML and links, emitting (link, docID) pairs. Failures are counted rather
 * than thrown. The reducer joins all IDs for a link through a TextFlexBuilder, which can spill to
 * a temp file under the job-local directory.
 */
package edu.cmu.ml.rtw.mapred.wikipedia;

import edu.cmu.lemurproject.WarcFileInputFormat;
import edu.cmu.lemurproject.WritableWarcRecord;
import edu.cmu.ml.rtw.mapred.sentences.HTMLUtil;
import edu.cmu.ml.rtw.mapred.util.TextFlexBuilder;
import edu.cmu.ml.rtw.util.WARCUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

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
import org.apache.log4j.Logger;

/**
 * main hands this to ToolRunner, which removes generic Hadoop options before run receives the
 * rest.
 */
public class ClueWebWikiLinkExtractor extends Configured implements Tool {

	private static final Logger log = Logger
			.getLogger(ClueWebWikiLinkExtractor.class);

	/**
	 * Every map call adds one TOTAL_DOCS_SEEN. LINKS_FOUND grows once per emitted link, even if an
	 * OutOfMemoryError then stops the document partway.
	 */
	public static enum DOC_COUNTER {
		TOTAL_DOCS_SEEN, NULL_DOCS, LINKS_FOUND, OUT_OF_MEMORY, FAILED_DOCS
	};

	public static class MapClass extends MapReduceBase implements
			Mapper<LongWritable, WritableWarcRecord, Text, Text> {

		protected WARCUtil warcUtil = new WARCUtil();
		protected HTMLUtil htmlUtil = new HTMLUtil();

		/**
		 * One Text is reused for every emitted key and is reset before each collect.
		 */
		private Text text = new Text();

		/**
		 * Every exception is caught and counted here, so a single bad document never fails the
		 * task.
		 */
		private void mapMeat(Text docID, WritableWarcRecord value,
				OutputCollector<Text, Text> output, Reporter reporter) {
			try {
				reporter.getCounter(DOC_COUNTER.TOTAL_DOCS_SEEN).increment(1);
				// parse the data and get the content
				String line = warcUtil.getContent(value);
				if (line == null) {
					reporter.getCounter(DOC_COUNTER.NULL_DOCS).increment(1);
					return;
				}
				// extract html
				String html = htmlUtil.extractHtmlFromWebReply(line,
						docID.toString());
				// HTML extraction returning empty text is counted the same as missing content.
				if ("".equals(html)) {
					reporter.getCounter(DOC_COUNTER.NULL_DOCS).increment(1);
					return;
				}
				// OutOfMemoryError is an Error, not an Exception, so it needs its own catch to be
				// counted instead of propagating.
				try {
					// extract links from the html
					Collection<String> links = LinkExtractor
							.extractWikipediaLinks(html);
					for (String link : links) {
						// increase the link found counter
						reporter.getCounter(DOC_COUNTER.LINKS_FOUND).increment(
								1);
						// output key=link, value=docID
						this.text.set(link);
						output.collect(this.text, docID);
					}
				} catch (OutOfMemoryError e) {
					// allocation failure
					reporter.getCounter(DOC_COUNTER.OUT_OF_MEMORY).increment(1);
				}
			} catch (Exception e) {
				// other failure
			    reporter.getCounter(DOC_COUNTER.FAILED_DOCS).increment(1);
			}
		}

		public void map(LongWritable key, WritableWarcRecord value,
				OutputCollector<Text, Text> output, Reporter reporter)
				throws IOException {
			// The input key, a file offset, is ignored; the document ID from the record becomes
			// the output value.
			String trecID = warcUtil.getDocID(value);
			mapMeat(new Text(trecID), value, output, reporter);
		}
	}

	/**
	 * Joins all document IDs of a link into one space-separated value.
	 **/
	public static class Reduce extends MapReduceBase implements
			Reducer<Text, Text, Text, Text> {
		
		private String tmpDir = null;
		
		@Override
		public void configure(JobConf job) 
		{
			// configure runs before any reduce call, so every builder gets this directory.
			tmpDir = job.getJobLocalDir();
		}
		
		public void reduce(Text key, Iterator<Text> values,
				OutputCollector<Text, Text> output, Reporter reporter) {
			try {
				String delimiter=" ";
				// A new builder is used per key. String appends buffer in a StringBuilder until 25
				// MB, stay in memory up to 50 MB, then move to a temp file.
				TextFlexBuilder tb = new TextFlexBuilder(tmpDir);
				while (values.hasNext())
					tb.append(values.next()+" ");

				output.collect(key, tb.toText());
				// clear closes and deletes any temp file the builder created.
				tb.clear();
			} catch (Exception e) {
				throw new RuntimeException("reduce for key \"" + key + "\"", e);
			}
		}
	}

	static int printUsage() {
		System.out.println("ClueWebWikiLinkExtractor <input> <output>");

		ToolRunner.printGenericCommandUsage(System.out);
		// This -1 becomes run's result and, through main, the process exit code.
		return -1;
	}

	public int run(String[] args) throws Exception {
		JobConf conf = new JobConf(getConf(), ClueWebWikiLinkExtractor.class);
		HTMLUtil.setup(conf);
		
		conf.setInputFormat(WarcFileInputFormat.class);
		conf.setJobName("ClueWebWikiLinkExtractor");

		conf.setMapOutputKeyClass(Text.class);
		conf.setMapOutputValueClass(Text.class);
		conf.setOutputKeyClass(Text.class);
		conf.setOutputValueClass(Text.class);

		conf.setMapperClass(MapClass.class);

		conf.setReducerClass(Reduce.class);

		// Child JVMs get a 1300 MB heap and 10 MB thread stacks; the next two lines set per-task
		// memory for map and reduce.
		conf.set("mapred.child.java.opts", "-Xmx1300M -Xss10M");
		
		conf.set("mapred.job.map.memory.mb", "4000");
		conf.set("mapred.job.reduce.memory.mb", "2040");

		List<String> other_args = new ArrayList<String>();

		for (int i = 0; i < args.length; ++i) {
			other_args.add(args[i]);
		}

		// Make sure there are exactly 2 parameters left.
		if (other_args.size() != 2) {
			System.out.println("ERROR: Wrong number of parameters: "
					+ other_args.size() + " instead of 2.");
			return printUsage();
		}

		FileInputFormat.setInputPaths(conf, other_args.get(0));
		FileOutputFormat.setOutputPath(conf, new Path(other_args.get(1)));

		// The three jars are read from the directory named by edu.cmu.ml.rtw.mapred.libDir, with a
		// fixed default, and added to each task's classpath.
		DistributedCache.addFileToClassPath(new Path(
				conf.get("edu.cmu.ml.rtw.mapred.libDir", "/tmp/user1/lib") + "/jsoup-1.6.0.jar"), conf);
		DistributedCache.addFileToClassPath(new Path(
				conf.get("edu.cmu.ml.rtw.mapred.libDir", "/tmp/user1/lib") + "/hadoop-core.jar"), conf);
		DistributedCache.addFileToClassPath(new Path(
				conf.get("edu.cmu.ml.rtw.mapred.libDir", "/tmp/user1/lib") + "/log4j-1.2.15.jar"), conf);
		JobClient.runJob(conf);
		return 0;
	}

	public static void main(String[] args) throws Exception {
		int res = ToolRunner.run(new Configuration(),
				new ClueWebWikiLinkExtractor(), args);
		System.exit(res);
	}
}
