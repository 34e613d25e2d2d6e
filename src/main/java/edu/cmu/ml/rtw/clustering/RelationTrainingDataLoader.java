/*
 * Builds, once in its constructor, lists of labelled argument pairs for every specialization of
 * synonymfor, then serves them per category. Each relation is indexed by its domain, so callers
 * pass a category and the loader looks up the synonym relation whose domain it is. Positive lists
 * are returned as stored. Negative requests are filled from known negatives first and topped up
 * with pairs synthesized from the positives.
 */
package edu.cmu.ml.rtw.clustering;

import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.KbUtility;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.kb.RelationTrainingExample;
import edu.cmu.ml.rtw.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * RelationTrainingDataLoader loads training data from the specializations of
 * synonymfor in the KB.
 *
 */
public class RelationTrainingDataLoader extends TrainingDataLoader {
  private static Logger log  = Logger.getLogger(RelationTrainingDataLoader.class);
  /**
   * Maps a relation's domain category to that relation; if two relations share a domain, the one
   * iterated last wins.
   */
  private HashMap<RTWValue,RTWValue> synonymRelationToCategoryMap;
  
  private HashMap<RTWValue,List<Pair<String,String>>> relationPositiveExamples;
  private HashMap<RTWValue,List<Pair<String,String>>> relationNegativeExamples;
  
  public RelationTrainingDataLoader() {
    this.synonymRelationToCategoryMap = new HashMap<RTWValue,RTWValue>();
    this.relationPositiveExamples = new HashMap<RTWValue,List<Pair<String,String>>>();
    this.relationNegativeExamples = new HashMap<RTWValue,List<Pair<String,String>>>();
    
    Iterator<RTWValue> subRelations =
      KbUtility.getRelationIterator(KbManipulation.gpe("synonymfor"));
    Set<RTWValue> interestedRelations = new HashSet<RTWValue>();
    while (subRelations.hasNext()) {
      RTWValue curRel = subRelations.next();
      interestedRelations.add(curRel);
      relationPositiveExamples.put(curRel, new ArrayList<Pair<String,String>>());
      relationNegativeExamples.put(curRel, new ArrayList<Pair<String,String>>());
      synonymRelationToCategoryMap.put(KbManipulation.getValue("domain", curRel).needScalar(), curRel);
    }
    
    log.info("Creating training data from specializations of synonymfor");
    Iterator<RelationTrainingExample> trainingExampleIterator =
      KbUtility.getRelationTrainingDataIterator(interestedRelations, true, null);
    
    while (trainingExampleIterator.hasNext()) {
      RelationTrainingExample trainingExample = trainingExampleIterator.next();
      // Each example is stored as a string pair in the lists of every relation it is positive or
      // negative for, so one pair may appear under several relations.
      Pair<String,String> curTrainEx =
          new Pair<String,String>(trainingExample.getArg1().asString(),trainingExample.getArg2().asString());
      // Add the example to every positive relation
      for (RTWValue posRel : trainingExample.getPositiveRelations()) {
	relationPositiveExamples.get(posRel).add(curTrainEx);
      }
      // Add the example to every negative relation
      for (RTWValue negRel : trainingExample.getNegativeRelations()) {
	relationNegativeExamples.get(negRel).add(curTrainEx);
      }
    }
  }
  
  /**
   * Checks only whether some synonym relation has this category as its domain; numPos is not
   * consulted.
   */
  @Override
  public boolean trainingDataExists(RTWValue category,
      int numPos) {
    
    // Only need to check positive examples, negative examples can always be simulated.
    return synonymRelationToCategoryMap.containsKey(category);
  }

  @Override
  public List<Pair<String, String>> getPositiveCategoryInstances(
      RTWValue category) {
    // Returns the stored list itself, so callers share it with later calls.
    List<Pair<String,String>> positiveExamples =
      relationPositiveExamples.get(synonymRelationToCategoryMap.get(category));
    log.info("Found " + positiveExamples.size() + " positive examples for " + category);
    log.debug(positiveExamples.toString());
    return positiveExamples;
  }
  @Override
  public List<Pair<String, String>> getNegativeCategoryInstances(
      RTWValue category, int numInstances) {
    List<Pair<String,String>> realNegatives =
      relationNegativeExamples.get(synonymRelationToCategoryMap.get(category));
    log.info("Found " + realNegatives.size() + " known or mutex negative examples for " + category);
    log.debug(realNegatives.toString());
    // With numInstances 10, twelve known negatives are shuffled in place and the first 10 are
    // returned as a view of the stored list. Three known negatives instead lead to up to 7
    // synthesized pairs, followed by the 3 known ones.
    if (realNegatives.size() >= numInstances) {
      Collections.shuffle(realNegatives);
      return realNegatives.subList(0, numInstances);
    } else {
      log.info("Synthesizing " + (numInstances - realNegatives.size()) + " negative Examples");
      List<Pair<String,String>> synthesizedNegatives =
	synthesizeNegativeInstances(relationPositiveExamples.get(synonymRelationToCategoryMap.get(category)),
	  numInstances - realNegatives.size());
      synthesizedNegatives.addAll(realNegatives);
      return synthesizedNegatives;
    }
  }

}
