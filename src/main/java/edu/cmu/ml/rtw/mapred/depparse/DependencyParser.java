package edu.cmu.ml.rtw.mapred.depparse;

import edu.cmu.ml.rtw.micro.core.Document;
import edu.cmu.ml.rtw.micro.core.Sentence;
import edu.cmu.ml.rtw.micro.hadoop.VisibleMap;
import edu.cmu.ml.rtw.util.Properties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.filecache.DistributedCache;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * Map-Reduce program that applies a dependency parser (maltparser) to input Documents.
 *
 */
public class DependencyParser extends Configured implements Tool {

  /**
   * Mapper: parses Documents.
   */
  static class MapClass extends VisibleMap<LongWritable, Text, Text, NullWritable>{
    private Path[] localFiles;
    DependencyParserBase parser;
    int sentIndex = 0;
    double samplePerc;
    boolean includesID;
    String sentSep;

    @Override
    public void setup1(Mapper.Context context) throws IOException, InterruptedException {
      try {
        localFiles = DistributedCache.getLocalCacheFiles(context.getConfiguration());

        String javaCmd =  context.getConfiguration().get("javaCmd");
        
        String mcoPath = localFiles[0].toString();
        int ind1 =  mcoPath.lastIndexOf('/');
        String mcoFileName = mcoPath.substring(ind1+1);
        
        String workingDir = System.getProperty("user.dir");
        copy(new File(mcoPath), new File(workingDir + '/' + mcoFileName)); 
        
        String jarPath = localFiles[1].toString();
        parser = new DependencyParserBase(javaCmd, mcoFileName, jarPath);

        String sentIndexStr = context.getConfiguration().get("sentIndex");
        if (sentIndexStr != null) {
          sentIndex = Integer.parseInt(sentIndexStr);
        }
        
        String samplePercStr = context.getConfiguration().get("samplePerc");
        if (samplePercStr != null) {
          samplePerc = Double.parseDouble(samplePercStr);
        }

        String includesIDStr = context.getConfiguration().get("includesID");
        if (includesIDStr != null) {
          includesID = Boolean.parseBoolean(includesIDStr);
        }

        sentSep = context.getConfiguration().get("sentSep");

      } catch (IOException ioe) {
        System.err.println(ioe.toString());
        throw ioe;
      }
      parser.kickOff();
    }

    private Text outKey = new Text();
    @Override
    public void map(LongWritable key, Text value, Mapper.Context context)
        throws IOException, InterruptedException {

        // Keeps a line with probability samplePerc, so 0.1 keeps about one line in ten and 1.0
        // keeps all. The default 0.0 keeps practically none.
        if (Math.random() > samplePerc) {
          return;
        }
      
        StringBuilder sb = new StringBuilder();
        
        // A non-negative sentIndex means only that tab column is parsed and the other columns are
        // copied unchanged around it; the line needs more than sentIndex columns. A negative index
        // reads the whole line as a Document.
        if (sentIndex > -1) {
          String[] parts = value.toString().split("\\t");
          String parsed = parser.parse(parts[sentIndex]);
          for (int i=0; i<parts.length; i++) {
            if (sb.length() > 0) {
              sb.append("\t");
            }
            if (i != sentIndex) {
              sb.append(parts[i]);
            } else {
              sb.append(parsed);
            }
          }
        }
        else {
          String vStr = value.toString();
          Document d;
          try {
            // Lines that cannot be read as POS-tagged documents are printed and dropped.
            d = Document.fromString(vStr, Document.PreProcessingLevel.POS_TAGGED, sentSep, includesID);
          } catch (Exception e) {
            e.printStackTrace();
            return;
          }
          for (Sentence sent : d.getSentences()) {
            // Each sentence goes out as tagged text, and its parse is merged back into the same
            // Sentence, so the output keeps the Document's format.
            String parsedSent = parser.parse(sent.toString(true, false, false, false));
            Sentence parsed = Sentence.fromString(parsedSent);
            sent.addAnnotationsFrom(parsed, false, false, true, true, false);
          }
          sb.append(d.toString());
        }
      // The whole result goes in the key with a null value; the job is map-only, so lines are
      // written as produced.
      outKey.set(sb.toString());
      output(outKey, null, context);
    }

    /**
     * Copies in 1 KB blocks; read returns -1 at end of stream, which ends the loop.
     */
    void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);

        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }

  }

  /**
   * Prints the command-line arguments and options of the program.
   *
   * @return the exit code for the program
   */
  static int printUsage() {
    System.out.println("dependencyParse <input> <output> <propertiesFile>");
    ToolRunner.printGenericCommandUsage(System.out);
    return -1;
  }

  /**
   * The main driver for the dependency parsing map/reduce program. Invoke this
   * method to submit the map/reduce job.
   *
   * @throws Exception
   *           When the job cannot be configured or submitted.
   */
  public int run(String[] args) throws Exception {

      // Takes exactly three arguments: input, output and properties file.
      if (args.length != 3) {
      printUsage();
      System.exit(1);
    }
    
    String input = args[0];
    String output = args[1];
    String propsFile = args[2];
    
    Properties p = new Properties();
    InputStream propsIn = new FileInputStream(propsFile);
    try {
      p.load(propsIn);
    } finally {
      propsIn.close();
    }

      Job job = new Job(getConf());
    Configuration conf = job.getConfiguration();
    
    //Set non-hadoop configuration parameters
    conf.set("sentIndex", p.get("sentIndex"));
    // The properties file must supply these keys and hdfsLibDir, which must contain engmalt.mco
    // and malt-new.jar; javaCmd, the java program that runs the parser, is optional.
    conf.set("samplePerc", p.get("samplePerc"));
    conf.set("includesID", p.get("includesID"));
    conf.set("sentSep", p.get("sentSep"));
    conf.set("javaCmd", p.getProperty("javaCmd", "/usr/lib/jvm/java-6-sun/jre/bin/java"));
    String libDir = p.get("hdfsLibDir");

    //Put the data files in the DistributedCache.
    DistributedCache.addCacheFile(new URI(libDir + "/engmalt.mco"), conf);
    // Added second so the mapper finds the jar at index 1, after the model at index 0.
    DistributedCache.addCacheFile(new URI(libDir + "/malt-new.jar"), conf);

    job.setJobName("dependencyParser");
    
    //Set job output format
    job.setOutputKeyClass(Text.class);
    job.setOutputValueClass(NullWritable.class);
    
    //Set mapper, map-only job
    job.setMapperClass(MapClass.class);
    job.setNumReduceTasks(0);
    
    //Set map output format
    job.setMapOutputValueClass(NullWritable.class);
    job.setMapOutputKeyClass(Text.class);
    
    //Let hadoop know which jar file contains my classes
    job.setJarByClass(DependencyParser.class);
    
    //Set other parameters
    job.setInputFormatClass(TextInputFormat.class);
    // The 700 MB child heap plus the parser process's own 500 MB stays under the 2000 MB task
    // limit. The timeout of 3600000 ms (one hour) covers parse calls, which wait without a
    // timeout.
    conf.set("mapred.child.java.opts", "-Xmx700M");
    conf.set("mapred.job.map.memory.mb", "2000");
    conf.set("mapred.task.timeout", "3600000");
  
    //Set Input and output paths
    FileInputFormat.setInputPaths(job, input);
    FileOutputFormat.setOutputPath(job, new Path(output));
    
    boolean success =  job.waitForCompletion(true);
    
    return success ? 0 : 1;
  }

  /**
   * Runs the dependency parsing map/reduce program through ToolRunner.
   *
   * @throws Exception
   *           When the job cannot be configured or submitted.
   */
  public static void main(String[] args) throws Exception {
    int res = ToolRunner.run(new Configuration(), new DependencyParser(), args);
    System.exit(res);
  }
}
