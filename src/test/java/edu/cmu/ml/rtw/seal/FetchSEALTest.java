/*
 * Runs FetchSEAL as a TinkerToy on a small KB, using a SEALStandIn on port 8080 that serves fixed
 * pages of names. FetchSEAL then writes candidate category memberships to a tcf file, which the
 * test reads. A name is expected to be proposed for a category only when it appears on a page
 * together with seeds of that category.
 */
package edu.cmu.ml.rtw.seal;

import static org.junit.Assert.*;

import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.morph.CMCTest;
import edu.cmu.ml.rtw.tinkertoy.TinkerToyServices;
import edu.cmu.ml.rtw.util.files.FileUtility;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** FetchSEAL sends the names of each category's instances to SEAL (a stand-in on localhost) and proposes what comes back. */
public class FetchSEALTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    SEALStandIn seal;

    /**
     * Besides stopping the server and closing the KB, this deletes sealWorkingDir, which is
     * created in the current directory and not in the temporary folder.
     */
    @After
    public void tearDown() {
        if (seal != null) seal.stop();
        KbManipulation.closeDBs();
        FileUtility.deleteDirectory(new File("sealWorkingDir"));
    }

    @Test
    public void proposesNewMembersOfListsWithTheSeeds() throws Exception {
        Map<String, List<String>> pages = new LinkedHashMap<String, List<String>>();
        // Each page lists names in order. Akron and Toledo are the names not among the city seeds,
        // and Jane Doe is the one not among the person seeds.
        pages.put("http://a.example/cities", Arrays.asList("Greenville", "Brownsville", "Springfield", "Centerville", "Akron"));
        pages.put("http://b.example/towns", Arrays.asList("Danville", "Riverton", "Georgetown", "Akron", "Toledo"));
        pages.put("http://c.example/people", Arrays.asList("John Smith", "Mary Jones", "Bob Brown", "Jane Doe"));
        // The port is fixed, so the test fails if another process already holds 8080.
        seal = new SEALStandIn(8080, pages);
        String kb = CMCTest.smallKb(new File(tmp.getRoot(), "kb.tch").getPath());
        String tcf = new File(tmp.getRoot(), "seal.tcf").getPath();
        TinkerToyServices.runTinkerToy(new FetchSEAL(), new String[] {"1", kb, "SEAL", "t1", tcf});

        String out = FileUtility.readFileIntoString(tcf);
        // Akron is on two pages with seeds, Toledo on one
        assertTrue(out, out.contains("<entity>Akron generalizations</entity><slot>candidateValues</slot><value>\"city\"</value>"));
        assertTrue(out.contains("<entity>Toledo generalizations</entity><slot>candidateValues</slot><value>\"city\"</value>"));
        // Multi-word names appear quoted in the entity.
        assertTrue(out.contains("<entity>\"Jane Doe\" generalizations</entity><slot>candidateValues</slot><value>\"person\"</value>"));
        // Akron appears only on city pages, so it is never proposed as a person.
        assertFalse(out.contains("<entity>Akron generalizations</entity><slot>candidateValues</slot><value>\"person\""));
    }
}
