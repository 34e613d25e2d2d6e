package edu.cmu.ml.rtw.mapred.grep;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import edu.cmu.ml.rtw.mapred.LocalJob;

public class RelationInstanceGrepTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Sentences holding a listed noun-phrase pair (in either order) come out with the relation. */
    @Test
    public void findsSentencesWithListedPairs() throws Exception {
        File root = tmp.getRoot();
        LocalJob.write(new File(root, "in/s.txt"), "Pittsburgh/NNP is/VBZ a/DT city/NN in/IN Pennsylvania/NNP ./.\n"
                + "Boston/NNP beat/VBD New/NNP York/NNP ./.\n"
                + "Ohio/NNP borders/VBZ the/DT state/NN of/IN Pennsylvania/NNP ./.\n");
        LocalJob.write(new File(root, "queries.txt"), "cityInState\tpittsburgh || pennsylvania\n"
                + "borders\tpennsylvania || ohio\n");
        LocalJob.run(LocalJob.conf(new File(root, "lib")), new RelationInstanceGrep(), root + "/in", root + "/out",
                root + "/queries.txt");
        assertEquals("cityInState\tpittsburgh || pennsylvania\tPittsburgh/NNP is/VBZ a/DT city/NN in/IN Pennsylvania/NNP ./.\n"
                + "borders\tpennsylvania || ohio\tOhio/NNP borders/VBZ the/DT state/NN of/IN Pennsylvania/NNP ./.\n",
                LocalJob.output(new File(root, "out")));
    }
}
