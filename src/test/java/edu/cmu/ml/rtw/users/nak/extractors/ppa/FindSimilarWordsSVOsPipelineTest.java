/*
 * Runs the five stages of the similar-verbs pipeline, plus the two object stages, one after
 * another in Hadoop's local mode. Each stage reads the folder the previous stage wrote. The test
 * checks line counts and totals that follow from a synthetic verb-object table. Stage S2's output
 * is also copied to a single file that S3 reads as its word-frequency input.
 */
package edu.cmu.ml.rtw.users.nak.extractors.ppa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.apache.hadoop.conf.Configuration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import edu.cmu.ml.rtw.mapred.LocalJob;

/**
 * The similar-verbs pipeline S1 to S5Objects in Hadoop's local mode. Twelve verbs each take 110
 * of 120 objects: verb k takes every object j with (j + k) % 12 != 0, so each object comes with
 * eleven verbs.
 */
public class FindSimilarWordsSVOsPipelineTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Builds a distinct name from the object's index using two letters in base 26, so j=0 gives
     * "nounaa", j=1 "nounab", j=12 "nounam" and j=119 "nounep"; names stay distinct for j below
     * 676.
     */
    static String noun(int j) {
        return "noun" + (char) ('a' + j / 26) + (char) ('a' + j % 26);
    }

    /**
     * Passes five fixed key=value settings, then any extra ones, to the job, with one mapper and
     * one reducer. It returns the text of the output folder, which the assertions split into lines
     * and tab fields.
     */
    String run(org.apache.hadoop.util.Tool job, String in, String out, String... more) throws Exception {
        Configuration conf = LocalJob.conf(new File(tmp.getRoot(), "lib"));
        String[] args = new String[5 + more.length];
        args[0] = "input_path=" + in;
        args[1] = "output_path=" + out;
        args[2] = "num_mappers=1";
        args[3] = "num_reducers=1";
        args[4] = "rolesimilarty=verbSimilarity";
        System.arraycopy(more, 0, args, 5, more.length);
        LocalJob.run(conf, job, args);
        return LocalJob.output(new File(out));
    }

    @Test
    public void verbsSharingObjectsArePaired() throws Exception {
        String root = tmp.getRoot().getPath();
        StringBuilder svo = new StringBuilder();
        // Verb k skips only the objects whose index plus k is a multiple of 12. For example, verb
        // a (k=0) skips objects 0, 12, …, 108 and keeps 110 of the 120.
        for (int k = 0; k < 12; k++)
            for (int j = 0; j < 120; j++)
                if ((j + k) % 12 != 0) svo.append(noun(j)).append("\tverb").append((char) ('a' + k)).append("\tobject\n");
        // subjects, capitalised verbs and verbs with digits are left out
        svo.append("nounaa\tverba\tsubject\nnounab\tEat\tobject\nnounac\tverb2\tobject\n");
        LocalJob.write(new File(root, "svo/in.tsv"), svo.toString());

        // S1 writes one line per verb. The first line holds the verb and its 110 objects, which is
        // 111 tab fields; this also shows the subject-role line for verba was not added.
        String sets = run(new FindSimilarWordsSVOS1MapRed(), root + "/svo", root + "/s1");
        assertEquals(12, sets.split("\n").length);
        assertEquals(111, sets.split("\n")[0].split("\t").length);

        // Object 0 (nounaa) is skipped only by verb k=0, so eleven verbs take it, and S2 reports
        // that count.
        String freq = run(new FindSimilarWordsSVOS2MapRed(), root + "/s1", root + "/s2");
        assertTrue(freq.contains("nounaa\t11\n"));
        // S3 takes the frequencies as one named file, not as a folder, so the part file is copied
        // out first.
        Files.copy(new File(root, "s2/part-00000").toPath(), new File(root, "wordFreq.tsv").toPath());

        // All 12 verb lines survive S3.
        String good = run(new FindSimilarWordsSVOS3MapRed(), root + "/s1", root + "/s3", "word_freq_file=" + root + "/wordFreq.tsv");
        assertEquals(12, good.split("\n").length);

        // Each object has eleven verbs, and 11·10/2 gives 55 unordered pairs, so 6600 lines in
        // all.
        String pairs = run(new FindSimilarWordsSVOS4MapRed(), root + "/s3", root + "/s4");
        // each object pairs up its eleven verbs: 55 pairs for each of 120 objects
        assertEquals(120 * 55, pairs.split("\n").length);
        // Adds up the last field of every S5 line, which is the count. The total must still be
        // 6600, so S5 merges pairs without losing any.
        String counts = run(new FindSimilarWordsSVOS5MapRed(), root + "/s4", root + "/s5");
        int total = 0;
        for (String line : counts.split("\n"))
            total += Integer.parseInt(line.substring(line.lastIndexOf('\t') + 1));
        assertEquals(120 * 55, total);

        // The object branch starts again from S3's output and yields one line per object.
        String byObject = run(new FindSimilarWordsSVOS4ObjectsMapRed(), root + "/s3", root + "/s4o");
        assertEquals(120, byObject.split("\n").length);
        // The score matches shared / (first + second − shared): 11/(12+12−11) = 11/13 ≈ 0.846. The
        // order of the two nouns is not fixed, so either order is accepted.
        String similar = run(new FindSimilarWordsSVOS5ObjectsMapRed(), root + "/s4o", root + "/s5o");
        // nounaa and nounam (0 and 12) miss the same verb and share eleven; nounaa and nounab share ten
        assertTrue(similar.contains("nounaa\tnounam\t12\t12\t11\t0.8461538461538461\t")
                || similar.contains("nounam\tnounaa\t12\t12\t11\t0.8461538461538461\t"));
        // Object 1 (nounab) is skipped by verb k=11 and object 0 by verb k=0, so they share verbs
        // 1 to 10. That gives 10/(12+12−10) = 10/14 ≈ 0.714.
        assertTrue(similar.contains("nounaa\tnounab\t12\t12\t10\t0.7142857142857143\t")
                || similar.contains("nounab\tnounaa\t12\t12\t10\t0.7142857142857143\t"));
    }

    @Test
    public void blankLinesAreSkipped() throws Exception {
        String root = tmp.getRoot().getPath();
        // Both non-empty lines have verb a, so S1 must produce one line and not fail on the empty
        // line between them.
        LocalJob.write(new File(root, "svo/in.tsv"), "nounaa\tverba\tobject\n\nnounab\tverba\tobject\n");
        assertEquals(1, run(new FindSimilarWordsSVOS1MapRed(), root + "/svo", root + "/s1").split("\n").length);
    }
}
