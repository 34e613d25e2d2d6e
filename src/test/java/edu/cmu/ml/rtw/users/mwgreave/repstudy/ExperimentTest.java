/*
 * Builds a tiny two-class corpus of four cities and four athletes and runs Experiment end to end
 * in a separate JVM with naive Bayes. The test checks the per-fold classification files and the
 * results table the job writes. TrainerAndClassifierTest reuses the corpus-writing helper to get
 * the same all-pairs and contexts-plus files.
 */
package edu.cmu.ml.rtw.users.mwgreave.repstudy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.cmu.ml.rtw.users.UsersJobs;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExperimentTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Writes the all-pairs and contexts-plus files of four cities and four athletes; returns their paths. */
    static String[] citiesAndAthletes(File d) throws Exception {
        // Each all-pairs line is an entity followed by tab-separated "context -#- count" pairs.
        // Each contexts-plus line is a context, its total count and the number of rows it appears
        // in. For example, "cities such as _" totals 4 + 3 + 2 = 9 over 3 rows, and "plays for _"
        // totals 1 + 2 + 1 = 4 over 3 rows.
        return new String[] {
            UsersJobs.gzip(new File(d, "ap.txt.gz"), "Pittsburgh\tcities such as _ -#- 4\tmayor of _ -#- 1",
                "Boston\tcities such as _ -#- 3\tmayor of _ -#- 2", "Denver\tcities such as _ -#- 2", "Chicago\tmayor of _ -#- 3",
                "Bob\tathletes like _ -#- 2\tplays for _ -#- 1", "Mary\tathletes like _ -#- 1", "Ann\tplays for _ -#- 2",
                "Joe\tathletes like _ -#- 3\tplays for _ -#- 1"),
            UsersJobs.gzip(new File(d, "cp.txt.gz"), "cities such as _\t9\t3", "mayor of _\t6\t3",
                           "athletes like _\t6\t3", "plays for _\t4\t3")};
    }

    /** One naive-Bayes experiment, 2-fold cross-validated (on random folds), on cities and athletes; it ends the JVM. */
    @Test public void experimentRunsCrossValidatedTraining() throws Exception {
        File d = tmp.getRoot();
        new File(d, "labels").mkdir();
        // Labels are given as one file per label under the labels directory, each listing its
        // entities one per line.
        Files.write(new File(d, "labels/city").toPath(), Arrays.asList("Pittsburgh", "Boston", "Denver", "Chicago"));
        Files.write(new File(d, "labels/athlete").toPath(), Arrays.asList("Bob", "Mary", "Ann", "Joe"));
        String[] files = citiesAndAthletes(d);
        String ap = files[0], cp = files[1];
        // The job ends its JVM itself, which is why it runs in a child process rather than in the
        // test's own JVM.
        UsersJobs.runInJvm(d, 0, Collections.<String>emptyList(), Experiment.class, "-DallPairsPath=" + ap,
            "-DcontextsPlus=" + cp, "-DcorrectLabelDir=" + d + "/labels", "-DclassifierType=NAIVEBAYES",
            "-DwriteLocation=" + d + "/results.txt", "-DclassWriteLoc=" + d + "/class", "1", UsersJobs.kb(d), "Experiment", "t",
            d + "/out.tcf");
        // the folds' classifications, and a row of precision and recall per fold and over all folds
        assertTrue(new File(d, "class_fold0").isFile() && new File(d, "class_fold1").isFile());
        List<String> results = Files.readAllLines(new File(d, "results.txt").toPath());
        // Four lines: one before the fold rows, fold 0's row, fold 1's row and the crossvalidated
        // row. Fold 0's second column is 0.0 in this run.
        assertEquals(4, results.size());
        assertTrue(results.get(1).startsWith("0\t0.0\t"));
        assertTrue(results.get(3).startsWith("crossvalidated\t"));
    }
}
