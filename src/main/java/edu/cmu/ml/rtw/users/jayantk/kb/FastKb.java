package edu.cmu.ml.rtw.users.jayantk.kb;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.primitives.Ints;
import com.jayantkrish.jklol.util.IndexedList;
import com.jayantkrish.jklol.util.IntMultimap;
import com.jayantkrish.jklol.util.PermutationIterator;

import edu.cmu.ml.rtw.users.jayantk.Assertion;
import edu.cmu.ml.rtw.users.jayantk.extract.RelationInstance;
import edu.cmu.ml.rtw.users.jayantk.semparse.RelationType;
import edu.cmu.ml.rtw.util.FileLineIterable;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

/**
 * A knowledge representation that supports fast lookup of concepts and
 * predicate instances.
 *
 */
public class FastKb {

  // Data structures storing indexes for all of the concepts and literal
  // strings in the KB.  Concepts can also be considered to be individual entities.
  private final KbSchema schema;
  /**
   * All builders store concepts here, and the Freebase and KBP builders also store relation names.
   * Values in relationInstances are indexes into this list.
   */
  private final IndexedList<String> concepts;
  private final IndexedList<String> literals;  // strings that are used to
  // refer to concepts.

  // This multimap from literals to concepts gives every way of referring
  // to a particular concept.
  private final Multimap<Integer, Integer> literalConceptMap;
  /**
   * Built once in the constructor as the inverse of literalConceptMap.
   */
  private final Multimap<Integer, Integer> conceptLiteralMap;

  // concept -> #occurrences in relation
  // entity -> #occurrences in relation
  // value=0 or more.
  private final int[] conceptRelationCounts;

  // Multimap from concepts to the list of predicates that the concept matches.
  private final Multimap<Integer, Integer> conceptGeneralizations;

  // Lists of integers which index into concepts.  Mapping these
  // to strings and querying against them gives the facts in the KB.
  // key=list of concept ids in this fact.
  // value=relation id.
  private final Map<List<Integer>, Integer> relationInstances;

  private static final String GENERALIZATIONS = "generalizations";
  private static final String NAME = "name";
  private static final String RELATION_INSTANCE = "relationInstance";

  private static final String TYPE = "/type/";
  private static final String TYPE_OBJECT_TYPE = "/type/object/type";
  private static final String TYPE_OBJECT_NAME = "/type/object/name";

  public FastKb(KbSchema schema, IndexedList<String> concepts,
      IndexedList<String> literals, Multimap<Integer, Integer> literalConceptMap,
      Multimap<Integer, Integer> conceptGeneralizations,
      Map<List<Integer>, Integer> relationInstances,
      int[] conceptRelationCounts) {
    this.schema = schema;
    this.concepts = concepts;
    this.literals = literals;
    this.literalConceptMap = literalConceptMap;
    this.conceptLiteralMap = IntMultimap.invertFrom(literalConceptMap);

    // The counts are indexed by concept index, so there must be exactly one entry per concept.
    this.conceptRelationCounts = Preconditions.checkNotNull(conceptRelationCounts);
    Preconditions.checkArgument(conceptRelationCounts.length == concepts.size());
    this.conceptGeneralizations = conceptGeneralizations;
    this.relationInstances = relationInstances;
  }

  public KbSchema getSchema() {
    return schema;
  }

  public boolean hasConcept(String concept) {
    return concepts.contains(concept);
  }

  public List<String> getConcepts() {
    return concepts.items();
  }

  public boolean hasLiteral(String literal) {
    return literals.contains(literal);
  }

  public List<String> getLiterals() {
    return literals.items();
  }

  /**
   * Gets all concepts that might have the same literals as {@code concept}.
   *
   * @param concept
   * @return
   */
  public Set<String> getConceptsSharingLiteral(String concept) {
    // The result always contains concept itself, even when concept is not in the KB.
    Set<String> possibleConcepts = Sets.newHashSet();
    for (String literalString : getLiteralStringsForConcept(concept)) {
      possibleConcepts.addAll(refersToConcepts(literalString));
    }
    // refersToConcepts ignores case so make sure we add this in
    possibleConcepts.add(concept);
    return possibleConcepts;
  }

  public String getMostLikelyConcept(String literalAnyCase) {
    // A TreeSet iterates indexes in ascending order. Only a strictly greater count replaces the
    // current choice, so ties go to the lowest index. Example: indexes {3, 7} with counts 5 and 5
    // choose 3.
    SortedSet<Integer> possibleConcepts = Sets.newTreeSet(refersToConceptIndexes(literalAnyCase));
    if (possibleConcepts.size() == 0) {
      return null;
    }
    // could be entity or concept
    int maxCount = -1;
    int chosenConceptIndex = -1;
    for (Integer conceptIndex : possibleConcepts) {
      int count = conceptRelationCounts[conceptIndex];
      if (count > maxCount) {
        maxCount = count;
        chosenConceptIndex = conceptIndex;
      }
    }
    return concepts.get(chosenConceptIndex);
  }

  /**
   * Returns the number of relations in the KB in which {@code concept} participates.
   * @param concept
   * @return
   */
  public int getConceptRelationCount(String concept) {
    // An unknown concept returns 0, the same as a known concept that appears in no relation.
    if (concepts.contains(concept)) {
      return conceptRelationCounts[concepts.getIndex(concept)];
    }
    return 0;
  }

  public Set<RelationType> getConceptGeneralizations(String concept) {
    if (concepts.contains(concept)) {
      Collection<Integer> predicateIndexes = conceptGeneralizations.get(concepts.getIndex(concept));
      Set<RelationType> predicates = Sets.newHashSet();
      for (Integer predicateIndex : predicateIndexes) {
        predicates.add(schema.getPredicateByIndex(predicateIndex));
      }

      // Remove any generalizations which are ancestors of other predicates
      // in this set, so that this list is "minimal" and only keeps the
      // most specific types in the set of the entity's generalizations.
      Set<RelationType> toRemove = Sets.newHashSet();
      // When predicate1's type has predicate2's type as an ancestor, the more general predicate2
      // is dropped. Example: {person, athlete} becomes {athlete}. Removals are collected first
      // because the set cannot be modified while it is being iterated.
      for (RelationType predicate1 : predicates) {
        for (RelationType predicate2 : predicates) {
          if (predicate1 != predicate2 && predicate1.getType().hasAncestor(predicate2.getType())) {
            toRemove.add(predicate2);
          }
        }
      }
      predicates.removeAll(toRemove);
      return predicates;
    }
    return Collections.emptySet();
  }

  /**
   * This is the minimal set from getConceptGeneralizations plus every ancestor of each member.
   */
  public Set<RelationType> getAllConceptGeneralizations(String concept) {
    Set<RelationType> predicates = Sets.newHashSet();
    for (RelationType predicate : getConceptGeneralizations(concept)) {
      predicates.add(predicate);
      predicates.addAll(schema.getAncestors(predicate));
    }
    return predicates;
  }

  private Set<Integer> refersToConceptIndexes(String literalAnyCase) {
    // Every builder stores literals in lowercase, so the lookup is lowercased to match.
    String literal = literalAnyCase.toLowerCase();
    if (!literals.contains(literal)) {
      return Collections.emptySet();
    }
    Set<Integer> conceptIndexes = Sets.newHashSet();
    for (Integer conceptIndex : literalConceptMap.get(literals.getIndex(literal))) {
      conceptIndexes.add(conceptIndex);
    }
    return conceptIndexes;
  }

  /**
   * Gets the set of concepts referred to by this string.
   *
   * @param literalAnyCase
   * @return
   */
  public Set<String> refersToConcepts(String literalAnyCase) {
    Set<String> outputConcepts = Sets.newHashSet();
    for (Integer conceptIndex : refersToConceptIndexes(literalAnyCase)) {
      outputConcepts.add(concepts.get(conceptIndex));
    }
    return outputConcepts;
  }

  public Set<String> getLiteralStringsForConcept(String concept) {
    if (!concepts.contains(concept)) {
      return Collections.emptySet();
    }
    Set<String> outputLiterals = Sets.newHashSet();
    for (Integer literalIndex : conceptLiteralMap.get(concepts.getIndex(concept))) {
      outputLiterals.add(literals.get(literalIndex));
    }
    return outputLiterals;
  }

  /**
   * Returns {@code true} if {@code conceptList} is a relation listed in {@code relationInstances}.
   * @param conceptList
   * @return
   */
  public boolean isRelation(List<String> conceptList) {
    return relationInstances.containsKey(mapConceptsToIndexes(conceptList));
  }

  public boolean isRelation(String... conceptList) {
    return isRelation(Arrays.asList(conceptList));
  }

  public Map<List<Integer>, Integer> getRelationInstances() {
    return relationInstances;
  }

  private int getRelationId(List<String> conceptList) {
    if (relationInstances.containsKey(mapConceptsToIndexes(conceptList))) {
      return relationInstances.get(mapConceptsToIndexes(conceptList));
    } else {
      return -1;
    }
  }

  /**
   * A relation id is itself a concept index, so it maps back to the relation's concept string. The
   * result is null when the tuple is not a stored relation.
   */
  public String getRelationConceptId(List<String> conceptList) {
    int id = getRelationId(conceptList);
    if (id != -1) {
      return concepts.get(id);
    }
    return null;
  }

  public String getRelationConceptId(String... conceptList) {
    return getRelationConceptId(Arrays.asList(conceptList));
  }

  public List<RelationInstance> getRelationInstancesAnyOrder(List<String> args) {
    // Tries all n! argument orders. permutation[i] gives the position that args[i] takes in that
    // ordering.
    PermutationIterator iterator = new PermutationIterator(args.size());
    List<RelationInstance> relationInstances = Lists.newArrayList();

    // This list is reused across permutations, so it is copied before being stored in any
    // RelationInstance.
    List<String> reorderedArgs = Lists.newArrayList(Collections.nCopies(args.size(), null));
    while (iterator.hasNext()) {
      int[] permutation = iterator.next();
      for (int i = 0; i < permutation.length; i++) {
        reorderedArgs.set(permutation[i], args.get(i));
      }

      Collection<Assertion> assertions = getRelationAssertions(reorderedArgs);
      if (assertions.size() > 0) {
        List<String> reorderedArgsCopy = ImmutableList.copyOf(reorderedArgs);
        for (Assertion assertion : getRelationAssertions(reorderedArgs)) {
          relationInstances.add(new RelationInstance(assertion.getRelation().getName(), reorderedArgsCopy));
        }
      }
    }

    if (relationInstances.size() > 0) {
      return relationInstances;
    } else {
      // An empty result is returned as an immutable empty list.
      return Collections.emptyList();
    }
  }

  /**
   * Assumption: args are in the "correct" order for the relation.
   *
   * @param args
   * @return
   */
  public Set<Assertion> getRelationAssertions(List<String> args) {
    // The relation id is a concept index, so the assertions come from the predicates attached to
    // the relation's own concept.
    int id = getRelationId(args);
    Set<Assertion> assertions = Sets.newHashSet();
    for (Integer generalization : conceptGeneralizations.get(id)) {
      assertions.add(Assertion.create(schema.getPredicateByIndex(generalization)));
    }
    return assertions;
  }

  public List<Integer> mapConceptsToIndexes(List<String> conceptList) {
    List<Integer> conceptIds = Lists.newArrayListWithCapacity(conceptList.size());
    for (String concept : conceptList) {
      conceptIds.add(concepts.getIndex(concept));
    }
    return conceptIds;
  }

  public List<String> mapIndexesToConcepts(List<Integer> indexes) {
    List<String> conceptList = Lists.newArrayListWithCapacity(indexes.size());
    for (Integer index : indexes) {
      conceptList.add(concepts.get(index));
    }
    return conceptList;
  }

  /**
   * Constructs the KB in either the freebase or default format.
   *
   * @param ontologyFilename
   * @param instanceFilename
   * @param freebaseFormat
   * @return
   */
  public static FastKb fromFiles(String ontologyFilename, String instanceFilename,
      boolean freebaseFormat) {
    KbSchema schema = KbSchema.fromKbDump(FileLineIterable.fromFilename(ontologyFilename));
    if (freebaseFormat) {
      return fromSchemaAndFreebase(schema,
          FileLineIterable.fromFilename(instanceFilename));
    }

    return fromSchemaAndCollection(schema,
        FileLineIterable.fromFilename(instanceFilename));
  }

  /**
   * Constructs a KB in the default format.
   *
   * @param schema
   * @param relationStrings
   * @return
   */
  public static FastKb fromSchemaAndCollection(KbSchema schema,
      Iterable<String> relationStrings) {
    // relationStrings is iterated twice, so it must yield the same lines each time.
    IndexedList<String> concepts = new IndexedList<String>();
    IndexedList<String> literalStrings = new IndexedList<String>();

    Multimap<Integer, Integer> literalConceptMap = IntMultimap.create();
    Multimap<Integer, Integer> conceptGeneralizations = IntMultimap.create();

    // The first pass registers every concept so that the counts array can be sized before relation
    // instances are read.
    for (String relationString : relationStrings) {
      if (relationString.startsWith(GENERALIZATIONS)) {
        // This relation string describes a subsumption which is
        // valid for a given entity.
        String[] parts = relationString.split("\t");
        // Add concept to dictionary if it's not already there.
        concepts.add(parts[1]);
        int conceptIndex = concepts.getIndex(parts[1]);

        int predicateIndex = schema.getPredicateIndex(parts[2]);
        conceptGeneralizations.put(conceptIndex, predicateIndex);
      } else if (relationString.startsWith(NAME)) {
        // This relation string describes a name for a concept
        String[] parts = relationString.split("\t");
        // Name lines must carry at least one literal after the concept. Generalization lines are
        // not checked.
        Preconditions.checkState(parts.length >= 3, "Invalid line: %s",
            relationString);
        concepts.add(parts[1]);
        int conceptIndex = concepts.getIndex(parts[1]);

        for (int i = 2; i < parts.length; i++) {
          String literal = parts[i].toLowerCase();
          literalStrings.add(literal);
          int literalIndex = literalStrings.getIndex(literal);
          literalConceptMap.put(literalIndex, conceptIndex);
        }
      }
    }

    int[] conceptRelationCounts = new int[concepts.size()];
    Arrays.fill(conceptRelationCounts, 0);

    Map<List<Integer>, Integer> instances = Maps.newHashMap();
    for (String relationString : relationStrings) {
      if (relationString.startsWith(RELATION_INSTANCE)) {
        // This relation string describes an assertion involving entities.
        String[] parts = relationString.split("\t");

        // Expected layout is "relationInstance", then the relation concept, then its argument
        // concepts, all tab-separated.
        int relationId = concepts.getIndex(parts[1]);

        // store numbers corresponding to this instance of this relation
        int[] conceptIndexes = new int[parts.length - 2];
        for (int i = 0; i < parts.length - 2; i++) {
          int conceptIndex = concepts.getIndex(parts[i + 2]);
          conceptIndexes[i] = conceptIndex;

          conceptRelationCounts[conceptIndex]++;
        }

        // A repeated argument tuple overwrites the earlier relation id, but the argument counts
        // are still incremented each time.
        instances.put(Ints.asList(conceptIndexes), relationId);
      }
    }
    return new FastKb(schema, concepts, literalStrings,
        literalConceptMap, conceptGeneralizations, instances,
        conceptRelationCounts);
  }

  /**
   * Constructs a KB in the Freebase format.
   *
   * @param schema
   * @param relationStrings
   * @return
   */
  public static FastKb fromSchemaAndFreebase(KbSchema schema,
      Iterable<String> relationStrings) {
    IndexedList<String> concepts = new IndexedList<String>();
    IndexedList<String> literalStrings = new IndexedList<String>();

    Multimap<Integer, Integer> literalConceptMap = IntMultimap.create();
    Multimap<Integer, Integer> conceptGeneralizations = IntMultimap.create();

    int lineId = 0;
    for (String relationString : relationStrings) {
      // first, get all of the concept names.

      if (relationString.startsWith(TYPE_OBJECT_TYPE)) {
        // This relation string describes a subsumption which is
        // valid for a given entity.
        String[] parts = relationString.split("\t");
        // Add concept to dictionary if it's not already there.
        concepts.add(parts[1]);
        int conceptIndex = concepts.getIndex(parts[1]);

        int predicateIndex = schema.getPredicateIndex(parts[2]);
        conceptGeneralizations.put(conceptIndex, predicateIndex);
      } else if (relationString.startsWith(TYPE_OBJECT_NAME)) {
        // This relation string describes a name for a concept.
        String[] parts = relationString.split("\t");
        // The concept is registered even when the line has no literals.
        concepts.add(parts[1]);

        if (parts.length >= 3) {
          int conceptIndex = concepts.getIndex(parts[1]);
          for (int i = 2; i < parts.length; i++) {
            String literal = parts[i].toLowerCase();
            literalStrings.add(literal);
            int literalIndex = literalStrings.getIndex(literal);
            literalConceptMap.put(literalIndex, conceptIndex);
          }
        }
      } else if (!relationString.startsWith(TYPE)) {
        // a common relation instance
        String relationName = relationString.substring(0, relationString.indexOf("\t"));
        String relationInstanceName = relationName;
        if (!concepts.contains(relationInstanceName)) {
          concepts.add(relationInstanceName);
          int conceptIndex = concepts.getIndex(relationInstanceName);

          int predicateIndex = schema.getPredicateIndex(relationName);
          conceptGeneralizations.put(conceptIndex, predicateIndex);
        }
      }
      lineId++;
    }

    // second, get all of the "instance" facts.
    lineId = 0;

    int[] conceptRelationCounts = new int[concepts.size()];
    Arrays.fill(conceptRelationCounts, 0);

    Map<List<Integer>, Integer> instances = Maps.newHashMap();
    // The second pass uses the same lines. parts[0] is the relation and the remaining fields are
    // its arguments.
    for (String relationString : relationStrings) {
      if (!relationString.startsWith(TYPE)) {
        // This relation string describes an assertion involving
          // entities.
        String[] parts = relationString.split("\t");
        boolean fail = false;

        String relationInstanceName = parts[0];
        int relationId = concepts.getIndex(relationInstanceName);

        // store numbers corresponding to this instance of this relation
        int[] conceptIndexes = new int[parts.length - 1];
        for (int i = 0; i < parts.length - 1; i++) {
          // If any argument is not a known concept, the whole instance is left out of instances.
          if (!concepts.contains(parts[i + 1])) {
            fail = true;
            break;
          }
          int conceptIndex = concepts.getIndex(parts[i + 1]);
          conceptIndexes[i] = conceptIndex;
        }

        if (!fail) {
          for (int conceptIndex : conceptIndexes) {
            conceptRelationCounts[conceptIndex]++;
          }
          instances.put(Ints.asList(conceptIndexes), relationId);
        }
      }
      lineId++;
    }
    return new FastKb(schema, concepts, literalStrings,
        literalConceptMap, conceptGeneralizations, instances,
        conceptRelationCounts);
  }

  /**
   * Construct KB in the KBP Tsv Format.
   */
  public static FastKb fromKbpTsv(KbSchema schema, Iterable<String> lines) {
    // Map each concept to an index; the index is then used to get the
    // string representation of a concept.
    // You can also use the index to deal with the concept as a number
    // in the algorithm.
    IndexedList<String> concepts = new IndexedList<String>();
    // Literal strings that refer to concepts.
    IndexedList<String> literalStrings = new IndexedList<String>();

    // maps each literal to the concepts it refers to.
    Multimap<Integer, Integer> literalConceptMap = IntMultimap.create();
    Multimap<Integer, Integer> conceptGeneralizations = IntMultimap.create();

    // Each predicate is also added as a concept, generalized by its own
    // predicate index.
    for (RelationType relation : schema.getPredicates()) {
      concepts.add(relation.getName());
      int predicateIndex = schema.getPredicateIndex(relation.getName());
      conceptGeneralizations.put(concepts.getIndex(relation.getName()), predicateIndex);
    }

    // Each line is "relation<TAB>concept1<TAB>concept2". Only binary relations are read.
    for (String line : lines) {
      String[] parts = line.split("\t");

      // Insert the first concept.
      String concept1 = parts[1].trim();
      fromKbpTsvAddConcept(concept1, concepts, literalStrings, literalConceptMap);

      // Insert the second concept.
      String concept2 = parts[2].trim();
      fromKbpTsvAddConcept(concept2, concepts, literalStrings, literalConceptMap);
    }

    Map<List<Integer>, Integer> instances = Maps.newHashMap();
    int[] conceptRelationCounts = new int[concepts.size()];
    Arrays.fill(conceptRelationCounts, 0);
    // Go over the lines and add the entire tuple.
    for (String line : lines) {
      String[] parts = line.split("\t");


      String relationName = parts[0].trim();
      int relationInd = concepts.getIndex(relationName);

      String concept1 = parts[1].trim();
      int concept1Ind = concepts.getIndex(concept1);

      String concept2 = parts[2].trim();
      int concept2Ind = concepts.getIndex(concept2);

      // The mapping tells us whether this pair of concepts generate something
      // from that relation.
      instances.put(Ints.asList(new int[]{concept1Ind, concept2Ind}), relationInd);
      // Observed a concept in another relation.
      conceptRelationCounts[concept1Ind]++;
      conceptRelationCounts[concept2Ind]++;
    }

    return new FastKb(schema, concepts, literalStrings, literalConceptMap,
                      conceptGeneralizations, instances, conceptRelationCounts);
  }

  /**
   * Adds {@code conceptName} to {@code concepts}, and also adds an entry
   * in {@code literalStrings} for each part of {@code conceptName}
   * separated by the " ## " delimiter.
   */
  private static int fromKbpTsvAddConcept(String conceptName, IndexedList<String> concepts,
      IndexedList<String> literalStrings,
      Multimap<Integer, Integer> literalConceptMap) {

    // If the concept isn't contained then:
    // 1. Add the name,
    // 2. Add to each of the literals map a literal,
    // 3. Add the mapping from the literal to the concept.
    if (!concepts.contains(conceptName)) {
      concepts.add(conceptName);
      int conceptIndex = concepts.getIndex(conceptName);

      // split with '##' as delimiter.
      String[] parts = conceptName.split(" ## ");
      for (int i = 0; i < parts.length; i++) {
        String literal = parts[i].trim().toLowerCase();
        literalStrings.add(literal);
        int literalIndex = literalStrings.getIndex(literal);
        literalConceptMap.put(literalIndex, conceptIndex);
      }
    }
    return concepts.getIndex(conceptName);
  }

  public static void main(String[] args) {
    // Just load the KB to make sure things work.
    Preconditions.checkArgument(args.length == 2);
    long startTime = System.currentTimeMillis();
    FastKb kb = fromFiles(args[0], args[1], true);
    long endTime = System.currentTimeMillis();
    // Integer division reports whole seconds, e.g. 2500 ms prints "2 s".
    System.out.println("KB loaded in " + (endTime - startTime) / 1000 + " s");
    System.out.println(kb.getConcepts().size() + " concepts");
    System.out.println(kb.getLiterals().size() + " literal strings");
    System.out.println(kb.relationInstances.size() + " relation instances");
  }
}
