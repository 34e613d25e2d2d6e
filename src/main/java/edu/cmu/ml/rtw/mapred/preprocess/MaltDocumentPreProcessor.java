/*
 * Runs a map-only Hadoop job that parses text-line documents with a malt dependency parser. run
 * uploads the properties file to HDFS and registers the cache files in a fixed order: properties,
 * model, parser jar. Each mapper's setup1 reads those files by index, checks the input and output
 * preprocessing levels, copies the model into its working directory and starts the parser. map
 * then parses each line as a Document. When setup1 gets a null context (test mode), it reads
 * conf.properties and engmalt.mco from the working directory instead.
 */
package edu.cmu.ml.rtw.mapred.preprocess;

import edu.cmu.ml.rtw.mapred.depparse.DependencyParserBase;
import edu.cmu.ml.rtw.micro.core.Document;
import edu.cmu.ml.rtw.micro.hadoop.VisibleMap;
import edu.cmu.ml.rtw.micro.util.PropertiesLoader;
import edu.cmu.ml.rtw.util.Properties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.filecache.DistributedCache;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * Reads Micro Docs from text input and is meant to parse them using malt; the
 * mapping step itself is not yet implemented.
 */
public class MaltDocumentPreProcessor extends Configured implements Tool {
	protected static final String tabStr = "\t";

	/**
	 * Map class
	 */
	static class MapClass extends VisibleMap<LongWritable, Text, Text, Text> {
		Text outKey = new Text("");
		Text outVal = new Text("");

		/**
		 * Set in setup1 from preprocessor.* properties; inputLevel and sentSep are what map uses
		 * to parse each line.
		 */
		boolean includesID;
		String sentSep;
		Document.PreProcessingLevel outputLevel;
		Document.PreProcessingLevel inputLevel;
		private Path[] localFiles;

		DependencyParserBase parser;
    /**
     * Stay at 0 and 0.0 unless the job configuration supplies sentIndex or samplePerc.
     */
    int sentIndex = 0;
    double samplePerc;

		@Override
		public void setup1(org.apache.hadoop.mapreduce.Mapper.Context context) 
				throws IOException, InterruptedException {
		
			// read the properties file in order to configure document preprocessing
			String propsFile = "";
			// VisibleMap's test path calls setup1 with no context, so there is no distributed
			// cache to read.
			if (context == null) { // flag for test mode
				propsFile = "conf.properties";
			} else {
				Path[] localFiles = DistributedCache.getLocalCacheFiles(context.getConfiguration());
				// Index 0 is the properties file because run registers it first.
				propsFile = localFiles[0].toString();
			}

			Properties p = PropertiesLoader.loadProps(propsFile);
			includesID = Boolean.parseBoolean(p.get("preprocessor.includesID"));
			sentSep = p.get("preprocessor.sentSep");
			outputLevel = Document.PreProcessingLevel.valueOf(p.get("preprocessor.outputPreprocessingLevel"));
			inputLevel = Document.PreProcessingLevel.valueOf(p.get("preprocessor.inputPreprocessingLevel"));

			// Levels are compared by enum order, so equal input and output levels are rejected as
			// well.
			if (outputLevel.compareTo(inputLevel) <= 0) {
				throw new RuntimeException("outputLevel must be higher than inputLevel");
			}

			// Stage names are dropped when the input level already covers them or the output level
			// stops before them; the later checks reject input above PARSED and output at or below
			// SEGMENTED.
			List<String> levels = new ArrayList<String>(Arrays.asList("tokenize", "ssplit", "pos", "ner", "parse", "dcoref"));
			if (inputLevel.compareTo(Document.PreProcessingLevel.SEGMENTED) >= 0) {
				levels.remove("tokenize");
				levels.remove("ssplit");
			}
			if (inputLevel.compareTo(Document.PreProcessingLevel.POS_TAGGED) >= 0) {
				levels.remove("pos");
			}
			if (inputLevel.compareTo(Document.PreProcessingLevel.PARSED) == 0) {
				levels.remove("ner");
				levels.remove("parse");
			}
			if (inputLevel.compareTo(Document.PreProcessingLevel.PARSED) > 0) {
				throw new RuntimeException("inputLevel must be less than or equal to PARSED");
			}

			if (outputLevel.compareTo(Document.PreProcessingLevel.POS_TAGGED) < 0) {
				levels.remove("pos");
			}
			if (outputLevel.compareTo(Document.PreProcessingLevel.PARSED) < 0) {
				levels.remove("ner");
				levels.remove("parse");
			}
			if (outputLevel.compareTo(Document.PreProcessingLevel.COREF) < 0) {
				levels.remove("dcoref");
			}
			if (outputLevel.compareTo(Document.PreProcessingLevel.SEGMENTED) <= 0) {
				throw new RuntimeException("outputLevel must be greather than or equal to SEGMENTED");
			}

			StringBuilder sb = new StringBuilder();
			for (String l : levels) {
				if (sb.length() > 0)
					sb.append(", ");
				sb.append(l);
			}
			
			// In test mode there is no task cache: the parser runs on the working directory's
			// engmalt.mco and lib/malt-new.jar.
			if (context == null) {
				parser = new DependencyParserBase(p.getProperty("preprocessor.javaCmd", "/usr/lib/jvm/java-6-sun/jre/bin/java"), "engmalt.mco", "lib/malt-new.jar");
				parser.kickOff();
				return;
			}

			// try to start malt parser process
			try {
				
				// Index 0 of the local cache files is the properties file, index 1 the model file
				// and index 2 the parser jar, in the order run adds them.
				localFiles = DistributedCache.getLocalCacheFiles(context.getConfiguration());
				
				// Falls back to a fixed JVM path when preprocessor.javaCmd is unset.
				String javaCmd = p.getProperty("preprocessor.javaCmd", "/usr/lib/jvm/java-6-sun/jre/bin/java");
				
				// the mco file need to be copied to a local folder other than hdfs
				String mcoPath = localFiles[1].toString();
				// If the path has no '/', lastIndexOf gives -1, and substring(0) keeps the whole
				// string as the file name.
				int ind1 = mcoPath.lastIndexOf('/');
				String mcoFileName = mcoPath.substring(ind1 + 1);
				String workingDir = System.getProperty("user.dir");
				// The parser is handed only the bare file name, so the model must sit in the
				// working directory before the parser is constructed and started.
				copy(new File(mcoPath), new File(workingDir + "/" + mcoFileName)); // copy the cached file to the working dir
				
				String jarPath = localFiles[2].toString();

				parser = new DependencyParserBase(javaCmd, mcoFileName, jarPath);

        // optional sampling settings from the job configuration
        String sentIndexStr = context.getConfiguration().get("sentIndex");
        // Both settings are optional; a present but malformed value throws NumberFormatException
        // from setup1.
        if (sentIndexStr != null) {
          sentIndex = Integer.parseInt(sentIndexStr);
        }
        String samplePercStr = context.getConfiguration().get("samplePerc");
        if (samplePercStr != null) {
          samplePerc = Double.parseDouble(samplePercStr);
        }

			} catch (IOException ioe) {
				// The error is printed to stderr before being rethrown, so the task still fails.
				System.err.println(ioe.toString());
				throw ioe;
			}
			// Started only after every field is set; the test-mode branch starts its own parser
			// and returns early.
			parser.kickOff();
		}
		
		/**
		 * Copies in 1024-byte chunks until read returns -1 at end of stream.
		 */
		void copy(File src, File dst) throws IOException {
			InputStream in = new FileInputStream(src);
			OutputStream out = new FileOutputStream(dst);
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0){
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
		}
			
		@Override
		public void map(LongWritable key, Text value, Mapper.Context context) 
				throws IOException, InterruptedException {
			
			String vStr = value.toString();
			
			try {
				// Parsed at the configured input level; any exception is printed and the line is
				// dropped, with nothing written for it.
				Document.fromString(vStr, inputLevel, sentSep, true);
			} catch (Exception e) {
		    e.printStackTrace();
		    return;
			}
      throw new RuntimeException("MaltDocumentPreprocessor not yet implemented!");
		}

	}
	
	/**
	 * print usage
	 * @return -1
	 */
	static int printUsage() {
		System.out.println("DocumentPreProcessor <input> <output> <propertiesFile>");
		ToolRunner.printGenericCommandUsage(System.out);
		return -1;
	}
	
	/**
	 * run function
	 */
	public int run(String[] args) throws Exception {

		// Expects exactly input path, output path and local properties file; any other count
		// prints usage and returns -1.
		if (args.length != 3) {
			return printUsage();
		}
		String input = args[0];
		String output = args[1];
		String propsFile = args[2];
		
		Properties p = new Properties();
		FileInputStream propsIn = new FileInputStream(propsFile);
		try {
			p.load(propsIn);
		} finally {
			propsIn.close();
		}
		String hdfsLibDir = p.get("preprocessor.hdfsLibDir");
		
		Job job = new Job(getConf());
		FileSystem dfs = FileSystem.get(job.getConfiguration());
		
		job.setJobName("DocumentPreProcessor");
		
		job.setMapperClass(MapClass.class);
		
		job.setNumReduceTasks(0);

		job.setMapOutputValueClass(Text.class);
		job.setMapOutputKeyClass(Text.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);

		job.setJarByClass(MaltDocumentPreProcessor.class);
		
		job.setInputFormatClass(TextInputFormat.class);

		FileInputFormat.setInputPaths(job, input);
		FileOutputFormat.setOutputPath(job, new Path(output));

		// Raises per-map memory and heap so the mapper JVM and the parser it starts have room.
		job.getConfiguration().set("mapred.job.map.memory.mb", "2000");
		job.getConfiguration().set("mapred.child.java.opts", "-Xmx1300M");

		// The local path is appended as given, so "conf/a.properties" is uploaded to hdfsLibDir +
		// "/conf/a.properties".
		String hdfsPropsFile = hdfsLibDir + "/" + propsFile;

		// Keeps the local source and overwrites any existing HDFS copy.
		dfs.copyFromLocalFile(false, true, new Path(propsFile), new Path(hdfsPropsFile));
		
		// These three calls must stay in this order; setup1 reads them back as local cache indices
		// 0, 1 and 2.
		DistributedCache.addCacheFile(new Path(hdfsPropsFile).toUri(), job.getConfiguration());
		DistributedCache.addCacheFile(new Path(hdfsLibDir + "/engmalt.mco").toUri(), job.getConfiguration());
		DistributedCache.addCacheFile(new Path(hdfsLibDir + "/malt-new.jar").toUri(), job.getConfiguration());
		DistributedCache.addFileToClassPath(new Path(hdfsLibDir + "/mallet.jar"), job.getConfiguration());
		DistributedCache.addFileToClassPath(new Path(hdfsLibDir + "/trove-2.0.4.jar"), job.getConfiguration());
		
		// Blocks until the job ends, printing progress; 0 means success and 1 means failure.
		if (job.waitForCompletion(true))
			return 0;
		else
			return 1;
	}

	
	/**
	 * Main function. Calls run() after parsing command line
	 * @param args Arguments from the command line
	 */
	public static void main(String[] args) throws Exception {
		
		// Hands a fresh mapper to VisibleMap.main for local testing, bypassing ToolRunner.
		if (args.length > 0 && args[0].equals("test-map")) { // test case for map class
			MapClass m = new MapClass();
			VisibleMap.main(args, m);
			return;
		}
		
		// ToolRunner parses the generic Hadoop options into the configuration before calling run.
		int res = ToolRunner.run(new Configuration(), new MaltDocumentPreProcessor(), args);
		System.exit(res);
	}


}
