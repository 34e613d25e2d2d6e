/*
 * Tests whether an entity's values for one knowledge-base relation include one that satisfies a
 * nested value predicate. The relation "generalizations" is special-cased throughout: its values
 * are the entity's ancestor categories rather than stored relation values. Mutual exclusion and
 * subset checks compare the relations' domains and their ancestry through the shared KbCache, then
 * defer to the value predicates. getMatchingEntities works backward from matching values through
 * the inverse relation. The inner iterator enumerates supersets by pairing each value superset
 * with the original relation and then with each ancestor relation.
 */
package edu.cmu.ml.rtw.npparser;

import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.KbUtility;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.util.Pair;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

import org.apache.log4j.Logger;

/** A Predicate on a Concept that indicates that the value of some relation is satisfied by a given
 * SelectionPredicate.
 */
public class KbRelationPredicate extends KbPredicate {
  private static Logger log = Logger.getLogger(KbRelationPredicate.class);
  
  private String relationName;
  private KbPredicate valuePredicate;
  /**
   * Obtained from KbCache.getCache() at construction and used for domain exclusion, relation
   * ancestry, descendant and subslot lookups.
   */
  private KbCache cache;
  
  public KbRelationPredicate(String relationName, KbPredicate valuePredicate) {
    this.relationName = relationName;
    this.valuePredicate = valuePredicate;
    this.cache = KbCache.getCache();
  }
  
  public String getRelationName() {
    return relationName;
  }
  
  public KbPredicate getValuePredicate() {
    return valuePredicate;
  }
  
  @Override
  public boolean isSatisfiedByEntity(String entity) {
    Collection<String> values = new HashSet<String>();
    // For "generalizations" the candidate values are the entity's ancestor categories, not values
    // read under the relation name.
    if (relationName.equals("generalizations")) {
      // HACK
      for (RTWValue category : KbUtility.getAncestorCategories(KbManipulation.gpe(entity))) {
        values.add(category.asString());
      }
    } else {
      // Values stored under the relation itself and under each entity yielded by
      // KbUtility.getEntityIterator for it, merged in a set.
      values = (getValuesAndSubValues(entity, relationName));

    }
    // Existential test: true as soon as one value satisfies the value predicate, and false when
    // the entity has no values.
    for (String value : values) {
      if (valuePredicate.isSatisfiedByEntity(value)) return true;
    }
    return false;
  }
  
  @Override
  public boolean entityIsNegativeExample(String entity) {
    if (relationName.equals("generalizations")) {
      // The entity itself, not its ancestors, is passed to the value predicate here.
      return valuePredicate.entityIsNegativeExample(entity);
    }
    // This is only satisfied if the relation is a function and if there is a unique value for the
    // relation that is a negative example
    if (KbManipulation.getValue("nrofvalues", relationName).intoScalar().equals("1")) {
      Set<String> values = getValuesAndSubValues(entity, relationName);
      // A single-valued relation holding several values for the entity throws a RuntimeException
      // naming the entity, relation and values.
      if (values.size() > 1) {
        throw new RuntimeException(entity+ " " + relationName + " " + values);
      }
      // Returns on the only element; with no values the loop is skipped and the method returns
      // false.
      for (String value : values) {
        return valuePredicate.entityIsNegativeExample(value);
      }
    }
    return false;
  }
  
  @Override
  public boolean isMutuallyExclusiveWith(KbPredicate other) {
    if (other instanceof KbEqualPredicate) {
      // Equality predicates are handed the comparison with roles swapped, so that logic stays in
      // one class.
      return other.isMutuallyExclusiveWith(this);
    }
    if (other instanceof KbRelationPredicate) {
      KbRelationPredicate otherRelPredicate = (KbRelationPredicate) other;
      String otherRelName = otherRelPredicate.getRelationName();
      
      String myDomain = KbManipulation.getValue("domain", relationName).needScalar().asString();
      String otherDomain = KbManipulation.getValue("domain", otherRelName).needScalar().asString();
      
      // Disjoint domains mean no entity can satisfy both predicates, whatever their values.
      if (cache.isMutuallyExclusive(myDomain, otherDomain)) return true;
      
      if (relationName.equals(otherRelName)) {
        // For the same functional relation, the values decide mutual exclusion
        if (KbManipulation.getValue("nrofvalues", relationName).intoScalar().equals("1")) {
          // Two predicates over the same single-valued relation, such as r(x in A) and r(x in B),
          // are exclusive when the value predicates for A and B are.
          return valuePredicate.isMutuallyExclusiveWith(otherRelPredicate.getValuePredicate());
        }
      }
      // Different relations with compatible domains, or a relation allowing several values, are
      // never treated as exclusive.
      return false;
    }
    // Only relation and equality predicates can be compared.
    throw new UnsupportedOperationException("Cannot compare to KbPredicate:" + other.toString());
  }
  
  /**
   * Expands the value of the relation for the entity with each of the relation's sub-relations
   * (getting all of the relevant data)
   * @param entity
   * @param relation
   */
  private Set<String> getValuesAndSubValues(String entity, String relation) {
    Set<String> values = new HashSet<String>();
    // The set drops values that appear both under the relation and under its sub-relations.
    values.addAll(KbUtility.valueAsList(KbManipulation.getValue(relation, entity)));
    
    Iterator<RTWValue> subRels = KbUtility.getEntityIterator(KbManipulation.gpe(relation));
    while (subRels.hasNext()) {
      String subRel = subRels.next().asString();
      values.addAll(KbUtility.valueAsList(KbManipulation.getValue(subRel, entity)));
    }
    return values;
  }

  @Override
  public Iterator<KbPredicate> enumerateSupersets(boolean includeRelationSets, boolean startWithSelf) {
    // Both flags are ignored; enumeration always starts from this predicate's own relation and
    // value predicate.
    return new KbRelationPredicateSupersetIterator(this, cache);
  }

  @Override
  public boolean matchesSupersetOf(KbPredicate other) {
    if (other instanceof KbRelationPredicate) {
      KbRelationPredicate otherRel = (KbRelationPredicate)other;
      // HACK: generalizations are only compared by their values.
      if (relationName.equals("generalizations") && otherRel.relationName.equals("generalizations")) {
        return valuePredicate.matchesSupersetOf(otherRel.valuePredicate);
      }
      // The relations must match or satisfy cache.isAncestor(this relation, other relation) before
      // the value predicates are compared.
      if (relationName.equals(otherRel.relationName) || cache.isAncestor(relationName,
          otherRel.relationName)) {
        return valuePredicate.matchesSupersetOf(otherRel.valuePredicate);
      }
      if (relationName.equals("generalizations")) {
        // Really hacky implementation for partial support on generalizations
        String domain = KbManipulation.getValue("domain", otherRel.relationName).needString();
        return isSatisfiedByEntity(domain);
      }
      return false;
    } else {
      // Non-relation predicates are handed the question with roles swapped through
      // matchesSubsetOf.
      return other.matchesSubsetOf(this);
    }
  }
  
  @Override
  public boolean matchesSubsetOf(KbPredicate other) {
    if (other instanceof KbRelationPredicate) {
      KbRelationPredicate otherRel = (KbRelationPredicate)other;
      // HACK: generalizations are only compared by their values.
      if (relationName.equals("generalizations") && otherRel.relationName.equals("generalizations")) {
        return valuePredicate.matchesSubsetOf(otherRel.valuePredicate);
      }
      // Mirror of matchesSupersetOf, with the isAncestor arguments swapped.
      if (relationName.equals(otherRel.relationName) || cache.isAncestor(otherRel.relationName,
          relationName)) {
        return valuePredicate.matchesSubsetOf(otherRel.valuePredicate);
      }
      if (otherRel.relationName.equals("generalizations")) {
        // Really hacky implementation for partial support on generalizations
        String domain = KbManipulation.getValue("domain", relationName).needString();
        return otherRel.isSatisfiedByEntity(domain);
      }
      return false;
    } else {
      return other.matchesSupersetOf(this);
    }
  }

  @Override
  public Set<String> getMatchingEntities() {
    // Works backward: if relation r has inverse s, each entity stored under s, or a descendant of
    // s, on a matching value is returned.
    Set<String> possibleValues = valuePredicate.getMatchingEntities();
    Set<String> possibleEntities = new HashSet<String>();
    
    String inverseRelation = "";
    if (relationName.equals("generalizations")) {
      // HACK
      inverseRelation = "specializations";
    } else {
      inverseRelation = KbManipulation.getValue("inverse", relationName).intoScalar().asString();
    }
    Set<String> subRels = new HashSet<String>();
    Iterator<String> subRelIterator = cache.getDescendantIterator(inverseRelation);
    while (subRelIterator.hasNext()) {
      subRels.add(subRelIterator.next());
    }

    for (String value : possibleValues) {
      Set<String> subSlots = cache.getSubslots(value);
      // Keeps only those slots on the value that are the inverse relation or one of its
      // descendants.
      subSlots.retainAll(subRels);
      for (String subSlot : subSlots) {
        possibleEntities.addAll(KbUtility.valueAsList(KbManipulation.getValue(subSlot, value)));
      }
    }
    return possibleEntities;
  }

  @Override
  public Pair<String, Integer> toString(int nestingDepth) {
    String myVar = getVarString(nestingDepth);
    Pair<String, Integer> pair = this.valuePredicate.toString(nestingDepth + 1);
    // The inner predicate is rendered one nesting level deeper, and the counter it returns is
    // passed up to the caller.
    String output = "{" + myVar + " : " + this.relationName + "(" + myVar + ", " + pair.getLeft()
        + ")}";
    return new Pair<String,Integer>(output, pair.getRight());
  }
  
  @Override
  public boolean equals(Object other) {
    if (other instanceof KbRelationPredicate) {
      KbRelationPredicate otherPred = (KbRelationPredicate)other;
      return relationName.equals(otherPred.relationName) &&
          valuePredicate.equals(((KbRelationPredicate) other).valuePredicate);
    } else {
      return false;
    }
  }
  
  @Override
  public int hashCode() {
    // Uses the same two fields as equals, so equal predicates hash alike.
    return 7 * relationName.hashCode() + valuePredicate.hashCode();
  }
  
  
  /**
   * Returns true if every element of descendants is in ancestors or has an ancestor category in
   * ancestors.
   * @param ancestors
   * @param descendants
   */
  private boolean setAncestorOfSet(Set<String> ancestors, Set<String> descendants) {
    for (String descendant : descendants) {
      if (!ancestors.contains(descendant)) {
        boolean foundAncestor = false;
        for (RTWValue descAncestor : KbUtility.getAncestorCategories(KbManipulation.gpe(descendant))) {
          if (ancestors.contains(descAncestor.asString())) {
            foundAncestor = true;
            break;
          }
        }
        if (!foundAncestor) {
          return false;
        }
      }
    }
    return true;
  }
  
  /**
   * Enumerates supersets of a relation predicate by generalizing its value predicate and its
   * relation.
   */
  public class KbRelationPredicateSupersetIterator implements Iterator<KbPredicate> {
    private KbRelationPredicate start;
    /**
     * Current enumeration of value-predicate supersets, restarted each time the relation moves up
     * one ancestor.
     */
    private Iterator<KbPredicate> baseIter;
    private Iterator<String> relationAncestorIter;
    /**
     * Relation paired with baseIter's values, starting as the original relation.
     */
    private String curRelation;
    private KbCache cache;
    
    public KbRelationPredicateSupersetIterator(KbRelationPredicate start, KbCache cache) {
      this.start = start;
      this.cache = cache;
      this.baseIter = start.valuePredicate.enumerateSupersets(false, true);
      this.relationAncestorIter = cache.getAncestorIterator(start.relationName);
      this.curRelation = start.relationName;
    }
    
    @Override
    public boolean hasNext() {
      // Generalization predicates do not walk relation ancestors.
      if (start.relationName.equals("generalizations")) {
        return baseIter.hasNext();
      } else {
        return relationAncestorIter.hasNext() || baseIter.hasNext();
      }
    }

    @Override
    public KbPredicate next() {
      if (start.relationName.equals("generalizations")) {
        // For generalizations the bare value predicates are returned, not wrapped in a relation
        // predicate.
        return baseIter.next();
      }
      // Order: every value superset with the current relation first; with ancestors a then b and
      // supersets v1, v2 this yields r(v1), r(v2), a(v1), a(v2), b(v1), b(v2).
      if (baseIter.hasNext()) {
        return new KbRelationPredicate(curRelation, baseIter.next());
      } else if (relationAncestorIter.hasNext()) {
        baseIter = start.valuePredicate.enumerateSupersets(false, true);
        curRelation = relationAncestorIter.next();
        // The fresh enumeration is requested with startWithSelf true, and next() is called on it
        // at once.
        return new KbRelationPredicate(curRelation, baseIter.next());
      } else {
        throw new NoSuchElementException();
      }

    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException("remove is not supported");
    }
    
  }

}
