/*
 * Runs the parse-statistics job and checks, word by word, the summed sentence counts of listed
 * words.
 */
package edu.cmu.ml.rtw.users.ppt.brain;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DependencyParseStatsMRTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Each occurrence of a listed word in a parsed sentence adds the sentence's count. */
    @Test
    public void sumsSentenceCountsPerListedWord() throws Exception {
        File dir = tmp.getRoot();
        // Each line of the noun file is a number, a tab and the word.
        File nouns = BrainJob.write(dir, "nouns.txt", "1\tdog\n2\tcat\n");
        File in = BrainJob.write(dir, "in/s.txt", "the/DT/2/det Dog/NN/3/nsubj chased/VBD/0/root the/DT/5/det dog/NN/3/dobj\t2\n"
                + "a/DT/2/det cat/NN/0/root\t5\n");
        File out = new File(dir, "out");
        String result = BrainJob.run(new DependencyParseStatsMR(), out, "noun_file=" + nouns.getPath(),
                "ignore_case=true", "input_pattern=" + in.getParent(), "output_path=" + out.getPath());
        // Dog and dog both occur in the first sentence, whose count is 2, giving 4. Cat occurs
        // once in a sentence with count 5. Lines are ordered by word.
        assertEquals("cat\t5\ndog\t4\n", result);
    }
}
