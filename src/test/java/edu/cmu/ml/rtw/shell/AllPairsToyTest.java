/*
 * Drives the shell pipeline over a tiny all-pairs setup in a temporary folder. prepare builds the
 * KB of OpenEvalTTTest, writes a gzipped file of noun phrases with their contexts and counts,
 * converts it to a cabinet and runs feature selection. The tests then run AllPairsToy or
 * LogisticRegressionToy, AllPairsToyPrediction and TestAccuracyEstimator on the result. These
 * classes are configured through static working directories and per-file property overrides, which
 * are global state, so noOverrides resets them after every test. Two tests instead train
 * ShellLogReg and ShellLogRegADAGRAD directly on a separable two-class set.
 */
package edu.cmu.ml.rtw.shell;

import static org.junit.Assert.*;

import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.openeval.OpenEvalTTTest;
import edu.cmu.ml.rtw.shell.classify.AllPairsToyFeatureSelection;
import edu.cmu.ml.rtw.shell.classify.ShellLogReg;
import edu.cmu.ml.rtw.shell.classify.ShellLogRegADAGRAD;
import edu.cmu.ml.rtw.tinkertoy.TinkerToyServices;
import edu.cmu.ml.rtw.util.Properties;

import cc.mallet.types.Alphabet;
import cc.mallet.types.FeatureVector;
import cc.mallet.types.Instance;
import cc.mallet.types.InstanceList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The KB of OpenEvalTTTest (gold cities pittsburgh and paris, gold sports hockey and tennis) and
 * the all-pairs contexts of those and of boston and golf.
 */
public class AllPairsToyTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    String path(String name) {
        return new File(tmp.getRoot(), name).getPath();
    }

    /**
     * Reads a whole file from the temporary folder as UTF-8, so regex and contains checks see the
     * full output.
     */
    String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(path(name)).toPath()), "UTF-8");
    }

    /**
     * The categories given to feature selection; a test sets it to "null" before calling prepare
     * to ask for every category of the KB.
     */
    String categories = "city,sport";

    /** The KB, the all-pairs file converted to a cabinet (AllPairsToy -c) and its selected features. */
    String prepare() throws Exception {
        OpenEvalTTTest.buildKb(path("kb.tch"));
        // Closes the KB after building it so the converter, feature selection and toys can open
        // the same file.
        KbManipulation.closeDBs();
        // Each line is a noun phrase, a tab, then contexts each followed by " -#- " and a count;
        // for example, pittsburgh has "cities such as _" 5 times and "mayor of _" twice. Boston
        // and golf are not gold, so they are the phrases the toys must score.
        Writer w = new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(path("np-idx.txt.gz"))));
        w.write("pittsburgh\tcities such as _ -#- 5\tmayor of _ -#- 2\n");
        w.write("paris\tcities such as _ -#- 6\tmayor of _ -#- 1\n");
        w.write("boston\tcities such as _ -#- 4\tmayor of _ -#- 2\n");
        w.write("hockey\tsports such as _ -#- 5\tplay _ -#- 3\n");
        w.write("tennis\tsports such as _ -#- 4\tplay _ -#- 6\n");
        w.write("golf\tplay _ -#- 2\tsports such as _ -#- 1\n");
        w.close();
        ShellToy.workingDir = path("work");
        LogisticRegressionToy.workingDir = path("work");
        // ShellConverter is an inner class, so it needs an AllPairsToy instance; with -c it turns
        // the gzipped file into the cabinet all.tch.
        new AllPairsToy().new ShellConverter(new String[] {"-c", path("np-idx.txt.gz"), path("all.tch")});
        // sel.tch, written here, is the feature cabinet that the toys and prediction later read.
        Properties fs = new Properties();
        fs.put("cabinetPath", path("all.tch"));
        fs.put("icabinetPath", path("inv.tch"));
        fs.put("ncabinetPath", path("sel.tch"));
        fs.put("kbPath", path("kb.tch"));
        fs.put("categories", categories);
        fs.put("topFeaturesPath", path("top"));
        fs.put("sparseNounPhrasesFile", path("sparse.txt"));
        // The override must be in place before main runs, because main reads its properties under
        // this name.
        Properties.setPerFileOverride("edu.cmu.ml.rtw.shell.classify.AllPairsToyFeatureSelection.properties", fs);
        AllPairsToyFeatureSelection.main(new String[0]);
        return path("kb.tch");
    }

    @After
    public void noOverrides() {
        ShellToy.workingDir = null;
        LogisticRegressionToy.workingDir = null;
        // Clears every override the tests set, by setting each to null.
        for (String c : new String[] {"classify.AllPairsToyFeatureSelection", "AllPairsToyPrediction", "classify.ShellLogRegADAGRAD"})
            Properties.setPerFileOverride("edu.cmu.ml.rtw.shell." + c + ".properties", null);
    }

    @Test
    public void allPairsToyLearnsTheCategoriesFromTheContextsAndScoresTheOtherNounPhrases() throws Exception {
        String kb = prepare();
        Properties loss = new Properties();
        loss.put("lFilePath", path("loss."));
        // ShellLogRegADAGRAD writes its files under the "loss." prefix in the temporary folder.
        Properties.setPerFileOverride("edu.cmu.ml.rtw.shell.classify.ShellLogRegADAGRAD.properties", loss);
        // "train." is a path prefix; per-category files are named by appending to it, as
        // pred.city.txt shows for the "pred." prefix.
        TinkerToyServices.runTinkerToy(new AllPairsToy(), new String[] {"-DminPositives=1", "-DpathToFeatureCabinet=" + path("sel.tch"),
            "-DpathToTrainingExamples=" + path("train."), "1", kb, "AllPairsToy", "shelltest", path("out.tcf")});
        String out = read("out.tcf");
        assertTrue(out.matches("(?s).*<entity>boston generalizations</entity><slot>candidateValues</slot><value>\"city\"</value>.*"));
        assertTrue(out.matches("(?s).*<entity>golf generalizations</entity><slot>candidateValues</slot><value>\"sport\"</value>.*"));
        // Boston must be proposed as a city and never as a sport.
        assertFalse(out.contains("<entity>boston generalizations</entity><slot>candidateValues</slot><value>\"sport\""));

        // The saved city model, read back by ShellLogReg, ranks the gold cities above the sports
        Properties p = new Properties();
        p.put("cabinetPath", path("sel.tch"));
        p.put("categories", "city");
        p.put("modelFilesPath", path("work"));
        p.put("testFilesPath", path("train."));
        p.put("resultFilesPath", path("pred."));
        Properties.setPerFileOverride("edu.cmu.ml.rtw.shell.AllPairsToyPrediction.properties", p);
        AllPairsToyPrediction.main(new String[0]);
        // main leaves the predicting to its pool's threads; the file is complete once it has all 4
        String[] lines = new String[0];
        for (int i = 0; i < 50 && lines.length < 4; i++, Thread.sleep(100))
            if (new File(path("pred.city.txt")).isFile()) lines = read("pred.city.txt").split("\n");
        // Four lines, one for each gold noun phrase in the training file: two cities and two
        // sports.
        assertEquals(4, lines.length);
        assertTrue(lines[0].startsWith("paris\tcity\t") || lines[0].startsWith("pittsburgh\tcity\t"));
        // The second-ranked line must score strictly above the third, so both gold cities come
        // ahead of the sports.
        assertTrue(Double.parseDouble(lines[1].split("\t")[2]) > Double.parseDouble(lines[2].split("\t")[2]));

        // Precision and recall of those predictions against the KB
        TestAccuracyEstimator.main(new String[] {"-kb", kb, "-tcf", path("out.tcf"), "-of", path("acc.txt")});
        // The accuracy file must have a row for boston, the one city the run proposed that was not
        // gold.
        assertTrue(read("acc.txt").contains("\nboston\t"));
    }

    @Test
    public void featureSelectionTakesEveryCategoryOfTheKbForTheWordNull() throws Exception {
        categories = "null";
        prepare();
        // With "null", feature selection still produced a top-feature file for city holding its
        // strongest context.
        assertTrue(read("topcity_top_features.txt").contains("cities such as _ "));
    }

    @Test
    public void predictionTakesEveryCategoryWithAModelForTheWordNull() throws Exception {
        String kb = prepare();
        Properties loss = new Properties();
        loss.put("lFilePath", path("loss."));
        Properties.setPerFileOverride("edu.cmu.ml.rtw.shell.classify.ShellLogRegADAGRAD.properties", loss);
        TinkerToyServices.runTinkerToy(new AllPairsToy(), new String[] {"-DminPositives=1", "-DpathToFeatureCabinet=" + path("sel.tch"),
            "-DpathToTrainingExamples=" + path("train."), "1", kb, "AllPairsToy", "shelltest", path("out.tcf")});
        Properties p = new Properties();
        p.put("cabinetPath", path("sel.tch"));
        p.put("categories", "null");
        p.put("modelFilesPath", path("work"));
        p.put("testFilesPath", path("train."));
        p.put("resultFilesPath", path("pred."));
        Properties.setPerFileOverride("edu.cmu.ml.rtw.shell.AllPairsToyPrediction.properties", p);
        AllPairsToyPrediction.main(new String[0]);
        // Waits until both per-category result files exist, showing that "null" took in both
        // categories with a model.
        for (int i = 0; i < 50 && !(new File(path("pred.city.txt")).isFile() && new File(path("pred.sport.txt")).isFile()); i++)
            Thread.sleep(100);
        assertTrue(new File(path("pred.city.txt")).isFile());
        assertTrue(new File(path("pred.sport.txt")).isFile());
    }

    @Test
    public void logisticRegressionToyScoresEveryNounPhraseOfTheCabinet() throws Exception {
        String kb = prepare();
        // LogisticRegressionToy reads its cabinet from -DpathToFeaturesCabinet, a different key
        // from AllPairsToy's -DpathToFeatureCabinet.
        TinkerToyServices.runTinkerToy(new LogisticRegressionToy(), new String[] {"-DminPositives=1",
            "-DpathToFeaturesCabinet=" + path("sel.tch"), "1", kb, "LogisticRegressionToy", "lrtest", path("lr.tcf")});
        String out = read("lr.tcf");
        assertTrue(out.matches("(?s).*<entity>boston generalizations</entity><slot>candidateValues</slot><value>\"city\"</value>.*"));
        assertTrue(out.matches("(?s).*<entity>golf generalizations</entity><slot>candidateValues</slot><value>\"sport\"</value>.*"));
    }

    @Test
    public void shellLogRegSeparatesTheClassesAndItsL2WeightShrinksTheWeights() throws Exception {
        Alphabet a = new Alphabet();
        InstanceList data = twoClasses(a);
        ShellLogReg free = new ShellLogReg(a);
        free.train(data);
        ShellLogReg shrunk = new ShellLogReg(a);
        // An L2 weight of 50 should pull weights toward zero; the next assertions compare the
        // first entry of getdTheta() against the unregularized model.
        shrunk.setL2wt(50);
        shrunk.train(data);
        // data.get(0) is the positive p0 and data.get(1) the negative n0, because twoClasses adds
        // the two classes alternately.
        assertTrue(free.classify(data.get(0)) > 0.8 && free.classify(data.get(1)) < 0.2);
        assertTrue(Math.abs(shrunk.getdTheta()[0]) < Math.abs(free.getdTheta()[0]));
        File f = tmp.newFile("m.model");
        free.writeModelToFile(f);
        ShellLogReg back = new ShellLogReg(a);
        back.readModelFromFile(f);
        // A model written and read back must classify the same instance within 1e-6.
        assertEquals(free.classify(data.get(0)), back.classify(data.get(0)), 1e-6);
    }

    @Test
    public void shellLogRegADAGRADTrainsSparseAndKeepsTheLastFeatureInItsSavedModel() throws Exception {
        Properties loss = new Properties();
        loss.put("lFilePath", path("loss."));
        // The override is set before the ADAGRAD models are built and trained, because they write
        // their files under this "loss." prefix.
        Properties.setPerFileOverride("edu.cmu.ml.rtw.shell.classify.ShellLogRegADAGRAD.properties", loss);
        Alphabet a = new Alphabet();
        InstanceList data = twoClasses(a);
        ShellLogRegADAGRAD sparse = new ShellLogRegADAGRAD(a, true);
        sparse.train(data);
        assertTrue(sparse.classify(data.get(0)) > 0.8 && sparse.classify(data.get(1)) < 0.2);
        ShellLogRegADAGRAD dense = new ShellLogRegADAGRAD(a, false);
        dense.train(data);
        File f = tmp.newFile("a.model");
        dense.writeModelToFile(f);
        ShellLogRegADAGRAD back = new ShellLogRegADAGRAD(a, false);
        back.readModelFromFile(f);
        // data.get(1) carries only feature y, index 1, the last in the alphabet, so this score
        // matches only if the saved model kept that feature's weight.
        assertEquals(dense.classify(data.get(1)), back.classify(data.get(1)), 1e-6);
    }

    /** Five positives with feature x, five negatives with feature y. */
    private static InstanceList twoClasses(Alphabet a) {
        // Registers x at index 0 and y at index 1, the indices the feature vectors below use.
        a.lookupIndex("x");
        a.lookupIndex("y");
        InstanceList data = new InstanceList(a, null);
        for (int i = 0; i < 5; i++) {
            // Each Instance holds a one-feature vector with value 1, a target of 1.0 or 0.0, and a
            // name p0..p4 or n0..n4.
            data.add(new Instance(new FeatureVector(a, new int[] {0}, new double[] {1}), 1.0, "p" + i, null));
            data.add(new Instance(new FeatureVector(a, new int[] {1}, new double[] {1}), 0.0, "n" + i, null));
        }
        return data;
    }
}
