package edu.cmu.ml.rtw.micro.accumulo;

import edu.cmu.ml.rtw.micro.hadoop.VisibleMap;
import edu.cmu.ml.rtw.util.Properties;

import java.io.FileInputStream;
import java.io.IOException;

import org.apache.accumulo.core.client.mapreduce.AccumuloOutputFormat;
import org.apache.accumulo.core.data.Mutation;
import org.apache.accumulo.core.data.Value;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.filecache.DistributedCache;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * Loads a table from raw text.
 *
 * args: 
 *   input - a filepath, directory, or glob
 *   table
 *   targetColFam - the target column family to be used in this table
 *   targetColQual - the target column qualifier to be used in this table
 *   user
 *   password
 *   instance
 *   zookeepers
 *   hdfsLibDir - the directory on hdfs with accumulo jars
 */
public class AccumuloTableLoader extends Configured implements Tool {

  static class MapClass extends VisibleMap<LongWritable, Text, Text, Mutation> {
    
    String targetColFam = "colFam";
    String targetColQual = "colQual";
    
    @Override
    public void setup1(Context context) throws IOException, InterruptedException {
      if (context != null) {
        targetColFam = context.getConfiguration().get("targetColFam");
        targetColQual = context.getConfiguration().get("targetColQual");
      }
    }
    
    // Expects tab delimited docs - for 2nd column
    @Override
    public void map(LongWritable key, Text value, Context context) 
        throws IOException, InterruptedException {
      String[] parts = value.toString().split("\\t");
      if (parts.length < 2) {
        System.err.println("skipping value: " + value.toString());
        return;
      }
                    System.err.println( "processing doc: " + parts[0] );
      Text rowID = new Text(parts[0]);      
      Text colFam = new Text(targetColFam);
      Text colQual = new Text(targetColQual);
      Value v = new Value(parts[1].getBytes());
      Mutation m = new Mutation(rowID);
      m.put(colFam, colQual, v);
      context.write(null, m);
    }
  }

  static int printUsage() {
    System.out.println("AccumuloTableLoader <propertiesFile>");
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
    String input = p.get("input"); 
    String table = p.get("table");
    String user = p.get("user");			
    String passwd = p.get("password");		
    String instance = p.get("instance");		
    String zookeepers = p.get("zookeepers");
    String hdfsLibDir = p.get("hdfsLibDir");
      
    Job job = new Job(getConf());
    job.setJobName("AccumuloTableLoader");
    job.getConfiguration().set("targetColFam", p.get("targetColFam"));
    job.getConfiguration().set("targetColQual", p.get("targetColQual"));

    boolean createTables = true;
    AccumuloOutputFormat.setOutputInfo(job, user, passwd.getBytes(), createTables, table);
    if (AccumuloJob.MOCK.equals(zookeepers)) AccumuloOutputFormat.setMockInstance(job, instance);
    else AccumuloOutputFormat.setZooKeeperInstance(job, instance, zookeepers);
    job.setMapperClass(MapClass.class);

    job.setNumReduceTasks(0);

    job.setOutputKeyClass(Text.class);
    job.setOutputValueClass(Mutation.class);
    job.setJarByClass(AccumuloTableLoader.class);
    job.setInputFormatClass(TextInputFormat.class);
    job.setOutputFormatClass(AccumuloOutputFormat.class);
    FileInputFormat.setInputPaths(job, input);
		
    DistributedCache.addFileToClassPath(new Path(hdfsLibDir + "/accumulo-core-1.3.5-incubating.jar"), job.getConfiguration());
    DistributedCache.addFileToClassPath(new Path(hdfsLibDir + "/zookeeper-3.3.3.jar"), job.getConfiguration());
    DistributedCache.addFileToClassPath(new Path(hdfsLibDir + "/libthrift-0.3.jar"), job.getConfiguration());
    DistributedCache.addFileToClassPath(new Path(hdfsLibDir + "/cloudtrace-1.3.5-incubating.jar"), job.getConfiguration());
    DistributedCache.addFileToClassPath(new Path(hdfsLibDir + "/commons-collections-3.2.jar"), job.getConfiguration());
    DistributedCache.addFileToClassPath(new Path(hdfsLibDir + "/commons-configuration-1.5.jar"), job.getConfiguration());
    DistributedCache.addFileToClassPath(new Path(hdfsLibDir + "/commons-io-1.4.jar"), job.getConfiguration());
    DistributedCache.addFileToClassPath(new Path(hdfsLibDir + "/commons-jci-core-1.0.jar"), job.getConfiguration());
    DistributedCache.addFileToClassPath(new Path(hdfsLibDir + "/commons-jci-fam-1.0.jar"), job.getConfiguration());
    DistributedCache.addFileToClassPath(new Path(hdfsLibDir + "/commons-lang-2.4.jar"), job.getConfiguration());
    DistributedCache.addFileToClassPath(new Path(hdfsLibDir + "/commons-logging-1.0.4.jar"), job.getConfiguration());
    DistributedCache.addFileToClassPath(new Path(hdfsLibDir + "/jline-0.9.94.jar"), job.getConfiguration());
    DistributedCache.addFileToClassPath(new Path(hdfsLibDir + "/log4j-1.2.16.jar"), job.getConfiguration());

    boolean jobSuccessful = job.waitForCompletion(true);
    if (jobSuccessful) {
      return 0;
    } else {
      return 1;
    }
  }

  public static void main(String[] args) throws Exception {
    int res = ToolRunner.run(new Configuration(), new AccumuloTableLoader(), args);
    System.exit(res);
  }
}
