/*
 * Writes a feature table to standard output as quoted comma-separated rows of relation, argument
 * number (1 or 2), item, feature and the value 1. It collects relation names, concepts and their
 * categories from the data file. It checks each relation argument's ontology type to emit either
 * violates_constraints rows or type features per concept and category, adds type features for
 * special:equals, and then marks every lexicon word predicate as violating every relation
 * argument.
 */
package edu.cmu.ml.rtw.users.jayantk.extract;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multiset;
import com.google.common.collect.Sets;
import com.jayantkrish.jklol.ccg.LexiconEntry;

import edu.cmu.ml.rtw.users.jayantk.kb.KbSchema;
import edu.cmu.ml.rtw.users.jayantk.semparse.RelationType;
import edu.cmu.ml.rtw.util.FileLineIterable;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import joptsimple.OptionParser;
import joptsimple.OptionSet;
import joptsimple.OptionSpec;

/**
 * Program for creating a dependency feature file.
 *
 */
public class GenerateDependencyFeatures {

  /**
   * Feature name for rows that mark an item as an unacceptable argument for a relation argument
   * slot.
   */
  public static final String VIOLATES_CONSTRAINTS = "violates_constraints";

  public static void main(String[] args) throws IOException {
    OptionParser parser = new OptionParser();
    OptionSpec<String> dataFilename = parser.accepts("data").withRequiredArg().ofType(String.class).required();
    OptionSpec<String> lexiconFilename = parser.accepts("lexicon").withRequiredArg().ofType(String.class).required();
    OptionSpec<String> ontologyFilename = parser.accepts("ontology").withRequiredArg().ofType(String.class).required();
    OptionSet options = parser.parse(args);

    // Every relation, category and argument type looked up later is resolved by name through this
    // schema.
    KbSchema schema = KbSchema.fromKbDump(FileLineIterable.fromFilename(options.valueOf(ontologyFilename)));

    FileLineIterable iterable = FileLineIterable.fromFilename(options.valueOf(dataFilename));
    Set<String> relationNames = Sets.newHashSet();
    Set<String> categoryNames = Sets.newHashSet();
    // Argument numbers are one-based in the output; the argument type lookup below subtracts one.
    List<Integer> argNums = Lists.newArrayList(1, 2);
    // Maps each concept to its categories, with duplicates collapsed. categoryNames holds the
    // union of categories over all concepts.
    Multimap<String, String> concepts = HashMultimap.create();
    for (String line : iterable) {
      GenlexExample example = GenlexExample.parseFrom(line);
      for (RelationInstance instance : example.getRelationInstances()) {
        relationNames.add(instance.getRelationName().intern());
      }
      for (String concept : example.getConcepts()) {
        for (String conceptCategory : example.getConceptCategories(concept)) {
          concepts.put(concept.intern(), conceptCategory.intern());
        }
        categoryNames.addAll(example.getConceptCategories(concept));
      }
    }

    // Generate mutual exclusion features for each relation:
    for (String relationName : relationNames) {
      RelationType relationType = schema.getPredicateByName(relationName);
      for (int argNum : argNums) {
        // Ontology type the relation expects in this slot; for example, argNum 2 reads argument
        // type index 1.
        RelationType curArgType = schema.mapTypeToRelationType(relationType.getArgumentTypes().get(argNum - 1));

        // Generate a feature for each concept category that
        // encodes whether "concept" is an acceptable argument for "relation:argNum".
        for (String concept : concepts.keySet()) {
          // A concept passes only if one of its categories names exactly this argument type. A
          // category that merely descends from that type does not count here.
          if (!isNotMutex(concepts.get(concept), curArgType, schema)) {
            System.out.println("\"" + relationName + "\",\"" + argNum + "\",\""
                + concept + "\",\"" + VIOLATES_CONSTRAINTS + "\",\"1\"");
          } else {
            // We only need to consider one feature for each possible leaf
            // category of a concept (as this specifies all the ancestors as well).
            // To see why this is true, consider the following:
            // The feature argument+ontologyType exactly determines the values of
            // the mutex features (for various types) associated with argument+concept.
            // That is, argument+ontologyType only fires for mutex features
            // where ontologyType is an ancestor of concept.
            for (String conceptGen : getLeafCategories(concepts.get(concept), schema)) {
               // Feature name example: relation r, argument 1 and leaf category c give r_arg1=c.
               String ontologyType = relationName + "_arg" + argNum + "=" + conceptGen;
               System.out.println("\"" + relationName + "\",\"" + argNum + "\",\""
                   + concept + "\",\"" + ontologyType + "\",\"1\"");
            }
          }
        }

        // Generate a mutual exclusion feature for each possible ontologyType that
        // encodes whether "ontologyType" is an acceptable argument for "relation:argNum".
        for (String categoryName : categoryNames) {
          RelationType categoryType = schema.getPredicateByName(categoryName);
          Set<RelationType> ancestors = schema.getAncestors(categoryType);
          // Categories are judged by ancestry: one is acceptable when the argument type is among
          // its ancestors, so subtypes pass here, unlike in the concept check.
          if (!ancestors.contains(curArgType)) {
            System.out.println("\"" + relationName + "\",\"" + argNum + "\",\""
                + categoryName + "\",\"" + VIOLATES_CONSTRAINTS + "\",\"1\"");
          }
        }
      }
    }
    
    // For the equality relation, each concept gets one feature per category for both arguments.
    // There is no type check, no leaf reduction and no violates_constraints row.
    String curRelationName = "special:equals";
    for (int argNum : argNums) {
      for (String concept : concepts.keySet()) {
        for (String conceptGen : concepts.get(concept)) {
           String ontologyType = curRelationName + "_arg" + argNum + "=" + conceptGen;
           System.out.println("\"" + curRelationName + "\",\"" + argNum + "\",\""
               + concept + "\",\"" + ontologyType + "\",\"1\"");
        }
      }
    }
    // Added only after the loops above, so the equality relation gets just the word predicate rows
    // below.
    relationNames.add("special:equals");
    
    // Generate features for each word globally.
    Set<String> wordPredicates = readWordPredicates(options.valueOf(lexiconFilename));
    for (String relationName : relationNames) {
      for (int argNum : argNums) {
        for (String wordPredicate : wordPredicates) {
          System.out.println("\"" + relationName + "\",\"" + argNum + "\",\""
              + wordPredicate + "\",\"" + VIOLATES_CONSTRAINTS + "\",\"1\"");
        }
      }
    }    
  }

  /**
   * Returns true as soon as any generalization's schema predicate equals argType; an empty
   * iterable gives false.
   */
  public static boolean isNotMutex(Iterable<String> generalizations, RelationType argType, KbSchema schema) {
    for (String gen : generalizations) {
      RelationType genType = schema.getPredicateByName(gen);
      if (genType.equals(argType)) {
        return true;
      }
    }
    return false;
  }

  private static Set<String> readWordPredicates(String lexiconFilename) {
    Set<String> predicates = Sets.newHashSet();
    for (String line : FileLineIterable.fromFilename(lexiconFilename)) {
      // Lines starting with # are skipped before parsing.
      if (line.startsWith("#")) {
        continue;
      }

      LexiconEntry entry = LexiconEntry.parseLexiconEntry(line);
      for (Set<String> args : entry.getCategory().getAssignment()) {
        for (String predicate: args) {
          // Keeps predicates without the concept: or special: prefix and not starting with a
          // slash, each stored once in the set.
          if (!predicate.startsWith("concept:") && 
              !predicate.startsWith("special:") &&
              !predicate.startsWith("/")) {
            predicates.add(predicate.intern());
          }
        }
      }
    }

    return predicates;
  }
  
  /**
   * Counts how many of the given categories list each ancestor name and keeps the names counted
   * exactly once. If ancestors(x) returns {x, y} and ancestors(y) returns {y}, the counts are x:1
   * and y:2, so only x is kept.
   */
  private static Set<String> getLeafCategories(Iterable<String> categories, KbSchema schema) {
    Multiset<String> counts = HashMultiset.create();
    for (String category : categories) {
      RelationType categoryType = schema.getPredicateByName(category);
      for (RelationType genType : schema.getAncestors(categoryType)) {
        counts.add(genType.getName());
      }
    }
    
    Set<String> retVals = Sets.newHashSet();
    for (String category : counts.elementSet()) {
      if (counts.count(category) == 1) {
        retVals.add(category);
      }
    }
    return retVals;
  }
}
