package edu.cmu.ml.rtw.mapred.preprocess;

import edu.cmu.ml.rtw.micro.accumulo.AccumuloJob;
import edu.cmu.ml.rtw.micro.accumulo.ConnectionInfo;
import edu.cmu.ml.rtw.micro.core.Document;
import edu.cmu.ml.rtw.micro.util.PropertiesLoader;
import edu.cmu.ml.rtw.nlp.StanfordRunner;
import edu.cmu.ml.rtw.util.Properties;
import edu.cmu.ml.rtw.util.files.FileUtility;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.accumulo.core.data.Key;
import org.apache.accumulo.core.data.Mutation;
import org.apache.accumulo.core.data.Value;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.filecache.DistributedCache;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.ToolRunner;
import org.apache.log4j.Logger;

/**
 * Reads Micro Docs from either Accumulo or text input, parses them using the Stanford
 * CoreNLP utility, and writes the parsed Micro Docs to Accumulo or text depending on
 * the values in the Properties used. This class is mostly a glue layer between the
 * Hadoop / Accumulo types and the StanfordRunner class which performs the NLP operations.
 * 
 * Accumulo input ("input" property) format is:
 *   Accumulo__<table>__<user>__<passwd>__<instance>__<zookeepers>__<splitSize>
 *  The processed documents are written back to the same table.
 * 
 * Otherwise "input" is a text input path and "output" is the output directory.
 */
public class StanfordDocumentPreProcessor extends AccumuloJob {

	private static final Logger log =
	    Logger.getLogger(StanfordDocumentPreProcessor.class);

	/**
	 * Map methods
	 * Map class passes off processing to StanfordRunner
	 */
	public static class MapMethods {
	  /**
	   * Static state, shared by every mapper in the JVM. init replaces both fields, and processDoc
	   * needs init or setup to have run first.
	   */
	  protected static StanfordRunner.Config c;

	  protected static StanfordRunner stanfordRunner;

	  public static void init(Properties p) {
	    c = new StanfordRunner.Config();
	    
	    // preprocessor.<whatever>
	    c.includesID = Boolean.parseBoolean(p.get("preprocessor.includesID"));
	    c.sentSep = p.get("preprocessor.sentSep");
	    c.outputLevel = Document.PreProcessingLevel.valueOf(p.get("preprocessor.outputPreprocessingLevel"));
	    c.inputLevel = Document.PreProcessingLevel.valueOf(p.get("preprocessor.inputPreprocessingLevel"));
  
	    // Unlike the four keys above, these optional keys fall back to false or 0.
	    c.enableNoParseFallback = p.getPropertyBooleanValue("preprocessor.enableNoParseFallback", false);
	    c.docsInXML = p.getPropertyBooleanValue("preprocessor.docsInXML", false);
	    c.addXMLPeriods = p.getPropertyBooleanValue("preprocessor.addXMLPeriods", false);

	    c.maxTokens = p.getPropertyIntegerValue("preprocessor.maxTokens", 0);
	    c.maxSentenceLen = p.getPropertyIntegerValue("preprocessor.maxSentenceLen", 0);
	    c.filterChinese = p.getPropertyBooleanValue("preprocessor.filterChinese", false);
	    c.kbp2013Filters = p.getPropertyBooleanValue("preprocessor.kbp2013Filters", false);
	    c.verbose = p.getPropertyBooleanValue("preprocessor.verbose", false);
	    c.prettyPrint = p.getPropertyBooleanValue("preprocessor.prettyPrint", false);
	    
	    // The full property set is passed on, not only the preprocessor keys.
	    c.stanfordProperties = p;
	    
	    stanfordRunner = new StanfordRunner(c);
	  }
	  
	  /**
	   * Setup can be called with conf==null for testing
	   * 
	   */
	  public static StanfordRunner.Config setup(Configuration conf) throws IOException {
      String propsFile = "";

      // read the properties file in order to configure document preprocessing
      if (conf == null) {
        // flag for test mode
        propsFile = "conf.properties";
      } else {
        Path[] localFiles = DistributedCache.getLocalCacheFiles(conf);
        // search for only the conf.properties file (this is the one we need)
        for (Path f : localFiles) {
          if (f.toString().endsWith("conf.properties")) {
            propsFile = f.toString();
          }
        }
        if (propsFile.length() == 0) {
          throw new RuntimeException("failed to find conf.properties in localFiles");
        }
      }
      // Echoes the chosen path and the file's contents to stderr, so the task logs show the config
      // actually used.
      System.err.println("propsFile: " + propsFile);
      System.err.println(FileUtility.readFileIntoList(propsFile));
      
      Properties p = PropertiesLoader.loadProps(propsFile);
      MapMethods.init(p);
      return c;
	  }
	  
	  public static String processDoc(String docStr) {
	    return stanfordRunner.processDoc(docStr);
	  }
	}

	/**
	 * Accumulo Map class
	 * Reads documents from Accumulo and writes the processed result back as a mutation.
	 */
	public static class AccumuloMapClass extends AccumuloJob.AccumuloMap<Text, Mutation> {
		StanfordRunner.Config c;
		int cnt = 0;

		@Override
		public void setup1(org.apache.hadoop.mapreduce.Mapper.Context context) throws IOException, InterruptedException {
		  // With a null context nothing is initialised here; the test path in main calls
		  // MapMethods.setup(null) itself.
		  if(context!=null) {
		    c = MapMethods.setup(context.getConfiguration());
		  }
		}

		@Override
		public void processRecord(Key key, String value, Mapper.Context context) 
				throws IOException, InterruptedException {
			String rowID = key.getRow().toString();

			// Prints a progress count to stderr every 100 records.
			if (++cnt % 100 == 0) {
				System.err.println(cnt);
			}
			
			// call the process method, which does the real work of processing
			String res = MapMethods.processDoc(rowID + "\t" + value);
			if (res == null) {
				return;
			}

			// The result is stored under data:preprocessed in the same row the document was read
			// from.
			Text row = new Text(rowID);
			Text colFam = new Text("data");
			Text colQual = new Text("preprocessed");
			// The bytes use the JVM's default charset.
			Value v = new Value(res.getBytes());
			Mutation m = new Mutation(row);
			m.put(colFam, colQual, v);
			
			if (context == null) {
				// test mode
				System.out.println(res);
			} else {
				output(null, m, context);
			}
			
		}
	}
	
	/**
	 * Map class for reading Micro Documents from text files and output
	 * to HDFS. 
	 */
	public static class TextMapClass extends Mapper<LongWritable, Text, Text, NullWritable> {
	  StanfordRunner.Config c;
		int cnt = 0;

		Text outKey = new Text("");
		protected FSDataOutputStream skipLog = null;

		@Override
		public void setup(org.apache.hadoop.mapreduce.Mapper.Context context) throws IOException, InterruptedException {
      if(context!=null) {
        c = MapMethods.setup(context.getConfiguration());
      }

			// One skip log per task, placed in the work output path so it is committed with the
			// task's output.
			String skipLogFilename = "skips-" + context.getTaskAttemptID().getTaskID();
			Path skipLogPath = new Path(FileOutputFormat.getWorkOutputPath(context), skipLogFilename);
			FileSystem skipLogFS = FileSystem.get(context.getConfiguration());
		  skipLog = skipLogFS.create(skipLogPath);
		}

		@Override
		public void cleanup(org.apache.hadoop.mapreduce.Mapper.Context context) throws IOException, InterruptedException {
			if (skipLog != null) {
				skipLog.close();
				skipLog = null;
			}
		}

		/**
		 * Processes one document per line; documents that yield no result are
		 * written to the skip log.
		 */
		@Override
		public void map(LongWritable key, Text value, Mapper.Context context) 
				throws IOException, InterruptedException {
			String valStr = value.toString();

			if (++cnt % 100 == 0) {
				System.err.println(cnt);
			}

      // A null result means the document was skipped; its original line is appended to the skip
      // log instead.
      String res = MapMethods.processDoc(valStr);
			if (res != null) {
        outKey.set(res);
        // With a null value, TextOutputFormat writes just the key, so each output line is one
        // processed document.
        context.write(outKey, null);
			} else if (skipLog != null) {
        // Text's backing array can be longer than its content, so only getLength() bytes are
        // written.
        skipLog.write(value.getBytes(), 0, value.getLength());
        skipLog.write('\n');
      }
		}
	}
	
	/**
	 * print usage
	 * @return -1
	 */
	static int printUsage() {
		System.out.println("StanfordDocumentPreProcessor <propertiesFile>");
		ToolRunner.printGenericCommandUsage(System.out);
		return -1;
	}
	
	/**
	 * Switch input, output formats, mappers, etc from the property file
	 * @param args  properties file
	 * @return
	 */
	@Override
	public int run(String[] args) throws Exception {

		// Exactly one argument, the properties file, is required.
		if (args.length != 1) {
			return printUsage();
		}
		String propsFile = args[0];
		
		// open the properties file
		Properties p = new Properties();
		FileInputStream propsIn = new FileInputStream(propsFile);
		try {
			p.load(propsIn);
		} finally {
			propsIn.close();
		}

		// here are the main settings from the property file
		String input = p.get("input");
		String output = p.get("output");
		String hdfsLibDir = p.get("preprocessor.hdfsLibDir");
		
		Job job = new Job(getConf());
		FileSystem dfs = FileSystem.get(job.getConfiguration());
		
		job.setJobName("StanfordDocumentPreProcessor");
		
		job.setNumReduceTasks(0);
		job.setOutputKeyClass(Text.class);
		job.setJarByClass(StanfordDocumentPreProcessor.class);
		
		// Any input starting with "Accumulo" selects Accumulo mode. The "__"-separated form needs
		// at least seven fields, so no field may contain "__", and the last field must be an
		// integer.
		if (input.startsWith("Accumulo")) {
			// if we're reading from Accumulo ...
			job.setMapperClass(AccumuloMapClass.class);
			job.setOutputValueClass(Mutation.class);

			// set up input
			String[] parts = input.split("__");
			String table = parts[1];
			String user = parts[2];
			String passwd = parts[3];
			String inst = parts[4];
			String zookeepers = parts[5];
			int splitSize = Integer.parseInt(parts[6]);

			ConnectionInfo ci = new ConnectionInfo(table, user, passwd, inst, zookeepers);
			initInputFormat(job, ci, "data", "content");
			String ns = p.get("numSplits");
			// -1 is passed on when numSplits is absent.
			int numSplits = ns != null ? Integer.parseInt(ns) : -1;
			initInputSplit(job, ci, splitSize, numSplits, "content", "preprocessed");
			addAccumuloJarsToClassPath(job, hdfsLibDir);
			
			// set up output
			initOutputFormat(job, ci);
		} else {
			// otherwise the input is read as text files
			job.setOutputValueClass(NullWritable.class);

			job.setMapperClass(TextMapClass.class);
			job.setInputFormatClass(TextInputFormat.class);

			FileInputFormat.setInputPaths(job, input);
			Path outputDir = new Path(output);
      // Removes any existing output directory recursively, since FileOutputFormat refuses to run
      // into an existing one.
      dfs.delete(outputDir, true);
			FileOutputFormat.setOutputPath(job, outputDir);
		}
		
		// set up dependencies
		job.getConfiguration().set("mapred.job.map.memory.mb", "2000");
		// 3600000 ms is one hour, which gives slow documents time to finish before the task is
		// killed.
		job.getConfiguration().set("mapred.task.timeout", "3600000");
		job.getConfiguration().set("mapred.child.java.opts", "-Xmx1300m");
		job.getConfiguration().set("mapred.compress.map.output", "true");

		// Each map task may be attempted up to 5 times.
		job.getConfiguration().set("mapred.map.max.attempts", "5");
		job.getConfiguration().set("mapred.max.tracker.failures", "5");

		// Always uploaded under the name conf.properties, because setup finds the file by that
		// suffix.
		String hdfsPropsFile = hdfsLibDir + "/conf.properties";

		dfs.copyFromLocalFile(false, true, new Path(propsFile), new Path(hdfsPropsFile));
		
		DistributedCache.addCacheFile(new Path(hdfsPropsFile).toUri(), job.getConfiguration());
		DistributedCache.addFileToClassPath(new Path(hdfsLibDir + "/mallet.jar"), job.getConfiguration());
		DistributedCache.addFileToClassPath(new Path(hdfsLibDir + "/trove-2.0.4.jar"), job.getConfiguration());
		DistributedCache.addFileToClassPath(new Path(hdfsLibDir + "/jgraph.jar"), job.getConfiguration());
		DistributedCache.addFileToClassPath(new Path(hdfsLibDir + "/jgrapht.jar"), job.getConfiguration());
		DistributedCache.addFileToClassPath(new Path(hdfsLibDir + "/joda-time-2.1.jar"), job.getConfiguration());
		DistributedCache.addFileToClassPath(new Path(hdfsLibDir + "/jollyday-0.4.7.jar"), job.getConfiguration());
		DistributedCache.addFileToClassPath(new Path(hdfsLibDir + "/xom.jar"), job.getConfiguration());
		DistributedCache.addFileToClassPath(new Path(hdfsLibDir + "/stanford-corenlp-1.3.4.jar"), job.getConfiguration());
		DistributedCache.addFileToClassPath(new Path(hdfsLibDir + "/stanford-corenlp-1.3.4-models.jar"), job.getConfiguration());
		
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
	  // Exit codes: 1 for bad test-map usage, 0 after test mode, 2 on any uncaught exception,
	  // otherwise the ToolRunner result.
	  try {
  		if (args.length > 0 && args[0].equals("test-map")) { // test case for map class
  		  if(args.length!=1) {
    			System.err.println("USAGE: StanfordDocumentPreProcessor test-map < <input> > <output>\n"
      				+ "   NOTE: uses ./conf.properties for config file");
    			System.exit(1);
    		}

  		  // test mode reads ./conf.properties from the working directory
  		  MapMethods.setup(null);
  			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
  			String line = "";
  			int cnt = 0;
  			StringBuffer sb = new StringBuffer();
  			while((line = in.readLine()) != null) {
  				sb.append(line);
  				sb.append("\n");
  				
  				// A document ends at a line that is exactly "</DOC>" or "</doc>". Text after the
  				// last closing tag is never processed, and a failing document is logged and
  				// skipped.
  				if (line.equals("</DOC>") || line.equals("</doc>")) {
            try {
    					String res = MapMethods.processDoc(sb.toString());
    					System.out.println(res);
            } catch(Exception e) {
              log.error("Skipping document due to exception", e);
            }

  					sb = new StringBuffer();
  				}
  			} 
  			System.exit(0);
  		}
		
  		int res = ToolRunner.run(new Configuration(), new StanfordDocumentPreProcessor(), args);
  		System.exit(res);
	  } catch(Exception e) {
	    log.fatal("Uncaught exception", e);
	    System.exit(2);
	  }
	}


}
