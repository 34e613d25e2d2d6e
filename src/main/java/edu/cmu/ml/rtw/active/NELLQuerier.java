/*
 * Runs as a TinkerToy task over the knowledge base, scoring how costly each candidate category
 * membership and relation instance would be to leave unresolved. Only those above a cutoff are
 * written, as tab-separated entity, predicate, value and score lines. Category ancestor,
 * descendant and mutex tables are built first, then each candidate entity's categories are scored
 * from the scores of its own candidates. Relation tables follow, and each relation triple is
 * scored by calling the scorer on related relations. Theo is initialized before the run and
 * deinitialized on both the normal and the failing path.
 */
package edu.cmu.ml.rtw.active;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import edu.cmu.ml.rtw.course.TheoKB;
import edu.cmu.ml.rtw.kb.CategoryInstanceIterator;
import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.KbUtility;
import edu.cmu.ml.rtw.kb.RTWLocation;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.kb.RelationThreesomeIterator;
import edu.cmu.ml.rtw.mbl.ScoringFunction;
import edu.cmu.ml.rtw.mbl.ScoringFunctionFactory;
import edu.cmu.ml.rtw.tinkertoy.TinkerToy;
import edu.cmu.ml.rtw.tinkertoy.TinkerToyServices;
import edu.cmu.ml.rtw.util.Properties;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Writes out the entity/predicate pairs whose query score exceeds a cutoff.
 */

public class NELLQuerier implements TinkerToy {
  private static Logger log = Logger.getLogger(NELLQuerier.class);
  private static DecimalFormat df = new DecimalFormat("0.000000");
  
  /**
   * Only pairs whose expected cost exceeds this value are written.
   */
  private static double queryCutoff = 0.1;

  protected static Properties properties;
	protected TheoKB theoKB = new TheoKB();

  public void tinkerToyRun(TinkerToyServices tts) throws Exception {
    properties = tts.getProperties();
    String outputFile = properties.getProperty("outputFile");
    if (outputFile == null)
      throw new RuntimeException("outputFile not specified in properties (you might want to just use -DoutputFile=whatever.csv on the command line)");
    
    // Theo must be initialized and attached to the services before any KbUtility or KbManipulation
    // call below.
    theoKB.initializeTheo();
    theoKB.useTinkerToyServices(tts);

    BufferedWriter outputTSV = null;
    try {
      outputTSV = new BufferedWriter(new FileWriter(outputFile));

  		ScoringFunction scorer = ScoringFunctionFactory.getScoringFunction();

      // Collect all the category parents, children and mutexes.
      
      Multimap<RTWValue, RTWValue> catParents = HashMultimap.create();
      Multimap<RTWValue, RTWValue> catChildren = HashMultimap.create();
      Multimap<RTWValue, RTWValue> catMutexes = HashMultimap.create();
      // Every ancestor except the category itself and the root is stored, so catParents holds all
      // ancestors, not only the direct parent. catChildren holds the reverse.
      for (RTWValue cat : KbUtility.getCategories(true)) {
        Iterator<RTWValue> ait = KbUtility.getCategoryAncestorIterator(cat);
        while (ait.hasNext()) {
          RTWValue parent = ait.next();
          // note that the ancestors includes self, and the root node
          // everypromotedthing
          if ((!cat.equals(parent)) && (!parent.equals("everypromotedthing"))) {
            catParents.put(cat, parent);
            catChildren.put(parent, cat);
          }
        }
        for (RTWValue mutex : KbManipulation.getValue("mutexPredicates", cat).iter()) {
          catMutexes.put(cat, mutex);
          catMutexes.put(mutex, cat);  // symmetric
        }
      }
      catParents.removeAll(KbManipulation.gpe("everypromotedthing"));
      catChildren.removeAll(KbManipulation.gpe("everypromotedthing"));
  
      CategoryInstanceIterator cit = KbUtility.getExhaustiveCategoryInstanceIterator(KbManipulation.gpe("everycandidatething"), true);
      while (cit.hasNext()) {
        RTWValue entity = cit.next();
        
        // Score every candidate category of the entity.
        Map<RTWValue, Double> evidence = new HashMap<RTWValue, Double>();
        // One Decision is reused, and getDecision overwrites it, so its probability must be read
        // before the next call.
        ScoringFunction.Decision decision = new ScoringFunction.Decision();
        for (RTWValue pred : KbManipulation.getCandidateValues(entity, "generalizations").iter()) {
          scorer.getDecision(decision, entity, "generalizations", pred);
          evidence.put(pred, decision.probability);
        }
        // The roots are removed so they are neither scored nor used as ancestor evidence.
        evidence.remove(KbManipulation.gpe("everypromotedthing"));
        evidence.remove(KbManipulation.gpe("everycandidatething"));
  
        for (RTWValue cat : evidence.keySet()) {
          double p = evidence.get(cat);
          
          // Compute the value of information 
          double posCost = -myMathLog(p);
          for (RTWValue parent : catParents.get(cat)) {
            if (evidence.keySet().contains(parent)) 
              posCost -= myMathLog(evidence.get(parent));
            else
              posCost -= myMathLog(p);
          }
          for (RTWValue mutex : catMutexes.get(cat)) {
            if (evidence.keySet().contains(mutex)) 
              posCost -= myMathLog(1-evidence.get(mutex));
          }
  
          double negCost = -myMathLog(1-p);
          for (RTWValue child : catChildren.get(cat)) {
            if (evidence.keySet().contains(child))
              negCost -= myMathLog(evidence.get(child));
          }
          
          // Continuing the example with no scored children, negCost = -ln 0.2 ≈ 1.609, so the
          // score is 0.8*0.329 + 0.2*1.609 ≈ 0.585, which is above the 0.1 cutoff.
          double queryScore = p * posCost + (1-p) * negCost;
          
          if (queryScore > queryCutoff) {
            outputTSV.write( entity.asString() + "\t" + 
              "generalizations" + "\t" + 
              cat.asString() + "\t" +
              df.format(queryScore) + "\n");
          }
        }
      }
  
      Multimap<String, String> relParents = HashMultimap.create();
      Multimap<String, String> relChildren = HashMultimap.create();
      Multimap<String, String> relMutexes = HashMultimap.create();
      // Relation tables are keyed by name strings because the lookups below use
      // r.relation.asString(). Mutexes are recorded in one direction only.
      for (RTWValue rel : KbUtility.getRelations(true)) {
        Iterator<RTWValue> ait = KbUtility.getRelationAncestorIterator(rel);
        while (ait.hasNext()) {
          RTWValue parent = ait.next();
          // note that the ancestors includes self, and the root node
          // relatedto
          if ((!rel.equals(parent)) && (!parent.equals("relatedto"))) {
            relParents.put(rel.asString(), parent.asString());
            relChildren.put(parent.asString(), rel.asString());
          }
        }
        for (RTWValue mutex : KbManipulation.getValue("mutexPredicates", rel).iter()) 
          relMutexes.put(rel.asString(), mutex.asString());
      }
  
      // Go through all the relation instances.
      
      String rootRelation = "relatedto";
      ScoringFunction.Decision decision = new ScoringFunction.Decision();
  
      Iterator<RelationThreesomeIterator.Threesome> rit = KbUtility.getExhaustiveRelationThreesomeIterator(KbManipulation.gpe(rootRelation));
      while (rit.hasNext()) {
        RelationThreesomeIterator.Threesome r = rit.next();
        if (r.relation.equals("latitudelongitude") || r.relation.equals("relatedto")) 
          continue;

        RTWLocation cands = KbManipulation.getCandidateValues(r.arg1, r.relation);
        // skip the instance if arg2 is not among the candidate values
        if (!cands.contains(r.arg2))
          continue;
        
        // Unlike categories, related relations are scored by calling the scorer on the same
        // argument pair rather than taken from stored evidence.
        scorer.getDecision(decision, r.arg1, r.relation, r.arg2);
        double p = decision.probability;
        double posCost = -myMathLog(p);
        for (String parent : relParents.get(r.relation.asString())) {
          scorer.getDecision(decision, r.arg1, parent, r.arg2);
          double parentProb = decision.probability;
          // Each ancestor is charged -log of the larger of its own probability and p.
          if (parentProb > p)
            posCost -= myMathLog(parentProb);
          else
            posCost -= myMathLog(p);
        }
        for (String mutex : relMutexes.get(r.relation.asString())) {
          scorer.getDecision(decision, r.arg1, mutex, r.arg2);
          posCost -= myMathLog(1-decision.probability);
        }

        double negCost = -myMathLog(1-p);
        for (String child : relChildren.get(r.relation.asString())) {
          scorer.getDecision(decision, r.arg1, child, r.arg2);
          negCost -= myMathLog(decision.probability);
        }
        
        double queryScore = p * posCost + (1-p) * negCost;
        
        if (queryScore > queryCutoff) {
          outputTSV.write( r.arg1.asString() + "\t" + 
             r.relation.asString() + "\t" + 
            r.arg2.asString() + "\t" +
            df.format(queryScore) + "\n");
        }
      }
          
      outputTSV.close();
    } catch (Exception e) {
      // Errors are printed and rethrown after the KB is deinitialized.
      System.err.println("Error: " + e.getMessage());
      theoKB.deinitializeTheo();
      throw e;
    } finally {
      if (outputTSV != null)
        outputTSV.close();
    }
    
		// This call is reached only when nothing was thrown, because the catch deinitializes Theo
		// itself and rethrows.
		theoKB.deinitializeTheo();
  }

  /**
   * Returns 0 for probabilities within 1e-7 of 0 or 1. A near-certain or impossible value
   * therefore adds no cost, and log(0) never yields negative infinity.
   */
  private double myMathLog(double p) {
    if ((p > 0.9999999) || (p < 0.0000001)) return 0.0;
    return Math.log(p);
  }
  
  public static void main(String[] args) throws Exception {
    TinkerToyServices.runTinkerToy(new NELLQuerier(), args);
    System.exit(0); 
  }

}
