/*
 * Reads one sentence per line and keeps those with at least two arguments whose concepts are in
 * the KB. Sentences are grouped by the KB index list of those concepts. getExamples turns each
 * group into a training example: a SentenceSet paired with an AssertionSet that marks which
 * relation assertions the KB holds for those concepts. argFilters drops assertions whose relations
 * have an argument of a listed type name from both the positive and the negative side. The method
 * also prints per-relation counts of examples and sentences, and main prints sentence-count
 * statistics for a loaded file.
 */
package edu.cmu.ml.rtw.users.jayantk;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multiset;
import com.google.common.collect.Sets;
import com.google.common.collect.TreeMultiset;
import com.jayantkrish.jklol.evaluation.Example;
import com.jayantkrish.jklol.util.CountAccumulator;
import com.jayantkrish.jklol.util.MapUtils;

import edu.cmu.ml.rtw.time.utils.IoUtil;
import edu.cmu.ml.rtw.users.jayantk.kb.FastKb;
import edu.cmu.ml.rtw.users.jayantk.semparse.RelationType;
import edu.cmu.ml.rtw.users.jayantk.semparse.Type;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Training and test data for the relation extraction task. This dataset is
 * a set of sentences, where each sentence takes the form of a dependency
 * parse with two arguments, e.g.,
 * 
 * City=str:Hamburg City.nsubj<---be.pObj--->disciple City.dobj--->str:Clinton.dPrep---[introduce.aux
 * Visit.dPrep]--->City
 * 
 * Note that arguments may occur multiple times in the sentence.
 * 
 */
public class RelationExtractionData {

  /**
   * Supplies concept/index mapping, the relation schema and the true assertions for each argument
   * list.
   */
  private final FastKb kb;

  // Map of relation-arguments->sentences expressing that relation.
  private final Multimap<List<Integer>, Sentence> relationSentences;

  /**
   * Type names; any assertion whose relation has an argument of one of these types is left out of
   * every example.
   */
  private final Set<String> argFilters;

  private RelationExtractionData(FastKb kb,
      Multimap<List<Integer>, Sentence> relationSentences, Set<String> argFilters) {
    this.kb = kb;
    this.relationSentences = relationSentences;
    this.argFilters = argFilters;
  }

  /**
   * Negatives are every schema relation plus INCORRECT, minus the positives, then filtered. For
   * example, schema {r1, r2, r3} with r1 true gives positives [r1], negatives {r2, r3, INCORRECT}
   * and truth values [true, false, false, false]. The order of negatives follows HashSet
   * iteration.
   */
  public List<Example<SentenceSet, AssertionSet>> getExamples() {
    // Set of all assertions
    Set<Assertion> allAssertions = Sets.newHashSet();
    for (RelationType relation : kb.getSchema().getPredicates()) {
      allAssertions.add(Assertion.create(relation));
    }
    allAssertions.add(Assertion.INCORRECT);

    CountAccumulator<Assertion> relationTypeCounts = CountAccumulator.create();
    CountAccumulator<Assertion> relationSentenceCounts = CountAccumulator.create();

    List<Example<SentenceSet, AssertionSet>> examples = Lists.newArrayList();
    for (List<Integer> key : relationSentences.keySet()) {
      List<String> args = kb.mapIndexesToConcepts(key);
      List<Assertion> positiveAssertions = filterAssertions(
          kb.getRelationAssertions(args), argFilters);

      Set<Assertion> negativeAssertionSet = Sets.newHashSet(allAssertions);
      negativeAssertionSet.removeAll(positiveAssertions);

      List<Assertion> negativeAssertions = filterAssertions(negativeAssertionSet, argFilters);

      List<Assertion> assertions = Lists.newArrayList();
      assertions.addAll(positiveAssertions);
      assertions.addAll(negativeAssertions);
      // The truth values line up with the assertions list: the first positiveAssertions.size()
      // entries are true and the rest false.
      boolean[] assertionTruthValues = new boolean[positiveAssertions.size() + negativeAssertions.size()]; 
      Arrays.fill(assertionTruthValues, 0, positiveAssertions.size(), true);
      Arrays.fill(assertionTruthValues, positiveAssertions.size(), assertionTruthValues.length, false);
      
      // Filtering can remove every assertion; such argument lists produce no example.
      if (assertions.size() == 0) {
        continue;
      }
      
      List<Sentence> sentences = Lists.newArrayList(relationSentences.get(key));

      // Skip argument lists with more true relations than sentences.
      if (positiveAssertions.size() > sentences.size()) {
        continue;
      }

      // Only kept examples are counted: each positive assertion gains one example and as many
      // sentences as the group has.
      for (Assertion positiveAssertion : positiveAssertions) {
        relationTypeCounts.increment(positiveAssertion, 1.0);
        relationSentenceCounts.increment(positiveAssertion, sentences.size());
      }
      
      examples.add(Example.create(new SentenceSet(sentences, args, assertions),
          new AssertionSet(assertions, assertionTruthValues)));
    }
    
    // Prints "assertion,examples,sentences" rows in MapUtils.sortByValue order, then a TOTAL row
    // of both sums.
    Map<Assertion, Double> typeCountMap = MapUtils.sortByValue(relationTypeCounts.getCountMap());
    for (Map.Entry<Assertion, Double> entry : typeCountMap.entrySet()) {
      System.out.println(entry.getKey() + "," + entry.getValue()
          + "," + relationSentenceCounts.getCount(entry.getKey()));
    }
    System.out.println("TOTAL," + relationTypeCounts.getTotalCount() + "," + relationSentenceCounts.getTotalCount());
    return examples;
  }
  
  /**
   * Keeps the input order of assertions that pass the filter.
   */
  private List<Assertion> filterAssertions(Collection<Assertion> assertions,
      Set<String> forbiddenArguments) {
    List<Assertion> newAssertions = Lists.newArrayList();
    for (Assertion assertion : assertions) {
      boolean passesFilter = true;
      for (Type argumentType : assertion.getRelation().getArgumentTypes()) {
        if (forbiddenArguments.contains(argumentType.getName())) {
          passesFilter = false;
          break;
        }
      }

      if (passesFilter) {
        newAssertions.add(assertion);
      }
    }
    return newAssertions;
  }

  /**
   * Gets a histogram, where multiset.count(x) = the number of relation instances for which there are
   * x sentences.
   */
  public Multiset<Integer> getSentenceCountHistogram() {
    // A TreeMultiset keeps the sentence counts sorted, so groups of sizes 1, 1 and 3 print as two
    // 1s and one 3.
    Multiset<Integer> histogram = TreeMultiset.create();
    for (List<Integer> key : relationSentences.keySet()) {
      histogram.add(relationSentences.get(key).size());
    }
    return histogram;
  }

  public int size() {
    // Counts key/sentence pairs, so it is the total sentence count, while numRelations counts
    // distinct argument lists.
    return relationSentences.size();
  }

  public int numRelations() {
    return relationSentences.keySet().size();
  }

  public static RelationExtractionData loadFromDependencyParseFile(
      String filename, FastKb kb, Set<String> argFilters) {
    // A HashMultimap stores a given key/sentence pair only once.
    Multimap<List<Integer>, Sentence> relationSentences = HashMultimap.create();
    for (String line : IoUtil.LoadFile(filename)) {
      Sentence sentence = Sentence.parseFromString(line);
      // Lines that do not parse into a Sentence are skipped.
      if (sentence == null) {
        continue;
      }

      List<String> concepts = Lists.newArrayList();
      // Mentions whose concept is unknown to the KB are dropped; the others keep their order and
      // repeats, so a key may list more than two concepts.
      for (Mention mention : sentence.getArguments()) {
        if (!kb.hasConcept(mention.getConcept())) {
          continue;
        }

        concepts.add(mention.getConcept());
      }

      // Ignore sentences with fewer than two known arguments.
      if (concepts.size() < 2) {
        continue;
      }
      // Concepts are keyed by their index list, so sentences with the same known arguments in the
      // same order share one group.
      relationSentences.put(kb.mapConceptsToIndexes(concepts), sentence);
    }

    return new RelationExtractionData(kb, relationSentences, argFilters);
  }

  public static void main(String[] argv) {
    // Expects the sentence file, the ontology file and the KB file, in that order; otherwise it
    // prints usage and exits with status 0.
    if (argv.length != 3) {
      System.out.println("Usage: ./src/scripts/invoke.pl " + 
          "RelationExtractionData <sentence filename> <ontology filename> <kb filename>");
      System.exit(0);
    }

    FastKb kb = FastKb.fromFiles(argv[1], argv[2], false);
    // No argument filters are applied when computing the statistics.
    RelationExtractionData data = RelationExtractionData.loadFromDependencyParseFile(
        argv[0], kb, Collections.<String>emptySet());
    
    System.out.println("Sentence count histogram:");
    System.out.println(data.getSentenceCountHistogram());
    System.out.println("Total sentences: " + data.size());
    // Prints each argument list as concepts, followed by the number of sentences that mention it.
    for (List<Integer> key : data.relationSentences.keySet()) {
      System.out.println(kb.mapIndexesToConcepts(key) + " " + data.relationSentences.get(key).size());
    }
  }
}
