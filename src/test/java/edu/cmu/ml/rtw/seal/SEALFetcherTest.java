/*
 * Exercises SEALFetcher directly. Seed files in sealWorkingDir are named after categories, the
 * categories are pushed on a SEALQueue, and the fetcher works through the queue in the background
 * until getFinishedAll turns true. A category with at least three seeds gets a sealResults file
 * listing each new name and the pages it appeared on, while the others get no file.
 */
package edu.cmu.ml.rtw.seal;

import static org.junit.Assert.*;

import edu.cmu.ml.rtw.util.files.FileUtility;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

/** The fetch stage of FetchSEAL: seed files sent to the SEAL service (a stand-in on localhost). */
public class SEALFetcherTest {
    SEALStandIn seal;

    @After
    public void tearDown() {
        // sealWorkingDir lies in the current directory, so it is deleted explicitly after each
        // run.
        if (seal != null) seal.stop();
        FileUtility.deleteDirectory(new File("sealWorkingDir"));
    }

    @Test
    public void predicatesWithThreeSeedsAreExpanded() throws Exception {
        Map<String, List<String>> pages = new LinkedHashMap<String, List<String>>();
        pages.put("http://a.example/cities", Arrays.asList("Pittsburgh", "Boston", "Denver", "Austin"));
        pages.put("http://b.example/towns", Arrays.asList("boston", "denver", "Austin", "Tulsa"));
        pages.put("http://c.example/food", Arrays.asList("Pittsburgh", "pierogies"));
        seal = new SEALStandIn(8080, pages);
        new File("sealWorkingDir").mkdirs();
        // city has three seeds and team only two. river has no seed file at all.
        FileUtility.writeListToFile(Arrays.asList("Pittsburgh", "Boston", "Denver"), "sealWorkingDir/city.txt");
        FileUtility.writeListToFile(Arrays.asList("Pittsburgh", "Boston"), "sealWorkingDir/team.txt");

        SEALQueue q = new SEALQueue();
        q.push("category:city");
        q.push("category:team");
        q.push("category:river");
        SEALFetcher f = new SEALFetcher(q, 2);
        // Polls every 50 ms, up to 100 times, which is about 5 seconds.
        for (int i = 0; i < 100 && !f.getFinishedAll(); i++) Thread.sleep(50);
        assertTrue(f.getFinishedAll());

        // Seeds are left out of the results, and boston and denver on the second page count as
        // seeds despite their case. pierogies does not appear, because the only seed on its page
        // is Pittsburgh.
        assertEquals("content:Austin\tdocument:http://a.example/cities\tdocument:http://b.example/towns\n"
                + "content:Tulsa\tdocument:http://b.example/towns\n",
                FileUtility.readFileIntoString("sealWorkingDir/sealResults-city.xml"));
        // fewer than three seeds, or no seed file: SEAL is not asked
        assertFalse(new File("sealWorkingDir/sealResults-team.xml").exists());
        assertFalse(new File("sealWorkingDir/sealResults-river.xml").exists());
    }
}
