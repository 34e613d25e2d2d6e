package edu.cmu.ml.rtw.mapred.coem;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.apache.hadoop.conf.Configuration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import edu.cmu.ml.rtw.mapred.LocalJob;

public class CoemJobTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * InitializeData joins items with their seed scores and gives the other predicates the
     * default; one ComputeScores step then moves the scores from the items to their contexts.
     */
    @Test
    public void initializesAndScoresOneStep() throws Exception {
        File root = tmp.getRoot();
        LocalJob.write(new File(root, "in/data.txt"), "Pittsburgh\tcities such as _ -#- 3\n"
                + "Austin\tcities such as _ -#- 1\tpets like _ -#- 1\ndog\tpets like _ -#- 4\n");
        LocalJob.write(new File(root, "in/seeds.txt"), "Pittsburgh\t||city^^1\ndog\t||animal^^1\n");
        LocalJob.write(new File(root, "preds.txt"), "animal\ncity\n");
        Configuration conf = LocalJob.conf(new File(root, "lib"), "trove-2.0.4.jar", "commons-lang-2.4.jar");
        LocalJob.run(conf, new InitializeData(), root + "/in", root + "/init", root + "/preds.txt", "0.5");
        String init = LocalJob.output(new File(root, "init"));
        assertTrue(init, init.contains("Austin\t2\t||animal^^0.5||city^^0.5||\tcities such as _ -#- 1\tpets like _ -#- 1\n"));
        assertTrue(init, init.contains("Pittsburgh||city^^1\t1\t||animal^^0.5||\tcities such as _ -#- 3\n"));

        LocalJob.run(conf, new ComputeScores(), root + "/init", root + "/scores", "3", "2", "0");
        String scores = LocalJob.output(new File(root, "scores"));
        assertTrue(scores, scores.contains("cities such as _\t2\t||"));
        assertTrue(scores, scores.contains("\tAustin -#- 1\tPittsburgh||city^^1 -#- 3\n"));
    }
}
