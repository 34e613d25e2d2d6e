/*
 * Runs the pair extractor's main on POS-tagged sentences, each followed by a tab and a count, and
 * checks the context patterns written for a listed noun phrase.
 */
package edu.cmu.ml.rtw.users.ppt.brain;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AllPairsExtractorMRTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Pairs with a listed noun phrase are summed over the sentence counts; others are dropped. The
     * job runs in Hadoop's local mode from main, as README starts it.
     */
    @Test
    public void countsPairsOfListedNounPhrases() throws Exception {
        File dir = tmp.getRoot();
        // The list is lower case. ignore_case=true lets "Dinoco" match, and the output uses the
        // lower-case form.
        File nouns = BrainJob.write(dir, "nouns.txt", "dinoco\n");
        File in = BrainJob.write(dir, "in/s.txt",
                "The/DT man/NN works/VBZ for/IN a/DT company/NN such/IN as/IN Dinoco/NNP ./.\t2\n"
                + "Bob/NNP works/VBZ for/IN Dinoco/NNP ./.\t3\n");
        File out = new File(dir, "out");
        // The -D generic options run the job in Hadoop's local mode on the local file system, with
        // its temporary files under the test folder.
        AllPairsExtractorMR.main(new String[] {"-D", "fs.default.name=file:///", "-D", "mapred.job.tracker=local",
                "-D", "hadoop.tmp.dir=" + new File(dir, "hadoop-tmp"), "noun_file=" + nouns.getPath(), "window_size=4",
                "ignore_case=true", "input_pattern=" + in.getParent(), "output_path=" + out.getPath()});
        String result = BrainJob.parts(out);
        // Context words are lower-cased, and _ marks the noun's place. Counts come from each
        // sentence's trailing number.
        assertTrue(result, result.contains("dinoco\tcompany such as _\t2\n"));
        assertTrue(result, result.contains("dinoco\tbob works for _\t3\n"));
        // "man" is not in the noun list, so no pair with it appears.
        assertFalse(result, result.contains("man"));
    }
}
