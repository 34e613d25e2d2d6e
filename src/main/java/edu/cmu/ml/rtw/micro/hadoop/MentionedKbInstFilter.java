/*
 * Counts how often knowledge-base lexicon entries are mentioned in parsed documents, using Hadoop
 * MapReduce, then keeps the frequent ones and attaches a sampling probability to each. The entries
 * are category instances and relation argument pairs. run picks a mapper by input kind: an
 * Accumulo table, hazy parse files, raw documents, or lines that already hold counts. It also
 * ships a zip holding the kb file and conf.properties through the DistributedCache. Each document
 * mapper calls HelperMethods.setup once, which unpacks that zip and fills the shared static state,
 * before any processDoc call. Mappers emit "type\tnp" or "type\targ1 || arg2" keys with counts,
 * CombineClass sums them, and ReduceClass sums again, applies thresholds and writes "prob\tcount".
 */
package edu.cmu.ml.rtw.micro.hadoop;

import edu.cmu.ml.rtw.mapred.preprocess.HazyParseFileInputFormat2;
import edu.cmu.ml.rtw.mapred.preprocess.WritableHazyParseRecord;
import edu.cmu.ml.rtw.micro.accumulo.AccumuloJob;
import edu.cmu.ml.rtw.micro.accumulo.ConnectionInfo;
import edu.cmu.ml.rtw.micro.core.Document;
import edu.cmu.ml.rtw.micro.core.NounPhrase;
import edu.cmu.ml.rtw.micro.core.Sentence;
import edu.cmu.ml.rtw.micro.features.CategoryMentionFilter;
import edu.cmu.ml.rtw.micro.features.DocFeaturizer;
import edu.cmu.ml.rtw.micro.util.Config;
import edu.cmu.ml.rtw.micro.util.PropertiesLoader;
import edu.cmu.ml.rtw.micro.util.TrieTypedLexicon;
import edu.cmu.ml.rtw.micro.util.TrieTypedScoredLexicon;
import edu.cmu.ml.rtw.util.Properties;
import edu.cmu.ml.rtw.util.files.FileUtility;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.accumulo.core.data.Key;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.filecache.DistributedCache;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.ToolRunner;

import scala.Tuple3;

public class MentionedKbInstFilter extends AccumuloJob {
    /**
     * Static state shared by every mapper in a JVM; setup must run before processDoc, because df,
     * lexicon and sleepTime are only assigned there.
     */
    public static class HelperMethods {
	static TrieTypedScoredLexicon lexicon;
	static List<String> cnoneTypeInList = Arrays.asList("CNONE");
	static List<String> rnoneTypeInList = Arrays.asList("RNONE");
	static String prefix;
	/**
	 * Caps how many " ## "-separated surface forms of an entry go into the lexicon; it stays 1
	 * until setup reads maxStringForms, and the kb file is loaded only after that read.
	 */
	static int maxStringForms = 1;
	
	static DocFeaturizer df;
	static long sleepTime;
	
	/**
	 * Counts the entries the factory tried to add, so setup can print it beside lexicon.size() for
	 * comparison.
	 */
	static int cnt = 0;

	/**
	 * Turns one split kb line into lexicon entries: three fields make a category entry and four
	 * make a relation entry, while any other field count adds nothing.
	 */
	public static TrieTypedLexicon.TypeAssociationFactory taf =
	    new TrieTypedLexicon.TypeAssociationFactory() {
		// Keeps the first maxStringForms forms, e.g. "a ## b ## c" with maxStringForms 2 gives [a,
		// b].
		private List<String> getStringForms(String s) {
		    List<String> ret = new ArrayList<String>();
		    String[] parts = s.trim().split(" ## ");
		    if(parts.length < 1) return ret;
		    for(int i = 0; i < parts.length && i < maxStringForms; i++) {
			ret.add(parts[i]);
		    }
		    return ret;
		}

		public void create(String[] parts, TrieTypedLexicon lexicon) {
		    try {
			String pred = new String(parts[0]);

			if(parts.length == 3) {
			    // Category lexicon entry
			    for(String s : getStringForms(parts[1])) {
				String inst = new String(s);
				cnt++;
				lexicon.add(inst, pred);
			    }
			} else if(parts.length == 4) {
			    // Relation lexicon entry
			    for(String arg1 : getStringForms(parts[1])) {
				for(String arg2 : getStringForms(parts[2])) {
				    String str = new String
					(arg1.replace("_", " ") +
					 " || " +
					 arg2.replace("_", " "));
				    cnt++;
				    lexicon.add(str, pred);
				}
			    }
			}
		    } catch(Exception e) {
			System.err.println("Error creating lexicon entry: "
					   + parts[0] + "(" + parts[1] + ")");
			e.printStackTrace();
		    }
		}
	    };


	
	/**
	 * Finds the working directory, reads conf.properties into Config and the static fields, and
	 * then loads the lexicon; the order matters because the factory reads maxStringForms while
	 * loading.
	 */
	public static void setup(org.apache.hadoop.conf.Configuration conf) 
	throws IOException, InterruptedException {
	    String workingDir = "nell-current";
	    
	    // A null conf, as in main's test mode, keeps the relative "nell-current" directory and
	    // unzips nothing.
	    if(conf != null) {
		// In local mode the zip named by microNell.workingDirZip is unpacked next to itself and
		// its path without ".zip" is used; otherwise the first cache archive added by run is used.
		if(conf.get("mapred.job.tracker").equals("local")) {
		    workingDir = 
			conf.get("microNell.workingDirZip").replaceAll(".zip$","");
		    FileUtility.unZip(workingDir + ".zip");
		} else {
		    Path[] localFiles =
			DistributedCache.getLocalCacheArchives(conf);
		    workingDir = localFiles[0].toString();
		}
	    }

	    Properties p =
		PropertiesLoader.loadProps(workingDir+"/conf.properties");
	    
	    Config.relateOnlyCatKbInsts_$eq
		(p.getPropertyBooleanValue("relateOnlyCatKbInsts"));
	    Config.considerOnlyCatKbInsts_$eq
		(p.getPropertyBooleanValue("considerOnlyCatKbInsts"));
	    Config.relateOnlyRelKbInsts_$eq
		(p.getPropertyBooleanValue("relateOnlyRelKbInsts"));
	    Config.requireBothArgsInKB_$eq
		(p.getPropertyBooleanValue("requireBothArgsInKB"));
	    Config.maxLexLength_$eq
		(p.getPropertyIntegerValue("maxLexLength"));
	    
	    Config.npFinderClassName_$eq(p.get("npFinderClassName"));
	    
	    Config.maxSentLen_$eq(p.getPropertyIntegerValue("maxSentLen"));

	    maxStringForms = p.getPropertyIntegerValue("maxStringForms");

	    sleepTime = p.getPropertyLongValue("sleepTime");
	    prefix = p.get("prefix");

	    df = new DocFeaturizer();

	    lexicon = TrieTypedScoredLexicon.loadFromFile
		(workingDir+"/"+p.get("kbFile"), taf, p.getPropertyIntegerValue("trieSize"), 1.0);
	    System.err.println("loaded " + lexicon.size() + " lexicon entries.");
	    System.err.println("read " + cnt + " lexicon entries.");
	}

	/**
	 * Builds a per-document count map: each lexicon type matched by a featurizable noun phrase or
	 * noun-phrase pair adds 1 to its key. A document that fails to parse, or parses to null, gives
	 * an empty map.
	 */
	public static Map<String,Integer> processDoc(String docID, String value, Mapper.Context context) throws IOException, 
	InterruptedException {
	    Map<String,Integer> ret = new HashMap<String,Integer>();
	    Document d = null;
	    try {
		// Text containing "<?xml" is read as Stanford XML, and anything else is read as an already
		// parsed document; both parsers get "docID\tvalue" with a tab separator.
		d = value.contains("<?xml") ? 
		    Document.fromStanfordXMLString(docID + "\t" + value, "\t", true) : 
		    Document.fromString(docID + "\t" + value, Document.PreProcessingLevel.PARSED, "\t", true);
	    } catch(Exception e) {
		System.err.println("Error reading in document: " + docID 
				   + "\n" + e.getMessage());
		e.printStackTrace();
		return ret;
	    }
	    if (d == null) { return ret; }
	    List<Sentence> sents = df.getFeaturizableSents(d);
	    StringBuilder sb = null;
	    for(Sentence sent : sents) {		
		List<NounPhrase> nps = df.getNps(sent);
		for(NounPhrase np : nps) {
		    Set<String> types =
			CategoryMentionFilter.isFeaturizable(np, sent, lexicon);
		    // Null means the phrase has no lexicon type and adds no key.
		    if(types == null) continue;
		    for(String tp : types) {
			sb = new StringBuilder();
			sb.append(tp);
			sb.append("\t");
			sb.append(np.baseNp.content);
			String k = sb.toString();
			// Repeated mentions within one document sum here, e.g. three mentions of the same type
			// and phrase give one key with value 3.
			Integer cnt = ret.get(k);
			cnt = cnt == null ? 0 : cnt;
			ret.put(k, cnt+1);
		    }
		}

		// Pair keys put " || " between the two phrases, which is the marker ReduceClass splits on
		// to tell relation keys from category keys.
		List<Tuple3<NounPhrase, NounPhrase, Set<String>>> npPairs =
		    df.getFeaturizableNpPairs(nps, sent, lexicon);
		for(Tuple3<NounPhrase, NounPhrase, Set<String>> t : npPairs) {
		    for(String tp : t._3()) {
			sb = new StringBuilder();
			sb.append(tp);
			sb.append("\t");
			sb.append(t._1().baseNp.content);
			sb.append(" || ");
			sb.append(t._2().baseNp.content);
			String k = sb.toString();
			Integer cnt = ret.get(k);
			cnt = cnt == null ? 0 : cnt;
			ret.put(k, cnt+1);
		    }
		}
	    }
	    // Every processed document blocks for sleepTime milliseconds before its counts are
	    // returned.
	    Thread.sleep(sleepTime);
	    return ret;
	}
    }
    
    /**
     * Reads documents from Accumulo, using each row id as the document id.
     */
    public static class AccumuloMapClass 
	extends AccumuloJob.AccumuloMap<Text, IntWritable> {
	Text outKey = new Text("");
	IntWritable outVal = new IntWritable(1);
	
	@Override
	public void setup1(Mapper.Context context) throws IOException,
						   InterruptedException {
	    if(context != null) {
		HelperMethods.setup(context.getConfiguration());
	    }
	}

        /**
         * One output record is written for each distinct key in the document's map.
         */
        @Override
        public void processRecord(Key key, String value, Mapper.Context context)
	    throws IOException, InterruptedException {
	    Map<String,Integer> map =
		HelperMethods.processDoc(key.getRow().toString(), value, context);
	    for(Map.Entry<String,Integer> e : map.entrySet()) {
		outKey.set(e.getKey());
		outVal.set(e.getValue());
		output(outKey, outVal, context);
	    }
        }
    }
	
    /**
     * Reads text lines of the form "docID\tdocument". A line with no tab makes indexOf return -1,
     * and substring then throws.
     */
    public static class TextMapClass
        extends VisibleMap<LongWritable, Text, Text, IntWritable> {
	Text outKey = new Text("");
	IntWritable outVal = new IntWritable(1);
	int cnt = 0;
	
	@Override
	public void setup1(Mapper.Context context) throws IOException,
						   InterruptedException {
	    if(context != null) {
		HelperMethods.setup(context.getConfiguration());
	    }
	}

        @Override
        public void map(LongWritable key, Text value, Mapper.Context context)
	    throws IOException, InterruptedException {

	    System.err.println("doc length: " + value.getLength());

	    String valStr = value.toString();
	    int sepInd = valStr.indexOf("\t");
	    String docID = valStr.substring(0, sepInd);
	    
	    Map<String,Integer> map =
		HelperMethods.processDoc(docID, valStr.substring(sepInd+1),
					 context);
	    // Progress goes to stderr every 100 documents.
	    cnt++;
	    if(cnt % 100 == 0) {
		System.err.println(cnt);
	    }
	    context.progress();
	    for(Map.Entry<String,Integer> e : map.entrySet()) {
		outKey.set(e.getKey());
		outVal.set(e.getValue());
		output(outKey, outVal, context);
	    }
        }
    }

    /**
     * Has no setup, since it never touches the lexicon: it re-emits lines that already hold
     * counts, at least four tab-separated fields. Fields 0 and 1 form the key in the same
     * "type\tname" shape the other mappers build, field 3 is the count, and field 2 is ignored.
     */
    public static class KeyValueMapClass
        extends VisibleMap<LongWritable, Text, Text, IntWritable> {
	Text outKey = new Text("");
	IntWritable outVal = new IntWritable(1);
	int cnt = 0;
	@Override
        public void map(LongWritable key, Text value, Mapper.Context context)
	    throws IOException, InterruptedException {
	    	    String valStr = value.toString();
	    	    String[] parts = valStr.split("\t");
		    cnt++;
		    if(cnt % 1000 == 0) {
			System.err.println(cnt);
		    }
		    context.progress();
	    	    StringBuilder sb = new StringBuilder();
	    	    sb.append(parts[0]);
	    	    sb.append("\t");
	    	    sb.append(parts[1]);
	    	    outKey.set(sb.toString());
	    	    outVal.set(Integer.parseInt(parts[3]));
	    	    output(outKey, outVal, context);
        }
    }
    
    /**
     * Uses the input key's byte offset, as a string, as the document id.
     */
    static class HazyMapClass
	extends VisibleMap<LongWritable, WritableHazyParseRecord, Text, IntWritable> {
	Text outKey = new Text("");
	IntWritable outVal = new IntWritable(1);
	
	@Override
	public void setup1(Mapper.Context context) throws IOException,
						   InterruptedException {
	    if(context != null) {
		HelperMethods.setup(context.getConfiguration());
	    }
	}
	
        @Override
        public void map(
		LongWritable key, 
		WritableHazyParseRecord value, 
		Mapper.Context context)
	    throws IOException, InterruptedException {
	    String valStr = value.getRecord().toString();
	    Map<String,Integer> map =
		HelperMethods.processDoc(key.toString(), valStr,
					 context);
	    context.progress();
	    for(Map.Entry<String,Integer> e : map.entrySet()) {
		outKey.set(e.getKey());
		outVal.set(e.getValue());
		output(outKey, outVal, context);
	    }
        }
    }
    
    /**
     * Sums partial counts; its input and output types are the same, so Hadoop may apply it zero or
     * more times without changing the reducer's totals.
     */
    static class CombineClass
        extends VisibleReduce<Text, IntWritable, Text, IntWritable> {
	IntWritable outVal = new IntWritable(0);
	@Override
	public void reduce(Text key, Iterable<IntWritable> values,
			   Reducer.Context context)
	    throws IOException, InterruptedException {
	    int cnt = 0;
	    for(IntWritable v : values) {
		cnt += v.get();
	    }
	    outVal.set(cnt);
	    output(key, outVal, context);
	}
    }
    
    /**
     * Emits "prob\tcount" for each key that passes the thresholds.
     */
    static class ReduceClass
        extends VisibleReduce<Text, IntWritable, Text, Text> {
	Text outVal = new Text("");
	/**
	 * Each threshold stays 0, or false, when conf.properties lacks it: counts are never below 0 so
	 * nothing is dropped, and prob stays 1.0.
	 */
	int minCatInstCnt = 0;
	int minRelInstCnt = 0;
	int maxNpMentions = 0;
	boolean thresholdOnlyNone = false;
	    
	@Override
	public void setup1(Reducer.Context context) throws IOException,
						   InterruptedException {
	    String workingDir = "nell-current";

	    // Finds the working directory the same way HelperMethods.setup does, but here the
	    // configuration is assumed to be present.
	    if(context.getConfiguration().get("mapred.job.tracker").equals("local")) {
		workingDir = 
		    context.getConfiguration().get("microNell.workingDirZip").replaceAll(".zip$","");
		FileUtility.unZip(workingDir + ".zip");
	    } else {
		Path[] localFiles =
		    DistributedCache.getLocalCacheArchives(context.getConfiguration());
		workingDir = localFiles[0].toString();
	    }

	    Properties p =
		PropertiesLoader.loadProps(workingDir+"/conf.properties");

	    if(p.get("minCatInstCnt") != null) {
		minCatInstCnt = p.getPropertyIntegerValue("minCatInstCnt");
	    }

	    if(p.get("minRelInstCnt") != null) {
		minRelInstCnt = p.getPropertyIntegerValue("minRelInstCnt");
	    }
		
	    if(p.get("maxNpMentions") != null) {    
		maxNpMentions = p.getPropertyIntegerValue("maxNpMentions");
	    }
		
	    if(p.get("thresholdOnlyNone") != null) {    
		thresholdOnlyNone = p.getPropertyBooleanValue("thresholdOnlyNone");
	    }
	}
	    
	@Override
	public void reduce(Text key, Iterable<IntWritable> values,
			   Reducer.Context context)
	    throws IOException, InterruptedException {
	    long cnt = 0;
	    for(IntWritable v : values) {
		cnt += v.get();
	    }
	    String keyStr = key.toString();
	    // A key containing " || " is treated as a relation pair; a key without it is treated as a
	    // category instance.
	    boolean isRel = keyStr.split(" \\|\\| ").length > 1;
	    boolean isNone = keyStr.startsWith("CNONE") || keyStr.startsWith("RNONE");
	    // With thresholdOnlyNone set, only CNONE and RNONE keys face the minimum counts; otherwise
	    // every key does.
	    if(!thresholdOnlyNone || isNone) {
		if((isRel && cnt < minRelInstCnt) || (!isRel && cnt < minCatInstCnt)) {
		    return;
		}
	    }

	    StringBuilder sb = new StringBuilder();
	    double prob = 1.0;
	    if(maxNpMentions > 0) {
		// Gives the fraction of mentions that would keep about maxNpMentions: with maxNpMentions
		// 100, a count of 400 gives 0.25, while a count of 50 gives min(2.0, 1.0) = 1.0.
		prob = Math.min((double)maxNpMentions / cnt, 1.0);
	    }
	    sb.append(prob);
	    sb.append("\t");
	    sb.append(cnt);
	    outVal.set(sb.toString());
	    output(key, outVal, context);
	}
    }
    
    static int printUsage() {
	System.out.println("MentionedKbInstFilter <propertiesFile>");
	ToolRunner.printGenericCommandUsage(System.out);
	return -1;
    }
    
    /**
     * Expands a glob into file statuses, listing directories one level deep. It throws when the
     * path is missing or the pattern matches nothing.
     */
    static List<FileStatus> listFiles(FileSystem dfs, String input) throws Exception {
	FileStatus[] matches = dfs.globStatus(new Path(input));
	List<FileStatus> files = new ArrayList<FileStatus>();
	if(matches == null) {
	    throw new IOException("Input path does not exist: " + input);
	} else if(matches.length == 0) {
	    throw new IOException("Input Pattern " + input +
				  " matches 0 files");
	} else {
	    for(FileStatus globStat : matches) {
		if(globStat.isDir()) {
		    for(FileStatus stat : dfs.listStatus(globStat.getPath())) {
			files.add(stat);
		    }
		} else {
		    files.add(globStat);
		}
	    }
	}
	return files;
    }
    
    /**
     * Returns -1 on bad usage, 1 when the job fails and 0 on success.
     */
    public int run(String[] args) throws Exception {
	if (args.length != 1) {
	    return printUsage();
	}

	String propsFile = args[0];
	Properties p = PropertiesLoader.loadProps(propsFile);
	String localNellDir = p.get("localNellDir");
	String hdfsNellDir = p.get("hdfsNellDir");
	String prefix = p.get("prefix");

	boolean testMode = p.getPropertyBooleanValue("testMode");

	Job job = new Job(getConf());
	FileSystem dfs = FileSystem.get(job.getConfiguration());
	dfs.mkdirs(new Path(hdfsNellDir));

	File f = new File(localNellDir);
	if(!f.exists()) {
	    System.err.println("nellDir does not exist: " + localNellDir);
	    System.exit(1);
	}

	// The properties are written into the local directory before zipping, so the zip that setup
	// later reads holds this exact configuration.
	PropertiesLoader.saveProps(p, localNellDir+"/conf.properties");

	String[] sourceFiles = 
	    (p.get("kbFile")+",conf.properties").split(",");

	job.getConfiguration().set("mapred.job.map.memory.mb", p.get("mapred.job.map.memory.mb"));
	job.getConfiguration().set("mapred.job.reduce.memory.mb", p.get("mapred.job.reduce.memory.mb"));
	job.getConfiguration().set("mapred.map.child.java.opts", p.get("mapred.map.child.java.opts"));
	job.getConfiguration().set("mapred.reduce.child.java.opts", p.get("mapred.reduce.child.java.opts"));
	
	job.setReducerClass(ReduceClass.class);
	// The combiner works because map output values are IntWritable counts that CombineClass sums
	// into the same types.
	job.setCombinerClass(CombineClass.class);
	job.setNumReduceTasks(p.getPropertyIntegerValue("numReducers"));
	
	job.setMapOutputKeyClass(Text.class);
	job.setMapOutputValueClass(IntWritable.class);
	
	job.setOutputKeyClass(Text.class);
	job.setOutputValueClass(Text.class);
	
	job.setJarByClass(MentionedKbInstFilter.class);
	
	
	job.getConfiguration().set("mapred.compress.map.output", "true");
	
	job.getConfiguration().set("mapred.map.max.attempts", "50");
	job.getConfiguration().set("mapred.reduce.max.attempts", "100");
	job.getConfiguration().set("mapred.max.tracker.failures", "100");
	
	String input = p.get("hdfsInputDir");

	if(input.startsWith("Accumulo")) {
	    job.setMapperClass(AccumuloMapClass.class);
	    
	    // input has the form Accumulo__table__user__password__instance__zookeepers__splitSize
	    String[] parts = input.split("__");
	    String table = parts[1];
	    input = table;
	    String user = parts[2];
	    String passwd = parts[3];
	    String inst = parts[4];
	    String zookeepers = parts[5];
	    int splitSize = Integer.parseInt(parts[6]);
	    
	    ConnectionInfo ci = 
		new ConnectionInfo(table, user, passwd, inst, zookeepers);
	    
	    initInputFormat(job, ci, "data", "preprocessed");
	    // The table name is changed only after initInputFormat, so documents come from the base
	    // table and splits come from the "_preprocessed_ids" table.
	    ci.table += "_preprocessed_ids";
	    String ns = p.get("numSplits");
	    // A missing numSplits property is passed on as -1.
	    int numSplits = ns != null ? Integer.parseInt(ns) : -1;
	    initInputSplit(job, ci, splitSize, numSplits,
	    		   "preprocessed", "blah");
	    
	    addAccumuloJarsToClassPath(job, hdfsNellDir+"/../../lib");
	} else if(p.getPropertyBooleanValue("hazyInput")) {
	    job.setMapperClass(HazyMapClass.class);
	    job.setInputFormatClass(HazyParseFileInputFormat2.class);
	    FileInputFormat.setInputPaths(job, input + (testMode ? "/" + p.get("testFile") : ""));
	} else {
	    if(p.getPropertyBooleanValue("extractNps")) {
		job.setMapperClass(TextMapClass.class);
	    } else {
		job.setMapperClass(KeyValueMapClass.class);
	    }
	    job.setInputFormatClass(TextInputFormat.class);
	    
	    // A path ending in "filelist" names a local file that holds one input path per line; these
	    // are joined with commas.
	    if(input.endsWith("filelist")) {
		StringBuilder sb = new StringBuilder();
		for(String s : FileUtility.readFileIntoList(input)) {
		    if (sb.length() > 0) { sb.append(","); }
		    sb.append(s);
		}
		FileInputFormat.setInputPaths(job, sb.toString());
	    } else {
		FileInputFormat.setInputPaths(job, input + (testMode ? "/" + p.get("testFile") : ""));
	    }
	    
	    // When neither split size is configured, a large default minimum is set; if both are
	    // configured, only the minimum is applied.
	    if(p.get("mapred.max.split.size") == null && p.get("mapred.min.split.size") == null) {
		job.getConfiguration().set("mapred.min.split.size", "3221225472");
	    } else {
		if (p.get("mapred.min.split.size") != null) {
		    job.getConfiguration().set("mapred.min.split.size", p.get("mapred.min.split.size"));
		} else if (p.get("mapred.max.split.size") != null) {
		    job.getConfiguration().set("mapred.max.split.size", p.get("mapred.max.split.size"));
		}
	    }
	}

	
	String s = p.get("kbFile")
	    .replace("kb/", "").replace(".txt", "").replace(".gz", "");
	String s1 = "";
	for(String a : input
	    .replace("*", "").replace("//", "/").split(",")) {
	    String[] b = a.split("/");
	    if(s1.length() > 0) { s1+="."; }
	    s1 += b[b.length-1];
	}
	String s3 = "";
	if(p.get("minCatInstCnt") != null) {
	    s3 += ".c" + p.get("minCatInstCnt");
	}
	if(p.get("minRelInstCnt") != null) {
	    s3 += ".r" + p.get("minRelInstCnt");
	}
	if(p.get("maxNpMentions") != null) {
	    s3 += ".m" + p.get("maxNpMentions");
	}
	String outputDirName = hdfsNellDir + "/kb/"
	    + s + s3 + ".s" + p.get("maxSentLen")
	    + "." + s1.replace(".filelist", "");
	Path outputDir = new Path(outputDirName);

	// Any earlier output at this path is deleted recursively, so rerunning overwrites it.
	dfs.delete(outputDir, true);
	FileOutputFormat.setOutputPath(job, outputDir);
	
	String zipFile = hdfsNellDir+".zip";
	String localZipFile = localNellDir+".zip";
	// The zip holds only the kb file and conf.properties. It is copied to HDFS, overwriting any
	// older copy, and then added as the cache archive that both setup methods read as entry 0.
	FileUtility.createZipFile(localNellDir, sourceFiles, localZipFile);
	dfs.copyFromLocalFile(false, true, new Path(localZipFile), new Path(zipFile));
	DistributedCache.addCacheArchive(new Path(zipFile).toUri(), job.getConfiguration());
	// Local runs have these classes on their own classpath.
	if (!"local".equals(job.getConfiguration().get("mapred.job.tracker"))) {
		DistributedCache.addFileToClassPath(new Path(hdfsNellDir+"/../../lib/trove-2.0.4.jar"),
						    job.getConfiguration());
		DistributedCache.addFileToClassPath(new Path(hdfsNellDir+"/../../lib/factorie-0.10.1.jar"),
						    job.getConfiguration());
		DistributedCache.addFileToClassPath(new Path(hdfsNellDir+"/../../lib/scala-library-2.9.1.jar"),
						    job.getConfiguration());
		DistributedCache.addFileToClassPath(new Path(hdfsNellDir+"/../../lib/mallet.jar"),
						    job.getConfiguration());
		DistributedCache.addFileToClassPath(new Path(hdfsNellDir+"/../../lib/log4j-1.2.15.jar"),
						    job.getConfiguration());
		DistributedCache.addFileToClassPath(new Path(hdfsNellDir+
							     "/../../lib/stanford-corenlp-1.3.4.jar"),
						    job.getConfiguration());
		DistributedCache.addFileToClassPath(new Path(hdfsNellDir+
							     "/../../lib/src-scala.jar"),
						    job.getConfiguration());
	}
	
	
	job.setJobName("MentionedKbInstFilter:"+
		       p.get("sleepTime")+"ms");
	
	if (!job.waitForCompletion(true)) {
	    return 1;
	}

	return 0;
}
    
    public static void main(String[] args) throws Exception {
	// "test" mode runs processDoc over stdin lines of the form "docID\tdocument" with the
	// "nell-current" directory and prints "key\tcount" lines; any other arguments go to
	// ToolRunner.
	if(args.length > 0 && args[0].equals("test")) {
	    // For testing out map method
	    HelperMethods.setup(null);
	    
	    BufferedReader in =
		new BufferedReader(new InputStreamReader(System.in));
	    String line = "";
	    
	    while((line = in.readLine()) != null) {
		int sepInd = line.indexOf("\t");
		String docID = line.substring(0, sepInd);
		Map<String,Integer> map = 
		    HelperMethods.processDoc(docID,
					     line.substring(sepInd+1),
					     null);
		for(Map.Entry<String,Integer> e : map.entrySet()) {
		    System.out.println(e.getKey() + "\t" + e.getValue());
		}
	    }
	    System.exit(0);
	} else {
	    int res = ToolRunner.run(new Configuration(),
				     new MentionedKbInstFilter(),
				     args);
	    System.exit(res);
	}
    }
}
