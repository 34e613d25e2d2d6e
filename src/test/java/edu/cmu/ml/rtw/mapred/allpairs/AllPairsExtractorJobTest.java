package edu.cmu.ml.rtw.mapred.allpairs;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.apache.hadoop.conf.Configuration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import edu.cmu.ml.rtw.mapred.LocalJob;

public class AllPairsExtractorJobTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Tagged sentences with their doc IDs in, NP and context counts and NP-context pairs out. */
    @Test
    public void countsNounPhrasesContextsAndPairs() throws Exception {
        File in = new File(tmp.getRoot(), "in/s.txt");
        LocalJob.write(in, "The/DT construction/NN man/NN works/VBZ for/IN a/DT construction/NN company/NN "
                + "such/IN as/IN Dinoco/NNP ./.\t2 d1\nBob/NNP works/VBZ for/IN John/NNP ./.\t1 d2\n");
        // The settings README gives a local run: the build's jar folder, a temp folder of its own.
        Configuration conf = LocalJob.conf(new File("target/hadoop-lib"));
        conf.set("hadoop.tmp.dir", tmp.newFolder("hadoop-tmp").getPath());
        conf.set("edu.cmu.ml.rtw.mapred.allpairs.threshold-factor", "0.02");
        File out = new File(tmp.getRoot(), "out");
        LocalJob.run(conf, new AllPairsExtractor(), in.getParent(), out.getPath());
        String result = LocalJob.output(out);
        assertTrue(result, result.contains("Dinoco -$- company such as _\t1 d1\n"));
        assertTrue(result, result.contains("construction company -$- man works for _\t1 d1\n"));
        assertTrue(result, result.contains("_ works for -#- #CNT#\t2 d1 d2\n"));
        assertTrue(result, result.contains("John -$- Bob works for _\t1 d2\n"));
    }

    /** A table whose ID ends the value gives its cells with that ID and their column. */
    @Test
    public void tableExtractorReadsTheTableId() throws Exception {
        File in = new File(tmp.getRoot(), "in/t.txt");
        LocalJob.write(in, "<table><tr><td>City</td><td>State</td></tr><tr><td>Denver</td><td>Colorado</td></tr>"
                + "<tr><td>Austin</td><td>Texas</td></tr><tr><td>Boston</td><td>Massachusetts</td></tr></table>\t1 t7\n");
        Configuration conf = LocalJob.conf(new File("target/hadoop-lib"));
        conf.set("hadoop.tmp.dir", tmp.newFolder("hadoop-tmp").getPath());
        conf.set("edu.cmu.ml.rtw.mapred.allpairs.threshold-factor", "0.02");
        File out = new File(tmp.getRoot(), "out");
        LocalJob.run(conf, new AllPairsTableExtractor(), in.getParent(), out.getPath());
        String result = LocalJob.output(out);
        assertTrue(result, result.contains("denver -$- t7:0"));
    }

    /** A pattern with arg2 before arg1 is turned around, its #CNT# record as well as its pairs. */
    @Test
    public void contextsFilterTurnsArgumentsAround() throws Exception {
        File in = new File(tmp.getRoot(), "in/r.txt");
        LocalJob.write(in, "Babe || homer -$- arg2 hit by arg1\t1 d1\narg2 hit by arg1 -#- #CNT#\t1 d1\n");
        Configuration conf = LocalJob.conf(new File("target/hadoop-lib"));
        conf.set("hadoop.tmp.dir", tmp.newFolder("hadoop-tmp").getPath());
        conf.set("edu.cmu.ml.rtw.mapred.allpairs.threshold-factor", "0.02");
        File out = new File(tmp.getRoot(), "out");
        LocalJob.run(conf, new AllPairsContextsFilter(), in.getParent(), out.getPath());
        String result = LocalJob.output(out);
        assertTrue(result, result.contains("arg1 hit by arg2 -#- #CNT#\t1 d1\n"));
        assertTrue(result, result.contains("homer || Babe -$- arg1 hit by arg2\t1 d1\n"));
    }
}
