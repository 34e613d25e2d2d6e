/*
 * Writes a small KB to the fixed store path that KbQuery.main opens, closes it, creates the output
 * directory through FixedPaths, runs main with no arguments, and compares the dump with the one
 * expected line. tearDown closes the store, deletes the store file and removes the directories
 * that were created.
 */
package edu.cmu.ml.rtw.users.matt.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeFalse;
import static org.junit.Assume.assumeTrue;

import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.RTWStringValue;
import edu.cmu.ml.rtw.users.matt.FixedPaths;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Test;

/** KbQuery's main dumps every promoted concept with its literal strings. */
public class KbQueryTest {
  /**
   * main reads this fixed path, so the test is skipped when /dev/shm is missing or a store is
   * already there, and the store is deleted afterwards.
   */
  private static final String KB = "/dev/shm/NELL-830-kb.tch";
  private final FixedPaths paths = new FixedPaths();

  private static void put(String entity, String slot, String value) {
    KbManipulation.addValue(KbManipulation.getLoc(entity, slot), new RTWStringValue(value), true, true);
  }

  @After
  public void tearDown() {
    KbManipulation.closeDBs();
    new File(KB).delete();
    paths.cleanUp();
  }

  @Test
  public void dumpsConceptsWithTheirNounPhrases() throws Exception {
    assumeTrue(new File("/dev/shm").isDirectory());
    assumeFalse(new File(KB).exists());
    KbManipulation.setDbFilePath(KB, false);
    // The everyPromotedThing entry's conceptCategory slot names the root category of the promoted
    // concepts.
    put("everyPromotedThing", "conceptCategory", "concept:everypromotedthing");
    put("concept:everypromotedthing", "generalizations", "everything");
    put("concept:athlete", "generalizations", "concept:everypromotedthing");
    // Only the athlete category is marked for population, and its single instance is the concept
    // expected in the dump.
    put("concept:athlete", "populate", "true");
    put("concept:athlete:wes_gardner", "generalizations", "concept:athlete");
    put("concept:athlete:wes_gardner", "referredToByToken", "wes_gardner");
    put("concept:athlete:wes_gardner", "referredToByToken", "gardner");
    // Only the first of the two tokens has a literal string.
    put("wes_gardner", "literalString", "Wes Gardner");
    KbManipulation.closeDBs();
    String out = "/home/kbuser/data/NELL_dumps/concepts_to_nps_830.tsv";
    paths.dir("/home/kbuser/data/NELL_dumps");

    KbQuery.main(new String[0]);

    // The output holds exactly one line, with the concept, "Wes Gardner" and "gardner"; comparing
    // sets ignores line order.
    assertEquals(new HashSet<String>(Arrays.asList("concept:athlete:wes_gardner\tWes Gardner\tgardner")),
        new HashSet<String>(Files.readAllLines(new File(out).toPath())));
  }
}
