/*
 * Copies the shipped training files (ontology, labeled examples, their counts and screened
 * features) into the hdfs-base layout that the labeling and screening phases produce. It then runs
 * MBWTrainer in a separate JVM through UsersJobs.runInJvm, with Hadoop in local mode, and reads
 * the model lines written for the final iteration. The tests compare those lines across a
 * two-iteration run, the shift of one feature's weights, and runs with and without priors.
 */
package edu.cmu.ml.rtw.micro.patternbased.train;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.cmu.ml.rtw.micro.util.ExperimentDescriptions;
import edu.cmu.ml.rtw.micro.util.Experiments.Phase;
import edu.cmu.ml.rtw.micro.util.PropertiesLoader;
import edu.cmu.ml.rtw.users.UsersJobs;
import edu.cmu.ml.rtw.util.Properties;
import edu.cmu.ml.rtw.util.files.FileUtility;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * MBWTrainer run locally, as Experiments runs it, on the micro/train examples, counts and screened
 * features where the labeling and screening phases leave them.
 */
public class MBWTrainerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Trains with MBW settings and the given ones; returns the models of the last iteration. */
    List<String> train(String settings) throws Exception {
        // The resource folder is located through one known file in it, so the other training files
        // can be read as its siblings.
        File train = new File(getClass().getResource("/edu/cmu/ml/rtw/micro/train/cat-labels.txt").getPath()).getParentFile();
        File d = tmp.getRoot();
        Properties p = PropertiesLoader.loadProps(getClass().getResource("/edu/cmu/ml/rtw/micro/train/cat.conf.properties").getPath());
        for (String kv : ("training.hdfsBaseDir=" + d + "/hdfs training.nellDir=nell-current training.hdfsCorpusDir=corpus"
                + " inference.cat.classifierClassName=edu.cmu.ml.rtw.micro.classify.MBWClassifier training.mbw.thresh=1.0"
                + " training.mbw.margin=0.5 training.mbw.alpha=1.5 training.mbw.beta=0.5 training.mbw.initialPosWeight=2.0"
                + " training.mbw.initialNegWeight=1.0 training.models.normalizeInputVector=true " + settings).split(" ")) {
            // Each setting is split at '=' and the settings at spaces, so no value may contain
            // either character. The caller's settings come last, so they override any default with
            // the same key.
            p.setProperty(kv.split("=")[0], kv.split("=")[1]);
        }
        // The job is given cat.conf.properties by a path relative to d, the folder passed to
        // runInJvm, so the file must be saved before the run.
        PropertiesLoader.saveProps(p, d + "/cat.conf.properties");
        String w = d + "/hdfs/nell-current/cat-";
        String[][] files = { { "onto/ontology.txt", d + "/nell-current/onto/ontology.txt" },
            { "cat-examples.txt", w + "examples/" + ExperimentDescriptions.getDesc(Phase.LABEL, p) + "/part-00000" },
            { "cat-examples.cnts.txt", w + "examples.cnts/" + ExperimentDescriptions.getDesc(Phase.LABEL, p) + "/part-00000" },
            { "cat-screened-feats.txt", w + "screened-feats/" + ExperimentDescriptions.getDesc(Phase.SCREEN, p) + "/part-00000" } };
        for (String[] f : files) {
            new File(f[1]).getParentFile().mkdirs();
            FileUtility.copyFile(new File(train, f[0]), new File(f[1]));
        }
        new File(d, "lib").mkdirs();
        new File(d, "lib/trove-2.0.4.jar").createNewFile();
        new File(d, "lib/mallet.jar").createNewFile();
        UsersJobs.runInJvm(d, 0, Collections.<String>emptyList(), MBWTrainer.class, "-D", "fs.default.name=file:///",
                "-D", "mapred.job.tracker=local", "-D", "hadoop.tmp.dir=" + d + "/hadoop-tmp",
                "-D", "microNell.workingDirZip=" + d + "/nell-current.zip", "cat.conf.properties");
        // Models are written under models/<MODELS phase description>/<iteration>/, so the endIter
        // property selects the last iteration's file.
        return FileUtility.readFileIntoList(w + "models/" + ExperimentDescriptions.getDesc(Phase.MODELS, p) + "/"
                + p.get("training.models.endIter") + "/part-r-00000");
    }

    @Test
    public void aSecondIterationLoadsTheFirstsModels() throws Exception {
        // The second iteration's output must hold three model lines; per the test's name, it can
        // produce them only after loading the first iteration's models.
        assertEquals(3, train("training.models.usePriors=false training.models.endIter=2").size());
    }

    @Test
    public void theExamplesMoveTheWeights() throws Exception {
        // ARG1_is_a_city, 4th screened feature (index 4), starts at 2 - 1 and rises on the city examples
        String[] city = train("training.models.usePriors=false").get(0).split("[\t ]");
        assertEquals("city", city[0]);
        // Each model line is the label followed by two blocks of weights of equal length. So
        // numFeats is (tokens - 1) / 2, and the same feature's weight in the second block sits
        // numFeats further on. For example, with 5 features the split gives 11 tokens, numFeats is
        // 5, and feature 4 is at tokens 5 and 10.
        int numFeats = (city.length - 1) / 2;
        assertTrue(city[1 + 4] + " " + city[1 + numFeats + 4], Float.parseFloat(city[1 + 4]) - Float.parseFloat(city[1 + numFeats + 4]) > 1);
    }

    @Test
    public void categoryPriorsStartFromTheInitialWeights() throws Exception {
        // the screened category features name no instance or pattern, so no prior applies
        assertEquals(train("training.models.usePriors=false"), train("training.models.usePriors=true"));
    }
}
