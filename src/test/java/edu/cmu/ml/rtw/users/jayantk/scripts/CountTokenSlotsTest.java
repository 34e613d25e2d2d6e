/*
 * Builds a tiny KB store in a temporary folder and runs CountTokenSlots on it through the
 * TinkerToy launcher, capturing what it prints. The store holds one populated relation from
 * athlete to sportsteam, one instance of it from ruth's concept to the yankees' concept, and a
 * token for each concept, linked in both directions. The store is written and closed before the
 * job starts, and tearDown closes it again after each test. The assertions check that each token
 * is printed with its count of filled concept slots.
 */
package edu.cmu.ml.rtw.users.jayantk.scripts;

import static org.junit.Assert.assertTrue;

import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.RTWStringValue;
import edu.cmu.ml.rtw.tinkertoy.TinkerToyServices;
import edu.cmu.ml.rtw.users.jayantk.Jobs;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** CountTokenSlots runs through the launcher on a small KB store. */
public class CountTokenSlotsTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Adds one string value at the entity's slot. The two true flags are passed unchanged to
   * addValue.
   */
  private static void put(String entity, String slot, String value) {
    KbManipulation.addValue(KbManipulation.getLoc(entity, slot), new RTWStringValue(value), true, true);
  }

  @After
  public void tearDown() {
    // Runs even when an assertion fails, so that a later test can point the store at its own file.
    KbManipulation.closeDBs();
  }

  @Test
  public void printsTheMostFilledConceptSlotsOfEachToken() throws Exception {
    String kb = new File(tmp.getRoot(), "kb.tch").getPath();
    // The store path has to be set before the first put, or the values would go to whatever store
    // is already open.
    KbManipulation.setDbFilePath(kb, false);
    put("concept:everypromotedthing", "generalizations", "everything");
    put("concept:athlete", "generalizations", "concept:everypromotedthing");
    put("concept:sportsteam", "generalizations", "concept:everypromotedthing");
    put("concept:relatedto", "generalizations", "everything");
    put("concept:athleteplaysforteam", "generalizations", "concept:relatedto");
    // Only the relation is marked for population, and its domain and range name the two categories
    // whose instances carry the tokens.
    put("concept:athleteplaysforteam", "populate", "true");
    put("concept:athleteplaysforteam", "domain", "concept:athlete");
    put("concept:athleteplaysforteam", "range", "concept:sportsteam");
    put("concept:athlete:ruth", "generalizations", "concept:athlete");
    put("concept:sportsteam:yankees", "generalizations", "concept:sportsteam");
    // This is the only relation value, and it sits on ruth's concept, hence "ruth 1"; the yankees'
    // concept has no value of its own, hence "yankees 0".
    put("concept:athlete:ruth", "concept:athleteplaysforteam", "concept:sportsteam:yankees");
    put("concept:athlete:ruth", "referredToByToken", "ruth");
    put("ruth", "refersToConcept", "concept:athlete:ruth");
    put("concept:sportsteam:yankees", "referredToByToken", "yankees");
    put("yankees", "refersToConcept", "concept:sportsteam:yankees");
    // Closes the store after writing, before the job opens the same path.
    KbManipulation.closeDBs();

    // The launcher gets "3", the store path, the job name, "t1" and an output file;
    // runCapturingOut returns what the job printed while it ran.
    String out = Jobs.runCapturingOut(() -> TinkerToyServices.runTinkerToy(new CountTokenSlots(), new String[] {
        "3", kb, "CountTokenSlots", "t1", new File(tmp.getRoot(), "out.tcf").getPath()}));
    // The whole output is the failure message, so a failing run shows what was actually printed.
    assertTrue(out, out.contains("ruth 1"));
    assertTrue(out, out.contains("yankees 0"));
  }
}
