/*
 * Calls the dependency-parse feature mapper directly, without a Hadoop job. A `JobConf` sets
 * adjective-verb mode, case folding and no NP ids, and lists a one-noun file as a local cache
 * file. `configure` reads that setup, one `map` call goes to a collecting output, and the test
 * checks the single pair it emits.
 */
package edu.cmu.ml.rtw.mapred.depparse;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.apache.hadoop.filecache.DistributedCache;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.JobConf;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import edu.cmu.ml.rtw.mapred.LocalJob;
import edu.cmu.ml.rtw.mapred.allpairs.TestOutputCollector;

public class DependencyParseFeatureExtractorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** In adjective mode the adjectives of a known noun's phrase come out with the verb. */
    @Test
    public void emitsAdjectivesWithTheirVerb() throws Exception {
        File nouns = new File(tmp.getRoot(), "nouns.txt");
        LocalJob.write(nouns, "city\n");
        JobConf job = new JobConf();
        job.set("mode", "adj_verb");
        job.set("ignore_case", "true");
        job.set("generate_np_ids", "false");
        // Setting the local cache file list directly lets `configure` find the noun list as it
        // would inside a task.
        DistributedCache.setLocalFiles(job, nouns.getPath());
        DependencyParseFeatureExtractor.SVOMapClass mc = new DependencyParseFeatureExtractor.SVOMapClass();
        mc.configure(job);
        TestOutputCollector<Text, Text> out = TestOutputCollector.create();
        // The input holds subject, verb and object tokens as word/POS/tag, then a count; the
        // reporter is null. The expected key lowercases "Big" because `ignore_case` is set, and
        // the value is the count 3.
        mc.map(new LongWritable(0), new Text("Big/JJ/O city/NN/O\thas/VBZ/O\tbridges/NNS/O\t3"), out, null);
        assertEquals(1, out.getOutput().size());
        assertEquals("big\tSBJ has", out.getOutput().get(0).getLeft().toString());
        assertEquals("3", out.getOutput().get(0).getRight().toString());
    }
}
