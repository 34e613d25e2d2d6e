/*
 * Runs a Hadoop job that builds a table of document IDs from WARC records. For each record that
 * has a TREC ID, the mapper emits the ID converted to a long as the key, and a value of three
 * tab-separated columns: the TREC ID string, the target URL and the crawl date. The mapper rejects
 * any field that contains a tab, so the value always splits into exactly three columns. The
 * reducer passes through the single value for each key and fails the job if two records produce
 * the same numeric ID. run takes exactly two arguments, the input path and the output path.
 */
package edu.cmu.ml.rtw.mapred.preprocess;

import edu.cmu.lemurproject.WarcFileInputFormat;
import edu.cmu.lemurproject.WarcRecord;
import edu.cmu.lemurproject.WritableWarcRecord;
import edu.cmu.ml.rtw.util.WARCUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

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
import org.apache.log4j.Logger;

public class ClueWebDocIDExtractor extends Configured implements Tool {
	
	static final Logger log = Logger.getLogger(ClueWebDocIDExtractor.class);
	
	public static class MapClass extends MapReduceBase implements
			Mapper<LongWritable, //input key
					WritableWarcRecord, // input value
					Text, // Output key
					Text> // output value
	{
		/**
		 * Created once per mapper instance and reused by every map call to convert TREC ID
		 * strings.
		 */
		protected final WARCUtil warcUtil = new WARCUtil();
		
		protected static final String tabStr = "\t";
		
		/**
		 * outKey and outVal are reused for every record instead of being allocated again; both are
		 * set fresh just before each collect.
		 */
		protected Text outKey = new Text();
		
		protected Text outVal = new Text();
		
		public void map(LongWritable key,
				WritableWarcRecord value,
				OutputCollector<Text,
						Text> output,
				Reporter reporter)
						throws IOException {
			WarcRecord r = value.getRecord();
			try {
				String trecIDString = r.getHeaderMetadataItem("WARC-TREC-ID");
				// Records with no WARC-TREC-ID header are skipped and produce no output.
				if (trecIDString == null)
					return;
				// The numeric form becomes the job key, so grouping and the duplicate check in
				// Reduce use this long rather than the raw string.
				long trecID = warcUtil.warcTRECIDToLong(trecIDString);
				String url = r.getHeaderMetadataItem("WARC-Target-URI");
				if (null == url) {
					log.warn("No WARC-Target-URI metadata for " + trecIDString + " (" + trecID + " according to our ID scheme)");
					// A missing URL becomes an empty column, so the value still has three
					// tab-separated fields.
					url = "";
				}
				// Tabs inside the URL are percent-encoded as %09, so a tab in a URL does not abort
				// the task.
				url = url.replaceAll(tabStr, "%09");
				
				String crawlDate = r.getHeaderMetadataItem("WARC-Date");
				if (null == crawlDate) {
					log.warn("No WARC-Date metadata for " + trecIDString + " (" + trecID + " according to our ID scheme)");
					crawlDate = "";
				}
				
				// A tab in the TREC ID or the crawl date would shift the columns of the value, so
				// the task aborts instead.
				if (trecIDString.contains(tabStr))
					throw new RuntimeException("Tab found in TREC id string \"" + trecIDString + "\"");
				if (url.contains(tabStr))
					throw new RuntimeException("Tab found in URL \"" + url + "\"");
				if (crawlDate.contains(tabStr))
					throw new RuntimeException("Tab found in crawl date \"" + crawlDate + "\"");
				
				// The key is the decimal string of the long, so Text ordering sorts it lexically:
				// "10" comes before "9".
				outKey.set(String.valueOf(trecID));
				outVal.set(trecIDString + "\t" + url + "\t" + crawlDate);
				output.collect(outKey, outVal);
			} catch (Exception e) {
				// Every failure, including the tab checks, is wrapped with the record and the path
				// of its WARC file.
				throw new RuntimeException("In document " + r + " from file " + r.getWarcFilePath(), e);
			}
		}
	}
	
	public static class Reduce extends MapReduceBase implements Reducer<Text,
			Text,
			Text,
			Text> {

		public void reduce(Text key,
				Iterator<Text> values,
				OutputCollector<Text, Text> output,
				Reporter reporter)
						throws IOException {
			try {
				// The first value is written before the duplicate check, so a duplicate key fails
				// the task after one value for it has already been collected.
				if (values.hasNext())
					output.collect(key, values.next());
				else
					throw new RuntimeException("No values for key");
				// A second value means two records converted to the same long ID.
				if (values.hasNext())
					throw new RuntimeException("Multiple documents with same ID");;
			} catch (Exception e) {
				throw new RuntimeException("For key " + key, e);
			}
		}
	}
	
	static int printUsage() {
		System.out.println("ClueWeBDocIDExtractor <input> <output>");
		ToolRunner.printGenericCommandUsage(System.out);
		// Returned by run as the process exit code when the arguments are wrong.
		return -1;
	}
	
	/**
	 * The main driver for this map/reduce program.
	 * Invoke this method to submit the map/reduce job.
	 * @throws IOException When there is communication problems with the
	 *                     job tracker.
	 */
	public int run(String[] args) throws Exception {
		JobConf conf = new JobConf(this.getConf(), ClueWebDocIDExtractor.class);
		conf.setInputFormat(WarcFileInputFormat.class);

		conf.setJobName("ClueWebDocIDExtractor");

		conf.setMapOutputKeyClass(Text.class);
		conf.setMapOutputValueClass(Text.class);
		conf.setOutputKeyClass(Text.class);
		conf.setOutputValueClass(Text.class);
		
		conf.setMapperClass(MapClass.class);
		
		conf.setReducerClass(Reduce.class);
		
		// Gives each child task JVM a 500 MB heap and a 10 MB thread stack.
		conf.set("mapred.child.java.opts","-Xmx500M -Xss10M");

		// ToolRunner has already removed the generic Hadoop options, so only the positional
		// arguments remain.
		List<String> other_args = new ArrayList<String>();
		for(int i=0; i < args.length; ++i) {
			other_args.add(args[i]);
		}

		// Make sure there are exactly 2 parameters left.
		if (other_args.size() != 2) {
			System.out.println("ERROR: Wrong number of parameters: " +
					other_args.size() + " instead of 2.");
			return printUsage();
		}
		FileInputFormat.setInputPaths(conf, other_args.get(0));
		FileOutputFormat.setOutputPath(conf, new Path(other_args.get(1)));

		// runJob blocks until the job finishes and throws if the job fails, so reaching return 0
		// means the job succeeded.
		JobClient.runJob(conf);
		return 0;
	}

	public static void main(String[] args) throws Exception {
		int res = ToolRunner.run(new Configuration(),
				new ClueWebDocIDExtractor(),
				args);
		System.exit(res);
	}
	
}
