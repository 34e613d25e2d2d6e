/*
 * Converts GenlexExample lines into entity-linked weak-supervision examples printed to stdout.
 * main loads a FastKb and passes the data file to printReformattedExamples. For each sentence,
 * printReformattedExamples finds concept mentions in the dependency parse, optionally keeps only
 * those related in the KB to the sentence's argument concepts, adds the argument mentions
 * themselves, and builds an EntityLinkedSentence. getEntityLinkedSentence is public and is also
 * called by TagMentionsCcgbank; it derives names, categories, relation instances and per-mention
 * scores from the KB for whatever mention list it is given.
 */
package edu.cmu.ml.rtw.users.jayantk.scripts;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;
import com.jayantkrish.jklol.ccg.CcgSyntaxTree;

import edu.cmu.ml.rtw.users.jayantk.Assertion;
import edu.cmu.ml.rtw.users.jayantk.DependencyParseConceptFilter;
import edu.cmu.ml.rtw.users.jayantk.EntityLinkedSentence;
import edu.cmu.ml.rtw.users.jayantk.EntityLinkedWeakSupExample;
import edu.cmu.ml.rtw.users.jayantk.Mention;
import edu.cmu.ml.rtw.users.jayantk.Sentence;
import edu.cmu.ml.rtw.users.jayantk.extract.GenlexExample;
import edu.cmu.ml.rtw.users.jayantk.extract.RelationInstance;
import edu.cmu.ml.rtw.users.jayantk.kb.FastKb;
import edu.cmu.ml.rtw.users.jayantk.semparse.RelationType;
import edu.cmu.ml.rtw.util.FileLineIterable;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import joptsimple.OptionParser;
import joptsimple.OptionSet;
import joptsimple.OptionSpec;

public class TagMentions {
  
  public static void main(String[] args) {
    OptionParser parser = new OptionParser();
    
    // Standard options
    // Inputs
    OptionSpec<String> ontologyFilename = parser.accepts("ontology").withRequiredArg().ofType(String.class).required();
    OptionSpec<String> kbFilename = parser.accepts("kb").withRequiredArg().ofType(String.class).required();
    OptionSpec<String> dataFilename = parser.accepts("data").withRequiredArg().ofType(String.class).required();
    OptionSpec<Void> filterMentions = parser.accepts("filterMentions");
    OptionSpec<Void> useFreebaseFormat = parser.accepts("useFreebaseFormat");

    OptionSet options = parser.parse(args);

    System.err.println("Loading KB...");
    FastKb kb = FastKb.fromFiles(options.valueOf(ontologyFilename), options.valueOf(kbFilename), options.has(useFreebaseFormat));

    Iterable<String> exampleFile = FileLineIterable.fromFilename(options.valueOf(dataFilename));
    printReformattedExamples(exampleFile, kb, options.has(filterMentions));
  }

  /**
   * Reads a file of GenlexExamples and outputs the corresponding
   * weakly-supervised training examples.
   */
  private static void printReformattedExamples(Iterable<String> lines, FastKb kb,
      boolean filterMentions) {
    // Built once and reused for every sentence of every line.
    DependencyParseConceptFilter filter = new DependencyParseConceptFilter(kb, 0, 0, 0, 0.0, "\\s+", "/");
    for (String line : lines) {
      GenlexExample example = GenlexExample.parseFrom(line);

      List<EntityLinkedSentence> elSentences = Lists.newArrayList();
      for (Sentence sentence : example.getSentences()) {
        List<Mention> mentions = Lists.newArrayList(filter.findConcepts(sentence.getDependencyParseString(), false));
        // Copying into a set collapses duplicate mentions according to Mention's equals and
        // hashCode. When filtering is off, every found mention is kept.
        Set<Mention> filteredMentions = Sets.newHashSet(mentions);
        if (filterMentions) {
          filteredMentions = filterMentions(mentions, sentence.getArgumentConcepts(), kb);
        }
        // Argument mentions are added after filtering, so they are present even when the filter
        // dropped them or never found them.
        for (Mention sentenceMention : sentence.getArguments()) {
          filteredMentions.add(sentenceMention);
        }

        // Converting the set back to a list gives mentions in HashSet iteration order, not
        // sentence order.
        elSentences.add(getEntityLinkedSentence(sentence.getDependencyParseString(), sentence.getArguments(),
            Lists.newArrayList(filteredMentions), kb));
      }
      // One null tree per sentence keeps the tree list the same length as the sentence list.
      List<CcgSyntaxTree> syntaxTrees = Collections.nCopies(elSentences.size(), (CcgSyntaxTree) null);

      EntityLinkedWeakSupExample reformattedExample = new EntityLinkedWeakSupExample(elSentences, syntaxTrees,
          true, false, example.getRelationInstances(), example.getConceptNameMap(), example.getConceptCategoryMap());

      System.out.println(reformattedExample.toReadableString());
    }
  }

  /**
   * Keeps a mention if the KB relates its concept to any argument concept in either direction,
   * checking each mention only until the first match. An empty concepts list yields an empty set.
   */
  private static Set<Mention> filterMentions(List<Mention> mentions, List<String> concepts, FastKb kb) {
    Set<Mention> filteredMentions = Sets.newHashSet();
    for (Mention mention : mentions) {
      // Keep mentions whose concept is related, in either direction, to an argument concept.
      String mentionConcept = mention.getConcept();
      for (String concept : concepts) {
        if (kb.isRelation(mentionConcept, concept) || kb.isRelation(concept, mentionConcept)) {
          filteredMentions.add(mention);
          break;
        }
      }
    }
    return filteredMentions;
  }
  
  /**
   * Builds the KB context for a mention list: the distinct concepts, their literal names and
   * generalizations, relation instances for every ordered pair of concepts, and one score per
   * mention.
   */
  public static EntityLinkedSentence getEntityLinkedSentence(String sentenceDependencyParseString,
      List<Mention> sentenceArguments, List<Mention> mentions, FastKb kb) {
    Set<String> concepts = Sets.newHashSet();
    for (Mention mention : mentions) {
      concepts.add(mention.getConcept());
    }

    SetMultimap<String, String> conceptNames = HashMultimap.create();
    for (String concept : concepts) {
      conceptNames.putAll(concept, kb.getLiteralStringsForConcept(concept));
    }

    SetMultimap<String, String> conceptCategories = HashMultimap.create();
    for (String concept : concepts) {
      for (RelationType category : kb.getConceptGeneralizations(concept)) {
        conceptCategories.put(concept, category.getName());
      }
    }

    List<RelationInstance> instances = Lists.newArrayList();
    // The same two-element list is overwritten for every pair. Each RelationInstance therefore
    // gets its own copy; storing args directly would leave every instance holding the last pair.
    List<String> args = Lists.newArrayList(Collections.nCopies(2, (String) null));
    for (String arg1 : concepts) {
      args.set(0, arg1);
      // Pairs include each concept with itself and both orders, so n distinct concepts cost n*n KB
      // queries (for example, 3 concepts give 9).
      for (String arg2 : concepts) {
        args.set(1, arg2);
        if (kb.isRelation(args)) {
          for (Assertion assertion : kb.getRelationAssertions(args)) {
            instances.add(new RelationInstance(assertion.getRelation().getName(), Lists.newArrayList(args)));
          }
        }
      }
    }

    // Scores line up by index with mentions, one per mention even when several mentions share a
    // concept.
    double[] mentionScores = new double[mentions.size()];
    for (int i = 0; i < mentions.size(); i++) {
      mentionScores[i] = kb.getConceptRelationCount(mentions.get(i).getConcept());
    }

    return new EntityLinkedSentence(sentenceDependencyParseString, null, null, sentenceArguments,
        mentions, mentionScores, conceptNames, conceptCategories, instances);
  }
}
