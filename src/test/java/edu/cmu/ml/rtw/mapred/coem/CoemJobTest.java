/*
 * Runs the Hadoop jobs of a chain in local mode, each reading the directory the previous one
 * wrote. `InitializeData` reads the data and seed files plus a predicate list, `ComputeScores`
 * runs twice, and `SumScores` runs last. The first test checks exact intermediate and final score
 * strings. The second checks that a UTF-8 name with multi-byte characters survives every step.
 */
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
     * The chain as README runs it, with its settings: InitializeData joins items with their seed
     * scores and gives the other predicates the default; ComputeScores moves the scores to the
     * contexts and back; SumScores totals each predicate and ranks its items.
     */
    @Test
    public void runsTheChain() throws Exception {
        File root = tmp.getRoot();
        // Data lines are an item followed by tab-separated "context -#- count" fields.
        LocalJob.write(new File(root, "in/data.txt"), "Pittsburgh\tcities such as _ -#- 3\tmayor of _ -#- 2\n"
                + "Austin\tcities such as _ -#- 1\tmayor of _ -#- 2\tpets like _ -#- 1\n"
                + "dog\tpets like _ -#- 4\tfeed the _ -#- 2\ncat\tpets like _ -#- 2\tfeed the _ -#- 1\n");
        // Seed lines are an item, a tab and "||predicate^^score" entries.
        LocalJob.write(new File(root, "in/seeds.txt"), "Pittsburgh\t||city^^1\ndog\t||animal^^1\n");
        LocalJob.write(new File(root, "preds.txt"), "animal\ncity\n");
        Configuration conf = LocalJob.conf(new File("target/hadoop-lib"));
        conf.set("hadoop.tmp.dir", root + "/hadoop-tmp");
        // The arguments are: the input folder with both data and seed files, the output folder,
        // the predicate list and "0.5". The checks below show that unseeded predicates get that
        // 0.5.
        LocalJob.run(conf, new InitializeData(), root + "/in", root + "/init", root + "/preds.txt", "0.5");
        String init = LocalJob.output(new File(root, "init"));
        // Austin has no seed, so both predicates get 0.5, and its second field is 3, its context
        // count. Pittsburgh keeps its seed in the key and shows 2 contexts.
        assertTrue(init, init.contains("Austin\t3\t||animal^^0.5||city^^0.5||\tcities such as _ -#- 1\tmayor of _ -#- 2\tpets like _ -#- 1\n"));
        assertTrue(init, init.contains("Pittsburgh||city^^1\t2\t||animal^^0.5||\tcities such as _ -#- 3\tmayor of _ -#- 2\n"));

        // This pass turns item records into context records: each context line carries a score and
        // lists its items with their counts, as the check below shows for "cities such as _".
        LocalJob.run(conf, new ComputeScores(), root + "/init", root + "/ctx", "4", "4", "0");
        String ctx = LocalJob.output(new File(root, "ctx"));
        assertTrue(ctx, ctx.contains("city^^0.88961833338627||\tAustin -#- 1\tPittsburgh||city^^1 -#- 3\n"));

        // Run on the context records, the same job gives item records back.
        LocalJob.run(conf, new ComputeScores(), root + "/ctx", root + "/items", "4", "4", "0");
        String items = LocalJob.output(new File(root, "items"));
        // Austin shares its city contexts with the city seed: city 0.81, animal 0.54.
        assertTrue(items, items.contains("animal^^0.5382224199217643") && items.contains("city^^0.8121125940879503"));

        LocalJob.run(conf, new SumScores(), root + "/items", root + "/sums", "4", "1");
        String sums = LocalJob.output(new File(root, "sums"));
        // Each predicate line is expected to give a total, followed by "## predicate score" lines
        // with their item, highest first.
        assertTrue(sums, sums.contains("animal\t1.19689653792353458\n## animal 0.4804530139182014\tdog\n"
                + "## animal 0.36889222780477365\tcat\n"));
        assertTrue(sums, sums.contains("city\t1.12284616591815192\n## city 0.4804530139182014\tPittsburgh\n"));
    }

    /** Names with characters of several bytes come through the chain whole. */
    @Test
    public void keepsNonAsciiNames() throws Exception {
        File root = tmp.getRoot();
        LocalJob.write(new File(root, "in/data.txt"), "Zürich\tcities such as _ -#- 3\tmayor of _ -#- 2\n"
                + "Austin\tcities such as _ -#- 1\tmayor of _ -#- 2\n");
        LocalJob.write(new File(root, "in/seeds.txt"), "Zürich\t||city^^1\n");
        LocalJob.write(new File(root, "preds.txt"), "city\n");
        Configuration conf = LocalJob.conf(new File("target/hadoop-lib"));
        conf.set("hadoop.tmp.dir", root + "/hadoop-tmp");
        LocalJob.run(conf, new InitializeData(), root + "/in", root + "/init", root + "/preds.txt", "0.5");
        LocalJob.run(conf, new ComputeScores(), root + "/init", root + "/ctx", "4", "4", "0");
        String ctx = LocalJob.output(new File(root, "ctx"));
        // The seeded key must come through the first `ComputeScores` pass with "Zürich" intact.
        assertTrue(ctx, ctx.contains("\tZürich||city^^1 -#- 3\n"));
        LocalJob.run(conf, new ComputeScores(), root + "/ctx", root + "/items", "4", "4", "0");
        LocalJob.run(conf, new SumScores(), root + "/items", root + "/sums", "4", "1");
        String sums = LocalJob.output(new File(root, "sums"));
        // The name must also survive the second pass and `SumScores`.
        assertTrue(sums, sums.contains("\tZürich\n"));
    }
}
