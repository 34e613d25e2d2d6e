/*
 * Replaces the feature strings of featurized mentions with integer indices taken from one or two
 * feature-domain files, in a map-only job over sequence files. run ships the category domain file,
 * the relation domain file or both from the models directory to every task. Each mapper's setup
 * loads them into a trie from feature string to index before any record is mapped. Each mention
 * keeps only the set of indices of its known features. Mentions with none are dropped, and lists
 * that end up empty are not written. Unless processing as documents, the feature strings and the
 * sentence are cleared, and the output is written as compressed sequence files.
 */
package edu.cmu.ml.rtw.micro.hadoop;

import edu.cmu.ml.rtw.micro.features.FeaturizedMention;
import edu.cmu.ml.rtw.micro.features.FeaturizedMentionList;
import edu.cmu.ml.rtw.micro.util.Util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.filecache.DistributedCache;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.GzipCodec;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.SequenceFileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.SequenceFileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.speedblue.util.Trie;

public class FeatureIndexer extends Configured implements Tool {
	
  protected static final String tabStr = "\t";
	
  public static class MapClass extends Mapper<Text, FeaturizedMentionList, Text, FeaturizedMentionList> {
    
    /**
     * When true, mentions keep their feature strings and sentence alongside the new indices.
     */
    boolean processAsDocs = false;
    
    
    /**
     * Filled by loadFile during setup and only read afterwards by map; one trie holds the entries
     * of every loaded domain file.
     */
    Trie feats = new Trie(120000000);    
	
    private void loadFile(String file) {
    	try {
			// Reads a gzip file and skips its first line. Each remaining line needs exactly three
			// tab fields: an int index, then the feature string. Any exception fails the task, so
			// the mapper never runs on a partly filled trie.
			BufferedReader in = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(file))));
			try {
			// cnt counts every line after the header, including skipped ones, and triggers a
			// progress and memory report every million lines.
			int cnt = 0;
			String line = "";
			in.readLine();
			while((line = in.readLine()) != null) {
				if(cnt % 1000000 == 0) {
					System.err.println(cnt);
					Util.printMemUsage();
				}
				cnt++;
				String[] parts = line.trim().split("\\t");
				if(parts.length != 3) {
					continue;
				}
				// The first field becomes the stored value and the second the key; the third field
				// is not stored.
				feats.setEntry(parts[1], Integer.parseInt(parts[0]));
			}
			} finally {
				in.close();
			}
    	} catch (Exception e) {
    		throw new RuntimeException("Cannot read feature domain " + file, e);
    	}
    }
    
    @Override
    public void setup(Context context) throws IOException, InterruptedException {    	      
    	Configuration conf = context.getConfiguration();
    	
    	// Cache files come in the order run added them, so the category domain comes before the
    	// relation domain when both are present.
    	Path[] localFiles = DistributedCache.getLocalCacheFiles(conf);

    	loadFile(localFiles[0].toString());
    	// Only the exact prefix catrel loads a second cache file, and that file is then the
    	// relation domain.
    	if(conf.get("FeatureIndexer.prefix").equals("catrel")) {
    		loadFile(localFiles[1].toString());
    	}
    	
    	processAsDocs = Boolean.parseBoolean(conf.get("FeatureIndexer.processAsDocs"));   					
    }
    
    
    
    @Override
    public void map(Text key, FeaturizedMentionList value, Context context) throws IOException, InterruptedException {
    	
      if(value.size() == 0) {
    	  return;
      }
      
      HashSet<FeaturizedMention> fmsToRemove = new HashSet<FeaturizedMention>();
      
      for(FeaturizedMention fm : value) {    	  	  
    	  // The set drops duplicates, so a repeated feature, or two strings with the same index,
    	  // add one index.
    	  Set<Integer> inds = new HashSet<Integer>();

    	  for (int i = 0; i < fm.feats().length;i++) {
    		  String f = fm.feats()[i];    		  
    		  int ind = feats.getEntry(f);
    		  // Negative lookups are treated as features outside the loaded domains and skipped.
    		  if(ind < 0) {
    			  continue;
    		  }
    		  inds.add(ind);
    	  }
    	  
    	  if(inds.size() == 0) {
    		  // Mentions are only collected here and removed after the loop, so the list is not
    		  // changed while it is being iterated.
    		  fmsToRemove.add(fm);
			  continue;
    	  }
    	  
		  // Copies the set into an int array. The order follows the HashSet's iteration order, not
		  // the order of the feature strings.
		  int[] indsAr = new int[inds.size()];			  
		  Object[] objs = inds.toArray();
		  for(int i = 0; i < inds.size(); i++) {
			  indsAr[i] = (Integer) objs[i];
		  }
		  
		  fm.featInds_$eq(indsAr);
		  
    	  // Clearing the strings that the indices replace makes the written records smaller.
    	  if(!processAsDocs) {    		  
    		  fm.feats_$eq(null);
    		  fm.sent_$eq(null);
    	  }    	  
      }
      
      for(FeaturizedMention fm : fmsToRemove) {
    	  value.remove(fm);
      }
      
      // A list whose mentions all lacked known features is dropped rather than written empty.
      if(value.size() == 0) {
    	  return;
      }    
      
      context.write(key, value);            
    }
  }  
  	
  	
  static int printUsage() {
    System.out.println("FeatureIndexer <input> <output> <hdfsLibDir> <processAsDocs> <modelsDir> <prefix>");
    return -1;
  }
  
  public int run(String[] args) throws Exception {
	  if (args.length != 6) {
		  return printUsage();
	  }
	
	  Job job = new Job(getConf());
	  FileSystem dfs = FileSystem.get(job.getConfiguration());
	
	  String libDir = args[2];
	  String prefix = args[5];
	
	  job.setJobName("FeatureIndexer:"+args[0]);
	  
	  // The cat check runs before the rel check, which fixes the positions of the two domain files
	  // in the array that setup reads.
	  if(prefix.contains("cat")) {
		  DistributedCache.addCacheFile(new Path(args[4]+"/micro.CategoryMentionDomain$").toUri(), job.getConfiguration());
	  }
	  
	  if(prefix.contains("rel")) {
		  DistributedCache.addCacheFile(new Path(args[4]+"/micro.RelationMentionDomain$").toUri(), job.getConfiguration());
	  }
	  
	  // Local runs have these classes on their own classpath.
	  if (!"local".equals(job.getConfiguration().get("mapred.job.tracker"))) {
	    DistributedCache.addFileToClassPath(new Path(libDir+"/trove-2.0.4.jar"), job.getConfiguration());
	    DistributedCache.addFileToClassPath(new Path(libDir+"/factorie-0.10.1.jar"), job.getConfiguration());
	    DistributedCache.addFileToClassPath(new Path(libDir+"/scala-library-2.9.1.jar"), job.getConfiguration());
	    DistributedCache.addFileToClassPath(new Path(libDir+"/mallet.jar"), job.getConfiguration());
	    DistributedCache.addFileToClassPath(new Path(libDir+"/log4j-1.2.15.jar"), job.getConfiguration());
	    DistributedCache.addFileToClassPath(new Path(libDir+"/stanford-corenlp-1.3.4.jar"), job.getConfiguration());
	    DistributedCache.addFileToClassPath(new Path(libDir+"/src-scala.jar"), job.getConfiguration());
	  }
      
	  job.setMapOutputValueClass(FeaturizedMentionList.class);
	  job.setOutputValueClass(FeaturizedMentionList.class);
	  
	  job.setMapOutputKeyClass(Text.class);
	  job.setOutputKeyClass(Text.class);
	
	  job.getConfiguration().set("mapred.job.map.memory.mb","5000");
	  job.getConfiguration().set("mapred.job.reduce.memory.mb","5000");
	  job.getConfiguration().set("mapred.child.java.opts","-Xmx4000M");
	  
	  job.getConfiguration().set("mapred.map.max.attempts","50");
	  job.getConfiguration().set("mapred.reduce.max.attempts","50");
	  job.getConfiguration().set("mapred.max.tracker.failures","50");
	
	  job.setMapperClass(MapClass.class);
	  // With zero reducers, mapper output is written directly as compressed sequence files.
	  job.setNumReduceTasks(0);
	  
	  // Both settings are read back in each mapper's setup.
	  job.getConfiguration().set("FeatureIndexer.processAsDocs", args[3]);  
	  job.getConfiguration().set("FeatureIndexer.prefix", prefix);
	  
	  
	  job.setJarByClass(FeatureIndexer.class);
	  
	  
	  
	  job.setInputFormatClass(SequenceFileInputFormat.class);
	  SequenceFileInputFormat.setInputPaths(job, args[0]);
	  
	  job.setOutputFormatClass(SequenceFileOutputFormat.class);
	  
	  // Any existing output directory is deleted first, since the output format rejects a path
	  // that already exists.
	  Path outputDir = new Path(args[1]);
	  dfs.delete(outputDir, true);
	  SequenceFileOutputFormat.setOutputPath(job, outputDir);
	  // The codec comes from the microNell.outputCodec setting and defaults to gzip.
	  SequenceFileOutputFormat.setOutputCompressorClass(job, job.getConfiguration().getClass(
	      "microNell.outputCodec", GzipCodec.class, CompressionCodec.class));
	  SequenceFileOutputFormat.setCompressOutput(job, true);
	
	  if (job.waitForCompletion(true)) {
	      return 0;
	  }
	  return 1;
  }

  public static void main(String[] args) throws Exception {
	  int res = ToolRunner.run(new Configuration(), new FeatureIndexer(), args);
      System.exit(res);
  }

}
