/*
 * Counts how often each noun phrase appears as the subject or object of a verb, in a Hadoop job
 * over tab-separated subject, verb, object and count lines. run takes seven positional arguments
 * and puts the noun list, plus the verb list when given, into the DistributedCache, noun file
 * first. The mapper's configure loads both lists from the cache in that order before any map call.
 * map strips POS tags, drops verbs not in the verb list, and finds listed noun phrases inside the
 * subject and object. For each phrase it emits a key of the form "phrase\tSBJ verb" or
 * "phrase\tOBJ verb", with the line's count as the value. SumReducer adds up the counts for each
 * key.
 */
package edu.cmu.ml.rtw.mapred.depparse;

import edu.cmu.ml.rtw.time.utils.IoUtil;

import gnu.trove.TObjectIntHashMap;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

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

public class DependencyParseFeatureExtractor extends Configured implements Tool {
  /**
   * Builds a phrase-to-ID map from a tab-separated file. A one-field line gets the next sequential
   * ID, starting at 1. A line "id\tphrase" uses the given ID. Lines with more fields are skipped,
   * and an empty line counts as a one-field phrase. A later duplicate phrase overwrites the
   * earlier ID. A read or parse error fails the load.
   */
  public static TObjectIntHashMap LoadNounList(String nounFile, boolean ignoreCase) {
    TObjectIntHashMap nounMap = new TObjectIntHashMap();
    try {
      // nounNum advances only on one-field lines, so explicit IDs don't shift it: lines "cat",
      // "7\tdog", "bird" give cat=1, dog=7, bird=2.
      int nounNum = 0;
      try (BufferedReader bfr = new BufferedReader(new FileReader(nounFile))) {
      String line;
      while ((line = bfr.readLine()) != null) {
        String parts[] = line.split("\t");
        if (parts.length==1) {  // For input without IDs
          nounMap.put(ignoreCase ? line.toLowerCase() : line, ++nounNum);
        } else if (parts.length==2) {  // For input with IDs
          nounMap.put(ignoreCase ? parts[1].toLowerCase() : parts[1], Integer.parseInt(parts[0]));
        }
      }
      }
    } catch (Exception e) {
      throw new RuntimeException("Could not load word list " + nounFile, e);
    }
    return nounMap;
  }

  public static class SVOMapClass extends MapReduceBase implements
      Mapper<LongWritable, Text, Text, Text> {
    /**
     * A "mode" value equal to this switches map from emitting noun phrases to emitting the
     * adjectives found in the tagged subject or object.
     */
    String kAdjVerbPairModeName = "adj_verb";

    boolean isEmitAdjectiveVerbPairs = false;
    boolean ignoreCase               = false;
    boolean generateNPIds            = false;

    /**
     * Maps every form of a verb to the whole verb-list line that contains it. It stays null when
     * no verb file was cached, and then every verb passes the filter in map.
     */
    HashMap<String,String> verbMap = null;
    TObjectIntHashMap nounMap  = null;

    @Override
    public void configure(JobConf job) {
      try {
        /* Setting the parameters */
        if (job.get("mode").equals(kAdjVerbPairModeName)) {
          isEmitAdjectiveVerbPairs = true;
        }

        if (job.get("ignore_case").equals("true")) {
          ignoreCase = true;
        }
        
        if (job.get("generate_np_ids").equals("true")) {
          generateNPIds = true;
        }

        /* Loading the noun list and the verb list */
        Path[] localFiles = DistributedCache.getLocalCacheFiles(job);
        // run adds the noun file to the cache before the optional verb file, so index 0 is the
        // noun list and index 1, when present, is the verb list.
        String nounFile = localFiles[0].toString();
        String verbFile = "NONE";
        if(localFiles != null && localFiles.length > 1) {
          verbFile = localFiles[1].toString();
        }
        
        if (!verbFile.equals("NONE")) {
          ArrayList<String> verbs = IoUtil.LoadFile(verbFile);
          verbMap = new HashMap<String,String>();
          for (String vs : verbs) {
            // A verb line such as "run runs ran" maps each of run, runs and ran to "run runs ran",
            // so every form yields the same feature text.
            String verbForms[] = vs.split("\\s+");
            for (String v : verbForms)
              verbMap.put(ignoreCase ? v.toLowerCase() : v, 
                          ignoreCase ? vs.toLowerCase() : vs);
          }
        }
        
        nounMap  = LoadNounList(nounFile,ignoreCase);
      } catch (IOException ioe) {
        System.err.println(ioe.toString());
        throw new RuntimeException(ioe);
      }
    }

    public void map(LongWritable key, Text value, OutputCollector<Text,Text> output,
        Reporter reporter) throws IOException {
      String line = value.toString();
      // The limit of -1 keeps trailing empty fields, so the field count is exact. The fields are
      // subject, verb, object and count (parts[3], passed through as the value).
      String parts[] = line.split("\t",-1);
      if (parts.length != 4)
        return;
      
      // Removes slash-plus-uppercase tag suffixes, e.g. "ate/VBD" becomes "ate".
      String verb = parts[1].replaceAll("/[A-Z][A-Z]*","");  // get rid of Pos tags
      if (ignoreCase)
        verb = verb.toLowerCase();    // if ignoring case lowercase all matches
      if (verbMap != null && !verbMap.containsKey(verb))
        return;
      String verbForms = verb;
      if(verbMap != null && verbMap.containsKey(verb))
          verbForms = verbMap.get(verb);

      String sbjOrig = parts[0].replaceAll("/[A-Z][A-Z]*", "");
      String objOrig = parts[2].replaceAll("/[A-Z][A-Z]*", "");
      if (ignoreCase) {
        sbjOrig = sbjOrig.toLowerCase();
        objOrig = objOrig.toLowerCase();
      }

      /* Emit paths where the subject is a noun */
      ArrayList<String> sbjAdj = null;
      // Adjectives are read from the raw parts[0], because sbjOrig has already lost its tags.
      if (isEmitAdjectiveVerbPairs)
        sbjAdj = GetAdjectives(parts[0]);
      ArrayList<String> matchedSubjNPs = GetMatchingNPs(sbjOrig);
      for (String sbj : matchedSubjNPs) {
        String feat = "SBJ " + verbForms;
        if (isEmitAdjectiveVerbPairs) {
          for (String adj : sbjAdj) {
            output.collect(new Text(adj + "\t" + feat), new Text(parts[3]));
          }
        } else {
          // sbj is always a key of nounMap here, since GetMatchingNPs returns only keys, so the
          // optional leading ID is the loaded ID.
          output.collect(new Text((generateNPIds ? nounMap.get(sbj) + "\t" : "") + sbj + "\t" + 
              feat),new Text(parts[3]));
        }
      }

      /* Emit paths where the object is a noun */
      ArrayList<String> objAdj = null;
      if (isEmitAdjectiveVerbPairs)
        objAdj = GetAdjectives(parts[2]);
      ArrayList<String> matchedObjNPs = GetMatchingNPs(objOrig);
      for (String obj : matchedObjNPs) {
        String feat = "OBJ " + verbForms;
        if (isEmitAdjectiveVerbPairs) {
          for (String adj : objAdj) {
            output.collect(new Text(adj + "\t" + feat), new Text(parts[3]));
          }
        } else {
          output.collect(new Text((generateNPIds ? nounMap.get(obj) + "\t" : "") + obj + "\t" + feat),
              new Text(parts[3]));
        }
      }
    }

    /* Helper functions */
    private ArrayList<String> GetAdjectives(String inpStr) {
      // A token counts only if it splits on "/" into more than two fields and the second starts
      // with "J": "big/JJ/x" yields "big", while "big/JJ" is skipped.
      ArrayList<String> retList = new ArrayList<String>();
      String toks[] = inpStr.split("\\s+");
      for (String t : toks) {
        String fields[] = t.split("/");
        if (fields.length > 2 && fields[1].startsWith("J"))
          retList.add(ignoreCase ? fields[0].toLowerCase() : fields[0]);
      }
      return retList;
    }

    /**
     * Returns the whole string if it is a listed noun. Otherwise it returns every contiguous token
     * span that is listed: for "the red car" with "red car" and "car" listed, it returns ["red
     * car", "car"].
     */
    private ArrayList<String> GetMatchingNPs(String inpStr) {
      ArrayList<String> retList = new ArrayList<String>();
      if (nounMap.containsKey(inpStr))
        retList.add(inpStr);
      else {
        String toks[] = inpStr.split("\\s+");
        for (int ti=0 ; ti<toks.length; ti++) {
          String candSbj = new String("");
          for (int ti2=ti ; ti2<toks.length; ti2++) {
            // candSbj starts empty, so each span gains a leading space, which trim removes before
            // lookup and storage.
            candSbj = candSbj + " " + toks[ti2];
            if (nounMap.containsKey(candSbj.trim()))
              retList.add(candSbj.trim());
          }
        }
      }
      return retList;
    }
  }

  /**
   * Sums the values for a key as integers and skips any that fail to parse: "3", "x", "4" gives
   * "7", and all-invalid values give "0".
   */
  public static class SumReducer extends MapReduceBase implements
      Reducer<Text, Text, Text, Text> {

    Text result = new Text();

    public void reduce(Text key, Iterator<Text> values,
        OutputCollector<Text, Text> output, Reporter reporter)
        throws IOException {
      int sum = 0;
      while (values.hasNext()) {
        String s = values.next().toString().trim();
        try {
          sum += Integer.parseInt(s);
        } catch (NumberFormatException e) {}
      }
      result.set(sum + "");
      output.collect(new Text(key.toString()), result);
    }
  }

  /**
   * Arguments in order: verb file or "NONE", noun file, input pattern, output path, mode,
   * ignore_case flag, generate_np_ids flag.
   */
  public int run(String[] args) throws Exception {
    String verbFile       = args[0];
    String nounFile       = args[1];
    String inputPattern   = args[2];
    String outputPath     = args[3];
    String mode           = args[4];
    String ignoreCase     = args[5];
    String generateNPIds  = args[6];

    JobConf conf = new JobConf(getConf(), DependencyParseFeatureExtractor.class);
    DistributedCache.addCacheFile(new URI(nounFile), conf);
    // With "NONE" only the noun file is cached, so the mapper sees one local file and leaves
    // verbMap null.
    if (!verbFile.equals("NONE"))
        DistributedCache.addCacheFile(new URI(verbFile), conf);
   

    conf.setJobName("depParseFeatExtract");

    conf.setOutputKeyClass(Text.class);
    conf.setOutputValueClass(Text.class);

    conf.setMapperClass(SVOMapClass.class);
    conf.setReducerClass(SumReducer.class);

    conf.setNumMapTasks(50);
    conf.setNumReduceTasks(50);
    // The job tolerates up to 1% of map tasks failing before it fails.
    conf.setMaxMapTaskFailuresPercent(1);

    conf.set("noun_file", nounFile);
    conf.set("mode", mode);
    conf.set("ignore_case", ignoreCase);
    conf.set("generate_np_ids", generateNPIds);

    FileInputFormat.setInputPaths(conf, inputPattern);
    FileOutputFormat.setOutputPath(conf, new Path(outputPath));

    JobClient.runJob(conf);
    return 0;
  }

  public static void main(String[] args) throws Exception {
    int res = ToolRunner.run(new Configuration(),
        new DependencyParseFeatureExtractor(), args);
    System.exit(res);
  }
}
