/*
 * Tests how WikipediaFreebaseFeatures reads a matrix file, in which an unindented line names two
 * entities and each tab-indented line after it gives a relation and an optional value. names turns
 * the features of a pair into relation=value strings through the Dictionary, in the order the
 * collection returns them. The tests cover filtering by a set of attested entities, pairs queried
 * in either order, the default for a pair with no group, binarized values, and writing the
 * features out and reading them back into the same object.
 */
package edu.cmu.ml.rtw.users.matt.entityresolution.mention;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class KbFeaturesTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * The assertions compare lists, so they also pin the order of features to the order of lines in
   * the file.
   */
  private static List<String> names(Dictionary dict, Collection<RealValuedFeature> features) {
    List<String> names = new ArrayList<String>();
    for (RealValuedFeature f : features) names.add(dict.getString(f.getType()) + "=" + f.getValue());
    return names;
  }

  @Test
  public void readsEveryPairGroupInEitherOrderAndDefaultsTheRest() throws Exception {
    File file = tmp.newFile("matrix.tsv");
    // Three groups; the last one has two relation lines and ends the file without a following
    // header.
    Files.write(file.toPath(), ("Wes_Gardner\tBoston_Red_Sox\n\tplayed_for\t1.0\n"
        + "Toronto_Blue_Jays\t1992_World_Series\n\twon\t1.0\n"
        + "Fenway_Park\tBoston_Red_Sox\n\thome_stadium\t1.0\n\tsame_city\t0.5\n").getBytes("UTF-8"));
    EntityFactory factory = new WikipediaEntityFactory(new HashMap<String, String>());
    Entity gardner = factory.createEntity("Wes_Gardner");
    Entity sox = factory.createEntity("Boston_Red_Sox");
    Entity park = factory.createEntity("Fenway_Park");
    Dictionary dict = new Dictionary();
    // The Blue Jays are not attested, so their pair is dropped.
    KbFeatures kb = new WikipediaFreebaseFeatures(dict, file, factory,
        new HashSet<Entity>(Arrays.asList(gardner, sox, park)), false);

    // The file lists Gardner before the Sox but the query gives the Sox first, and the features
    // still match, so createEntityPair makes the order of the two entities irrelevant.
    assertEquals(Arrays.asList("played_for=1.0"), names(dict, kb.getFeatures(KbFeatures.createEntityPair(sox, gardner))));
    // The last group in the file counts too.
    assertEquals(Arrays.asList("home_stadium=1.0", "same_city=0.5"),
        names(dict, kb.getFeatures(KbFeatures.createEntityPair(sox, park))));
    // A pair with no group in the file gets one default feature, "no paths found", with value
    // 1.0E-5.
    assertEquals(Arrays.asList("no paths found=1.0E-5"),
        names(dict, kb.getFeatures(KbFeatures.createEntityPair(park, gardner))));
  }

  @Test
  public void binarizedFeaturesReadOnlyThatTheRelationExists() throws Exception {
    File file = tmp.newFile("matrix.tsv");
    // home_stadium has no value at all, and same_city has 0.5.
    Files.write(file.toPath(), "Fenway_Park\tBoston_Red_Sox\n\thome_stadium\n\tsame_city\t0.5\n".getBytes("UTF-8"));
    EntityFactory factory = new WikipediaEntityFactory(new HashMap<String, String>());
    Dictionary dict = new Dictionary();
    // With binarization on, every relation present gets 1.0, so same_city's 0.5 is read as 1.0 and
    // the missing value causes no error; null is passed for the attested set.
    KbFeatures kb = new WikipediaFreebaseFeatures(dict, file, factory, null, true);
    assertEquals(Arrays.asList("home_stadium=1.0", "same_city=1.0"), names(dict, kb.getFeatures(
        KbFeatures.createEntityPair(factory.createEntity("Boston_Red_Sox"), factory.createEntity("Fenway_Park")))));
  }

  @Test
  public void readsBackTheFileItWrites() throws Exception {
    File file = tmp.newFile("matrix.tsv");
    Files.write(file.toPath(), "Wes_Gardner\tBoston_Red_Sox\n\tplayed_for\t1.0\n".getBytes("UTF-8"));
    EntityFactory factory = new WikipediaEntityFactory(new HashMap<String, String>());
    Dictionary dict = new Dictionary();
    KbFeatures kb = new WikipediaFreebaseFeatures(dict, file, factory, null, false);
    File written = tmp.newFile("kb_features.out");
    // Writes the loaded features and reloads them into the same object, so the query below only
    // passes if the written form parses back to the same feature.
    kb.writeToFile(written);
    kb.setFromFile(written, factory);
    assertEquals(Arrays.asList("played_for=1.0"), names(dict, kb.getFeatures(KbFeatures.createEntityPair(
        factory.createEntity("Boston_Red_Sox"), factory.createEntity("Wes_Gardner")))));
  }
}
