/*
 * Renames each promoted concept so that the category in its name matches its best-scoring most
 * specific generalization. tinkerToyRun walks every instance of the concept category of
 * everypromotedthing and passes each one to renameConceptToBestGeneralization. That method filters
 * the generalizations with generateValidConceptNames, scores them through the shared
 * ScoringFunction and calls renameConceptIfNecessary. Renames are collected in an in-memory list
 * through theoOut and sent to the services output stream as one batched RTWRenameCommand after the
 * loop. theoOut, sf and newConceptNames must therefore be set up by tinkerToyRun before any other
 * method runs.
 */
package edu.cmu.ml.rtw.clustering;

import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.KbUtility;
import edu.cmu.ml.rtw.kb.RTWLocation;
import edu.cmu.ml.rtw.kb.RTWRenameCommand;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.kb.TheoCommand;
import edu.cmu.ml.rtw.kb.TheoCommandCollectionWriter;
import edu.cmu.ml.rtw.kb.TheoCommandOutputStream;
import edu.cmu.ml.rtw.mbl.ScoringFunction;
import edu.cmu.ml.rtw.mbl.ScoringFunctionFactory;
import edu.cmu.ml.rtw.tinkertoy.TinkerToy;
import edu.cmu.ml.rtw.tinkertoy.TinkerToyServices;
import edu.cmu.ml.rtw.util.Timer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class ConceptRenamer implements TinkerToy {
  
  private static final Logger log = Logger.getLogger(ConceptRenamer.class);
  
  protected String tinkerToyName = "ConceptRenamer";
  protected TinkerToyServices tts;
  protected ScoringFunction sf;
  /**
   * Names produced so far in this run, passed to normalizeConceptName so that each new name is
   * chosen with the earlier ones in view.
   */
  protected Set<String> newConceptNames;
  /**
   * Writes into the in-memory rename list rather than the KB; it is set at the start of each run
   * and cleared after the batch is sent.
   */
  protected TheoCommandOutputStream theoOut;

  public void tinkerToyRun(TinkerToyServices tts) throws Exception {
    Timer t = new Timer();
    t.start();
    log.info("");
    log.info("---------------- " + tts.getTTName() +" ITERATION # "+tts.getIteration()+" ----------------");
    log.info("");
    this.tts = tts;
    sf = ScoringFunctionFactory.getScoringFunction();
    newConceptNames = new HashSet<String>();
    List<TheoCommand> renameCommands = new ArrayList<TheoCommand>();
    theoOut = new TheoCommandCollectionWriter(renameCommands);
    Iterator<RTWValue> conceptIterator = KbUtility
        .getCategoryInstanceIterator(
            KbManipulation.getValue("conceptCategory",
                "everypromotedthing").needScalar(),
            true,
            true,
            true);
    int instanceCount = 0;
    while(conceptIterator.hasNext()){
      // Every 100000 concepts, starting with the first, a collection is requested before the heap
      // is sampled, so the logged used figure is closer to live data.
      if (instanceCount % 100000==0) {
        System.gc();
        long MEGABYTE = 1024L * 1024L;
        long javaTotal = Runtime.getRuntime().totalMemory()/MEGABYTE;
        long javaUsed = javaTotal - Runtime.getRuntime().freeMemory()/MEGABYTE;
        log.info("Processed "+instanceCount /1000+"k concepts... \t(JVM Total:"+javaTotal+"MB, Used:"+javaUsed+"MB)");
      }
      instanceCount++;
     RTWValue concept = conceptIterator.next();
     renameConceptToBestGeneralization(concept);
    }
    log.info("Finished processing "+instanceCount + " concepts");
    log.info("Writing out Theo commands...");
    // All renames go out together in one command, and only after every concept has been examined.
    tts.getTheoCommandOutputStream().write(new RTWRenameCommand(renameCommands));
    theoOut = null;
    System.gc();
    long MEGABYTE = 1024L * 1024L;
    long javaTotal = Runtime.getRuntime().totalMemory()/MEGABYTE;
    long javaUsed = javaTotal - Runtime.getRuntime().freeMemory()/MEGABYTE;
    log.info(tts.getTTName() + " iteration " + tts.getIteration() + " took " + t.getElapsedTimeFracHr() + " (JVM Total:"+javaTotal+"MB, Used:"+javaUsed+"MB)");
  }
  
  protected void renameConceptIfNecessary(RTWValue conceptName, RTWValue newCategoryName){
    RTWValue categoryInName = KbUtility.getCategoryFromConceptName(conceptName);
    // A concept is left alone when the category in its name already equals its best
    // generalization; only a differing category causes a rename.
    if(!categoryInName.equals(newCategoryName)){
      String newConceptName = KbUtility.normalizeConceptName(KbUtility.getTokenFromConceptName(conceptName),
                                                           newCategoryName, true, newConceptNames);
      log.debug("Renaming "+conceptName+" to \""+newConceptName+"\"");
      RTWRenameCommand renameCmd = new RTWRenameCommand("entity", conceptName, newConceptName);
      theoOut.write(renameCmd);
      newConceptNames.add(newConceptName);
    }
  }
  
  private void renameConceptToBestGeneralization(RTWValue conceptName) {
    // generate the set of valid concept names
    Set<RTWValue> possibleConceptNames = generateValidConceptNames(KbManipulation.getValue("generalizations", conceptName));
    // A score of -1 marks that nothing has been scored yet. Ties on probability go to the
    // generalization that compares greater, so the choice does not depend on set iteration order.
    double bestScore = -1d;
    RTWValue bestGeneralization = KbManipulation.NO_THEO_VALUE;
    ScoringFunction.Decision decision = new ScoringFunction.Decision();;
    for (RTWValue generalization : possibleConceptNames) {
      sf.getDecision(decision, conceptName, "generalizations", generalization);
      if (decision.probability > bestScore || (decision.probability == bestScore && generalization.compareTo(bestGeneralization)>0) ) {
        bestScore = decision.probability;
        bestGeneralization = generalization;
      }
    }
    // No specific category was scored, so the code falls back to the candidate generalizations
    // that are categories. If one of them is scored and the best score is still -1, the method
    // returns without renaming or warning.
    if(bestScore==-1d){
      //backpedal
      for (RTWValue generalization: KbManipulation.getCandidateValues(conceptName, "generalizations").iter())
        if (KbUtility.isCategory(generalization)) {
          sf.getDecision(decision, conceptName, "generalizations", generalization);
          if (decision.probability > bestScore || (decision.probability == bestScore && generalization.compareTo(bestGeneralization)>0) ) {
            bestScore = decision.probability;
            bestGeneralization = generalization;
          }
          if(bestScore==-1d)
            return;
        }
    }
    if (bestGeneralization == KbManipulation.NO_THEO_VALUE)
      log.warn("No best generalization found for "+conceptName);
    else
      renameConceptIfNecessary(conceptName, bestGeneralization);
  }

  private Set<RTWValue> generateValidConceptNames(RTWLocation generalizations) {
    Set<RTWValue> allAncestors = new HashSet<RTWValue>();
    // Keeps only categories and, among them, the most specific ones. For example, with
    // generalizations city and location where location is an ancestor of city, only city remains.
    // Each category is removed from its own ancestor set so that it does not discard itself.
    Set<RTWValue> validNames = new HashSet<RTWValue>(generalizations.getNumValues());
    for (RTWValue generalization : generalizations.iter()) {
      if (KbUtility.isCategory(generalization)) {
        Set<RTWValue> ancestorSet = KbUtility.getAncestorCategories(generalization);
        ancestorSet.remove(generalization);
        allAncestors.addAll(ancestorSet);
        validNames.add(generalization);
      }
    }
    validNames.removeAll(allAncestors);
    return validNames;
  }


  public static void main(String[] args) throws Exception{
    TinkerToyServices.runTinkerToy(new ConceptRenamer(), args);
    System.exit(0);
  }

}
