/*
 * Runs SimpleAllPairsExtractorMR on a file of parsed tokens and a one-word noun list, checking
 * which context patterns around that noun survive the count cut.
 */
package edu.cmu.ml.rtw.users.ppt.brain;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SimpleAllPairsExtractorMRTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Patterns around a listed word are kept only when seen more than five times. */
    @Test
    public void keepsPatternsSeenMoreThanFiveTimes() throws Exception {
        File dir = tmp.getRoot();
        File nouns = BrainJob.write(dir, "nouns.txt", "fox\n");
        StringBuilder sb = new StringBuilder();
        // Six copies of one sentence, each with weight 1, bring its patterns to a count of 6.
        // "Fox" matches only because ignore_case is on.
        for (int i = 0; i < 6; i++) sb.append("the/DT/2/det Fox/NN/3/nsubj ran/VBD/0/root\t1\n");
        sb.append("a/DT/2/det fox/NN/0/root\t1\n");
        File in = BrainJob.write(dir, "in/s.txt", sb.toString());
        File out = new File(dir, "out");
        String result = BrainJob.run(new SimpleAllPairsExtractorMR(), out, "noun_file=" + nouns.getPath(),
                "window_size=4", "ignore_case=true", "input_pattern=" + in.getParent(), "output_path=" + out.getPath());
        // Each row is left context, noun, right context and count, and the single "a fox" line
        // contributes no row.
        assertEquals("\tfox\tran\t6\nthe\tfox\t\t6\nthe\tfox\tran\t6\n", result);
    }
}
