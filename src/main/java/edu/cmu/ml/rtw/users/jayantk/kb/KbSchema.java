package edu.cmu.ml.rtw.users.jayantk.kb;

import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.jayantkrish.jklol.util.IndexedList;

import edu.cmu.ml.rtw.users.jayantk.semparse.AtomicType;
import edu.cmu.ml.rtw.users.jayantk.semparse.RelationType;
import edu.cmu.ml.rtw.users.jayantk.semparse.Type;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Immutable forms of the predicate and type hierarchy specified in
 * a KB specification.
 */
public class KbSchema {

  // Relation names, with indexes allowing mapping
  // relation names -> relation objects.
  private final Map<String, Integer> relationNameIndex;
  private final IndexedList<RelationType> relations;

  // Mutual exclusion of predicates
  private final Multimap<String, String> relationMutexPredicates;

  // Mapping from type objects to relation types.
  private final Map<Type, RelationType> relationAtomicTypes;

  // Prefixes of lines that declare the relation hierarchy.
  private static final String GENERALIZATIONS = "generalizations";
  private static final String ARGTYPES = "argtypes";
  private static final String PREDICATE = "predicate";
  private static final String MUTUALLY_EXCLUSIVE = "mutuallyExclusive";

  public KbSchema(IndexedList<RelationType> relations,
      Multimap<String, String> relationMutexPredicates) {
    this.relations = relations;
    this.relationMutexPredicates = relationMutexPredicates;

    this.relationNameIndex = Maps.newHashMap();
    this.relationAtomicTypes = Maps.newHashMap();
    for (RelationType relation : relations) {
      relationNameIndex.put(relation.getName(), relations.getIndex(relation));
      // Maps each relation's atomic type back to the relation, so that getAncestors can turn
      // ancestor types into predicates. If two relations share a type, the later one wins.
      relationAtomicTypes.put(relation.getType(), relation);
    }
  }

  /**
   * Gets a list of all predicates {@code this} knows about.
   * 
   * @return
   */
  public List<RelationType> getPredicates() {
    // The list order matches the indexes used by getPredicateIndex and getPredicateByIndex.
    return relations.items();
  }

  /**
   * Gets the {@code RelationType} referenced by {@code name}.
   * Returns {@code null} if no such predicate exists in {@code this}.
   * 
   * @param name
   * @return
   */
  public RelationType getPredicateByName(String name) {
    if (relationNameIndex.containsKey(name)) {
      return relations.get(relationNameIndex.get(name));
    }
    return null;
  }

  /**
   * Gets the numerical index associated with the predicate {@code name} in
   * {@code this}
   * 
   * @param name
   * @return
   */
  public int getPredicateIndex(String name) {
    // Unknown names throw IllegalArgumentException here rather than returning null.
    Preconditions.checkArgument(relationNameIndex.containsKey(name),
        "No such predicate: %s", name);
    return relationNameIndex.get(name);
  }

  /**
   * Gets the {@code RelationType} at location {@code i} in the indexing
   * implicitly produced by {@code getPredicates()}.
   *  
   * @param i
   * @return
   */
  public RelationType getPredicateByIndex(int i) {
    return relations.get(i);
  }

  /**
   * Gets whether or not a predicate with {@code name} is present
   * in this knowledge base.
   * 
   * @param name
   * @return
   */
  public boolean isPredicateName(String name) {
    return relationNameIndex.containsKey(name);
  }

  /**
   * Gets a set of all {@code RelationType}s of which {@code relation}
   * is a specialization. The returned set includes both generalizations
   * induced by types, and explicitly specified generalization relationships
   * between entities.
   * 
   * @param relation
   * @return
   */
  public Set<RelationType> getAncestors(RelationType relation) {
    Set<RelationType> ancestors = Sets.newHashSet();
    // The result always contains the relation itself.
    ancestors.add(relation);
    for (Type ancestorType : relation.getType().getAncestors()) {
      RelationType ancestorAsRelationType = mapTypeToRelationType(ancestorType);
      // Ancestor types that belong to no predicate are skipped.
      if (ancestorAsRelationType != null) {
        ancestors.add(ancestorAsRelationType);
      }
    }
    return ancestors;
  }

  /**
   * Gets the specialization relationship between {@code predicateNames}
   * according to this knowledge base's type hierarchy.
   * 
   * @param predicateNames
   * @return
   */
  public Multimap<RelationType, RelationType> getSpecializationMap(Set<String> predicateNames) {
    Multimap<RelationType, RelationType> specializationMap = HashMultimap.create();
    for (String predicate : predicateNames) {
      RelationType predicateAsRelation = getPredicateByName(predicate);

      if (predicateAsRelation != null) {
        // Add edges between relation i and all of its ancestors (specializations).
        for (RelationType ancestor : getAncestors(predicateAsRelation)) {
          // getAncestors includes the predicate, so each predicate also maps to itself. Example:
          // for {athlete, person} the result is athlete->athlete, person->athlete and
          // person->person.
          specializationMap.put(ancestor, predicateAsRelation);
        }
      } else {
        // Unknown names throw IllegalStateException. getPredicateByName returns null instead.
        Preconditions.checkState(false, "Unknown predicate: " + predicate);
      }
    }
    return specializationMap;
  }

  /**
   * Gets the generalization relationship between relations defined by this KB,
   * returning it as a map of (child, parent) pairs.
   * 
   * @return
   */
  public Multimap<String, String> getGeneralizationMap() {
    Multimap<String, String> generalizationMap = HashMultimap.create();
    for (RelationType relation : getPredicates()) {
      for (Type generalization : relation.getType().getGeneralizations()) {
        generalizationMap.put(relation.getName(), generalization.getName());
      }
    }
    return generalizationMap;
  }

  /**
   * Gets the type of each argument in {@code this} as a {@code ListMultimap},
   * which maps a predicate name to its argument types. The argument types
   * are represented by their names (rather than by the objects themselves).
   * 
   * @return
   */
  public ListMultimap<String, String> getArgTypeMap() {
    ListMultimap<String, String> argTypeMap = ArrayListMultimap.create();
    for (RelationType relation : getPredicates()) {
      List<String> argNames = Lists.newArrayList();
      for (Type argType : relation.getArgumentTypes()) {
        argNames.add(argType.getName());
      }
      argTypeMap.putAll(relation.getName(), argNames);
    }
    return argTypeMap;
  }

  /**
   * Gets the predicate corresponding to {@code type}, where type's name
   * is the same as the predicates. Returns {@code null} otherwise.
   * 
   * @param type
   * @return
   */
  public RelationType mapTypeToRelationType(Type type) {
    return relationAtomicTypes.get(type);
  }

  /**
   * Gets whether or not predicates {@code type1} and {@code type2} are required
   * to be mutually exclusive.
   * 
   * @param type1
   * @param type2
   * @return
   */
  public boolean isMutuallyExclusive(RelationType type1, RelationType type2) {
    // Only schemas built by fromKbDump are guaranteed to be symmetric here.
    return relationMutexPredicates.get(type1.getName()).contains(type2.getName());
  }

  /**
   * A hack to deal with the fact that typically KBP files do not have
   * a type hierarchy. Instead, this builds a type hierarchy where
   * every relation argument has type ARG_TYPE and every predicate
   * has its own atomic type with no generalizations.
   * 
   * @param lines
   * @return
   */
  public static KbSchema fromKbpTsv(Iterable<String> lines) {
    IndexedList<String> relationNames = IndexedList.create();
    for (String line : lines) {
      // The relation name is the text before the first tab. A line with no tab makes indexOf
      // return -1, and substring then throws.
      relationNames.add(line.substring(0, line.indexOf('\t')));
    }

    // All arguments of all relations share this single ARG_TYPE instance.
    AtomicType argType = new AtomicType("ARG_TYPE", Collections.<Type>emptySet());
    IndexedList<RelationType> relationTypes = IndexedList.create();
    for (String relationName : relationNames) {
      AtomicType atomicRelationType = new AtomicType(relationName, Collections.<Type>emptySet());
      List<AtomicType> arguments = Lists.<AtomicType>newArrayList(argType, argType);
      relationTypes.add(new RelationType(relationName, atomicRelationType, arguments));
    }

    Multimap<String, String> mutex = HashMultimap.create();
    return new KbSchema(relationTypes, mutex);
  }

  /**
   * Builds a KB from a file with (possibly out-of-order lines), specified
   * in the following formats:
   * 
   * {@code predicate concept:foo}
   * Declares the existence of a predicate named {@code concept:foo}.
   * 
   * {@code argtypes concept:foo concept:bar}
   * Specifies the argument types for predicate {@code concept:foo}, where
   * the first argument must be an instance of {@code concept:bar}.
   * 
   * {@code generalizations concept:foo concept:baz}
   * Specifies that entity {@code concept:foo} specializes entity
   * {@code concept:baz}.
   * 
   * {@code mutuallyExclusive concept:foo concept:baz}
   * Specifies that predicates {@code concept:foo} and {@code concept:baz}
   * are mutually exclusive.
   * 
   * @param lines
   * @return
   */
  public static KbSchema fromKbDump(Iterable<String> lines) {
    // First loop collects all predicates in KB, so that
    // predicates declared after their first use 
    // do not cause problems.
    IndexedList<String> relationStrings = IndexedList.create();
    // First pass: collect every declared predicate, so later lines can refer to predicates
    // declared further down.
    for (String line : lines) {
      if (line.startsWith(PREDICATE)) {
        // Tokens are split on runs of spaces or tabs, so predicate names cannot contain
        // whitespace.
        relationStrings.add(line.split("[ \t]+")[1]);
      }
    }

    Set<String> undeclaredPredicates = Sets.newHashSet();

    Multimap<String, String> generalizations = HashMultimap.create();
    Multimap<String, String> mutex = HashMultimap.create();
    ListMultimap<String, String> argtypes = ArrayListMultimap.create();
    for (String line : lines) {
      String[] parts = line.split("[ \t]+");

      // No prefix here starts another, so the order of these checks does not matter. Predicate
      // lines and unknown prefixes are skipped in this pass.
      if (line.startsWith(GENERALIZATIONS)) {
        // isValid checks only parts[1] and parts[2], so a line needs at least three tokens. For
        // argtypes this covers the predicate and its first argument type only. Example: "argtypes
        // concept:athleteplaysforteam concept:athlete concept:sportsteam" checks
        // athleteplaysforteam and athlete.
        if (isValid(parts, relationStrings, undeclaredPredicates)) {
          generalizations.put(parts[1], parts[2]);
        }
      } else if (line.startsWith(ARGTYPES)) {
        if (isValid(parts, relationStrings, undeclaredPredicates)) {
          List<String> argumentTypes = Lists.newArrayList();
          for (int i = 2; i < parts.length; i++) {
            argumentTypes.add(parts[i]);
          }
          // putAll keeps the argument order. A second argtypes line for the same predicate appends
          // to the earlier one instead of replacing it.
          argtypes.putAll(parts[1], argumentTypes);
        }
      } else if (line.startsWith(MUTUALLY_EXCLUSIVE)) {
        if (isValid(parts, relationStrings, undeclaredPredicates)) {
          // Mutual exclusion is stored in both directions, so isMutuallyExclusive gives the same
          // answer for either argument order.
          mutex.put(parts[1], parts[2]);
          mutex.put(parts[2], parts[1]);
        }
      }
    }

    // Every undeclared name is collected before failing, so one exception reports all of them.
    if (undeclaredPredicates.size() > 0) {
      throw new RuntimeException("Found undeclared predicates: " + undeclaredPredicates);
    }

    IndexedList<RelationType> relationTypes = buildTypes(relationStrings, generalizations, argtypes);
    return new KbSchema(relationTypes, mutex);
  }
  
  public static IndexedList<RelationType> buildTypes(IndexedList<String> relationStrings,
                                                     Multimap<String, String> generalizations,
                                                     ListMultimap<String, String> argtypes) {
    // Build an atomic type for each predicate and its generalizations.
    Map<String, AtomicType> atomicTypeNames = Maps.newHashMap();
    TypeBuilder<AtomicType> atomicBuilder = new AtomicBuilder();
    for (String relationName : relationStrings) {
      recursivelyBuildTypes(relationName, atomicTypeNames, generalizations, atomicBuilder);
    }

    // Create a RelationType from each predicate name
    IndexedList<RelationType> relationTypes = IndexedList.create();
    for (String relationString : relationStrings) {
      List<AtomicType> arguments = Lists.newArrayList();
      for (String argumentType : argtypes.get(relationString)) {
        arguments.add(atomicTypeNames.get(argumentType));
      }

      // The relation's own atomic type was built under the relation's name.
      AtomicType relationAtomicType = atomicTypeNames.get(relationString);
      relationTypes.add(new RelationType(relationString, relationAtomicType, arguments));
    }

    return relationTypes;
  }

  /**
   * Gets whether or not a line from a KB dump is valid.
   * 
   * @param parts (pre-split) line from KB dump describing a predicate
   * @param relationStrings
   * @param undeclaredPredicates
   * @return
   */
  private static boolean isValid(String[] parts, IndexedList<String> relationStrings,
      Set<String> undeclaredPredicates) {
    boolean valid = true;
    for (int i = 1; i <= 2; i++) {
      if (!relationStrings.contains(parts[i])) {
        valid = false;
        undeclaredPredicates.add(parts[i]);
      }
    }
    return valid;
  }

  /**
   * Generic recursive procedure for producing types from a schema description.
   * 
   * @param name
   * @param added
   * @param generalizations
   * @param builder
   * @return
   */
  private static <T> T recursivelyBuildTypes(String name, Map<String, T> added,
      Multimap<String, String> generalizations, TypeBuilder<T> builder) {
    // Memoizing by name builds each type once, so a parent shared by several predicates is the
    // same object everywhere. relationAtomicTypes is keyed by Type, so getAncestors depends on
    // this sharing. Generalizations must be acyclic, or the recursion never ends.
    if (added.containsKey(name)) {
      return added.get(name);
    }

    Set<T> parents = Sets.newHashSet();
    for (String generalization : generalizations.get(name)) {
      T parent = recursivelyBuildTypes(generalization, added, generalizations, builder);
      parents.add(parent);
    }

    // Parents are built before the child, because the child type takes its finished parent set.
    T currentType = builder.build(name, parents);
    added.put(name, currentType);
    return currentType;
  }
  
  private static class AtomicBuilder implements TypeBuilder<AtomicType> {
    @Override
    public AtomicType build(String name, Set<AtomicType> parents) {
      return new AtomicType(name, parents);
    }
  }

  /**
   * Generic interface for a procedure which creates types.
   * 
   * @param <T>
   */
  private static interface TypeBuilder<T> {
    public T build(String name, Set<T> parents);
  }
}
