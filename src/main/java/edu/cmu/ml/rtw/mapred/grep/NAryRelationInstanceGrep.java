/*
 * Runs a Hadoop job with the old mapred API that finds sentences whose noun phrases together form
 * a listed n-ary relation instance. configure reads the case flag and the first cached file, and
 * initializePhraseTrie builds from it one trie per argument position, an instance-to-relation map
 * and a lowercase-to-original map. These are static, so all mapper instances in one JVM share
 * them. map extracts noun phrases, requires each trie to match at least one of them, forms every
 * ordered combination of distinct phrases and emits relation and instance as the key with the
 * whole input line as the value.
 */
package edu.cmu.ml.rtw.mapred.grep;

import edu.cmu.ml.rtw.mapred.cbl.ExtractorBase;

import gnu.trove.TIntArrayList;
import gnu.trove.TIntHashSet;
import gnu.trove.TIntIterator;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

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
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.speedblue.util.Trie;

public class NAryRelationInstanceGrep extends Configured implements Tool {
    
    public static class NAryGrepMapClass extends MapReduceBase
            implements Mapper<LongWritable, Text, Text, Text> {
        
       protected final static int trieSize = 40000;       
       protected final static String tabStr = "\t";
       protected final static String phraseDelimStr = " ## ";
       protected final static String spaceStr = " ";
       protected final static String cntStr = "#CNT#";
       protected final static Text spaceText = new Text(spaceStr);
       protected final static Text cntText = new Text(cntStr);       
              
       /**
        * Trie i holds field i of every instance, so the list length equals the largest field count
        * seen in the file.
        */
       private static ArrayList<Trie> phraseTries = new ArrayList<Trie>();
       private static boolean isCaseInSensitiveMatch = false;
       
       /**
        * Maps a full instance string, fields joined by " ## ", to its relation name; only the
        * first relation listed for a given instance is kept.
        */
       private static HashMap instance2RelationMap = new HashMap();
       /**
        * Later lines with the same lowercased form overwrite earlier ones, so the last original
        * casing wins.
        */
       private static HashMap lowerCase2CasePreservedInstMap = new HashMap();
       
       /**
        * Each line is relName TAB instance, with instance fields joined by " ## ". For example
        * "r\tA ## B" puts "A" in trie 0 and "B" in trie 1. Lines without a tab throw inside the
        * loop and are silently skipped.
        */
       public static void initializePhraseTrie(String phrasesFile) {
          int relCnt = 0;
          
          try
          {
            BufferedReader in = new BufferedReader(new FileReader(phrasesFile));
            String str; 
            while ((str = in.readLine()) != null) {
                try
                {
                   String[] parts = str.split(tabStr);
                   String relName = parts[0];
                   String inst = parts[1];
                   
                   if (!instance2RelationMap.containsKey(inst)) {
                       instance2RelationMap.put(inst, relName);
                   }
                   
                   relCnt += 1;
                   // The tries hold lowercase fields in this mode, and the map keeps the way back
                   // to the original instance string.
                   if (isCaseInSensitiveMatch) {
                       String lcInst = inst.toLowerCase();
                       lowerCase2CasePreservedInstMap.put(lcInst, inst);
                       inst = lcInst;
                   }
                   
                   String[] fields = inst.split(phraseDelimStr);
                   for (int fi = 0; fi < fields.length; fi++) {
                     if (phraseTries.size() <= fi) {
                        phraseTries.add(new Trie(trieSize));
                     }
                     
                     // A phrase already present keeps its first value; map only checks getEntry
                     // against -1, so the stored count is never read back.
                     if (phraseTries.get(fi).getEntry(fields[fi]) == -1) {
                        phraseTries.get(fi).addEntry(fields[fi], relCnt);
                     }
                   }
              }
              catch (Exception e)
              {                   
              }
            }
            in.close();
          }
          catch (Exception e)
          {
            // Only failures opening or reading the file reach here; per-line errors are swallowed
            // above.
            throw new RuntimeException("Cannot read phrases file " + phrasesFile, e);
          }
       }     
      
       public void map(LongWritable key, Text value,
                OutputCollector<Text, Text> output, Reporter reporter) throws IOException {
           
           List<ExtractorBase.MatchData> npMatches = new ArrayList<ExtractorBase.MatchData>();
           String line = value.toString();

           int sepInd = line.indexOf(tabStr);
           if (sepInd == -1) sepInd = line.length();
           
           // Tokens come from the text before the first tab, split on single spaces.
           String[] tokens = line.substring(0, sepInd).split(spaceStr);
           // Tries every token position with both the before-pattern and after-pattern extractors;
           // List.contains removes duplicates using MatchData equality.
           for (int startIndex = tokens.length - 1; startIndex >= 0; startIndex--) {
               List<ExtractorBase.MatchData> mds = ExtractorBase.extractInstanceBeforePattern(startIndex, tokens);
               if (mds != null && mds.size() > 0) {
                   for (ExtractorBase.MatchData md : mds) {
                       if (!npMatches.contains(md)) {
                           npMatches.add(md);
                       }
                   }
               }
               
               mds = ExtractorBase.extractInstanceAfterPattern(startIndex, tokens);
               if (mds != null && mds.size() > 0) {
                   for (ExtractorBase.MatchData md : mds) {
                       if (!npMatches.contains(md)) {                       
                           npMatches.add(md);
                       }
                   }
               }               
           }
           
           ArrayList<TIntHashSet> trieIdx2MatchedNPIdx = new ArrayList<TIntHashSet>();
           
           // Every trie must match, so a sentence must supply phrases for as many positions as the
           // longest instance in the file.
           int numArgs = phraseTries.size();
           boolean argumentMissing = false;
           for (int ti = 0; ti < numArgs; ti++) {
               trieIdx2MatchedNPIdx.add(new TIntHashSet());
               for (int mi = 0; mi < npMatches.size(); mi++) {
                   String mStr = npMatches.get(mi).content;
                   if (isCaseInSensitiveMatch) {
                       mStr = mStr.toLowerCase();      
                   }
                   
                   if (phraseTries.get(ti).getEntry(mStr) != -1) {
                       trieIdx2MatchedNPIdx.get(ti).add(mi);
                   }
               }
               
               // One unmatched position ends the check, and the sentence produces no output.
               if (trieIdx2MatchedNPIdx.get(ti).size() == 0) {
                   argumentMissing = true;
                   break;
               }
           }
           
           if (!argumentMissing) {
               // all the arguments matched by nps in the sentence, put them in all possible combinations     
               ArrayList<TIntArrayList> candidateInsts = new ArrayList<TIntArrayList>();                             
               // Builds ordered tuples of phrase indexes, one position at a time. If position 0
               // matched {0,2} and position 1 matched {1,2}, the tuples are [0],[2], then
               // [0,1],[2,1],[0,2]; [2,2] is skipped because one phrase cannot fill two positions.
               // Order follows hash-set iteration.
               for (int ti = 0; ti < numArgs; ti++) {
                   ArrayList<TIntArrayList> newCandidateInsts = new ArrayList<TIntArrayList>();
                   TIntIterator iter = trieIdx2MatchedNPIdx.get(ti).iterator();
                   while (iter.hasNext()) {
                       int mi = iter.next();
                       if (ti == 0){
                           TIntArrayList newKey = new TIntArrayList();
                           newKey.add(mi);
                           newCandidateInsts.add(newKey);
                       } else {                   
                           for (int ci = 0; ci < candidateInsts.size(); ci++) {
                               if (!candidateInsts.get(ci).contains(mi)) {
                                   TIntArrayList newKey = (TIntArrayList) candidateInsts.get(ci).clone();
                                   newKey.add(mi);
                                   newCandidateInsts.add(newKey);
                               }
                           }                           
                       }
                   }                    
                   candidateInsts = newCandidateInsts;
               } 
               
               for (int ci = 0; ci < candidateInsts.size(); ci++) {  
                   // Joins the phrase texts with " ## " so the result has the same form as the
                   // instance strings from the file.
                   String candInst = "";
                   for (int mi = 0; mi < candidateInsts.get(ci).size(); mi++) {      
                       if (candInst.length() > 0) {
                           candInst += phraseDelimStr;
                       }
                       candInst += npMatches.get(candidateInsts.get(ci).get(mi)).content;
                   }
                   
                   String casePreservedInst = candInst;
                   if (isCaseInSensitiveMatch) {
                       // Yields null when the combination is not a listed instance, even though
                       // each phrase matched its trie alone.
                       casePreservedInst = (String) lowerCase2CasePreservedInstMap.get(candInst.toLowerCase());
                   }   
                   
                   if (casePreservedInst != null) {
                       // Only exact listed instances are emitted, under their first relation name.
                       String relName = (String) instance2RelationMap.get(casePreservedInst);
                       if (relName != null) {     
                           String finalKey = relName + tabStr + casePreservedInst;
                           Text outKey = new Text(finalKey);         
                           Text outVal = new Text(line);

                           output.collect(outKey, outVal); 
                       }

                   }
               }
           }          
       }   
       
       public void configure(JobConf job) {
           try {
               // Any value other than "true", ignoring case, including a missing one, selects
               // case-sensitive matching.
               isCaseInSensitiveMatch = Boolean.parseBoolean(job.get("is_case_insensitive"));
               
               Path[] localFiles = DistributedCache.getLocalCacheFiles(job);
               
               // If this fails, the IOException is only printed and the tries stay empty. With
               // zero positions, candidateInsts stays empty and map emits nothing.
               initializePhraseTrie(localFiles[0].toString());
           }     
           catch (IOException ioe) {            
               System.err.println(ioe.toString());
           }
       }
       
       private String getTag(String tokenWithPos) {
           int tagInd = tokenWithPos.lastIndexOf("/");
           return tokenWithPos.substring(tagInd + 1);
       }
 
       private String getToken(String tokenWithPos) {
           int tagInd = tokenWithPos.lastIndexOf("/");
           // Strips the part after the last slash, e.g. "dog/NN" gives "dog"; a token without a
           // slash is returned unchanged.
           return tagInd >= 0? tokenWithPos.substring(0, tagInd) : tokenWithPos;
       }       
    }
   
    
    static int printUsage() {
      System.out.println("NAryRelationInstanceGrep <input> <output> <instancesQueriesFile> <is_case_insensitive>");
      ToolRunner.printGenericCommandUsage(System.out);
      return -1;
    }
      
    public int run(String[] args) throws Exception {
        
      // Expects four arguments: input path, output path, instances file and case flag.
      JobConf conf = new JobConf(getConf(), NAryRelationInstanceGrep.class);
        
      if (args.length != 4) {
        return printUsage();
      }
      conf.setJobName("NAryRelationInstanceGrep");
      
      
      FileInputFormat.setInputPaths(conf, args[0]);      
      // The instances file becomes the first local cache file, which configure reads.
      DistributedCache.addCacheFile((new Path(args[2])).toUri(), conf);
      
      conf.set("is_case_insensitive", args[3]);

      conf.setMapperClass(NAryGrepMapClass.class);
      // No reducer class is set, so the old API's identity reducer passes the pairs through,
      // sorted by key into ten output files.
      conf.setNumReduceTasks(10);
      FileOutputFormat.setOutputPath(conf, new Path(args[1]));

      conf.setOutputKeyClass(Text.class);

      conf.setOutputValueClass(Text.class);
      // runJob blocks until the job ends and throws if it fails, so reaching the return means
      // success.
      JobClient.runJob(conf);
      return 0;
    }

    public static void main(String[] args) throws Exception {
      int res = ToolRunner.run(new Configuration(), new NAryRelationInstanceGrep(), args);
      System.exit(res);
    }
}
