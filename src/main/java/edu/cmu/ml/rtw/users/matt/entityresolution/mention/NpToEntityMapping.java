package edu.cmu.ml.rtw.users.matt.entityresolution.mention;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Which entities a noun phrase can refer to.  The mapping file has one noun phrase per line,
 * followed by the entities it can refer to, tab-separated.  Noun phrases are kept lowercased, as
 * NodeFeatureExtractor makes its lookup strings.
 */
public class NpToEntityMapping {
  private final Map<Integer, Set<Entity>> np_entities = new HashMap<Integer, Set<Entity>>();
  private final Dictionary dict;

  private NpToEntityMapping(Dictionary dict) {
    this.dict = dict;
  }

  /**
   * The dictionary noun phrases are indexed in.
   */
  public Dictionary getDictionary() {
    return dict;
  }

  public static NpToEntityMapping fromFile(File np_mapping_file, EntityFactory factory,
      Dictionary dict) throws IOException {
    return fromFile(np_mapping_file, factory, dict, null, null, null);
  }

  /**
   * @param attested_nps if not null, only these noun phrases (and the short forms named in
   *     np_equivalences) are kept
   * @param attested_entities if not null, every entity kept is added to it
   * @param np_equivalences if not null, maps the dict index of a noun phrase to indices of
   *     shorter forms of it ("barack obama" to "obama"); the noun phrase can then also refer to
   *     the entities of its short forms
   */
  public static NpToEntityMapping fromFile(File np_mapping_file, EntityFactory factory,
      Dictionary dict, Set<String> attested_nps, Set<Entity> attested_entities,
      Map<Integer, Set<Integer>> np_equivalences) throws IOException {
    Set<String> wanted = null;
    if (attested_nps != null) {
      wanted = new HashSet<String>(attested_nps);
      if (np_equivalences != null) {
        for (Set<Integer> equivalents : np_equivalences.values()) {
          for (int index : equivalents) wanted.add(dict.getString(index));
        }
      }
    }
    NpToEntityMapping mapping = new NpToEntityMapping(dict);
    BufferedReader reader = new BufferedReader(new FileReader(np_mapping_file));
    String line;
    while ((line = reader.readLine()) != null) {
      String[] parts = line.split("\t");
      String np = parts[0].toLowerCase();
      if (parts.length < 2 || (wanted != null && !wanted.contains(np))) continue;
      Set<Entity> entities = mapping.getOrCreate(dict.getIndex(np));
      for (int i = 1; i < parts.length; i++) {
        entities.add(factory.createEntity(parts[i]));
      }
    }
    reader.close();
    if (np_equivalences != null) {
      for (Map.Entry<Integer, Set<Integer>> entry : np_equivalences.entrySet()) {
        for (int index : entry.getValue()) {
          Set<Entity> entities = mapping.np_entities.get(index);
          if (entities != null) mapping.getOrCreate(entry.getKey()).addAll(entities);
        }
      }
    }
    if (attested_entities != null) {
      for (Set<Entity> entities : mapping.np_entities.values()) attested_entities.addAll(entities);
    }
    return mapping;
  }

  private Set<Entity> getOrCreate(int np) {
    Set<Entity> entities = np_entities.get(np);
    if (entities == null) {
      entities = new HashSet<Entity>();
      np_entities.put(np, entities);
    }
    return entities;
  }

  /**
   * A new set, which the caller may change, of the entities any of the mention's lookup strings
   * can refer to.
   */
  public Set<Entity> getPossibleEntities(Mention m) {
    return getPossibleEntities(m.getLookupStrings());
  }

  public Set<Entity> getPossibleEntities(Map<String, Integer> lookup_strings) {
    Set<Entity> entities = new HashSet<Entity>();
    for (int np : lookup_strings.values()) {
      Set<Entity> np_ents = np_entities.get(np);
      if (np_ents != null) entities.addAll(np_ents);
    }
    return entities;
  }
}
