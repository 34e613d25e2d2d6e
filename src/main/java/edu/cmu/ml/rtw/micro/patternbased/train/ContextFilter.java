/*
 * Filters pattern contexts with a Hadoop job. Each input line pairs a context with instance
 * counts, and the mapper looks the instances up in a typed lexicon to total, per ontology type,
 * overall counts, unambiguous counts, counts of mutually exclusive types and instance diversity.
 * With ranking off the job has no reducers, and each surviving line is written keyed by type. With
 * ranking on, lines are keyed by type plus a zero-padded score; the partitioner and comparators
 * give each type one reduce call in descending order, and the reducer keeps lines up to a top-k or
 * threshold cutoff. run zips the working directory, which both setup methods open before any
 * record is read.
 */
package edu.cmu.ml.rtw.micro.patternbased.train;

import edu.cmu.ml.rtw.micro.core.Ontology;
import edu.cmu.ml.rtw.micro.hadoop.VisibleMap;
import edu.cmu.ml.rtw.micro.hadoop.VisibleReduce;
import edu.cmu.ml.rtw.micro.util.ExperimentDescriptions;
import edu.cmu.ml.rtw.micro.util.Experiments;
import edu.cmu.ml.rtw.micro.util.PropertiesLoader;
import edu.cmu.ml.rtw.micro.util.TypedLexicon;
import edu.cmu.ml.rtw.util.Pair;
import edu.cmu.ml.rtw.util.Properties;
import edu.cmu.ml.rtw.util.files.FileUtility;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.filecache.DistributedCache;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Partitioner;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * Hadoop Tool whose run method configures the job that uses the nested mapper, partitioner,
 * comparators and reducer.
 */
public class ContextFilter extends Configured implements Tool
{
  /**
   * Field separator for both the input records and the records this job writes.
   */
  protected static final String tabStr = "\t";
  
  /**
   * CONTEXTS counts the records written, by the mapper when ranking is off and by the reducer when
   * it is on.
   */
  private enum Counts { INSTS_W_OCC_LESS_THAN_50, CONTEXTS }  
  
  /**
   * Turns one context line into at most one statistics record per ontology type, after dropping
   * types that have a subtype also being written.
   */
  static class MapClass extends VisibleMap<LongWritable, Text, Text, Text>
  {
    /**
     * Reused for every record instead of allocating a new Text each time.
     */
    Text outKey = new Text("");
    Text outVal = new Text("");
    Metric metric;
    float posPortionThreshold, posNegRatioThreshold;
    int diversityThreshold, frequencyThreshold;
    boolean doRanking;
    /**
     * Stays null when the debugKeys property is absent; contexts listed here get per-type instance
     * details in their records.
     */
    List<String> debugKeys;

    enum Metric {P, PLOGF, PLOGD, PLOGFLOGD};
    /**
     * Overwritten in setup1 from training.prefix; "cat" selects category behaviour, and any other
     * value is treated as relations.
     */
    String prefix = "cat";
    int instCntsThresh;
    TypedLexicon instLexicon;

    /**
     * Must run before map, because map depends on the thresholds, the metric, the Ontology tables
     * and the instance lexicon set here.
     */
    @Override
    public void setup1(Mapper.Context context) throws IOException, InterruptedException
    {
      String workingDir = "nell-current";
      // A null context (for example when the mapper is driven directly) falls back to the relative
      // directory "nell-current".
      if (context != null) {
        Configuration conf = context.getConfiguration();
        // In local mode the zip named by microNell.workingDirZip is unpacked next to itself; on a
        // cluster the first distributed-cache archive, added in run, is already unpacked.
        if (conf.get("mapred.job.tracker").equals("local")) {
          workingDir = conf.get("microNell.workingDirZip").replaceAll(".zip$", "");
          FileUtility.unZip(workingDir + ".zip");
        } else {
          Path[] localFiles = DistributedCache.getLocalCacheArchives(conf);
          workingDir = localFiles[0].toString();
        }
      }
      String propsFile = workingDir + "/conf.properties";
      Properties p = PropertiesLoader.loadProps(propsFile);
      this.metric = Metric.valueOf(p.get("training.factzor.context-filter.metric"));
      this.doRanking = p.getPropertyBooleanValue("training.factzor.context-filter.doRanking");
      this.prefix = p.get("training.prefix");
      this.posPortionThreshold = Float.parseFloat(p.get("training.factzor.posPortionThreshold"));
      this.posNegRatioThreshold = Float.parseFloat(p.get("training.factzor.posNegRatioThreshold"));
      this.diversityThreshold = Integer.parseInt(p.get("training.factzor.diversityThreshold"));
      this.frequencyThreshold = Integer.parseInt(p.get("training.factzor.frequencyThreshold"));
      this.instCntsThresh = p.getPropertyIntegerValue("training.factzor.contexts.instCntsThresh");
      String debugKeysStr = p.get("training.factzor.debugKeys");
      this.debugKeys = debugKeysStr == null ? null : Arrays.asList(debugKeysStr.split(ContextFilter.tabStr));
      double percInstances = p.getPropertyDoubleValue("training.factzor.contexts.percInstances");
      Ontology.init(workingDir);
      // Categories use the lexicon's default type-association setting and relations use
      // RelationFactzor's; percInstances is passed through to the loader.
      this.instLexicon = TypedLexicon.loadFromFile(workingDir + "/" + this.prefix + "-instances.txt", this.prefix.equals("cat") ? TypedLexicon.defaultTaf : RelationFactzor.taf, percInstances);
    }

    /**
     * Decides whether instType counts as negative evidence for type. For categories, or for a
     * single type without " || ", it is simply membership in the mutex set. For a compound
     * relation type "A || B", it is negative when any bar-separated type in A is mutex with the
     * relation's first argument category, or any type in B with the second. A missing category
     * mutex list for either argument throws.
     */
    protected boolean isNegInstType(String type, Set<String> mutexTypes, String instType) {
      if (prefix.equals("cat") || ! instType.contains(" || ")) return mutexTypes.contains(instType);
      String arg1Type = Ontology.argTypes.get(type).get(0);
      String arg2Type = Ontology.argTypes.get(type).get(1);
      Set<String> arg1MutexTypes = Ontology.catMutexLists.get(arg1Type); // Argument types are categories, so use the category mutex lists
      Set<String> arg2MutexTypes = Ontology.catMutexLists.get(arg2Type);
      if (arg1MutexTypes == null || arg2MutexTypes == null) {
        throw new RuntimeException("could not find mutex types for: " + arg1Type + "(" + arg1MutexTypes + "), " + arg2Type + "(" + arg2MutexTypes + ")"); 
      }
      String[] argTypeStrs = instType.split(Pattern.quote(" || "));
      boolean isNeg = false;
      for (String t : argTypeStrs[0].split(Factzor.barStrRegexPatt)) {
        if (arg1MutexTypes.contains(t)) {
          isNeg = true;
          break;
        }
      }
      if (isNeg) return true;
      for (String t : argTypeStrs[1].split(Factzor.barStrRegexPatt)) {
        if (arg2MutexTypes.contains(t)) {
          isNeg = true;
          break;
        }
      }
      return isNeg;
    }
    
    /**
     * Input is "context<TAB>@@" followed by instance/count entries. The first loop totals counts;
     * the second scores each type; the third drops a type whenever one of its subtypes is also
     * being written.
     */
    @Override
    public void map(LongWritable key, Text value, Mapper.Context context)
        throws IOException, InterruptedException {
      String[] parts = value.toString().split(ContextFilter.tabStr);
      String ctx = parts[0];
      // Contexts starting with "@^" are dropped without output.
      if (ctx.startsWith("@^")) return;
      String vStr = parts[1];
      int sum = 0;
      int instCnt = 0;
      Map<String, Integer> typeCounts = new HashMap<String, Integer>();
      Map<String, Integer> unAmbigTypeCounts = new HashMap<String, Integer>();
      Map<String, Set<String> > typeInsts = new HashMap<String, Set<String> >();
      
      try {
        for (String s : vStr.substring("@@".length()).split(Factzor.atStrRegexPatt)) {
          if (s.length() == 0) continue;
          String[] pts = s.split(Factzor.carretStrRegexPatt);
          // Interned because the same instance strings recur across many records.
          String inst = new String(pts[0]).intern();
          Set<TypedLexicon.TypeAssociation> typeInds = instLexicon.get(inst);
          // An unknown "UNLABELED_NP" still adds to sum below, so it lowers every type's positive
          // portion without counting toward any type.
          if (! inst.equals("UNLABELED_NP") && typeInds == null) continue;
          int cnt = Integer.parseInt(pts[1]);
          sum += cnt;
          if (typeInds == null) continue;
          instCnt++;
          // Each lexicon type of the instance plus all its supertypes, so a supertype's totals
          // include its subtypes' instances.
          Set<String> typesToIncrement = new HashSet<String>();
          for (TypedLexicon.TypeAssociation ta : typeInds) {
            String type = ta.type;
            typesToIncrement.add(type);
            Set<String> supers = Ontology.getSuperPredLists(prefix).get(type);
            if (supers != null) typesToIncrement.addAll(supers);
          }
          for (String type : typesToIncrement) {
            Set<String> insts = typeInsts.get(type);
            if (insts == null) {
              insts = new HashSet<String>();
              typeInsts.put(new String(type), insts);
            }
            insts.add(inst);
            Integer typeCnt = typeCounts.get(type);
            if (typeCnt == null) typeCnt = 0;
            // Totals all occurrences of the type, whether or not the instance is ambiguous.
            typeCounts.put(type, cnt + typeCnt);
            // A type is unambiguous for this instance only when none of the instance's other types
            // is mutex with it; types with no mutex list never enter unAmbigTypeCounts.
            Set<String> mutexTypes = Ontology.getMutexLists(prefix).get(type);
            if (mutexTypes == null) continue;
            boolean mutexFound = false;
            for (String type1 : typesToIncrement) {
              if (mutexTypes.contains(type1)) {
                mutexFound = true;
                break;
              }
            }
            if (! mutexFound) {
              typeCnt = unAmbigTypeCounts.get(type);
              if (typeCnt == null) typeCnt = 0;
              unAmbigTypeCounts.put(type, cnt + typeCnt);
            }
          }
        }
        boolean debug = debugKeys != null && debugKeys.contains(ctx);
        // Number of instances found for this context is so low that we don't want to consider it
        if (instCnt <= instCntsThresh) return;
        Map<String, Pair<Double, String> > typesToOutput = new HashMap<String, Pair<Double, String> >();
        for (Map.Entry<String, Integer> e : typeCounts.entrySet()) {
          String type = e.getKey();
          if (type.contains(" || ")) continue; // Skip compound " || " types
          // Prepare to compute the metric P
          int posSum = e.getValue();
          int posDiversity = typeInsts.get(type).size();
          Set<String> mutexTypes = Ontology.getMutexLists(prefix).get(type);
          Set<String> subTypes = Ontology.getSubPredLists(prefix).get(type);
          // Types with no mutex list are skipped because no negative count can be formed for them.
          if (mutexTypes == null) continue;
          int negUnAmbigSum = 0;
          Integer puam = unAmbigTypeCounts.get(type);
          // Comes straight from the type's own unambiguous total, which already includes subtype
          // instances because supertypes were incremented; the "+" marking below only affects the
          // debug string.
          int posUnAmbigSum = puam == null ? 0 : puam;
          StringBuilder instsStr = new StringBuilder();
          // Sum the unambiguous counts of mutex (negative) types, and mark the type and its subtypes as positive
          for (Map.Entry<String, Integer> e1 : unAmbigTypeCounts.entrySet()) {
            int cnt = e1.getValue();
            String t = e1.getKey();
            String sgn = "";
            if (isNegInstType(type, mutexTypes, t)) {
              sgn = "-";
              negUnAmbigSum += cnt;
            } else if (t.equals(type) || (subTypes != null && subTypes.contains(t))) {
              sgn = "+";
            }
            // Only the negative sum affects the scores; the signed per-type detail string is built
            // just for debug contexts.
            if (sgn.length() == 0 || ! debug) continue;
            instsStr.append(" ");
            instsStr.append(sgn);
            instsStr.append(t);
            instsStr.append(":");
            instsStr.append(cnt + "");
            Set<String> insts = typeInsts.get(t);
            // Instance names are listed only for sets of at most 10, keeping debug records short.
            if (insts.size() <= 10) {
              instsStr.append("[");
              for (String inst : insts) instsStr.append("," + inst);
              instsStr.append("]");
            }
          }
          // If ratio is Inf set ratio to be number of positive instances
          float ratio = posUnAmbigSum;
          if (negUnAmbigSum > 0) ratio = (float) posUnAmbigSum / (float) negUnAmbigSum;
          // Share of all labeled occurrences in this context, including unknown UNLABELED_NP, that
          // belong to this type.
          float posPortion = (float) posSum / (float) sum;
          // Nine tab-separated fields beginning with the context; the type itself travels as the
          // output key.
          String str = String.format("%s\t%.4f\t%.4f\t%s\t%s\t%s\t%s\t%s\t%s",
              ctx, posPortion, ratio, posDiversity, posSum, posUnAmbigSum, negUnAmbigSum, sum, instsStr);
          if (! doRanking) {
            typesToOutput.put(type, Pair.create(-1.0, str));
            continue;
          }
          double score = 0;
          // Example: posPortion 0.5 and sum 100 give 0.5 for P and about 0.5 × 4.605 = 2.30 for
          // PLOGF; a diversity of 1 makes both log-diversity metrics 0.
          switch (metric) {
          case P: score = posPortion; break;
          case PLOGF: score = posPortion * Math.log(sum); break;
          case PLOGD: score = posPortion * Math.log(posDiversity); break;
          case PLOGFLOGD: score = posPortion * Math.log(sum) * Math.log(posDiversity); break;
          }
          // The ranked record adds the type in front and the score before the detail string, so
          // posPortion is field index 2.
          str = String.format("%s\t%s\t%.4f\t%.4f\t%s\t%s\t%s\t%s\t%s\t%.4f\t%s",
              type, ctx, posPortion, ratio, posDiversity, posSum, posUnAmbigSum, negUnAmbigSum, sum, score, instsStr);
          typesToOutput.put(type, Pair.create(score, str));
        }
        Set<String> types = typesToOutput.keySet();
        for (Map.Entry<String, Pair<Double, String> > e : typesToOutput.entrySet()) {
          String type = e.getKey();
          Set<String> subTypes = Ontology.getSubPredLists(prefix).get(type);
          boolean foundSubtype = false;
          // Skip a type if one of its subtypes is also being output
          if (subTypes != null) {
            for (String t : types) {
              if (subTypes.contains(t)) {
                foundSubtype = true;
                break;
              }
            }
            // Only the most specific types are written; a supertype is dropped whenever one of its
            // subtypes survived the earlier checks.
            if (foundSubtype) continue;
          }
          String str = e.getValue().getRight();
          double score = e.getValue().getLeft(); 
          if (doRanking) {
            // The score is zero-padded to width 10 with 4 decimals, for example 2.3026 becomes
            // "00002.3026", so that string order of keys follows numeric order of the score.
            outKey.set(String.format("%s#%010.4f", type, score));
            outVal.set(str);
            output(outKey, outVal, context);
          } else {
            context.getCounter(Counts.CONTEXTS).increment(1);
            outKey.set(type);
            outVal.set(str);
            output(outKey, outVal, context);
          }
        }
      } catch (Exception e) {
        throw new RuntimeException("For key: " + ctx + ", value: " + vStr, e);
      }
    }
  }
  
  /**
   * Partitions on the part of the key before the last '#', so every line of a type reaches the
   * same reducer whatever its score.
   */
  static class PartitionerClass extends Partitioner<Text, Text>
  {

    @Override
    public int getPartition(Text key, Text value, int numPartitions) {
      String keyStr = key.toString();
      String real_key = keyStr.substring(0, keyStr.lastIndexOf('#'));
      int hashcode = real_key.hashCode();
      if (hashcode < 0) hashcode *= -1;
      return hashcode % numPartitions;
    }
  }
  
  /**
   * Groups keys by the type part before the last '#', so one reduce call receives all of a type's
   * lines; the comparison is reversed to match the descending sort.
   */
  static class GroupingComparatorClass extends Text.Comparator
  {

    public int compare(byte[] b1, int s1, int l1, byte[] b2, int s2, int l2) {
      String str1 = new String(b1, s1, l1); 
      String str2 = new String(b2, s2, l2);
      return str2.substring(0, str2.lastIndexOf('#')).compareTo(str1.substring(0, str1.lastIndexOf('#')));
   }
  }
  
  /**
   * Decodes both serialized keys to strings and orders them in reverse, putting a type's higher
   * zero-padded scores first within its group.
   */
  static class SortComparatorClass extends Text.Comparator
  {
    public int compare(byte[] b1, int s1, int l1, byte[] b2, int s2, int l2){
      String str1 = new String(b1, s1, l1); 
      String str2 = new String(b2, s2, l2);
      return str2.compareTo(str1);
   }
  }
  
  /**
   * Receives a type's ranked records in descending score order and writes them until the
   * configured cutoff is reached.
   */
  static class ReduceClass extends VisibleReduce<Text, Text, Text, Text>
  {
    Text outVal = new Text("");
    // Parameters obtained from conf
    double threshold = 0.0;
    /**
     * Set only for TOPK; threshold is set only for THRESH.
     */
    int k = 0;
    CutOffMethod method;
    enum CutOffMethod {TOPK, THRESH};

    @Override
    public void setup1(Reducer.Context context) throws IOException, InterruptedException {
      String workingDir = "nell-current";
      if (context != null) {
        Configuration conf = context.getConfiguration();
        if (conf.get("mapred.job.tracker").equals("local")) {
          workingDir = conf.get("microNell.workingDirZip").replaceAll(".zip$", "");
          FileUtility.unZip(workingDir + ".zip");
        } else {
          Path[] localFiles = DistributedCache.getLocalCacheArchives(conf);
          workingDir = localFiles[0].toString();
        }
      }
      String propsFile = workingDir + "/conf.properties";
      Properties p = PropertiesLoader.loadProps(propsFile);
      this.method = CutOffMethod.valueOf(p.get("training.factzor.context-filter.method"));
      // Both cutoff methods read the same val property, as an integer for TOPK and as a double for
      // THRESH.
      if (method == CutOffMethod.TOPK) this.k = p.getPropertyIntegerValue("training.factzor.context-filter.val");
      else if (method == CutOffMethod.THRESH) this.threshold = p.getPropertyDoubleValue("training.factzor.context-filter.val");
    }
    
    @Override
    public void reduce(Text key, Iterable<Text> values, Reducer.Context context)
        throws IOException, InterruptedException {
      int cnt = 0;
      for (Text v : values) {
        // Each record is written before the cutoff check, so the record that triggers the cutoff
        // is itself kept.
        output(v, outVal, context);
        String[] parts = v.toString().split(ContextFilter.tabStr);
        // Field index 2 of a ranked record is its positive portion, which the THRESH cutoff tests.
        double score = Double.parseDouble(parts[2]);
        cnt++;
        context.getCounter(Counts.CONTEXTS).increment(1);
        if (method == CutOffMethod.TOPK && cnt == k || method == CutOffMethod.THRESH && score < threshold) {
          // Split drops a trailing empty field, so records without debug details have 10 parts and
          // end the group; debug records, with 11, let the loop continue. Example: k = 3 writes
          // three non-debug records and returns.
          if (parts.length != 10) continue;
          return;
        }
      }
    }
    
  }

  /**
   * Returns -1 so that run reports a usage error as a non-zero exit code.
   */
  static int printUsage() {
    System.out.println("ContextFilter <propertiesFile>");
    ToolRunner.printGenericCommandUsage(System.out);
    return -1;
  }

  /**
   * Configures and submits the context filter map/reduce job.
   * @throws Exception When the job cannot be set up or run.
   */
  public int run(String[] args) throws Exception {
    // The single argument is the properties file, which gives the local and HDFS base directories,
    // the prefix and every filter setting.
    if (args.length != 1) return printUsage();
    String propsFile = args[0];
    Properties p = PropertiesLoader.loadProps(propsFile);
    String prefix = p.get("training.prefix");
    String localNellDir = p.get("training.localBaseDir") + "/" + p.get("training.nellDir");
    String hdfsNellDir = p.get("training.hdfsBaseDir") + "/" + p.get("training.nellDir");

    Job job = new Job(getConf());
    FileSystem dfs = FileSystem.get(job.getConfiguration());
    boolean localMode = job.getConfiguration().get("mapred.job.tracker").equals("local");

    // Context filter reads the output of the FACTZOR_CTX phase and outputs types
    // along with metrics (#positive, #negative, #total, ratios ..) and instances

    File f = new File(localNellDir);
    if (! f.exists()) {
      System.err.println("nellDir does not exist: " + localNellDir);
      System.exit(1);
    }
    Experiments.Phase prevPhase = Experiments.Phase.FACTZOR_CTX;
    String prevDesc = ExperimentDescriptions.getDesc(prevPhase, p);
    Experiments.Phase thisPhase = Experiments.Phase.FACTZOR_FIL;
    String thisDesc = ExperimentDescriptions.getDesc(thisPhase, p);
    // The properties are saved into the working directory so that the zip built below carries the
    // conf.properties both setup methods read.
    PropertiesLoader.saveProps(p, localNellDir+"/conf.properties");

    String[] sourceFiles = (p.get("training.factzor.context-filter.requiredFiles") + ",conf.properties").split(",");
    // Test mode inserts ".test" into both zip names, keeping them apart from the normal archive.
    String zipFile = hdfsNellDir + "." +
        (p.getPropertyBooleanValue("training.testMode") ? "test." : "") + "zip";
    String localZipFile = localNellDir + "." +
        (p.getPropertyBooleanValue("training.testMode") ? "test." : "") + "zip";

    FileUtility.createZipFile(localNellDir, sourceFiles, localZipFile.toString());  

    // Overwrites any earlier copy of the zip on HDFS and keeps the local zip.
    dfs.copyFromLocalFile(false, true, new Path(localZipFile), new Path(zipFile));
    if (! localMode) {
      // The archive added here is the one the setup methods find first among the local cache
      // archives.
      DistributedCache.addCacheArchive(new Path(zipFile).toUri(), job.getConfiguration());  
      DistributedCache.addFileToClassPath(new Path(hdfsNellDir+"/../../lib/trove-2.0.4.jar"), job.getConfiguration());
    }

    job.setMapperClass(MapClass.class);
    
    // Without ranking the job is map-only, so mapper records are the final output and the
    // partitioner and comparators are unused.
    if (! p.getPropertyBooleanValue("training.factzor.context-filter.doRanking")) job.setNumReduceTasks(0);
    else {
      job.setNumReduceTasks(100);
      job.setReducerClass(ReduceClass.class);
      job.setPartitionerClass(PartitionerClass.class);
      job.setGroupingComparatorClass(GroupingComparatorClass.class);
      job.setSortComparatorClass(SortComparatorClass.class);
    }
    
    job.setMapOutputValueClass(Text.class);
    job.setMapOutputKeyClass(Text.class);
    job.setOutputKeyClass(Text.class);
    job.setOutputValueClass(Text.class);
    
    job.setJarByClass(ContextFilter.class);

    job.setInputFormatClass(TextInputFormat.class);
    
    job.getConfiguration().set("mapred.compress.map.output", "true");
    job.getConfiguration().set("mapred.job.map.memory.mb", "2000");
    job.getConfiguration().set("mapred.job.reduce.memory.mb", "2000");
    job.getConfiguration().set("mapred.child.java.opts", "-Xmx1300M");

    job.setJobName("ContextFilter:" + prefix + ":" + thisDesc);

    // Reads the output directory written by the FACTZOR_CTX phase for the same prefix.
    FileInputFormat.setInputPaths(job, hdfsNellDir + "/" + prefix + "-contexts" + "/" + prevDesc);

    Path outputDir = new Path(hdfsNellDir + "/" + prefix + "-contexts" + "/" + thisDesc);
    // An earlier output directory is removed first, because FileOutputFormat refuses to write into
    // an existing one.
    dfs.delete(outputDir, true);
    FileOutputFormat.setOutputPath(job, outputDir);

    // Blocks until the job finishes, printing progress, and maps failure to exit code 1.
    if (! job.waitForCompletion(true)) return 1;
    
    return 0;
  }

  public static void main(String[] args) throws Exception
  {
    // "test-map" hands the arguments to VisibleMap.main with a fresh mapper instead of submitting
    // a job.
    if (args.length > 0 && args[0].equals("test-map")) {
      MapClass m = new MapClass();
      VisibleMap.main(args, m);
      return;
    }
    int res = ToolRunner.run(new Configuration(), new ContextFilter(), args);
    System.exit(res);
  }
}
