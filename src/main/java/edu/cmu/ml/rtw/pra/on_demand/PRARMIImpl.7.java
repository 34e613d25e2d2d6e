package edu.cmu.ml.rtw.pra.on_demand;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.KbUtility;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.mbl.ScoringFunction;
import edu.cmu.ml.rtw.mbl.ScoringFunctionFactory;
import edu.cmu.ml.rtw.morph.CMC3;
import edu.cmu.ml.rtw.openeval.OpenEvalUtil;
import edu.cmu.ml.rtw.util.Properties;
import edu.cmu.ml.rtw.util.files.FileUtility;
import edu.cmu.pra.fori.FORIModel;
import edu.cmu.pra.model.ModelPathRank;
import edu.cmu.pra.model.PRAModel;
import edu.cmu.pra.model.RWRModel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class PRARMIImpl implements PRARMI {

  /**
   * Helper class for doing the online PRA2 prediction requests.
   */
  private static class OnlinePraPredictor {
    public OnlinePraPredictor(List<String> modelFiles, String nodeDictFile, String edgeDictFile,
        String graphFile, int numShards, int walksPerPath, List<String> allowedTargetsFiles,
        String pathTypeFactoryString, String outputBase) {
    }

    public Map<String, List<PraPrediction>> predictTargets(List<String> nodes,
        List<String> relations) {
      return Maps.newHashMap();
    }
  }

  // Container for everything model-related for a given model set.
  private static class ModelSet {
    public PRAGraph testGraph;
    public PRAUtil util;
    public Map<RTWValue, PRATT.Model> modelMap;
    public RWRModel rwrModel;
    public CMC3 cmc3;
    public OpenEvalUtil oeUtil;
    public Set<String> pra2Relations;
    public List<OnlinePraPredictor> pra2;
    public Integer pra2Forks;
    public Map<RTWValue, List<PRARMI.Result>> topPerRelationMap;
  }

  private static final Logger log = Logger.getLogger(PRARMIImpl.class);
  protected static Properties properties;
  protected static boolean filterPredictionsByDefault = false;
  protected static boolean verboseLogging = true;
  protected static String allPairsFilter = null;
  protected static String json0Log = null;
  protected static ScoringFunction scoringFunction = null;
  protected static int numPRA2Predictors;
  protected static String pra2ForkBaseDir;
  protected static int numThreads;
  protected static double minValidationScore;
  protected static HashMap<String, Set<String>> mutexExceptions;
  protected static HashMap<String, Set<String>> mutexPredicates;
  protected static boolean staticsInitialized = false;
  protected static Map<String, PRAGraph> testGraphMap = new HashMap<String, PRAGraph>();
  protected static Map<String, ModelSet> modelSetMap;
  protected static String defaultModelSet = null;

  /**
   * Populate the top-per-relation map from a tab-separated top relations file.
   * Results whose answer is not already known in the KB are marked "NOVEL".
   * Does not remove supersets, reversals, or inverses -- the caller still must do that.
   *
   * @param dst Destination map.
   * @param filename Input file.
   */
  protected static void populateTopPerRelationMap(Map<RTWValue, List<PRARMI.Result>> dst,
      String filename) {
    try {
      // Both groups are greedy, so the split happens at the last ", ". For example,
      // "candidateValues(a, b, c)" gives arg1 "a, b" and arg2 "c".
      Pattern argsPattern = Pattern.compile("candidateValues\\((.*), (.*)\\)");
      log.info("Loading top relations from " + filename + "...");
      for (String line : FileUtility.readFileIntoList(filename)) {
        try {
          // Column 0 holds the relation, 3 the candidateValues(...) arguments and 4 the score.
          // Columns 1 and 2 are not read.
          String[] cols = line.split("\t");
          RTWValue relation = KbManipulation.gpe(cols[0]);
          String args = cols[3];
          double score = Double.parseDouble(cols[4]);
          Matcher m = argsPattern.matcher(args);
          if (!m.matches()) {
            throw new RuntimeException("\"" + args + "\" doesn't match");
          }
          Result r = new Result(m.group(1), relation.asString(), m.group(2), score);
          // Columns from index 5 on come in pairs of path then score, so an odd number of trailing
          // columns makes cols[i + 1] throw and the whole line fails. Each pair becomes one
          // provenance entry "path<TAB>score" with five decimals, e.g. 0.123456 is stored as
          // "0.12346".
          for (int i = 5; i < cols.length; i += 2) {
            String path = cols[i];
            score = Double.parseDouble(cols[i + 1]);
            r.provenance.add(path + String.format("\t%.5f", score));
          }
          
          List<PRARMI.Result> list = dst.get(relation);
          if (list == null) {
            list = new ArrayList<PRARMI.Result>();
            dst.put(relation, list);
          }
          boolean novel = true;
          RTWValue answerRTW = KbManipulation.gpe(r.arg2);
          if (KbManipulation.getLoc(r.arg1, relation).contains(answerRTW)) {
            // If we know the answer already (for the kb value of the arg1 and relation in this
            // line), then it's not novel.
            novel = false;
          } else {
            // Descendant relations are checked only when the relation itself does not already hold
            // the answer. The first match is enough to mark the result not novel.
            for (RTWValue drel : KbUtility.getDescendentRelations(relation)) {
              if (KbManipulation.getLoc(r.arg1, drel).contains(answerRTW)) {
                // If we know some child value already, then the answer isn't novel.
                novel = false;
                break;
              }
            }
          }
          if (novel) {
            // Inserted at index 0 so the marker comes before every path entry added above.
            r.provenance.add(0, "NOVEL");
          }
          list.add(r);
        } catch (Exception e) {
          // Any malformed line aborts the whole load. The line text is wrapped here, and the file
          // name is wrapped again by the outer handler.
          throw new RuntimeException("Line \"" + line + "\"", e);
        }
      }
    } catch (Exception e) {
      throw new RuntimeException("populateTopPerRelationMap(<dst>, \"" + filename + "\")", e);
    }
  }

  /**
   * Load the test graph.
   *
   * @param workingDir Working directory where test_graph is found.  This function also writes
   *    a conf file there when the graph is not loaded yet.
   * @return The PRAGraph for workingDir, loaded once and cached.
   */
  protected static synchronized PRAGraph getTestGraph(String workingDir) {
    try {
      // One graph is kept per working directory. Because the method is synchronized, concurrent
      // callers for the same directory load it only once, and the conf file is written only on
      // that first load.
      PRAGraph testGraph = testGraphMap.get(workingDir);
      if (testGraph != null) {
        return testGraph;
      }

      PRAUtil util = new PRAUtil();
      util.init(properties);

      log.info("Initializing working directory " + workingDir);
      Set<RTWValue> targetRelations = new HashSet<RTWValue>();
      util.addTargetRelations(targetRelations, properties);
      
      // Write the conf file for the test graph.
      properties.put("andPaths", "and_paths=");
      util.writeConfFile(workingDir + "/conf", null, "dummytask", null,
          workingDir + "/test_graph", null, targetRelations, properties);

      testGraph = new PRAGraph(util, targetRelations);
      testGraph.load(workingDir + "/test_graph");
      testGraphMap.put(workingDir, testGraph);
      return testGraph;
    } catch (Exception e) {
      throw new RuntimeException("getTestGraph(\"" + workingDir + "\")", e);
    }
  }

  /**
   * Load the trained models for the target relations.
   *
   * @param modelDir Points to train.models, which should be the result of the 'output' directory
   *    within a particular working directory (normally the same as used in getTestGraph().
   * @param testGraph Test graph initialized in the same working directory used for modelDir.
   * @return A new initialized Model for each target relation that has a model file.
   */
  protected static synchronized Map<RTWValue, PRATT.Model> loadModels(String modelDir,
      PRAGraph testGraph) {
    try {
      log.info("Loading models from " + modelDir + "...");
      Map<RTWValue, PRATT.Model> map = new HashMap<RTWValue, PRATT.Model>();
      PRAUtil util = testGraph.getUtil();
      
      HashSet<RTWValue> targetRelations = new HashSet<RTWValue>();
      util.addTargetRelations(targetRelations, properties);

      for (RTWValue relation : targetRelations) {
        try {
          String praRelation = util.relationMap.get(relation);
          String modelFile = modelDir + "/" + praRelation;
          File f = new File(modelFile);
          // A relation without a model file is skipped, so the returned map may hold fewer
          // relations than the target set.
          if (!f.exists()) {
            log.warn("Model file " + modelFile + " for " + relation + " not found");
            continue;
          }
          // A missing edge type is only logged. The model is still loaded.
          if (testGraph.getGraph().edgeType_index_.tryGet(praRelation) < 0) {
            log.info("Test graph does not contain edge type " + praRelation +
                " for relation " + relation);
          }

          log.debug("Loading " + modelFile + " for " + relation + "...");
          List<String> modelList = FileUtility.readFileIntoList(f);
          if (modelList.size() > 0) {
            // A first line with more than two tab-separated columns selects a FORIModel; otherwise
            // a ModelPathRank is used. An empty file adds no model and logs no warning.
            if (modelList.get(0).split("\t").length > 2) {
              FORIModel foriModel = new FORIModel(testGraph.getWalker());
              foriModel.loadModel(modelFile);
              map.put(relation, new PRATT.Model(foriModel, util));
            } else {
              PRAModel model =
                  new ModelPathRank(testGraph.getWalker());
              model.loadModel(modelFile);
              map.put(relation, new PRATT.Model(model, util));
            }
          }
        } catch (Exception e) {
          throw new RuntimeException("Initializing " + relation, e);
        }
      }

      log.info("Loaded " + map.size() + " models.");
      return map;
    } catch (Exception e) {
      throw new RuntimeException("loadModels(\"" + modelDir + "\", <testGraph>)", e);
    }
  }

  protected static synchronized void loadPRA2Models(ModelSet ms, String baseDir) {
    try {
      Set<String> relationBlacklist = new HashSet<String>();
      for (String s : properties.getPropertyValueArray("pra2RelationBlacklist")) {
        relationBlacklist.add(s);
      }

      log.info("Checking for PRA2 models in " + baseDir + "...");
      Map<String, List<Vector<Double>>> relationModelMap = new HashMap<String, List<Vector<Double>>>();
      String nodeDictFile = baseDir + "/node_dict.tsv";
      String edgeDictFile = baseDir + "/edge_dict.tsv";
      String graphFile = baseDir + "/graph_chi/edges.tsv";
      String modelDir = baseDir + "/results";
      String pathTypeFactoryString = null;
      // The factory description is optional; when the file is unreadable the string stays null.
      // Only its first line is used.
      try {
        String pathTypeFactoryDescription = baseDir + "/factory_description.txt";
        BufferedReader reader = new BufferedReader(new FileReader(pathTypeFactoryDescription));
        pathTypeFactoryString = reader.readLine();
        reader.close();
        log.info("Found a factory description; using vector space walks.");
      } catch (IOException e) {
        log.info("No factory description found; using default path type factory (plain PRA).");
      }
      String outputBase = null;
      int numShards = -1;
      // Unlike the factory description, num_shards.tsv is required, and only its first line is
      // parsed as an integer.
      try {
        String numShardsFile = baseDir + "/num_shards.tsv";
        BufferedReader reader = new BufferedReader(new FileReader(numShardsFile));
        numShards = Integer.parseInt(reader.readLine());
        reader.close();
      } catch (IOException e) {
        throw new RuntimeException("Missing num_shards.tsv file!", e);
      }
      int walksPerPath = 100;

      List<String> modelFiles = new ArrayList<String>();
      List<String> allowedTargetsFiles = new ArrayList<String>();

      // The set is rebuilt on each call. loadPRA2Models runs once per predictor, so the set
      // reflects the last call, while ms.pra2 gains one entry per call.
      ms.pra2Relations = new HashSet<String>();
      // modelDir must exist as a directory. Each subdirectory name is treated as a relation name.
      for (String subdir : new File(modelDir).list()) {
        File subdirFile = new File(modelDir + "/" + subdir);
        if (subdirFile.isDirectory() && !relationBlacklist.contains(subdir)) {
          try {
            RTWValue range = KbManipulation.getValue("range", subdir).intoScalar();
            // Relations without a range are skipped, because the allowed-targets file is named
            // after the range.
            if (range.isNull()) {
              log.warn("Failed to retrieve range for " + subdir + " in " + modelDir);
              continue;
            }
            RTWValue tokenrelation = KbManipulation.getValue("tokenrelation", subdir).needScalar();

            String modelFile = baseDir + "/results/" + subdir + "/weights.tsv";
            // A relation directory without weights.tsv is skipped and not added to pra2Relations.
            if (new File(modelFile).isFile() == false) {
              log.info("No model file for " + subdir + ".  Ignoring.");
              continue;
            }
            String allowedTargetsFile = baseDir + "/category_instances/" + range.asString();
            modelFiles.add(modelFile);
            allowedTargetsFiles.add(allowedTargetsFile);

            ms.pra2Relations.add(subdir);
          } catch (Exception e) {
            throw new RuntimeException("Initializing " + subdir + " from " + modelDir, e);
          }
        }
      }

      log.info("Loading " + modelFiles.size() + " PRA2 models from " + baseDir + "...");
      // ms.pra2 must already be a list; loadModelSet creates it before calling this. modelFiles
      // and allowedTargetsFiles are parallel: the same index refers to the same relation.
      ms.pra2.add(new OnlinePraPredictor(modelFiles, nodeDictFile, edgeDictFile, graphFile,
          numShards, walksPerPath, allowedTargetsFiles, pathTypeFactoryString, outputBase));
    } catch (Exception e) {
      throw new RuntimeException("loadModels(\"" + baseDir + "\")", e);
    }
  }

  /**
   * Load all of the models related to a particular 'modelSet'.
   *
   * @param modelSet Name used in the modelSet.(name).* properties.
   */
  protected static synchronized void loadModelSet(String modelSet) {
    try {
      // Each of these is optional.
      ModelSet ms = new ModelSet();
      
      String praWorkingDir = properties.getProperty("modelSet." + modelSet + ".pra");
      if (praWorkingDir != null) {
        log.info("Loading PRA ModelSet for \"" + modelSet + "\" from " + praWorkingDir);
        ms.testGraph = getTestGraph(praWorkingDir);
        ms.util = ms.testGraph.getUtil();
        ms.modelMap = loadModels(praWorkingDir + "/output/train.models", ms.testGraph);
        ms.rwrModel = new RWRModel(ms.testGraph.getWalker());
        String topRelsFilename = praWorkingDir + "/toprels.csv";
        File f = new File(topRelsFilename);
        if (f.exists()) {
          ms.topPerRelationMap = new HashMap<RTWValue, List<PRARMI.Result>>();
          populateTopPerRelationMap(ms.topPerRelationMap, topRelsFilename);
        } else {
          ms.topPerRelationMap = null;
        }
        long totalMemory = Runtime.getRuntime().totalMemory() / 1048756;
        long usedMemory = totalMemory - Runtime.getRuntime().freeMemory() / 1048756;
        log.info("Done loading PRA ModelSet (JVM Total:" + totalMemory + "MB, Used:" + usedMemory +
            "MB)");
      }
      
      String cmcWorkingDir = properties.getProperty("modelSet." + modelSet + ".cmc3");
      if (cmcWorkingDir != null) {
        log.info("Loading CMC3 ModelSet for \"" + modelSet + "\" from " + cmcWorkingDir);
        ms.cmc3 = new CMC3();
        ms.cmc3.initializeForOnlinePredictions(cmcWorkingDir);
        long totalMemory = Runtime.getRuntime().totalMemory() / 1048756;
        long usedMemory = totalMemory - Runtime.getRuntime().freeMemory() / 1048756;
        log.info("Done loading CMC3 ModelSet (JVM Total:" + totalMemory + "MB, Used:" + usedMemory + "MB)");
      }
      
      String pra2WorkingDir = properties.getProperty("modelSet." + modelSet + ".pra2");
      if (pra2WorkingDir != null) {
        ms.pra2 = new ArrayList<OnlinePraPredictor>();
        // With a setting below 1 the whole model set fails to load, rather than loading no PRA2
        // predictors.
        if (numPRA2Predictors < 1) {
          throw new RuntimeException("Invalid numPRA2Predictors setting " + numPRA2Predictors);
        }
        for (int i = 0; i < numPRA2Predictors; i ++) {
          log.info("Loading PRA2 ModelSet for \"" + modelSet + "\" from " + pra2WorkingDir +
              " (" + (i + 1) + " of " + numPRA2Predictors + ")...");
          loadPRA2Models(ms, pra2WorkingDir);
          long totalMemory = Runtime.getRuntime().totalMemory() / 1048756;
          long usedMemory = totalMemory - Runtime.getRuntime().freeMemory() / 1048756;
          log.info("Done loading PRA ModelSet " + (i + 1) + " of " + numPRA2Predictors + " (JVM Total:" + totalMemory + "MB, Used:" + usedMemory + "MB)");
        }
        // Defaults to 0 when numPRA2Forks is not set.
        ms.pra2Forks = properties.getPropertyIntegerValue("numPRA2Forks", 0);
      }
      
      // Only the literal "none" disables OpenEval. If the property is absent, OpenEvalUtil is
      // still built, with a null URL.
      String openEvalURL = properties.getProperty("openEvalURL", null);
      if (openEvalURL != null && openEvalURL.equals("none")) {
        log.info("OpenEval disabled in parameters; not initializing.");
      } else {
        ms.oeUtil = new OpenEvalUtil(openEvalURL, properties);
        ms.oeUtil.setExceptionOnRemoteProblem(false);
      }
      
      // The set is registered only after every configured part has loaded. Any failure leaves it
      // out and is rethrown.
      modelSetMap.put(modelSet, ms);
    } catch (Exception e) {
      throw new RuntimeException("loadModelSet(\"" + modelSet + "\")", e);
    }
  }

  /**
   * Load each modelSet in the properties; the first one becomes the default.
   */
  protected static synchronized void initializeModelSetMap() {
    try {
      modelSetMap = new HashMap<String, ModelSet>();

      // defaultModelSet is assigned only while it is null, so it keeps the first name loaded.
      for (String modelSet : properties.getPropertyValueArray("modelSets")) {
        loadModelSet(modelSet);
        log.info("Done loading modelSet " + modelSet);
        if (defaultModelSet == null) {
          defaultModelSet = modelSet;
        }
      }

      // An empty or absent "modelSets" list ends up here.
      if (defaultModelSet == null) {
        throw new RuntimeException("No modelSets defined in properties!");
      }
      
      log.info("Done initializing models");
    } catch (Exception e) {
      throw new RuntimeException("initializeModelMap()", e);
    }
  }

  /**
   * Loaded once and then reused by every later caller.
   */
  protected static synchronized Properties getProperties() {
    if (properties != null) {
      return properties;
    }
    properties = Properties.loadFromClassName(
        "edu.cmu.ml.rtw.pra.on_demand.PRARMIImpl");
    return properties;
  }

  /**
   * Required static initializations -- KB, models and mutex precomputations.
   */
  public static synchronized void initStatics() {
    // Repeated calls return at once after the first successful run.
    if (staticsInitialized) {
      return;
    }

    log.info("Doing initStatics...");
       
    log.info("PRARMImpl reads kb as being " + getProperties().getProperty("kb"));
    // getProperties() must run before the direct uses of properties below. Until it runs, the
    // field is still null.
    KbManipulation.setDbFilePath(getProperties().getProperty("kb"), true);

    verboseLogging = properties.getPropertyBooleanValue("verboseLogging", true);
    
    allPairsFilter = properties.getProperty("allPairsFilter", null);

    json0Log = properties.getProperty("json0Log", null);

    scoringFunction = ScoringFunctionFactory.getScoringFunction();

    numPRA2Predictors = properties.getPropertyIntegerValue("numPRA2Predictors", 1);
    pra2ForkBaseDir = properties.getProperty("pra2ForkBaseDir", null);

    numThreads = properties.getPropertyIntegerValue("numThreads", 1);

    minValidationScore = properties.getPropertyDoubleValue("minValidationScore", 0.0);

    // Must come after the settings above, because loadModelSet reads numPRA2Predictors.
    initializeModelSetMap();

    log.info("Initializing KB precomputations...");
    mutexExceptions = new HashMap<String, Set<String>>();
    mutexPredicates = new HashMap<String, Set<String>>();
    // Each mutexExceptions entry holds the declared exceptions with their descendants, plus the
    // category's own descendants, its ancestors and the category itself. Categories and relations
    // share one map keyed by name, so a later put under the same name replaces an earlier one.
    for (RTWValue category : KbUtility.getTokenCategories(false)) {
      Set<String> meSet = new HashSet<String>();
      for (RTWValue ex : KbManipulation.getValue("mutexExceptions", category).iter()) {
        for (RTWValue v : KbUtility.getDescendentCategories(ex)) {
          meSet.add(v.asString());
        }
      }
      for (RTWValue v : KbUtility.getDescendentCategories(category)) {
        meSet.add(v.asString());
      }
      for (RTWValue v : KbUtility.getAncestorCategories(category)) {
        meSet.add(v.asString());
      }
      meSet.add(category.asString());
      mutexExceptions.put(category.asString(), meSet);

      Set<String> mpSet = new HashSet<String>();
      for (RTWValue ex : KbManipulation.getValue("mutexPredicates", category).iter()) {
        mpSet.add(ex.asString());
      }
      mutexPredicates.put(category.asString(), mpSet);
    }
    for (RTWValue relation : KbUtility.getTokenRelations(false)) {
      Set<String> set = new HashSet<String>();
      for (RTWValue ex : KbManipulation.getValue("mutexExceptions", relation).iter()) {
        for (RTWValue v : KbUtility.getDescendentRelations(ex)) {
          set.add(v.asString());
        }
      }
      for (RTWValue v : KbUtility.getDescendentRelations(relation)) {
        set.add(v.asString());
      }
      for (RTWValue v : KbUtility.getAncestorRelations(relation)) {
        set.add(v.asString());
      }
      set.add(relation.asString());
      mutexExceptions.put(relation.asString(), set);

      Set<String> mpSet = new HashSet<String>();
      for (RTWValue ex : KbManipulation.getValue("mutexPredicates", relation).iter()) {
        mpSet.add(ex.asString());
      }
      mutexPredicates.put(relation.asString(), mpSet);
    }
    // And the regular concept categories and relations
    for (RTWValue category : KbUtility.getConceptCategories(false)) {
      Set<String> meSet = new HashSet<String>();
      for (RTWValue ex : KbManipulation.getValue("mutexExceptions", category).iter()) {
        for (RTWValue v : KbUtility.getDescendentCategories(ex)) {
          meSet.add(v.asString());
        }
      }
      for (RTWValue v : KbUtility.getDescendentCategories(category)) {
        meSet.add(v.asString());
      }
      for (RTWValue v : KbUtility.getAncestorCategories(category)) {
        meSet.add(v.asString());
      }
      meSet.add(category.asString());
      mutexExceptions.put(category.asString(), meSet);

      Set<String> mpSet = new HashSet<String>();
      for (RTWValue ex : KbManipulation.getValue("mutexPredicates", category).iter()) {
        mpSet.add(ex.asString());
      }
      mutexPredicates.put(category.asString(), mpSet);
    }
    for (RTWValue relation : KbUtility.getConceptRelations(false)) {
      Set<String> set = new HashSet<String>();
      for (RTWValue ex : KbManipulation.getValue("mutexExceptions", relation).iter()) {
        for (RTWValue v : KbUtility.getDescendentRelations(ex)) {
          set.add(v.asString());
        }
      }
      for (RTWValue v : KbUtility.getDescendentRelations(relation)) {
        set.add(v.asString());
      }
      for (RTWValue v : KbUtility.getAncestorRelations(relation)) {
        set.add(v.asString());
      }
      set.add(relation.asString());
      mutexExceptions.put(relation.asString(), set);

      Set<String> mpSet = new HashSet<String>();
      for (RTWValue ex : KbManipulation.getValue("mutexPredicates", relation).iter()) {
        mpSet.add(ex.asString());
      }
      mutexPredicates.put(relation.asString(), mpSet);
    }

    log.info("Done with initStatics.");
    // Set only after everything has succeeded, so an exception on an earlier step leaves this
    // false and a later call starts over.
    staticsInitialized = true;
  }

  /**
   * Convert a string to one or more concepts IDs (of arbitrary categories).
   * Falls back to a noun phrase node of the test graph when no entity is found.
   *
   * @param text English string.
   * @return An ArrayList of concept IDs, or null if nothing is found.
   */
  protected synchronized Collection<String> stringToConcepts(String text, PRAGraph testGraph) {
    // Lookup order: a literal's referstoconcept values first, then the text itself if it is a
    // concept entity, then a noun phrase node, else null.
    RTWValue tokenEntity = KbUtility.getEntityHavingLiteral(text);
    if (tokenEntity == null && KbManipulation.isEntity(text) && KbUtility.isConceptEntity(text)) {
      return Lists.newArrayList(text);
    }
    if (tokenEntity == null) {
      // For example, "New York" becomes "_NP_new york" and is looked up in the graph as "c$_NP_new
      // york".
      String npNode = "_NP_" + text.toLowerCase();
      // TODO: this is hack-ish.  Fix at some point.
      if (testGraph.getGraph().node_index_.tryGet("c$" + npNode) >= 0) {
        return Lists.newArrayList(npNode);
      }
      return null;
    }

    ArrayList<String> concepts = new ArrayList<String>();
    for (RTWValue v : KbManipulation.getValue("referstoconcept", tokenEntity).iter()) {
      concepts.add(v.asString());
    }
    // An empty result is reported as null, so callers never receive an empty list.
    if (concepts.size() == 0) {
      return null;
    }
    return concepts;
  }

  /**
   * Convert a string to a concept relation, mapping token relations to their concept relation.
   *
   * @param text English string.
   * @return A concept relation, or null if the string names neither a concept nor a token relation.
   */
  protected synchronized RTWValue stringToConceptRelation(String text) {
    // The text is lowercased before lookup, so "AthleteHomeStadium" and "athletehomestadium" give
    // the same relation.
    RTWValue v = KbManipulation.gpe(text.toLowerCase());
    if (KbUtility.isConceptRelation(v)) {
      return v;
    }
    if (KbUtility.isTokenRelation(v)) {
      return KbManipulation.getValue("conceptRelation", v).intoScalar();
    }
    return null;
  }

  /**
   * Filter out any illegal value for this relation -- return only concepts that are allowed by
   * domain(conceptRelation).  Noun phrase nodes are always kept.
   *
   * @param concepts List of candidates.
   * @param conceptRelation Concept relation.  Must have a single domain value.
   * @return A filtered list.  Possibly empty, but not null.
   */
  protected synchronized Collection<String> filterConceptsByDomain(Collection<String> concepts,
      RTWValue conceptRelation) {
    // needScalar is why the relation must have exactly one domain value.
    RTWValue domain = KbManipulation.getValue("domain", conceptRelation).needScalar();
    List<String> filtered = new ArrayList<String>(concepts.size());
    for (String concept : concepts) {
      // "_NP_" nodes bypass the domain check, matching the noun phrase fallback in
      // stringToConcepts.
      if (concept.startsWith("_NP_") ||
          KbUtility.isValueCandidateInDomain(KbManipulation.gpe(concept), domain)) {
        filtered.add(concept);
      }
    }
    return filtered;
  }
}
