/*
 * Checks that the slot-filler job adds up the counts of identical subject-verb-object lines.
 */
package edu.cmu.ml.rtw.users.nak.extractors.ppa;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import edu.cmu.ml.rtw.mapred.LocalJob;
import edu.cmu.ml.rtw.users.nak.NakJobs;

public class SVOSlotFillerMapRedTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void sumsCountsPerTriple() throws Exception {
        File in = new File(tmp.getRoot(), "svo/in.tsv");
        // The third line has a fifth field, yet its count 3 still adds to the first line's 2,
        // giving 5. So only the first four fields are read.
        LocalJob.write(in, "john\tate\tpizza\t2\nmary\tbought\tcar\t1\njohn\tate\tpizza\t3\textra\n");
        assertEquals("john\tate\tpizza\t5\nmary\tbought\tcar\t1\n",
                NakJobs.runJob(new SVOSlotFillerMapRed(), tmp.getRoot(), in.getParent()));
    }
}
