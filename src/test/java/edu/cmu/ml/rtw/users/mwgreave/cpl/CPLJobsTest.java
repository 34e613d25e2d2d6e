package edu.cmu.ml.rtw.users.mwgreave.cpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import edu.cmu.ml.rtw.tinkertoy.TinkerToyServices;
import edu.cmu.ml.rtw.users.UsersJobs;

import cc.mallet.types.Alphabet;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CPLJobsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Category CPL takes its labels from the KB's token categories, reads the training and testing
     * all-pairs and the contexts over the thresholds, and then goes on to learn its model.
     */
    @Test public void categoryCPLBuildsItsDataStructuresFromKbAndAllPairs() throws Exception {
        File d = tmp.getRoot();
        String kb = UsersJobs.kb(d);
        UsersJobs.gzip(new File(d, "train/cat_pairs_np-idx.txt.gz"),
                       "Pittsburgh\tcities such as _ -#- 4\t_ is a city -#- 1", "Bob\tathletes like _ -#- 2");
        UsersJobs.gzip(new File(d, "test/cat_pairs_np-idx.txt.gz"), "Denver\tcities such as _ -#- 2");
        UsersJobs.gzip(new File(d, "cat_contexts_plus.txt.gz"),
                       "cities such as _\t6\t2", "_ is a city\t1\t1", "athletes like _\t2\t1", "people like _\t0\t0");
        String out = UsersJobs.runInJvm(d, 0, Collections.<String>emptyList(), NBayesCategoryCPL.class,
                                        "1", kb, "NBayesCategoryCPL", "t", d + "/out.tcf");
        assertTrue(out, out.contains("Size of category alphabet:\t3"));
        assertTrue(out, out.contains("Training on:  2 instances."));
        assertTrue(out, out.contains("Testing on:   1 instances."));
        assertTrue(out, out.contains("Size of context alphabet:\t3"));
        assertTrue(out, out.contains("Learned all information"));
        assertTrue(new File(d, "cplwork/cpl_0/_0/cat_cpl_output.txt").isFile());
    }

    /** With runType 1, relation learning alone is trained, and one relation core is made per threshold. */
    @Test public void multipleThresholdsRunsTheConfiguredRunType() throws Exception {
        File d = tmp.getRoot();
        Map<String, String> props = new HashMap<String, String>();
        for (String cr : new String[] {"cat", "rel"}) {
            UsersJobs.gzip(new File(d, "train/" + cr + "_pairs_np-idx.txt.gz"), "bob :: boston\t_ lives in _ -#- 3");
            UsersJobs.gzip(new File(d, "test/" + cr + "_pairs_np-idx.txt.gz"), "ann :: denver\t_ lives in _ -#- 1");
            props.put(cr + "SpecialContxPlus", UsersJobs.gzip(new File(d, cr + "_contexts_plus.txt.gz"), "_ lives in _\t4\t2"));
            props.put(cr + "TrainDir", d + "/train");
            props.put(cr + "TestDir", d + "/test");
        }
        File thresholds = tmp.newFile("thresholds.txt");
        Files.write(thresholds.toPath(), Arrays.asList("0.5", "0.9"));
        props.put("posteriorThresoldsFile", thresholds.getPath());
        props.put("workingDir", d + "/cplwork/cpl");
        props.put("runType", "1");
        ClassifyWithMultipleThresholds job = new ClassifyWithMultipleThresholds();
        TinkerToyServices tts = new TinkerToyServices();
        tts.initialize(1, UsersJobs.kb(d), "ClassifyWithMultipleThresholds", "t", d + "/out.tcf", job, props);
        try {
            job.parseVerifyInitalizePropertiesDependent(tts);
            job.constructDataStructures(tts);
            job.runClassifyWithMultipleThresholds();
        } finally {
            tts.shutdown();
        }
        assertEquals(2, job.manyPosteriorCPLs.size());
        for (ClassifyWithMultipleThresholds.RunCPLCore r : job.manyPosteriorCPLs) assertFalse(r.c.isCategory);
    }

    /** Contexts must be seen more often, and in more rows, than the thresholds; idf = ln(documents / rows). */
    @Test public void contextsOverTheThresholdsGetIdfWeights() throws Exception {
        String cp = UsersJobs.gzip(new File(tmp.getRoot(), "cp.txt.gz"), "a\t3\t2", "b\t2\t1", "c\t3\t1", "a\t3\t2");
        Alphabet alph = new Alphabet();
        Map<String, Double> idf = new HashMap<String, Double>();
        assertEquals(5, CPL.addFromContextsPlus(alph, idf, cp, 2, 0));
        assertEquals(2, alph.size());
        CPL.finalizeContextIDFs(idf, 8);
        assertEquals(Math.log(2), idf.get("a"), 1e-12);
        assertEquals(Math.log(8), idf.get("c"), 1e-12);
    }

    /** With k = 1, mutual information picks the context that marks the label, not one seen in every row. */
    @Test public void mutualInformationSelectsTheInformativeContext() {
        Alphabet lbls = new Alphabet(new Object[] {"city"});
        Alphabet contexts = new Alphabet(new Object[] {"_ everywhere", "cities such as _"});
        // [label][context][context present][label present] over 4 rows, 2 of them cities
        double[][][][] counts = {{{{0, 0}, {2, 2}}, {{2, 0}, {0, 2}}}};
        FeatureSelection mi = new FeatureSelection.MutualInformation(lbls, contexts, counts, 4);
        assertEquals(Collections.singleton(1), mi.mostInformativeByLabel(1).get(0)[1]);
    }

    /** A label seen positive far more often than negative gets the larger positive prior. */
    @Test public void priorsFollowTheLabelCounts() {
        Alphabet lbls = new Alphabet(new Object[] {"city"});
        NaiveBayes nb = new NaiveBayes(lbls, new Alphabet(new Object[] {"cities such as _"}),
                                       Collections.singletonMap("city", 0.0), Collections.singletonMap("city", 10.0),
                                       1.0, 1, false);
        assertTrue(nb.priors[0][1] > nb.priors[0][0]);
    }

    /** A labeling file cut short fails the load instead of returning the part read before the cut. */
    @Test(expected = RuntimeException.class) public void truncatedLabelingFileFailsTheLoad() throws Exception {
        File f = new File(tmp.getRoot(), "np_labeling.txt.gz");
        UsersJobs.gzip(f, "Pittsburgh\tcity", "Denver\tcity", "Bob\tathlete");
        byte[] bytes = Files.readAllBytes(f.toPath());
        Files.write(f.toPath(), Arrays.copyOf(bytes, bytes.length - 12));
        Evaluator.correctLabeingFromNPLabelingFi(f.getPath());
    }
}
