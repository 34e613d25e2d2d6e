/*
 * Wraps one weakly supervised example and adds the concepts it mentions, their names and their
 * categories. parseFrom turns one text line into an example: the line holds four sections split by
 * "#####", and each section's items are split by "###". Relation instances and sentences are
 * passed to the superclass. Name and category lists are parsed into multimaps keyed by concept.
 * The constructor checks that every concept used by a category entry or a relation argument also
 * has a name entry. getConceptNamesAnyCase adds the surface text of each matching sentence mention
 * to the stored names.
 */
package edu.cmu.ml.rtw.users.jayantk.extract;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;

import edu.cmu.ml.rtw.users.jayantk.Mention;
import edu.cmu.ml.rtw.users.jayantk.Sentence;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public class GenlexExample extends WeakSupExample {
  private final List<String> concepts;
  private final Multimap<String, String> conceptNames;
  private final Multimap<String, String> conceptCategories;
  
  public GenlexExample(List<? extends Sentence> sentences, List<RelationInstance> relationInstances,
      Multimap<String, String> conceptNames, Multimap<String, String> conceptCategories) {
    super(sentences, relationInstances);
    // The concept list is the key set of the name map. A concept that has categories but no names
    // fails the check below.
    this.concepts = Lists.newArrayList(conceptNames.keySet());
    this.conceptNames = conceptNames;
    this.conceptCategories = conceptCategories;
    
    Preconditions.checkArgument(concepts.containsAll(conceptCategories.keySet()));
    for (RelationInstance instance : relationInstances) {
      Preconditions.checkArgument(concepts.containsAll(instance.getArguments()));
    }
  }
  
  public static GenlexExample parseFrom(String exampleString) {
    String[] parts = exampleString.split("#####");
    // String.split drops trailing empty pieces, so a line whose sentence section is empty
    // ("a#####b#####c#####") yields three parts and is rejected here.
    Preconditions.checkArgument(parts.length == 4);
    
    String[] relationInstanceStrings = parts[0].split("###");
    String[] conceptNameStrings = parts[1].split("###");
    String[] conceptCategoryStrings = parts[2].split("###");
    String[] sentenceStrings = parts[3].split("###");
    
    List<RelationInstance> relationInstances = Lists.newArrayList();
    for (String relationInstanceString : relationInstanceStrings) {
      // An empty relation section splits into a single blank item, which is skipped here, so the
      // example gets no relation instances.
      if (relationInstanceString.trim().length() > 0) {
        relationInstances.add(RelationInstance.parseFromString(relationInstanceString));
      }
    }

    Multimap<String, String> conceptNames = parseCsvArrayToMultimap(conceptNameStrings);
    Multimap<String, String> conceptCategories = parseCsvArrayToMultimap(conceptCategoryStrings);

    List<Sentence> sentences = Lists.newArrayList();
    for (String sentenceString : sentenceStrings) {
      // Each sentence must hold mentions and a parse separated by "@@@@@"; without that separator,
      // index 1 below throws.
      String[] sentenceParts = sentenceString.split("@@@@@");

      // Intern the dependency parse strings.
      String dependencyParse = sentenceParts[1].intern();

      String[] mentionParts = sentenceParts[0].split("@@@");
      List<Mention> mentions = Lists.newArrayList();
      for (int i = 0; i < mentionParts.length; i++) {
        mentions.add(Mention.parseString(mentionParts[i]));
      }
      sentences.add(new Sentence(dependencyParse, mentions));
    }
    
    return new GenlexExample(sentences, relationInstances, conceptNames,
        conceptCategories); 
  }

  public static SetMultimap<String, String> parseCsvArrayToMultimap(String[] csvParts) {
    SetMultimap<String, String> map = HashMultimap.create();
    // A blank section splits into one empty item; it returns an empty map rather than adding a
    // junk key.
    if (csvParts.length == 1 && csvParts[0].length() == 0) {
      return map;
    }
    for (int i = 0; i < csvParts.length; i++) {
      // Each item is "key,value1,value2,...". A key with no values adds nothing, and repeated
      // values collapse because the map is a set multimap.
      String[] parts = csvParts[i].split(",");
      String key = parts[0].intern();
      for (int j = 1; j < parts.length; j++) {
        map.put(key, parts[j].intern());
      }
    }

    return map;
  }
  
  /**
   * Writes each key with its values in the same comma form that parseCsvArrayToMultimap reads,
   * with the given delimiter between keys.
   */
  public static String multimapToCsvString(Multimap<String, String> map, String delimiter) {
    List<String> strings = Lists.newArrayList();
    for (String conceptName : map.keySet()) {
      strings.add(conceptName + "," + Joiner.on(",").join(map.get(conceptName)));
    }
    return Joiner.on(delimiter).join(strings);
  }

  @Override
  public List<String> getConcepts() {
    return concepts;
  }
  
  public Collection<String> getConceptNames(String concept) {
    return conceptNames.get(concept);
  }
  
  public Multimap<String, String> getConceptNameMap() {
    return conceptNames;
  }
  
  public Multimap<String, String> getConceptCategoryMap() {
    return conceptCategories;
  }
  
  public Collection<String> getConceptNamesAnyCase(String concept) {
    // Builds a new set on each call, so adding to it leaves the stored names unchanged.
    Set<String> names = Sets.newHashSet(conceptNames.get(concept));
    for (Sentence sentence : getSentences()) {
      for (Mention mention : sentence.getArguments()) {
        if (mention.getConcept().equals(concept)) {
          String[] mentionWords = sentence.getWordSpan(mention.getStart(), mention.getEnd());
          names.add(Joiner.on(" ").join(mentionWords).intern());
        }
      }
    }
    return names;
  }
  
  public Collection<String> getConceptCategories(String concept) {
    return conceptCategories.get(concept);
  }
}
