package edu.cmu.ml.rtw.latlong;

import static org.junit.Assert.*;

import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.RTWStringValue;
import edu.cmu.ml.rtw.tinkertoy.TinkerToyServices;
import edu.cmu.ml.rtw.util.files.FileUtility;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** LatLongTT runs the Locator (through the launcher) on the cities of a small KB. */
public class LatLongTTTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static void put(String entity, String slot, String value) {
        KbManipulation.addValue(KbManipulation.getLoc(entity, slot), new RTWStringValue(value), true, true);
    }

    @After
    public void tearDown() {
        KbManipulation.closeDBs();
        FileUtility.deleteDirectory(new File(LatLongTT.workingDir));
    }

    @Test
    public void proposesTheGazetteerCoordinatesOfEachCity() throws Exception {
        String kb = new File(tmp.getRoot(), "kb.tch").getPath();
        KbManipulation.setDbFilePath(kb, false);
        put("concept:everycandidatething", "generalizations", "everything");
        put("concept:everypromotedthing", "generalizations", "concept:everycandidatething");
        put("concept:city", "generalizations", "concept:everypromotedthing");
        put("concept:city", "populate", "true");
        for (String city : new String[] {"Pittsburgh", "Springfield", "Atlantis"}) {
            String token = city.toLowerCase(), concept = "concept:city:" + token;
            KbManipulation.addValue(KbManipulation.getCandidateValues(concept, "generalizations"),
                    new RTWStringValue("concept:city"), false, true);
            put(concept, "generalizations", "concept:city");
            put(concept, "referredtobytoken", token);
            put(token, "literalstring", city);
        }
        KbManipulation.closeDBs();
        File gazetteer = tmp.newFile("geonames.tsv");
        Files.write(gazetteer.toPath(), ("US\t15201\tPittsburgh\tSteel City\t40.44\t-79.99\n"
                + "US\t62701\tSpringfield\t\t39.78\t-89.65\nUS\t65801\tSpringfield\t\t37.22\t-93.29\n").getBytes("UTF-8"));

        String tcf = new File(tmp.getRoot(), "ll.tcf").getPath();
        TinkerToyServices.runTinkerToy(new LatLongTT(), new String[] {"-DrootCategory=concept:city",
            "-Dgeonames.locationFile=" + gazetteer.getPath(), "2", kb, "LatLong", "t1", tcf});

        String out = FileUtility.readFileIntoString(tcf);
        // one match: no spread, so the instance's precision; two: their mean, with a probability from their spread
        assertTrue(out, out.contains("<entity>concept:city:pittsburgh latitudeLongitude</entity><slot>candidateValues</slot>"
                + "<value>\"40.4400000000000,-79.9900000000000\"</value>"));
        assertTrue(out.contains("<probability>0.9</probability>"));
        assertTrue(out.contains("<entity>concept:city:springfield latitudeLongitude</entity><slot>candidateValues</slot>"
                + "<value>\"38.5000000000000,-91.4700000000000\"</value>"));
        assertFalse(out.contains("atlantis latitudeLongitude"));
    }
}
