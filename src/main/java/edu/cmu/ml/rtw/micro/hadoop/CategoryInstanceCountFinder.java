/*
 * Selects, from a tab-separated phrase/count listing, the phrases that occur in a category
 * instance file, and writes each one keyed by its zero-padded count. Before any records are
 * mapped, the mapper's setup reads the first distributed-cache file into a map from phrase to
 * category index and a list of category names. A phrase found under several categories gets a
 * combined category name. Each map call looks up the phrase and drops it unless it is known. The
 * stock Reducer with a single reduce task collects all pairs into one output ordered by the padded
 * count key.
 */
package edu.cmu.ml.rtw.micro.hadoop;

import gnu.trove.TObjectIntHashMap;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.filecache.DistributedCache;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class CategoryInstanceCountFinder extends Configured implements Tool {
	
  public static class MapClass extends VisibleMap<LongWritable, Text, Text, Text> {
    
	  protected static final String tabStr = "\t";
	  protected static final String spaceStr = " ";
 	  protected static final String cntStr = "#CNT#";

	  protected static final Text spaceText = new Text(spaceStr);
	  protected static final Text cntText = new Text(cntStr);
    
	  /**
	   * Maps each phrase to an index into categoryList. Trove returns 0 for absent keys, which is
	   * why index 0 is reserved.
	   */
	  TObjectIntHashMap<String> theMap = new TObjectIntHashMap<String>();
	  Text outKey = new Text("");
	  Text outVal = new Text("");
	  
	  List<String> categoryList = new ArrayList<String>();

	  /** Returns the number of instances
	   */
	
	  public static int initializeInstanceTrie(String phrasesFile, TObjectIntHashMap<String> map, List<String> categoryList, String sep) {
		  	
		  	// Reads lines of category, tab, phrase and returns how many lines were accepted, not
		  	// how many distinct phrases. catCnt stays equal to categoryList.size(), so a new
		  	// name's index is catCnt before it is incremented.
		  	int catCnt = 1;
		  	
		  	// The placeholder at index 0 lets a map value of 0 mean the phrase is not yet known.
		  	categoryList.add("none");
		    
		    int phraseCnt = 0;
			
		    try {
				BufferedReader in = new BufferedReader(new FileReader(phrasesFile));
				String line;
				while((line = in.readLine()) != null) {
					String[] parts = line.split("\\t");
					// Lines with fewer than two fields or an empty phrase are skipped without
					// counting.
					if(parts.length < 2) {
						continue;
					}
					if(parts[1].length() == 0) {
						continue;
					}
					
					try {	
												
						int catInd;
						
						
						// contains and indexOf scan the whole list, so each line costs time linear
						// in the number of category names.
						if(!categoryList.contains(parts[0])) {
							categoryList.add(parts[0]);;
							catInd = catCnt++;
						}
						else {
							catInd = categoryList.indexOf(parts[0]);
						}
						phraseCnt++;	
						if(phraseCnt % 100000 == 0) {
							System.err.println(phraseCnt+" phrases loaded");
						}
						
						// A phrase seen before is remapped only when its current category name
						// does not already include this category, checked by splitting that name
						// on sep.
						int existing = map.get(parts[1]);
						if(existing == 0) {
							map.put(parts[1],catInd);							
						}
						else {							
							String otherCat = categoryList.get(existing);
							if(!Arrays.asList(otherCat.split(Pattern.quote(sep))).contains(parts[0])) {							
								// Example: after "city\tparis" and then "country\tparis", the list
								// is none, city, country, city followed by sep and country, and
								// paris maps to 3; a later "city\tparis" changes nothing.
								String newCat = otherCat+sep+parts[0];
								if(!categoryList.contains(newCat)) {
									categoryList.add(newCat);
									catInd = catCnt++;
								}
								else {
									catInd = categoryList.indexOf(newCat);
								}								
								map.put(parts[1],catInd);
							}
						}
					}
					catch (Exception e) {
						// Adds the phrase to the message; the outer catch rethrows it, so one bad
						// line stops the whole load.
						throw new RuntimeException(parts[1]+": ",e);
					}
				}
				in.close();				
			} 
		    catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			}
			return phraseCnt; 
	  }
	  
    @Override
    public void setup1(Context context) throws IOException, InterruptedException {
      try {
    	// Only the first cache file is read; run registers the instances file as the only cache
    	// file.
    	Path [] localFiles = DistributedCache.getLocalCacheFiles(context.getConfiguration());
    	
    	initializeInstanceTrie(localFiles[0].toString(),theMap,categoryList,tabStr);
    	
      } catch (IOException ioe) {
        // An IOException is only printed, leaving theMap empty, so every later map call returns
        // without output.
        System.err.println(ioe.toString());
      }
    }

    @Override
    public void map(LongWritable key, Text value, Context context) throws IOException, InterruptedException {
      String line = value.toString(); 
      
      // Input lines are phrase, tab, count. Lines with no tab are skipped, and everything after
      // the first tab must parse as an int or the call throws.
      int sepInd = line.indexOf(tabStr);
      if(sepInd == -1) {
    	  return;
      }
      
      String np = line.substring(0,sepInd);
      int cnt = Integer.parseInt(line.substring(sepInd+1));
      
      int catIdx = theMap.get(np);
      if(catIdx == 0) {
    	  return;
      }
      
      // Ten-digit zero padding makes text order match numeric order for non-negative counts: 42
      // becomes 0000000042 and sorts before 0000000100.
      outKey.set(String.format("%010d", cnt));
      outVal.set(np);
      
      output(outKey, outVal, context);
            
    }
    	
  }

  /**
   * Decodes both raw keys as strings and compares them in reverse, so larger strings sort first.
   */
  static class SortComparatorClass extends Text.Comparator {
	  @Override
	    public int compare(byte[] b1, int s1, int l1, byte[] b2,
	                       int s2, int l2) {	  
		  String str1 = new String(b1,s1,l1);
		  String str2 = new String(b2,s2,l2);
		  return str2.compareTo(str1);
	  }
  }
  	
  	
  static int printUsage() {
    System.out.println("CategoryInstanceCountFinder <input> <output> <instancesQueriesFile> <trove-jar>");
    ToolRunner.printGenericCommandUsage(System.out);
    return -1;
  }
  
  public int run(String[] args) throws Exception {

    Job conf = new Job(getConf());
	
	if (args.length != 4) {
		return printUsage();
	}
	
	conf.setJobName("categoryInstanceGrep");
    conf.setMapperClass(MapClass.class);        
    conf.setReducerClass(Reducer.class);
    
    // One reduce task puts every selected phrase into a single output file ordered by key.
    conf.setNumReduceTasks(1);

    
    conf.setOutputKeyClass(Text.class);
    conf.setOutputValueClass(Text.class);
    
    conf.setMapOutputValueClass(Text.class);
    conf.setMapOutputKeyClass(Text.class);

    conf.setJarByClass(CategoryInstanceCountFinder.class);

    conf.setInputFormatClass(TextInputFormat.class);
    FileInputFormat.setInputPaths(conf, args[0]);

    FileOutputFormat.setOutputPath(conf, new Path(args[1]));

    // The instances file is copied to each task's local disk for setup, and the trove jar is added
    // to the task classpath.
    DistributedCache.addCacheFile((new Path(args[2])).toUri(), conf.getConfiguration());
    DistributedCache.addFileToClassPath(new Path(args[3]), conf.getConfiguration());
    
    if (conf.waitForCompletion(true)) {
        return 0;
    }
    return 1;
  }

  public static void main(String[] args) throws Exception {
	  int res = ToolRunner.run(new Configuration(), new CategoryInstanceCountFinder(), args);
      System.exit(res);
  }

}
