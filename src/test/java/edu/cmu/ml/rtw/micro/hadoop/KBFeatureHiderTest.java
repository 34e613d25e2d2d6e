/*
 * Runs FeatureIndexer and then KBFeatureHider as local Hadoop jobs on 30 one-mention lists. It
 * checks that each mention the hider keeps has lost its KB feature and that feature's index, while
 * keeping the other indexed feature. One gzipped domain file under models supplies the index rows
 * to both jobs. Each job reads the sequence-file directory the previous step wrote under the
 * shared temp root. The same domain file is then overwritten with a malformed row to check the
 * hider's failure exit code.
 */
package edu.cmu.ml.rtw.micro.hadoop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.cmu.ml.rtw.micro.core.Span;
import edu.cmu.ml.rtw.micro.features.FeaturizedMention;
import edu.cmu.ml.rtw.micro.features.FeaturizedMentionList;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * README's route: FeatureIndexer (feature names kept, processAsDocs true) over featurized mentions
 * with KB features, then KBFeatureHider with the same domain (index, feature, count rows).
 */
public class KBFeatureHiderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void dropsTheKbFeaturesOfTheMentionsItKeeps() throws Exception {
        Configuration conf = new Configuration();
        // The local file system and local job runner let both jobs run inside this JVM with no
        // cluster.
        conf.set("fs.default.name", "file:///");
        conf.set("mapred.job.tracker", "local");
        // Job scratch files go under the temporary folder, so the rule deletes them with the rest.
        conf.set("hadoop.tmp.dir", tmp.newFolder().getPath());
        conf.set("microNell.outputCodec", "org.apache.hadoop.io.compress.DefaultCodec");
        File d = tmp.getRoot();
        // it keeps each list with probability one half, so many lists
        new File(d, "feats").mkdirs();
        SequenceFile.Writer w = SequenceFile.createWriter(FileSystem.getLocal(conf), conf,
                new Path(d + "/feats/part-r-00000"), Text.class, FeaturizedMentionList.class);
        // With each list kept at one half, the chance that none of the 30 survive is 1 in 2^30,
        // which keeps the final kept > 0 check from being flaky.
        for (int i = 0; i < 30; i++) {
            FeaturizedMentionList l = new FeaturizedMentionList();
            // Only KB=city and R1=is appear in the domain file, so W=Pittsburgh plus i gets no
            // index and cannot show up in featInds.
            l.add(new FeaturizedMention("Pittsburgh" + i, "city", false, new ArrayList<Span>(), null,
                    new String[] { "KB=city", "W=Pittsburgh" + i, "R1=is" }));
            w.append(new Text("Pittsburgh" + i), l);
        }
        w.close();
        File models = tmp.newFolder("models");
        GZIPOutputStream gz = new GZIPOutputStream(new FileOutputStream(new File(models, "micro.CategoryMentionDomain$")));
        // A "domain" header line, then tab-separated index, feature and count rows: KB=city is
        // index 0 and R1=is is index 1.
        gz.write("domain\n0\tKB=city\t30\n1\tR1=is\t30\n".getBytes());
        gz.close();

        // Each job gets its own copy of conf, so settings one run adds cannot leak into the next;
        // exit code 0 means the job succeeded.
        assertEquals(0, ToolRunner.run(new Configuration(conf), new FeatureIndexer(),
                new String[] { d + "/feats", d + "/feats.inds", "lib", "true", models.getPath(), "cat" }));
        assertEquals(0, ToolRunner.run(new Configuration(conf), new KBFeatureHider(),
                new String[] { d + "/feats.inds", d + "/feats.hidden", "lib", models.getPath(), "cat" }));

        // The file name follows Hadoop's part-m naming for files written by a mapper.
        SequenceFile.Reader r = new SequenceFile.Reader(FileSystem.getLocal(conf), new Path(d + "/feats.hidden/part-m-00000"), conf);
        Text key = new Text();
        // next() refills the same key and list objects on each call.
        FeaturizedMentionList fml = new FeaturizedMentionList();
        int kept = 0;
        while (r.next(key, fml)) {
            for (FeaturizedMention fm : fml) {
                kept++;
                // The expected indices are exactly [1]: index 0 (KB=city) is hidden and the W
                // feature never had one. The instance name is the failure message, so a failing
                // mention can be identified.
                assertEquals(fm.inst(), Arrays.toString(new int[] { 1 }), Arrays.toString(fm.featInds()));
                assertTrue(fm.inst(), !Arrays.asList(fm.feats()).contains("KB=city"));
                assertTrue(fm.inst(), Arrays.asList(fm.feats()).contains("R1=is"));
            }
        }
        r.close();
        // Without this, a run that kept no mention would pass every check vacuously.
        assertTrue(kept > 0);

        // a KB row whose index is no number fails the job instead of leaving that feature unhidden
        gz = new GZIPOutputStream(new FileOutputStream(new File(models, "micro.CategoryMentionDomain$")));
        // The index column "x" is not a number; the job writes to feats.bad so the earlier output
        // directory is left alone.
        gz.write("domain\nx\tKB=city\t30\n".getBytes());
        gz.close();
        assertEquals(1, ToolRunner.run(new Configuration(conf), new KBFeatureHider(),
                new String[] { d + "/feats.inds", d + "/feats.bad", "lib", models.getPath(), "cat" }));
    }
}
