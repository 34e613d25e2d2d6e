package edu.cmu.ml.rtw.joint;

import cc.mallet.types.Alphabet;
import cc.mallet.types.AugmentableFeatureVector;
import cc.mallet.types.FeatureVector;
import cc.mallet.types.RankedFeatureVector;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Maps;

import edu.cmu.ml.rtw.course.TheoKB;
import edu.cmu.ml.rtw.kb.CategoryTrainingExample;
import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.KbUtility;
import edu.cmu.ml.rtw.kb.RTWStringValue;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.online.LogisticRegressionOMT;
import edu.cmu.ml.rtw.proto.AllPairsPB;
import edu.cmu.ml.rtw.tinkertoy.TinkerToy;
import edu.cmu.ml.rtw.tinkertoy.TinkerToyServices;
import edu.cmu.ml.rtw.util.AsyncInputStream;
import edu.cmu.ml.rtw.util.Properties;
import edu.cmu.ml.rtw.util.files.FileUtility;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.apache.log4j.Logger;

/** 
 * Learns category classifiers jointly from two views of noun phrases (context patterns and
 * orthographic features) and adds category candidates for all-pairs noun phrases to the KB.
 */
public class JointCategories implements TinkerToy 
{
  static Logger log = Logger.getLogger(JointCategories.class);  
  DecimalFormat df = new DecimalFormat("0.0000");
  
  /**
   * A relative path, resolved against the process working directory.
   */
  static final String workingDir = "jointWorkingDir";
  
  int iteration;
  String dateString;
  
  TheoKB theoKB = new TheoKB();

  Properties properties;
  double minPosterior = 0.5; // minimum combined score for a category candidate
  double frequencyCutoff = 1e3; // ignore patterns whose count is below this
  double uniquenessCutoff = 50; // ignore patterns whose uniqueness is below this
  int numPatternsAsProvenance = 4; // number of features listed per view in the provenance
  String pathToAllPairsData = null;
  
  int supervisedPasses = 2;
  int semiSupervisedPasses = 1;
  
  int orthoCapacity = 250000;
  
  Alphabet labelAlphabet = null;
  Alphabet contextAlphabet = null;   
  Alphabet orthoAlphabet = null;

  Map<String,Double> contextIDFs = Maps.newHashMap();  // map from context pattern to its uniqueness value

  HashMultimap<Integer,Integer> parentConstraints = HashMultimap.create();  
  HashMultimap<Integer,Integer> childConstraints;  
  HashMultimap<Integer,Integer> mutexConstraints;  
  HashMultimap<Integer,Integer> contextLabelConstraints;  
  
  HashMultimap<String,RTWValue> posInstances = HashMultimap.create();
  HashMultimap<String,RTWValue> negInstances = HashMultimap.create();
      
  /**
   * This method is the entry point to the TinkerToy.
   */
  public void tinkerToyRun(TinkerToyServices tts) throws Exception 
  {
    iteration = tts.getIteration();
    dateString = tts.getDateString();
    
    log.info("");
    log.info("---------------- ITERATION # " + iteration + " ----------------");
    log.info("");
    
    // set up all properties
    
    properties = tts.getProperties();
    // The trailing "/" lets file names be appended directly.
    pathToAllPairsData = properties.getProperty("pathToAllPairsData") + "/";
    
    minPosterior = properties.getPropertyDoubleValue("minPosterior");
    frequencyCutoff = properties.getPropertyDoubleValue("frequencyCutoff");
    uniquenessCutoff = properties.getPropertyDoubleValue("uniquenessCutoff");
    supervisedPasses = properties.getPropertyIntegerValue("supervisedPasses");
    semiSupervisedPasses = properties.getPropertyIntegerValue("semiSupervisedPasses");    
    
    // make sure 'all pairs' data exists
    
    File f = new File(pathToAllPairsData);
    if (!f.exists() || !f.isDirectory()) {
      throw new RuntimeException("Directory for 'all pairs' data does not exist: " + pathToAllPairsData);
    }
    
    initializeWorkingDir();
    
    long start = new Date().getTime();
    
    // logic to read&write to the KB, uses TinkerToy services
    theoKB.initializeTheo();
    try {
    theoKB.useTinkerToyServices(tts);
    
    learnAndExtractInstances();

    long totalMemory = Runtime.getRuntime().totalMemory()/1048576;
    // Each value is truncated to whole MB before subtracting.
    long usedMemory = totalMemory - Runtime.getRuntime().freeMemory()/1048576;
    long elapsedTime = (new Date().getTime() - start)/1000;        
    
    log.info("Run '" + tts.getRunID() + "' iteration " +iteration +  " complete.");
    log.info("(JVM Total:" + totalMemory + "MB, Used:" + usedMemory + "MB)");
    log.info("Elapsed time: " + elapsedTime + " sec");
   
    } finally {
    theoKB.deinitializeTheo();
    }
  }
  
  /**
   * Creates an empty working directory, deleting any previous one.
   */  
  private void initializeWorkingDir() {
    File f = new File(workingDir);
    if (!f.exists()) {
      f.mkdirs();
    } else {
      // Deleting and recreating ensures predictions.txt and the parameter dumps start fresh each
      // run.
      FileUtility.deleteDirectory(f);
      f.mkdirs();
    }
  }
  
  /**
   * Loads features, ontology and labeled data, trains both classifiers and adds category
   * candidates for the all-pairs noun phrases to the KB.
   */
  private void learnAndExtractInstances() throws Exception
  {
    log.info("loading vocabulary of filtered context patterns");
    loadContextFeatures(); // fills in the contextAlphabet and contextIDFs objects

    log.info("context set size: " + contextAlphabet.size() + " (frequency = " + frequencyCutoff + ", uniqueness = " + uniquenessCutoff + ")");
    
    log.info("setting up vocabulary of ortho features; capacity=" + orthoCapacity);
    orthoAlphabet = new Alphabet(orthoCapacity);
    
    log.info("loading the ontology of populatable categories");
    loadOntology();  // fills in labelAlphabet, parentConstraints, childConstraints, mutexConstraints
    
    log.info("number of categories: " + labelAlphabet.size());

    log.info("loading labeled instances from the KB");
    loadLabeledInstances(); // fills in posInstances and negInstances

    log.info("looking in the extraction patterns slot");
    loadExtractionPatterns(); // fills in contextLabelConstraints 
    
    // set up one classifier for each type of feature
    
    log.info("training classifiers from all-pairs data");
    
    LogisticRegressionOMT contextModel = new LogisticRegressionOMT(labelAlphabet, contextAlphabet);
    contextModel.setParentConstraints(parentConstraints);
    contextModel.setChildConstraints(childConstraints);
    contextModel.setMutexConstraints(mutexConstraints);    
    contextModel.setFeatureLabelConstraints(contextLabelConstraints);  
    contextModel.setLearningRate(3.0/10);
    contextModel.setName("contexts");
    
    // The ortho alphabet is never frozen, so new ortho features are added as entities are seen;
    // the model gets the same capacity.
    LogisticRegressionOMT orthoModel = new LogisticRegressionOMT(labelAlphabet, orthoAlphabet, orthoCapacity);
    orthoModel.setParentConstraints(parentConstraints);
    orthoModel.setChildConstraints(childConstraints);
    orthoModel.setMutexConstraints(mutexConstraints);

    // NB: no "labeled patterns" because there's no obvious way of mapping contexts to ortho features
    
    orthoModel.setLearningRate(1.0/10);
    orthoModel.setName("ortho");
    
    for (int pass = 0; pass < supervisedPasses + semiSupervisedPasses; pass++) 
    {  
      log.info("training pass # " + pass + "...");

      // Opened in append mode; the working directory is emptied at startup, so the file holds only
      // this run's passes.
      BufferedWriter predLog = new BufferedWriter(new FileWriter(workingDir+"/predictions.txt", true));
      predLog.write("# ======== TRAINING PASS # " + pass + " ========\n");
      predLog.close();
      
      // With the defaults (2 supervised, 1 semi-supervised), passes 0 and 1 touch only labeled
      // entities and pass 2 also updates on unlabeled ones. Labeled entities get supervised
      // updates in every pass.
      trainingPass(contextModel, orthoModel, pass >= supervisedPasses);  // supervised passes first, then semi-supervised passes
      
      log.info("printing out salient features for each category");
      contextModel.parameterDump(workingDir, pass);
      orthoModel.parameterDump(workingDir, pass);
    }
    
    log.info("done training! now making predictions on all-pairs data");
    InputStream bis = null;
    try {
      String allPairsFile = pathToAllPairsData + "cat_pairs.pb.gz";      
      bis = new GZIPInputStream(new FileInputStream(allPairsFile));
      AllPairsPB.NPInstance instance = null;

      while ((instance = AllPairsPB.NPInstance.parseDelimitedFrom(bis)) != null)        
      {
        String entity = instance.getNp();

        FeatureVector contexts = contextFeatures(instance);
        FeatureVector orthos = orthoFeatures(entity);
        
        // Only entities with more than one context location and at least one word character get
        // candidates.
        if (contexts.numLocations() > 1 && entity.matches(".*\\w.*")) 
        {
          double[] contextPreds = contextModel.classify(contexts); // per-category predictions
          double[] orthoPreds = orthoModel.classify(orthos); // per-category predictions
          
          double[] scores = new double[labelAlphabet.size()];
          for (int li = 0; li < scores.length; li++) {
            // Both views are treated as independent evidence: score = p*q / (p*q + (1-p)*(1-q)).
            // For example, p=0.8 and q=0.6 give 0.48 / (0.48 + 0.08), about 0.857, so two agreeing
            // views push the score past either one alone.
            scores[li] = contextPreds[li]*orthoPreds[li];  // combine the probabilities of both views
            scores[li] /= scores[li] + (1-contextPreds[li])*(1-orthoPreds[li]);
          }
          
          for (int li = 0; li < labelAlphabet.size(); li++) 
          {
            // A candidate needs a score strictly above minPosterior.
            if (scores[li] <= minPosterior) {
              continue;
            }

            String cat = (String) labelAlphabet.lookupObject(li);            
            String provenance = "CONTEXTS: " + contextModel.provenance(contexts, li, numPatternsAsProvenance) + " / ORTHOS: " + orthoModel.provenance(orthos, li, numPatternsAsProvenance);          

            // The source string is the toy name, the category, and the top features of both views.
            theoKB.addCategoryCandidate(entity, cat, scores[li], getName() + ":" + cat+"[" + provenance + "]");            
          }
        }
      }
    } 
    catch (Exception e) {
      // Any exception ends the prediction loop; candidates already added stay in the KB.
      e.printStackTrace();
    }
    finally {
      closeQuietly(bis);
    }
  }
   
  /**
   * Makes one pass over the all-pairs data: labeled entities get supervised updates, unlabeled
   * entities get semi-supervised updates if requested.
   */    
  private void trainingPass(LogisticRegressionOMT contextModel, LogisticRegressionOMT orthoModel, boolean semiSupervised) 
  {
    InputStream bis = null;
    try {
      String allPairsFile = pathToAllPairsData + "cat_pairs.pb.gz";      
      bis = new GZIPInputStream(new FileInputStream(allPairsFile));
      AllPairsPB.NPInstance instance = null;
      
      while ((instance = AllPairsPB.NPInstance.parseDelimitedFrom(bis)) != null)        
      {
        
        String entity = instance.getNp();

        // An entity with only negative labels is still trained on here.
        if(posInstances.containsKey(entity) || negInstances.containsKey(entity))  // the entity is labeled, perform "supervised" (actually distantly-supervised) training
        {
          FeatureVector contexts = contextFeatures(instance);
          FeatureVector orthos = orthoFeatures(entity);          
          
          double[] contextPreds = contextModel.classify(contexts);
          double[] orthoPreds = orthoModel.classify(orthos);
          double[] combPreds = new double[labelAlphabet.size()];

          for (int li = 0; li < combPreds.length; li++) {
            combPreds[li] = contextPreds[li]*orthoPreds[li];  // combine the probabilities of both views
            combPreds[li] /= combPreds[li] + (1-contextPreds[li])*(1-orthoPreds[li]);
          }
          
          RankedFeatureVector rfv = new RankedFeatureVector(labelAlphabet, combPreds);

          // log the predictions we make for this entity
          BufferedWriter predLog = new BufferedWriter(new FileWriter(workingDir+"/predictions.txt", true));
          predLog.write(entity);            
          for (int rank = 0; rank < 10; rank++) {
            // Rank 0 is always written; ranks 1 to 9 are written only when above 0.5.
            if (rank == 0 || rfv.getValueAtRank(rank) > 0.5) { // log at least the top prediction
              predLog.write("\t" + rfv.getObjectAtRank(rank) + ":" + df.format(rfv.getValueAtRank(rank)));            
            }
          }
          predLog.write("\n");            
          predLog.close();

          // Predictions were logged before these updates, so predictions.txt shows the model state
          // before it learns from this entity. Multimap get() returns an empty set when an entity
          // has no labels of that polarity.
          contextModel.labeledUpdate(contexts, posInstances.get(entity), negInstances.get(entity));
          orthoModel.labeledUpdate(orthos, posInstances.get(entity), negInstances.get(entity));          
        }
        else 
        { 
          // the entity is not labeled, perform semi-supervised updates
          
          if (semiSupervised) 
          {
            FeatureVector contexts = contextFeatures(instance);
            FeatureVector orthos = orthoFeatures(entity);
            
            // Order matters: each model first takes its own multi-task update, then is
            // re-classified, and the other view learns from those refreshed predictions.
            contextModel.multiTaskSSLUpdate(contexts);
            orthoModel.multiTaskSSLUpdate(orthos);
            
            double[] contextPreds = contextModel.classify(contexts);
            double[] orthoPreds = orthoModel.classify(orthos);
            
            // each view learns from the predictions of the other view
            contextModel.multiViewSSLUpdate(contexts, orthoPreds);
            orthoModel.multiViewSSLUpdate(orthos, contextPreds);
          }
        }
      }
    } 
    catch (Exception e) {
      // A failure aborts training.
      throw new RuntimeException(e);
    }
    finally {
      closeQuietly(bis);
    }  }
  
  /**
   * Maps each category's learned extraction patterns to context feature indices, giving
   * feature-label constraints for the context model.
   */
  private void loadExtractionPatterns() 
  {  
    contextLabelConstraints = HashMultimap.create();
    
    for (int li = 0; li < labelAlphabet.size(); li++) 
    {
      String cat = (String) labelAlphabet.lookupObject(li);
      
      RTWValue catVal = KbManipulation.getValue("allLearnedPatterns", cat);
      for (RTWStringValue v2 : catVal.stringIter())
      {
        // for each extraction pattern, look up the corresponding context feature index
        String context = v2.asString();
        // The context alphabet is frozen, so patterns dropped by the cutoffs come back as -1 and
        // are skipped.
        int fi = contextAlphabet.lookupIndex(context);
        
        if (fi >= 0) {
          contextLabelConstraints.put(fi, li);
        }
      }
    }
    // size() counts pattern-category pairs, while keySet() counts distinct context features.
    log.info("number of labeled patterns: " + contextLabelConstraints.size() + " (" + contextLabelConstraints.keySet().size() + " categories)");
  }
  
  /**
   * Builds the label alphabet from the KB categories and the parent, child and mutual
   * exclusion constraints between them.
   */
  private void loadOntology()
  {
    Set<RTWValue> categories = KbUtility.getTokenCategories(true);
    
    String[] labels = new String[categories.size()];
    int i = 0;
    
    for (RTWValue category : categories) {
      labels[i++] = category.asString();
    }

    labelAlphabet = new Alphabet(labels);
    // Once frozen, looking up a category name outside the ontology returns -1 instead of adding a
    // label.
    labelAlphabet.stopGrowth(); // freeze the alphabet

    parentConstraints = HashMultimap.create();
    childConstraints = HashMultimap.create();
    mutexConstraints = HashMultimap.create();
    
    for (RTWValue cat : categories) 
    {
      int li = labelAlphabet.lookupIndex(cat.asString());

      // every ancestor of the category becomes a parent constraint
      for (Iterator<RTWValue> ait = KbUtility.getCategoryAncestorIterator(cat); ait.hasNext(); ) 
      {
        int pi = labelAlphabet.lookupIndex(ait.next().asString());

        // The ancestor iterator can yield the category itself, which is skipped here.
        if (pi >= 0 && li != pi) { // don't add "parentness" for the node itself
          parentConstraints.put(li, pi);  // "li" is a subtype of "pi"
          // childConstraints is kept as the exact inverse of parentConstraints.
          childConstraints.put(pi, li);
        }
      }

      // set up mutual exclusion constraints
      for (String mutex : KbUtility.valueAsList(KbManipulation.getValue("mutexPredicates", cat))) 
      {
        int mi = labelAlphabet.lookupIndex(mutex);
        if (mi < 0) continue;
        mutexConstraints.put(li, mi);
        // Stored in both directions so the mutex relation is symmetric.
        mutexConstraints.put(mi, li);
      }
    }
  }
  
  /**
   * Builds orthographic features; affixes are kept only when shorter than the word, so "paris"
   * gets pa/par/pari and is/ris/aris. Lengths are log-scaled, so "New York" gives CHAR_LENGTH ln 9
   * (about 2.197) and WORD_LENGTH ln 3 (about 1.099).
   */
  private FeatureVector orthoFeatures(String entity)
  {
    
    AugmentableFeatureVector ret = new AugmentableFeatureVector(orthoAlphabet);

    // words/prefixes/suffixes
    
    String[] words = entity.split("\\s+");
    
    for (String word : words) {
      ret.add("WORD=" + word.toLowerCase(), 1);
    }
    // FIRST_WORD is added only for multi-word phrases; a single word is already its own head word.
    if (words.length > 1) {
      ret.add("FIRST_WORD=" + words[0].toLowerCase(), 1);
    }
    ret.add("HEAD_WORD=" + words[words.length-1].toLowerCase(), 1);

    int[] affixLengths = new int[] {2,3,4,5};
    for (int i = 0; i < words.length; i++) 
    {
      String pfx = (i == words.length-1) ? "HEAD_" : "";  // the last word is the head word
      String w = words[i].toLowerCase();
      int wlen = w.length();

      // prefixes/suffixes of each affix length shorter than the word
      for (int j = 0; j < affixLengths.length; j++) 
      {
        int alen = affixLengths[j];
        if (wlen > alen) 
        {
          String str = pfx+"PREFIX="+w.substring(0,alen).intern();
          ret.add(str, 1);
          str =  pfx+"SUFFIX="+w.substring(wlen - alen,wlen).intern();
          ret.add(str, 1);
        }
      }
    }

    // variations of "letter case" patterns

    for (int i = 0; i < words.length; i++) 
    {
      // Per-character shape, then runs collapsed: "McDonald's" gives WORDSHAPE "AaAaaaaaxa" and
      // SHORT_WORDSHAPE "AaAaxa".
      String pattern = words[i];
      pattern = pattern.replaceAll("[A-Z]", "A");
      pattern = pattern.replaceAll("[a-z]", "a");
      pattern = pattern.replaceAll("[0-9]", "0");
      pattern = pattern.replaceAll("[^A-Za-z0-9]", "x");      
      ret.add("WORDSHAPE="+pattern, 1);
      pattern = pattern.replaceAll("A+", "A");
      pattern = pattern.replaceAll("a+", "a");
      pattern = pattern.replaceAll("0+", "0");
      pattern = pattern.replaceAll("x+", "x");
      ret.add("SHORT_WORDSHAPE="+pattern, 1);
    }
    String full = entity;
    // Uppercase runs are replaced first, so "New York 2" becomes "Aa_Aa_0".
    full = full.replaceAll("[A-Z]+", "A");
    full = full.replaceAll("[a-z]+", "a");
    full = full.replaceAll("[0-9]+", "0");
    full = full.replaceAll("\\s+", "_");
    full = full.replaceAll("[^A-Za-z0-9_]+", "x");
    ret.add("FULL_WORDSHAPE="+full, 1);

    // character and word length
    ret.add("CHAR_LENGTH", Math.log(1 + entity.length()));
    ret.add("WORD_LENGTH", Math.log(1 + entity.split("\\s+").length));
    
    return ret;
  }
 
  private FeatureVector contextFeatures(AllPairsPB.NPInstance instance) 
  {
    List<Integer> features = new ArrayList<Integer>();
    List<Double> counts = new ArrayList<Double>();
    
    for (AllPairsPB.NPInstance.ContextCount cc : instance.getContextList()) 
    {
      String pattern = cc.getPattern();
      double count = cc.getValue();
      
      int fi = contextAlphabet.lookupIndex(pattern);
      if (fi < 0) {
        continue; // pattern was dropped by the cutoffs
      }
      features.add(fi);
      // Value is ln(1+count) / ln(1+uniqueness), so the log base cancels. For example, count 99
      // with uniqueness 999 gives ln 100 / ln 1000, about 0.667. Patterns outside the frozen
      // alphabet are skipped above, so every remaining pattern has an entry in contextIDFs.
      counts.add(Math.log(1 + count) / Math.log(1 + contextIDFs.get(pattern)));  // log-scaled count, normalized by the pattern's uniqueness
    }
    assert features.size() == counts.size(); // verify there's a context feature value for each location

    int[] indices = new int[features.size()];
    for (int i = 0; i < indices.length; i++) {
      indices[i] = features.get(i);
    }
    
    double[] values = new double[counts.size()];
    for (int i = 0; i < values.length; i++) {
      values[i] = counts.get(i);
    }
    
    return new FeatureVector(contextAlphabet, indices, values);
  }

  private void loadLabeledInstances()
  {
    Set<RTWValue> categories = KbUtility.getTokenCategories(true);

    Iterator<CategoryTrainingExample> categoryIterator = KbUtility.getCategoryTrainingDataIterator(categories, true, null);
    
    // Column 1 counts positives and column 0 counts negatives for each label index.
    int[][] counter = new int[labelAlphabet.size()][2];
    while (categoryIterator.hasNext()) 
    {    
      CategoryTrainingExample trainingInst = categoryIterator.next();
      
      // for each instance, get the positive and negative categories
      Collection<RTWValue> posCats = trainingInst.getPositiveCategories();
      Collection<RTWValue> negCats = trainingInst.getNegativeCategories();

      // for each instance, get the surface form of the entity
      Collection<String> literals = trainingInst.getLiterals(); 
      // Every surface form of the example receives all of its categories; sets merge duplicates
      // across records.
      for (String literal : literals) {
        for (RTWValue c : posCats) {
          posInstances.put(literal, c);
        }
        for (RTWValue c : negCats) {
          negInstances.put(literal, c);
        }
      }
      
      // for each category, record whether this record is a positive or negative instance
      for (RTWValue cat : posCats) {
        counter[labelAlphabet.lookupIndex(cat.asString())][1]++;
      }
      for (RTWValue cat : negCats) {
        counter[labelAlphabet.lookupIndex(cat.asString())][0]++;
      }
    }

    for (int li = 0; li < labelAlphabet.size(); li++) 
    {
      String cat = (String) labelAlphabet.lookupObject(li);
      log.info(cat + ": " + counter[li][1] + "+ / " + counter[li][0] + "- (" + KbUtility.valueAsList(KbManipulation.getValue("mutexPredicates", cat)).size() + " mutex categories)");
    }
  }

  private void loadContextFeatures() 
  {
    contextAlphabet = new Alphabet();
    
    String fileName = pathToAllPairsData + "cat_cont.pb.gz";
    double ct = 0;
    InputStream bis = null;
    
    try {
      bis = new AsyncInputStream(new GZIPInputStream(new FileInputStream(fileName)));
      
      AllPairsPB.Context context = null;

      while ((context = AllPairsPB.Context.parseDelimitedFrom(bis)) != null) {
        int frequency = context.getCount();
        
        double uniqueness = context.getUnique();
        
        // keep only patterns that pass both cutoffs
        if (frequency >= frequencyCutoff && uniqueness >= uniquenessCutoff) 
        {
          contextAlphabet.lookupIndex(context.getPattern(), true);
          contextIDFs.put(context.getPattern(), uniqueness);
        }
        ++ct;
      }
    } 
    catch (Exception e) {
      // A missing or unreadable context file aborts the run.
      throw new RuntimeException(e);
    }
    finally {
      closeQuietly(bis);
    }
    // Freezing makes later lookups of unseen patterns return -1 instead of growing the alphabet.
    contextAlphabet.stopGrowth();  
    
    // Holds because both structures are filled under the same condition. A repeated pattern keeps
    // one alphabet entry and overwrites its map value.
    assert contextAlphabet.size() == contextIDFs.keySet().size();  // sanity check
  }

  private static void closeQuietly(InputStream in)
  {
    if (in == null) {
      return;
    }
    try {
      in.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public String getName() 
  {
    return "JointThang";
  }
  
  public static void main(String[] args) throws Exception 
  {  
    TinkerToyServices.runTinkerToy(new JointCategories(), args);
    // Ends the JVM even if non-daemon threads are still running.
    System.exit(0);
  }
}
