/*
 * Configures the hazy-parse mapper from a `JobConf` whose local cache file lists the units to
 * find, with `ignore_case` on. The test then calls the static `processSingleSentence` with the
 * mapper's `tr` field and a collector, skipping `map`, and checks the collected keys.
 */
package edu.cmu.ml.rtw.mapred.depparse;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.apache.hadoop.filecache.DistributedCache;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.JobConf;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import edu.cmu.ml.rtw.mapred.LocalJob;
import edu.cmu.ml.rtw.mapred.allpairs.TestOutputCollector;
import edu.cmu.ml.rtw.util.Pair;

public class HazyParseFeaturesExtractorMRTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** With ignore_case, units match whatever their case, the sentence's last token included. */
    @Test
    public void findsUnitsUpToTheLastToken() throws Exception {
        File units = new File(tmp.getRoot(), "units.txt");
        // Units are one per line; "Red apples" spans two tokens and its last word ends the test
        // sentence.
        LocalJob.write(units, "Red apples\nate\n");
        JobConf job = new JobConf();
        job.set("ignore_case", "true");
        DistributedCache.setLocalFiles(job, units.getPath());
        HazyParseFeaturesExtractorMR.HazyParseFeatureExtractorMapClass mc = new HazyParseFeaturesExtractorMR.HazyParseFeatureExtractorMapClass();
        mc.configure(job);
        TestOutputCollector<Text, Text> out = TestOutputCollector.create();
        // The input tokens are word/POS/head/label, followed by a tab and a count.
        HazyParseFeaturesExtractorMR.HazyParseFeatureExtractorMapClass.processSingleSentence(
                "John/NNP/2/nsubj ate/VBD/0/root Red/JJ/4/amod apples/NNS/2/dobj\t1", mc.tr, out);
        StringBuilder keys = new StringBuilder();
        for (Pair<Text, Text> p : out.getOutput()) keys.append(p.getLeft()).append('\n');
        // Both the one-word unit "apples" and the two-token unit "Red apples" must be reported as
        // the direct object of "ate", each with its own pair of leading numbers.
        assertTrue(keys.toString(), keys.indexOf("3\t1\tate/VBD\tapples/NNS\tdobj\n") >= 0
                && keys.indexOf("4\t2\tate/VBD\tRed/JJ apples/NNS\tdobj\n") >= 0);
    }
}
