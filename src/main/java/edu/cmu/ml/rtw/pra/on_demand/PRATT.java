/*
 * Runs one iteration of a learner that builds a graph from promoted KB beliefs, trains one
 * path-based model per target relation (PRA or FORI, picked by the mode property), writes each
 * model's feature weights back into the KB, and then produces scored predictions. In prediction, a
 * generator yields (arg1, relation) pairs, either from every promoted concept found in the graph
 * or from precomputed prediction files. Each scorer runs the relation's model from arg1 and yields
 * one scored instance per arg2, with provenance built from the features that contributed most.
 * State is shared through fields: initialize fills util, targetRelations and the filter settings,
 * train or a load sets ourGraph, and loadModelMap fills modelMap before the inherited run starts
 * scoring. The working directory can then be archived to a tarball.
 */
package edu.cmu.ml.rtw.pra.on_demand;

import com.google.common.collect.Lists;

import edu.cmu.lti.algorithm.container.MapID;
import edu.cmu.lti.algorithm.container.VectorD;
import edu.cmu.lti.algorithm.container.VectorI;
import edu.cmu.lti.algorithm.container.VectorS;
import edu.cmu.lti.algorithm.optimization.AModel;
import edu.cmu.ml.rtw.kb.CategoryInstanceIterator;
import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.KbUtility;
import edu.cmu.ml.rtw.kb.RTWLocation;
import edu.cmu.ml.rtw.kb.RTWPutValueCommand;
import edu.cmu.ml.rtw.kb.RTWStringValue;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.kb.SourceProb;
import edu.cmu.ml.rtw.kb.TheoCommandOutputStream;
import edu.cmu.ml.rtw.shantytoy.Instance;
import edu.cmu.ml.rtw.shantytoy.InstanceBase;
import edu.cmu.ml.rtw.shantytoy.InstanceGenerator;
import edu.cmu.ml.rtw.shantytoy.InstanceScorer;
import edu.cmu.ml.rtw.shantytoy.ManyToOneScorer;
import edu.cmu.ml.rtw.shantytoy.PredicateGenerator;
import edu.cmu.ml.rtw.shantytoy.ShantyToy;
import edu.cmu.ml.rtw.shantytoy.SimpleInstance;
import edu.cmu.ml.rtw.tinkertoy.TinkerToy;
import edu.cmu.ml.rtw.tinkertoy.TinkerToyServices;
import edu.cmu.ml.rtw.util.Properties;
import edu.cmu.ml.rtw.util.Timer;
import edu.cmu.ml.rtw.util.files.FileUtility;
import edu.cmu.ml.rtw.util.processexec.QuickProcessExecutor;
import edu.cmu.pra.fori.FORIModel;
import edu.cmu.pra.fori.FORIQuery;
import edu.cmu.pra.model.ModelPathRank;
import edu.cmu.pra.model.PRAModel;
import edu.cmu.pra.model.Query;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Acts both as a ShantyToy (generator, scorers, predicates) and as a TinkerToy entry point, with
 * tinkerToyRun driving the order of all phases.
 */
public class PRATT extends ShantyToy implements TinkerToy {

  static private final Logger log = Logger.getLogger(PRATT.class);

  protected Properties properties;
  protected PRAUtil util;
  protected TinkerToyServices tts;
  /**
   * Filled by initialize from the properties; train iterates a sorted copy, and loadModelMap tries
   * to load a model file for each entry.
   */
  protected Set<RTWValue> targetRelations;
  /**
   * Built by train or loaded from the training graph directory, and used both to load models and
   * to build generators and scorers; setGeneratorScorerConsumer clears it after handing it on.
   */
  protected PRAGraph ourGraph = null;
  /**
   * Holds only relations whose model file exists, is non-empty and is not bias-only; scoreArg2s
   * returns null for any other relation, so those relations get no predictions.
   */
  protected Map<RTWValue, Model> modelMap = null;
  protected boolean saveEdgeFiles = true;
  /**
   * Cap on the number of feature/score pairs written into one instance's provenance string.
   */
  protected int maxProvReasons = 5;
  /**
   * After the first provenance entry, listing stops at the first feature whose contribution is
   * below this value.
   */
  protected double minProvWeight = 1e-6;
  /**
   * Set to true in initialize when either cvFilter or allPairsFilter is configured; while false,
   * scoreArg2s applies neither filter.
   */
  protected boolean filterPredictionsByDefault = false;
  protected boolean cvFilter;
  protected String allPairsFilter;
  /**
   * Logistic scores below this are dropped before any feature work; with the default 0.0 nothing
   * is dropped, since the logistic output is never negative.
   */
  protected double lowPosteriorThreshold;
  protected boolean filterBiasOnly;
  protected boolean filterReflexive;
  /**
   * "PRA" (the default) loads ModelPathRank models; any other value makes loadModelMap load
   * FORIModel instead.
   */
  protected String mode;

  // Wrapper around a model that also holds the NELL names of its features
  protected static class Model {
    /**
     * Either a PRAModel or a FORIModel; the scorer and getWeights check which one at run time.
     */
    public AModel model;
    // Feature names translated so that relation names look the same as the NELL names used
    // throughout the KB.
    protected String[] nellFeatureNames;

    /**
     * Maps one feature segment to KB naming. Names with the c$ prefix lose it, and zc$ or _zc$
     * prefixes become z- or _z-, e.g. "zc$city" becomes "z-city". Any other segment is looked up
     * in util.inverseRelationMap. An unmatched segment comes back unchanged and is logged as an
     * error only when errorOnMatchFailure is set. An empty segment returns at once.
     */
    protected String translateFeatureName(
        String praFeature,
        boolean errorOnMatchFailure,
        PRAUtil util) {
      if (praFeature.length() == 0) return praFeature;
      boolean nodeName = false;
      // The plain c$ test comes first, but it cannot catch the z forms, since those start with
      // other characters.
      if (praFeature.startsWith("c$")) {
        return praFeature.substring("c$".length());
      } else if (praFeature.startsWith("z" + "c$")) {
        return "z-" + praFeature.substring("c$".length() + 1);
      } else if (praFeature.startsWith("_z" + "c$")) {
        return "_z-" + praFeature.substring("c$".length() + 2);
      }
      // Segments with no prefix are PRA edge names, which map back to KB relation names.
      RTWValue nellRelation = util.inverseRelationMap.get(praFeature);
      String toReturn;
      if (nellRelation == null) {
        if (errorOnMatchFailure) {
          log.error("Unknown PRA edge name " + praFeature);
        }
        toReturn = praFeature;
      } else {
        toReturn = nellRelation.asString();
      }
      return toReturn;
    }

    /**
     * Splits a feature name at each '~' and ',' and translates every segment, keeping the
     * delimiters. For example "a~b,c" becomes translate(a) + "~" + translate(b) + "," +
     * translate(c). Only segments ending at a ',' report match failures; segments ending at '~'
     * and the final segment do not. Consecutive delimiters produce empty segments, which pass
     * through as empty.
     */
    protected String computeFeatureName(String praName, PRAUtil util) {
      String nellName = "";
      int begin = 0;
      int end = 0;
      while (end < praName.length()) {
        char c = praName.charAt(end);
        if (c == '~' || c == ',') {
          String praFeature = praName.substring(begin, end);
          nellName += translateFeatureName(praFeature, c == ',', util) + c;
          // Moves past the delimiter so the next segment starts after it.
          begin = ++end;
        } else {
          ++end;
        }
      }
      // The text after the last delimiter, or the whole name when there is none, is translated
      // last.
      String praFeature = praName.substring(begin);
      nellName += translateFeatureName(praFeature, false, util);
      return nellName;
    }

    /**
     * Builds an array that runs parallel to param_names_, so getNELLName(i) names the same feature
     * as getPRANames().get(i). It runs only in the constructor and is not recomputed later.
     */
    protected void computeFeatureNames(PRAUtil util) {
      VectorS praNames = getPRANames();
      nellFeatureNames = new String[praNames.size()];
      for (int i = 0; i < praNames.size(); ++i) {
        nellFeatureNames[i] = computeFeatureName(praNames.get(i), util);
      }
    }

    public Model(AModel model, PRAUtil util) {
      this.model = model;
      computeFeatureNames(util);
    }

    /**
     * PRA models return path_weights_, which the scorer's comments describe as excluding the bias.
     * FORI models return param_weights_, and loadModelMap treats a size of one or less there as
     * bias-only. writeModelsToKB reads this vector by the same index as the names.
     */
    public VectorD getWeights() {
      if (model instanceof PRAModel) {
        return ((PRAModel)model).path_weights_;
      }
      return model.param_weights_;
    }

    public VectorS getPRANames() {
      return model.param_names_;
    }

    public String getNELLName(int i) {
      return nellFeatureNames[i];
    }
  }

  /**
   * A predicted instance that keeps its per-feature score contributions and model until its
   * provenance string is first requested.
   */
  protected class PRAInstance extends InstanceBase implements Instance {
    protected String compoundProvenance = null;
    protected MapID feature_score;
    protected int id;
    protected Model model;

    /**
     * feature_score maps feature index to that feature's weighted contribution for this arg2;
     * model supplies the KB names for those indices.
     */
    public PRAInstance(MapID feature_score, int id, Model model) {
      this.feature_score = feature_score;
      this.id = id;
      this.model = model;
    }

    @Override
    public String getCompoundProvenance() {
      try {
        if (compoundProvenance == null) {
          StringBuilder sb = new StringBuilder();
          VectorI sorted_features = feature_score.KeyToVecSortByValue(true);
          // Have to handle case of "bias only" classifier, i.e. where every scores on every example
          // is the same
          if (sorted_features.size() == 0) {
            sb.append("(bias only)");
          }
          for (int j = 0; j < maxProvReasons && j < sorted_features.size(); ++j) {
            int feature = sorted_features.get(j);
            double s = feature_score.get(feature);
            if (j > 0) {
              if (s < minProvWeight) break;
              sb.append("\t");
            }
            sb.append(model.getNELLName(feature));
            sb.append(String.format("\t%.5f", s));
          }
          compoundProvenance = sb.toString();
          // empty these now that we have the prov string; they're not needed any more
          feature_score = null;
          model = null;
        }
        return compoundProvenance;
      } catch (Exception e) {
        throw new RuntimeException("For instance " + this.toString(), e);
      }
    }

    // Shallow copy
    public PRAInstance makeCopy() {
      // The copy shares the same feature map and model objects as the original.
      PRAInstance copy = new PRAInstance(feature_score, id, model);
      instanceBaseCopyInto(copy);
      return copy;
    }
  }

  /**
   * Generator that takes predictions from precomputed files in util.predictionsDir, one file per
   * predicate named by util.relationMap, instead of running the models. Its instances already
   * carry arg2 and score.
   */
  protected class PredictionsGenerator implements PredicateGenerator {
    /**
     * Streams instances one input line at a time: each line is parsed fully into thisLine, and
     * lineIterator walks it.
     */
    protected class FileIterator implements Iterator<Instance> {
      int nodePrefixLen;
      int lineNum;
      RTWValue predicate;
      BufferedReader br;
      List<Instance> thisLine;
      Iterator<Instance> lineIterator;

      /**
       * Close errors are ignored. Clearing br makes every later nextLine call return false, which
       * ends the iteration.
       */
      private void closeReader() {
        try {
          if (br != null) br.close();
        } catch (Exception e) {
        }
        br = null;
      }

      /**
       * Reads lines until one yields at least one instance. Column 0 is the prefixed arg1 and
       * column 1 is ignored. Each later column is "score,arg2", where arg2 carries the node prefix
       * and may have a '*' after the comma. For example "c$x\t…\t0.7,c$y\t0.2,*c$z" yields (x, y,
       * 0.7) and (x, z, 0.2). Lines with fewer than three columns yield nothing and are skipped.
       */
      protected boolean nextLine() {
        try {
          // thisLine is reused for every line, which is why lineIterator is only replaced after
          // the previous line's iterator has run out.
          thisLine.clear();
          if (br == null) return false;
          while (thisLine.isEmpty()) {
            // The reader is closed and the iteration ends as soon as it reports that it is not
            // ready.
            if (!br.ready()) {
              closeReader();
              return false;
            }
            String line = br.readLine().trim();
            ++lineNum;
            String[] cols = line.split("\t");
            String arg1 = cols[0].substring(nodePrefixLen);
            for (int i = 2; i < cols.length; ++i) {
              try {
                SimpleInstance instance = new SimpleInstance();
                instance.setEnt1(KbManipulation.gpe(arg1));
                instance.setPredicate(predicate);
                instance.setCompoundProvenance("HAIN'T NONE");
                int comma = cols[i].indexOf(",");
                instance.setScore(Double.parseDouble(cols[i].substring(0, comma)));
                // A '*' after the comma is one more character to skip, so the arg2 text starts one
                // position later.
                if (cols[i].charAt(comma + 1) == '*') {
                  instance.setEnt2(KbManipulation.gpe(cols[i].substring(comma + nodePrefixLen + 2)));
                } else {
                  instance.setEnt2(KbManipulation.gpe(cols[i].substring(comma + nodePrefixLen + 1)));
                }
                thisLine.add(instance);
              } catch (Exception e) {
                throw new RuntimeException("At column " + i, e);
              }
            }
          }
          lineIterator = thisLine.iterator();
          return true;
        } catch (Exception e) {
          // Any parse error closes the file before it is rethrown with the line number and
          // predicate.
          closeReader();
          throw new RuntimeException("At line " + lineNum + " for " + predicate, e);
        }
      }

      @Override
      public boolean hasNext() {
        if (lineIterator != null) {
          if (lineIterator.hasNext()) return true;
        }
        return nextLine();
      }

      @Override
      public Instance next() throws NoSuchElementException {
        while (true) {
          if (lineIterator != null) {
            if (lineIterator.hasNext()) return lineIterator.next();
          }
          if (!nextLine()) {
            throw (new NoSuchElementException());
          }
        }
      }

      @Override
      public void remove() {
        throw(new UnsupportedOperationException());
      }

      public FileIterator(RTWValue predicate) {
        try {
          PRAUtil util = PRATT.this.util;
          nodePrefixLen = "c$".length();
          lineNum = 0;
          this.predicate = predicate;
          // The file is named by the predicate's PRA relation name inside the predictions
          // directory.
          File f = new File(util.predictionsDir + "/" + util.relationMap.get(predicate));
          // A predicate with no predictions file reads the empty /dev/null, so it yields no
          // instances instead of failing.
          if (!f.isFile()) {
            f = new File("/dev/null");
          }
          br = new BufferedReader(new FileReader(f));
          thisLine = new ArrayList<Instance>();
          lineIterator = null;
        } catch (Exception e) {
          throw new RuntimeException("FileIterator(" + predicate + ")", e);
        }
      }
    }

    /**
     * Each iterator() call opens a new reader, so the same Iterable can be traversed more than
     * once, from the start each time.
     */
    protected class IteratorToIterable implements Iterable<Instance> {
      protected RTWValue predicate;

      IteratorToIterable(RTWValue predicate) {
        this.predicate = predicate;
      }

      @Override
      public Iterator<Instance> iterator() {
        return new FileIterator(predicate);
      }
    }

    @Override
    public void initializeGenerator() {
    }

    @Override
    public Iterable<Instance> generateInstances(RTWValue predicate) {
      return new IteratorToIterable(predicate);
    }
  }

  /**
   * Generator that pairs every promoted concept present in the test graph with each relation its
   * categories make applicable. Its instances have no arg2; PRAScorer fills in arg2s.
   */
  protected class PRAGenerator implements InstanceGenerator {
    PRAGraph testGraph;

    /**
     * For each node, keep the list of applicable relations.  This is simply the relations whose
     * domain is that node, or a generalization of that node.
     */
    protected HashMap<RTWValue, Set<RTWValue>> domainMap;

    protected class PRAIterator implements Iterator<Instance> {
      /**
       * Created with each iterator, so every traversal restarts the exhaustive walk over
       * concept:everypromotedthing.
       */
      CategoryInstanceIterator cii =
          KbUtility.getExhaustiveCategoryInstanceIterator(
              KbManipulation.gpe("concept:everypromotedthing"), true);
      RTWValue arg1;
      int numArg1s = 0;
      Set<RTWValue> relsForThisArg1 = new HashSet<RTWValue>();
      Iterator<RTWValue> rit = null;

      /**
       * Advances to the next concept that is a node in the test graph and has at least one
       * applicable relation, logging progress and memory every 10000 concepts. It fills
       * relsForThisArg1 with the union of domainMap entries for the concept's generalizations. It
       * returns false only when the category walk is exhausted.
       */
      protected boolean nextArg1() {
        while (true) {
          if (!cii.hasNext()) return false;
          arg1 = cii.next();
          ++numArg1s;
          if ((numArg1s % 10000) == 0) {
            long totalMemory = Runtime.getRuntime().totalMemory() / 1048576;
            long usedMemory = totalMemory - Runtime.getRuntime().freeMemory() / 1048576;
            log.info(
                "Predictions done for " + (numArg1s / 1000) + "k concept instances..." +
                " (JVM Total:" + totalMemory + "MB, Used:" + usedMemory + "MB)");
          }
          // Cleared for each concept, so relations from a skipped concept never carry over to the
          // next one.
          relsForThisArg1.clear();
          String nodeName = "c$" + arg1.asString();
          // Graph node ids are non-negative; concepts missing from the graph keep an empty set and
          // are skipped.
          if (testGraph.getGraph().getNodeId(nodeName) >= 0) {
            int bkdb = 0;  // DEBUG
            for (RTWValue gen : KbManipulation.getCandidateValues(arg1, "generalizations").iter()) {
              relsForThisArg1.addAll(domainMap.get(gen));
            }
          }
          if (!relsForThisArg1.isEmpty()) break;
        }
        rit = relsForThisArg1.iterator();
        return true;
      }

      @Override
      public boolean hasNext() {
        if (rit != null) {
          if (rit.hasNext()) return true;
        }
        return nextArg1();
      }

      @Override
      public Instance next() throws NoSuchElementException {
        while (true) {
          if (rit != null) {
            if (rit.hasNext()) {
              SimpleInstance instance = new SimpleInstance();
              instance.setEnt1(arg1);
              instance.setPredicate(rit.next());
              return instance;
            }
          }
          if (!nextArg1()) {
            throw (new NoSuchElementException());
          }
        }
      }

      @Override
      public void remove() {
        throw(new UnsupportedOperationException());
      }
    }

    protected class IteratorToIterable implements Iterable<Instance> {
      @Override
      public Iterator<Instance> iterator() {
        return new PRAIterator();
      }
    }

    public PRAGenerator(PRAGraph testGraph) {
      this.testGraph = testGraph;
    }

    @Override
    public void initializeGenerator() {
      domainMap = new HashMap<RTWValue, Set<RTWValue>>();
      for (RTWValue category : KbUtility.getConceptCategories(false)) {
        domainMap.put(category, new HashSet<RTWValue>());
      }
      for (RTWValue relation : KbUtility.getConceptRelations(true)) {
        RTWValue domain = KbManipulation.getValue("domain", relation).needScalar();
        domainMap.get(domain).add(relation);
        for (RTWValue descendent : KbUtility.getDescendentCategories(domain)) {
          domainMap.get(descendent).add(relation);
        }
      }
      log.info("Prediction instance generator initialized");
    }

    @Override
    public Iterable<Instance> generateInstances() {
      return new IteratorToIterable();
    }
  }

  /**
   * Expands each (arg1, relation) instance into scored arg2 instances by running that relation's
   * model. Existing candidate values from this agent that the model did not predict are added with
   * a score of negative infinity.
   */
  protected class PRAScorer implements InstanceScorer {
    /**
     * Holds the results of one PRA query at a time: prepareScores runs the model, then
     * getNextScore is called until it returns null. It reuses the scorer's fields vector, so each
     * query must be drained before the next is prepared.
     */
    protected class PRAEngine {
      protected RTWValue ent1;
      protected RTWValue pred;
      protected Model model_;
      protected Query query;
      protected double bias;
      protected MapID result;
      protected Iterator<Integer> resultIterator;

      /**
       * Builds a three-field query (ent1 node, range node, empty third field) and has the walker
       * parse it. The model's predict then gives a map from candidate node id to score sum. The
       * bias is the first parameter weight times bias_value when the model uses a bias, otherwise
       * zero.
       */
      public void prepareScores(RTWValue ent1, RTWValue pred, Model model_, RTWValue range) {
        try {
          this.ent1 = ent1;
          this.pred = pred;
          this.model_ = model_;
          PRAModel model = (PRAModel)model_.model;
          query = new Query();
          fields.set(0, "c$" + ent1.asString());
          fields.set(1, "c$" + range.asString());
          fields.set(2, "");
          model.walker_.parseQuery(fields, query);
          result = model.predict(query);
          bias =
              (model.p.bias ? model.param_weights_.get(0) : 0) * model.p.bias_value;
          resultIterator = result.keySet().iterator();
        } catch (Exception e) {
          throw new RuntimeException("prepareScores(" + ent1 + ", " + pred + ", <model>, " + range,
                                     e);
        }
      }

      /**
       * Returns the next candidate that passes every filter, or null when none remain. The score
       * is the logistic of sum + bias; for example sum 1.2 and bias -0.5 give 1/(1+e^-0.7) ≈
       * 0.668. Low scores, bias-only candidates and, if enabled, arg2 equal to arg1 are skipped.
       */
      public Instance getNextScore() {
        while (true) {
          if (!resultIterator.hasNext()) return null;
          int id = resultIterator.next();
          ++normalCount;
          double sum = result.get(id);

          double score = sum + bias;
          score = 1.0 / (1.0 + Math.exp(-score));

          if (score < lowPosteriorThreshold) {
            ++lowPosteriorCount;
            // Counters are cumulative across all queries of this scorer, so the log line fires
            // once every billion low-posterior skips.
            if ((lowPosteriorCount % 1000000000) == 0) {
              double frac = (double)lowPosteriorCount / normalCount;
              log.info("Skipped " + (lowPosteriorCount / 1000000) + "M low-posterior results of " +
                       (normalCount / 1000000) + "M (" + (frac * 100) + "%)");
            }
            continue;
          }

          // The candidate's feature row times the model weights gives each feature's contribution,
          // which the instance keeps for provenance.
          MapID feature_score = query.features_.getRowMap(id).multiply(model_.getWeights());

          // Path weights exclude the bias, so a candidate with no nonzero contribution counts as
          // bias-only.
          if (filterBiasOnly && feature_score.size() == 0) {
            ++biasOnlyCount;
            if ((biasOnlyCount % 10000000) == 0) {
              long applicable = normalCount - lowPosteriorCount;
              double frac = (double)biasOnlyCount / applicable;
              log.info("Skipped " + (biasOnlyCount / 1000000) + "M bias-only results of " +
                       (applicable / 1000000) + "M (" + (frac * 100) + "%)");
            }
            continue;
          }
          // Node names carry the prefix whose length initializeScorer stores, so initializeScorer
          // must run before any scoring.
          String ent2 = testGraph.getGraph().getNodeName(id).substring(prefixlen);
          if (filterReflexive && ent2.equals(ent1.asString())) continue;

          PRAInstance instance = new PRAInstance(feature_score, id, model_);
          instance.setEnt1(ent1);
          instance.setPredicate(pred);
          instance.setEnt2(KbManipulation.gpe(ent2));
          instance.setScore(score);
          return instance;
        }
      }
    }

    /**
     * FORI version of the engine. Its model's predict fills in the bias itself, and a shared
     * feature row is added to each candidate's row before the weighting.
     */
    protected class FORIEngine {
      protected RTWValue ent1;
      protected RTWValue pred;
      protected Model model_;
      protected FORIQuery query;
      protected FORIModel.DoubleWrapper bias;
      protected MapID result;
      protected MapID base_values;
      protected Iterator<Integer> resultIterator;

      public void prepareScores(RTWValue ent1, RTWValue pred, Model model_, RTWValue range) {
        try {
          this.ent1 = ent1;
          this.pred = pred;
          this.model_ = model_;
          FORIModel model = (FORIModel)model_.model;
          query = new FORIQuery();
          fields.set(0, "c$" + ent1.asString());
          fields.set(1, "c$" + range.asString());
          fields.set(2, "");
          model.walker_.parseQuery(fields, query);
          bias = new FORIModel.DoubleWrapper();
          result = model.predict(query, bias);
          // The row keyed -1 of the query features is kept and added to every candidate's features
          // in getNextScore.
          base_values = query.features_.getRowMap(-1);
          resultIterator = result.keySet().iterator();
        } catch (Exception e) {
          throw new RuntimeException("prepareScores(" + ent1 + ", " + pred + ", <model>, " + range,
                                     e);
        }
      }

      public Instance getNextScore() {
        while (true) {
          if (!resultIterator.hasNext()) return null;
          int id = resultIterator.next();
          ++normalCount;
          double sum = result.get(id);

          double score = sum + bias.value;
          score = 1.0 / (1.0 + Math.exp(-score));

          if (score < lowPosteriorThreshold) {
            ++lowPosteriorCount;
            if ((lowPosteriorCount % 1000000000) == 0) {
              double frac = (double)lowPosteriorCount / normalCount;
              log.info("Skipped " + (lowPosteriorCount / 1000000) + "M low-posterior results of " +
                       (normalCount / 1000000) + "M (" + (frac * 100) + "%)");
            }
            continue;
          }

          MapID features = query.features_.getRowMap(id).plusOn(base_values);
          MapID feature_score = features.multiply(model_.getWeights());

          // One remaining entry or fewer counts as bias-only here, matching the size-one threshold
          // loadModelMap uses for FORI models.
          if (filterBiasOnly && feature_score.size() <= 1) {
            ++biasOnlyCount;
            if ((biasOnlyCount % 10000000) == 0) {
              long applicable = normalCount - lowPosteriorCount;
              double frac = (double)biasOnlyCount / applicable;
              log.info("Skipped " + (biasOnlyCount / 1000000) + "M bias-only results of " +
                       (applicable / 1000000) + "M (" + (frac * 100) + "%)");
            }
            continue;
          }

          String ent2 = testGraph.getGraph().getNodeName(id).substring(prefixlen);
          if (filterReflexive && ent2.equals(ent1.asString())) continue;

          PRAInstance instance = new PRAInstance(feature_score, id, model_);
          instance.setEnt1(ent1);
          instance.setPredicate(pred);
          instance.setEnt2(KbManipulation.gpe(ent2));
          instance.setScore(score);
          return instance;
        }
      }
    }

    protected PRAGraph testGraph;
    /**
     * Three-slot query vector, created in initializeScorer and overwritten by each prepareScores
     * call.
     */
    protected VectorS fields;
    // Length of the prefix to strip from graph node names to get entity names
    protected int prefixlen;
    // Set of relations and categories; used to ensure that we never score things that are
    // themselves predicates.
    protected Set<RTWValue> predicateSet;

    /**
     * Per-scorer counters, so when a ManyToOneScorer wraps several scorers, each keeps and logs
     * its own totals.
     */
    protected long biasOnlyCount = 0;
    protected long lowPosteriorCount = 0;
    protected long normalCount = 0;
    protected PRAEngine praEngine = new PRAEngine();
    protected FORIEngine foriEngine = new FORIEngine();

    protected class Arg2AggregatingIterable implements Iterable<Instance> {
      protected Iterable<Instance> inputIterable;

      public Arg2AggregatingIterable(Iterable<Instance> inputIterable) {
        this.inputIterable = inputIterable;
      }

      @Override
      public Iterator<Instance> iterator() {
        return new Arg2AggregatingIterator(inputIterable.iterator());
      }
    }

    /**
     * Flattens the input stream: each input instance becomes the list returned by scoreArg2s.
     * Inputs that return null or an empty list are passed over until one yields output or the
     * input runs out.
     */
    protected class Arg2AggregatingIterator implements Iterator<Instance> {
      protected Iterator<Instance> inputIterator;

      // Scored arg2 instances for the current input instance
      protected Iterator<Instance> outputIterator;

      public Arg2AggregatingIterator(Iterator<Instance> inputIterator) {
        this.inputIterator = inputIterator;
        outputIterator = null;
      }

      @Override
      public boolean hasNext() {
        while (true) {
          if ((outputIterator != null) && outputIterator.hasNext()) return true;
          if (!inputIterator.hasNext()) {
            return false;
          }
          // A null result leaves the old, already exhausted outputIterator in place, so the loop
          // simply moves on to the next input.
          Iterable<Instance> tmp = scoreArg2s(inputIterator.next());
          if (tmp != null) {
            outputIterator = tmp.iterator();
          }
        }
      }

      @Override
      public Instance next() throws NoSuchElementException {
        while (true) {
          if ((outputIterator != null) && outputIterator.hasNext()) break;
          if (!inputIterator.hasNext()) {
            throw(new NoSuchElementException());
          }
          Iterable<Instance> tmp = scoreArg2s(inputIterator.next());
          if (tmp != null) {
            outputIterator = tmp.iterator();
          }
        }
        return outputIterator.next();
      }

      @Override
      public void remove() {
        throw(new UnsupportedOperationException());
      }
    }

    /**
     * Scores all arg2s for one (ent1, pred) pair. Instances from the model are dropped when arg2
     * is itself a predicate, is not a candidate of pred's range, or is removed by the optional
     * filters. Returns null when pred has no loaded model.
     */
    protected Iterable<Instance> scoreArg2s(RTWValue ent1, RTWValue pred) {
      try {
        Model model = modelMap.get(pred);
        if (model == null) return null;

        // The range both limits the walk's query and is the category each predicted arg2 must
        // belong to.
        RTWValue range = KbManipulation.getLoc(pred, "range").needScalar();

        if (model.model instanceof PRAModel) {
          praEngine.prepareScores(ent1, pred, model, range);
        } else if (model.model instanceof FORIModel) {
          foriEngine.prepareScores(ent1, pred, model, range);
        } else {
          throw new RuntimeException(
              "Unrecoginzed model type " + model.model.getClass().getName());
        }

        List<Instance> instances = new ArrayList<Instance>();
        Set<RTWValue> arg2sPredicted = new HashSet<RTWValue>();
        while (true) {
          Instance instance;
          if (model.model instanceof PRAModel) {
            instance = praEngine.getNextScore();
          } else if (model.model instanceof FORIModel) {
            instance = foriEngine.getNextScore();
          } else {
            throw new RuntimeException(
                "Unrecoginzed model type " + model.model.getClass().getName());
          }
          if (instance == null) break;

          if (predicateSet.contains(instance.getEnt2())) continue;
          // Check if arg2 is a category instance != range (e.g. disallow "this is a city" is
          // instance of city, according to PRA)
          if (!KbUtility.isCandidateOfCategory(instance.getEnt2(), range)) continue;

          // With filtering on, cvFilter alone drops an instance when filterByCandidacy returns
          // true; allPairsFilter alone drops it when filterByAllPairs returns false. With both
          // set, an instance is dropped only if candidacy is true and all-pairs is false. With
          // filtering off, nothing is dropped here.
          boolean filterThis = filterPredictionsByDefault;
          if (filterThis && cvFilter) {
            filterThis = util.filterByCandidacy(instance);
          }
          if (filterThis && allPairsFilter != null) {
            filterThis = !util.filterByAllPairs(instance, properties);
          }
          if (filterThis) continue;
          instances.add(instance);
          arg2sPredicted.add(instance.getEnt2());
        }

        // Add all other candidates
        RTWLocation candLoc = KbManipulation.getCandidateValues(ent1, pred);
        String agent = tts.getTTName();
        for (RTWValue arg2 : candLoc.iter()) {
          if (KbManipulation.getAgentSourceProb(candLoc, arg2, agent) == null) {
            continue;
          }
          if (!arg2sPredicted.contains(arg2)) {
            SimpleInstance i = new SimpleInstance();
            i.setEnt1(ent1);
            i.setPredicate(pred);
            i.setEnt2(arg2);
            i.setScore(-1.0 / 0.0);
            instances.add(i);
          }
        }

        return instances;
      } catch (Exception e) {
        throw new RuntimeException("scoreArg2s(" + ent1 + ", " + pred + ")", e);
      }
    }

    protected Iterable<Instance> scoreArg2s(Instance instance) {
      RTWValue ent1 = instance.getEnt1();
      // Instances without arg1 cannot be scored; returning null makes the aggregating iterator
      // skip them.
      if (ent1 == null) return null;
      return scoreArg2s(ent1, instance.getPredicate());
    }

    /**
     * predicateSet lists all categories and relations, which scoreArg2s uses to drop arg2 values
     * that are themselves predicates.
     */
    public PRAScorer(PRAGraph testGraph) {
      this.testGraph = testGraph;
      predicateSet = new HashSet<RTWValue>();
      predicateSet.addAll(KbUtility.getCategories(false));
      predicateSet.addAll(KbUtility.getRelations(false));
    }

    @Override
    public void initializeScorer() {
      fields = new VectorS(3);
      prefixlen = "c$".length();
      log.info("Prediction scorer initialized");
    }

    // Scoring requires that we hand back a lazy Iterable from the input Iterable
    public Iterable<Instance> scoreInstances(Iterable<Instance> instances) {
      return new Arg2AggregatingIterable(instances);
    }
  }

  /**
   * Run the training phase.
   */
  protected PRAGraph train() {
    // Builds the graph from promoted beliefs and saves it, or loads the saved graph when skipGraph
    // is set. It then prepares fresh training queries and trains every target relation in sorted
    // order on this thread before evaluating the models. The returned graph is the one later used
    // for prediction.
    PRAGraph trainingGraph = new PRAGraph(util, targetRelations);

    if (properties.getPropertyBooleanValue("skipGraph", false)) {
      trainingGraph.load(util.trainingGraphDir);
    } else {
      long totalMemory = Runtime.getRuntime().totalMemory() / 1048576;
      long usedMemory = totalMemory - Runtime.getRuntime().freeMemory() / 1048576;
      log.info("Generating training graph..." +
          " (JVM Total:" + totalMemory + "MB, Used:" + usedMemory + "MB)");
      trainingGraph.addPromotedBeliefs(false, false, true, null);
      trainingGraph.finish();
      totalMemory = Runtime.getRuntime().totalMemory() / 1048576;
      usedMemory = totalMemory - Runtime.getRuntime().freeMemory() / 1048576;
      log.info("Saving graph to " + util.trainingQueryGraphDir +
          " (JVM Total:" + totalMemory + "MB, Used:" + usedMemory + "MB)");
      trainingGraph.save(util.trainingGraphDir, saveEdgeFiles);
    }

    // Nuke the contents of the old training query dir.
    File f = new File(util.trainingQueryDir);
    // Removing the old directory first means cp -r creates it afresh rather than copying into it
    // as a subdirectory, and no queries from an earlier run remain.
    if (f.exists()) {
      FileUtility.deleteDirectory(f);
    }

    String trainingQueryDirectory = properties.getProperty("trainingQueryDirectory", null);
    if (trainingQueryDirectory != null) {
      log.info("Copying queries from " + trainingQueryDirectory + "...");
      QuickProcessExecutor.exec(Lists.newArrayList(
          FileUtility.findBinary("cp"), "-r", trainingQueryDirectory, util.trainingQueryDir), log);
    } else {
      log.info("Writing training queries...");
      // Generated queries are then sampled per relation, up to maxQueries (default 400), with the
      // pos, neg and closedNeg options taken from the properties.
      util.generateQueries(util.trainingQueryDir, util.trainingGraphDir, true);
      util.sampleQueries(
          util.trainingQueryDir,
          targetRelations,
          properties.getPropertyIntegerValue("maxQueries", 400),
          properties.getPropertyBooleanValue("addPosQueries", false),
          properties.getPropertyBooleanValue("addNegQueries", false),
          properties.getPropertyBooleanValue("closedNegQueries", false));
    }

    util.initTaskFiles(mode, "train", false);

    List<RTWValue> sortedRelations = new ArrayList<RTWValue>(targetRelations.size());
    sortedRelations.addAll(targetRelations);
    // Sorting gives a fixed training order across runs, which keeps the logs comparable.
    Collections.sort(sortedRelations);

    int numTrained = 0;
    int numToTrain = sortedRelations.size();
    for (RTWValue relation : sortedRelations) {
      long totalMemory = Runtime.getRuntime().totalMemory() / 1048576;
      long usedMemory = totalMemory - Runtime.getRuntime().freeMemory() / 1048576;
      log.info("Training for " + relation + "..." +
          " (JVM Total:" + totalMemory + "MB, Used:" + usedMemory + "MB)");
      // The task runnable is run directly, so each relation finishes training before the next
      // starts.
      util.getTaskRunnable(mode, "train", relation, trainingGraph).run();
      ++numTrained;
      log.info("Finished training " + numTrained + "/" + numToTrain + " models.");
    }
    long totalMemory = Runtime.getRuntime().totalMemory() / 1048576;
    long usedMemory = totalMemory - Runtime.getRuntime().freeMemory() / 1048576;
    log.info("Done training!" +
        " (JVM Total:" + totalMemory + "MB, Used:" + usedMemory + "MB)");

    util.evaluateModels(mode, "train", targetRelations, properties);

    return trainingGraph;
  }

  /**
   * Loads one model per target relation from util.modelDir, using the file named by the relation's
   * PRA name. Missing files log a warning and empty files are skipped; bias-only models are
   * discarded. Any failure is rethrown with the relation named, which stops the whole load.
   */
  protected Map<RTWValue, Model> loadModelMap(PRAGraph testGraph) {
    try {
      String modelDir = util.modelDir;
      log.info("Loading models from " + modelDir + "...");
      Map<RTWValue, Model> modelMap = new HashMap<RTWValue, Model>();
      for (RTWValue relation : targetRelations) {
        try {
          String praRelation = util.relationMap.get(relation);
          String modelFile = modelDir + "/" + praRelation;
          File f = new File(modelFile);
          if (!f.exists()) {
            log.warn("Model file " + modelFile + " for " + relation + " not found");
          } else if (f.length() == 0) {
            log.debug(modelFile + " is zero-length.  Skipping predications for " + relation);
          } else {
            // A missing edge type only logs a warning; the model is still loaded.
            if (testGraph.getGraph().edgeType_index_.tryGet(praRelation) < 0) {
              log.warn(
                  "Test graph does not contain edge type " + praRelation + " for relation " +
                      relation);
            }
            log.debug("Loading " + modelFile + " for " + relation + "...");
            Model model;
            if (mode.equals("PRA")) {
              PRAModel praModel = new ModelPathRank(testGraph.getWalker());
              praModel.loadModel(modelFile);
              model = new Model(praModel, util);
              // If the part of the model that isn't the bias part has no size, discard (this
              // relation leads to no actual predictions)
              if (model.getWeights().size() == 0) {
                log.info("Discarding bias-only model " + modelFile + " for " + relation);
              } else {
                modelMap.put(relation, model);
              }
            } else {
              FORIModel foriModel = new FORIModel(testGraph.getWalker());
              foriModel.loadModel(modelFile);
              model = new Model(foriModel, util);
              // If the part of the model that isn't the bias part has no size, discard (this
              // relation leads to no actual predictions)
              if (model.getWeights().size() <= 1) {
                log.info("Discarding bias-only model " + modelFile + " for " + relation);
              } else {
                modelMap.put(relation, model);
              }
            }
          }
        } catch (Exception e) {
          throw new RuntimeException("Initializing " + relation, e);
        }
      }
      log.info("Loaded " + modelMap.size() + " models.");
      return modelMap;
    } catch (Exception e) {
      throw new RuntimeException("loadModelMap()", e);
    }
  }

  /**
   * Creates the pramodel slot only when it is absent, writing its comment, value count, domain,
   * range and generalization one command at a time. The source, date, iteration and probability
   * settings are added only with the generalizations write. A new command is then built for
   * nellstatic, so those settings are not carried into it.
   */
  protected void createPRAModelSlot(TheoCommandOutputStream out) {
    if (!KbManipulation.doesContentExist("pramodel")) {
      log.info("Creating praModel slot");
      RTWPutValueCommand cmd = new RTWPutValueCommand(null, KbManipulation.getLoc("pramodel"),
                                                      null);
      cmd.setEntityIsLiteral(false);
      cmd.setValueIsLiteral(false);

      cmd.setSlot("comment");
      cmd.setValue(new RTWStringValue("used by PRA to store model features"));
      out.write(cmd);

      cmd.setSlot("nrofvalues");
      cmd.setValue(new RTWStringValue("any"));
      out.write(cmd);

      cmd.setSlot("domain");
      cmd.setValue(KbManipulation.gpe("slot"));
      out.write(cmd);

      cmd.setSlot("range");
      cmd.setValue(new RTWStringValue("string"));
      out.write(cmd);

      cmd.setSlot("generalizations");
      cmd.setValue(KbManipulation.gpe("slot"));
      cmd.setSourceName("PRATT");
      cmd.setSourceDate(tts.getDateString());
      cmd.setIteration(tts.getIteration());
      cmd.setComment("createPRAModelSlot");
      cmd.setProbability(1.0);
      cmd.setNELLDefinition(true);
      out.write(cmd);

      cmd = new RTWPutValueCommand(null, KbManipulation.getLoc("pramodel"), null);
      cmd.setEntityIsLiteral(false);
      cmd.setValueIsLiteral(false);
      cmd.setSlot("nellstatic");
      cmd.setValue(new RTWStringValue("true"));
      out.write(cmd);
    }
  }

  /**
   * Copies raw model files into the KB without translating feature names. Each file name must map
   * to a relation or category, or the file is skipped with a warning. Each line must be
   * "weight<TAB>feature" or "weight<TAB>bias<TAB>bias"; any other line aborts with an exception
   * naming the line and file.
   */
  protected void writeModelsToKBUsingBareFile(TheoCommandOutputStream out) {
    log.info("Writing models to KB...");
    File dir = new File(util.modelDir);
    for (File modelFile : dir.listFiles()) {
      try {
        String filename = modelFile.getName();
        RTWValue pred = util.inverseRelationMap.get(filename);
        if (pred == null || !(KbUtility.isRelation(pred) || KbUtility.isCategory(pred))) {
          log.warn("Non-predicate file found in model directory: " + modelFile);
        } else {
          boolean wroteFirstFeature = false;
          int lineNum = 0;
          for (String line : FileUtility.readFileIntoList(modelFile)) {
            try {
              ++lineNum;
              String[] cols = line.split("\t");
              if (cols.length != 2 && (cols.length != 3 || !cols[1].equals("bias") ||
                                       !cols[2].equals("bias"))) {
                throw new RuntimeException("Line does not contain exactly two columns");
              }
              double score = Double.parseDouble(cols[0]);
              String feature = cols[1];
              RTWPutValueCommand command = new RTWPutValueCommand(
                  "praModel",
                  KbManipulation.getLoc(pred),
                  new RTWStringValue(feature),
                  score,
                  tts.getTTName(),
                  SourceProb.AgentType.LEARNER,
                  tts.getDateString(),
                  tts.getIteration(),
                  "");
              command.setValueIsLiteral(false);
              command.setEntityIsLiteral(false);
              // Only the first feature of each file deletes old praModel values, so the file
              // replaces them and later lines add to it.
              if (!wroteFirstFeature) {
                command.setDeleteFirst(true);
                wroteFirstFeature = true;
              }
              out.write(command);
            } catch (Exception e) {
              throw new RuntimeException("Processing line " + line, e);
            }
          }
        }
      } catch (Exception e) {
        throw new RuntimeException("Processing file " + modelFile, e);
      }
    }
    log.info("Done writing models to KB");
  }

  /**
   * Writes each loaded model's features and weights under its relation's praModel slot, in sorted
   * relation order. It uses the KB-translated feature names. The first feature of each relation
   * sets deleteFirst, so the new model replaces the one stored by an earlier iteration.
   */
  protected void writeModelsToKB(TheoCommandOutputStream out) {
    log.info("Writing models to KB...");
    List<RTWValue> relations = new ArrayList<RTWValue>(modelMap.keySet());
    Collections.sort(relations);
    for (RTWValue relation : relations) {
      Model model = modelMap.get(relation);
      int numFeatures = model.getPRANames().size();
      for (int i = 0; i < numFeatures; ++i) {
        double score = model.getWeights().get(i);
        String feature = model.getNELLName(i);
        RTWPutValueCommand command = new RTWPutValueCommand(
            "praModel",
            KbManipulation.getLoc(relation),
            new RTWStringValue(feature),
            score,
            tts.getTTName(),
            SourceProb.AgentType.LEARNER,
            tts.getDateString(),
            tts.getIteration(),
            "");
        command.setValueIsLiteral(false);
        command.setEntityIsLiteral(false);
        if (i == 0) {
          command.setDeleteFirst(true);
        }
        out.write(command);
      }
    }
    log.info("Done writing models to KB");
  }

  protected void crankOutPropertiesFile() {
    // Overwrites andPaths in the shared properties before the conf file is written from them.
    properties.put("andPaths", "and_paths=");
    util.writeConfFile(
        util.confFile, mode, "dummytask", null, util.trainingGraphDir, null, targetRelations,
        properties);
  }

  /**
   * util.init must come first, because target relations and the working directory are read from
   * util. Filter defaults are: no cvFilter or allPairsFilter, threshold 0.0, no bias-only filter,
   * reflexive filter on, and mode PRA. The KB slot is created last, through the output stream from
   * tts.
   */
  protected void initialize() {
    util = new PRAUtil();
    util.init(properties);
    targetRelations = new HashSet<RTWValue>();
    util.addTargetRelations(targetRelations, properties);
    File f = new File(util.workingDir);
    if (!f.exists()) {
      f.mkdirs();
    }
    allPairsFilter = properties.getProperty("allPairsFilter", null);
    cvFilter = properties.getPropertyBooleanValue("cvFilter", false);
    // Either filter turns on filtering in general; scoreArg2s then checks each filter separately.
    if (allPairsFilter != null || cvFilter) filterPredictionsByDefault = true;
    lowPosteriorThreshold = properties.getPropertyDoubleValue("lowPosteriorThreshold", 0.0);
    filterBiasOnly = properties.getPropertyBooleanValue("filterBiasOnly", false);
    filterReflexive = properties.getPropertyBooleanValue("filterReflexive", true);
    mode = properties.getProperty("mode", "PRA");

    crankOutPropertiesFile();

    createPRAModelSlot(tts.getTheoCommandOutputStream());
  }

  @Override
  protected Iterable<RTWValue> getPredicates() {
    return targetRelations;
  }

  @Override
  protected Properties setGeneratorScorerConsumer(TinkerToyServices tts) {
    if (properties.getPropertyBooleanValue("usePredictionsFile", false)) {
      generator = new PredictionsGenerator();
    } else {
      int numThreads = properties.getPropertyIntegerValue("numThreads", 1);
      generator = new PRAGenerator(ourGraph);
      if (numThreads == 1) {
        scorers.add(new PRAScorer(ourGraph));
      } else {
        List<InstanceScorer> list = new ArrayList<InstanceScorer>(numThreads);
        for (int i = 0; i < numThreads; ++i) {
          list.add(new PRAScorer(ourGraph));
        }
        scorers.add(new ManyToOneScorer(list));
      }
    }
    ourGraph = null;
    return properties;
  }

  /**
   * Renames the working directory to NELL.<runID>.<3-digit iteration>.<workingDir>, tars it into
   * the same name plus .tgz, then renames it back. For run r1, iteration 7 and directory pra this
   * gives NELL.r1.007.pra.tgz. A failed first rename throws before anything else runs. A failed
   * tar still triggers the move back in finally, but a failed move back is only logged.
   */
  protected void saveWorkingDir() {
    String workingDir = util.workingDir;
    int iteration = tts.getIteration();

    Timer ct = new Timer();
    ct.start();

    String checkpointFilename = String.format("NELL.%s.%03d.%s", tts.getRunID(), iteration,
        workingDir);
    String srcCheckpointFilename = checkpointFilename;
    String dstCheckpointFilename = checkpointFilename + ".tgz";
    log.info(iteration + ": Checkpointing " + workingDir + " to " + dstCheckpointFilename);
    List<String> command = Arrays.asList("mv", workingDir, srcCheckpointFilename);
    int status = QuickProcessExecutor.exec(command, log);
    if (status != 0) {
      throw new RuntimeException("Halting because '" + command + " exited abnormally with a" +
          " return value of " + status);
    }
    try {
      command = Arrays.asList("tar", "czf", dstCheckpointFilename, srcCheckpointFilename);
      status = QuickProcessExecutor.exec(command, log);
      if (status != 0) {
        throw new RuntimeException("Halting because '" + command + " exited abnormally with a" +
            " return value of " + status);
      }
    } finally {
      // no matter what, try to move the directory back if we got that far.
      command = Arrays.asList("mv", srcCheckpointFilename, workingDir);
      status = QuickProcessExecutor.exec(command, log);
      if (status != 0) {
        log.error("\"" + command + "\" returned status " + status);
      }
    }

    log.info("Checkpointing took " + ct.getElapsedTimeFracHr());
  }

  @Override
  public void tinkerToyRun(TinkerToyServices tts) throws Exception {
    this.tts = tts;
    properties = tts.getProperties();
    Timer t = new Timer();
    t.start();

    log.info("");
    log.info("---------------- " + tts.getTTName() + " ITERATION # " +
             tts.getIteration() + " ----------------");
    log.info("");

    initialize();

    if (!properties.getPropertyBooleanValue("skipTrain", false)) {
      ourGraph = train();
    } else {
      ourGraph = new PRAGraph(util, targetRelations);
      ourGraph.load(util.trainingGraphDir);
    }

    if (!properties.getPropertyBooleanValue("skipPredict", false)) {
      crankOutPropertiesFile();
      modelMap = loadModelMap(ourGraph);
      writeModelsToKB(tts.getTheoCommandOutputStream());
      // modelMap must be loaded before this point, since scoreArg2s looks every relation up in it.
      super.tinkerToyRun(tts);
    }

    // No need to clean up the kb -- the old models will be overwritten by the deleteFirst setting.

    if (properties.getPropertyBooleanValue("saveWorkingDir", true)) {
      saveWorkingDir();
    }

    // Once everything's done, reclaim the memory held by the graph.
    System.gc();

    long totalMemory = Runtime.getRuntime().totalMemory() / 1048576;
    long usedMemory = totalMemory - Runtime.getRuntime().freeMemory() / 1048576;
    log.info(tts.getTTName() + " iteration " + tts.getIteration() + " took " + t.getElapsedTimeFracHr() +
        " (JVM Total:" + totalMemory + "MB, Used:" + usedMemory + "MB)");
  }

  public static void main(String[] args) throws Exception {
    // Runs tinkerToyRun() through the TinkerToy framework.
    TinkerToyServices.runTinkerToy(new PRATT(), args);
    // Exiting explicitly ends the JVM even if worker threads are still alive.
    System.exit(0);
  }
}
