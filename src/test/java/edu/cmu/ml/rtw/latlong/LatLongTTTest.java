/*
 * Builds a small KB holding a city category and three city instances, each with a token and a
 * literal string. It closes the KB and runs LatLongTT through TinkerToyServices, which writes a
 * tcf file. The test then checks the proposed coordinates and probability in that file. tearDown
 * closes the databases and deletes LatLongTT's working directory.
 */
package edu.cmu.ml.rtw.latlong;

import static org.junit.Assert.*;

import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.RTWStringValue;
import edu.cmu.ml.rtw.tinkertoy.TinkerToyServices;
import edu.cmu.ml.rtw.util.files.FileUtility;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** LatLongTT runs the Locator (through the launcher) on the cities of a small KB, with the shipped gazetteer. */
public class LatLongTTTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Adds a value under the entity's slot. The two true flags are passed as given.
     */
    static void put(String entity, String slot, String value) {
        KbManipulation.addValue(KbManipulation.getLoc(entity, slot), new RTWStringValue(value), true, true);
    }

    @After
    public void tearDown() {
        KbManipulation.closeDBs();
        // workingDir is static, so it is deleted after each test.
        FileUtility.deleteDirectory(new File(LatLongTT.workingDir));
    }

    @Test
    public void proposesTheGazetteerCoordinatesOfEachCity() throws Exception {
        String kb = new File(tmp.getRoot(), "kb.tch").getPath();
        KbManipulation.setDbFilePath(kb, false);
        // The chain everycandidatething → everypromotedthing → city forms the category hierarchy.
        // populate is set on concept:city.
        put("concept:everycandidatething", "generalizations", "everything");
        put("concept:everypromotedthing", "generalizations", "concept:everycandidatething");
        put("concept:city", "generalizations", "concept:everypromotedthing");
        put("concept:city", "populate", "true");
        // Each city gets the concept "concept:city:" plus its lowercase name, a token equal to
        // that lowercase name, and a literal string with the original spelling.
        for (String city : new String[] {"Pittsburgh", "Springfield", "Atlantis"}) {
            String token = city.toLowerCase(), concept = "concept:city:" + token;
            // Besides the generalization value, each city also gets concept:city as a candidate
            // generalization, added with different flags.
            KbManipulation.addValue(KbManipulation.getCandidateValues(concept, "generalizations"),
                    new RTWStringValue("concept:city"), false, true);
            put(concept, "generalizations", "concept:city");
            put(concept, "referredtobytoken", token);
            put(token, "literalstring", city);
        }
        // The KB is closed before the run, so LatLongTT opens it itself.
        KbManipulation.closeDBs();

        String tcf = new File(tmp.getRoot(), "ll.tcf").getPath();
        // The last argument is the tcf file that is read back at 413.
        TinkerToyServices.runTinkerToy(new LatLongTT(), new String[] {"-DrootCategory=concept:city",
            "2", kb, "LatLong", "t1", tcf});

        String out = FileUtility.readFileIntoString(tcf);
        // one match: no spread, so the instance's precision; two: their mean, with a probability from their spread
        assertTrue(out, out.contains("<entity>concept:city:pittsburgh latitudeLongitude</entity><slot>candidateValues</slot>"
                + "<value>\"40.4406000000000,-79.9959000000000\"</value>"));
        // 0.9 is expected somewhere in the output, without being tied to one city.
        assertTrue(out.contains("<probability>0.9</probability>"));
        assertTrue(out.contains("<entity>concept:city:springfield latitudeLongitude</entity><slot>candidateValues</slot>"
                + "<value>\"38.4953500000000,-91.4712000000000\"</value>"));
        // Atlantis is in the KB, yet no coordinates are proposed for it.
        assertFalse(out.contains("atlantis latitudeLongitude"));
    }
}
