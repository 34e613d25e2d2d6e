/*
 * Tests TCHStoreMap directly, then KbManipulation over a store of the same file type. The first
 * test writes, overwrites and removes keys, closes, and reopens read-only; it checks that only the
 * final state survives and that writes are refused. The second opens a KB through static
 * KbManipulation calls, so the open store is shared. The finally block closes it even when an
 * assertion fails.
 */
package edu.cmu.ml.rtw.kb;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TCHStoreMapTest {
    /**
     * JUnit gives each test a fresh folder and deletes it afterwards.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test public void survivesCloseAndReopen() {
        String path = new File(tmp.getRoot(), "cab.tch").getPath();
        TCHStoreMap m = new TCHStoreMap();
        m.open(path, false);
        m.put("pittsburgh", new RTWArrayListValue(new RTWIntegerValue(1), new RTWDoubleValue(0.5)));
        m.put("gone", new RTWArrayListValue(new RTWStringValue("x")));
        m.remove("gone");
        m.put("pittsburgh", new RTWArrayListValue(new RTWIntegerValue(2), new RTWStringValue("new york")));
        m.close();

        // Reopened with the flag set to true; the put below is expected to throw.
        m.open(path, true);
        assertEquals(1, m.size());
        // The second put replaced the whole list, not just its first element.
        assertEquals("[2, new york]", m.get("pittsburgh").toString());
        assertNull(m.get("gone"));
        // The removed key is gone from the key set as well, so only one key was written out.
        assertEquals("[pittsburgh]", m.keySet().toString());
        try {
            m.put("x", new RTWArrayListValue());
            fail("wrote to a read-only store");
        } catch (RuntimeException e) {
            // read-only
        }
        m.close();
    }

    @Test public void kbKeepsInversesAndSources() {
        KbManipulation.setDbFilePath(new File(tmp.getRoot(), "kb.tch").getPath(), false);
        try {
            RTWLocation gens = KbManipulation.getLoc("pittsburgh", "generalizations");
            RTWValue city = KbManipulation.gpe("city");
            KbManipulation.addValue(gens, city, true, true);
            // The comment carries tokens between brackets, left and right of '|'. Here the left is
            // "tok1" and the right is empty, read back below as null.
            KbManipulation.addSP(gens.element(city), new RTWStringValue("CPL"), SourceProb.AgentType.LEARNER, "d",
                    new RTWIntegerValue(2), new RTWStringValue("[tok1|] why"), new RTWDoubleValue(0.7), new RTWIntegerValue(2));
            // a later source from the same agent replaces the first, keeping its iteration
            KbManipulation.addSP(gens.element(city), new RTWStringValue("CPL"), SourceProb.AgentType.LEARNER, "d",
                    new RTWIntegerValue(5), new RTWStringValue("[tok1|] why"), new RTWDoubleValue(0.8), new RTWIntegerValue(5));
            SourceProb sp = KbManipulation.getAllSourceProbs(gens, city).iterator().next();
            assertEquals(1, KbManipulation.getAllSourceProbs(gens, city).size());
            assertEquals(2, sp.getIteration());
            assertEquals(5, sp.getUpdateIteration());
            assertEquals("tok1", KbManipulation.getTokensFromConceptSource(sp.getComment()).getLeft());
            assertNull(KbManipulation.getTokensFromConceptSource(sp.getComment()).getRight());
            // The compound source string must survive being rebuilt through OldSourceProb with
            // probability 0.8.
            assertEquals(sp.getCompoundSource(),
                    OldSourceProb.fromCompoundSource(0.8, sp.getCompoundSource(), false).getCompoundSource());

            // Adding city as a generalization of pittsburgh also wrote pittsburgh into city's
            // specializations.
            assertTrue(KbManipulation.getValue("specializations", "city").contains(KbManipulation.gpe("pittsburgh")));
            // putValue replaces the slot's values: city leaves generalizations, its inverse entry
            // goes, and so do its source records.
            KbManipulation.putValue(gens, KbManipulation.gpe("town"), true);
            assertTrue(KbManipulation.getValue("specializations", "city").isEmpty());
            assertTrue(KbManipulation.getAllSourceProbs(gens, city).isEmpty());
            assertEquals("[generalizations]", KbManipulation.getSubSlots("pittsburgh").toString());
            // With its specializations emptied, city is expected not to count as an entity.
            assertFalse(KbManipulation.isEntity("city"));
        } finally {
            KbManipulation.closeDBs();
        }
    }
}
