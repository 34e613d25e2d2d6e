/*
 * Trains one mistake-driven, multiplicative weight classifier per label on the labeled examples,
 * running one Hadoop job per iteration from beginIter to endIter inclusive. run builds the label
 * list, the screened feature list and, when needed, a starting models file in the local nell
 * directory. It zips them with conf.properties, ships the archive through the distributed cache,
 * and launches the job; after iteration 1 the starting models are the concatenated output of the
 * previous iteration. Each mapper rebuilds per-label weight vectors in setup1, updates them over
 * its examples in map and emits them all in cleanup1. The reducer averages each label's vectors
 * into one text line, so every part must agree on the feature order: "<default>" first, then the
 * screened features in file order.
 */
package edu.cmu.ml.rtw.micro.patternbased.train;

import cc.mallet.classify.Classification;
import cc.mallet.types.Instance;

import edu.cmu.ml.rtw.micro.classify.Classifier;
import edu.cmu.ml.rtw.micro.classify.MBWClassifier;
import edu.cmu.ml.rtw.micro.core.Ontology;
import edu.cmu.ml.rtw.micro.hadoop.VisibleMap;
import edu.cmu.ml.rtw.micro.hadoop.VisibleReduce;
import edu.cmu.ml.rtw.micro.util.ExperimentDescriptions;
import edu.cmu.ml.rtw.micro.util.Experiments;
import edu.cmu.ml.rtw.micro.util.PropertiesLoader;
import edu.cmu.ml.rtw.micro.util.TypedLexicon;
import edu.cmu.ml.rtw.util.Properties;
import edu.cmu.ml.rtw.util.files.FileUtility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.filecache.DistributedCache;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.ArrayWritable;
import org.apache.hadoop.io.FloatWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.apache.log4j.Logger;

/***
 * Hadoop mapper/reducer that trains the MBW classifiers on the labeled
 * examples, one iteration per job.
 ***/
public class MBWTrainer extends Configured implements Tool {

  // static members

  protected final static String tabStr = "\t";
  /**
   * Static, and overwritten from training.models.debug in the mapper's setup1, so the value read
   * last applies to every later debug check in this JVM.
   */
  static boolean debug = false;
  private static final Logger log = Logger.getLogger(MBWTrainer.class);
  /**
   * Hadoop counters; map increments TotalExamples once for each example that passes its label
   * filter.
   */
  private static enum Counts {PersonMistakes, TotalExamples};

  /**
   * Fixing the element class in the no-argument constructor lets Hadoop create and deserialize
   * these map output values without extra type information.
   */
  public static class FloatArrayWritable extends ArrayWritable {
    public FloatArrayWritable() {
      super(FloatWritable.class);
    }

    /**
     * Joins the elements with tabs and trims the trailing tab, so [0.5, 1.0] prints as "0.5\t1.0".
     */
    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder();
      for (Writable w : get())
        sb.append(w.toString() + "\t");
      return sb.toString().trim();
    }

    /**
     * Inverse of toString: each tab-separated field is parsed as a float, so "0.5\t1.0" gives a
     * two-element array; a non-numeric field throws NumberFormatException.
     */
    public static FloatArrayWritable fromString(String s) {
      FloatArrayWritable faw = new FloatArrayWritable();
      String[] parts = s.split("\\t");
      FloatWritable[] fwa = new FloatWritable[parts.length];
      int i=0;
      for (String part : parts)
        fwa[i++] = new FloatWritable(Float.parseFloat(part));
      faw.set(fwa);
      return faw;
    }
  }
  
  // mapper

  static class MapClass extends VisibleMap<LongWritable,Text,Text,FloatArrayWritable> {

    /**
     * Replaced by training.prefix in setup1; it selects which labels, features and models files
     * are read.
     */
    String prefix = "cat";
    String modelsFile = "";
    boolean loadInitialWeights = false;
    boolean useExampleWeights = false;
    /**
     * Reused for every record emitted by cleanup1 rather than allocated per label.
     */
    Text outKey = new Text();
    FloatArrayWritable outVal = new FloatArrayWritable();

    // per label: positive weights followed by negative weights, 2*numFeats in total
    Map<String,float[]> params;
    /**
     * Maps a feature name to its position in each weight vector; position 0 is always "<default>".
     */
    Map<String,Integer> featureIndices;
    /**
     * Buffer of FloatWritable objects allocated once in setup1 and refilled for each label in
     * cleanup1.
     */
    FloatWritable[] fwa;

    Classifier mbwc;
    List<String> labels;
    List<String> posConditionNames;
    List<String> negConditionNames;
    /**
     * Decides, for each label, whether an example counts as positive, negative or neither for that
     * label's classifier.
     */
    ExampleConditions conditions;

    // constants for controling the firing of the mistake-bound update rule
    float thresh;
    float margin;
    /**
     * Counts the "<default>" feature too; each label's vector holds 2*numFeats weights.
     */
    int numFeats;

    // the promotion/demotion update rates
    float alpha;
    float beta;

    // the initial weights to use for weights not loaded from models.txt
    float initialPosWeight;
    float initialNegWeight;

    /**
     * Passed to createInstance for every example.
     */
    private boolean normalizeInputVector;
    
    /**
     * The steps run in dependency order: find the working directory, read the properties, build
     * the feature index, then size the weight vectors from it; params must not be built before
     * numFeats is known.
     */
    @Override
    public void setup1(Context context) throws IOException, InterruptedException {
    	try {
    		InetAddress addr = InetAddress.getLocalHost();
    		String hostname = addr.getHostName();
    		// fail the task on a known bad node
    		if(hostname.equals("badnode.example")) {
    			throw new RuntimeException("Found the bad node! (badnode.example)");
    		}
    	} catch(UnknownHostException e) {}
    	
      // Used as-is when context is null, as with the test-map entry point in main.
      String workingDir = "nell-current";
      if (context != null) {
        // load the unzipped working directory from the distributed cache
        Configuration conf = context.getConfiguration();
        // With the local job tracker the archive is unzipped beside itself, e.g. "jobs/nell.zip"
        // gives the directory "jobs/nell"; otherwise the first cached archive, the one run adds,
        // is the working directory.
        if (conf.get("mapred.job.tracker").equals("local")) {
          workingDir = conf.get("microNell.workingDirZip").replaceAll(".zip$","");
          FileUtility.unZip(workingDir+".zip");
        } else {
          Path[] localFiles = DistributedCache.getLocalCacheArchives(conf);
          workingDir = localFiles[0].toString();
        }
      }

      
      // read in the config variables
      Properties p = PropertiesLoader.loadProps(workingDir + "/conf.properties");
      prefix = p.get("training.prefix");
      debug = Boolean.parseBoolean(p.get("training.models.debug"));
      useExampleWeights = Boolean.parseBoolean(p.get("training.models.useExampleWeights"));
      normalizeInputVector = Boolean.parseBoolean(p.get("training.models.normalizeInputVector"));
      loadInitialWeights = Boolean.parseBoolean(p.get("training.models.loadInitialWeights"));
      // Comma-separated lists handed to ExampleConditions to classify examples per label.
      posConditionNames = Arrays.asList(p.get("training.models.posConditionNames").split(","));
      negConditionNames = Arrays.asList(p.get("training.models.negConditionNames").split(","));
      thresh = Float.parseFloat(p.get("training.mbw.thresh"));
      margin = Float.parseFloat(p.get("training.mbw.margin"));
      alpha = Float.parseFloat(p.get("training.mbw.alpha"));
      beta = Float.parseFloat(p.get("training.mbw.beta"));
      initialPosWeight = Float.parseFloat(p.get("training.mbw.initialPosWeight"));
      initialNegWeight = Float.parseFloat(p.get("training.mbw.initialNegWeight"));

      // load the globals
      Ontology.init(workingDir);
      conditions = new ExampleConditions(posConditionNames, negConditionNames);

      // load the current models
      modelsFile = workingDir + "/" + prefix + "-models.txt";
      // Indices follow the screened-feats file order after "<default>", matching the order run
      // uses when it writes priors.
      int i=0; // index 0 is the default feature
      featureIndices = new HashMap<String,Integer>();
      featureIndices.put("<default>", i++);
      List<String> features = new ArrayList<String>();
      features.add("<default>");
      for (String line : FileUtility.readFileIntoList(workingDir + "/" + prefix + "-screened-feats.txt")) {
        String[] parts = line.split("\\t");
        featureIndices.put(parts[0], i++);
        features.add(new String(parts[0]));
      }

      // initialize the mbw classifiers
      numFeats = featureIndices.size();
      mbwc = new MBWClassifier(featureIndices);
      mbwc.setFeatureIndices(featureIndices, features);
      labels = FileUtility.readFileIntoList(workingDir + "/" + prefix + "-labels.txt");
      params = new HashMap<String,float[]>();
      // run sets this flag to true when it wrote prior weights or from iteration 2 onward, so the
      // models file is then expected in the archive.
      if (loadInitialWeights) {
        // read in the current params from an existing model file
        BufferedReader in = new BufferedReader(new FileReader(modelsFile));
        try {
        String line = ""; 
        while((line = in.readLine()) != null) {
          // The label is the text before the first tab; a line with no tab makes indexOf return -1
          // and substring throw.
          String name = new String(line.substring(0, line.indexOf("\t")));
          // Model lines for labels absent from the labels file are skipped.
          if(!labels.contains(name)) { continue; }
          mbwc.loadFromString(line);
          params.put(name, mbwc.getParams());
        }
        } finally {
          in.close();
        }
      } else {
        // initialize the models here
        for (String label : labels) {
          float[] newParams = new float[2*numFeats];
          for (int j=0; j<numFeats; j++) {
            newParams[j] = initialPosWeight;
            newParams[numFeats+j] = initialNegWeight;
          }
          params.put(label, newParams);
        }
      }

      fwa = new FloatWritable[2*numFeats];
      for (int j=0; j<fwa.length; j++) 
        fwa[j] = new FloatWritable(0f);
    }

    /**
     * Examples are independent per label: each label that finds the example positive or negative
     * updates its own vector in place, so later examples in the same task see the updated weights.
     */
    @Override
    public void map(LongWritable key, Text value,
        Context context) throws IOException, InterruptedException {
      // An example is "type^^source^^score|..." then a tab and its features, as the labeling phase
      // writes it; the first type is the label and its score the example weight.
      String[] parts = value.toString().split("\\t");
      TypedLexicon.TypeAssociation ta = TypedLexicon.TypeAssociation.fromString(parts[0].split("\\|")[0]);
      String label = ta.type;

      // Kept if the label is known, if it is a known label with a "-neg" suffix (e.g. "person-neg"
      // when "person" is listed), or if it contains " || " after its first character.
      if (!labels.contains(label) && !labels.contains(label.replaceFirst("-neg$",""))
          && label.indexOf(" || ")<=0) {
        return;
      }

      if (debug)
        log.debug("Example: " + value.toString());
      
      // now we train this mbw model
      if(context != null) {
        context.getCounter(Counts.TotalExamples).increment(1);
      }

      // With useExampleWeights the first type's score scales every update made for this example;
      // otherwise the scale is 1.
      float exWeight = 1.0f;
      if (useExampleWeights)
        exWeight = ta.score;
      // Prepending "<default>" makes index 0 active in every example, so each update also adjusts
      // the default weights; features are separated by single spaces.
      String[] feats = ("<default> "+parts[1]).split(" ");
      Instance inst = mbwc.createInstance(feats, normalizeInputVector);
      // The instance data is used as a map from feature index to feature value; only these indices
      // are updated below.
      Map<Integer,Float> activeFeatInds = (Map<Integer,Float>) inst.getData();

      try {
        for (String pred : labels) {
          if (debug)
            log.debug("considering pred: " + pred);

          double y = 0.0;
          // The negative test comes first, so an example that meets both conditions for a label is
          // treated as negative.
          if (conditions.isNegExample(prefix, pred, label)) {
            if (debug)
              log.debug("is neg example for: " + pred);
            y = -1.0;
          } else if (conditions.isPosExample(prefix, pred, label)) {
            if (debug)
              log.debug("is pos example for: " + pred);
            y = +1.0;
          } else {
            continue;
          }

          // update the parameters
          float[] theParams = params.get(pred);
          Classification c = mbwc.classify(inst, theParams);

          // Adaptive Margin Case
          double wDotX = c.getLabeling().value(1);
          double score = wDotX - thresh;
          double result = score * y;
          // Example: thresh 1, margin 0.5, y +1: wDotX 1.2 gives result 0.2, which is at most 0.5,
          // so weights update; wDotX 2.0 gives 1.0 and no update.
          if (result <= margin) {

            // Promote/Demote
            for (Map.Entry<Integer,Float> e : activeFeatInds.entrySet()) {
              int ind = e.getKey();
              Float x_j = e.getValue();
              float u_j = theParams[ind];
              float v_j = theParams[numFeats+ind];
              if (y>0.0) {
                // promotion
                theParams[ind] = u_j*alpha*(1+x_j)*exWeight;
                theParams[numFeats+ind] = v_j*beta*(1-x_j)*exWeight;
              } else {
                // demotion
                theParams[ind] = u_j*beta*(1-x_j)*exWeight;
                theParams[numFeats+ind] = v_j*alpha*(1+x_j)*exWeight;
              }
            }
          }
        }
      } catch(Exception e) {
        throw new RuntimeException("Error updating parameters for label: " + label + " and example: " + value.toString(), e); 
      }
    }

    /**
     * Runs once after all map calls of the task, emitting every label's full vector, including
     * unchanged initial vectors for labels that saw no examples; these count in the reducer's
     * average.
     */
    @Override
    public void cleanup1(Context context) throws IOException, InterruptedException {
      for (String label : labels) {
        float[] prms = params.get(label);
        for (int i=0; i<fwa.length; i++) {
          // Each label's weights are copied into the shared buffer before outVal wraps it for
          // output.
          fwa[i].set(prms[i]);
        }
        outKey.set(label);
        outVal.set(fwa);
        output(outKey, outVal, context);
      }
    }
  }

  // reducer

  static class ReduceClass extends VisibleReduce<Text,FloatArrayWritable,Text,Text> {

    Text outVal = new Text("");
    List<String> features;
    String prefix;
    float[] params;
    int numFeats;

    @Override
    public void setup1(Context context) throws IOException, InterruptedException {
      valueInClassName = "FloatArrayWritable";
      
      String workingDir = "nell-current";
      if (context != null) {
        // load the unzipped working directory from the distributed cache
        Configuration conf = context.getConfiguration();
        if (conf.get("mapred.job.tracker").equals("local")) {
          workingDir = conf.get("microNell.workingDirZip").replaceAll(".zip$","");
          FileUtility.unZip(workingDir+".zip");
        } else {
          Path[] localFiles = DistributedCache.getLocalCacheArchives(conf);
          workingDir = localFiles[0].toString();
        }
      }

      Properties p = PropertiesLoader.loadProps(workingDir + "/conf.properties");
      prefix = p.get("training.prefix");

      features = new ArrayList<String>();
      features.add("<default>");
      for (String line : FileUtility.readFileIntoList(workingDir + "/" + prefix + "-screened-feats.txt")) {
        String[] parts = line.split("\\t");
        features.add(new String(parts[0]));
      }

      // Must equal the mapper's numFeats, because the accumulator is indexed by element position
      // in the incoming vectors.
      numFeats = features.size();
      params = new float[numFeats*2];
    }

    /**
     * params is reused across keys, so it is zeroed first; the vectors are summed element by
     * element and divided by their count. Example: [1, 2] and [3, 4] give "2.0000 3.0000".
     */
    @Override
    public void reduce(Text key, Iterable<FloatArrayWritable> values, Context context)
        throws IOException, InterruptedException {

      for (int i=0; i<this.params.length; i++)
        this.params[i] = 0.0f;

      // average the parameters produced by all mappers
      int numValues = 0;
      for (FloatArrayWritable v : values) {
        numValues += 1;
        int i=0;
        for (Writable w : v.get()) {
          FloatWritable f = (FloatWritable) w;
          this.params[i++] += f.get();
        }
      }

      StringBuilder sb = new StringBuilder();
      for (int i=0; i<this.params.length; i++) {
        if (sb.length() > 0) 
          sb.append(" ");
        // Values are written with four decimals and separated by spaces; with the label as key
        // they form a models line the mapper can load next iteration.
        sb.append(String.format("%.4f", this.params[i]/(float)numValues));
      }

      outVal.set(sb.toString().getBytes());
      output(key, outVal, context);
    }
  }

  /**
   * Returns -1, which run passes back as the exit code.
   */
  static int printUsage() {
    System.out.println("MBWTrainer <propertiesFile>");
    ToolRunner.printGenericCommandUsage(System.out);
    return -1;
  }

  /**
   * One weight per feature name. Features naming this label's own instance or pattern get their
   * configured priors. Argument and argument-type priors apply only to relations. Every other
   * feature gets defWght.
   */
  private void addParams(StringBuilder sb, List<String> feats, String label, String arg1Type, String arg2Type, boolean relations, Properties p, String defWght) {
    for (int j=0; j<feats.size(); j++) {
      if (j>0)
        sb.append(" ");

      String feat = feats.get(j);
      // Checks run in order and the first match wins; for label "athlete", the feature
      // "INST_athlete" gets instPrior and an unmatched one gets defWght.
      if (feat.equals("INST_"+label)) {
        sb.append(p.get("training.models.instPrior"));
      } else if (feat.equals("PATT_"+label)) {
        sb.append(p.get("training.models.pattPrior"));
      } else if (relations && feat.equals("INST_"+label+"_ARG1")) {
        sb.append(p.get("training.models.instArgPrior"));
      } else if (relations && feat.equals("INST_"+label+"_ARG2")) {
        sb.append(p.get("training.models.instArgPrior"));
      } else if (relations && feat.equals("ARG1_TYPE="+arg1Type)) {
        sb.append(p.get("training.models.argTypePrior"));
      } else if (relations && feat.equals("ARG2_TYPE="+arg2Type)) {
        sb.append(p.get("training.models.argTypePrior"));
      } else {
        sb.append(defWght);
      }
    }
  }

  /**
   * Expects exactly one argument, the properties file; returns 0 after all iterations succeed and
   * 1 as soon as a job fails.
   */
  public int run(String[] args) throws Exception {
    if (args.length != 1) {
      return printUsage();
    }

    String propsFile = args[0];
    Properties p = PropertiesLoader.loadProps(propsFile);
    String prefix = p.get("training.prefix");
    String nellDir = p.get("training.nellDir");

    // get the hdfs models directory
    String workingDir = p.get("training.hdfsBaseDir")+"/"+nellDir;
    
    // initialize the NELL ontology
    Ontology.init(nellDir);

    // This job only supplies a configuration for the filesystem handle; each iteration creates its
    // own job.
    Job job = new Job(getConf());
    FileSystem dfs = FileSystem.get(job.getConfiguration());

    // make sure the nellDir exists
    if (!new File(nellDir).exists()) {
      System.err.println("nellDir does not exist: " + nellDir);
      // Exits the process immediately rather than returning a status.
      System.exit(1);
    }

    // sync the label directories from hdfs, and determine the categories
    // we will run classifiers for       
    Experiments.Phase prevPhase = Experiments.Phase.LABEL;
    String prevDesc = ExperimentDescriptions.getDesc(prevPhase, p);

    // sync the screened feats from hdfs, this is needed to make the models.txt file
    Experiments.Phase screenPhase = Experiments.Phase.SCREEN;
    String screenDesc = ExperimentDescriptions.getDesc(screenPhase, p);
    
    Experiments.Phase thisPhase = Experiments.Phase.MODELS;
    String thisDesc = ExperimentDescriptions.getDesc(thisPhase, p);
    
    // note the hdfs categories are those categories with examples
    Path exCntsFile = new Path(workingDir+"/"+prefix+"-examples.cnts.txt");
    Path exCntsDir = new Path(workingDir+"/"+prefix+"-examples.cnts/"+prevDesc);
    Experiments.catStar(dfs, exCntsDir, exCntsFile);
    String localExCntsFile = nellDir + "/" + prefix + "-examples.cnts.txt";
    dfs.copyToLocalFile(exCntsFile, new Path(localExCntsFile));
    List<String> labels = new ArrayList<String>();
    for (String line : FileUtility.readFileIntoList(localExCntsFile)) {
      String[] parts = line.split("\\t");
      // filter out the negative categories with labels
      if (parts[0].endsWith("-neg"))
        continue;
      labels.add(parts[0]);
    }
    FileUtility.writeListToFile(labels, nellDir + "/" + prefix + "-labels.txt");

    // Mapper and reducer read this file from the archive, so training.models.requiredFiles has to
    // name it, along with the labels and models files.
    Path featsFile = new Path(workingDir+"/"+prefix+"-screened-feats.txt");
    Path prevOutputDir = new Path(workingDir+"/"+prefix+"-screened-feats/"+screenDesc);
    Experiments.catStar(dfs, prevOutputDir, featsFile);
    String localFeatsFile = nellDir + "/" + prefix + "-screened-feats.txt";
    dfs.copyToLocalFile(featsFile, new Path(localFeatsFile));

    String hdfsModelsDir = workingDir+"/"+prefix+"-models"+"/"+thisDesc;
    String localModelsFile = nellDir + "/" + prefix + "-models.txt";
    
    // run the MBW trainer in a loop
    int beginIter = p.getPropertyIntegerValue("training.models.beginIter");
    int endIter  = p.getPropertyIntegerValue("training.models.endIter");

    for (int i=beginIter; i<=endIter; i++) {
      System.out.println("\n   ***  MBW Training Iteration: " + i + "  ***\n");

      job = new Job(getConf());
      
      // set the configuration parameters
      boolean relations = p.get("training.prefix").equals("rel");
	  // Priors are written only when i is 1; if beginIter is greater than 1, the first pass loads
	  // the output of iteration beginIter-1 instead.
	  if (i == 1) {

        // take the first job in the iteration
        if (p.getPropertyBooleanValue("training.models.usePriors")) {
          // Feature names in the mapper's order: "<default>" first, then the screened features.
          List<String> feats = new ArrayList<String>();
          feats.add("<default>");
          for (String line : FileUtility.readFileIntoList(localFeatsFile))
            feats.add(line.split("\\t")[0]);

          List<String> params = new ArrayList<String>();
          for (String label : labels) {
            // For relations, the first two argument types of the label are used to match the
            // ARG1_TYPE and ARG2_TYPE prior features.
            String arg1Type = relations ? Ontology.argTypes.get(label).get(0) : null;
            String arg2Type = relations ? Ontology.argTypes.get(label).get(1) : null;

            StringBuilder sb = new StringBuilder();
            // Each line is the label, a tab, then numFeats positive weights and numFeats negative
            // weights, all space-separated, matching the mapper's 2*numFeats layout.
            sb.append(label+"\t");
            String defWght = p.get("training.mbw.initialPosWeight");
            addParams(sb, feats, label, arg1Type, arg2Type, relations, p, defWght);
            defWght = p.get("training.mbw.initialNegWeight");
            sb.append(" ");
            addParams(sb, feats, label, arg1Type, arg2Type, relations, p, defWght);

            params.add(sb.toString());
          }
          FileUtility.writeListToFile(params, localModelsFile);
          // The mapper learns this flag only from conf.properties, which is saved below after this
          // change.
          p.setProperty("training.models.loadInitialWeights","true");
        } else {
          p.setProperty("training.models.loadInitialWeights","false");
        }
      } else {
        // all subsequent jobs in the iteration
        // copy the last models.txt to the nell directory
        Path prevIterModels = new Path(hdfsModelsDir+"/"+(i-1));
        // The previous iteration's reducer part files are concatenated into one file and copied
        // over the local models file.
        Path tmpFile = new Path(workingDir+"/" + prefix + "-models/tmp.txt");
        // we roll out the part-* files produced from the reduce phase
        Experiments.catStar(dfs, prevIterModels, tmpFile);
        // copy the models.txt locally
        Path localModelsFilePath = new Path(nellDir + "/" + prefix + "-models.txt");
        dfs.copyToLocalFile(tmpFile, localModelsFilePath);
        // mark that we are loading the initial weights from an existing model in the mapper setup
        p.setProperty("training.models.loadInitialWeights","true");
      }

      // now save out the properties to the nell dir so that they can be 
      // picked up by the mapper, do this each time we modify Properties p
      PropertiesLoader.saveProps(p, nellDir+"/conf.properties");

      String[] sourceFiles = (p.get("training.models.requiredFiles") + ",conf.properties").split(",");
      // In test mode both archive paths get a "test-" prefix.
      String zipFile = (p.getPropertyBooleanValue("training.testMode") ? "test-" : "")+workingDir+".zip";
      String localZipFile = (p.getPropertyBooleanValue("training.testMode") ? "test-" : "")+nellDir+".zip";
      FileUtility.createZipFile(nellDir, sourceFiles, localZipFile);
      // The local archive is kept and any existing copy in the distributed filesystem is
      // overwritten.
      dfs.copyFromLocalFile(false,  true, new Path(localZipFile), new Path(zipFile));
      // The mapper and reducer take the first local cache archive as their working directory, so
      // this must be the archive added to the job.
      DistributedCache.addCacheArchive(new Path(zipFile).toUri(), job.getConfiguration());

      job.setMapperClass(MapClass.class);
      job.setReducerClass(ReduceClass.class);
      // One reducer per label, capped at 100.
      job.setNumReduceTasks(Math.min(100, labels.size()));

      // Note that the map output value and reducer IO classes are different
      job.setMapOutputValueClass(FloatArrayWritable.class);
      job.setMapOutputKeyClass(Text.class);
      job.setOutputKeyClass(Text.class);
      job.setOutputValueClass(Text.class);
      job.setJarByClass(MBWTrainer.class);

      // input file, which are all the examples for this model
      job.setInputFormatClass(TextInputFormat.class);
      job.setJobName("MBWTrainer:"+prefix+":"+thisDesc+":" + i);

      // input is the example directory
      FileInputFormat.setInputPaths(job, workingDir+"/"+prefix+"-examples/"+prevDesc);
      // the output is the models file, must be empty
      Path outputDir = new Path(hdfsModelsDir+"/"+i);
      // The output directory is deleted first because the job fails if it already exists.
      dfs.delete(outputDir, true);
      FileOutputFormat.setOutputPath(job, outputDir);

      // set the classpath for the distributed cache
      DistributedCache.addFileToClassPath(new Path(workingDir+"/../../lib/trove-2.0.4.jar"), job.getConfiguration());
      DistributedCache.addFileToClassPath(new Path(workingDir+"/../../lib/mallet.jar"), job.getConfiguration());

      // A failed iteration stops the loop, so later iterations never read incomplete models.
      if (!job.waitForCompletion(true))
        return 1;
    }

    return 0;
  }

  /**
   * "test-map" and "test-reduce" run a task class through VisibleMap.main or VisibleReduce.main;
   * any other arguments go to run through ToolRunner, and its result becomes the process exit
   * code.
   */
  public static void main(String[] args) throws Exception {
    if (args.length > 0 && args[0].equals("test-map")) {
      MapClass m = new MapClass();
      VisibleMap.main(args, m);
      return;
    } else if (args.length > 0 && args[0].equals("test-reduce")) {
      ReduceClass r = new ReduceClass();
      VisibleReduce.main(args, r);
      return;
    }

    int res = ToolRunner.run(new Configuration(), new MBWTrainer(), args);
    System.exit(res);
  }
}
