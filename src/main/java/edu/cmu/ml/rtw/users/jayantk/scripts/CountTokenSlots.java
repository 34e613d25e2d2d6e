/*
 * Prints, for each token that refers to a promoted concept, the largest number of filled
 * concept-valued slots among the concepts that token refers to. tinkerToyRun first initializes the
 * Theo KB and attaches the TinkerToy services, then reads from the KB. It walks every entity under
 * concept:everypromotedthing, then that entity's referredToByToken tokens, then each token's
 * refersToConcept concepts, and scores each concept with countConceptSlots.
 */
package edu.cmu.ml.rtw.users.jayantk.scripts;

import edu.cmu.ml.rtw.course.TheoKB;
import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.KbUtility;
import edu.cmu.ml.rtw.kb.RTWLocation;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.tinkertoy.TinkerToy;
import edu.cmu.ml.rtw.tinkertoy.TinkerToyServices;

import java.util.Collection;
import java.util.Iterator;

public class CountTokenSlots implements TinkerToy {
  TheoKB theoKB = new TheoKB();

  private String tinkerToyName = "CountTokenSlots";

  @Override
  public void tinkerToyRun(TinkerToyServices tts) throws Exception {
    theoKB.initializeTheo();
    theoKB.useTinkerToyServices(tts);
    
    Iterator<RTWValue> conceptIterator = KbUtility.getEntityIterator(
        KbManipulation.gpe("concept:everypromotedthing"));
    while (conceptIterator.hasNext()) {
      RTWValue initialConcept = conceptIterator.next();
      RTWLocation tokens = KbManipulation.getValue("referredToByToken", initialConcept);
      for (RTWValue token : tokens.iter()) {
        RTWLocation concepts = KbManipulation.getValue("refersToConcept", token);
        // Starts at 0, so a token with no refersToConcept values prints 0. A token shared by
        // several promoted concepts is printed once for each of them.
        int maxNumSlots = 0;
        for (RTWValue concept : concepts.iter()) {
          maxNumSlots = Math.max(maxNumSlots, countConceptSlots(concept.asString()));
        }
        System.out.println(token + " " + maxNumSlots);
      }
    }
  }

  /**
   * Counts the sub-slots of the entity that are concept relations and hold at least one value. An
   * entity with no generalizations scores 0 without its slots being examined.
   */
  private static int countConceptSlots(String conceptEntity) {
    RTWLocation generalizations = KbManipulation.getValue("generalizations", conceptEntity);
    int numConceptSlots = 0;
    if (generalizations.getNumValues() > 0) {
      Collection<String> slots = KbManipulation.getSubSlots(conceptEntity);
      for (String slot : slots) {
        if (KbUtility.isConceptRelation(KbManipulation.gpe(slot)) &&
            !KbManipulation.getValue(slot, conceptEntity).isEmpty()) {
          numConceptSlots++;
        }
      }
    }
    return numConceptSlots;
  }
  
  @Override
  public String getName() {
    return tinkerToyName;
  }

  public static void main(String[] args) throws Exception { 
    TinkerToyServices.runTinkerToy(new CountTokenSlots(), args);
    System.exit(0);
  }
}
