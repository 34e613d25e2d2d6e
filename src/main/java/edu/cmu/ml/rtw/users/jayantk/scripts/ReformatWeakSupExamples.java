/*
 * Turns tab-separated weak-supervision lines into one human-readable record per run of consecutive
 * lines that share the same concept pair, annotated from a FastKb. main loads the KB from the
 * ontology and kb files and streams the data file into printReformattedData. printReformattedData
 * takes each line's middle field as two '#'-separated mentions, where the second comma-separated
 * field of each mention is its concept. Groups are only detected across adjacent lines, so a pair
 * that reappears after a different pair produces a separate record. printSentences formats each
 * group, writing diagnostics to stderr and records to stdout.
 */
package edu.cmu.ml.rtw.users.jayantk.scripts;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import edu.cmu.ml.rtw.users.jayantk.Assertion;
import edu.cmu.ml.rtw.users.jayantk.kb.FastKb;
import edu.cmu.ml.rtw.users.jayantk.semparse.RelationType;
import edu.cmu.ml.rtw.util.FileLineIterable;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import joptsimple.OptionParser;
import joptsimple.OptionSet;
import joptsimple.OptionSpec;

/**
 * Converts a file of weakly-supervised data to a format which can easily be
 * examined by humans.
 */
public class ReformatWeakSupExamples {
  public static void main(String[] args) {
    OptionParser parser = new OptionParser();
    
    // Standard options
    // Inputs
    OptionSpec<String> ontologyFilename = parser.accepts("ontology").withRequiredArg().ofType(String.class).required();
    OptionSpec<String> kbFilename = parser.accepts("kb").withRequiredArg().ofType(String.class).required();
    OptionSpec<String> dataFilename = parser.accepts("data").withRequiredArg().ofType(String.class).required();
    OptionSpec<Void> useFreebaseFormat = parser.accepts("useFreebaseFormat");

    OptionSet options = parser.parse(args);

    System.err.println("Loading KB...");
    FastKb kb = FastKb.fromFiles(options.valueOf(ontologyFilename), options.valueOf(kbFilename), options.has(useFreebaseFormat));

    System.err.println("Converting data...");
    Iterable<String> data = FileLineIterable.fromFilename(options.valueOf(dataFilename));
    printReformattedData(kb, data);
  }

  public static void printReformattedData(FastKb kb, Iterable<String> originalData) {
    String prevConcept1 = null;
    String prevConcept2 = null;
    List<String> sentences = Lists.newArrayList();

    for (String line : originalData) {
      String[] parts = line.split("\t");
      // A line without exactly three tab-separated fields throws and stops the whole run, whereas
      // a badly formed mention field only skips the line.
      Preconditions.checkState(parts.length == 3);
      boolean fail = false;

      // For example, a middle field "m1,a#m2,b" yields mentions "m1,a" and "m1,b"-style pairs with
      // concepts a and b.
      String[] mentions = parts[1].split("#");
      String[] concepts = new String[mentions.length];
      for (int i = 0; i < mentions.length; i++) {
        String[] chunks = mentions[i].split(",");
        if (chunks.length < 2) {
          fail = true;
          break;
        }
        
        concepts[i] = chunks[1];
      }

      // Checked after the loop so that a line with one, three or more mentions is rejected even
      // when every mention had a concept.
      if (mentions.length != 2 || fail) {
        System.err.println("Illegally formatted line: " + line);
        continue;
      }

      String concept1 = concepts[0];
      String concept2 = concepts[1];
      String mention1 = mentions[0];
      String mention2 = mentions[1];
      // Keeps both full mention strings together with the sentence text. The entries of one group
      // are later joined with '###'.
      String sentence = mention1 + "@@@" + mention2 + "@@@@@" + parts[2];

      // On the first valid line prevConcept1 is null, so equals is false and the else branch calls
      // printSentences with an empty list, which returns at once.
      if (concept1.equals(prevConcept1) && concept2.equals(prevConcept2)) {
        // Same pair of concepts as the previous line.
        sentences.add(sentence);
      } else {
        // Print sentences for the previous pair of concepts,
        // then advance to a new pair of concepts.
        printSentences(prevConcept1, prevConcept2, sentences, kb);
        // The list is reused across groups. printSentences has already joined its contents into a
        // string, so clearing it here loses nothing.
        sentences.clear();
        prevConcept1 = concept1;
        prevConcept2 = concept2;
        sentences.add(sentence);
      }
    }

    // print sentences for the last pair of concepts.
    printSentences(prevConcept1, prevConcept2, sentences, kb);
  }

  /**
   * Prints one line with four '#####'-separated sections, in order: assertions, literal names,
   * argument types and sentences, with items inside each section joined by '###'. A group that is
   * empty, or whose concepts are missing from the KB, prints nothing.
   */
  public static void printSentences(String arg1, String arg2, List<String> sentences, FastKb kb) {
    if (sentences.size() == 0) {
      return;
    }

    String sentenceString = Joiner.on("###").join(sentences);

    if (!kb.hasConcept(arg1) || !kb.hasConcept(arg2)) {
      return;
    }

    // Assertions.
    Set<Assertion> assertions = kb.getRelationAssertions(Arrays.asList(arg1, arg2));
    List<String> assertionStrings = Lists.newArrayList();
    for (Assertion assertion : assertions) {
      // Each entry lists the relation name, then arg1 and arg2 in the same order used for the
      // getRelationAssertions query.
      assertionStrings.add(assertion.getRelation().getName() + "," + arg1 + "," + arg2);
    }
    String assertionString = Joiner.on("###").join(assertionStrings);

    // argument types
    List<String> typeStrings = Lists.newArrayList();
    for (String concept : Arrays.asList(arg1, arg2)) {
      Set<RelationType> gens = kb.getAllConceptGeneralizations(concept);
      List<String> genNames = Lists.newArrayList();
      for (RelationType gen : gens) {
        genNames.add(gen.getName());
      }
      // The concept comes first, followed by every generalization name. A concept with no
      // generalizations gives "concept," with a trailing comma.
      typeStrings.add(concept + "," + Joiner.on(",").join(genNames));
    }
    String argTypeString = Joiner.on("###").join(typeStrings);

    // literal names
    List<String> mentionStrings = Lists.newArrayList();
    for (String concept : Arrays.asList(arg1, arg2)) {
      mentionStrings.add(concept + "," + Joiner.on(",").join(kb.getLiteralStringsForConcept(concept)));
    }
    String mentionString = Joiner.on("###").join(mentionStrings);

    System.out.println(assertionString + "#####" + mentionString +
        "#####" + argTypeString + "#####" + sentenceString);
  }
}
