package edu.cmu.ml.rtw.users.jayantk.cobot;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import edu.cmu.ml.rtw.time.utils.IoUtil;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Datatype for storing a collection of sentences which are labeled with 
 * groundings.
 * 
 */
public class GroundingData implements Iterable<GroundingExample> {
  
  private final ImmutableList<GroundingExample> examples;

  public GroundingData(List<GroundingExample> examples) {
    // The copy is a snapshot, so later changes to the caller's list are not seen. Guava's copyOf
    // rejects null elements with a NullPointerException.
    this.examples = ImmutableList.copyOf(examples);
  }
  
  /**
   * Gets a set containing all possible groundings
   * which occur in this collection of labeled text
   */
  public Set<Grounding> getPossibleGroundings() {
    // Examples with equal groundings collapse into one entry, so the result can be smaller than
    // size().
    Set<Grounding> groundings = Sets.newHashSet();
    for (GroundingExample example: examples) {
      groundings.add(example.getOutput());
    }
    return groundings;
  };
  
  /**
   * Get a set containing all of the possible features that exist
   * in this collection of labeled text
   */
  public Set<Feature> getPossibleFeatures() {
    Set<Grounding> groundings = this.getPossibleGroundings();
    Set<Feature> features = Sets.newHashSet();
    for (Grounding grounding: groundings) {
      // Features are gathered from the distinct groundings only, so a duplicated grounding is read
      // once.
      for (Feature feature: grounding.features) {
        features.add(feature);
      }
    }
    return features;
  }
  
  public Set<String> getPossibleFeatureNames() {
    Set<Feature> features = this.getPossibleFeatures();
    Set<String> featureNames = Sets.newHashSet();
    for(Feature feature: features) {
      featureNames.add(feature.name());
    }
    return featureNames;
  }
 
  public Set<String> getPossibleGroundingNames() {
    Set<Grounding> groundings = this.getPossibleGroundings();
    Set<String> groundingNames = Sets.newHashSet();
    for(Grounding grounding: groundings) {
      groundingNames.add(grounding.name());
    }
    return groundingNames;
  }
     
    
  /**
   * Gets a set containing all nouns which occur
   * in this collection of labeled text
   */
  public Set<String> getNouns() {
    //TODO: stop hardcoding "nn"???
    
    Set<String> nouns = Sets.newHashSet();
    for (GroundingExample example: examples) {
      List<String> words = example.getInput().getTokens();
      // The tag is matched exactly as "nn". fromTextFileSLU lowercases whole lines, so tags
      // written as "NN" in the file still match.
      List<Integer> nounIndexes = example.getInput().getIndexesWithPos("nn");
      for (Integer nounIndex: nounIndexes) {
        nouns.add(words.get(nounIndex));    
      }
    }  
    return nouns;
  }
  
  /**
   * Gets a set containing all prepositions which occur
   * in this collection of labeled text
   */
  public Set<String> getPrepositions() {
    // TODO: implement this once you can detect prepositions
    throw new UnsupportedOperationException("Not yet implemented");
  }
  
  /**
   * Gets a set containing all adjectives which occur
   * in this collection of labeled text
   */
  public Set<String> getAdjectives() {
    // TODO: implement this once you can detect adjectives
    throw new UnsupportedOperationException("Not yet implemented");
  }
  
  /**
   * gets the number of labeled examples in the collection
   */
  public int size() {
    return examples.size();
  }
  
  public Iterator<GroundingExample> iterator() {
    return examples.iterator();
  }
  
  /**
   * Construct a GroundingData instance from an input
   * file in the portable format for specifying a collection of
   * labeled text. Each line holds space-separated word/pos tokens,
   * followed by "+"-separated name:value features.
   */
  public static GroundingData fromTextFileSLU(String filename) {
    // String.split takes a regex, and "+" must be escaped to mean a literal plus sign.
    String token_delim = "\\+";
    String word_delim = " ";
    String feature_delim = ":";
    String pos_delim = "/";
    
    Collection<String> lines = IoUtil.LoadFile(filename);
    List<GroundingExample> examples = Lists.newArrayList();
    Integer j = 0;
    for (String line: lines) {
      // The first chunk holds the tagged words and every later chunk holds one feature.
      String[] chunks = line.split(token_delim);
      List<Feature> features = Lists.newArrayList();
      List<String> words = null;
      List<String> posTags = null;
      Integer i = 0;
      for (String chunk: chunks) {
        if (i == 0) {
          // Splitting on a single space means two spaces in a row give an empty token, and that
          // token fails the check below. A blank line fails the same way.
          String[] taggedWords = chunk.toLowerCase().split(word_delim);
          words = Lists.newArrayList();
          posTags = Lists.newArrayList();

          for (int k = 0; k < taggedWords.length; k++) {
            String[] wordChunks = taggedWords[k].split(pos_delim);
            // Each token must be exactly word/pos. A word that itself contains "/" throws
            // IllegalStateException.
            Preconditions.checkState(wordChunks.length==2);
            words.add(wordChunks[0]);
            posTags.add(wordChunks[1]);
          }
        }
        else {
          String[] feature = chunk.toLowerCase().split(feature_delim);
          Preconditions.checkState(feature.length==2);
          // Features with value "nan" are dropped. Skipping the i++ is harmless because i is only
          // compared with 0.
          if (feature[1].equals("nan")) {
            continue;
          }
          // A value that is not numeric throws NumberFormatException.
          features.add(new Feature(feature[0], Double.valueOf(Double.valueOf(feature[1]))));
        }
        i++;
        
      }
      // Each grounding is named after its line position, padded to three digits, e.g. j=7 gives
      // "gnd-007". From j=1000 the name widens to four digits.
      examples.add(new GroundingExample(new PosTaggedString(words, posTags), new Grounding("gnd-" + String.format("%03d", j), features)));
      j++;
    }
    return new GroundingData(examples);    
  }
}
