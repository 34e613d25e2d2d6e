/*
 * Runs the co-occurrence job on tagged sentences with a window of 2. It checks that words near a
 * listed noun are paired with it, with counts summed.
 */
package edu.cmu.ml.rtw.users.ppt.brain;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ContextCoOccurrenceExtractorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Words within the window of a listed noun, in alphabetical pairs, summed over sentence counts. */
    @Test
    public void countsWordsAroundListedNouns() throws Exception {
        File dir = tmp.getRoot();
        File nouns = BrainJob.write(dir, "nouns.txt", "dog\n");
        // The first sentence's count is 3 and the second's is 2. "Dog" matches through ignore_case
        // and is written in lower case.
        File in = BrainJob.write(dir, "in/s.txt", "The/DT big/JJ Dog/NN barked/VBD ./.\t3\nA/DT dog/NN sat/VBD\t2\n");
        File out = new File(dir, "out");
        String result = BrainJob.run(new ContextCoOccurrenceExtractor(), out, "noun_file=" + nouns.getPath(),
                "window_size=2", "ignore_case=true", "retain_pos=false", "retain_context_direction=false",
                "input_pattern=" + in.getParent(), "output_path=" + out.getPath());
        // Each pair is written in alphabetical order, such as big before dog and a before dog, and
        // carries the sentence count.
        assertTrue(result, result.contains("2\tbig\tdog\t3\n"));
        assertTrue(result, result.contains("1\tdog\tthe\t3\n"));
        assertTrue(result, result.contains("2\ta\tdog\t2\n"));
        assertTrue(result, result.contains("1\tdog\tsat\t2\n"));
        // Two context words of the same noun are not paired with each other.
        assertTrue(result, !result.contains("big\tthe"));
    }
}
