/*
 * Runs FeatureHash as a TinkerToy job on a two-line gzipped all-pairs file, then reads its gzipped
 * output back line by line to check how context counts are hashed.
 */
package edu.cmu.ml.rtw.users.mwgreave.dimred;

import static org.junit.Assert.assertEquals;

import edu.cmu.ml.rtw.tinkertoy.TinkerToyServices;
import edu.cmu.ml.rtw.users.UsersJobs;
import edu.cmu.ml.rtw.users.mwgreave.util.IO;

import java.io.BufferedReader;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FeatureHashTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Contexts hashed into the same bin add up: one bin holds all of a line's counts. */
    @Test public void contextsAreHashedIntoBins() throws Exception {
        String in = UsersJobs.gzip(new File(tmp.getRoot(), "ap.txt.gz"),
                                   "Denver\tcities such as _ -#- 4\t_ is a city -#- 1", "Spain\tcountries such as _ -#- 2");
        String out = tmp.getRoot() + "/hashed.txt.gz";
        // With hashBins=1 every context falls into bin 0, so Denver's 4 + 1 becomes one pair "0
        // -#- 5.0" and Spain's single count 2 becomes "0 -#- 2.0".
        TinkerToyServices.runTinkerToy(new FeatureHash(), new String[] {"-DallPairs=" + in, "-DhashBins=1",
            "-DoutputAllpairs=" + out, "1", UsersJobs.kb(tmp.getRoot()), "FeatureHash", "t", tmp.getRoot() + "/out.tcf"});
        List<String> lines = new ArrayList<String>();
        BufferedReader br = IO.gzipReader(out);
        // The loop reads until readLine returns null, so every output line is kept in order.
        for (String l; (l = br.readLine()) != null;) lines.add(l);
        br.close();
        assertEquals(Arrays.asList("Denver\t0 -#- 5.0", "Spain\t0 -#- 2.0"), lines);
    }
}
