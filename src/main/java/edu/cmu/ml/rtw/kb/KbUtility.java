package edu.cmu.ml.rtw.kb;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import com.google.common.collect.Iterators;

import edu.cmu.ml.rtw.util.Pair;
import edu.cmu.ml.rtw.util.SimpleIterator;

/**
 * Static queries over the KB that the components share: the ontology (categories and relations
 * are themselves KB entities), instances, literal strings, training data and the run history.
 *
 * The ontology lives under a few roots: token categories under "everypromotedthing", concept
 * categories under "concept:everypromotedthing", token relations under "relatedto" and concept
 * relations under "concept:relatedto" (both below "slot").  A category or relation is an entity
 * whose generalizations lead to its root and that carries a "populate" value; instances have no
 * "populate".  Concept names start with "concept:", concept instances are named
 * "concept:&lt;category&gt;:&lt;token&gt;".  Tokens and concepts are linked through referstoconcept /
 * referredtobytoken, token and concept predicates through conceptcategory / tokencategory and
 * conceptrelation / tokenrelation.
 *
 * The run history: each run of an agent is an entity whose generalizations hold
 * "nellhistoryevent", with slots eventAgent (the agent name), iteration and dateString.
 */
public class KbUtility {
    private static final Logger log = Logger.getLogger(KbUtility.class);

    public static final String TOKEN_CATEGORY_ROOT = "everypromotedthing";
    public static final String CONCEPT_CATEGORY_ROOT = "concept:everypromotedthing";
    public static final String TOKEN_RELATION_ROOT = "relatedto";
    public static final String CONCEPT_RELATION_ROOT = "concept:relatedto";
    public static final String HISTORY_EVENT = "nellhistoryevent";

    protected static RTWValue v(Object o) {
        if (o == null) return null;
        if (o instanceof RTWValue) return (RTWValue) o;
        return KbManipulation.gpe(o.toString());
    }

    protected static String s(Object o) {
        return (o instanceof RTWValue) ? ((RTWValue) o).asString() : o.toString();
    }

    protected static boolean isTrue(RTWLocation loc) {
        for (RTWValue x : loc.iter())
            if (x.asString().equalsIgnoreCase("true")) return true;
        return false;
    }

    /** The transitive closure over a slot, without the start; optionally following candidate values too. */
    protected static Set<RTWValue> closure(RTWValue start, String slot, boolean candidates) {
        Set<RTWValue> seen = new LinkedHashSet<RTWValue>();
        List<RTWValue> todo = new ArrayList<RTWValue>();
        todo.add(start);
        while (!todo.isEmpty()) {
            RTWValue e = todo.remove(todo.size() - 1);
            if (!KbManipulation.isEntity(e.asString())) continue;
            List<RTWValue> next = new ArrayList<RTWValue>();
            for (RTWValue x : KbManipulation.getValue(slot, e).iter()) next.add(x);
            if (candidates)
                for (RTWValue x : KbManipulation.getCandidateValues(e, slot).iter()) next.add(x);
            for (RTWValue x : next)
                if (!x.equals(start) && seen.add(x)) todo.add(x);
        }
        return seen;
    }

    protected static boolean hasAncestor(RTWValue e, String root) {
        if (e.asString().equals(root)) return true;
        for (RTWValue a : closure(e, "generalizations", false))
            if (a.asString().equals(root)) return true;
        return false;
    }

    protected static boolean isOntologyEntity(Object entity, String tokenRoot, String conceptRoot) {
        if (entity == null) return false;
        RTWValue e = v(entity);
        String name = e.asString();
        if (name.equals(tokenRoot) || name.equals(conceptRoot)) return true;
        if (name.indexOf(' ') >= 0 || !KbManipulation.isEntity(name)) return false;
        if (KbManipulation.getValue("populate", e).isEmpty()) return false;
        return hasAncestor(e, name.startsWith("concept:") ? conceptRoot : tokenRoot);
    }

    // Categories and relations ///////////////////////////////////////////////////////

    public static boolean isCategory(Object entity) {
        return isOntologyEntity(entity, TOKEN_CATEGORY_ROOT, CONCEPT_CATEGORY_ROOT);
    }

    public static boolean isRelation(Object entity) {
        return isOntologyEntity(entity, TOKEN_RELATION_ROOT, CONCEPT_RELATION_ROOT);
    }

    public static boolean isConceptEntity(Object entity) {
        return entity != null && s(entity).startsWith("concept:");
    }

    public static boolean isConceptCategory(Object e) { return isConceptEntity(e) && isCategory(e); }
    public static boolean isTokenCategory(Object e) { return !isConceptEntity(e) && isCategory(e); }
    public static boolean isConceptRelation(Object e) { return isConceptEntity(e) && isRelation(e); }
    public static boolean isTokenRelation(Object e) { return !isConceptEntity(e) && isRelation(e); }

    /** The root and every category below it; with onlyPopulated, only those with populate=true. */
    protected static Set<RTWValue> collect(String root, boolean relations, boolean onlyPopulated) {
        Set<RTWValue> result = new LinkedHashSet<RTWValue>();
        RTWValue r = KbManipulation.gpe(root);
        if (!KbManipulation.isEntity(root)) return result;
        List<RTWValue> all = new ArrayList<RTWValue>();
        all.add(r);
        all.addAll(closure(r, "specializations", false));
        for (RTWValue x : all) {
            if (relations ? !isRelation(x) : !isCategory(x)) continue;
            if (onlyPopulated && !isTrue(KbManipulation.getValue("populate", x))) continue;
            result.add(x);
        }
        return result;
    }

    public static Set<RTWValue> getTokenCategories(boolean onlyPopulated) {
        return collect(TOKEN_CATEGORY_ROOT, false, onlyPopulated);
    }

    public static Set<RTWValue> getConceptCategories(boolean onlyPopulated) {
        return collect(CONCEPT_CATEGORY_ROOT, false, onlyPopulated);
    }

    public static Set<RTWValue> getCategories(boolean onlyPopulated) {
        Set<RTWValue> s = getTokenCategories(onlyPopulated);
        s.addAll(getConceptCategories(onlyPopulated));
        return s;
    }

    public static Set<RTWValue> getTokenRelations(boolean onlyPopulated) {
        return collect(TOKEN_RELATION_ROOT, true, onlyPopulated);
    }

    public static Set<RTWValue> getConceptRelations(boolean onlyPopulated) {
        return collect(CONCEPT_RELATION_ROOT, true, onlyPopulated);
    }

    public static Set<RTWValue> getRelations(boolean onlyPopulated) {
        Set<RTWValue> s = getTokenRelations(onlyPopulated);
        s.addAll(getConceptRelations(onlyPopulated));
        return s;
    }

    protected static Set<RTWValue> filter(Set<RTWValue> in, boolean relations) {
        Set<RTWValue> out = new LinkedHashSet<RTWValue>();
        for (RTWValue x : in)
            if (relations ? isRelation(x) : isCategory(x)) out.add(x);
        return out;
    }

    /** The predicate and those reached from it through slot. */
    protected static Set<RTWValue> withSelf(RTWValue start, String slot, boolean relations) {
        Set<RTWValue> all = new LinkedHashSet<RTWValue>();
        all.add(start);
        all.addAll(closure(start, slot, false));
        return filter(all, relations);
    }

    /** The category and the categories above it. */
    public static Set<RTWValue> getAncestorCategories(RTWValue category) {
        return withSelf(category, "generalizations", false);
    }

    /** The category and the categories below it. */
    public static Set<RTWValue> getDescendentCategories(RTWValue category) {
        return withSelf(category, "specializations", false);
    }

    public static Set<RTWValue> getAncestorRelations(RTWValue relation) {
        return withSelf(relation, "generalizations", true);
    }

    public static Set<RTWValue> getDescendentRelations(RTWValue relation) {
        return withSelf(relation, "specializations", true);
    }

    /** True if a is b or one of b's ancestors. */
    public static boolean isAncestorPredicate(Object a, Object b) {
        return s(a).equals(s(b)) || closure(v(b), "generalizations", false).contains(v(a));
    }

    /** The category's ancestor categories, nearest first. */
    public static EntityIterator getCategoryAncestorIterator(RTWValue category) {
        return new EntityIterator(category, "generalizations", false, EntityIterator.CATEGORIES);
    }

    public static EntityIterator getRelationAncestorIterator(RTWValue relation) {
        return new EntityIterator(relation, "generalizations", false, EntityIterator.RELATIONS);
    }

    /** The category and the categories below it. */
    public static EntityIterator getCategoryIterator(RTWValue category) {
        return new EntityIterator(category, "specializations", true, EntityIterator.CATEGORIES);
    }

    public static EntityIterator getRelationIterator(RTWValue relation) {
        return new EntityIterator(relation, "specializations", true, EntityIterator.RELATIONS);
    }

    /** The entity and everything below it through specializations. */
    public static EntityIterator getEntityIterator(Object root) {
        return new EntityIterator(v(root), "specializations", true, EntityIterator.ALL);
    }

    /** True if this relation's values are entities (not plain strings). */
    public static boolean doesRelationEntifyInstances(RTWValue relation) {
        if (!isRelation(relation)) return false;
        RTWLocation ie = KbManipulation.getValue("instancesEntified", relation);
        return ie.isEmpty() || !ie.needScalar().asString().equalsIgnoreCase("false");
    }

    // Instances //////////////////////////////////////////////////////////////////////

    /** True if the entity is a promoted member of the category or one of its descendants. */
    public static boolean isPromotedOfCategory(RTWValue entity, RTWValue category) {
        for (RTWValue g : KbManipulation.getValue("generalizations", entity).iter())
            if (g.equals(category) || closure(g, "generalizations", false).contains(category)) return true;
        return false;
    }

    /** True if the entity is a promoted or candidate member of the category or one of its descendants. */
    public static boolean isCandidateOfCategory(RTWValue entity, RTWValue category) {
        if (isPromotedOfCategory(entity, category)) return true;
        for (RTWValue g : KbManipulation.getCandidateValues(entity, "generalizations").iter())
            if (g.equals(category) || closure(g, "generalizations", false).contains(category)) return true;
        return false;
    }

    /** A domain or range that is no category (e.g. "string") admits anything. */
    public static boolean isValueInDomain(RTWValue value, RTWValue domain) {
        return !isCategory(domain) || isPromotedOfCategory(value, domain);
    }

    public static boolean isValueInRange(RTWValue value, RTWValue range) {
        return isValueInDomain(value, range);
    }

    public static boolean isValueCandidateInDomain(RTWValue value, RTWValue domain) {
        return !isCategory(domain) || isCandidateOfCategory(value, domain);
    }

    public static boolean isValueCandidateInRange(RTWValue value, RTWValue range) {
        return isValueCandidateInDomain(value, range);
    }

    public static CategoryInstanceIterator getCategoryInstanceIterator(RTWValue category, boolean doPromoteds,
            boolean doCandidates, boolean doDescendents) {
        return new CategoryInstanceIterator(category, doPromoteds, doCandidates, doDescendents);
    }

    /**
     * Every promoted and candidate instance of the category (and with doDescendents of its
     * subcategories).
     */
    public static CategoryInstanceIterator getExhaustiveCategoryInstanceIterator(RTWValue category, boolean doDescendents) {
        return new CategoryInstanceIterator(category, true, true, doDescendents);
    }

    public static RelationPairIterator getRelationPairIterator(RTWValue relation, boolean doPromoteds,
            boolean doCandidates, boolean doDescendents) {
        return new RelationPairIterator(relation, doPromoteds, doCandidates, doDescendents);
    }

    public static RelationThreesomeIterator getRelationThreesomeIterator(RTWValue relation, boolean doPromoteds,
            boolean doCandidates, boolean doDescendents) {
        return new RelationThreesomeIterator(relation, doPromoteds, doCandidates, doDescendents);
    }

    /** Every promoted and candidate relation instance of the relation and its descendants. */
    public static RelationThreesomeIterator getExhaustiveRelationThreesomeIterator(RTWValue relation) {
        return new RelationThreesomeIterator(relation, true, true, true);
    }

    /** True if (arg1 r arg2) is promoted for some relation r strictly below the relation. */
    public static boolean hasDescendantRelation(RTWValue arg1, RTWValue relation, RTWValue arg2) {
        for (RTWValue r : getDescendentRelations(relation))
            if (!r.equals(relation) && KbManipulation.getValue(r.asString(), arg1).contains(arg2)) return true;
        return false;
    }

    // Literal strings and names //////////////////////////////////////////////////////

    /** Entity name for a literal string: "New York" gives "new_york". */
    public static String normalizeEntityName(String literal) {
        return literal.trim().toLowerCase().replaceAll("\\s+", "_");
    }

    /** The token entity named by this literal string, or null if there is none. */
    public static RTWValue getEntityHavingLiteral(String literal) {
        String name = normalizeEntityName(literal);
        if (!KbManipulation.isEntity(name)) return null;
        return KbManipulation.gpe(name);
    }

    /** The values of a location as Strings. */
    public static List<String> valueAsList(RTWLocation loc) {
        List<String> l = new ArrayList<String>();
        for (RTWValue x : loc.iter()) l.add(x.asString());
        return l;
    }

    protected static void addLiterals(RTWValue token, Collection<String> out) {
        RTWLocation ls = KbManipulation.getValue("literalstring", token);
        if (ls.isEmpty()) out.add(token.asString().replace('_', ' '));
        else for (RTWValue l : ls.iter()) out.add(l.asString());
    }

    /**
     * The literal strings of an entity: a token's own literalstring values (else its name with
     * '_' as space), a concept's through the tokens that refer to it.  With a relation, a concept
     * uses only its tokens that have values in the relation's token relation, if any do.
     */
    public static Set<String> getLiteralStrings(RTWValue entity, RTWValue relation) {
        Set<String> out = new LinkedHashSet<String>();
        if (isConceptEntity(entity) && !isCategory(entity) && !isRelation(entity)) {
            List<RTWValue> tokens = new ArrayList<RTWValue>();
            for (RTWValue t : KbManipulation.getValue("referredtobytoken", entity).iter()) tokens.add(t);
            if (relation != null && isRelation(relation)) {
                RTWValue tr = KbManipulation.getValue("tokenrelation", relation).intoScalar();
                List<RTWValue> used = new ArrayList<RTWValue>();
                if (tr != null && !tr.isNull())
                    for (RTWValue t : tokens)
                        if (!KbManipulation.getValue(tr.asString(), t).isEmpty()
                            || !KbManipulation.getCandidateValues(t, tr.asString()).isEmpty()) used.add(t);
                if (!used.isEmpty()) tokens = used;
            }
            for (RTWValue t : tokens) addLiterals(t, out);
        } else {
            addLiterals(entity, out);
        }
        return out;
    }

    /** The first of the entity's literal strings. */
    public static String getBestLiteralString(RTWValue entity, RTWValue relation) {
        Set<String> l = getLiteralStrings(entity, relation);
        return l.isEmpty() ? entity.asString() : l.iterator().next();
    }

    /** "concept:city:pittsburgh" gives concept:city. */
    public static RTWValue getCategoryFromConceptName(RTWValue conceptName) {
        String n = conceptName.asString();
        int i = n.indexOf(':', 8);
        if (!n.startsWith("concept:") || i < 0) return null;
        return KbManipulation.gpe(n.substring(0, i));
    }

    /** "concept:city:pittsburgh" gives "pittsburgh". */
    public static String getTokenFromConceptName(RTWValue conceptName) {
        String n = conceptName.asString();
        int i = n.indexOf(':', 8);
        return (n.startsWith("concept:") && i >= 0) ? n.substring(i + 1) : n;
    }

    /**
     * The concept name for a token in a category: "concept:&lt;category&gt;:&lt;token&gt;".  With
     * makeUnique, a name already in the KB or in taken gets the first free suffix _2, _3, ...;
     * the returned name is added to taken.
     */
    public static String normalizeConceptName(String token, Object category, boolean makeUnique, Set<String> taken) {
        String cat = s(category);
        if (cat.startsWith("concept:")) cat = cat.substring(8);
        String base = "concept:" + cat + ":" + normalizeEntityName(token);
        String name = base;
        for (int n = 2; makeUnique && (KbManipulation.isEntity(name) || (taken != null && taken.contains(name))); n++)
            name = base + "_" + n;
        if (taken != null) taken.add(name);
        return name;
    }

    // Constraints ////////////////////////////////////////////////////////////////////

    /**
     * The predicates excluded by a set of positive ones (each taken with its ancestors): their
     * mutexpredicates with descendants, less their mutexexceptions with descendants, as the
     * training data iterators reckon negatives.
     */
    protected static Set<RTWValue> getMutexes(Collection<RTWValue> positives, boolean relations) {
        Set<RTWValue> preds = new HashSet<RTWValue>();
        for (RTWValue p : positives) {
            preds.add(p);
            preds.addAll(closure(p, "generalizations", false));
        }
        Set<RTWValue> mutex = new HashSet<RTWValue>();
        Set<RTWValue> exceptions = new HashSet<RTWValue>();
        for (RTWValue p : preds) {
            for (RTWValue m : KbManipulation.getValue("mutexpredicates", p).iter()) {
                mutex.add(m);
                mutex.addAll(closure(m, "specializations", false));
            }
            for (RTWValue m : KbManipulation.getValue("mutexexceptions", p).iter()) {
                exceptions.add(m);
                exceptions.addAll(closure(m, "specializations", false));
            }
        }
        mutex.removeAll(exceptions);
        Set<RTWValue> out = new HashSet<RTWValue>();
        for (RTWValue m : mutex)
            if (relations ? isRelation(m) : isCategory(m)) out.add(m);
        return out;
    }

    protected static Set<RTWValue> getMutexes(RTWValue positive, boolean relations) {
        Set<RTWValue> s = new HashSet<RTWValue>();
        s.add(positive);
        return getMutexes(s, relations);
    }

    /**
     * A message if the category is excluded (mutually exclusive, and no exception) by a category
     * the instance already belongs to (promoted, or also as a candidate with checkCandidates),
     * else null.  With forceTokenChecks a concept instance is also checked through its tokens and
     * the token category.
     */
    public static String checkCategoryInstanceForMutex(RTWValue instance, RTWValue category,
            boolean checkCandidates, boolean forceTokenChecks) {
        for (RTWValue p : getValuesOf(instance, "generalizations", checkCandidates)) {
            if (!isCategory(p)) continue;
            if (getMutexes(p, false).contains(category))
                return instance + " cannot be a " + category + " because it is a " + p + " (mutex)";
        }
        if (forceTokenChecks && isConceptEntity(instance)) {
            RTWValue tc = KbManipulation.getValue("tokencategory", category).intoScalar();
            if (!tc.isNull())
                for (RTWValue t : KbManipulation.getValue("referredtobytoken", instance).iter()) {
                    String msg = checkCategoryInstanceForMutex(t, tc, checkCandidates, false);
                    if (msg != null) return msg;
                }
        }
        return null;
    }

    protected static List<RTWValue> getValuesOf(RTWValue entity, String slot, boolean candidates) {
        List<RTWValue> l = new ArrayList<RTWValue>();
        for (RTWValue x : KbManipulation.getValue(slot, entity).iter()) l.add(x);
        if (candidates)
            for (RTWValue x : KbManipulation.getCandidateValues(entity, slot).iter()) l.add(x);
        return l;
    }

    /**
     * A message if the relation is excluded (mutually exclusive, and no exception) by a relation
     * that already holds between arg1 and arg2 (promoted, or also as a candidate with
     * checkCandidates), else null.  With forceTokenChecks concept arguments are also checked
     * through their tokens and the token relation.
     */
    public static String checkRelationInstanceForMutex(RTWValue arg1, RTWValue relation, RTWValue arg2,
            boolean checkCandidates, boolean forceTokenChecks) {
        for (String r : KbManipulation.getSubSlots(arg1)) {
            if (!isRelation(r) || !getValuesOf(arg1, r, checkCandidates).contains(arg2)) continue;
            if (getMutexes(KbManipulation.gpe(r), true).contains(relation))
                return "(" + arg1 + " " + relation + " " + arg2 + ") clashes with (" + arg1 + " " + r + " " + arg2 + ") (mutex)";
        }
        if (forceTokenChecks && isConceptEntity(arg1) && isConceptEntity(arg2)) {
            RTWValue tr = KbManipulation.getValue("tokenrelation", relation).intoScalar();
            if (!tr.isNull())
                for (RTWValue t1 : KbManipulation.getValue("referredtobytoken", arg1).iter())
                    for (RTWValue t2 : KbManipulation.getValue("referredtobytoken", arg2).iter()) {
                        String msg = checkRelationInstanceForMutex(t1, tr, t2, checkCandidates, false);
                        if (msg != null) return msg;
                    }
        }
        return null;
    }

    /** The tokens that stand for an entity when known negatives (kept on token predicates) are checked. */
    protected static List<RTWValue> tokensOf(RTWValue entity, boolean candidateTokens, boolean viaTokens) {
        List<RTWValue> l = new ArrayList<RTWValue>();
        if (!viaTokens || !isConceptEntity(entity)) {
            l.add(entity);
            return l;
        }
        for (RTWValue t : KbManipulation.getValue("referredtobytoken", entity).iter()) l.add(t);
        if (candidateTokens)
            for (RTWValue t : KbManipulation.getCandidateValues(entity, "referredtobytoken").iter()) l.add(t);
        return l;
    }

    protected static RTWValue tokenPredicate(RTWValue pred, String slot, boolean viaTokens) {
        if (!viaTokens || !isConceptEntity(pred)) return pred;
        RTWValue t = KbManipulation.getValue(slot, pred).intoScalar();
        return (t == null || t.isNull()) ? pred : t;
    }

    /**
     * A message if the instance is a known negative of the category (or, with checkAncestors, of
     * one of its ancestors), else null.  With viaTokens a concept is checked through the tokens
     * that refer to it (also its candidate tokens with candidateTokens), and a concept category
     * through its token category.
     */
    public static String checkCategoryInstanceWithKnownNegatives(RTWValue instance, RTWValue category,
            boolean checkAncestors, boolean candidateTokens, boolean viaTokens) {
        List<RTWValue> cats = new ArrayList<RTWValue>();
        cats.add(category);
        if (checkAncestors) cats.addAll(getAncestorCategories(category));
        List<RTWValue> insts = tokensOf(instance, candidateTokens, viaTokens);
        insts.add(instance);
        for (RTWValue c : cats) {
            RTWLocation kn = KbManipulation.getValue("knownnegatives", tokenPredicate(c, "tokencategory", viaTokens));
            RTWLocation knc = KbManipulation.getValue("knownnegatives", c);
            for (RTWValue i : insts)
                if (kn.contains(i) || knc.contains(i))
                    return instance + " is a known negative of " + c;
        }
        return null;
    }

    protected static boolean listHolds(RTWLocation kn, RTWValue a1, RTWValue a2) {
        for (RTWValue x : kn.iter()) {
            if (!(x instanceof RTWListValue)) continue;
            RTWListValue l = (RTWListValue) x;
            if (l.size() == 2 && l.get(0).asString().equals(a1.asString()) && l.get(1).asString().equals(a2.asString()))
                return true;
        }
        return false;
    }

    /**
     * A message if (arg1, arg2) is a known negative of the relation (or, with checkAncestors, of
     * one of its ancestors), else null.  A relation's known negatives are two-element lists
     * [arg1, arg2] kept on the relation; for a relation that only mirrors its populated inverse
     * they are kept on the inverse, with the arguments swapped.  viaTokens and candidateTokens work as
     * for categories.
     */
    public static String checkRelationInstanceWithKnownNegatives(RTWValue relation, RTWValue arg1, RTWValue arg2,
            boolean checkAncestors, boolean candidateTokens, boolean viaTokens) {
        List<RTWValue> rels = new ArrayList<RTWValue>();
        rels.add(relation);
        if (checkAncestors) rels.addAll(getAncestorRelations(relation));
        List<RTWValue> a1s = tokensOf(arg1, candidateTokens, viaTokens);
        a1s.add(arg1);
        List<RTWValue> a2s = tokensOf(arg2, candidateTokens, viaTokens);
        a2s.add(arg2);
        for (RTWValue r : rels) {
            for (RTWValue rr : new RTWValue[] {r, tokenPredicate(r, "tokenrelation", viaTokens)}) {
                RTWLocation kn = KbManipulation.getValue("knownnegatives", rr);
                RTWValue inv = KbManipulation.getValue("inverse", rr).intoScalar();
                RTWLocation ikn = (inv == null || inv.isNull()) ? null : KbManipulation.getValue("knownnegatives", inv);
                for (RTWValue a1 : a1s)
                    for (RTWValue a2 : a2s)
                        if (listHolds(kn, a1, a2) || (ikn != null && listHolds(ikn, a2, a1)))
                            return "(" + arg1 + " " + relation + " " + arg2 + ") is a known negative of " + r;
            }
        }
        return null;
    }

    /**
     * A message if (arg1 relation arg2) breaks the relation's antireflexive or antisymmetric
     * setting, else null.
     */
    public static String checkMiscRelationConstraints(RTWValue arg1, RTWValue relation, RTWValue arg2) {
        if (isTrue(KbManipulation.getValue("antireflexive", relation)) && arg1.equals(arg2))
            return "(" + arg1 + " " + relation + " " + arg2 + ") breaks antireflexivity";
        if (isTrue(KbManipulation.getValue("antisymmetric", relation)) && !arg1.equals(arg2)
            && KbManipulation.isEntity(arg2.asString())
            && KbManipulation.getValue(relation.asString(), arg2).contains(arg1))
            return "(" + arg1 + " " + relation + " " + arg2 + ") breaks antisymmetry";
        return null;
    }

    /**
     * True if the literal string suits the category's instanceType: "proper" wants a capital
     * first letter, "common" a lower-case one, "all" (or none) anything.
     */
    public static boolean satisfiesInstanceType(String literal, Object category) {
        RTWValue it = KbManipulation.getValue("instanceType", v(category)).intoScalar();
        if (it == null || it.isNull() || literal.isEmpty()) return true;
        char c = literal.charAt(0);
        if (it.asString().equals("proper")) return !Character.isLowerCase(c);
        if (it.asString().equals("common")) return !Character.isUpperCase(c);
        return true;
    }

    /**
     * A message if none of the entity's literal strings suits the category's instanceType (the
     * relation, if given, only goes into the message), else null.
     */
    public static String entitySatisfiesInstanceType(RTWValue entity, RTWValue category, RTWValue relation) {
        Set<String> literals = getLiteralStrings(entity, null);
        for (String l : literals)
            if (satisfiesInstanceType(l, category)) return null;
        return "no literal string of " + entity + " " + literals + " suits the instanceType of " + category
            + (relation == null ? "" : " (" + relation + ")");
    }

    /** True if the value at the location has a NELLDefinition source. */
    public static boolean isNELLDefinition(RTWLocation loc, Object value) {
        for (SourceProb sp : KbManipulation.getAllSourceProbs(loc, v(value)))
            if ("NELLDefinition".equals(sp.getAgent())) return true;
        return false;
    }

    // Training data //////////////////////////////////////////////////////////////////

    /**
     * Training examples for every promoted instance under the concept category root, or (useTokens)
     * for every token under the token category root: tokens are only candidates there, and take
     * their categories from the concepts they refer to.
     * @param categories if non-null, only these categories appear in the examples.
     * @param maxIteration if non-null, only evidence from this iteration or earlier counts.
     */
    public static Iterator<CategoryTrainingExample> getCategoryTrainingDataIterator(Set<RTWValue> categories,
            boolean useTokens, Integer maxIteration) {
        RTWValue root = KbManipulation.gpe(useTokens ? TOKEN_CATEGORY_ROOT : CONCEPT_CATEGORY_ROOT);
        return new CategoryTrainingDataIterator(new CategoryInstanceIterator(root, true, useTokens, true),
                categories, maxIteration);
    }

    /**
     * Training examples for every argument pair promoted in a token (useTokens) or concept
     * relation: positives are its relations and their ancestors, negatives the relations
     * mutually exclusive with those and the known negatives.  A pair of tokens also takes the
     * promoted relations of the concepts they refer to, mapped through tokenrelation.
     */
    public static Iterator<RelationTrainingExample> getRelationTrainingDataIterator(final Set<RTWValue> relations,
            boolean useTokens, final Integer maxIteration) {
        final Map<Pair<RTWValue,RTWValue>,Set<RTWValue>> pos = new HashMap<Pair<RTWValue,RTWValue>,Set<RTWValue>>();
        final Map<Pair<RTWValue,RTWValue>,Set<RTWValue>> gold = new HashMap<Pair<RTWValue,RTWValue>,Set<RTWValue>>();
        final List<Pair<RTWValue,RTWValue>> order = new ArrayList<Pair<RTWValue,RTWValue>>();
        List<RelationThreesomeIterator.Threesome> instances = new ArrayList<RelationThreesomeIterator.Threesome>();
        Iterators.addAll(instances, new RelationThreesomeIterator(
                KbManipulation.gpe(useTokens ? TOKEN_RELATION_ROOT : CONCEPT_RELATION_ROOT), true, false, true));
        // With useTokens the promoted concept relation instances follow: each gives its relation,
        // mapped through tokenrelation, to the pairs of tokens that refer to its arguments
        int ownInstances = instances.size();
        if (useTokens)
            Iterators.addAll(instances, new RelationThreesomeIterator(KbManipulation.gpe(CONCEPT_RELATION_ROOT), true, false, true));
        for (int i = 0; i < instances.size(); i++) {
            RelationThreesomeIterator.Threesome t = instances.get(i);
            RTWLocation loc = KbManipulation.getLoc(t.arg1, t.relation.asString());
            if (maxIteration != null) {
                boolean old = false;
                for (SourceProb sp : KbManipulation.getSourceProbs(loc, t.arg2, SourceProb.AgentType.EVIDENCE))
                    if (sp.getIteration() <= maxIteration) old = true;
                if (!old) continue;
            }
            boolean fromConcepts = i >= ownInstances;
            RTWValue relation = fromConcepts ? KbManipulation.getValue("tokenrelation", t.relation).intoScalar() : t.relation;
            if (relation == null || relation.isNull()) continue;
            boolean isGold = KbManipulation.hasSourceProb(loc, t.arg2, SourceProb.AgentType.GOLD);
            for (RTWValue arg1 : fromConcepts ? KbManipulation.getValue("referredtobytoken", t.arg1).iter() : t.arg1.iter())
                for (RTWValue arg2 : fromConcepts ? KbManipulation.getValue("referredtobytoken", t.arg2).iter() : t.arg2.iter()) {
                    Pair<RTWValue,RTWValue> key = new Pair<RTWValue,RTWValue>(arg1, arg2);
                    if (!pos.containsKey(key)) {
                        pos.put(key, new HashSet<RTWValue>());
                        gold.put(key, new HashSet<RTWValue>());
                        order.add(key);
                    }
                    pos.get(key).add(relation);
                    pos.get(key).addAll(getAncestorRelations(relation));
                    if (isGold) {
                        gold.get(key).add(relation);
                        gold.get(key).addAll(getAncestorRelations(relation));
                    }
                }
        }
        final Set<RTWValue> allRelations = useTokens ? getTokenRelations(false) : getConceptRelations(false);
        return new SimpleIterator<RelationTrainingExample>() {
            int i = 0;
            { primeSimpleIterator(); }
            protected RelationTrainingExample getNext() {
                if (i >= order.size()) return null;
                Pair<RTWValue,RTWValue> key = order.get(i++);
                Set<RTWValue> p = pos.get(key), g = gold.get(key);
                Set<RTWValue> n = new HashSet<RTWValue>(), gn = new HashSet<RTWValue>();
                n.addAll(getMutexes(p, true));
                gn.addAll(getMutexes(g, true));
                for (RTWValue r : allRelations)
                    if (checkRelationInstanceWithKnownNegatives(r, key.getLeft(), key.getRight(), false, false, false) != null) {
                        n.add(r);
                        gn.add(r);
                    }
                n.removeAll(p);
                gn.removeAll(p);
                if (relations != null) {
                    p.retainAll(relations);
                    n.retainAll(relations);
                    g.retainAll(relations);
                    gn.retainAll(relations);
                }
                return new RelationTrainingExample(key.getLeft(), key.getRight(), p, n, g, gn);
            }
        };
    }

    // Writing ////////////////////////////////////////////////////////////////////////

    /** Writes a put of value into (loc slot) carrying the source of sp. */
    public static void writePutValueWithSourceProb(TheoCommandOutputStream out, String slot, RTWLocation loc,
            RTWValue value, SourceProb sp) {
        RTWPutValueCommand cmd = new RTWPutValueCommand(slot, loc, value, sp.getProb(), sp.getAgent(),
                sp.getAgentType(), sp.getDateString(), sp.getIteration(), sp.getComment());
        cmd.setEntityIsLiteral(false);
        cmd.setValueIsLiteral(false);
        out.write(cmd);
    }

    /**
     * Records that the literal strings name the concept (score 1) or not (score 0): each
     * literal's token gets a referstoconcept belief with that probability.  Given a category
     * instead of a concept, the concept named after the first literal in that category is
     * promoted into it first.
     */
    public static void makeConceptSynonym(TheoCommandOutputStream out, RTWValue concept, List<String> literals,
            double score, String sourceName, SourceProb.AgentType agentType, String sourceDate, int iteration,
            String comment) {
        if (literals.isEmpty()) return;
        if (isCategory(concept)) {
            RTWValue category = concept;
            concept = new RTWStringValue(normalizeConceptName(literals.get(0), category, false, null));
            RTWPutValueCommand cmd = new RTWPutValueCommand("generalizations", KbManipulation.getLoc(concept),
                    category, score, sourceName, agentType, sourceDate, iteration, comment);
            cmd.setEntityIsLiteral(false);
            cmd.setValueIsLiteral(false);
            out.write(cmd);
        }
        for (String literal : literals) {
            RTWPutValueCommand cmd = new RTWPutValueCommand("referstoconcept", KbManipulation.getLoc(literal), concept,
                    score, sourceName, agentType, sourceDate, iteration, comment);
            cmd.setEntityIsLiteral(true);
            cmd.setValueIsLiteral(false);
            out.write(cmd);
        }
    }

    /**
     * Copies one candidate value that a token holds in tokenSlot up to the concept, in the
     * matching concept slot (conceptrelation / conceptcategory, or the same slot), mapping a
     * token value to the concepts it refers to.  With dontAddNewCandidates only values the
     * concept already has as candidates get the token's sources.
     */
    public static void addTokenCandidateToConcept(TheoCommandOutputStream out, RTWValue concept, RTWValue token,
            RTWValue tokenSlot, RTWValue tokenCandidate, boolean dontAddNewCandidates) {
        RTWValue conceptSlot = tokenSlot;
        RTWValue cr = KbManipulation.getValue("conceptrelation", tokenSlot).intoScalar();
        if (cr != null && !cr.isNull()) conceptSlot = cr;
        List<RTWValue> values = new ArrayList<RTWValue>();
        if (tokenSlot.asString().equals("generalizations")) {
            RTWValue cc = KbManipulation.getValue("conceptcategory", tokenCandidate).intoScalar();
            values.add((cc == null || cc.isNull()) ? tokenCandidate : cc);
        } else if (KbManipulation.isEntity(tokenCandidate.asString())
                   && !KbManipulation.getValue("referstoconcept", tokenCandidate).isEmpty()) {
            for (RTWValue c : KbManipulation.getValue("referstoconcept", tokenCandidate).iter()) values.add(c);
        } else {
            values.add(tokenCandidate);
        }
        RTWLocation tokenLoc = KbManipulation.getLoc(token, tokenSlot.asString());
        RTWLocation conceptLoc = KbManipulation.getLoc(concept, conceptSlot.asString());
        for (RTWValue value : values) {
            if (dontAddNewCandidates && !KbManipulation.getCandidateValues(conceptLoc).contains(value)) continue;
            for (SourceProb sp : KbManipulation.getAllSourceProbs(KbManipulation.getCandidateValues(tokenLoc), tokenCandidate))
                writePutValueWithSourceProb(out, "candidateValues", conceptLoc, value, sp);
        }
    }

    // History ////////////////////////////////////////////////////////////////////////

    /** The history events of the agent (see the class comment). */
    protected static List<RTWValue> getHistoryEvents(String agent) {
        List<RTWValue> l = new ArrayList<RTWValue>();
        if (!KbManipulation.isEntity(HISTORY_EVENT)) return l;
        for (RTWValue e : KbManipulation.getValue("specializations", HISTORY_EVENT).iter())
            if (KbManipulation.getValue("eventAgent", e).contains(new RTWStringValue(agent))) l.add(e);
        return l;
    }

    /**
     * The greatest iteration the agent has run, -1 if it never ran, or null if one of its
     * events has no iteration (its commands were only partly applied).
     */
    public static Integer getGreatestIterationForAgent(String agent) {
        int max = -1;
        for (RTWValue e : getHistoryEvents(agent)) {
            RTWLocation it = KbManipulation.getValue("iteration", e);
            if (it.isEmpty()) return null;
            max = Math.max(max, it.needScalar().asInteger());
        }
        return max;
    }

    /** The entity name of the agent's latest history event, or null if it never ran. */
    public static String getMostRecentHistoryEventForAgent(String agent) {
        String best = null;
        int bestIter = Integer.MIN_VALUE;
        String bestDate = "";
        for (RTWValue e : getHistoryEvents(agent)) {
            RTWValue it = KbManipulation.getValue("iteration", e).intoScalar();
            int iter = (it == null || it.isNull()) ? -1 : it.asInteger();
            RTWValue d = KbManipulation.getValue("dateString", e).intoScalar();
            String date = (d == null || d.isNull()) ? "" : d.asString();
            if (best == null || iter > bestIter || (iter == bestIter && date.compareTo(bestDate) > 0)) {
                best = e.asString();
                bestIter = iter;
                bestDate = date;
            }
        }
        return best;
    }

    // Store ////////////////////////////////////////////////////////////////////////

    /** Reopens the open KB read-only. */
    public static void setReadOnly() {
        KbManipulation.setDbFilePath(KbManipulation.dbFilePath, true);
    }

    /** Reopens the open KB for writing. */
    public static void setReadWrite() {
        KbManipulation.setDbFilePath(KbManipulation.dbFilePath, false);
    }

    // Value text form ////////////////////////////////////////////////////////////////

    public static RTWValue parseRTWValue(String s) {
        return RTWValue.parse(s);
    }

    public static String RTWValueToMachineString(RTWValue value) {
        return value.toMachineString();
    }

    public static byte[] RTWValueToUTF8(RTWValue value) {
        try {
            return value.toMachineString().getBytes("UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
