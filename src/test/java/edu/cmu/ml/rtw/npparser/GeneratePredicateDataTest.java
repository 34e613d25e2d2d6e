/*
 * Exercises two parts of predicate-data generation. One test builds a small KB in a temporary
 * folder and runs GeneratePredicateData through TinkerToyServices, then reads back the serialized
 * concept sample it leaves in the working directory. The other checks by hand how
 * ConstrainedMixture.classMarginal splits object weights over the classes each object may belong
 * to. KbManipulation holds the open database as shared state, so the KB is closed before the run
 * and again after each test.
 */
package edu.cmu.ml.rtw.npparser;

import static org.junit.Assert.*;

import edu.cmu.ml.rtw.kb.KBfromTextFile;
import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.RTWPutValueCommand;
import edu.cmu.ml.rtw.kb.RTWStringValue;
import edu.cmu.ml.rtw.tinkertoy.TinkerToyServices;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GeneratePredicateDataTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The sample is written to the working directory rather than the temporary folder, so it
     * outlives the test unless removed.
     */
    File out = new File("eval_concepts.list");
    /**
     * Recorded when the test instance is built, before the run, so cleanUp deletes the file only
     * if this test created it.
     */
    boolean hadOut = out.exists();

    @After
    public void cleanUp()
    {
        KbManipulation.closeDBs();
        if (!hadOut)
            out.delete();
    }

    /**
     * With candidate set, the value goes into the candidateValues slot of the entity's slot
     * location; otherwise it is stored directly as a value of the slot.
     */
    static void put(String entity, String slot, String value, boolean candidate)
    {
        RTWPutValueCommand cmd = candidate
            ? new RTWPutValueCommand("candidateValues", KbManipulation.getLoc(entity, slot), new RTWStringValue(value))
            : new RTWPutValueCommand(slot, KbManipulation.getLoc(entity), new RTWStringValue(value));
        KBfromTextFile.kbFromTheoCommand(cmd);
    }

    /** 100 of the concepts of concept:everypromotedthing are sampled into eval_concepts.list. */
    @Test
    public void samplesOneHundredConcepts() throws Exception
    {
        String kb = new File(tmp.getRoot(), "kb.tch").getPath();
        KbManipulation.setDbFilePath(kb, false);
        put("everypromotedthing", "conceptcategory", "concept:everypromotedthing", false);
        put("concept:everypromotedthing", "generalizations", "concept:everycandidatething", false);
        put("concept:city", "generalizations", "concept:everypromotedthing", false);
        put("concept:city", "populate", "true", false);
        // 120 city instances are each written both as a candidate and as a plain generalization,
        // more than the 100 the sample may hold, so the test shows the sample is capped rather
        // than taking every instance.
        for (int i = 0; i < 120; i++) {
            put("concept:city:c" + i, "generalizations", "concept:city", true);
            put("concept:city:c" + i, "generalizations", "concept:city", false);
        }
        // The database is closed here so the TinkerToy run can open the same file itself.
        KbManipulation.closeDBs();

        TinkerToyServices.runTinkerToy(new GeneratePredicateData(), new String[]{"1", kb, "GeneratePredicateData", "t",
                new File(tmp.getRoot(), "gpd.tcf").getPath()});
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(out));
        @SuppressWarnings("unchecked")
        List<String> sample = (List<String>) in.readObject();
        in.close();
        assertEquals(100, sample.size());
        // Putting the sample into a set checks that no concept was drawn twice.
        assertEquals(100, new HashSet<String>(sample).size());
        for (String c : sample)
            assertTrue(c, c.matches("concept:city:c\\d+"));
    }

    /** Each object's weight is shared among its possible classes in proportion to P(o | c). */
    @Test
    public void classMarginalSharesObjectsAmongTheirClasses()
    {
        // Paris may be a city or a person; rome only a city. Pairs whose weight is left unset
        // count as exp(0) = 1 in the expected numbers below.
        ConstrainedMixture<String, String> m = new ConstrainedMixture<String, String>();
        m.addPossiblePair("concept:city:paris", "paris");
        m.addPossiblePair("concept:person:paris", "paris");
        m.addPossiblePair("concept:city:rome", "rome");
        m.setWeight("concept:person:paris", "paris", Math.log(3));
        Map<String, Double> objects = new HashMap<String, Double>();
        objects.put("paris", 2.0);
        objects.put("rome", 1.0);
        objects.put("unknown", 5.0);
        // Worked numbers: paris's weight 2 splits in the ratio 1 : 3 between city and person,
        // giving 2·1/4 = 0.5 and 2·3/4 = 1.5. Rome's 1 all goes to its single class. "unknown" has
        // no possible class, so its 5 lands nowhere and only 3 keys come back.
        Map<String, Double> classes = m.classMarginal(objects);
        assertEquals(0.5, classes.get("concept:city:paris"), 1e-9);
        assertEquals(1.5, classes.get("concept:person:paris"), 1e-9);
        assertEquals(1.0, classes.get("concept:city:rome"), 1e-9);
        assertEquals(3, classes.size());
        assertFalse(m.isPossiblePair("concept:city:rome", "paris"));
        // A pair never added is not possible and has unnormalized probability exactly 0.
        assertEquals(0.0, m.getUnnormalizedProbability("concept:city:rome", "paris"), 0);
    }
}
