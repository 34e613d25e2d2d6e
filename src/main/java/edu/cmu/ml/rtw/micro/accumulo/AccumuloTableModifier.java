package edu.cmu.ml.rtw.micro.accumulo;

import edu.cmu.ml.rtw.util.Properties;

import java.io.FileInputStream;
import java.io.IOException;

import org.apache.accumulo.core.data.Key;
import org.apache.accumulo.core.data.Mutation;
import org.apache.accumulo.core.data.Value;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.util.ToolRunner;

/**
 * Modifies a table stored in Accumulo, using ToolRunner. 
 * Strips any leading text before the XML declaration of each
 * "data"/"preprocessed" value.
 * 
 * args: 
 *   table
 *   user
 *   password
 *   instance
 *   zookeepers
 *   hdfsLibDir - the directory on hdfs with accumulo jars
 */
public class AccumuloTableModifier extends AccumuloJob {

  static class MapClass extends AccumuloMap<Text, Mutation> {
  
    @Override
    public void processRecord(Key key, String value, Context context) 
        throws IOException, InterruptedException {
      
      String rowID = key.getRow().toString();
      System.err.println( "processing row: " + rowID );
      Text rowIDTxt = new Text(rowID);
      Text colFam = new Text("data");      
      Text colQual = new Text("preprocessed");      
      String newVal = value;
      if (newVal.matches("(?s)^[^<]+<\\?xml.*")) {
        newVal = newVal.replaceFirst("^[^<]+<\\?xml", "<?xml");
        System.err.println( "  old: " + value.substring(0, 50) );
        System.err.println( "  new: " + newVal.substring(0, 50) );
      }
      Value v = new Value(newVal.getBytes());
      Mutation m = new Mutation(rowIDTxt);
      m.put(colFam, colQual, v);
      context.write(null, m);
    }
  }

  static int printUsage() {
    System.out.println("AccumuloTableModifier <propertiesFile>");
    ToolRunner.printGenericCommandUsage(System.out);
    return -1;
  }

  public int run(String[] args) throws Exception {

    if (args.length != 1) {
      return printUsage();
    }

    Properties p = new Properties();
    FileInputStream propsIn = new FileInputStream(args[0]);
    try {
      p.load(propsIn);
    } finally {
      propsIn.close();
    }
    String table = p.get("table");
    String user = p.get("user");			
    String passwd = p.get("password");		
    String instance = p.get("instance");		
    String zookeepers = p.get("zookeepers");
    String hdfsLibDir = p.get("hdfsLibDir");
      
    Job job = new Job(getConf());
    job.setJobName("AccumuloTableModifier");
    job.setMapperClass(MapClass.class);

    job.setNumReduceTasks(0);

    job.setOutputKeyClass(Text.class);
    job.setOutputValueClass(Mutation.class);
    job.setJarByClass(AccumuloTableModifier.class);
    ConnectionInfo ci = new ConnectionInfo(table, user, passwd, instance, zookeepers);
    this.initInputFormat(job, ci, "data", "preprocessed");
    this.initOutputFormat(job, ci);
    this.addAccumuloJarsToClassPath(job, hdfsLibDir);

    boolean jobSuccessful = job.waitForCompletion(true);
    if (jobSuccessful) {
      return 0;
    } else {
      return 1;
    }
  }

  public static void main(String[] args) throws Exception {
    int res = ToolRunner.run(new Configuration(), new AccumuloTableModifier(), args);
    System.exit(res);
  }
}
