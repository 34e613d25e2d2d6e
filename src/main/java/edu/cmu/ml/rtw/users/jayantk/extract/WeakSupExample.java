package edu.cmu.ml.rtw.users.jayantk.extract;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import edu.cmu.ml.rtw.users.jayantk.Sentence;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Instance of a weakly supervised parsing example.
 * 
 * <p> Consists of a list of sentences together with 
 * the relation instances that these sentences are 
 * about.
 *
 */
public class WeakSupExample {

  private final List<Sentence> sentences;
  private final List<RelationInstance> relationInstances;
  
  public WeakSupExample(List<? extends Sentence> sentences,
      List<RelationInstance> relationInstances) {
    // Sentences are copied into an immutable list, which rejects null elements. Relation instances
    // are kept as the caller's list.
    this.sentences = ImmutableList.copyOf(sentences);
    this.relationInstances = Preconditions.checkNotNull(relationInstances);
  }
  
  public static WeakSupExample parseFromString(String line) {    
    // Line format is "instances#####sentences", with "###" between items in each half. Trailing
    // empty parts are dropped by split, so an empty sentence half fails the check.
    String[] parts = line.split("#####");
    Preconditions.checkState(parts.length == 2);
    
    String[] instanceStrings = parts[0].split("###");
    List<RelationInstance> instances = Lists.newArrayList();
    for (int i = 0; i < instanceStrings.length; i++) {
      instances.add(RelationInstance.parseFromString(instanceStrings[i]));
    }
    
    String[] sentenceStrings = parts[1].split("###");
    List<Sentence> sentences = Lists.newArrayList();
    for (int i = 0; i < sentenceStrings.length; i++) {
    	// TODO: dependency parse this. Also, separate out the
    	// entity linking for the sentence.
      sentences.add(new Sentence(sentenceStrings[i].split(" "), null, null, null,
          Collections.emptyList()));
    }
    return new WeakSupExample(sentences, instances);
  }
  
  public List<? extends Sentence> getSentences() {
    return sentences;
  }
  
  public List<RelationInstance> getRelationInstances() {
    return relationInstances;
  }
  
  /**
   * Gets a list of all of the distinct concepts appearing as
   * arguments of the relations contained in this example.  
   */
  public List<String> getConcepts() {
    // The set removes arguments shared between instances. The returned order follows the hash set,
    // not argument order.
    Set<String> concepts = Sets.newHashSet();
    for (RelationInstance instance : relationInstances) {
      concepts.addAll(instance.getArguments());
    }
    return Lists.newArrayList(concepts);
  }
}
