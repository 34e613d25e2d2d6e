/*
 * Trains one Naive Bayes classifier per category and per relation from the knowledge base's
 * positive and negative examples, then uses those classifiers to score candidate beliefs. The
 * constructor loads the two predicate sets and trains at once. retrainScorers clears the working
 * directory, sends each example through the category or relation pipe, trains, and writes each
 * model's sorted log-odds to a params file. Both pipes turn an instance name into features built
 * from the evidence source probabilities stored in the KB, so training and scoring share
 * filterSourceProbs. getDecision classifies a new instance and turns its "+" probability into a
 * promotion decision.
 */
package edu.cmu.ml.rtw.mbl;

import cc.mallet.classify.Classification;
import cc.mallet.classify.NaiveBayes;
import cc.mallet.classify.NaiveBayesTrainer;
import cc.mallet.pipe.FeatureSequence2AugmentableFeatureVector;
import cc.mallet.pipe.Pipe;
import cc.mallet.pipe.SerialPipes;
import cc.mallet.pipe.Target2Label;
import cc.mallet.pipe.TokenSequence2FeatureSequence;
import cc.mallet.types.Alphabet;
import cc.mallet.types.AugmentableFeatureVector;
import cc.mallet.types.IDSorter;
import cc.mallet.types.Instance;
import cc.mallet.types.InstanceList;
import cc.mallet.types.Labeling;
import cc.mallet.types.Multinomial;

import com.google.common.collect.Maps;

import edu.cmu.ml.rtw.kb.CategoryTrainingExample;
import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.KbUtility;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.kb.RelationTrainingExample;
import edu.cmu.ml.rtw.kb.SourceProb;
import edu.cmu.ml.rtw.util.Pair;
import edu.cmu.ml.rtw.util.files.FileUtility;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class TrainedScoringFunction extends ScoringFunction {
  
  /**
   * Minimum "+" probability at which getDecision marks a belief promoted; the comparison uses >=.
   */
  private double promotionThreshold;
  /**
   * Relative directory for the params files; it is wiped and recreated on every retrain.
   */
  private String workingDir = "trainedScoringDir";
  
  private Set<RTWValue> categories;
  private Set<RTWValue> relations;
  /**
   * Holds one trained classifier per category and per relation, keyed by the predicate value, and
   * is filled by retrainScorers.
   */
  private Map<RTWValue, NaiveBayes> scorers = Maps.newHashMap();
  
  /**
   * The instance name is the entity string. CategoryFeatures casts the data to
   * AugmentableFeatureVector, so it must come after the vector conversion. Target2Label then maps
   * the "+"/"-" target to a label.
   */
  private Pipe catPipe = 
      new SerialPipes(
        new Pipe[] {
            new TokenSequence2FeatureSequence(),
            new FeatureSequence2AugmentableFeatureVector(),
            new CategoryFeatures(), 
            new Target2Label()
    });
  
  /**
   * Same layout as catPipe, but the name is "relation\targ1\targ2", which RelationFeatures splits
   * on tabs.
   */
  private Pipe relPipe = 
          new SerialPipes(
            new Pipe[] {
                new TokenSequence2FeatureSequence(),
                new FeatureSequence2AugmentableFeatureVector(),
                new RelationFeatures(), 
                new Target2Label()
        });
  
  static final Logger log = Logger.getLogger(TrainedScoringFunction.class);
  
  public TrainedScoringFunction(double promotionThreshold) {
    this.promotionThreshold = promotionThreshold;
    categories = KbUtility.getTokenCategories(true);
    relations = KbUtility.getTokenRelations(true);
    // Training runs inside the constructor, so constructing the object performs all KB reads and
    // params-file writes.
    retrainScorers();
  }
  
  @Override
  public void getDecision(Decision dst, RTWValue arg1, RTWValue slot, RTWValue arg2,
      Collection<SourceProb> sps) {
    // Category beliefs arrive with slot "generalizations" and the category as arg2, so the scorer
    // is looked up by arg2; relation beliefs are looked up by the slot itself.
    if (slot.asString().equals("generalizations")) {
      NaiveBayes scorer = scorers.get(arg2);
      // The instance has no target; only its name carries the entity into the pipe's feature code.
      Classification c = scorer.classify(catPipe.instanceFrom(new Instance(null, arg1.asString(), null, null)));
      Labeling l = c.getLabeling();
      // The labeling is ordered by rank, so with two labels "+" is at rank 1 whenever rank 0 is
      // "-". For example, ranks (-, 0.7) and (+, 0.3) give a probability of 0.3.
      if (l.getLabelAtRank(0).toString().equals("+")) {
        dst.probability = l.getValueAtRank(0);
      } else {
        dst.probability = l.getValueAtRank(1);
      }
    } else if (relations.contains(slot)) {
      NaiveBayes scorer = scorers.get(slot);
      // This must match the name format built in retrainScorers so that RelationFeatures splits it
      // the same way.
      String name = slot.asString() + "\t" + arg1.asString() + "\t" + arg2.asString();
      Classification c = scorer.classify(relPipe.instanceFrom(new Instance(null, name, null, null)));
      Labeling l = c.getLabeling();
      if (l.getLabelAtRank(0).toString().equals("+")) {
        dst.probability = l.getValueAtRank(0);
      } else {
        dst.probability = l.getValueAtRank(1);
      }
    } else {
      log.warn("Don't know what slot '" + slot + "' is for (" + arg1 + "," + arg2 + "), returning score of 0.0");
      dst.probability = 0.0d;
    }
    dst.comment = "Just trust me.";
    // For example, a threshold of 0.9 and a probability of exactly 0.9 promote the belief.
    dst.promoted = (dst.probability >= promotionThreshold);
  }
  
  private void retrainScorers() {
    // Removes params files from any earlier run before new ones are written.
    initializeWorkingDir();
    
    Map<RTWValue, InstanceList> trainData = Maps.newHashMap();
    //get category training examples
    log.info("Setting up category training data.");
    for (RTWValue cat : categories) {
      // All category lists share catPipe, and therefore share its feature and label alphabets.
      trainData.put(cat, new InstanceList(catPipe));
    }
    Iterator<CategoryTrainingExample> catIter = KbUtility.getCategoryTrainingDataIterator(categories, true, null);
    while (catIter.hasNext()) {
      CategoryTrainingExample ex = catIter.next();
      for (RTWValue pos : ex.getPositiveCategories()) {
        // The entity becomes the instance name, which CategoryFeatures reads; the "+" or "-"
        // target becomes the label.
        trainData.get(pos).addThruPipe(new Instance(null, ex.getEntity(), null, "+"));
      }
      for (RTWValue neg : ex.getNegativeCategories()) {
        trainData.get(neg).addThruPipe(new Instance(null, ex.getEntity(), null, "-"));
      }
    }
    //get relation training examples
    log.info("Setting up relation training data.");
    for (RTWValue rel : relations) {
      trainData.put(rel, new InstanceList(relPipe));
    }
    Iterator<RelationTrainingExample> relIter = KbUtility.getRelationTrainingDataIterator(relations, true, null);
    while (relIter.hasNext()) {
      RelationTrainingExample ex = relIter.next();
      // Built once per example and prefixed with each relation name below, giving the same
      // three-field name that getDecision builds.
      String args = ex.getArg1() + "\t" + ex.getArg2();
      for (RTWValue pos : ex.getPositiveRelations()) {
        trainData.get(pos).addThruPipe(new Instance(null, pos.asString() + "\t" + args, null, "+"));
      }
      for (RTWValue neg : ex.getNegativeRelations()) {
        trainData.get(neg).addThruPipe(new Instance(null, neg.asString() + "\t" + args, null, "-"));
      }
    }
    log.info("Training the meta-MBL scoring function.");
    // Each predicate is trained on its own list only, and its log-odds are then written out.
    for (RTWValue pred : trainData.keySet()) {
      NaiveBayesTrainer nbTrainer = new NaiveBayesTrainer();
      NaiveBayes scorer = nbTrainer.train(trainData.get(pred));
      scorers.put(pred, scorer);
      writeOutLogOdds(pred, scorer);
    }
  }
  
  private void writeOutLogOdds(RTWValue pred, NaiveBayes scorer) {
    // The two label indices select the per-class multinomials used below.
    int posIndex = scorer.getLabelAlphabet().lookupIndex("+");
    int negIndex = scorer.getLabelAlphabet().lookupIndex("-");
    Multinomial.Logged[] params = scorer.getMultinomials();
    Alphabet dataAlphabet = scorer.getAlphabet();
    
    IDSorter[] sortedIDs = new IDSorter[dataAlphabet.size()];
    for (int i = 0; i < dataAlphabet.size(); i++) {
      // The weight is log P(feature|+) minus log P(feature|-), so a positive value favours "+".
      // For example, log probabilities of -2.0 and -3.5 give 1.5.
      sortedIDs[i] = new IDSorter(i, params[posIndex].logProbability(i) - params[negIndex].logProbability(i));
    }
    // IDSorter orders by descending weight, so the file lists the features most indicative of "+"
    // first.
    Arrays.sort(sortedIDs);
    try {
      // One file per predicate, named after it; each line holds the weight, a tab, then the
      // feature name.
      BufferedWriter out = new BufferedWriter(new FileWriter(workingDir + "/" + pred.asString() + ".params"));
      for (int i = 0; i < sortedIDs.length; i++) {
        int idx = sortedIDs[i].getID();
        double wt = sortedIDs[i].getWeight();
        out.write(wt + "\t" + dataAlphabet.lookupObject(idx).toString() + "\n");
      }
      out.close();
    } catch (Exception e) {
      throw new RuntimeException("writeOutLogOdds(" + pred + ", <scorer>)", e);
    }
  }
  
  /**
   * Returns the evidence source probabilities for the belief (arg1, slot, arg2), keyed
   * "agent(left,right)" from the tokens parsed out of each source comment, or "agent()" when
   * nothing parses. If two sources produce the same key, the later one's probability replaces the
   * earlier.
   */
  protected Map<String, Double> filterSourceProbs(String slot, RTWValue arg1, RTWValue arg2) {
    Map<String, Double> sourceProbs = Maps.newHashMap();
    for (SourceProb sp : KbManipulation
        .getSourceProbs(KbManipulation.getLoc(arg1, slot), arg2, SourceProb.AgentType.EVIDENCE)) {
      StringBuilder sb = new StringBuilder();
      sb.append(sp.getAgent());
      Pair<String, String> tokens = KbManipulation
          .getTokensFromConceptSource(sp.getComment());
      sb.append("(");
      if (tokens != null) {
        if (tokens.getLeft() != null)
          sb.append(tokens.getLeft());
        sb.append(",");
        if (tokens.getRight() != null)
          sb.append(tokens.getRight());
      }
      sb.append(")");
      sourceProbs.put(sb.toString(), sp.getProb());
    }
    return sourceProbs;
  }
  
  private void initializeWorkingDir() {
    File f = new File(workingDir);
    if (!f.exists()) {
      f.mkdirs();
    } else {
      // An existing directory is deleted with its contents and then recreated empty.
      FileUtility.deleteDirectory(f);
      f.mkdirs();
    }
  }
  
  
  /**
   * For each category with evidence for the entity, adds one feature per source weighted by its
   * probability, plus a conjunction feature naming all sources when there is more than one. For
   * example, sources A at 0.8 and B at 0.6 for category c give c:A=0.8, c:B=0.6 and c:A,B=1.0.
   */
  public class CategoryFeatures extends Pipe {

    @Override
    public Instance pipe(Instance carrier) {
      AugmentableFeatureVector fv = (AugmentableFeatureVector)carrier.getData();
      String entity = (String)carrier.getName();
      for (RTWValue cat : categories) {
        Map<String, Double> sources = filterSourceProbs("generalizations", KbManipulation.gpe(entity), cat);
        if (sources.isEmpty()) {
          continue;
        }
        Iterator<String> iter = sources.keySet().iterator();
        // The map is non-empty at this point, so next() always returns an element.
        String first = iter.next();
        fv.add(cat.asString() + ":" + first, sources.get(first));
        StringBuffer buffer = new StringBuffer(first);
        while (iter.hasNext()) {
          String src = iter.next();
          fv.add(cat.asString() + ":" + src, sources.get(src));
          buffer.append(",").append(src);
        }
        if (sources.keySet().size() > 1) {
          fv.add(cat.asString() + ":" + buffer.toString(), 1.0d);
        }
      }
      return carrier;
    }
  }
  
  /**
   * Adds features for the relation's own evidence, prefixed by the relation name, and for each
   * category, evidence that arg1 or arg2 belongs to it, prefixed "arg1" or "arg2" plus the
   * category.
   */
  public class RelationFeatures extends Pipe {

    @Override
    public Instance pipe(Instance carrier) {
      AugmentableFeatureVector fv = (AugmentableFeatureVector)carrier.getData();
      // bits[0] is the relation, bits[1] is arg1 and bits[2] is arg2, matching the name built in
      // retrainScorers and getDecision.
      String[] bits = ((String) carrier.getName()).split("\\t");
      
      //relation features
      Map<String, Double> sources = filterSourceProbs(bits[0], KbManipulation.gpe(bits[1]), KbManipulation.gpe(bits[2]));
      attachFeatures(fv, sources, bits[0]);
      
      //arg type features
      for (RTWValue cat : categories) {
        Map<String, Double> arg1sources = filterSourceProbs("generalizations", KbManipulation.gpe(bits[1]), cat);
        attachFeatures(fv, arg1sources, "arg1" + cat.asString());
        Map<String, Double> arg2sources = filterSourceProbs("generalizations", KbManipulation.gpe(bits[2]), cat);
        attachFeatures(fv, arg2sources, "arg2" + cat.asString());
      }
      return carrier;
    }
    
    /**
     * Uses the same scheme as CategoryFeatures with a prefix chosen by the caller; an empty map
     * adds nothing.
     */
    private void attachFeatures(AugmentableFeatureVector fv, Map<String, Double> sources, String prefix) {
      if (sources.isEmpty()) {
        return;
      }
      Iterator<String> iter = sources.keySet().iterator();
      String first = iter.next();
      fv.add(prefix + ":" + first, sources.get(first));
      StringBuffer buffer = new StringBuffer(first);
      while (iter.hasNext()) {
        String src = iter.next();
        fv.add(prefix + ":" + src, sources.get(src));
        buffer.append(",").append(src);
      }
      if (sources.keySet().size() > 1) {
        fv.add(prefix + ":" + buffer.toString(), 1.0d);
      }
    }
    
  }
  
}
