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
 * Reads the given table, using ToolRunner.
 * Copies each row key with the target column into the sidecar table
 * <table>_<targetColQual>_ids, with the value "true".
 *   
 *   e.g. doc.id         "data"    "preprocessed" true
 *        
 * args: 
 *   table
 *   user
 *   password
 *   instance
 *   zookeepers
 *   hdfsLibDir - the directory on hdfs with accumulo jars
 *   targetColFam
 *   targetColQual
 *   
 *   mapred.max.split.size
 */
public class KeysOnlyTableCreator extends AccumuloJob {

  static class MapClass extends AccumuloMap<Text, Mutation> {
  
    @Override
    public void processRecord(Key key, String value, Context context) 
        throws IOException, InterruptedException {
      
      String rowID = key.getRow().toString();
      System.err.println( "processing row: " + rowID );
      Text rowIDTxt = new Text(rowID);
      String newVal = "true"; 
      Value v = new Value(newVal.getBytes());
      Mutation m = new Mutation(rowIDTxt);
      m.put(key.getColumnFamily(), key.getColumnQualifier(), v);
      context.write(null, m);
    }
  }

  static int printUsage() {
    System.out.println("KeysOnlyTableCreator <propertiesFile>");
    ToolRunner.printGenericCommandUsage(System.out);
    return -1;
  }

  public int run(String[] args) throws Exception {

    if (args.length != 1) {
      return printUsage();
    }

    Properties p = new Properties();
    FileInputStream in = new FileInputStream(args[0]);
    try {
      p.load(in);
    } finally {
      in.close();
    }
    String table = p.get("table");
    String user = p.get("user");      
    String passwd = p.get("password");    
    String instance = p.get("instance");    
    String zookeepers = p.get("zookeepers");
    String hdfsLibDir = p.get("hdfsLibDir");
    String targetColFam = p.get("targetColFam");
    String targetColQual = p.get("targetColQual");

    Job job = new Job(getConf());
    job.setJobName("KeysOnlyTableCreator");
    job.setMapperClass(MapClass.class);

    job.setNumReduceTasks(0);

    job.setOutputKeyClass(Text.class);
    job.setOutputValueClass(Mutation.class);
    job.setJarByClass(KeysOnlyTableCreator.class);
    job.getConfiguration().set("mapred.max.split.size", p.get("mapred.max.split.size"));
    ConnectionInfo ci = new ConnectionInfo(table, user, passwd, instance, zookeepers);
    this.initInputFormat(job, ci, targetColFam, targetColQual);
    ci.table = ci.table+"_"+targetColQual+"_ids";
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
    int res = ToolRunner.run(new Configuration(), new KeysOnlyTableCreator(), args);
    System.exit(res);
  }
}
