/*
 * Checks KbUtility's ontology queries, its mutual-exclusion and constraint checks, and its
 * iterators over instances and training data. Each test runs against a small KB that SmallKb.build
 * writes into a fresh temporary folder. The constants name concept entities of that KB, and v and
 * set turn short names into concept values so expected sets compare equal to what the KB returns.
 * The last test runs CVFoldIdentifier over three folds and checks that every entity-category pair
 * is held out in some fold and that none is held out in two.
 */
package edu.cmu.ml.rtw.kb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The ontology rules and iterators of KbUtility over the small KB of SmallKb. */
public class KbUtilityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each test builds the KB anew in its own folder, so no test sees another's changes; tearDown
     * closes it again.
     */
    @Before public void setUp() throws Exception {
        SmallKb.build(tmp.newFolder().getPath() + "/kb.tch");
    }

    @After public void tearDown() {
        KbManipulation.closeDBs();
    }

    /**
     * All of these start with "concept:", so v leaves them as they are.
     */
    static final String BOB = "concept:athlete:bob", MARY = "concept:person:mary", ACME = "concept:organization:acme",
        PITTSBURGH = "concept:city:pittsburgh", BOSTON = "concept:city:boston",
        PENNSYLVANIA = "concept:location:pennsylvania", ZORRO = "concept:zorro";

    /** A value; a short name gets the "concept:" prefix. */
    static RTWValue v(String s) { return new RTWStringValue(s.startsWith("concept:") ? s : "concept:" + s); }

    /**
     * Each name is passed through v, so set("city") and set(PITTSBURGH) compare equal to values
     * read from the KB; a repeated name adds nothing.
     */
    static Set<RTWValue> set(String... s) {
        Set<RTWValue> r = new HashSet<RTWValue>();
        for (String x : s) r.add(v(x));
        return r;
    }

    @Test public void ancestryTellsCategoriesRelationsAndInstancesApart() {
        // everypromotedthing counts as a category while everycandidatething does not, and the
        // instance Pittsburgh is not one either.
        assertTrue(KbUtility.isCategory(v("city")));
        assertTrue(KbUtility.isCategory("concept:everypromotedthing"));
        assertFalse(KbUtility.isCategory(v(PITTSBURGH)));
        assertFalse(KbUtility.isCategory(v("everycandidatething")));
        assertTrue(KbUtility.isRelation("concept:livesin"));
        assertFalse(KbUtility.isRelation(v("city")));
        assertTrue(KbUtility.isConceptCategory(v("concept:city")));
        // Ancestor and descendent sets include the category itself: city gives city, location and
        // everypromotedthing, and person's descendents include person.
        assertEquals(set("city", "location", "everypromotedthing"), KbUtility.getAncestorCategories(v("city")));
        assertEquals(set("person", "athlete"), KbUtility.getDescendentCategories(v("person")));
        assertEquals(set("livesin", "relatedto"), KbUtility.getAncestorRelations(v("livesin")));
        // The boolean alone decides whether abstraction is in the result: true leaves it out and
        // false keeps it.
        assertFalse(KbUtility.getConceptCategories(true).contains(v("abstraction")));
        assertTrue(KbUtility.getConceptCategories(false).contains(v("abstraction")));
    }

    @Test public void mutualExclusionHonoursExceptionsAndCandidates() {
        // A non-null result marks a clash: Bob, an athlete, clashes with city, while Acme passes
        // for city but clashes with location.
        assertNotNull(KbUtility.checkCategoryInstanceForMutex(v(BOB), v("city"), false, false));
        assertNull(KbUtility.checkCategoryInstanceForMutex(v(PITTSBURGH), v("city"), false, false));
        assertNull(KbUtility.checkCategoryInstanceForMutex(v(ACME), v("city"), false, false));
        assertNotNull(KbUtility.checkCategoryInstanceForMutex(v(ACME), v("location"), false, false));
        assertNull(KbUtility.checkCategoryInstanceForMutex(v(ZORRO), v("location"), false, false));
        // For Zorro and location, changing only the third argument from false to true turns a null
        // result into a non-null one.
        assertNotNull(KbUtility.checkCategoryInstanceForMutex(v(ZORRO), v("location"), true, false));
        assertNotNull(KbUtility.checkRelationInstanceForMutex(v(BOB), v("worksin"), v(PITTSBURGH), false, false));
        assertNull(KbUtility.checkRelationInstanceForMutex(v(MARY), v("livesin"), v(BOSTON), false, false));
    }

    @Test public void domainRangeAndRelationConstraints() {
        assertTrue(KbUtility.isValueCandidateInDomain(v(BOB), v("person")));
        assertFalse(KbUtility.isValueCandidateInDomain(v(PITTSBURGH), v("person")));
        // Zorro passes the candidate range check for person but fails the plain range check.
        assertTrue(KbUtility.isValueCandidateInRange(v(ZORRO), v("person")));
        assertFalse(KbUtility.isValueInRange(v(ZORRO), v("person")));
        // knows from Bob to himself is rejected, and locatedin is rejected from Pennsylvania to
        // Pittsburgh but accepted the other way round, so argument order matters.
        assertNotNull(KbUtility.checkMiscRelationConstraints(v(BOB), v("knows"), v(BOB)));
        assertNotNull(KbUtility.checkMiscRelationConstraints(v(PENNSYLVANIA), v("locatedin"), v(PITTSBURGH)));
        assertNull(KbUtility.checkMiscRelationConstraints(v(PITTSBURGH), v("locatedin"), v(PENNSYLVANIA)));
        assertNull(KbUtility.entitySatisfiesInstanceType(v(PITTSBURGH), v("city"), null));
        assertNotNull(KbUtility.entitySatisfiesInstanceType(v(BOSTON), v("city"), null));
    }

    @Test public void knownNegativesReachDownFromAncestors() {
        // Mary is a known negative for city in any case; Acme becomes one only when the first
        // boolean is true.
        assertNotNull(KbUtility.checkCategoryInstanceWithKnownNegatives(v(MARY), v("city"), false, false, true));
        assertNull(KbUtility.checkCategoryInstanceWithKnownNegatives(v(ACME), v("city"), false, false, true));
        assertNotNull(KbUtility.checkCategoryInstanceWithKnownNegatives(v(ACME), v("city"), true, false, true));
        // For livesin, Mary with Pittsburgh gives a result but Bob with Pittsburgh does not; Bob
        // livesin Pittsburgh is one of the promoted triples listed in
        // relationIteratorsAndTrainingData.
        assertNotNull(KbUtility.checkRelationInstanceWithKnownNegatives(v("livesin"), v(MARY), v(PITTSBURGH), true, false, false));
        assertNull(KbUtility.checkRelationInstanceWithKnownNegatives(v("livesin"), v(BOB), v(PITTSBURGH), true, false, false));
    }

    @Test public void categoryTrainingDataFollowsMutexesGoldAndIterationBound() {
        Map<String, CategoryTrainingExample> ex = new HashMap<String, CategoryTrainingExample>();
        // Examples are keyed by entity string so they can be looked up by the constants; the last
        // argument is null here and 4 in the second loop.
        for (Iterator<CategoryTrainingExample> it = KbUtility.getCategoryTrainingDataIterator(null, false, null); it.hasNext();) {
            CategoryTrainingExample e = it.next();
            ex.put(e.getEntity().asString(), e);
        }
        // Bob's positives are athlete and every ancestor of it, and his negatives include location
        // and city, the categories his mutex check clashed with.
        assertEquals(set("athlete", "person", "everypromotedthing"), new HashSet<RTWValue>(ex.get(BOB).getPositiveCategories()));
        assertTrue(ex.get(BOB).getNegativeCategories().containsAll(set("location", "city")));
        assertTrue(ex.get(PITTSBURGH).getGoldPositives().contains(v("city")));
        assertTrue(ex.get(MARY).getNegativeCategories().contains(v("city")));
        // Acme has location among its negatives but not city, matching the mutex results where
        // Acme passed city and failed location.
        assertFalse(ex.get(ACME).getNegativeCategories().contains(v("city")));
        assertTrue(ex.get(ACME).getNegativeCategories().contains(v("location")));

        // With 4 as the last argument, Bob does not appear at all, although he did with null.
        for (Iterator<CategoryTrainingExample> it = KbUtility.getCategoryTrainingDataIterator(null, false, 4); it.hasNext();)
            assertFalse(it.next().getEntity().equals(v(BOB)));
    }

    @Test public void relationIteratorsAndTrainingData() {
        Set<String> promoted = new HashSet<String>();
        // The promoted walk under relatedto yields exactly three triples, one each for livesin,
        // locatedin and worksin; each Threesome prints as (arg1 relation arg2) with full concept
        // names.
        for (Iterator<RelationThreesomeIterator.Threesome> it = KbUtility.getRelationThreesomeIterator(v("relatedto"), true, false, true); it.hasNext();)
            promoted.add(it.next().toString());
        Set<String> expected = new HashSet<String>();
        expected.add("(" + BOB + " concept:livesin " + PITTSBURGH + ")");
        expected.add("(" + PITTSBURGH + " concept:locatedin " + PENNSYLVANIA + ")");
        expected.add("(" + MARY + " concept:worksin " + BOSTON + ")");
        assertEquals(expected, promoted);
        Set<String> all = new HashSet<String>();
        for (Iterator<RelationThreesomeIterator.Threesome> it = KbUtility.getExhaustiveRelationThreesomeIterator(v("livesin")); it.hasNext();)
            all.add(it.next().toString());
        // The exhaustive walk for livesin also returns Mary livesin Boston, which the promoted set
        // lacks.
        assertTrue(all.contains("(" + MARY + " concept:livesin " + BOSTON + ")"));

        RelationTrainingExample bob = null;
        for (Iterator<RelationTrainingExample> it = KbUtility.getRelationTrainingDataIterator(null, false, null); it.hasNext();) {
            RelationTrainingExample e = it.next();
            if (e.getArg1().equals(v(BOB))) bob = e;
        }
        // Bob's positives are livesin and its ancestor relatedto; worksin is his only negative,
        // matching the worksin clash found for Bob earlier.
        assertEquals(set("livesin", "relatedto"), new HashSet<RTWValue>(bob.getPositiveRelations()));
        assertEquals(set("worksin"), new HashSet<RTWValue>(bob.getNegativeRelations()));
    }

    @Test public void entityIteratorsLiteralsAndHistory() {
        Set<RTWValue> anc = new HashSet<RTWValue>();
        // Unlike getAncestorCategories, this iterator leaves out the category itself, so athlete
        // yields only person and everypromotedthing.
        for (Iterator<RTWValue> it = KbUtility.getCategoryAncestorIterator(v("athlete")); it.hasNext();) anc.add(it.next());
        assertEquals(set("person", "everypromotedthing"), anc);
        Set<RTWValue> people = new HashSet<RTWValue>();
        for (Iterator<RTWValue> it = KbUtility.getExhaustiveCategoryInstanceIterator(v("person"), true); it.hasNext();) people.add(it.next());
        // Zorro is listed with Bob and Mary, although it passed only the candidate range check for
        // person.
        assertEquals(set(BOB, MARY, ZORRO), people);
        // Pittsburgh keeps its cased literal string, while Boston's comes back as the lower-case
        // name.
        assertEquals("[Pittsburgh]", KbUtility.getLiteralStrings(v(PITTSBURGH), null).toString());
        assertEquals("[boston]", KbUtility.getLiteralStrings(v(BOSTON), null).toString());
        // An agent with no history gives -1 rather than null; MBL's greatest iteration is 3, and
        // its most recent history event carries 003 in its name.
        assertEquals(Integer.valueOf(3), KbUtility.getGreatestIterationForAgent("MBL"));
        assertEquals(Integer.valueOf(-1), KbUtility.getGreatestIterationForAgent("NELLUpdate"));
        assertEquals("nellhistoryevent_r1_003_mbl", KbUtility.getMostRecentHistoryEventForAgent("MBL"));
    }

    @Test public void crossValidationFoldsHoldOutEachPairExactlyOnce() {
        // For each of the three folds, a fresh full iterator and a filtered one are walked in
        // step, so they must yield the same entities in the same order.
        CVFoldIdentifier cv = new CVFoldIdentifier(3);
        Map<String, Integer> heldOut = new HashMap<String, Integer>();
        int pairs = 0;
        for (int fold = 0; fold < 3; fold++) {
            Iterator<CategoryTrainingExample> all = KbUtility.getCategoryTrainingDataIterator(null, false, null);
            Iterator<CategoryTrainingExample> kept = cv.getFilteredTrainingIterator(
                KbUtility.getCategoryTrainingDataIterator(null, false, null), fold);
            while (all.hasNext()) {
                CategoryTrainingExample e = all.next(), k = kept.next();
                assertEquals(e.getEntity(), k.getEntity());
                for (RTWValue c : e.getPositiveCategories()) {
                    // Positive pairs are counted only in fold 0, because every fold walks the same
                    // examples.
                    if (fold == 0) pairs++;
                    boolean test = cv.isPredictionInTestSet(e, c, fold);
                    // A pair stays in the filtered positives exactly when it is not in that fold's
                    // test set.
                    assertEquals(!test, k.getPositiveCategories().contains(c));
                    // merge counts, for each entity-category key, how many folds hold it out.
                    if (test) heldOut.merge(e.getEntity() + " " + c, 1, Integer::sum);
                }
            }
            assertFalse(kept.hasNext());
        }
        // For example, with 10 positive pairs heldOut must have 10 keys, so every pair was held
        // out in at least one fold.
        assertEquals(pairs, heldOut.size());
        assertFalse(heldOut.containsValue(2));
    }
}
