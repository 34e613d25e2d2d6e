/*
 * Builds an NpToEntityMapping from a tab-separated phrase-to-concepts file, with "barack obama" as
 * the only attested phrase and an equivalence from that full name to the short form "obama". The
 * test checks that the full name receives the candidates of the short form, that fromFile fills
 * the given entity set, that the set returned by a lookup can be changed without changing the
 * mapping, and that phrases which are not attested are never added to the Dictionary.
 */
package edu.cmu.ml.rtw.users.matt.entityresolution.mention;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NpToEntityMappingTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private static final Entity BARACK = new Entity("concept:person:barack_obama", "concept:person");
  private static final Entity MICHELLE = new Entity("concept:person:michelle_obama", "concept:person");

  @Test
  public void keepsAttestedPhrasesAndGivesFullNamesTheCandidatesOfTheirShortForms() throws Exception {
    File file = tmp.newFile("strings_to_concepts.txt");
    Files.write(file.toPath(), ("Barack Obama\tconcept:person:barack_obama\n"
        + "obama\tconcept:person:barack_obama\tconcept:person:michelle_obama\n"
        + "pittsburgh\tconcept:city:pittsburgh\n").getBytes("UTF-8"));
    Dictionary dict = new Dictionary();
    // The full name is indexed first, at 0, and "obama" in the next line at 1.
    int full = dict.getIndex("barack obama");
    Map<Integer, Set<Integer>> equivalences = new HashMap<Integer, Set<Integer>>();
    // Maps the full name's index to the indices of its short forms; its own line lists only one
    // concept, and the short form brings in the second.
    equivalences.put(full, new HashSet<Integer>(Arrays.asList(dict.getIndex("obama"))));
    Set<Entity> entities = new HashSet<Entity>();

    // fromFile adds every candidate entity it keeps to this set.
    NpToEntityMapping mapping = NpToEntityMapping.fromFile(file, new NellEntityFactory(), dict,
        Collections.singleton("barack obama"), entities, equivalences);

    Set<Entity> both = new HashSet<Entity>(Arrays.asList(BARACK, MICHELLE));
    assertEquals(both, entities);
    Set<Entity> found = mapping.getPossibleEntities(Collections.singletonMap("expanded proper head", full));
    assertEquals(both, found);
    // Callers add to the set they get; the mapping must not change.
    found.add(new Entity("NULL_ENTITY", null));
    // Looking up the same index under another key gives the same candidates, and the added
    // NULL_ENTITY is gone.
    assertEquals(both, mapping.getPossibleEntities(Collections.singletonMap("lemma", full)));
    // Phrases that are not attested are not even indexed.
    assertEquals(3, dict.getNextIndex());
    assertTrue(mapping.getPossibleEntities(Collections.singletonMap("lemma", dict.getIndex("pittsburgh"))).isEmpty());
  }
}
