/*
 * Drives Analyzer in a separate JVM over per-fold classification files and a serialized correct
 * labeling, then reads its gzipped analysis rows into one string. Each test writes the labeling
 * with Evaluator.serializeCorrectLabeling, names the fold files classLocBaseStr plus the fold
 * index (class_fold0, class_fold1), and checks the row for threshold 0.5.
 */
package edu.cmu.ml.rtw.users.mwgreave.repstudy;

import static org.junit.Assert.assertTrue;

import edu.cmu.ml.rtw.users.UsersJobs;
import edu.cmu.ml.rtw.users.mwgreave.cpl.Evaluator;
import edu.cmu.ml.rtw.users.mwgreave.util.IO;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.io.BufferedReader;
import java.io.File;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AnalyzerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** One fold of classifications, each entity's only label correct: precision and recall 1.0 at threshold 0.5. */
    @Test public void scoresEachEntityByItsOwnPredictions() throws Exception {
        File d = tmp.getRoot();
        new File(d, "labels").mkdir();
        Multimap<String, String> correct = HashMultimap.create();
        correct.put("Pittsburgh", "city");
        correct.put("Boston", "city");
        correct.put("Bob", "athlete");
        correct.put("Mary", "athlete");
        // The serialized labeling goes into the directory that is later passed as correctLabelDir.
        Evaluator.serializeCorrectLabeling(correct, d + "/labels/.serializedHashMap");
        // Each line is an entity, a tab, then label : score. Every score here is 0.7 or more,
        // above the 0.5 threshold, and every label matches the labeling, so all four predictions
        // are correct.
        UsersJobs.gzip(new File(d, "class_fold0"), "Pittsburgh\tcity : 0.9", "Boston\tcity : 0.8", "Bob\tathlete : 0.7",
                       "Mary\tathlete : 0.9");
        UsersJobs.runInJvm(d, 0, Collections.<String>emptyList(), Analyzer.class, "-DclassLocBaseStr=" + d + "/class_fold",
            "-DnumberOfFolds=1", "-DcorrectLabelDir=" + d + "/labels", "-DwriteLocation=" + d + "/analysis.gz", "1",
            UsersJobs.kb(d), "Analyzer", "t", d + "/out.tcf");
        StringBuilder rows = new StringBuilder();
        try (BufferedReader br = IO.gzipReader(d + "/analysis.gz")) {
            for (String line; (line = br.readLine()) != null; ) rows.append(line).append('\n');
        }
        // The row holds the threshold, precision and recall, then two columns that are 0.0 here.
        // The leading newline anchors the match at the start of a row.
        assertTrue(rows.toString(), rows.toString().contains("\n0.5\t1.0\t1.0\t0.0\t0.0\n"));
    }

    /** Two folds, one wrong and one right: each fold is scored on its own, so precision 0.0 and 1.0. */
    @Test public void scoresEachFoldOnItsOwn() throws Exception {
        File d = tmp.getRoot();
        new File(d, "labels").mkdir();
        Multimap<String, String> correct = HashMultimap.create();
        correct.put("Pittsburgh", "city");
        correct.put("Bob", "athlete");
        Evaluator.serializeCorrectLabeling(correct, d + "/labels/.serializedHashMap");
        // Fold 0 calls Pittsburgh an athlete, which the labeling says is wrong, while fold 1's Bob
        // is right.
        UsersJobs.gzip(new File(d, "class_fold0"), "Pittsburgh\tathlete : 0.9");
        UsersJobs.gzip(new File(d, "class_fold1"), "Bob\tathlete : 0.9");
        UsersJobs.runInJvm(d, 0, Collections.<String>emptyList(), Analyzer.class, "-DclassLocBaseStr=" + d + "/class_fold",
            "-DnumberOfFolds=2", "-DcorrectLabelDir=" + d + "/labels", "-DwriteLocation=" + d + "/analysis.gz", "1",
            UsersJobs.kb(d), "Analyzer", "t", d + "/out.tcf");
        StringBuilder rows = new StringBuilder();
        try (BufferedReader br = IO.gzipReader(d + "/analysis.gz")) {
            for (String line; (line = br.readLine()) != null; ) rows.append(line).append('\n');
        }
        // At threshold 0.5 the second column is 0.5, the mean of the two folds' precisions, 0.0
        // and 1.0.
        assertTrue(rows.toString(), rows.toString().contains("\n0.5\t0.5\t"));
    }
}
