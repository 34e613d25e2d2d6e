package edu.cmu.ml.rtw.mapred.grep;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import edu.cmu.ml.rtw.mapred.LocalJob;

public class CategoryInstanceGrepTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** With the shipped settings in local mode, each corpus NP the lexicon knows comes out with its types. */
    @Test
    public void tagsKnownNounPhrases() throws Exception {
        File root = tmp.getRoot();
        LocalJob.write(new File(root, "nell-current/cat-instances.txt"), "city\tDenver\t0.8\nstate\tColorado\t1.0\n");
        LocalJob.write(new File(root, "corpus/part-00000"), "Denver/NNP is/VBZ in/IN Colorado/NNP ./.\nIt/PRP rains/VBZ ./.\n");
        String settings = IOUtils.toString(getClass().getResourceAsStream("CategoryInstanceGrep.properties"), StandardCharsets.UTF_8);
        LocalJob.write(new File(root, "grep.properties"), settings + "\ntraining.localBaseDir=" + root
                + "\ntraining.hdfsBaseDir=" + root + "/hdfs\ntraining.hdfsCorpusDir=" + root + "/corpus\n");
        LocalJob.run(LocalJob.conf(new File(root, "lib")), new CategoryInstanceGrep(), root + "/grep.properties");
        String[] lines = LocalJob.output(new File(root, "hdfs/nell-current/cat-mentions/VDS1.0--NoSM")).split("\n");
        Arrays.sort(lines);
        String sent = "\tDenver/NNP/ / /  is/VBZ/ / /  in/IN/ / /  Colorado/NNP/ / /  ././ / / \t";
        assertEquals(Arrays.asList("city^^_^^0.8000\tDenver (0,0) <-1,-1>" + sent, "state^^_^^1.0000\tColorado (3,3) <-1,-1>" + sent),
                Arrays.asList(lines));
    }

    /** With docsWithID, a line without a tab does not stop the job. */
    @Test
    public void readsLinesWithoutDocIds() throws Exception {
        File root = tmp.getRoot();
        LocalJob.write(new File(root, "nell-current/cat-instances.txt"), "city\tDenver\t0.8\n");
        LocalJob.write(new File(root, "corpus/part-00000"), "d1\tDenver/NNP is/VBZ big/JJ ./.\nIt/PRP rains/VBZ ./.\n");
        String settings = IOUtils.toString(getClass().getResourceAsStream("CategoryInstanceGrep.properties"), StandardCharsets.UTF_8);
        LocalJob.write(new File(root, "grep.properties"), settings + "\nCategoryInstanceGrep.docsWithID=true\ntraining.localBaseDir=" + root
                + "\ntraining.hdfsBaseDir=" + root + "/hdfs\ntraining.hdfsCorpusDir=" + root + "/corpus\n");
        LocalJob.run(LocalJob.conf(new File(root, "lib")), new CategoryInstanceGrep(), root + "/grep.properties");
        String out = LocalJob.output(new File(root, "hdfs/nell-current/cat-mentions/VDS1.0--NoSM"));
        assertEquals("city^^_^^0.8000\tDenver (0,0) <-1,-1>\tDenver/NNP/ / /  is/VBZ/ / /  big/JJ/ / /  ././ / / \t\n", out);
    }
}
