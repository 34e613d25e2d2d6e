/*
 * Runs one iteration of a knowledge-base agent that asks OpenEval to score candidate category and
 * relation beliefs. tinkerToyRun reads settings through initialize, optionally retrains OpenEval,
 * then optionally hands prediction to the ShantyToy superclass after resetting
 * cancelFurtherPredictions. OEGenerator ranks candidates from the knowledge base by a quality
 * value and yields them alternating between categories and relations. Each OEScorer pulls those
 * instances and attaches OpenEval's score and provenance. Generator and scorers share the
 * cancelFurtherPredictions flag: the generator raises it once maxPredictHours is exceeded, and the
 * scorers then stop early.
 */
package edu.cmu.ml.rtw.openeval;

import edu.cmu.ml.rtw.kb.CategoryInstanceIterator;
import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.KbUtility;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.kb.RelationThreesomeIterator;
import edu.cmu.ml.rtw.kb.SourceProb;
import edu.cmu.ml.rtw.shantytoy.Instance;
import edu.cmu.ml.rtw.shantytoy.InstanceGenerator;
import edu.cmu.ml.rtw.shantytoy.InstanceScorer;
import edu.cmu.ml.rtw.shantytoy.ManyToOneScorer;
import edu.cmu.ml.rtw.shantytoy.ShantyToy;
import edu.cmu.ml.rtw.shantytoy.SimpleInstance;
import edu.cmu.ml.rtw.tinkertoy.TinkerToy;
import edu.cmu.ml.rtw.tinkertoy.TinkerToyServices;
import edu.cmu.ml.rtw.util.KeyValueRanking;
import edu.cmu.ml.rtw.util.Pair;
import edu.cmu.ml.rtw.util.Properties;
import edu.cmu.ml.rtw.util.SimpleIterator;
import edu.cmu.ml.rtw.util.Timer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Wrapper class to facilitate making ShantyToy instances that call
 * OpenEval.
 */
public class OpenEvalTT extends ShantyToy implements TinkerToy {
  private static final Logger log = Logger.getLogger(OpenEvalTT.class);

  protected TinkerToyServices tts;
  protected Properties properties;
  protected int maxCategoryInstances;
  protected int maxRelationInstances;
  protected double maxPredictHours;
  /**
   * Number of OEScorer objects to build; 1 means a single scorer without the many-to-one wrapper.
   */
  protected int numThreads;
  
  protected boolean verboseLogging;
  protected boolean skipTrain;
  protected boolean skipPredict;
  /**
   * Raised by the generator's time check and read by each scorer's getNext; reset to false before
   * each prediction phase.
   */
  protected boolean cancelFurtherPredictions;
    
  protected OpenEvalUtil openEvalUtil;
  /**
   * Filled in initialize; the generator ranks only candidates whose predicate is in these sets.
   */
  protected Set<RTWValue> categories;
  protected Set<RTWValue> relations;
    
  public void tinkerToyRun(TinkerToyServices tts) throws Exception {
    this.tts = tts;
    this.properties = tts.getProperties();
    int iteration = tts.getIteration();
    Timer t = new Timer();
    t.start();

    log.info("");
    log.info("---------------- " + tts.getTTName() + " ITERATION # " + iteration + " ----------------");
    log.info("");

    initialize();
		
    if (!skipTrain) {
      log.info("Performing training phase");
      // retrain works only with a local OpenEval connector; with openEvalURL set it throws, so
      // skipTrain must be true for remote runs.
      openEvalUtil.retrain();
    }
		
    if (!skipPredict) {
      log.info("Performing prediction phase");
      // Cleared here because a time-limit hit in an earlier call would otherwise stop every scorer
      // at once.
      cancelFurtherPredictions = false;
      super.tinkerToyRun(tts);
    }

    long totalMemory = Runtime.getRuntime().totalMemory()/1048576L;
    // Each term is truncated to whole MB separately before subtracting, so the used figure is
    // approximate.
    long usedMemory = totalMemory - Runtime.getRuntime().freeMemory()/1048576L;
        
    log.info(tts.getTTName() + " iteration " + tts.getIteration() + " took " + t.getElapsedTimeFracHr() + " (JVM Total:" + totalMemory + "MB, Used:" + usedMemory + "MB)");
  }
    
  protected void initialize() {
    maxCategoryInstances = properties.getPropertyIntegerValue("maxCategoryInstances");
    maxRelationInstances = properties.getPropertyIntegerValue("maxRelationInstances");
    // A non-positive value, including the default -1.0, disables the time check in
    // OEGIterator.getNext.
    maxPredictHours = properties.getPropertyDoubleValue("maxPredictHours", -1.0);
    numThreads = properties.getPropertyIntegerValue("numThreads", 1);
    verboseLogging = properties.getPropertyBooleanValue("verboseLogging", false);
    skipTrain = properties.getPropertyBooleanValue("skipTrain", false);
    skipPredict = properties.getPropertyBooleanValue("skipPredict", false);
		
    // A null URL, the default, makes OpenEvalUtil use a local connector instead of HTTP.
    String openEvalURL = properties.getProperty("openEvalURL", null);
		
    openEvalUtil = new OpenEvalUtil(openEvalURL, properties);
    categories = KbUtility.getCategories(true);
    relations = KbUtility.getRelations(true);
  }
	
  /**
   * Constructs an instance of OEGenerator and one OEScorer, or, with
   * more than one thread, several OEScorers wrapped in a many-to-one
   * scorer.
   */
  protected Properties setGeneratorScorerConsumer(TinkerToyServices tts) {
    generator = new OEGenerator();
		
    if (numThreads == 1) {
      scorers.add(new OEScorer());
    } else {
      // Each scorer is a separate object; for example, numThreads 4 gives four OEScorers inside
      // one ManyToOneScorer, all using the same openEvalUtil.
      List<InstanceScorer> list = new ArrayList<InstanceScorer>(numThreads);
			
      for (int i = 0; i < numThreads; i++) {
        list.add(new OEScorer());
      }
			
      scorers.add(new ManyToOneScorer(list));
    }

    // Returns the properties stored by tinkerToyRun; numThreads must already have been read by
    // initialize.
    return properties;
  }
    
  /**
   * Generates todo instances
   */
  protected class OEGenerator implements InstanceGenerator {
    /**
     * Capped at maxCategoryInstances and ordered by descending quality, so the last index holds
     * the smallest kept key.
     */
    protected KeyValueRanking<Double, Instance> catKVR;
    protected KeyValueRanking<Double, Instance> relKVR;
    /**
     * Time-based seed mixed into getQuality, so tie-breaking differs between runs but stays fixed
     * within one run.
     */
    protected long randSeed;
    
    public void initializeGenerator() {
      // Rebuilt on each call, so rankings from an earlier generation are discarded.
      catKVR = new KeyValueRanking<Double, Instance>(maxCategoryInstances, KeyValueRanking.Ordering.DESCENDING);
      relKVR = new KeyValueRanking<Double, Instance>(maxRelationInstances, KeyValueRanking.Ordering.DESCENDING);
      randSeed = System.currentTimeMillis(); 

      log.info("Collecting set of categories for which to generate predictions...");
      CategoryInstanceIterator cit = KbUtility.getExhaustiveCategoryInstanceIterator(KbManipulation.gpe("everycandidatething"), true);
      while (cit.hasNext()) {
        RTWValue entity = cit.next();

        // Each (entity, generalization) pair whose generalization is a known category becomes one
        // candidate.
        for (RTWValue gen: KbManipulation.getCandidateValues(entity, "generalizations").iter()) {
          if (!categories.contains(gen)) {
            continue; 
          }

          double quality = getQuality(entity, gen);
          if (quality < 0.0) {
            // We have already computed this, filter it out
            continue;
          }

          // Compute minimum quality to bother inserting the item
          double minQuality = -1.0;
          // A ranking below its cap uses -1.0, which admits any quality. Once the ranking is full,
          // anything below the current smallest key is skipped.
          if (catKVR.size() > 0 && catKVR.size() >= maxCategoryInstances) {
            minQuality = catKVR.getKey(catKVR.size()-1);
          }

          if (quality < minQuality) {
            continue;
          }

          SimpleInstance instance = new SimpleInstance();
          // Category instances set only arg1 and the predicate.
          instance.setArg1(KbUtility.getBestLiteralString(entity, null));
          instance.setPredicate(gen);
          catKVR.insertItem(quality, instance); 
        }
      }

      log.info("Collecting set of relations for which to generate predictions...");
      Iterator<RelationThreesomeIterator.Threesome> rit = KbUtility.getExhaustiveRelationThreesomeIterator(KbManipulation.gpe("relatedto"));
      while (rit.hasNext()) {
        RelationThreesomeIterator.Threesome threesome = rit.next();

        if (!relations.contains(threesome.relation)) {
          continue;
        }

        double quality = getQuality(threesome.arg1, threesome.relation, threesome.arg2);
        if (quality < 0.0) {
          // We have already computed this, filter it out
          continue;
        }

        // Compute minimum quality to bother inserting the item
        double minQuality = -1.0;
        // Same full-ranking cutoff as for categories, using maxRelationInstances.
        if (relKVR.size() > 0 && relKVR.size() >= maxRelationInstances) {
          minQuality = relKVR.getKey(relKVR.size()-1);
        }

        if (quality < minQuality) {
          continue;
        }

        SimpleInstance instance = new SimpleInstance();
        instance.setArg1(KbUtility.getBestLiteralString(threesome.arg1, null));
        instance.setPredicate(threesome.relation);
        // arg2's string is looked up with the relation passed in, whereas arg1 passes null.
        instance.setArg2(KbUtility.getBestLiteralString(threesome.arg2, threesome.relation));
        relKVR.insertItem(quality, instance); 
      }

      log.info("Collected " + catKVR.size() + " category instances and " + relKVR.size() + " relation instances for a total of " + (catKVR.size() + relKVR.size()) + " instances to attempt to predict.");
    }
        
    /**
     * Walks both rankings interleaved, one category then one relation, until both are used up or
     * the time limit is hit.
     */
    protected class OEGIterator extends SimpleIterator<Instance> implements Iterator<Instance> {
      protected int i;
      protected Timer timer;

      public OEGIterator() {
        super();
        i = 0;
        timer = new Timer();
        timer.start();

        // Called only after i and timer are initialized, because getNext depends on both.
        primeSimpleIterator();
      }

      protected Instance getNext() {
        // Check for the time limit
        if (maxPredictHours > 0.0) {
          // Convert elapsed minutes to hours
          double timeSoFar = timer.getElapsedMin() / 60.0;
          // Example: maxPredictHours 2.0 and 150 elapsed minutes give 2.5 hours, so generation
          // stops and the shared flag tells the scorers to stop too.
          if (timeSoFar > maxPredictHours) {
            // Stop producing further instances
            log.info("Hit time limit of " + maxPredictHours + " hours.  Stopping prediction early.");
            cancelFurtherPredictions = true;
            return null;
          }
        }

        // Even i reads the category ranking at i/2 and odd i reads the relation ranking at i/2;
        // two trials let one exhausted ranking be skipped. Example with 1 category and 3
        // relations: i=0 cat0, 1 rel0, 2 skipped, 3 rel1, 4 skipped, 5 rel2, then both trials miss
        // and null ends the sequence.
        for (int trial = 0; trial < 2; trial++) {
          if ((i%2) == 0) {
            int j = i/2;
            i++;
            if (j < catKVR.size()) {
              return catKVR.getValue(j);
            }
          } else {
            int j = i/2;
            i++;
            if (j < relKVR.size()) {
              return relKVR.getValue(j);
            }
          }
        }

        // Done
        return null;
      }
    }
        
    protected class OEGIterable implements Iterable<Instance> {
      public Iterator<Instance> iterator() {
        // Each call starts a fresh iterator with i at 0 and a new timer, so the time limit counts
        // from when iteration begins.
        return new OEGIterator();
      }
    }

    public Iterable<Instance> generateInstances() {
      return new OEGIterable();
    }
        
    /**
     * Calculates a numeric quality estimate for the pair.
     */
    protected double getQuality(RTWValue ent, RTWValue gen) {
      // Find max score
      double score = 0.0;
      // Only EVIDENCE-type source probabilities for value gen in the entity's generalizations slot
      // count, and the highest becomes the base score.
      Collection<SourceProb> sps = KbManipulation.getAllSourceProbs(KbManipulation.getLoc(ent, "generalizations"), gen);
      for (SourceProb sp: KbManipulation.getSourceProbs(sps, SourceProb.AgentType.EVIDENCE)) {
        // Evidence under this agent's own name means the pair was already scored; -1.0 signals
        // that, and initializeGenerator skips it.
        if (sp.getAgent().equals(tts.getTTName())) {
          // We have already computed this, filter it out
          return -1.0;
        }
        if (sp.getProb() > score) {
          score = sp.getProb();
        }
      }

      // Apply concept SPs
      Double promotedScore = null;
      // The category's concept-level counterpart; a promoted belief at any concept the entity
      // refers to lowers the score.
      RTWValue conceptGen = KbManipulation.getValue("conceptcategory", gen).needScalar();
      for (RTWValue concept: KbManipulation.getLoc(ent, "referstoconcept").iter()) {
        SourceProb sp = KbManipulation.getPromoterSourceProb(KbManipulation.getLoc(concept, "generalizations"), conceptGen);
        if (sp != null && (promotedScore == null || sp.getProb() > promotedScore)) {
          promotedScore = sp.getProb();
        }
      }
      if (promotedScore != null) {
        // Example: evidence 0.8 and highest promoted probability 0.75 give 0.8 × 0.25 = 0.2, so
        // beliefs already promoted rank lower.
        score *= (1.0 - promotedScore);
      }

      // Add some fraction of the score to make the order random but in a stable manner
      double randoms = ent.toString().hashCode() + randSeed;
      randoms /= 10000.0;
      randoms -= Math.floor(randoms);
      score *= 10.0;
      score += randoms;

      return score;
    }
        
    /**
     * Same scheme as the category version, keyed on arg2 in arg1's rel slot, with an extra
     * discount from a directly promoted belief; any failure is rethrown with the three arguments
     * in the message.
     */
    protected double getQuality(RTWValue arg1, RTWValue rel, RTWValue arg2) {
      try {
        // Find max score
        double score = 0.0;
        Collection<SourceProb> sps = KbManipulation.getAllSourceProbs(KbManipulation.getLoc(arg1, rel), arg2);
        for (SourceProb sp: KbManipulation.getSourceProbs(sps, SourceProb.AgentType.EVIDENCE)) {
          if (sp.getAgent().equals(tts.getTTName())) {
            // We have already computed this, filter it out
            return -1.0;
          }
          if (sp.getProb() > score) {
            score = sp.getProb();
          }
        }

        // Apply concept SPs
        Double promotedScore = null;
        RTWValue conceptRel = KbManipulation.getValue("conceptrelation", rel).needScalar();
        for (RTWValue concept1: KbManipulation.getLoc(arg1, "referstoconcept").iter()) {
          // A non-entity arg2 is matched directly at concept1's slot; an entity arg2 is matched
          // through each concept it refers to, keeping the highest promoted probability.
          if (!KbManipulation.isEntity(arg2)) {
            SourceProb sp = KbManipulation.getPromoterSourceProb(KbManipulation.getLoc(concept1, conceptRel), arg2);
            if (sp != null && (promotedScore == null || sp.getProb() > promotedScore)) {
              promotedScore = sp.getProb();
            }
          } else {
            for (RTWValue concept2: KbManipulation.getLoc(arg2, "referstoconcept").iter()) {
              SourceProb sp = KbManipulation.getPromoterSourceProb(KbManipulation.getLoc(concept1, conceptRel), concept2);
              if (sp != null && (promotedScore == null || sp.getProb() > promotedScore)) {
                promotedScore = sp.getProb();
              }
            }
          }
        }
        if (promotedScore != null) {
          score *= (1.0 - promotedScore);
        }

        // Apply direct SPs
        SourceProb sp = KbManipulation.getPromoterSourceProb(sps);
        // The discounts multiply: base 0.6, concept 0.5 and direct 0.5 give 0.6 × 0.5 × 0.5 = 0.15
        // before scaling.
        if (sp != null) {
          score *= (1.0 - sp.getProb());
        }

        // Add some fraction of the score to make the order random but in a stable manner
        double randoms = arg1.toString().hashCode() + arg2.toString().hashCode() + randSeed;
        randoms /= 10000.0;
        randoms -= Math.floor(randoms);
        score *= 10.0;
        score += randoms;

        return score;
      } catch (Exception e) {
        throw new RuntimeException("getQuality(" + arg1 + ", " + rel + ", " + arg2 + ")", e);
      }
    }
  }

  /**
   * Scores instances
   */
  protected class OEScorer implements InstanceScorer {
    /**
     * Holds no state; all scoring goes through the shared openEvalUtil.
     */
    public void initializeScorer() {}
        
    public Iterable<Instance> scoreInstances(Iterable<Instance> instances) {
      return new OESIterable(instances);
    }
        
    protected class OESIterator extends SimpleIterator<Instance> implements Iterator<Instance> {
      protected Iterator<Instance> inputIterator;
      protected int cnt;
            
      public OESIterator(Iterator<Instance> inputIterator) {
        super();
        this.inputIterator = inputIterator;
        this.cnt = 0;

        primeSimpleIterator();
      }

      protected Instance getNext() {
        // Checked before pulling input, so a time-limit stop leaves the remaining instances
        // unconsumed.
        if (cancelFurtherPredictions) {
          log.info("Got signal to halt prediction.  Not scoring any further");
          return null;
        }

        if (!inputIterator.hasNext()) {
          // Nothing to do
          return null;
        }

        Instance i = inputIterator.next();

        // Returns null only when a remote fetch failed with exceptionOnRemoteProblem off; the
        // instance is then passed on without a score.
        Pair<Double,String> pair = openEvalUtil.scoreInstance(i);
				
        if (pair != null) {
          i.setScore(pair.getLeft());
          ((SimpleInstance)i).setCompoundProvenance(pair.getRight());
        }

        cnt++;
        // Progress is logged every 10000 instances; for example, cnt 30000 reports 30k.
        if ((cnt % 10000) == 0) {
          long totalMemory = Runtime.getRuntime().totalMemory()/1048576L;
          long usedMemory = totalMemory - Runtime.getRuntime().freeMemory()/1048576L;
          log.info("Scored " + (cnt/1000) + "k instances" + " (JVM Total:" + totalMemory + "MB, Used:" + usedMemory + "MB)");
        }
                
        return i;
      }
    }
        
    protected class OESIterable implements Iterable<Instance> {
      protected Iterable<Instance> instanceIterable;
            
      public OESIterable(Iterable<Instance> inputIterable) {
        instanceIterable = inputIterable;
      }
            
      public Iterator<Instance> iterator() {
        // Each call wraps a fresh input iterator in a new OESIterator whose count starts at zero.
        return new OESIterator(instanceIterable.iterator());
      }
    }
  }
    
  public static void main(String[] args) throws Exception {
    TinkerToyServices.runTinkerToy(new OpenEvalTT(), args);
    // Exits once the run returns, ending the JVM even if other threads remain.
    System.exit(0);
  }
}
