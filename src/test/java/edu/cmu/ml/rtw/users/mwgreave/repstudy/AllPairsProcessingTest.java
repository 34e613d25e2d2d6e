package edu.cmu.ml.rtw.users.mwgreave.repstudy;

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

public class AllPairsProcessingTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Contexts seen no more often than the frequency threshold are dropped (with them the line of
     * Spain); the rest are weighted by tf-idf.
     */
    @Test public void allPairsAreFilteredAndWeighted() throws Exception {
        String ap = UsersJobs.gzip(new File(tmp.getRoot(), "ap.txt.gz"),
                                   "Denver\tcities such as _ -#- 4\t_ is a city -#- 1", "Spain\tcountries such as _ -#- 2");
        String cp = UsersJobs.gzip(new File(tmp.getRoot(), "cp.txt.gz"),
                                   "cities such as _\t7\t2", "_ is a city\t1\t1", "countries such as _\t1\t1");
        String out = tmp.getRoot() + "/out.txt.gz";
        TinkerToyServices.runTinkerToy(new AllPairsProcessing(), new String[] {"-DallPairsPath=" + ap, "-DcontextsPlus=" + cp,
            "-DfrequencyThresh=1", "-Dpreprocessing=TFIDF", "-DoutputAllpairs=" + out,
            "1", UsersJobs.kb(tmp.getRoot()), "AllPairsProcessing", "t", tmp.getRoot() + "/out.tcf"});
        List<String> lines = new ArrayList<String>();
        BufferedReader br = IO.gzipReader(out);
        for (String l; (l = br.readLine()) != null;) lines.add(l);
        br.close();
        // tf 4/4 (the kept counts of the line) times idf ln(1 + 2 documents / 2 rows)
        assertEquals(Arrays.asList("Denver\tcities such as _ -#- " + Math.log(2)), lines);
    }
}
